/*
 * Runs a remote-driven TV player in one activity. It shows a wall of channel cards and a video
 * stage that grows out of a card or the screen centre, plus a channel list, a per-channel EPG
 * panel, a full timeline grid, settings, onboarding and an exit menu. The integer focusState
 * decides which branch of dispatchKeyEvent handles a key, and each open or close method sets it,
 * moves focus and toggles chrome focusability together. Every tune goes through tuneNow into
 * tuneTo, which builds a live or archive HLS address for the ExoPlayer that onStart creates and
 * onStop releases. Guide data comes from the local GuideDatabase or over HTTP through EpgFetcher,
 * as isGuideAvailable decides, while handler tasks and single-thread executors carry timers and
 * background work.
 */
package tv.wellelix;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-activity D-pad player. The video stage is rectangle-animated from the focused card
 * and all movement goes through keyboard focus.
 */
public class MainActivity extends Activity implements MarkerInterface {
    public static final int NO_OFFSET = 0;

    /**
     * Sets how close to live a seek target must be to count as live. On a programme still airing,
     * a target at most 15 seconds behind server now snaps to the live stream, and seekLabel and
     * finishSeek both apply the same test.
     */
    private static final long LIVE_SEEK_TOLERANCE_MS = 15_000;

    private static final String PREFS = "musu";

    private static final String WALL_LOADING = "LOADING PLAYLIST";

    private static final String WALL_SIGNING_IN = "SIGNING IN";

    /**
     * Sets how long the card-to-stage glide in expandCard runs; the other stage animations pass
     * their own durations.
     */
    static final long GLIDE_MS = 360;

    /**
     * Forced onto every media item, so ExoPlayer parses both live and archive addresses as HLS
     * whatever their extension.
     */
    private static final String TYPE_HLS = "application/x-mpegURL";

    /**
     * Six hours in milliseconds (6 × 60 × 60,000 = 21,600,000). onStart queues the update check
     * only when the stored "upd_at" time is older than this.
     */
    private static final long UPDATE_SYNC_MS = 6 * 60 * 60_000L;

    /**
     * One queue for the chrome, seek HUD, clock, thumbnail, preview, reconnect and hold-back
     * tasks. Tasks are removed by identity before being posted again, and onDestroy drops all of
     * them at once.
     */
    public final Handler handler = new Handler();
    /**
     * One worker thread with an unbounded queue, so playlist loads, sign-in and update checks run
     * one after another in the order submitted.
     */
    public final ThreadPoolExecutor playerExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public PlayerView playerView;

    /**
     * Address most recently given to the player. Null means nothing is tuned; resumePlayback and
     * onStart check this before restarting playback.
     */
    public String currentUrl;

    public EpgPanel epgPanel;

    /**
     * Non-null only while a seek window is open. It gates the seek HUD, and it makes
     * updateNowPlaying show the pending target instead of the playback time.
     */
    public SeekWindow seekState;

    public String playlistUrl;
    /**
     * Set on the back key-down and on its long press, so the matching key-up can tell a short tap
     * from a hold that already opened the exit menu.
     */
    public boolean backLongPress;
    public boolean signingIn;
    /**
     * Reset to zero on every tuneTo, so each new address starts its retries from scratch.
     */
    public int tuneRetry;
    /**
     * While true, dispatchKeyEvent consumes every key, so no focus move or tune can start in the
     * middle of a rectangle animation.
     */
    public boolean animating;
    public boolean started;

    public ProgressLine progressLine;
    public CardView previewCard;
    public TextView stageStatus;
    public TimelineView epgGrid;
    public WallView wall;
    public TextView wallStatus, clockView;
    public ToggleView autoplayToggle;
    public FrameLayout panelHost, overlayHost;
    public FrameLayout chrome, stage;
    public View topBar;
    public View tuningView;
    public ImageView posterView;
    public TextView barChannel, barProgramme, barClock, liveTag, onAirTag;
    public ExoPlayer player;
    public SimpleDateFormat timeFormat;
    public JSONObject nowNextJson;
    public ChannelPanel listPanel;
    public ExitDialog menuOverlay;
    public SettingsPanel settingsPanel;
    public OnboardingPanel onboardingPanel;
    public EpgFetcher epgClient;
    /**
     * Volatile, so a write made on a background thread is seen by the main thread when refreshEpg
     * and updateGuideStatus read it.
     */
    public volatile boolean guideLoading;
    public volatile String guideStatus;
    /**
     * shelves holds the lineup built from the current playlist; showPlaylist rebuilds it and
     * resetSource clears it. preferences wraps the stored settings and is created once in
     * onCreate.
     */
    public PlaylistSettings shelves, preferences;
    public boolean playlistLoading;
    public boolean chromeShown;
    /**
     * Posted 5000 ms after showChrome(true), and removed again on every showChrome call, so each
     * new show restarts the countdown.
     */
    public final TaskRunnable hideChromeTask = new TaskRunnable(this, 5);
    public final TaskRunnable reconnectTask = new TaskRunnable(this, 6);
    public final PeriodicTask nowPlayingTask = new PeriodicTask(this, 0);
    public final PeriodicTask clockTask = new PeriodicTask(this, 1);
    public final PeriodicTask thumbnailTask = new PeriodicTask(this, 2);
    public final TaskRunnable previewTask = new TaskRunnable(this, 7);
    /**
     * Runs the GuideDatabase start-up task and XMLTV refreshes on a thread apart from
     * playerExecutor, so a long guide import does not hold up a playlist load.
     */
    public final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Created on the first showPlaylist call and reused afterwards; later playlists swap its state
     * and notify it.
     */
    public ShelfAdapter shelfAdapter;
    /**
     * favoriteHeld is set when a long-pressed select toggles a favourite, so the release of that
     * same press is consumed and does not also open the card.
     */
    public boolean backDown, favoriteHeld;

    public FrameLayout root;
    public Channel currentChannel;
    public Programme currentProgramme;
    public final PeriodicTask loadGuideTask = new PeriodicTask(this, 3);
    public final TaskRunnable holdBackTask = new TaskRunnable(this, 8);

    public String epgBaseUrl;

    /**
     * Focus state that closing settings returns to. Only 2 gets special handling, and only while
     * the stage is still visible; any other value lands on the wall.
     */
    public int settingsReturnState = 1;
    // 1 wall, 2 fullscreen, 3 channel list, 4 EPG panel, 5 timeline, 6 settings, 7 onboarding
    public int focusState = 1;
    /**
     * Key that opened the current seek window. Only its key-up commits the seek, so releasing any
     * other key leaves the window open.
     */
    public int seekKeyCode;
    /**
     * archiveOffset is the wall-clock time that stream position zero maps to, and archiveStart is
     * where an archive stream began and where resumePlayback restarts it. tuneTo sets both to the
     * requested moment, and onStop moves archiveStart to the position reached.
     */
    public long archiveOffset, archiveStart;
    /**
     * Focus state saved when the channel list or timeline opens. returnToWall and closeEpgGrid
     * restore it.
     */
    public int restoreFocusState = 1;
    public GuideDatabase channelSource;
    /**
     * True while the stage plays as a preview over a card rather than as the full stage.
     * stopPreview stops playback only when this is set.
     */
    public boolean previewPlaying;

    public final PeriodicTask seekHudTask = new PeriodicTask(this, 4);
    private static final long HIDE_FADE_MS = 260;
    public TextView seekHud;

    /**
     * uptimeMillis of the last favourite toggle. toggleFavorite compares against it for its 800 ms
     * debounce.
     */
    public long lastFavoriteToggle;

    /**
     * Chooses the address before touching any state. With no programme it uses the channel's live
     * URL. With a programme that Provider.canReplay accepts, it asks for an archive from moment to
     * the programme end or server now, whichever is earlier. Otherwise it returns with nothing
     * changed, and it does the same while onStop has left the player null. Example: a 20:00–21:00
     * programme at server time 20:40 with moment 20:00 requests the archive range 20:00–20:40.
     */
    public final void tuneTo(Channel channel, Programme program, long moment) {
        // Closes any seek window first, because its positions belong to the stream being replaced.
        hideSeekHud();
        handler.removeCallbacks(reconnectTask);

        // The reconnect counter starts over at zero for the new address.
        reconnectAttempts = 0;
        long nowMs = epgClient.serverNow();

        String address;

        if (program == null) {
            address = channel.url;
        } else if (Provider.canReplay(channel, program, nowMs)) {
            address = Provider.archiveUrl(channel, moment, Math.min(program.end, nowMs));
        } else {
            address = null;
        }

        if (address == null || player == null) {
            return;
        }

        // True when an archive position changes on the channel already playing a programme; the
        // poster is then kept rather than reloaded. It must be computed before currentChannel and
        // currentProgramme are overwritten just below.
        boolean keepIdentity = channel == currentChannel && program != null && currentProgramme != null && currentUrl != null;
        currentChannel = channel;
        currentProgramme = program;

        // For a live tune, tuneNow passes moment 0, so both fields become 0. currentPlaybackTime
        // then ignores them because currentProgramme is null.
        archiveStart = moment;
        archiveOffset = moment;
        currentUrl = address;
        tuneRetry = 0;

        ((SharedPreferences) preferences.prefs).edit().putString("last", channel.getKey()).apply();
        // Clears any status text left over from the previous stream.
        setStageStatus(null);

        if (!keepIdentity) {
            loadChannelPoster(channel);
        }

        // Replaces whatever item the player held; prepare and play then start buffering at once.
        player.setMediaItem(
                new MediaItem.Builder().setUri(address).setMimeType(TYPE_HLS).build());
        player.prepare();
        player.play();
        // Refreshes the info bar straight away, so it names the new channel before the next
        // nowPlayingTask run.
        updateNowPlaying();
    }

