/*
 * Before each test, builds one book with one finished track and one play session in a fresh
 * database. The tests then check what resetProgress and deleteFolder change. resetProgress with
 * false clears the tracks' position, finished flag and access time, and the folder's progress, but
 * keeps the sessions; with true it also drops the sessions. deleteFolder removes the folder with
 * its tracks and their sessions and leaves other folders alone.
 */
package com.quadatix.bookplayer.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.heatmaps.PlaySession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reset progress and removal, as the properties dialog and App drive them. */
class DbTest {

    @TempDir
    Path dir;
    Db db;
    Folder book;
    ZikFile track;

    @BeforeEach
    void open() {
        db = new Db(dir.resolve("bookplayer.db"));
        book = new Folder();
        book.name = "Book";
        book.path = dir.toString();
        // Non-zero progress and access values, so that the reset is visible in every field.
        book.lLastAccess = 500;
        book.lFirstAccess = 100L;
        book.percentdone = 40;
        db.insertFolder(book);
        track = new ZikFile();
        track.idFolder = book.id;
        track.path = dir.resolve("01.mp3").toString();
        track.position = 12000;
        track.duration = 30000;
        track.lLastAccess = 500L;
        track.finished = true;
        db.insertZikFile(track);
        // One session on the track, which getSessionsForFolder must find through the track's
        // folder.
        db.saveSession(new PlaySession(track.id, 100, 5000, 7000, 12000));
    }

    @AfterEach
    void close() {
        db.close();
    }

    @Test
    void resetProgressKeepsOrForgetsTheHistory() {
        db.resetProgress(book.id, false);
        ZikFile z = db.getZikFiles(book.id).get(0);
        assertEquals(0, z.position);
        assertFalse(z.finished);
        // The track's access time goes back to null, while the folder's goes to 0, since the two
        // fields are typed differently.
        assertNull(z.lLastAccess);
        Folder f = db.getFolder(book.id);
        assertEquals(0, f.lLastAccess);
        assertEquals(0, f.percentdone);
        // With false, the play history survives the reset.
        assertEquals(1, db.getSessionsForFolder(book.id).size());

        db.resetProgress(book.id, true);
        assertTrue(db.getSessionsForFolder(book.id).isEmpty());
        // The measured duration stays.
        assertEquals(30000, db.getZikFiles(book.id).get(0).duration);
    }

    @Test
    void removalTakesTheTracksAndSessionsWithIt() {
        Folder other = new Folder();
        other.name = "Other";
        // A second folder shows that deletion touches only the given id.
        db.insertFolder(other);

        db.deleteFolder(book.id);

        assertNull(db.getFolder(book.id));
        assertTrue(db.getZikFiles(book.id).isEmpty());
        // Sessions are looked up by the track id, so this proves they were deleted along with the
        // track and not just hidden behind the folder.
        assertTrue(db.getSessionsForFile(track.id).isEmpty());
        assertEquals(List.of("Other"), db.getFolders().stream().map(f -> f.name).toList());
    }
}
