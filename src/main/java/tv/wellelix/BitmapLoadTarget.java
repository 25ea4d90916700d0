/*
 * Glide target for one channel logo, keyed by the logo string onDraw requested. When the bitmap is
 * ready, a new immutable ARGB_8888 copy goes into the view's logoCache and the view redraws. Both
 * outcomes remove the key from loadingLogos, and a failure adds it to failedLogos so onDraw never
 * requests it again.
 */
package tv.wellelix;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class BitmapLoadTarget extends CustomTarget<Bitmap> {
    public final TimelineView view;
    public final String key;

    public BitmapLoadTarget(TimelineView view, String key) {
        this.view = view;
        this.key = key;
    }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public final void onLoadFailed(Drawable errorDrawable) {
        this.view.loadingLogos.remove(this.key);
        this.view.failedLogos.add(this.key);
    }

    @Override
    public final void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        this.view.logoCache.put(this.key, bitmap);
        this.view.loadingLogos.remove(this.key);
        this.view.invalidate();
    }
}
