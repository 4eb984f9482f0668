package com.quadatix.bookplayer.player;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Reads the real length of files that have none in the database by opening each one in a
 * JavaFX player, and writes the value back to the library.
 *
 * <p>Sequential: one player at a time. Each probe has a timeout, so a file the decoder
 * cannot read never stalls the queue.</p>
 */
public class FxDurationProber {

    /** How long to wait for a player to become ready. */
    private static final Duration TIMEOUT = Duration.seconds(10);

    /** Keeps running probers referenced until their queue is done. */
    private static final Set<FxDurationProber> RUNNING = new HashSet<>();

    private final Db db;
    private final Deque<ZikFile> queue = new ArrayDeque<>();
    private final Runnable onDone;

    private MediaPlayer current;
    private int measured;

    private FxDurationProber(Db db, List<ZikFile> tracks, Runnable onDone) {
        this.db = db;
        this.onDone = onDone;
        // A duration of 0 or less counts as unknown; only those files are queued.
        for (ZikFile z : tracks) if (z.duration <= 0) queue.add(z);
    }

    /**
     * Measures what needs it.
     *
     * @param tracks candidates; the ones that already carry a duration are left alone
     * @param onDone called once the queue is done, only if at least one duration was measured
     * @param db     where the new values are persisted
     */
    public static void probe(Db db, List<ZikFile> tracks, Runnable onDone) {
        FxDurationProber prober = new FxDurationProber(db, tracks, onDone);
        RUNNING.add(prober);
        prober.next();
    }

    private void next() {
        ZikFile z = queue.poll();
        if (z == null) {
            current = null;
            // Dropped from RUNNING once the queue is empty, so it can then be collected.
            RUNNING.remove(this);
            // Not called when nothing was measured, including an empty queue.
            if (measured > 0) onDone.run();
            return;
        }
        boolean[] finished = {false};
        PauseTransition timeout = new PauseTransition(TIMEOUT);
        Runnable finish = () -> {
            // The timeout and a player callback can both fire; only the first advances the queue.
            if (finished[0]) return;
            finished[0] = true;
            timeout.stop();
            // Disposed before the next file opens, so only one player exists at a time.
            if (current != null) current.dispose();
            current = null;
            next();
        };
        timeout.setOnFinished(e -> {
            LoggerStaticHelper.myLogW("No duration after " + (int) TIMEOUT.toSeconds()
                    + " s for " + z.path);
            finish.run();
        });
        try {
            Media media = new Media(Path.of(z.path).toUri().toString());
            MediaPlayer p = new MediaPlayer(media);
            current = p;
            p.setOnReady(() -> {
                Duration d = media.getDuration();
                // Unknown, indefinite or zero lengths are not stored; the file keeps no duration
                // and the queue moves on.
                if (d != null && !d.isUnknown() && !d.isIndefinite() && d.toMillis() > 0) {
                    // Fractional milliseconds are truncated.
                    z.duration = (long) d.toMillis();
                    db.updateZikFileDuration(z.id, z.idFolder, z.duration);
                    measured++;
                }
                finish.run();
            });
            p.setOnError(() -> {
                LoggerStaticHelper.myLogW("Cannot read the duration of " + z.path
                        + ": " + p.getError());
                finish.run();
            });
            timeout.play();
        } catch (RuntimeException e) {
            LoggerStaticHelper.myLogW("Cannot read the duration of " + z.path + ": " + e);
            // The player could not be built; finish stops the timer and moves on.
            finish.run();
        }
    }
}