    public int reconnectAttempts;

    /**
     * Shows the channel image as a poster over the stage, using the thumbnail for the current time
     * slot. Any running poster animation is cancelled first so it cannot override the alpha set
     * here. With no thumbnail address the poster is cleared and made fully transparent.
     */
    private void loadChannelPoster(Channel channel) {
        String path = ChannelImageLoader.resolveThumbnailUrl((Playlist) shelves.prefs, channel);
        posterView.animate().cancel();

        if (path != null) {
            posterView.setAlpha(1f);
            Playlist source = (Playlist) shelves.prefs;
            ChannelImageLoader.loadThumbnail(
                    posterView,
                    source,
                    channel,
                    ChannelImageLoader.currentTimeSlot(source, channel),
                    false
            );
        } else {
            posterView.setImageDrawable(null);
            posterView.setAlpha(0f);
        }
    }

    /**
     * Refuses a programme that Provider.canReplay rejects, with a toast giving the reason. A
     * programme starting at or after server now shows "Programme has not started"; any other
     * refusal shows "Recording not available". A null programme always passes and tunes live.
     * After a successful tune the EPG panel is closed.
     */
    public final void tryTune(Channel chan, Programme show) {
        if (show != null && !Provider.canReplay(chan, show, epgClient.serverNow())) {
            long nowMs = epgClient.serverNow();
            String reason = show.start >= nowMs
                    ? "Programme has not started" : "Recording not available";
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
            return;
        }
        tuneNow(chan, show);
        closeEpgPanel();
    }

    /**
     * From the timeline. A visible live stage is retuned in place; otherwise any card preview is
     * stopped and the stage animates in.
     */
    public final void tuneFromShelf(ChannelGroup shelf, int index, Programme show) {
        // Hides the timeline and restores chrome focus first, so the focus requests below can
        // reach the stage or the wall.
        epgGrid.hide();

        setChromeFocusable(true);
        currentShelf = shelf;
        currentIndex = index;

        Channel chan = (Channel) shelf.channels.get(index);

        // When the full stage is already showing, and is not a card preview, the channel is
        // retuned in place with no animation and the chrome is shown.
        if (stage.getVisibility() == View.VISIBLE && !previewPlaying) {
            focusState = 2;
            tuneNow(chan, show);
            stage.requestFocus();
            showChrome(true);
        } else {
            // Otherwise any card preview is stopped, and tuneDirect grows the stage from the
            // screen centre.
            stopPreview();
            tuneDirect(shelf, index, show);
        }
    }

