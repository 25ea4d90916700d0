/*
 * Maps Media3 player events onto MainActivity's stage: the buffering indicator, the status line,
 * the poster fade and the now-playing refresh. Errors go down two paths: falling behind the live
 * window gets quick in-place retries, and other failures show a status and schedule the activity's
 * reconnectTask with a growing delay. Reaching READY resets the retry state, and the end of a
 * recording either retunes live or shows a prompt. The listener holds no state of its own;
 * tuneRetry, reconnectAttempts, archiveStart and currentProgramme live on the activity and are
 * shared with its tuning code.
 */
package tv.wellelix;

import android.view.View;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import java.util.List;

/** Drives the stage status and buffering indicator from player events and schedules the retry loop. */
public final class PlayerEventListener implements Player.Listener {
    public final MainActivity activity;

    public PlayerEventListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * This and the other callbacks that only call the interface default add nothing.
     */
    @Override public void onAudioAttributesChanged(AudioAttributes attributes) {
        Player.Listener.super.onAudioAttributesChanged(attributes);
    }

    @Override public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override public void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override public void onCues(List cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override public void onIsPlayingChanged(boolean isPlaying) {
        // The now-playing details are refreshed only while the chrome is visible.
        if(this.activity.chromeShown) {
            this.activity.updateNowPlaying();
        }
    }

    @Override public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override public void onPlaybackStateChanged(int state) {
        // The buffering indicator shows only while the player buffers.
        this.activity.tuningView.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        // If the recording ends after the current server time, the archive
        // caught up with live, so the current channel is retuned.
        if(state == Player.STATE_ENDED && this.activity.currentProgramme != null) {
            if(this.activity.currentProgramme.end > this.activity.epgClient.serverNow()) {
                this.activity.tuneNow(this.activity.currentChannel, null);
            }
            else {
                this.activity.setStageStatus("END OF RECORDING  \u00B7  \u2193 BACK TO LIVE");
            }
        }
        else if(state == Player.STATE_READY) {
            // A playing stream clears the status, resets the backoff so the next failure waits 3 s
            // again, and drops any pending reconnect.
            this.activity.setStageStatus(null);
            this.activity.reconnectAttempts = 0;
            this.activity.handler.removeCallbacks(this.activity.reconnectTask);
        }
    }

    @Override public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override public void onPlayerError(PlaybackException e) {
        boolean notFound = false;
        boolean behind = false;
        Throwable t = e;
        // Walks the whole cause chain, so a 404 or live-window error nested at any depth is
        // detected.
        while(t != null) {
            if(t instanceof HttpDataSource.InvalidResponseCodeException && ((HttpDataSource.InvalidResponseCodeException)t).responseCode == 404) {
                notFound = true;
            }

            if(t instanceof BehindLiveWindowException) {
                behind = true;
            }

            t = t.getCause();
        }

        // Falling behind the live window gets up to three quick retries while tuneRetry
        // is below 3. Live jumps back to the default position. A recording resumes from its
        // current time.
        if(behind && this.activity.player != null && this.activity.tuneRetry++ < 3) {
            // Without a programme the player is on live.
            if(this.activity.currentProgramme == null) {
                this.activity.player.seekToDefaultPosition();
                this.activity.player.prepare();
            }
            else {
                // The recording resumes from the position reached before the error.
                this.activity.archiveStart = this.activity.currentPlaybackTime();
                this.activity.resumePlayback();
            }

            return;
        }

        // Past the quick retries, the buffering indicator is hidden before a status is shown.
        this.activity.tuningView.setVisibility(View.GONE);
        // A 404 while playing a recording is final: no retry is scheduled.
        if(this.activity.currentProgramme != null && notFound) {
            this.activity.setStageStatus("RECORDING NOT AVAILABLE");
            return;
        }

        if(this.activity.currentProgramme != null) {
            // Recording the position lets the reconnect resume where playback stopped.
            this.activity.archiveStart = this.activity.currentPlaybackTime();
        }

        // Exponential backoff: 3 s doubling per attempt, capped.
        long delayMs = Math.min(30000, 3000 << Math.min(this.activity.reconnectAttempts, 3));
        // Example status: "retrying in 6s" for a 6000 ms delay.
        this.activity.setStageStatus("STREAM IS DOWN  \u00B7  no signal  \u00B7  retrying in " + delayMs / 1000 + "s");
        // Removing first keeps only one reconnect pending.
        this.activity.handler.removeCallbacks(this.activity.reconnectTask);
        this.activity.handler.postDelayed(this.activity.reconnectTask, delayMs);
    }

    @Override public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override public void onRenderedFirstFrame() {
        // The poster fades out over 220 ms once video appears.
        this.activity.posterView.animate().alpha(0f).setDuration(220).start();
    }

    @Override public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }
}
