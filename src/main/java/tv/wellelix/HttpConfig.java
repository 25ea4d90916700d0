/*
 * User-Agent string built once from the Android release and the device model, and sent by
 * ChannelImageLoader.toGlideUrl.
 */
package tv.wellelix;

import android.os.Build;

public abstract class HttpConfig {
    public static final String userAgent = "WelleLix/3.17 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
}
