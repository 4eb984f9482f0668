package com.quadatix.bookplayer.player;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.heatmaps.PlaySession;
import com.quadatix.bookplayer.settings.Settings;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * The logic of playing: position, multi-file, cut intro/end, speed, auto-pause,
 * skip, saving (kept in memory, written to the db every {@link #PERSIST_EVERY_MS}
 * and on state changes), sessions for the statistics, and ENDED/ERROR handling.
 *
 * TIME IS MILLISECONDS EVERYWHERE.
 */
public class PlaybackController implements PlayerEngine.EngineListener {

    static final long PERSIST_EVERY_MS = 5000;
    static final long MIN_SESSION_MS = 1000;        // anything shorter is not a "listening session"
    /** Tolerance for attributing a position change to normal listening: a tick whose
     * position falls further behind the session end, or further ahead than 1.5x
     * playback over the tick interval, closes the session and starts a new one. */
    static final long JUMP_TOLERANCE_MS = 1500;
    /** Cap on the wall-clock time one tick may add to the listened time. */
    static final long MAX_TICK_MS = 2 * 1000;

    private final Db db;
    private final Settings settings;
    private final PlayerEngine engine;
    /**
     * Every timestamp and tick interval comes from this clock, in milliseconds.
     */
    private final LongSupplier clock;

    private Listener listener;

    private Folder folder;
    private List<ZikFile> tracks = List.of();
    private int index = -1;
    private boolean playing;

    private PlaySession session;
    private long lastTickAt;
    private long lastPersistAt;
    /**
     * Credited by tick(), moved into the file and folder totals by persist(), then zeroed.
     */
    private long unsavedListenedMs;
    private long playingSinceActionMs;    // time playing since the last manual action

    public interface Listener {
        void onPlaybackChanged();
        void onProgressSaved();
        void onError(String message);
        /** A natural stop (auto-pause, end of chapter without autoplay). Not an error. */
        default void onAutoStop(String message) {}
    }

    public PlaybackController(Db db, Settings settings, PlayerEngine engine, LongSupplier clock) {
        this.db = db;
        this.settings = settings;
        this.engine = engine;
        this.clock = clock;
        engine.setListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ------------------------------------------------------------ access to state

    public Folder getFolder() {
        return folder;
    }

    public List<ZikFile> getTracks() {
        return tracks;
    }

    public int getIndex() {
        return index;
    }

    public ZikFile getTrack() {
        return index >= 0 ? tracks.get(index) : null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public Settings getSettings() {
        return settings;
    }

    /** Remaining ms until auto-pause by inactivity (-1 if disabled or at rest). */
    public long getAutoPauseRemainingMs() {
        int minutes = settings.getAutoPauseMinutes();
        if (minutes <= 0 || !playing) {
            return -1;
        }
        // For example, a 30 min setting after 12 min of playing leaves 1080000 ms. Never negative.
        return Math.max(0, minutes * 60_000L - playingSinceActionMs);
    }

    // ------------------------------------------------------------ effective times

    private long cutIntroMs() {
        // cutIntro and cutEnd are stored in seconds.
        return folder == null ? 0 : (long) folder.cutIntro * 1000;
    }

    private long cutEndMs() {
        return folder == null ? 0 : (long) folder.cutEnd * 1000;
    }

    /** The point where the current track "ends" for the app (duration - cutEnd). */
    public long getPlayableEndMs() {
        long duration = getDurationMs();
        if (duration <= 0) {
            return 0;
        }
        long end = duration - cutEndMs();
        // If the cuts leave no more than MIN_SESSION_MS, cutEnd is ignored. For example, 60000 ms
        // with 30 s cuts on each side gives 30000, which is not above 31000, so 60000 is returned.
        return end > cutIntroMs() + MIN_SESSION_MS ? end : duration;
    }

    /** Position inside the CURRENT track. */
    public long getPositionMs() {
        return index >= 0 ? engine.getPositionMs() : 0;
    }

    public long getDurationMs() {
        if (index < 0) {
            return 0;
        }
        long d = engine.getDurationMs();
        // The engine's duration is preferred; until it reports one, the stored duration is used.
        return d > 0 ? d : (long) tracks.get(index).duration;
    }

    // ------------------------------------------------------------ open / close

    public void openBook(Folder book) {
        // Closing first saves the previous book. On an empty list it stays closed.
        closeBook();
        List<ZikFile> list = db.getZikFiles(book.id);
        if (list.isEmpty()) {
            if (listener != null) {
                listener.onError("This book has no audio file.");
            }
            return;
        }
        folder = book;
        tracks = list;
        engine.setSpeed(folder.speed);
        int resume = resumeIndex();
        loadTrack(resume, (long) tracks.get(resume).position, false);
    }

    /** The track accessed most recently, by lLastAccess; 0 when none was accessed yet. */
    private int resumeIndex() {
        // Ties keep the earlier track, because only a strictly greater access wins.
        int best = 0;
        long bestAccess = Long.MIN_VALUE;
        for (int i = 0; i < tracks.size(); i++) {
            Long access = tracks.get(i).lLastAccess;
            if (access != null && access > bestAccess) {
                bestAccess = access;
                best = i;
            }
        }
        return best;
    }

    public void closeBook() {
        if (folder == null) {
            return;
        }
        // The session is closed first so persist() does not save it again. Persist runs before
        // release() so getDurationMs still reads the engine.
        closeSession();
        persist();
        engine.release();
        folder = null;
        tracks = List.of();
        index = -1;
        playing = false;
        changed();
    }

    // ------------------------------------------------------------ play / pause

    public void play() {
        if (index < 0 || playing) {
            return;
        }
        long duration = getDurationMs();
        // Within 500 ms of the playable end counts as being at the end.
        if (duration > 0 && getPositionMs() >= getPlayableEndMs() - 500) {
            // at the end (natural, or a manual seek to the end): start over from the
            // cut-intro.
            long restart = cutIntroMs() < getPlayableEndMs() ? cutIntroMs() : 0;
            engine.seekTo(restart);
            tracks.get(index).position = restart;
        }
        playing = true;
        playingSinceActionMs = 0;
        lastTickAt = clock.getAsLong();
        engine.play();
        startSession(engine.getPositionMs());
        changed();
    }

    public void pause() {
        if (index < 0 || !playing) {
            return;
        }
        // Tick while playing is still true, so the last interval is credited before the session
        // closes.
        tick();
        playing = false;
        engine.pause();
        closeSession();
        persist();
        changed();
    }

    public void togglePlay() {
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    public void seekTo(long positionMs) {
        if (index < 0) {
            return;
        }
        long duration = getDurationMs();
        // Clamped to [0, duration]. With an unknown duration only the lower bound applies.
        long target = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        // Account the listening BEFORE moving: tick() reads the engine position,
        // which right now is still the old one.
        tick();
        playingSinceActionMs = 0;
        // A seek is not listening: close the current session before moving.
        closeSession();
        engine.seekTo(target);
        tracks.get(index).position = target;
        if (playing) {
            startSession(target);
        }
        persist();
        changed();
    }

    /** Back: settings.getSkipBackSeconds seconds. */
    public void skipBack() {
        skip(-settings.getSkipBackSeconds() * 1000L);
    }

    public void skipForward() {
        skip(settings.getSkipForwardSeconds() * 1000L);
    }

    public void skip(long deltaMs) {
        if (index < 0) {
            return;
        }
        long duration = getDurationMs();
        long target = getPositionMs() + deltaMs;
        long end = getPlayableEndMs();

        // backward, before the playable end, or last track: just move within it
        if (deltaMs <= 0 || duration <= 0 || target < end || index + 1 >= tracks.size()) {
            seekTo(target);
            return;
        }
        // Forward past the playable end with more tracks to come: jump to the next track.
        playTrack(index + 1, 0, playing);
    }

    public void nextTrack() {
        if (index >= 0 && index + 1 < tracks.size()) {
            playTrack(index + 1, 0, playing);
        }
    }

    public void previousTrack() {
        if (index < 0) {
            return;
        }
        // more than 3s into the chapter: restart it. Under that: the previous chapter.
        if (getPositionMs() > 3 * 1000 || index == 0) {
            seekTo(0);
        } else {
            playTrack(index - 1, 0, playing);
        }
    }

    public void playTrack(int trackIndex, long positionMs, boolean autoPlay) {
        if (folder == null || trackIndex < 0 || trackIndex >= tracks.size()) {
            return;
        }
        tick();
        playingSinceActionMs = 0;
        closeSession();       // close what was listened to on the current track
        persist();
        loadTrack(trackIndex, positionMs, autoPlay);
    }

    // ------------------------------------------------------------ speed

    public void setSpeed(double speed) {
        if (folder == null) {
            return;
        }
        folder.speed = speed;
        engine.setSpeed(speed);
        // Speed is written to the db at once, without waiting for persist().
        db.updateFolder(folder);
    }

    // ------------------------------------------------------------ internal core

    /** @param positionMs position inside this track's file. */
    private void loadTrack(int trackIndex, long positionMs, boolean autoPlay) {
        index = trackIndex;
        ZikFile z = tracks.get(index);
        long start = positionMs;
        // Within max(1 s, cutEnd) of the end counts as finished. With a 600000 ms duration and a
        // 20 s cutEnd, any start >= 580000 restarts.
        if (z.duration > 0 && start >= z.duration - Math.max(MIN_SESSION_MS, cutEndMs())) {
            start = 0;   // it was finished: listening starts from zero
        }
        // starting from zero: skip the cut-intro, unless the known duration is too
        // short for it.
        if (start == 0 && cutIntroMs() > 0
                && (z.duration <= 0 || cutIntroMs() < z.duration - cutEndMs() - MIN_SESSION_MS)) {
            start = cutIntroMs();
        }

        long now = clock.getAsLong();
        z.position = start;
        z.lLastAccess = now;
        if (z.lFirstAccess == null) {
            z.lFirstAccess = now;
        }
        folder.lLastAccess = now;
        if (folder.lFirstAccess == null) {
            folder.lFirstAccess = now;
        }
        // The folder stores the track index, not milliseconds.
        folder.position = index;

        playing = autoPlay;
        lastTickAt = now;
        engine.load(Path.of(z.path), start, autoPlay);
        if (autoPlay) {
            startSession(start);
        }
        // Runs with playing already set, so lLastAccess is refreshed only when autoPlay is true.
        persist();
        changed();
    }

    /** Periodic update: listened time, session, saving, cut end and auto-pause. */
    public void tick() {
        if (index < 0) {
            return;
        }
        long now = clock.getAsLong();
        // The max() keeps a clock that moves backwards from crediting negative time.
        long elapsed = Math.max(0, now - lastTickAt);
        // Updated even while paused, so a pause is never credited as listening.
        lastTickAt = now;

        if (!playing) {
            return;
        }
        long pos = engine.getPositionMs();
        ZikFile z = tracks.get(index);
        z.position = pos;

        // capped: a late tick credits at most MAX_TICK_MS of listened time.
        long accounted = Math.min(elapsed, MAX_TICK_MS);
        unsavedListenedMs += accounted;
        playingSinceActionMs += accounted;

        // the session follows the position while it advances in line with normal
        // listening; a jump beyond the tolerance closes it and starts a new one.
        if (session != null) {
            // Uses the uncapped elapsed time. At speed 1.5 with a 1000 ms tick, up to 2250 + 1500
            // = 3750 ms ahead of positionEnd still counts as listening.
            long maxExpected = session.positionEnd
                    + (long) (elapsed * folder.speed * 1.5) + JUMP_TOLERANCE_MS;
            if (pos < session.positionEnd - JUMP_TOLERANCE_MS || pos > maxExpected) {
                closeSession();
                startSession(pos);
            } else if (pos > session.positionEnd) {
                session.positionEnd = pos;
                session.timestampEnd = now;
            }
        }

        if (now - lastPersistAt >= PERSIST_EVERY_MS) {
            persist();
        }

        // cut-end: the track ends when reaching duration - cutEnd.
        if (cutEndMs() > 0 && getDurationMs() > 0 && pos >= getPlayableEndMs()) {
            onEnded();
            return;
        }

        // automatic pause: X min of cumulative playing without manual actions
        int autoPause = settings.getAutoPauseMinutes();
        if (autoPause > 0 && playingSinceActionMs >= autoPause * 60_000L) {
            // Reset before pause(): pause's own tick() would otherwise see the limit again and
            // call pause() recursively while playing is still true.
            playingSinceActionMs = 0;
            pause();
            if (listener != null) {
                listener.onAutoStop("Automatic pause after " + autoPause + " min");
            }
            return;
        }

        changed();
    }

    // ------------------------------------------------------------ engine callbacks

    @Override
    public void onDuration(long durationMs) {
        if (index < 0) {
            return;
        }
        ZikFile z = tracks.get(index);
        // the cut-intro was applied before the duration was known: if the track turns
        // out too short for it, go back to the start.
        long cut = cutIntroMs();
        // Undo only when the duration was unknown at load time and the engine is still near the
        // cut point, so a seek the user made is kept.
        if (cut > 0 && z.duration <= 0 && cut >= durationMs - cutEndMs() - MIN_SESSION_MS
                && Math.abs(engine.getPositionMs() - cut) < JUMP_TOLERANCE_MS) {
            engine.seekTo(0);
            z.position = 0;
            if (session != null) {
                // Restart the session at 0 so it does not span the jump back.
                startSession(0);
            }
        }
        if (Math.abs(z.duration - durationMs) >= 1) {
            z.duration = durationMs;
            db.updateZikFileDuration(z.id, z.idFolder, durationMs);
            folder.duration = totalDuration();
            saved();
        }
        changed();
    }

    @Override
    public void onEnded() {
        if (index < 0) {
            return;
        }
        ZikFile z = tracks.get(index);
        long duration = getDurationMs();
        long end = getPlayableEndMs();

        // extend the session up to the playable end when the last tick stopped short of it
        if (session != null && end > session.positionEnd && end - session.positionEnd < 3000) {
            session.positionEnd = end;
            session.timestampEnd = clock.getAsLong();
        }
        closeSession();
        // A position at the full duration makes a later load or play() treat the track as
        // finished.
        z.position = duration;
        z.finished = true;

        if (index + 1 < tracks.size()) {
            // Persist before loadTrack moves the index, so the finished state of the ending track
            // is written.
            persist();
            // autoplay next chapter is a setting; without it the next track is
            // loaded paused.
            boolean next = settings.isAutoplayNextChapter();
            loadTrack(index + 1, 0, next);
            if (!next && listener != null) {
                listener.onAutoStop("End of \"" + z.displayName + "\"");
            }
        } else {
            // end of book: stop at the end.
            engine.pause();
            playing = false;
            folder.finished = true;
            persist();
            changed();
        }
    }

    @Override
    public void onError(String message) {
        closeSession();
        // tick() is not called, so the time since the last tick is not credited.
        playing = false;   // the engine stopped
        persist();
        changed();
        if (listener != null) {
            listener.onError(message);
        }
    }

    // ------------------------------------------------------------ reload + stats

    /** Re-read the folder's settings (name, cuts, speed) from the DB, applying them live. */
    public void reloadFolder() {
        if (folder == null) {
            return;
        }
        Folder fresh = db.getFolder(folder.id);
        if (fresh == null) {
            return;
        }
        folder.name = fresh.name;
        folder.cutIntro = fresh.cutIntro;
        folder.cutEnd = fresh.cutEnd;
        if (fresh.speed != folder.speed) {
            folder.speed = fresh.speed;
            engine.setSpeed(fresh.speed);
        }
        changed();
    }

    /** Re-read the known durations from the db. */
    public void reloadDurations() {
        if (folder == null) {
            return;
        }
        List<ZikFile> fresh = db.getZikFiles(folder.id);
        for (ZikFile z : tracks) {
            for (ZikFile f : fresh) {
                // Only known durations are copied; a non-positive value in the db never erases
                // one.
                if (f.id == z.id && f.duration > 0) {
                    z.duration = f.duration;
                }
            }
        }
        folder.duration = totalDuration();
        changed();
    }

    // ------------------------------------------------------------ infra internal

    private void startSession(long positionMs) {
        long now = clock.getAsLong();
        session = new PlaySession(tracks.get(index).id, now, now, positionMs, positionMs);
    }

    private void closeSession() {
        if (session == null) {
            return;
        }
        saveSession();
        session = null;
    }

    private void saveSession() {
        // Sessions shorter than MIN_SESSION_MS are dropped.
        if (session != null && (session.positionEnd - session.positionStart) >= MIN_SESSION_MS) {
            db.saveSession(session);
        }
    }

    private void persist() {
        if (folder == null || index < 0) {
            return;
        }
        long now = clock.getAsLong();
        lastPersistAt = now;
        ZikFile z = tracks.get(index);
        long duration = getDurationMs();
        // For example, 300000 of 600000 gives 50.0, capped at 100.
        z.percentdone = duration > 0 ? Math.min(100.0, z.position * 100.0 / duration) : 0;
        z.timeListened += unsavedListenedMs;
        folder.timeListened += unsavedListenedMs;
        unsavedListenedMs = 0;
        if (playing) {
            // only listening moves lLastAccess
            z.lLastAccess = now;
            folder.lLastAccess = now;
        }
        folder.duration = totalDuration();
        folder.percentdone = bookPercent();

        // The file and folder updates and the session are committed together.
        try {
            db.inTransaction(() -> {
                db.updateZikFileProgress(z);
                db.updateFolder(folder);
                saveSession();   // saves the segment in progress
            });
        } catch (RuntimeException e) {
            LoggerStaticHelper.myLogEE(e, "Saving the progress failed");
        }
        // Fires even when the transaction failed.
        saved();
    }

    private double totalDuration() {
        double total = 0;
        for (ZikFile z : tracks) {
            if (z.duration <= 0) {
                // One unknown duration makes the total 0.
                return 0;   // not calculated yet
            }
            total += z.duration;
        }
        return total;
    }

    /** Book % with the complete durations, or an estimate by tracks if unknown. */
    private double bookPercent() {
        double total = totalDuration();
        if (total <= 0) {
            // Estimate by track count: index 3 of 10 gives 30%.
            return index * 100.0 / tracks.size();
        }
        return Math.min(100.0, (offsetOfTrack(index) + tracks.get(index).position) * 100.0 / total);
    }

    public long offsetOfTrack(int trackIndex) {
        long offset = 0;
        for (int i = 0; i < trackIndex && i < tracks.size(); i++) {
            // Unknown durations add 0.
            offset += (long) tracks.get(i).duration;
        }
        return offset;
    }

    private void changed() {
        if (listener != null) {
            listener.onPlaybackChanged();
        }
    }

    private void saved() {
        if (listener != null) {
            listener.onProgressSaved();
        }
    }
}
