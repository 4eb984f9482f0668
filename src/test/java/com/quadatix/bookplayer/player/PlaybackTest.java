/*
 * Runs PlaybackController over a real FxPlayerEngine, two 3 s WAV chapters and a fresh database in
 * a temporary folder for each test. Every controller call goes through onFx so it runs on the
 * JavaFX thread, and waitFx polls a condition there until it holds or its time runs out. The
 * listener keeps only error and auto-stop messages in two lists, and the tests check them together
 * with what the controller saved to the database. Some tests pass a fake clock, which lets them
 * step time by hand.
 */
package com.quadatix.bookplayer.player;

import static com.quadatix.bookplayer.TestSupport.onFx;
import static com.quadatix.bookplayer.TestSupport.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.TestSupport;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.heatmaps.HeatMap;
import com.quadatix.bookplayer.heatmaps.PlaySession;
import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.settings.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Playing a book: PlaybackController driving FxPlayerEngine on real WAV files, as App joins them. */
class PlaybackTest {

    @TempDir
    Path dir;
    Db db;
    Settings settings;
    Folder book;
    PlaybackController controller;
    /**
     * Messages from onAutoStop, in order, for the exact list checks below.
     */
    final List<String> stops = new ArrayList<>();
    final List<String> errors = new ArrayList<>();

    @BeforeAll
    static void fx() {
        TestSupport.startFx();
    }

    @BeforeEach
    void open() throws Exception {
        // A new database file under the per-test folder, so no test sees another's progress.
        db = new Db(dir.resolve("bookplayer.db"));
        settings = new Settings(db);
        // Two chapters of 3000 ms each: 10 s back and 30 s forward both reach past a track's ends.
        TestSupport.wav(dir.resolve("Book/01.wav"), 3000);
        TestSupport.wav(dir.resolve("Book/02.wav"), 3000);
        book = new BookImporter(db, dir.resolve("books")).importFolder(dir.resolve("Book"), null).folder();
    }

    @AfterEach
    void close() throws Exception {
        // Closed on the JavaFX thread, and before the database it saves through is closed.
        onFx(() -> { if (controller != null) controller.closeBook(); });
        db.close();
    }

    private PlaybackController controller(LongSupplier clock) throws Exception {
        return controller(clock, new FxPlayerEngine());
    }

    private PlaybackController controller(LongSupplier clock, FxPlayerEngine engine) throws Exception {
        // Built on the JavaFX thread, the same thread that later handles every call and event.
        return onFx(() -> {
            PlaybackController c = new PlaybackController(db, settings, engine, clock);
            c.setListener(new PlaybackController.Listener() {
                @Override public void onPlaybackChanged() { }
                @Override public void onProgressSaved() { }
                @Override public void onError(String message) { errors.add(message); }
                @Override public void onAutoStop(String message) { stops.add(message); }
            });
            return c;
        });
    }

    /** Opens the book and waits until the engine knows the track's length. */
    private void openBook(Folder f) throws Exception {
        onFx(() -> controller.openBook(db.getFolder(f.id)));
        // Above 2900 rather than exactly 3000, to allow for rounding in the length the engine
        // reports.
        waitFx(() -> controller.getDurationMs() > 2900, 10000, "the track's duration");
    }

