/*
 * Loads channel thumbnails and logos into ImageViews with Glide, sending the app's User-Agent on
 * each request. A thumbnail URL comes from resolveThumbnailUrl and may be suffixed with the time
 * slot from currentTimeSlot. Glide keys the image by that slot, so a new slot fetches a fresh
 * image. The view's default tag and its R.id.thumb tag hold the last URL and slot, and the next
 * loadThumbnail call reads them to cross-fade from the previous image in memory.
 */
package tv.wellelix;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

public abstract class ChannelImageLoader {
    public static long currentTimeSlot(Playlist playlist, Channel channel) {
        // A per-channel thumbRefresh below 10 falls back to the playlist's thumbRefreshMinutes,
        // and the period is then applied to the clock in seconds.
        long period = channel.thumbRefresh < 10 ? playlist.thumbRefreshMinutes : channel.thumbRefresh;
        long time = System.currentTimeMillis() / 1000;
        // Floors the current second to a multiple of the period. For example, period 60 at second
        // 1000123 gives 1000080, so every call within one window returns the same slot.
        return (time / period) * period;
    }

    public static void loadThumbnail(ImageView target, Playlist playlist, Channel channel, long timeSlot, boolean crossfade) {
        String url = resolveThumbnailUrl(playlist, channel);
        // With no thumbnail, any pending load is cancelled, the view is blanked and the stored URL
        // is dropped, so a later cross-fade has nothing to fade from.
        if (url == null) {
            Glide.with(target).clear(target);
            target.setImageDrawable(null);
            target.setTag(null);
            return;
        }
        if (playlist.thumbCacheBust) {
            // Appends the slot as a t parameter, using & when the URL already has a query; for
            // example, x.jpg?a=1 becomes x.jpg?a=1&t=960.
            String separator = url.contains("?") ? "&t=" : "?t=";
            url = url + separator + timeSlot;
        }
        String previousUrl = target.getTag() instanceof String ? (String) target.getTag() : null;
        // The slot signature changes Glide's cache key every slot even when the URL is unchanged.
        // Disk caching is off, so only the memory cache can hold an earlier image.
        RequestBuilder<Drawable> request = Glide.with(target).load(toGlideUrl(url)).signature(new ObjectKey(timeSlot)).timeout(10000).diskCacheStrategy(DiskCacheStrategy.NONE);
        request = playlist.thumbAspect43 ? request.fitCenter() : request.centerCrop();
        // Cross-fades only when the view last showed a different URL. The old image is looked up
        // in memory only, under the slot it was loaded with, so a miss starts no network fetch.
        if (crossfade && previousUrl != null && !previousUrl.equals(url)) {
            RequestBuilder<Drawable> previous = Glide.with(target).load(toGlideUrl(previousUrl)).onlyRetrieveFromCache(true).signature(new ObjectKey(target.getTag(R.id.thumb) instanceof Long ? (Long) target.getTag(R.id.thumb) : 0L)).diskCacheStrategy(DiskCacheStrategy.NONE);
            previous = playlist.thumbAspect43 ? previous.fitCenter() : previous.centerCrop();
            request = request.thumbnail(previous).transition(DrawableTransitionOptions.withCrossFade(250));
        }
        // Both tags are written before into(), so the next call sees this URL and slot as the
        // previous ones.
        target.setTag(url);
        target.setTag(R.id.thumb, timeSlot);
        request.into(target);
    }

    public static void loadLogo(ImageView target, String url) {
        // A null or empty logo URL shows the placeholder directly, without starting a request.
        if (url == null || url.isEmpty()) {
            Glide.with(target).clear(target);
            target.setImageResource(R.drawable.logo_placeholder);
            return;
        }
        Glide.with(target).load(toGlideUrl(url)).fitCenter().timeout(10000).placeholder(R.drawable.logo_placeholder).into(target);
    }

    public static GlideUrl toGlideUrl(String url) {
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader("User-Agent", HttpConfig.userAgent).build());
    }

    public static String resolveThumbnailUrl(Playlist playlist, Channel channel) {
        String perChannel;
        // A channel's own liveThumb wins over the playlist template, and the value none, in any
        // letter case, turns thumbnails off for that channel.
        if (channel.liveThumb != null) {
            perChannel = channel.liveThumb;
            if ("none".equalsIgnoreCase(perChannel)) return null;
            return perChannel;
        }
        // Radio channels without their own liveThumb get no thumbnail.
        if (channel.radio) return null;
        String tvgId = channel.tvgId != null ? channel.tvgId : "";
        String base = playlist.thumbBase;
        if (base != null && !base.isEmpty()) {
            // Fills the template: {id} gets the URL-encoded tvgId (empty when absent) and {chno}
            // gets the channel number. With no template the result is null.
            return base.replace("{id}", Uri.encode(tvgId)).replace("{chno}", Integer.toString(channel.chno));
        }
        return null;
    }
}
