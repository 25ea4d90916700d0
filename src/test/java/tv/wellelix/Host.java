package tv.wellelix;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayEventReceiver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.wellelix.standin.StandInServer;

/**
 * The host's part that a TV gives and Robolectric lacks, shared by the launcher and the tests: a
 * wall clock, pass-through decoders, an AudioTrack that plays in real time, key presses through the
 * window, a main looper that runs in step with real time with frames as the clock moves, and the
 * screen read as text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi",
        shadows = {Host.ClockAudioTrack.class, Host.FocusActivity.class, Host.FrameReceiver.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
    static StandInServer server;

    static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("up", KeyEvent.KEYCODE_DPAD_UP), Map.entry("down", KeyEvent.KEYCODE_DPAD_DOWN),
            Map.entry("left", KeyEvent.KEYCODE_DPAD_LEFT), Map.entry("right", KeyEvent.KEYCODE_DPAD_RIGHT),
            Map.entry("ok", KeyEvent.KEYCODE_DPAD_CENTER), Map.entry("enter", KeyEvent.KEYCODE_ENTER),
            Map.entry("del", KeyEvent.KEYCODE_DEL),
            Map.entry("back", KeyEvent.KEYCODE_BACK),
            Map.entry("menu", KeyEvent.KEYCODE_MENU), Map.entry("guide", KeyEvent.KEYCODE_GUIDE),
            Map.entry("rew", KeyEvent.KEYCODE_MEDIA_REWIND), Map.entry("ff", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
            Map.entry("playpause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
            Map.entry("ch+", KeyEvent.KEYCODE_CHANNEL_UP), Map.entry("ch-", KeyEvent.KEYCODE_CHANNEL_DOWN));

    public MainActivity activity;
    Bitmap frame;

    /** The stand-in server's address: the launcher's, or one started for this JVM's tests. */
    public static String base() throws IOException {
        if (System.getProperty("standin.base") == null) {
            server = StandInServer.start(0);
            System.setProperty("standin.base", server.base());
            System.setProperty("tv.wellelix.provider", server.base() + "/provider");
        }
        return System.getProperty("standin.base");
    }

    /** The title that the stand-in's schedule airs now on the channel with this guide id, as the app shows it. */
    public static String onAir(String id) throws IOException {
        long now = System.currentTimeMillis();
        return ((String) StandInServer.programmes(server.channels().get(id), now, now + 1).get(0)[2]).replace("&amp;", "&");
    }

    /**
     * Waits, before the app starts, until no programme of the stand-in's schedule and no day has
     * begun in the last since ms or begins in the next within ms, so that what airs stays on air.
     */
    public static void steady(long since, long within) throws Exception {
        base();
        while (true) {
            long now = System.currentTimeMillis(), change = TimelineView.startOfDay(now - since) + 86_400_000L;
            for (Object channel : server.channels().values()) {
                for (Object[] p : StandInServer.programmes(channel, now - since, now + within + 1)) {
                    if ((long) p[0] > now - since) change = Math.min(change, (long) p[0]);
                }
            }
            if (change > now + within) return;
            Thread.sleep(change + since - now);
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("musu", Context.MODE_PRIVATE);
    }

    /** Lets the app run until done holds, at most ms; fails with the screen if it never does. */
    public void until(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            run(20);
        }
        assertTrue(screen(), done.getAsBoolean());
    }

    /** Starts with the stand-in's playlist at this path stored, until a card has focus. */
    public void wall(String playlist) throws Exception {
        prefs().edit().putString("playlist", base() + playlist).commit();
        start();
        until(() -> activity.getCurrentFocus() instanceof CardView, 10000);
    }

    /** Sets the device up, then creates, starts and resumes MainActivity with window focus. */
    public MainActivity start() throws Exception {
        base();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        decoder("video/avc", 65536, 1, (in, out) -> out.put((byte) 0));
        // One AAC frame gives 1024 stereo 16-bit frames of silence.
        decoder("audio/mp4a-latm", 8192, 4096, (in, out) -> out.put(new byte[4096]));
        // A TV window is never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // A display's frames come as time passes; an unpaused Choreographer moves the clock for each.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first frame attaches the window.
        until(() -> activity.getWindow().getDecorView().getViewRootImpl() != null, 1000);
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        run(100);
        return activity;
    }

    static void decoder(String mime, int in, int out, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        String name = "host." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(mime.startsWith("video") ? new int[] {COLOR_FormatYUV420Flexible} : null)
                        .build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(in, out, codec));
    }

    /**
     * Lets the main looper run for ms of real time in small ticks, so posted delays fire in time,
     * and draws the window every 100 ms as a display would (time-based drawables advance on draw).
     */
    public void run(long ms) throws InterruptedException {
        long start = Instant.now().toEpochMilli(), done = 0;
        while (done < ms) {
            Thread.sleep(Math.min(10, ms - done));
            long step = Math.min(ms, Instant.now().toEpochMilli() - start) - done;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if ((done + step) / 100 > done / 100 && activity != null) {
                draw();
            }
            done += step;
        }
    }

    Bitmap draw() {
        View decor = activity.getWindow().getDecorView();
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        }
        frame.eraseColor(0);
        decor.draw(new Canvas(frame));
        return frame;
    }

    void send(KeyEvent event) throws InterruptedException {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(event);
        run(20);
    }

    /** Presses a key by name; "hold-KEY" and "long-ok" hold it past the long-press timeout. */
    public void key(String name) throws InterruptedException {
        boolean hold = name.startsWith("hold-") || name.equals("long-ok");
        Integer code = KEYS.get(hold ? name.substring(name.indexOf('-') + 1) : name);
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        send(down);
        if (hold) {
            run(ViewConfiguration.getLongPressTimeout());
            down = KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1,
                    down.getFlags() | KeyEvent.FLAG_LONG_PRESS);
            send(down);
        }
        send(KeyEvent.changeTimeRepeat(KeyEvent.changeAction(down, KeyEvent.ACTION_UP),
                SystemClock.uptimeMillis(), 0));
    }

    public void type(String text) throws InterruptedException {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            send(event);
        }
    }

    /** The visible texts top to bottom ("> " marks focus), the focused view and the latest toast. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        View focus = activity.getCurrentFocus();
        read(activity.getWindow().getDecorView(), focus, text);
        text.append("focus: ").append(focus == null ? "none" : name(focus)).append('\n');
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    void read(View view, View focus, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : "";
        if (shown.length() > 0 || view == focus) {
            text.append(view == focus ? "> " : "  ").append(name(view)).append(": ")
                    .append(shown.toString().replace("\n", " | ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), focus, text);
            }
        }
    }

    String name(View view) {
        return view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? activity.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    /** Draws the window into a PNG file. */
    public void shot(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A device's Activity.getCurrentFocus() is the window's focused view; Robolectric's is a stored field. */
    @Implements(Activity.class)
    public static class FocusActivity extends ShadowActivity {
        @RealObject
        Activity real;

        @Implementation
        @Override
        protected View getCurrentFocus() {
            return real.getWindow().getCurrentFocus();
        }
    }

    /**
     * A display gives the next frame to every receiver that asked for it (the window's Choreographer
     * and the player's frame-release thread); a paused Robolectric gives it to one receiver only.
     */
    @Implements(className = "android.view.DisplayEventReceiver", isInAndroidSdk = false)
    public static class FrameReceiver extends ShadowDisplayEventReceiver {
        static final Set<FrameReceiver> WAITING = ConcurrentHashMap.newKeySet();

        @Implementation
        protected void scheduleVsync() {
            WAITING.add(this);
            nativeScheduleVsync(ReflectionHelpers.<Long>getField(realReceiver, "mReceiverPtr"));
        }

        @Override
        protected void onVsync(long timestampNanos, int frame, Object vsyncEventData) {
            for (FrameReceiver receiver : WAITING) {
                WAITING.remove(receiver);
                receiver.frame(timestampNanos, frame, vsyncEventData);
            }
        }

        void frame(long timestampNanos, int frame, Object vsyncEventData) {
            super.onVsync(timestampNanos, frame, vsyncEventData);
        }
    }

    /** A device's AudioTrack plays frames in real time; Robolectric's counts them played once written. */
    @Implements(AudioTrack.class)
    public static class ClockAudioTrack extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;
        long zeroAt;
        int head;

        @Implementation
        @Override
        protected void play() {
            super.play();
            zeroAt = SystemClock.uptimeMillis() - head * 1000L / track.getSampleRate();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            head = 0;
            zeroAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                head = (int) Math.min(super.getPlaybackHeadPosition(),
                        (SystemClock.uptimeMillis() - zeroAt) * track.getSampleRate() / 1000);
            }
            return head;
        }
    }
}
