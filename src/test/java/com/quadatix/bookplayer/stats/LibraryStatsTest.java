/*
 * Builds a small library and checks every figure LibraryStats.compute derives from it. One book is
 * linked in place and one is copied into the books folder. Two sessions at known times go on one
 * track, a linked file is deleted, and a stray file is left in the books folder, so each total
 * below comes from a known byte count or duration.
 */
package com.quadatix.bookplayer.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.TestSupport;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.heatmaps.PlaySession;
import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.imports.BookImporter.Options;
import com.quadatix.bookplayer.imports.BookImporter.Storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryStatsTest {

    @TempDir
    Path dir;

    @Test
    void smallLibrary() throws Exception {
        // "now" is day 100 in epoch milliseconds, so "10 days ago" stays positive.
        long now = 100L * 86_400_000L;
        Path books = dir.resolve("books");
        try (Db db = new Db(dir.resolve("bookplayer.db"))) {
            BookImporter importer = new BookImporter(db, books);
            // The file sizes are the only data that matter: 1000, 500 and 300 bytes.
            TestSupport.file(dir.resolve("Linked/01.mp3"), new byte[1000]);
            TestSupport.file(dir.resolve("Linked/02.wav"), new byte[500]);
            TestSupport.file(dir.resolve("Copied/01.mp3"), new byte[300]);
            Folder linked = importer.importBook(BookImporter.analyze(dir.resolve("Linked")), null,
                    Options.DEFAULT, null).folder();
            // Storage.COPY puts this book's file under the books folder, and its 300 bytes count
            // as copied bytes.
            Folder copied = importer.importBook(BookImporter.analyze(dir.resolve("Copied")), null,
                    new Options(Storage.COPY, true), null).folder();
            ZikFile track = db.getZikFiles(linked.id).get(0);
            db.saveSession(new PlaySession(track.id, now - 60_000, now, 0, 60_000));
            // A 30 s session ten days ago: inside the last 30 days, outside the last 7.
            db.saveSession(new PlaySession(track.id, now - 10 * 86_400_000L, now - 10 * 86_400_000L + 30_000, 0, 30_000));
            // With 02.wav gone, the linked bytes are 1000 rather than 1500 and one track is
            // missing.
            Files.delete(dir.resolve("Linked/02.wav"));
            // A file in the books folder that belongs to no book counts as orphaned: 70 bytes.
            TestSupport.file(books.resolve("Left over/old.mp3"), new byte[70]);

            LibraryStats s = LibraryStats.compute(db, dir, books, now);

            assertEquals(300, s.copiedBytes);
            assertEquals(1000, s.linkedBytes);
            assertEquals(70, s.orphanBytes);
            assertEquals(3, s.tracks);
            assertEquals(1, s.missingTracks);
            assertEquals(2, s.sessions);
            // 60 000 + 30 000 in all; the last 7 days hold only the 60 s session.
            assertEquals(90_000, s.listenedMs);
            assertEquals(60_000, s.listenedLast7DaysMs);
            assertEquals(90_000, s.listenedLast30DaysMs);
            assertEquals(linked.id, s.mostListened.folder().id);
            // Extensions count tracks, the missing 02.wav included.
            assertEquals(Map.of("mp3", 2, "wav", 1), s.filesByExtension);
            assertEquals(LibraryStats.Storage.LINK, s.books.stream().filter(b -> b.folder().id == linked.id)
                    .findFirst().orElseThrow().storage());
            assertEquals(LibraryStats.Storage.COPY, s.books.stream().filter(b -> b.folder().id == copied.id)
                    .findFirst().orElseThrow().storage());
            // The database with its journal files.
            assertTrue(s.databaseBytes > Files.size(dir.resolve("bookplayer.db")));
        }
    }
}
