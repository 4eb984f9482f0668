/*
 * Imports a two-track book whose tracks sit in CD1 and CD2 under the same file name, then moves
 * the book folder from old/ to new/ so every stored path is stale. The tests check that Relinker
 * lists the missing tracks and explains why they are gone. They also check that it builds a Plan
 * matching old tracks to files under a new root, applies the Plan to the database, and guesses a
 * new root among the old folder's siblings. A Plan is complete only when every missing track has a
 * match.
 */
package com.quadatix.bookplayer.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.TestSupport;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Missing files: a book whose folder was moved, found again and relinked. */
class RelinkerTest {

    @TempDir
    Path dir;
    Path books;
    Db db;
    Folder book;

    @BeforeEach
    void open() throws Exception {
        books = dir.resolve("books");
        db = new Db(dir.resolve("bookplayer.db"));
        // Same file name in both CD folders, with sizes 10 and 11, so a match has to go by the
        // parent folder as well as the name.
        TestSupport.file(dir.resolve("old/Book/CD1/01.mp3"), new byte[10]);
        TestSupport.file(dir.resolve("old/Book/CD2/01.mp3"), new byte[11]);
        // Imported in place, so the stored paths point into old/Book.
        book = new BookImporter(db, books).importFolder(dir.resolve("old/Book"), null).folder();
        Files.createDirectories(dir.resolve("new"));
        // Moved after the import, so the rows still point at the old place.
        Files.move(dir.resolve("old/Book"), dir.resolve("new/Book"));
    }

    @AfterEach
    void close() {
        db.close();
    }

    @Test
    void movedFolderIsFoundAndRelinked() {
        List<ZikFile> tracks = db.getZikFiles(book.id);
        assertEquals(2, Relinker.missing(tracks, books).size());
        // diagnose walks up from the missing path to the nearest folder that still exists:
        // old/Book is gone but old remains.
        assertEquals("It was moved, renamed or deleted. The last folder still there is " + dir.resolve("old") + ".",
                Relinker.diagnose(Path.of(tracks.get(0).path)));

        // Adding the moved folder again offers the repair of the broken book.
        Relinker.Plan plan = Relinker.brokenBookMatching(db, dir.resolve("new/Book"), books);
        assertNotNull(plan);
        assertTrue(plan.complete());
        assertEquals(book.id, plan.book().id);

        // Writes the new paths into the database for the book's tracks.
        Relinker.apply(db, plan);

        List<ZikFile> moved = db.getZikFiles(book.id);
        assertTrue(Relinker.missing(moved, books).isEmpty());
        // The second track now sits under new/Book/CD2, and its folderName follows its new parent.
        assertEquals(dir.resolve("new/Book/CD2/01.mp3").toString(), moved.get(1).path);
        assertEquals("CD2", moved.get(1).folderName);
        assertEquals(dir.resolve("new/Book").toString(), db.getFolder(book.id).path);
        // Once relinked the book is no longer broken, so no plan is offered for the same folder.
        assertNull(Relinker.brokenBookMatching(db, dir.resolve("new/Book"), books));
    }

    @Test
    void plansThatCannotRelinkEverything() throws Exception {
        List<ZikFile> tracks = db.getZikFiles(book.id);
        // A single file can't stand for two missing tracks.
        assertFalse(Relinker.plan(book, tracks, dir.resolve("new/Book/CD1/01.mp3"), books).complete());
        // Same names in two folders are told apart by their parent; with one found, one stays missing.
        Files.delete(dir.resolve("new/Book/CD2/01.mp3"));
        // With CD2's file deleted, CD1/01.mp3 matches its track and CD2's track has nothing.
        Relinker.Plan half = Relinker.plan(book, tracks, dir.resolve("new/Book"), books);
        assertEquals(1, half.found());
        assertEquals(1, half.stillMissing());
        // A partial plan is not offered when the folder is added again.
        assertNull(Relinker.brokenBookMatching(db, dir.resolve("new/Book"), books));
        // The guess looks among the old folder's siblings.
        assertNull(Relinker.guess(book, tracks, books));
    }

    @Test
    void guessFindsTheRenamedSibling() throws Exception {
        // Renamed into old/, where the book used to be, so the new folder is a sibling of the old
        // one.
        Files.move(dir.resolve("new/Book"), dir.resolve("old/Book (renamed)"));

        Relinker.Plan plan = Relinker.guess(book, db.getZikFiles(book.id), books);

        assertNotNull(plan);
        assertEquals(dir.resolve("old/Book (renamed)"), plan.newRoot());
        assertTrue(plan.complete());
    }
}
