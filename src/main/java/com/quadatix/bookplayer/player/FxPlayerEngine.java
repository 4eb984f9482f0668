package com.quadatix.bookplayer.player;

import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Default {@link PlayerEngine} backed by JavaFX {@link MediaPlayer}.
 *
 * <p>One track at a time: each {@code load} disposes the previous {@link MediaPlayer} and
 * creates a new one; the end of a track is reported through {@code onEnded}.</p>
 *
 * <p><b>Speed and volume are re-applied on every fresh player</b> — they live on the
 * {@link MediaPlayer}, not here, so without this they would reset on each track.</p>
 */
public class FxPlayerEngine implements PlayerEngine {

    private MediaPlayer mp;
    private EngineListener listener;
    /** Speed last requested; re-applied on each new player. */
    private double speed = 1.0;
    /** Volume last requested; re-applied on each new player. */
    private double volume = 1.0;
    /** Seek / autoplay to apply once the newly created player is ready. */
    private long pendingStartMs;
    /** The player's time when the last seek was asked, or -1 once the time has moved from it. */
    private long seekFromMs = -1;
    private boolean playWhenReady;
    private long durationMs;
    private boolean ready;

    /** Message prefix for a file that could not be found on disk. */
    public static final String FILE_NOT_FOUND = "file not found: ";

    @Override
    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    @Override
    public void load(Path file, long startPositionMs, boolean autoPlay) {
        // Releasing first clears mp, so callbacks of the old player fail the mp == p check.
        release();
        // A negative start is clamped to 0.
        pendingStartMs = Math.max(0, startPositionMs);
        playWhenReady = autoPlay;

        // A missing file leaves mp null, so later controls only store the requested state.
        if (!Files.isRegularFile(file)) {
            LoggerStaticHelper.myLogW("Track file not found: " + file);
            if (listener != null) listener.onError(FILE_NOT_FOUND + file);
            return;
        }

        try {
            // The Media and MediaPlayer constructors throw MediaException (a RuntimeException)
            // for unreadable input; later problems arrive through the error handlers below.
            Media media = new Media(file.toUri().toString());
            MediaPlayer p = new MediaPlayer(media);
            this.mp = p;

            p.setOnReady(() -> {
                if (mp != p) return; // superseded by a newer load
                ready = true;
                p.setRate(speed);
                p.setVolume(volume);
                // Position 0 needs no seek: a new player starts there.
                if (pendingStartMs > 0) seekTo(pendingStartMs);
                publishDuration(media.getDuration());
                // Read at ready time, so play or pause calls made before ready win over autoPlay.
                if (playWhenReady) p.play();
            });
            // Duration updates that arrive after onReady.
            media.durationProperty().addListener((obs, old, d) -> {
                if (mp == p && ready) publishDuration(d);
            });
            p.setOnEndOfMedia(() -> {
                if (mp == p && listener != null) listener.onEnded();
            });
            p.setOnError(() -> {
                // Both the player and the media report errors; the first one releases the player,
                // which sets mp to null, so the second is ignored.
                if (mp == p) fail(file, p.getError());
            });
            media.setOnError(() -> {
                if (mp == p) fail(file, media.getError());
            });
        } catch (RuntimeException e) {
            fail(file, e);
        }
    }

    private void publishDuration(Duration d) {
        if (d == null || d.isUnknown() || d.isIndefinite()) return;
        long ms = (long) d.toMillis();
        // Only changes are reported, so the same value from onReady and the property listener
        // reaches the listener once.
        if (ms > 0 && ms != durationMs) {
            durationMs = ms;
            if (listener != null) listener.onDuration(ms);
        }
    }

    private void fail(Path file, Throwable error) {
        LoggerStaticHelper.myLogEE(error, "Cannot play " + file);
        // Released before notifying, so the listener may call load again at once.
        release();
        if (listener != null)
            listener.onError(String.valueOf(error == null ? "unknown error" : error.getMessage()));
    }

    @Override
    public void play() {
        playWhenReady = true;
        // Before ready this only records the wish, and onReady applies it.
        if (mp != null && ready) mp.play();
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (mp != null && ready) mp.pause();
    }

    @Override
    public void seekTo(long positionMs) {
        // Stored even when ready, so getPositionMs returns it until the seek lands.
        pendingStartMs = Math.max(0, positionMs);
        if (mp != null && ready) {
            seekFromMs = (long) mp.getCurrentTime().toMillis();
            mp.seek(Duration.millis(pendingStartMs));
        }
    }

    @Override
    public void setSpeed(double speed) {
        this.speed = speed;
        if (mp != null && ready) mp.setRate(speed);
    }

    @Override
    public void setVolume(double volume0to1) {
        this.volume = volume0to1;
        if (mp != null && ready) mp.setVolume(volume0to1);
    }

    @Override
    public long getPositionMs() {
        // Before ready, and until a seek lands, the position is the pending start or seek target.
        if (mp == null || !ready) return pendingStartMs;
        Duration t = mp.getCurrentTime();
        if (t == null || t.isUnknown()) return pendingStartMs;
        long ms = (long) t.toMillis();
        if (ms == seekFromMs) return pendingStartMs;
        seekFromMs = -1;
        return ms;
    }

    @Override
    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public void release() {
        if (mp != null) {
            MediaPlayer old = mp;
            // Cleared before dispose, so the engine is left without a player even when dispose
            // throws.
            mp = null;
            try {
                old.dispose();
            } catch (RuntimeException e) {
                LoggerStaticHelper.myLogW("Releasing the player failed: " + e);
            }
        }
        ready = false;
        seekFromMs = -1;
        // Reset so the next track's first duration is always reported, because it now differs from
        // 0.
        durationMs = 0;
    }
}
