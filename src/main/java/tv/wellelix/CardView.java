package tv.wellelix;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One channel card in the channel list: live thumbnail or logo, name, current programme and a
 * favorite mark. Focus grows the card by scale and fades in its ring.
 */
public final class CardView extends FrameLayout {

    public static final EaseOutInterpolator interpolator = new EaseOutInterpolator();

    private static final float SCALE_ON = 1.08f;
    private static final float SCALE_OFF = 1.0f;

    public ImageView thumb;
    public ImageView logo;
    public ImageView heart;
    public TextView nameText;
    public TextView nowText;
    public View ring;

    /** Channel currently bound to this card. */
    public Channel channel;
    /** Time slot of the thumbnail this card last loaded, -1 if none. */
    public long lastThumbKey = -1L;

    public CardView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        thumb = findViewById(R.id.thumb);
        logo = findViewById(R.id.logo);
        heart = findViewById(R.id.heart);
        nameText = findViewById(R.id.name);
        nowText = findViewById(R.id.now);
        ring = findViewById(R.id.ring);
        // The pivot sits at the left edge only until the first size change, when onSizeChanged
        // moves it to the center.
        setPivotX(0);
    }

    /** Binds channel data; the thumbnail reloads only when the channel or its time slot changed. */
    public final void bind(Playlist playlist, Channel ch, String nowTitle, boolean fav) {
        // This is compared before channel is overwritten; doing it after would make every bind
        // look like the same channel.
        boolean sameChannel = channel == ch;
        channel = ch;
        nameText.setText(ch.name);
        nowText.setText(nowTitle == null ? "" : nowTitle);
        heart.setVisibility(fav ? VISIBLE : GONE);

        // No live-thumbnail feed: the logo shows and the thumb stays empty.
        if (ChannelImageLoader.resolveThumbnailUrl(playlist, ch) == null) {
            // Reset so that a later switch back to a thumbnail feed always reloads, even if the
            // slot key would match.
            lastThumbKey = -1L;
            Glide.with(thumb).clear(thumb);
            thumb.setImageDrawable(null);
            logo.setVisibility(VISIBLE);
            ChannelImageLoader.loadLogo(logo, ch.logo);
            return;
        }
        logo.setVisibility(GONE);

        long key = ChannelImageLoader.currentTimeSlot(playlist, ch);
        if (sameChannel && key == lastThumbKey) return; // already showing this slot
        // On the same channel with a new slot, the old frame is not cleared here and stays until
        // the next one loads.
        if (!sameChannel) {
            Glide.with(thumb).clear(thumb);   // drop the previous channel's request + frame
            thumb.setImageDrawable(null);
        }
        lastThumbKey = key;
        ChannelImageLoader.loadThumbnail(thumb, playlist, ch, key, sameChannel);
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int dir, Rect prev) {
        super.onFocusChanged(gainFocus, dir, prev);
        applyState(gainFocus, true);
    }

    /** Applies the focused or unfocused look, either animated or at once. */
    public final void applyState(boolean focused, boolean animated) {
        float scale = focused ? SCALE_ON : SCALE_OFF;
        // Lift of 8 dp in pixels: at density 2.0 that is 16 px.
        float z = focused ? 8f * getResources().getDisplayMetrics().density : 0f;
        if (!animated) {
            setScaleX(scale);
            setScaleY(scale);
            setTranslationZ(z);
            ring.setAlpha(focused ? 1f : 0f);
            return;
        }
        // Growing takes 160 ms and shrinking 130 ms; the ring fades in over 120 ms and out over
        // 160 ms.
        animate().scaleX(scale).scaleY(scale).translationZ(z)
                .setDuration(focused ? 160 : 130).setInterpolator(interpolator).start();
        ring.animate().alpha(focused ? 1f : 0f).setDuration(focused ? 120 : 160).start();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setPivotX(w / 2f);     // scale around the center
        setPivotY(h / 2f);
    }
}