    @Test
    void playPauseSkipAndResume() throws Exception {
        controller = controller(System::currentTimeMillis);
        openBook(book);

        onFx(controller::play);
        // Each poll also calls tick, so the controller does its periodic work while the test waits
        // for 1.3 s of play.
        waitFx(() -> { controller.tick(); return controller.getPositionMs() > 1300; }, 5000, "playing");
        onFx(controller::togglePlay);
        assertFalse(onFx(controller::isPlaying));
        long paused = onFx(controller::getPositionMs);
        // Pausing wrote the position to the track's row, to within 100 ms.
        assertEquals(paused, (long) db.getZikFiles(book.id).get(0).position, 100);

        // Listening history: the session just played, and the heat it gives.
        List<PlaySession> sessions = db.getSessionsForFolder(book.id);
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).positionEnd - sessions.get(0).positionStart >= 1000);
        ZikFile first = db.getZikFiles(book.id).get(0);
        // Six bins over the 3000 ms track are 500 ms each: the first, played bin is expected at
        // 0.5 and the last, never reached bin at 0.
        float[] heat = HeatMap.trackIntensities(db.getSessionsForFile(first.id), (long) first.duration, 6);
        assertEquals(0.5f, heat[0]);
        assertEquals(0f, heat[5]);

        // Back 10 s lands on the start; forward 30 s goes on to the next chapter.
        onFx(controller::skipBack);
        // From about 1.3 s, a 10 s skip back would go below zero and stops at 0.
        assertEquals(0, (long) onFx(controller::getPositionMs));
        onFx(controller::skipForward);
        // A 30 s skip from 0 runs past the 3 s chapter, so the index moves to the second chapter.
        assertEquals(1, (int) onFx(controller::getIndex));
        onFx(() -> controller.seekTo(1200));
        onFx(() -> controller.setSpeed(1.5));
        // The speed is saved to the folder at once, without waiting for close.
        assertEquals(1.5, db.getFolder(book.id).speed);
        onFx(controller::closeBook);

        // Opened again, the book resumes on the second chapter, where it was left.
        controller = controller(System::currentTimeMillis);
        openBook(book);
        assertEquals(1, (int) onFx(controller::getIndex));
        assertEquals(1200, (long) onFx(controller::getPositionMs));
        assertEquals(1.5, onFx(controller::getFolder).speed);
    }

    @Test
    void nextChapterAtTheEnd() throws Exception {
        controller = controller(System::currentTimeMillis);
        openBook(book);
        // Only 500 ms remain, so the end of the chapter comes quickly.
        onFx(() -> controller.seekTo(2500));
        onFx(controller::play);
        waitFx(() -> controller.getIndex() == 1, 5000, "the next chapter");
        assertTrue(onFx(controller::isPlaying));
        // Reaching the end marked the first chapter finished.
        assertTrue(db.getZikFiles(book.id).get(0).finished);

        // Without autoplay, the next chapter waits, paused.
        settings.setAutoplayNextChapter(false);
        onFx(() -> controller.playTrack(0, 2500, true));
        waitFx(() -> controller.getIndex() == 1, 5000, "the next chapter");
        assertFalse(onFx(controller::isPlaying));
        // The message names the chapter by its file name without extension.
        assertEquals(List.of("End of \"01\""), stops);
        // At the end of the last chapter the book is finished.
        onFx(() -> controller.playTrack(1, 2500, true));
        waitFx(() -> !controller.isPlaying(), 5000, "the end of the book");
        assertTrue(db.getFolder(book.id).finished);
    }

    @Test
    void cutIntroStartsEachChapterLater() throws Exception {
        Folder f = db.getFolder(book.id);
        // One second of intro cut, so each chapter is expected to open at 1000 ms.
        f.cutIntro = 1;
        db.updateFolder(f);
        controller = controller(System::currentTimeMillis);
        openBook(f);

        assertEquals(1000, (long) onFx(controller::getPositionMs));
        onFx(controller::nextTrack);
        assertEquals(1, (int) onFx(controller::getIndex));
        // Positions are checked only once the new track's duration is known.
        waitFx(() -> controller.getDurationMs() > 2900, 10000, "the next track's duration");
        assertEquals(1000, (long) onFx(controller::getPositionMs));
    }

    @Test
    void pausedBookShowsItsPlaceOnceItsDurationIsKnown() throws Exception {
        TestSupport.wav(dir.resolve("Long/01.wav"), 40000);
        Folder f = new BookImporter(db, dir.resolve("books")).importFolder(dir.resolve("Long"), null).folder();
        ZikFile z = db.getZikFiles(f.id).get(0);
        // A saved place of 30 s in a 40 s track.
        z.position = 30000;
        db.updateZikFileProgress(z);
        FxPlayerEngine engine = new FxPlayerEngine();
        controller = controller(System::currentTimeMillis, engine);
        // The position is read the moment the engine tells the duration, before the seek lands.
        List<Long> atDuration = new ArrayList<>();
        // Replaces the engine's listener with one that records the position at the duration event
        // and then forwards all three events to the controller unchanged.
        engine.setListener(new PlayerEngine.EngineListener() {
            @Override public void onDuration(long ms) {
                atDuration.add(controller.getPositionMs());
                controller.onDuration(ms);
            }
            @Override public void onEnded() { controller.onEnded(); }
            @Override public void onError(String message) { controller.onError(message); }
        });

        openBook(f);

        // At the duration event the controller already reports the saved 30 s, within 200 ms.
        assertEquals(30000, atDuration.get(0), 200);
    }

    @Test
    void autoPauseAfterItsMinutes() throws Exception {
        settings.setAutoPauseMinutes(1);
        // A hand-stepped clock; the start value only has to be far from zero.
        AtomicLong clock = new AtomicLong(1_000_000);
        controller = controller(clock::get);
        openBook(book);
        onFx(controller::play);
        // Each tick counts at most 2 s: half a minute of ticks is not enough.
        for (int i = 0; i < 29; i++) {
            clock.addAndGet(2000);
            onFx(controller::tick);
        }
        assertTrue(onFx(controller::isPlaying));
        assertEquals(2000, (long) onFx(controller::getAutoPauseRemainingMs));
        // The 30th tick reaches 60 s and pauses playback.
        clock.addAndGet(2000);
        onFx(controller::tick);

        assertFalse(onFx(controller::isPlaying));
        assertEquals(List.of("Automatic pause after 1 min"), stops);
    }

    @Test
    void missingFileIsReported() throws Exception {
        Path gone = Path.of(db.getZikFiles(book.id).get(0).path);
        // The track's file is deleted before opening, so the engine cannot load it.
        Files.delete(gone);
        controller = controller(System::currentTimeMillis);

        onFx(() -> controller.openBook(db.getFolder(book.id)));

        // The one error is FILE_NOT_FOUND followed by the missing path.
        assertEquals(List.of(FxPlayerEngine.FILE_NOT_FOUND + gone), errors);
        assertFalse(onFx(controller::isPlaying));
    }

    @Test
    void durationsAreProbed() throws Exception {
        assertEquals(0, db.getFolder(book.id).duration);
        // A one-element array, so the lambda can set the flag the wait reads.
        boolean[] done = {false};

        onFx(() -> FxDurationProber.probe(db, db.getZikFiles(book.id), () -> done[0] = true));
        waitFx(() -> done[0], 20000, "the durations");

        for (ZikFile z : db.getZikFiles(book.id)) assertEquals(3000, z.duration, 1);
        // The folder's duration is the sum of its tracks: 3000 + 3000, within 2 ms.
        assertEquals(6000, db.getFolder(book.id).duration, 2);
    }
}
