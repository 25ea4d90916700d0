package tv.wellelix;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

/** Renderers factory that keeps Media3's default renderers. */
public final class CustomRenderersFactory extends DefaultRenderersFactory {
    /**
     * Adds nothing to DefaultRenderersFactory, so Media3's default renderers are used unchanged.
     */
    public CustomRenderersFactory(Context context) {
        super(context);
    }
}