    /**
     * Returns server now when live or when no player exists. For archive it maps player position
     * onto wall-clock time: archiveOffset plus the position, plus the window's offset into its
     * first period when the timeline has one. A negative sum clamps to zero. Example:
     * archiveOffset 20:00:00, position 300,000 ms and window offset 0 give 20:05:00.
     */
    public final long currentPlaybackTime() {
        if (currentProgramme == null || player == null) {
            return epgClient.serverNow();
        }
        long posInMs = player.getCurrentPosition();
        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            Timeline.Window window = new Timeline.Window();
            window = timeline.getWindow(player.getCurrentMediaItemIndex(), window);
            posInMs += window.getPositionInFirstPeriodMs();
        }
        return archiveOffset + Math.max(0, posInMs);
    }

    public ChannelGroup currentShelf;
    public int currentIndex;

    /**
     * Wraps the playlist with the stored preferences in a new PlaylistSettings, then hands it to
     * the wall adapter and, if one exists, to the channel list. The adapter is created on the
     * first call and only notified on later calls.
     */
    public final void showPlaylist(Playlist playlist) {
        shelves = new PlaylistSettings(playlist, preferences);
        if (shelfAdapter == null) {
            shelfAdapter = new ShelfAdapter(shelves, this);
            wall.setAdapter(shelfAdapter);
        } else {
            shelfAdapter.state = shelves;
            shelfAdapter.notifyDataSetChanged();
        }
        if (listPanel != null) {
            listPanel.setLineup(shelves);
        }
    }

    /**
     * Puts focus back after the exit menu closes, using the zero-based index of focusState. Index
     * 1 focuses the stage, 2 reopens the channel list, 3 does nothing, 4 focuses the timeline, 5
     * shows settings and 6 shows onboarding. The default case, the wall, focuses the current
     * channel's visible card, or else the first card of the first row.
     */
    public final void restoreFocus() {
        // FocusStates.index gives the zero-based index of a focus state
        switch (FocusStates.index(focusState)) {
            case 1:
                stage.requestFocus();
                break;
            case 2:
                listPanel.show(currentShelf, currentChannel);
                break;
            case 3:
                break;
            case 4:
                epgGrid.requestFocus();
                break;
            case 5:
                settingsPanel.show();
                break;
            case 6:
                onboardingPanel.showWithStatus(null);
                break;
            default: {
                CardView card = findCard(currentChannel);
                if (card != null) {
                    card.requestFocus();
                } else {
                    wall.focusRowItem(0, 0);
                }
                break;
            }
        }
    }

    /**
     * Restarts the current stream on a freshly built player. For archive it rebuilds the URL from
     * archiveStart, which onStop set to the position reached, up to the programme end or server
     * now. A programme still airing therefore gains what aired while the app was stopped, and
     * archiveOffset is reset to match. If Provider.archiveUrl returns null, the previous
     * currentUrl is played again.
     */
    public final void resumePlayback() {
        if (player == null || currentUrl == null) {
            return;
        }
        if (currentProgramme != null && currentChannel != null) {
            long moment = archiveStart;
            long nowMs = epgClient.serverNow();
            long end = Math.min(currentProgramme.end, nowMs);
            String address = Provider.archiveUrl(currentChannel, moment, end);
            if (address != null) {
                currentUrl = address;
                archiveOffset = archiveStart;
            }
        }
        player.setMediaItem(
                new MediaItem.Builder().setUri(currentUrl).setMimeType(TYPE_HLS).build());
        player.prepare();
        player.play();
    }

    /**
     * Builds the three-line seek HUD text: the signed offset; the target as LIVE or as a clock
     * time, followed by the programme title; then the hint line. The target is position plus the
     * rounded seekStep, and the offset equals the rounded seekStep. Example: seekStep −90,000
     * gives "−01:30", and 4,000,000 gives 4000 s, shown as "+1:06:40".
     */
    public final String seekLabel(SeekWindow seek) {
        Programme show = (currentProgramme != null) ? currentProgramme : nowOrNext(currentChannel);
        long moment = Math.round(seek.seekStep) + seek.position;
        String what;
        if (show != null) {
            long nowMs = epgClient.serverNow();
            // Shows LIVE when the programme is still airing and the target is no more than 15 s
            // behind server now, the same test finishSeek uses to return to the live stream.
            if (show.end > nowMs && moment >= nowMs - LIVE_SEEK_TOLERANCE_MS) {
                what = "LIVE";
            } else {
                what = formatTime(moment);
            }
        } else {
            what = formatTime(moment);
        }
        long deltaMs = Math.round(seek.seekStep) + seek.position - seek.position;
        String sign = (deltaMs < 0) ? "−" : "+";
        long seconds = Math.abs(deltaMs) / 1000;
        String amount = (seconds >= 3600)
                ? String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        String where = show == null ? "" : "  ·  " + show.title;
        return sign + amount + "\n" + what + where
                + "\nRELEASE TO SEEK  ·  BACK TO CANCEL";
    }

    /**
     * Allows or blocks focus on the wall cards, the menu button and the stage together. Panels
     * pass false so D-pad focus cannot slip out of them onto the wall.
     */
    public final void setChromeFocusable(boolean on) {
        wall.setDescendantFocusability(on ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        findViewById(R.id.menuButton).setFocusable(on);
        stage.setFocusable(on);
    }

    /**
     * Shows or hides the info bar. Showing refreshes its text at once, starts nowPlayingTask,
     * fades in over 160 ms and schedules the hide for 5 s later. Hiding fades out over 260 ms.
     * Both tasks are removed first, so repeated shows restart the timer instead of stacking
     * callbacks.
     */
    public final void showChrome(boolean show) {
        handler.removeCallbacks(hideChromeTask);
        handler.removeCallbacks(nowPlayingTask);
        chromeShown = show;
        if (show) {
            updateNowPlaying();
            handler.post(nowPlayingTask);
        }
        chrome.animate().alpha(show ? 1f : 0f)
                .setDuration(show ? 160 : HIDE_FADE_MS).start();
        if (show) {
            handler.postDelayed(hideChromeTask, 5000L);
        }
    }

    /**
     * Created lazily, and does nothing if already shown. It ends any settings edit and cancels a
     * pending card preview. It then fades the panel in over 160 ms and focuses button 2, and
     * menu.focus is set to the same index so dispatchKeyEvent's left and right moves start from
     * there.
     */
    public final void openMenuOverlay() {
        if (menuOverlay == null) {
            menuOverlay = new ExitDialog(this, overlayHost);
        }
        if (menuOverlay.shown) {
            return;
        }
        if (focusState == 6 && settingsPanel.editingRow != null) {
            settingsPanel.endEdit(false);
        }
        handler.removeCallbacks(previewTask);
        ExitDialog menu = menuOverlay;
        menu.shown = true;
        View panel = menu.root;
        panel.setAlpha(0f);
        panel.setVisibility(View.VISIBLE);
        panel.animate().alpha(1f).setDuration(160L).start();
        menu.focus = 2;
        menu.buttons[2].requestFocus();
    }

    /**
     * Created lazily. Stops any preview and any visible stage, hides the wall status and blocks
     * chrome focus, so keys reach only the panel through the onboarding branch of
     * dispatchKeyEvent.
     */
    public final void openOnboarding(String status) {
        if (onboardingPanel == null) {
            onboardingPanel = new OnboardingPanel(this, overlayHost);
        }
        stopPreview();
        if (stage.getVisibility() == View.VISIBLE) {
            stopPlayback();
        }
        wallStatus.setVisibility(View.GONE);
        setChromeFocusable(false);
        focusState = 7;
        onboardingPanel.showWithStatus(status);
    }

    /**
     * A null text hides the label and empties it; any other text, even an empty one, makes it
     * visible.
     */
    public final void setStageStatus(String text) {
        stageStatus.setText(text == null ? "" : text);
        stageStatus.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Only a card preview is stopped; a full-screen stage keeps playing.
     */
    public final void stopPreview() {
        // Removes a pending preview even when none is playing yet, so a scheduled preview cannot
        // start after the focus has moved on.
        handler.removeCallbacks(previewTask);
        if (!previewPlaying) {
            return;
        }
        stopPlayback();
    }

    /**
     * Cancels reconnects, stops and empties the player if one exists, clears the tuned address and
     * programme, and hides the stage. Alpha is reset to 1 so the next show starts opaque unless
     * its caller changes it. currentChannel is kept, so findCard can still find the card to return
     * to.
     */
    public final void stopPlayback() {
        handler.removeCallbacks(reconnectTask);
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        currentUrl = null;
        currentProgramme = null;
        previewPlaying = false;
        stage.setVisibility(View.GONE);
        stage.setAlpha(1f);
        posterView.setImageDrawable(null);
        setStageStatus(null);
    }

    public final String formatTime(long epochMs) {
        return timeFormat.format(new Date(epochMs));
    }

    /**
     * Ignores a second toggle within 800 ms of the last one, so key repeats from a single long
     * press toggle only once. The toast states the new state returned by
     * preferences.toggleFavorite.
     */
    public final void toggleFavorite(Channel channel) {
        if (channel == null) {
            return;
        }
        if (SystemClock.uptimeMillis() - lastFavoriteToggle < 800) {
            return;
        }
        lastFavoriteToggle = SystemClock.uptimeMillis();
        boolean added = preferences.toggleFavorite(channel.getKey());
        Toast.makeText(this, added ? "Added to Favorites" : "Removed from Favorites",
                Toast.LENGTH_SHORT).show();
        if (shelves == null) {
            return;
        }
        // Rebuild the shelves and put focus back on the same card.
        View at = getCurrentFocus();
        // Only a focused card has a position to restore; with other focus, the lineup is rebuilt
        // and focus is left as it is.
        boolean onCard = at instanceof CardView;
        Channel focusedChannel = onCard ? ((CardView) at).channel : null;
        String focusedShelf = null;
        if (onCard) {
            // Climbs from the focused card to the wall's direct child; that child's adapter
            // position indexes the group list. The group name is kept rather than the object, so
            // indexOfGroup can find the row again after the rebuild.
            for (; at != null && at.getParent() instanceof View; at = (View) at.getParent()) {
                ViewParent parent = at.getParent();
                if (parent == wall) {
                    int row = -1;
                    RecyclerView.ViewHolder holder = wall.getChildViewHolder(at);
                    if (holder != null) {
                        row = holder.getAbsoluteAdapterPosition();
                    }
                    if (row >= 0) {
                        focusedShelf = ((ChannelGroup) ((ArrayList) shelves.favorites).get(row)).name;
                    }
                    break;
                }
            }
        }
        showPlaylist((Playlist) shelves.prefs);

        // After the rebuild, a missing group or channel clamps to index 0. The RowAction is posted
        // on the wall so it runs after the new adapter data has been laid out. Example: if the old
        // group no longer exists, focus goes to row 0, at the channel's index there or item 0.
        if (!((ArrayList) shelves.favorites).isEmpty() && focusedChannel != null && focusedShelf != null) {
            int group = Math.max(0, shelves.indexOfGroup(focusedShelf));
            int item = Math.max(0,
                    ((ChannelGroup) ((ArrayList) shelves.favorites).get(group)).channels.indexOf(focusedChannel));
            wall.post(new RowAction(this, group, item, 2));
        }
    }

    /**
     * Fills the info bar with the channel name, the clock and the programme title with its times,
     * and for archive the playback time or pending seek target. The progress bar shows position
     * against the programme span: playback position for archive, server now for live. Example: a
     * 20:00–21:00 programme at 20:15 gives 0.25. The result is clamped to 0–1, and the span is at
     * least 1 ms, so a zero-length programme does not divide by zero.
     */
    public final void updateNowPlaying() {
        if (currentChannel == null) {
            return;
        }
        long nowMs = epgClient.serverNow();
        barChannel.setText(currentChannel.name);
        barClock.setText(formatTime(nowMs));

        Programme show = (currentProgramme != null) ? currentProgramme : nowOrNext(currentChannel);
        long pos;
        if (seekState != null) {
            pos = Math.round(seekState.seekStep) + seekState.position;
        } else {
            pos = currentPlaybackTime();
        }
        if (show != null) {
            barProgramme.setText(show.title + " · " + formatTime(show.start) + "–"
                    + formatTime(show.end)
                    + ((currentProgramme != null) ? "   ▶ " + formatTime(pos) : ""));
        } else {
            barProgramme.setText("");
        }
        if (currentProgramme != null) {
            long total = Math.max(1, currentProgramme.end - currentProgramme.start);
            float progress = (float) (pos - currentProgramme.start) / total;
            progressLine.progress = Math.max(0f, Math.min(1f, progress));
            progressLine.fillColor = getResources().getColor(R.color.focus_cyan);
            progressLine.invalidate();
            liveTag.setText("ARCHIVE");
            liveTag.setTextColor(getResources().getColor(R.color.focus_cyan));
            onAirTag.setText("▶ REPLAY");
            onAirTag.setTextColor(getResources().getColor(R.color.focus_cyan));
        } else {
            float progress = 0f;
            if (show != null) {
                progress = (float) (nowMs - show.start)
                        / Math.max(1, show.end - show.start);
            }
            progressLine.progress = Math.max(0f, Math.min(1f, progress));
            progressLine.fillColor = getResources().getColor(R.color.live_red);
            progressLine.invalidate();
            liveTag.setText("LIVE");
            liveTag.setTextColor(getResources().getColor(R.color.live_red));
            onAirTag.setText("■ ON AIR");
            onAirTag.setTextColor(getResources().getColor(R.color.on_air));
        }
    }

    /**
     * True only when the fetcher reports no guide of its own and the local database holds
     * programmes. loadChannelDay, loadGuideMap and nowOrNext use it to choose the database over
     * HTTP.
     */
    public final boolean isGuideAvailable() {
        return !epgClient.hasGuide() && channelSource.hasProgrammes;
    }

    /**
     * Wraps around the shelf and always tunes live. Example: with 10 channels, index 0 and delta
     * −1 gives (10 + 0 − 1) % 10 = 9.
     */
    public final void stepChannel(int delta) {
        if (currentShelf == null || currentShelf.channels.isEmpty()) {
            return;
        }
        currentIndex = (currentShelf.channels.size() + currentIndex + delta) % currentShelf.channels.size();
        tuneNow((Channel) currentShelf.channels.get(currentIndex), null);
        showChrome(true);
    }

    /**
     * Animates a fraction from 0 to 1 over millis with ease-out. RectAnimatorListener receives the
     * start rect, the target Supplier and one Rect it can reuse for every frame.
     * AnimationEndListener receives onDone, which may be null. The animating flag set here makes
     * dispatchKeyEvent consume all keys.
     */
    public final void animateRect(Rect from,
                                  Supplier to,
                                  long millis,
                                  Runnable onDone) {
        animating = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(millis);
        animator.setInterpolator(new EaseOutInterpolator());

        Rect frame = new Rect();
        animator.addUpdateListener(new RectAnimatorListener(this, to, frame, from));
        animator.addListener(new AnimationEndListener(this, onDone));
        animator.start();
    }

    /**
     * Applies a stored language code before the activity's resources load. With "lang" empty the
     * base context is used unchanged. Otherwise the code becomes the default Locale, and a
     * configuration context carrying it wraps the base, so resources resolve in that language.
     */
    @Override
    public final void attachBaseContext(Context base) {
        Set<String> favorites = new LinkedHashSet<>();
        Set<String> hidden = new LinkedHashSet<>();
        SharedPreferences memory = base.getSharedPreferences(PREFS, MODE_PRIVATE);
        favorites.addAll(PlaylistSettings.splitLines(memory.getString("favorites", "")));
        hidden.addAll(PlaylistSettings.splitLines(memory.getString("hidden", "")));

        String code = memory.getString("lang", "");
        if (code == null || code.isEmpty()) {
            super.attachBaseContext(base);
            return;
        }
        Locale language = new Locale(code);
        Locale.setDefault(language);

        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(language);
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    /**
     * Routes keys in a fixed order: the animation lock, the exit menu, pass-through for settings
     * edits and onboarding, the back key, then handling by focus-state index, and finally the wall
     * defaults. Returning true consumes the event, and the super call lets views handle it
     * normally.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (animating) {
            return true;
        }
        ExitDialog menu = this.menuOverlay;
        // While the menu is up, every key is consumed. A back key-up closes it and restores focus,
        // unless it is the release of the long press that opened the menu; then only the two flags
        // are cleared. Left and right move menu.focus, clamped to the button range, and select
        // clicks the button only on the first press.
        if (menu != null && menu.shown) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!down) {
                    if (!backDown && !backLongPress) {
                        menu.hide();
                        restoreFocus();
                    } else {
                        backDown = false;
                        backLongPress = false;
                    }
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                View[] buttons = menu.buttons;
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                            && event.getRepeatCount() == 0) {
                        buttons[menu.focus].performClick();
                    }
                } else {
                    menu.focus = Math.max(0, Math.min(buttons.length - 1,
                            menu.focus + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)));
                    buttons[menu.focus].requestFocus();
                }
            }
            return true;
        }
        int state = this.focusState;
        // While a settings row is being edited, every key except back goes straight to the views.
        if (state == 6 && settingsPanel.editingRow != null && keyCode != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        // Onboarding gets manual up and down between the input and the go button; other keys fall
        // through to the views.
        if (state == 7 && keyCode != KeyEvent.KEYCODE_BACK) {
            OnboardingPanel onboarding = this.onboardingPanel;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Activity host = onboarding.activity;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && host.getCurrentFocus() == onboarding.input) {
                    onboarding.goButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && host.getCurrentFocus() == onboarding.goButton) {
                    onboarding.input.requestFocus();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        // A first back key-down sets backDown and posts holdBackTask for 900 ms. A repeated
        // key-down carrying FLAG_LONG_PRESS cancels that task and opens the menu, once per hold.
        // Every key-down is consumed, so the short-press action runs on key-up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (down) {
                if (event.getRepeatCount() > 0 && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0 && !backLongPress) {
                    handler.removeCallbacks(holdBackTask);
                    backLongPress = true;
                    openMenuOverlay();
                    return true;
                }
                if (event.getRepeatCount() == 0) {
                    backDown = true;
                    backLongPress = false;
                    handler.postDelayed(holdBackTask, 900L);
                }
                return true;
            }
            // On key-up the hold task is cancelled. If a long press already opened the menu, the
            // release does nothing more.
            handler.removeCallbacks(holdBackTask);
            boolean handledByHold = backDown && backLongPress;
            backDown = false;
            if (handledByHold) {
                return true;
            }
            switch (FocusStates.index(this.focusState)) {
                case 1: {
                    // On the stage, the first back cancels an open seek and goes no further.
                    if (seekState != null) {
                        finishSeek(true);
                        break;
                    }
                    hideSeekHud();
                    handler.removeCallbacks(hideChromeTask);
                    chromeShown = false;
                    chrome.animate().alpha(0f).setDuration(120L).start();
                    this.focusState = 1;
                    // The wall regains focus on the current channel's visible card, or scrolls to
                    // its row when the card is off screen. The stage then animates from its rect
                    // toward the focused rect given by FocusedRectSupplier, fading out when there
                    // is no card to land on.
                    View card = findCard(currentChannel);
                    ChannelGroup shelf;
                    if (card == null && (shelf = currentShelf) != null) {
                        int group = shelves.indexOfGroup(shelf.name);
                        if (group >= 0) {
                            wall.scrollToRowItem(group, currentIndex);
                        }
                    } else if (card != null) {
                        card.requestFocus();
                    }
                    Rect from = stageRect();
                    boolean toCard = card != null;
                    animateRect(from, new FocusedRectSupplier(this, from), 320L, new DispatchRunnable(0, this, toCard));
                    if (!toCard) {
                        stage.animate().alpha(0f).setDuration(320L).start();
                    }
                    break;
                }
                case 2:
                    returnToWall(false, null);
                    break;
                case 3:
                    closeEpgPanel();
                    break;
                case 4:
                    closeEpgGrid();
                    break;
                // In settings, a back during a row edit only ends the edit. Otherwise the panel
                // fades out over 160 ms. Focus then goes to onboarding when no playlist URL is
                // stored, to the stage when settings was opened from it and the stage is still
                // visible, and to the wall in all other cases.
                case 5: {
                    SettingsPanel settings = settingsPanel;
                    if (settings.editingRow != null) {
                        settings.endEdit(false);
                        break;
                    }
                    settings.visible = false;
                    settings.endEdit(false);
                    settings.root.animate().alpha(0f).setDuration(160L)
                            .withEndAction(new DeferredTask(settings, 12)).start();
                    setChromeFocusable(true);
                    if (preferences.getPlaylistUrl().isEmpty()) {
                        openOnboarding(null);
                        break;
                    }
                    int next;
                    if (settingsReturnState == 2 && stage.getVisibility() == View.VISIBLE) {
                        next = 2;
                    } else {
                        next = 1;
                    }
                    this.focusState = next;
                    if (next == 2) {
                        stage.requestFocus();
                        showChrome(true);
                        break;
                    }
                    View card = findCard(currentChannel);
                    if (card != null) {
                        card.requestFocus();
                        break;
                    }
                    wall.focusRowItem(0, 0);
                    break;
                }
                // Back opens the exit menu from onboarding, and opens the channel list from the
                // wall.
                case 6:
                    openMenuOverlay();
                    break;
                default:
                    openList();
                    break;
            }
            return true;
        }
        // Index 1 is the playing stage. The seek keys always go to the seek code below it; left
        // and right go there only while an archive programme plays.
        int mode = FocusStates.index(state);
        if (mode == 1) {
            boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
            boolean seekKey = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            if (!seekKey) {
                Programme archived = currentProgramme;
                if (archived == null || !horizontal) {
                    // Key-ups of keys acted on at key-down are consumed, so views never see half
                    // of a press.
                    if (!down) {
                        if (select || horizontal || keyCode == KeyEvent.KEYCODE_DPAD_UP
                                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            return true;
                        }
                    } else {
                        if (select) {
                            openList();
                            return true;
                        }
                        // Play and pause keys do not pause. They queue an immediate reconnectTask
                        // with a zeroed attempt count and show the chrome.
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            handler.removeCallbacks(reconnectTask);
                            reconnectAttempts = 0;
                            handler.post(reconnectTask);
                            showChrome(true);
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                            stepChannel(-1);
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                            stepChannel(1);
                            return true;
                        }
                        // Up opens the EPG panel sliding in from the left and shrinks the stage
                        // beside it. Example on a 1920×1080 root with a 480 px panel and density
                        // 2: margin 24, width 1920 − 480 − 48 = 1392, height 1392 × 1080 / 1920 =
                        // 783, top round(148.5) = 149, left 504.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (currentChannel == null) {
                                return true;
                            }
                            if (epgPanel == null) {
                                epgPanel = new EpgPanel(this, panelHost);
                            }
                            this.focusState = 4;
                            showChrome(true);
                            handler.removeCallbacks(hideChromeTask);
                            setChromeFocusable(false);
                            ((TextView) findViewById(R.id.pillEpg)).setText("HIDE  ▲");
                            wall.animate().alpha(0.08f).setDuration(300L).start();
                            topBar.animate().alpha(0.08f).setDuration(300L).start();
                            EpgPanel panel = epgPanel;
                            Channel channel = currentChannel;
                            Programme programme = currentProgramme;
                            panel.shown = true;
                            panel.channel = channel;
                            panel.focused = programme;
                            MainActivity host = panel.activity;
                            panel.day = TimelineView.startOfDay(host.epgClient.serverNow());
                            panel.channelView.setText(channel.name);
                            View container = panel.root;
                            container.setVisibility(View.VISIBLE);
                            container.setTranslationX(-host.getResources().getDimensionPixelSize(R.dimen.epg_panel_w));
                            container.animate().translationX(0f).setDuration(260L)
                                    .setInterpolator(new EaseOutInterpolator()).start();
                            panel.load();
                            float rootWidth = root.getWidth();
                            float rootHeight = root.getHeight();
                            int panelWidth = getResources().getDimensionPixelSize(R.dimen.epg_panel_w);
                            int margin = Math.round(getResources().getDisplayMetrics().density * 12.0f);
                            int width = Math.round(rootWidth) - panelWidth - margin * 2;
                            int height = Math.round(width * rootHeight / rootWidth);
                            int top = Math.round((rootHeight - height) / 2.0f);
                            int left = panelWidth + margin;
                            Rect target = new Rect(left, top, width + left, height + top);
                            animateRect(stageRect(), new SwitchSupplier(target, 0), 300L, null);
                            return true;
                        }
                        // Down returns an archive programme to live; on live it opens the timeline
                        // grid, as the guide key does.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (archived != null) {
                                tuneNow(currentChannel, null);
                                showChrome(true);
                                return true;
                            }
                            openEpgGrid();
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_GUIDE) {
                            openEpgGrid();
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_MENU) {
                            openList();
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }
            }
            // Seek handling, reached for REWIND/FAST_FORWARD in any case and for LEFT/RIGHT only
            // while archive plays. A window opens only on the first key-down, with no seek active
            // and Provider.canReplay true for the programme. Forward from live is ignored. On archive, the
            // start position is capped at server now.
            boolean forward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            if (down) {
                if (event.getRepeatCount() == 0 && seekState == null && player != null && currentChannel != null) {
                    long nowMs = epgClient.serverNow();
                    Programme show = currentProgramme;
                    if (show == null) {
                        show = nowOrNext(currentChannel);
                    }
                    if (show != null && Provider.canReplay(currentChannel, show, nowMs)) {
                        Programme archived = currentProgramme;
                        if (archived != null || !forward) {
                            // The window starts at the playback time capped at server now for
                            // archive, or at server now for live; the seek end is the programme
                            // end or now, whichever is earlier. Example: live on a programme that
                            // started at 20:00, with REWIND at 20:40, opens at 20:40 with bounds
                            // 20:00–20:40.
                            long position = archived != null ? Math.min(currentPlaybackTime(), nowMs) : nowMs;
                            long end = Math.min(show.end, nowMs);
                            long pressedAt = SystemClock.uptimeMillis();
                            long start = show.start;
                            SeekWindow seek = seekState = new SeekWindow(position, start, end, pressedAt, forward);
                            seekKeyCode = keyCode;
                            seekHud.setText(seekLabel(seek));
                            seekHud.setVisibility(View.VISIBLE);
                            showChrome(true);
                            handler.post(seekHudTask);
                        }
                    }
                }
            } else if (keyCode == seekKeyCode) {
                finishSeek(false);
            }
            return true;
        }
        // The channel list moves up and down itself. A fully visible target row gets focus at
        // once, keeping focus on the status icon when it was on one. Otherwise the list scrolls
        // the target into place, and a posted FocusRequest focuses it after layout.
        if (mode == 2) {
            ChannelPanel panel = this.listPanel;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                MainActivity host = panel.activity;
                View focused = host.getCurrentFocus();
                RecyclerView recycler = panel.list;
                RecyclerView.ViewHolder holder;
                View item;
                if (focused != null && (item = recycler.findContainingItemView(focused)) != null) {
                    holder = recycler.getChildViewHolder(item);
                } else {
                    holder = null;
                }
                int position = holder == null ? RecyclerView.NO_POSITION : holder.getBindingAdapterPosition();
                boolean onInner = holder != null && focused != holder.itemView;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    host.returnToWall(false, null);
                    return true;
                }
                ArrayList rows = panel.rows;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        if (position == RecyclerView.NO_POSITION) {
                            break;
                        }
                        int target = position + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                        if (target >= 0 && target < rows.size()) {
                            RecyclerView.ViewHolder targetHolder = recycler.findViewHolderForAdapterPosition(target);
                            if (targetHolder != null && targetHolder.itemView.getTop() >= 0
                                    && targetHolder.itemView.getBottom() <= recycler.getHeight()) {
                                View inner = onInner ? ChannelPanel.findStatusIcon(targetHolder.itemView) : null;
                                (inner == null ? targetHolder.itemView : inner).requestFocus();
                                return true;
                            }
                            // The offset uses the row height, or 38 dp when the row is not bound.
                            // A target below the visible rows sits two rows above the bottom edge.
                            // Example: a 600 px list with 76 px rows scrolls to offset 600 − 152 =
                            // 448.
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
                            int offset;
                            if (targetHolder != null) {
                                offset = targetHolder.itemView.getHeight();
                            } else {
                                offset = (int) (host.getResources().getDisplayMetrics().density * 38.0f);
                            }
                            if (targetHolder == null) {
                                if (target > layoutManager.findFirstVisibleItemPosition()) {
                                    offset = Math.max(0, recycler.getHeight() - offset * 2);
                                }
                            } else if (targetHolder.itemView.getTop() >= 0) {
                                offset = Math.max(0, recycler.getHeight() - offset * 2);
                            }
                            layoutManager.scrollToPositionWithOffset(target, offset);
                            recycler.post(new FocusRequest(panel, target, onInner, 2));
                        }
                        return true;
                    }
                    // Left leaves the status icon for its row. Right enters the icon when the row
                    // has one; otherwise it returns to the wall at that row's group.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (onInner) {
                            holder.itemView.requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (holder != null && !onInner) {
                            View inner = ChannelPanel.findStatusIcon(holder.itemView);
                            if (inner != null) {
                                inner.requestFocus();
                                return true;
                            }
                        }
                        host.returnToWall(true, position != RecyclerView.NO_POSITION && position < rows.size()
                                ? ((ListRow) rows.get(position)).group : null);
                        return true;
                    default:
                        break;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        // In the EPG panel, left and right shift the day. Up with nothing focused puts focus on
        // the day label.
        if (mode == 3) {
            EpgPanel panel = epgPanel;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    panel.shiftDay(-1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    panel.shiftDay(1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && panel.activity.getCurrentFocus() == null) {
                    panel.dayView.requestFocus();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        // The timeline handles everything itself. Menu and guide close it, the channel keys shift
        // the day, and any key not listed is swallowed, while only select and enter reach the tune
        // code after the switch.
        if (mode == 4) {
            TimelineView timeline = this.epgGrid;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ArrayList rows = timeline.rows;
                MainActivity host = timeline.activity;
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_GUIDE) {
                        host.closeEpgGrid();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                        timeline.shiftDay(1);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                        timeline.shiftDay(-1);
                        return true;
                    }
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP: {
                            if (timeline.headerFocused) {
                                return true;
                            }
                            // Up asks findNextChannel to search backward from the row above. A
                            // negative result moves the cursor onto the day header.
                            int previous = timeline.findNextChannel(timeline.selectedRow - 1, -1);
                            if (previous < 0) {
                                timeline.headerFocused = true;
                            } else {
                                timeline.selectedRow = previous;
                                timeline.centerOnProgram(true);
                                timeline.scrollToSelectedRow(true);
                            }
                            timeline.invalidate();
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_DOWN: {
                            if (timeline.headerFocused) {
                                timeline.headerFocused = false;
                                timeline.invalidate();
                                return true;
                            }
                            int next = timeline.findNextChannel(timeline.selectedRow + 1, 1);
                            if (next >= 0) {
                                timeline.selectedRow = next;
                                timeline.centerOnProgram(true);
                                timeline.scrollToSelectedRow(true);
                            }
                            timeline.invalidate();
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                            if (timeline.headerFocused) {
                                timeline.shiftDay(direction);
                                return true;
                            }
                            int row = timeline.selectedRow;
                            if (row < 0) {
                                return true;
                            }
                            List<Programme> list = timeline.programsFor(((GuideRow) rows.get(row)).channel);
                            if (list != null && !list.isEmpty()) {
                                // Left and right first find the programme airing at the cursor and
                                // step to its neighbour. With none airing, right takes the first
                                // programme starting after the cursor and left the last one ended
                                // by it.
                                int index = -1;
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).isAiringAt(timeline.focusTime)) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index < 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (direction > 0 && list.get(i).start > timeline.focusTime) {
                                            index = i;
                                            break;
                                        }
                                        if (direction < 0 && list.get(i).end <= timeline.focusTime) {
                                            index = i;
                                        }
                                    }
                                    if (index < 0) {
                                        // With no programme in that direction, the cursor moves 30
                                        // minutes and is clamped inside the day. Example: 23:50
                                        // going right gives 00:20, clamped to dayEnd − 1 ms.
                                        long moved = timeline.focusTime = direction * 1800000L + timeline.focusTime;
                                        timeline.focusTime = Math.max(timeline.dayStart,
                                                Math.min(moved, timeline.dayEnd() - 1L));
                                        timeline.centerOnProgram(true);
                                        timeline.invalidate();
                                        return true;
                                    }
                                } else {
                                    index += direction;
                                }
                                if (index >= 0 && index < list.size()) {
                                    // The cursor jumps to the programme start, but never before
                                    // dayStart. If that is at or past dayEnd, it is pulled
                                    // to dayEnd − 1.
                                    if ((timeline.focusTime = Math.max(list.get(index).start,
                                            timeline.dayStart)) >= timeline.dayEnd()) {
                                        timeline.focusTime = timeline.dayEnd() - 1L;
                                    }
                                    timeline.centerOnProgram(true);
                                    timeline.invalidate();
                                    return true;
                                }
                                // Past the first or last programme, the page may shift only while
                                // dayOffset stays within −3..3. Going left, the cursor lands on
                                // the new page's last minute; going right, on its start.
                                if (direction < 0 && timeline.dayOffset > -3 || direction > 0 && timeline.dayOffset < 3) {
                                    // Past the last programme, the page may shift only while
                                    // dayOffset stays within −3 to 3.
                                    timeline.focusTime = direction < 0 ? timeline.dayStart - 1L : timeline.dayEnd();
                                    timeline.shiftDay(direction);
                                    timeline.focusTime = direction < 0 ? timeline.dayEnd() - 60000L : timeline.dayStart;
                                    timeline.centerOnProgram(false);
                                    timeline.invalidate();
                                }
                                return true;
                            }
                            long moved = timeline.focusTime = direction * 1800000L + timeline.focusTime;
                            timeline.focusTime = Math.max(timeline.dayStart,
                                    Math.min(moved, timeline.dayEnd() - 1L));
                            timeline.centerOnProgram(true);
                            timeline.invalidate();
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            break;
                        default:
                            return true;
                    }
                }
                // Select on the header just returns the cursor to the rows. On a row it tunes the
                // programme under the cursor, checking start time and replay first.
                if (timeline.headerFocused) {
                    timeline.headerFocused = false;
                    timeline.invalidate();
                } else {
                    int row = timeline.selectedRow;
                    if (row >= 0) {
                        GuideRow entry = (GuideRow) rows.get(row);
                        Programme show = timeline.programAtFocus();
                        long nowMs = host.epgClient.serverNow();
                        // A programme airing now, or no programme, tunes live. A future one shows
                        // a toast. A past one tunes archive only when Provider.canReplay allows it.
                        if (show != null && !show.isAiringAt(nowMs)) {
                            if (show.start > nowMs) {
                                Toast.makeText(host, "Programme has not started", Toast.LENGTH_SHORT).show();
                            } else if (!Provider.canReplay(entry.channel, show, nowMs)) {
                                Toast.makeText(host, "Recording not available", Toast.LENGTH_SHORT).show();
                            } else {
                                host.tuneFromShelf(entry.group, entry.channelIndex, show);
                            }
                        } else {
                            host.tuneFromShelf(entry.group, entry.channelIndex, null);
                        }
                    }
                }
            }
            return true;
        }
        // In settings, left and right change values only on the time-zone and language rows. On
        // the autoplay row they click the toggle, and on any other row they are swallowed.
        if (mode == 5) {
            SettingsPanel settings = settingsPanel;
            if (settings.editingRow == null && event.getAction() == KeyEvent.ACTION_DOWN) {
                View focused = settings.activity.getCurrentFocus();
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                    if (focused != settings.timeZoneRow && focused != settings.languageRow) {
                        View toggle = settings.autoplayRow;
                        if (focused == toggle) {
                            toggle.performClick();
                        }
                        return true;
                    }
                    settings.cycleValue(direction, focused);
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        // Left and right between wall cards are handled here, so focus stays within the row. At
        // either end the key is swallowed instead of jumping to another view.
        if (down && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && getCurrentFocus() instanceof CardView) {
            View focused = getCurrentFocus();
            if (focused.getParent() instanceof ShelfRow) {
                ShelfRow row = (ShelfRow) focused.getParent();
                RecyclerView.ViewHolder holder = row.getChildViewHolder(focused);
                int position = holder != null ? holder.getAbsoluteAdapterPosition() : RecyclerView.NO_POSITION;
                int count = row.getAdapter() != null ? row.getAdapter().getItemCount() : 0;
                int target = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) + position;
                if (position != RecyclerView.NO_POSITION && target >= 0 && target < count) {
                    row.focusItemAt(target, true);
                }
            }
            return true;
        }
        boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        // A long-pressed select on a card toggles its favourite and marks the press, so the
        // release below is swallowed.
        if (select && down && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0
                && getCurrentFocus() instanceof CardView) {
            favoriteHeld = true;
            toggleFavorite(((CardView) getCurrentFocus()).channel);
            return true;
        }
        if (select && !down && favoriteHeld) {
            favoriteHeld = false;
            return true;
        }
        if (down && keyCode == KeyEvent.KEYCODE_MENU) {
            openList();
            return true;
        }
        // Select while the wall status is showing and no load is running retries the playlist
        // load.
        if (down && select && wallStatus.getVisibility() == View.VISIBLE && !playlistLoading) {
            loadPlaylist();
            return true;
        }
        if (down && keyCode == KeyEvent.KEYCODE_GUIDE) {
            openEpgGrid();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Removes the HUD task first, then clears the window and its key, so a HUD refresh already
     * queued cannot redraw a closed seek.
     */
    public final void hideSeekHud() {
        handler.removeCallbacks(seekHudTask);
        seekState = null;
        seekKeyCode = 0;
        seekHud.setVisibility(View.GONE);
    }

    /**
     * Measures the card's thumbnail relative to root. The size is multiplied by the card's own
     * scale, since a focused card's scale is not counted in the thumbnail's width and height.
     * Example: thumb at (300,400), root at (0,0), 320×180 thumb, scale 1.1 gives
     * Rect(300,400,652,598).
     */
    public final Rect cardRect(CardView card) {
        int[] cardPos = new int[2];
        int[] rootPos = new int[2];
        card.thumb.getLocationInWindow(cardPos);
        root.getLocationInWindow(rootPos);
        float thumbWidth = card.thumb.getWidth();
        int width = Math.round(card.getScaleX() * thumbWidth);
        float thumbHeight = card.thumb.getHeight();
        int height = Math.round(card.getScaleY() * thumbHeight);
        int left = cardPos[0] - rootPos[0];
        int top = cardPos[1] - rootPos[1];
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Grows the stage out of the card. A preview already playing on this card's channel is kept and
     * not retuned.
     */
    public final void expandCard(CardView card, ChannelGroup shelf, int index) {
        handler.removeCallbacks(previewTask);
        currentShelf = shelf;
        currentIndex = index;
        Rect start = cardRect(card);
        // samePlayer is read before previewPlaying is cleared, so a preview already playing this
        // channel keeps playing as the stage expands.
        boolean samePlayer = previewPlaying && currentChannel == card.channel;
        previewPlaying = false;

        stage.setVisibility(View.VISIBLE);
        chrome.setAlpha(0f);
        positionStage(start);
        if (!samePlayer) {
            tuneNow(card.channel, null);
        }

        focusState = 2;
        stage.requestFocus();
        animateRect(start, new SwitchSupplier(this, 1), GLIDE_MS,
                new TaskRunnable(this, 3));
    }

    /**
     * Hides the HUD, then commits the target unless cancelled. On a programme still airing, a
     * target within 15 s of now goes live, but only retunes when archive was playing. Any other
     * target tunes archive at that moment, and tuneTo still checks canReplay. Example: at
     * 20:00:00, 19:59:50 goes live and 19:40 plays archive from 19:40.
     */
    public final void finishSeek(boolean cancel) {
        SeekWindow completed = seekState;
        hideSeekHud();

        if (completed != null && !cancel && currentChannel != null) {
            Programme show = (currentProgramme != null) ? currentProgramme : nowOrNext(currentChannel);
            long target = Math.round(completed.seekStep) + completed.position;

            if (show != null) {
                long nowMs = epgClient.serverNow();
                if (show.end > nowMs && target >= nowMs - LIVE_SEEK_TOLERANCE_MS) {
                    if (currentProgramme != null) {
                        tuneNow(currentChannel, null);
                    }
                } else {
                    tuneTo(currentChannel, show, target);
                }
            }
        }
        showChrome(true);
    }

    /**
     * onCreate puts the stage pivot at (0,0), so translation is its top-left corner and scale
     * times root size is its size. Example: a 1920×1080 root at scale 0.5 with translation
     * (100,50) gives Rect(100,50,1060,590).
     */
    public final Rect stageRect() {
        float rootW = root.getWidth(), rootH = root.getHeight();
        int left = Math.round(stage.getTranslationX());
        int top = Math.round(stage.getTranslationY());
        int right = Math.round(stage.getScaleX() * rootW) + left;
        int bottom = Math.round(stage.getScaleY() * rootH) + top;
        return new Rect(left, top, right, bottom);
    }

    /**
     * A rect one sixth the size on the same centre. Example: 1920×1080 gives w 320 and h 180, so
     * Rect(800,450,1120,630).
     */
    public static Rect shrinkToCenter(Rect r) {
        int cx = r.centerX(), cy = r.centerY();
        int w = r.width() / 6, h = r.height() / 6;
        return new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    /**
     * Closes the channel list and restores the saved focus state. Returning to the stage shows
     * chrome. With keepShelf and a group, the wall scrolls to that group's first card; otherwise
     * the current channel's card gets focus, or the first card of the first row.
     */
    public final void returnToWall(boolean keepShelf, ChannelGroup shelf) {
        focusState = restoreFocusState;
        listPanel.hide();
        setChromeFocusable(true);
        if (focusState == 2) {
            stage.requestFocus();
            showChrome(true);
        } else if (keepShelf && shelf != null) {
            int group = shelves.indexOfGroup(shelf.name);
            if (group >= 0) {
                wall.scrollToRowItem(group, 0);
            } else {
                wall.focusRowItem(0, 0);
            }
        } else {
            CardView current = findCard(currentChannel);
            if (current != null) {
                current.requestFocus();
            } else {
                wall.focusRowItem(0, 0);
            }
        }
    }

    /**
     * Fades the wall and top bar back to full opacity, then grows the stage from its side rect
     * back to the SwitchSupplier target, running DispatchRunnable when done.
     */
    public final void closeEpgPanel() {
        epgPanel.hide();
        setChromeFocusable(true);
        TextView pill = findViewById(R.id.pillEpg);
        pill.setText("EPG  ▲");
        wall.animate().alpha(1f).setDuration(300).start();
        topBar.animate().alpha(1f).setDuration(300).start();

        focusState = 2;
        stage.requestFocus();
        animateRect(stageRect(), new SwitchSupplier(this, 1),
                300, new DispatchRunnable(this));
    }

    /**
     * A saved state of 5 would reopen the timeline itself, so it is mapped to the wall. Returning
     * to the stage shows chrome; anything else focuses the current card or the first card.
     */
    public final void closeEpgGrid() {
        epgGrid.hide();
        setChromeFocusable(true);

        int back = (restoreFocusState == 5)
                ? 1 : restoreFocusState;
        focusState = back;
        if (back == 2) {
            stage.requestFocus();
            showChrome(true);
        } else {
            CardView current = findCard(currentChannel);
            if (current != null) {
                current.requestFocus();
            } else {
                wall.focusRowItem(0, 0);
            }
        }
    }

    /**
     * Finds a card by reference among bound rows, and counts it only when it lies wholly inside
     * its row's width. A card partly scrolled off screen returns null, and callers then scroll or
     * focus the first card instead.
     */
    public final CardView findCard(Channel channel) {
        if (channel == null) {
            return null;
        }
        for (int i = 0; i < wall.getChildCount(); i++) {
            View page = wall.getChildAt(i);
            ShelfRow row = page.findViewById(R.id.row);
            if (row == null) {
                continue;
            }
            for (int j = 0; j < row.getChildCount(); j++) {
                CardView card = (CardView) row.getChildAt(j);
                if (card.channel == channel
                        && card.getRight() <= row.getWidth()
                        && card.getLeft() >= 0) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The root's full area at the origin, used as the base for tuneDirect's small centred start
     * rect.
     */
    public final Rect screenRect() {
        return new Rect(0, 0, root.getWidth(), root.getHeight());
    }

    /**
     * Loads 24 hours of programmes for one channel from start. It uses the local database when
     * isGuideAvailable says so. Otherwise it fetches /guide for the channel's tvgId, or returns an
     * empty list when the channel has none.
     */
    public final List loadChannelDay(Channel channel, long start)
            throws IOException, JSONException {
        long dayMs = 86_400_000L;
        if (isGuideAvailable()) {
            GuideDatabase source = channelSource;
            return source.queryProgrammes(source.resolveChannelId(channel), start, start + dayMs);
        }
        EpgFetcher fetcher = this.epgClient;
        String id = channel.tvgId;
        List list;
        if (id != null && !id.isEmpty()) {
            long end = start + dayMs;
            String path = "/guide?from=" + start + "&to=" + end + "&channels="
                    + Provider.encodeId(id);
            LruMap cache = fetcher.dayCache;
            CacheEntry response = fetcher.fetch(path, (CacheEntry) cache.get(path),
                    end >= fetcher.serverNow() ? 60000L : dayMs, null);
            cache.put(path, response);
            JSONObject channels = response.json.optJSONObject("channels");
            list = EpgFetcher.parseProgrammes(channels == null ? null : channels.optJSONObject(id));
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * The stored time zone becomes the default before timeFormat is built, because
     * SimpleDateFormat takes the default zone when it is constructed. A blank "epgBase" means no
     * guide provider.
     */
    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferences = new PlaylistSettings(this);
        String zone = ((SharedPreferences) preferences.prefs).getString("tz", "");
        if (!zone.isEmpty()) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
        }
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        playlistUrl = preferences.getPlaylistUrl();
        String provider = ((SharedPreferences) preferences.prefs).getString("epgBase", "").trim();
        if (provider.isEmpty()) {
            provider = null;
        }
        epgBaseUrl = provider;
        epgClient = new EpgFetcher(getCacheDir(), provider);
        channelSource = new GuideDatabase(this);

        // Queued before the views exist, so database set-up overlaps layout inflation.
        loaderExecutor.execute(new DeferredTask(
                channelSource, 11));

        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        wall = findViewById(R.id.wall);
        topBar = findViewById(R.id.topBar);
        wallStatus = findViewById(R.id.wallStatus);
        clockView = findViewById(R.id.clock);
        autoplayToggle = findViewById(R.id.autoplay);
        panelHost = findViewById(R.id.panelHost);
        overlayHost = findViewById(R.id.overlayHost);
        stage = findViewById(R.id.stage);
        chrome = findViewById(R.id.chrome);
        playerView = findViewById(R.id.playerView);
        posterView = findViewById(R.id.poster);
        tuningView = findViewById(R.id.tuning);
        stageStatus = findViewById(R.id.stageStatus);
        seekHud = findViewById(R.id.seekHud);
        barClock = findViewById(R.id.barClock);
        liveTag = findViewById(R.id.liveTag);
        barChannel = findViewById(R.id.barChannel);
        barProgramme = findViewById(R.id.barProgramme);
        onAirTag = findViewById(R.id.onAir);
        progressLine = findViewById(R.id.progress);

        // The pivot at (0,0) is what positionStage and stageRect assume when they treat
        // translation as the top-left corner.
        stage.setFocusable(true);
        stage.setFocusableInTouchMode(true);
        stage.setPivotX(0f);
        stage.setPivotY(0f);

        wall.fallbackFocusView = findViewById(R.id.menuButton);

        autoplayToggle.setVisibility(View.GONE);
        findViewById(R.id.autoplayLabel).setVisibility(View.GONE);

        findViewById(R.id.menuButton).setOnClickListener(v -> openMenuOverlay());
        stage.setOnClickListener(v -> showChrome(true));
    }

    /**
     * Clears every handler callback and stops the player and loader executors, so queued loads do
     * not run after the activity has gone.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        playerExecutor.shutdownNow();
        loaderExecutor.shutdownNow();
    }

    /**
     * Builds a new player on each start with 8 s HTTP timeouts and decoder fallback, and restarts
     * the stream if the stage was visible. With no playlist URL it signs in when a build token is
     * present and no sign-in is running; otherwise it opens onboarding. With a URL but no lineup,
     * it loads the playlist.
     */
    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        DefaultHttpDataSource.Factory network = new DefaultHttpDataSource.Factory()
                .setUserAgent(HttpConfig.userAgent)
                .setConnectTimeoutMs(8000).setReadTimeoutMs(8000);

        DefaultRenderersFactory renderers = new CustomRenderersFactory(this);
        renderers.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        renderers.setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(
                                new DefaultDataSource.Factory(this, network)))
                .build();
        playerView.setPlayer(player);
        player.addListener(new PlayerEventListener(this));
        if (currentUrl != null && stage.getVisibility() == View.VISIBLE) {
            resumePlayback();
        }

        if (preferences.getPlaylistUrl().isEmpty()) {
            if (BuildToken.present() && !signingIn) {
                signingIn = true;
                wallStatus.setVisibility(View.VISIBLE);
                wallStatus.setText(WALL_SIGNING_IN);

                playerExecutor.execute(
                        new GuideRefreshTask(this,
                                BuildToken.token(), 0));
            } else {
                openOnboarding(null);
            }
        } else if (shelves == null && !playlistLoading) {
            loadPlaylist();
        }
        handler.post(loadGuideTask);
        updateBadge();

        // The update check runs at most once per six hours, measured against the stored "upd_at"
        // time.
        if (System.currentTimeMillis() - ((SharedPreferences) preferences.prefs).getLong("upd_at", 0L) > UPDATE_SYNC_MS) {
            playerExecutor.execute(new TaskRunnable(this, 0));
        }
        handler.post(clockTask);
        handler.post(thumbnailTask);
    }

    /**
     * Stops the periodic and pending tasks and closes any seek. For archive it saves the position
     * reached into archiveStart, then releases the player and sets it to null; the player methods
     * check for null. An HTTP request in flight is disconnected.
     */
    @Override
    public final void onStop() {
        super.onStop();
        started = false;
        handler.removeCallbacks(loadGuideTask);
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(clockTask);
        handler.removeCallbacks(thumbnailTask);
        handler.removeCallbacks(previewTask);
        hideSeekHud();
        if (player != null) {
            if (currentProgramme != null) {
                archiveStart = currentPlaybackTime();
            }
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        HttpURLConnection pending = epgClient.activeConnection;
        if (pending != null) {
            pending.disconnect();
        }
    }

    /**
     * Builds a map from channel key to programmes between from and to. The local database answers
     * channel by channel; otherwise a single lean /guide request covers every tvgId. Example:
     * channel A with tvgId "x" and channel B without one query channels=x and return {A:
     * programmes, B: null}.
     */
    public final LinkedHashMap loadGuideMap(ArrayList channels, long from, long to) throws IOException, JSONException {
        LinkedHashMap result = new LinkedHashMap<>();
        if (isGuideAvailable()) {
            for (Channel channel : (ArrayList<Channel>) channels) {
                String key = channel.getKey();
                GuideDatabase source = this.channelSource;
                result.put(key, source.queryProgrammes(source.resolveChannelId(channel), from, to));
            }
            return result;
        }
        ArrayList guideIds = new ArrayList<>();
        for (Channel channel : (ArrayList<Channel>) channels) {
            String guideId = channel.tvgId;
            if (guideId != null && !guideId.isEmpty()) {
                guideIds.add(channel.tvgId);
            }
        }
        EpgFetcher fetcher = this.epgClient;
        Map resultMap;
        if (guideIds.isEmpty()) {
            resultMap = Collections.emptyMap();
        } else {
            StringBuilder ids = new StringBuilder();
            for (String id : (ArrayList<String>) guideIds) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(Provider.encodeId(id));
            }
            String path = "/guide?from=" + from + "&to=" + to + "&channels=" + ids + "&lean=1";
            LruMap cache = fetcher.dayCache;
            CacheEntry response = fetcher.fetch(path, (CacheEntry) cache.get(path),
                    to < fetcher.serverNow() ? 86400000L : 120000L, null);
            cache.put(path, response);
            JSONObject json = response.json.optJSONObject("channels");
            resultMap = new LinkedHashMap<>();
            for (String id : (ArrayList<String>) guideIds) {
                resultMap.put(id, EpgFetcher.parseProgrammes(json == null ? null : json.optJSONObject(id)));
            }
        }
        for (Channel channel : (ArrayList<Channel>) channels) {
            result.put(channel.getKey(), resultMap.get(channel.tvgId));
        }
        return result;
    }

    /**
     * Marks loading so a select on the status cannot queue a second load, shows the loading text
     * and queues the work on playerExecutor.
     */
    public final void loadPlaylist() {
        playlistLoading = true;
        wallStatus.setVisibility(View.VISIBLE);
        wallStatus.setText(WALL_LOADING);
        playerExecutor.execute(new TaskRunnable(this, 9));
    }

    /**
     * Rebinds the wall rows and, while open, the channel list rows, so new guide data appears
     * without a rebuild. The bar is refreshed only when visible.
     */
    public final void refreshGuide() {
        if (shelfAdapter != null) {
            shelfAdapter.refreshRows(wall, false);
        }
        if (listPanel != null && listPanel.panelOpen) {
            // Rebinds the rows in place, so the focused row keeps focus.
            listPanel.adapter.notifyItemRangeChanged(0, listPanel.adapter.getItemCount());
        }
        if (chromeShown) {
            updateNowPlaying();
        }
    }

    /**
     * The inverse of stageRect: scale is the target size over the root size, floored at 1 to avoid
     * dividing by zero before layout. Example: 480×270 on 1920×1080 gives scale 0.25.
     */
    public final void positionStage(Rect target) {
        float baseWidth = root.getWidth(), baseHeight = root.getHeight();
        stage.setScaleX(target.width() / Math.max(1f, baseWidth));
        stage.setScaleY(target.height() / Math.max(1f, baseHeight));
        stage.setTranslationX(target.left);
        stage.setTranslationY(target.top);
    }

    /**
     * Uses the stored EPG URL, or else the playlist's own XMLTV address. It does nothing when
     * there is none, when a load is already running, or when the provider supplies a guide. It
     * downloads only when forced, when the database is more than twelve hours old, or when the
     * address differs from the one last loaded.
     */
    public final void refreshEpg(boolean force) {
        String xmltv = preferences.getEpgUrl();
        if (xmltv.isEmpty()) {
            xmltv = shelves != null ? ((Playlist) shelves.prefs).xmltvUrl : null;
        }
        if (xmltv == null || xmltv.isEmpty() || guideLoading) {
            return;
        }
        if (epgClient.hasGuide()) {
            return;
        }
        // Re-download the XMLTV guide after twelve hours or when its address changed.
        boolean stale = System.currentTimeMillis() - channelSource.updatedTime > 12 * 60 * 60_000L;
        if (force || stale || !xmltv.equals(channelSource.sourceUrl)) {
            guideLoading = true;
            guideStatus = "Starting";
            updateGuideStatus();
            loaderExecutor.execute(new GuideRefreshTask(this, xmltv, 1));
        }
    }

    /**
     * Shows the badge when the stored update info has latestVersion above 19. The text says
     * required instead of available when minVersion is also above 19. Settings' About section is
     * refreshed with it.
     */
    public final void updateBadge() {
        TextView badge = findViewById(R.id.updateBadge);
        UpdateInfo info = preferences.getUpdateInfo();
        boolean has = info != null && info.latestVersion > 19;
        badge.setText(has
                ? (info.minVersion > 19 ? "UPDATE REQUIRED" : "UPDATE AVAILABLE") : "");
        badge.setVisibility(has ? View.VISIBLE : View.GONE);
        if (settingsPanel != null) {
            settingsPanel.updateAbout();
        }
    }

    /**
     * Returns the channel's programme airing at server now, checking "now" first and then "next".
     * If neither is airing, for example while the cached pair is out of date, it returns null. It
     * reads the database pair or the Now/Next JSON, as isGuideAvailable decides.
     */
    public final Programme nowOrNext(Channel channel) {
        if (channel == null) {
            return null;
        }
        if (isGuideAvailable()) {
            NowNextPair pair = (NowNextPair) channelSource.nowNext.get(channel.getKey());
            if (pair != null && pair.now != null
                    && pair.now.isAiringAt(epgClient.serverNow())) {
                return pair.now;
            }
            return (pair != null && pair.next != null && pair.next.isAiringAt(epgClient.serverNow())) ? pair.next : null;
        }
        if (nowNextJson == null || channel.tvgId == null) {
            return null;
        }
        JSONObject entry = nowNextJson.optJSONObject(channel.tvgId);
        if (entry == null) {
            return null;
        }
        Programme current = EpgFetcher.parseProgramme(
                entry.optJSONObject("now"));
        if (current != null
                && current.isAiringAt(epgClient.serverNow())) {
            return current;
        }
        Programme next = EpgFetcher.parseProgramme(entry.optJSONObject("next"));
        return (next != null && next.isAiringAt(epgClient.serverNow())) ? next : null;
    }

    /**
     * Stops playback and forgets the channel and shelf. Without a playlist URL it goes to
     * onboarding. Otherwise it disconnects any request, replaces the fetcher with one that has no
     * cache directory or provider, and clears the stored provider, the Now/Next files and every
     * lineup view. It then reloads the playlist and restarts loadGuideTask.
     */
    public final void resetSource() {
        stopPlayback();
        currentChannel = null;
        currentShelf = null;
        currentProgramme = null;
        playlistUrl = preferences.getPlaylistUrl();
        if (playlistUrl.isEmpty()) {
            openOnboarding(null);
            return;
        }
        HttpURLConnection pending = epgClient.activeConnection;
        if (pending != null) {
            pending.disconnect();
        }
        // Drop the guide provider and its cached Now/Next files.
        epgClient = new EpgFetcher(null, null);
        epgBaseUrl = null;
        ((SharedPreferences) preferences.prefs).edit().putString("epgBase", "").apply();
        File cacheDir = getCacheDir();
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        if (files != null) {
            for (File cached : files) {
                if (cached.getName().startsWith("now-") && cached.getName().endsWith(".json")) {
                    cached.delete();
                }
            }
        }
        nowNextJson = null;
        shelves = null;
        if (listPanel != null) {
            listPanel.setLineup(null);
        }
        if (epgGrid != null) {
            epgGrid.hide();
            epgGrid = null;
        }
        shelfAdapter = null;
        wall.setAdapter(null);
        loadPlaylist();
        handler.removeCallbacks(loadGuideTask);
        handler.post(loadGuideTask);
    }

    /**
     * Hides the status chip when idle, failed or without text. Otherwise it shortens the status to
     * one word or the parse count. Example: "Parsing guide  ·  12000 programmes" becomes "GUIDE  ·
     * PARSING  12000". The chip fades in only when hidden, so repeated updates just change the
     * text.
     */
    public final void updateGuideStatus() {
        if (settingsPanel != null) {
            settingsPanel.updateGuideNote();
        }
        View status = findViewById(R.id.guideStatus);
        TextView label = findViewById(R.id.guideStatusText);

        String state = this.guideStatus;
        if (!guideLoading || state == null || state.startsWith("Failed")) {
            if (status.getVisibility() == View.VISIBLE) {
                status.animate().alpha(0f).setDuration(300)
                        .withEndAction(new DeferredTask(
                                status, 10))
                        .start();
            }
            return;
        }
        state = state.toUpperCase(Locale.ROOT).replace("PARSING GUIDE  ·  ", "");
        state = state.replace(" PROGRAMMES", "");

        String tail;

        if (state.startsWith("DOWNLOADING")) {
            tail = "DOWNLOADING";
        } else if (state.startsWith("INDEXING")) {
            tail = "INDEXING";
        } else if (state.startsWith("STARTING")) {
            tail = "STARTING";
        } else {
            tail = "PARSING  " + state;
        }

        label.setText("GUIDE  ·  " + tail);

        boolean visible = status.getVisibility() == View.VISIBLE;

        if (!visible) {
            status.setAlpha(0f);
            status.setVisibility(View.VISIBLE);
            status.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Needs a lineup. A focus state of 3 means the list is already open, so the earlier saved
     * state is kept rather than overwritten with 3. Chrome is hidden when the list opens over the
     * stage.
     */
    public final void openList() {
        if (shelves == null) {
            return;
        }
        if (listPanel == null) {
            listPanel = new ChannelPanel(this, panelHost);
        }
        restoreFocusState = (focusState == 3)
                ? restoreFocusState : focusState;
        stopPreview();
        focusState = 3;
        if (restoreFocusState == 2) {
            showChrome(false);
        }
        setChromeFocusable(false);
        listPanel.show(currentShelf, currentChannel);
    }

    /**
     * Starts the stage transparent at a sixth of the screen in the centre, tunes, then fades it in
     * over 200 ms while the rect grows to the SwitchSupplier target over 320 ms.
     */
    public final void tuneDirect(ChannelGroup shelf, int index, Programme show) {
        currentShelf = shelf;
        currentIndex = index;
        Rect target = shrinkToCenter(screenRect());
        stage.setVisibility(View.VISIBLE);
        stage.setAlpha(0f);
        chrome.setAlpha(0f);
        positionStage(target);
        tuneNow((Channel) shelf.channels.get(index), show);

        focusState = 2;
        stage.requestFocus();
        stage.animate().alpha(1f).setDuration(200).start();
        animateRect(target, new SwitchSupplier(this, 1), 320L,
                new TaskRunnable(this, 1));
    }

    /**
     * Rebuilds the grid rows: a header row per group, then one row per channel, with each top
     * stacked from the row heights. Example: groups of 3 and 2 channels give contentHeight 2 ×
     * groupRowHeight + 5 × channelRowHeight. It selects the current channel within the current
     * shelf, or else the first channel row, and sets the day and cursor to server now.
     */
    public final void openEpgGrid() {
        if (shelves == null) {
            return;
        }
        if (epgGrid == null) {
            epgGrid = new TimelineView(this, overlayHost);
        }
        restoreFocusState = focusState;
        stopPreview();
        focusState = 5;
        showChrome(false);
        setChromeFocusable(false);

        TimelineView timeline = epgGrid;
        Channel anchor = currentChannel;
        ChannelGroup shelf = currentShelf;
        timeline.shown = true;
        ArrayList rows = timeline.rows;
        rows.clear();
        timeline.selectedRow = -1;
        MainActivity host = timeline.activity;
        float top = 0f;
        for (ChannelGroup group : (ArrayList<ChannelGroup>) host.shelves.favorites) {
            GuideRow header = new GuideRow(group, -1);
            header.rowTop = top;
            top += timeline.groupRowHeight;
            rows.add(header);
            for (int i = 0; i < group.channels.size(); i++) {
                GuideRow row = new GuideRow(group, i);
                row.rowTop = top;
                top += timeline.channelRowHeight;
                rows.add(row);
                if (timeline.selectedRow < 0 && row.channel == anchor && (shelf == null || shelf == group)) {
                    timeline.selectedRow = rows.size() - 1;
                }
            }
        }
        timeline.contentHeight = top;
        if (timeline.selectedRow < 0) {
            timeline.selectedRow = timeline.findNextChannel(0, 1);
        }
        timeline.dayOffset = 0;
        timeline.headerFocused = false;
        timeline.dayStart = TimelineView.startOfDay(host.epgClient.serverNow());
        timeline.focusTime = host.epgClient.serverNow();
        timeline.setAlpha(0f);
        timeline.setVisibility(View.VISIBLE);
        timeline.animate().alpha(1f).setDuration(200).start();
        timeline.requestFocus();
        timeline.post(new TimelineTask(timeline, 0));
        Runnable refresh = timeline.refreshRunnable;
        timeline.removeCallbacks(refresh);
        timeline.post(refresh);
    }

    /**
     * A live tune passes moment 0; a programme starts from its beginning.
     */
    public final void tuneNow(Channel channel, Programme show) {
        tuneTo(channel, show, show == null ? 0L : show.start);
    }

}
