/*
 * Drives BookImporter through ImportQueue the way the app joins them. analyze turns a path into a
 * Candidate whose kind marks it as a folder, loose files, a zip, an MP4 or unsupported. The queue
 * runs the import on its worker, and add polls the Job until it is finished. Each test then reads
 * the resulting Folder and ZikFile rows from the database and checks what was written under
 * books/. Linked books point at the source files. Copied files, zips and split M4Bs are written
 * under books/. A cancelled job must leave neither rows nor files behind.
 */
package com.quadatix.bookplayer.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.quadatix.bookplayer.TestSupport;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.imports.BookImporter.Candidate;
import com.quadatix.bookplayer.imports.BookImporter.Kind;
import com.quadatix.bookplayer.imports.BookImporter.Options;
import com.quadatix.bookplayer.imports.BookImporter.Storage;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Adding books, through the importer and the queue as App joins them. */
class BookImporterTest {

    @TempDir
    Path dir;
    Path books;
    Db db;
    BookImporter importer;
    ImportQueue queue;

    @BeforeEach
    void open() {
        books = dir.resolve("books");
        db = new Db(dir.resolve("bookplayer.db"));
        // books/ is where copies and extracted files go; it is not created when nothing needs
        // writing, as the linked-folder test checks.
        importer = new BookImporter(db, books);
        // The worker posts every change straight through, as Platform::runLater would later.
        queue = new ImportQueue(importer, Runnable::run);
    }

    @AfterEach
    void close() {
        db.close();
    }

    /**
     * Placeholder content of zeros; only the size varies, which lets a copy be matched to its
     * source, as in the 30-byte check.
     */
    private static byte[] audio(int n) {
        return new byte[n];
    }

    /** Adds the candidate through the queue and waits for the job to end. */
    private ImportQueue.Job add(Candidate c, Options o) throws InterruptedException {
        ImportQueue.Job job = queue.add(c, null, o);
        // Polls every 50 ms up to 600 times, so a job gets about 30 seconds to finish.
        for (int i = 0; i < 600 && !job.finished(); i++) Thread.sleep(50);
        assertTrue(job.finished(), "import did not end");
        return job;
    }

    private List<String> names(Folder f) {
        return db.getZikFiles(f.id).stream().map(z -> z.name).toList();
    }

    @Test
    void folderIsOneBookInNaturalOrder() throws Exception {
        Path src = dir.resolve("My Book");
        // Names are given out of order so the sort must compare the numbers inside them: plain
        // text order would put ch10 before ch2.
        for (String n : List.of("ch10.mp3", "ch2.mp3", "ch1.mp3")) TestSupport.file(src.resolve(n), audio(10));

        ImportQueue.Job job = add(BookImporter.analyze(src), Options.DEFAULT);

        // On failure the job's error text is shown as the message.
        assertEquals(ImportQueue.State.DONE, job.state, job.error);
        assertEquals("My Book", job.folder.name);
        assertEquals(List.of("ch1.mp3", "ch2.mp3", "ch10.mp3"), names(job.folder));
        // Linked: played where they are, nothing written under books/.
        assertEquals(src.resolve("ch1.mp3").toString(), db.getZikFiles(job.folder.id).get(0).path);
        assertFalse(Files.exists(books));

        // The same folder again is already there.
        assertEquals(ImportQueue.State.ALREADY_THERE, add(BookImporter.analyze(src), Options.DEFAULT).state);
        // The second add creates no row, so there is still just one folder.
        assertEquals(1, db.getFolders().size());
    }

    @Test
    void copiedFilesAsOneBookLandUnderBooks() throws Exception {
        Path a = TestSupport.file(dir.resolve("loose/part 2.mp3"), audio(20));
        Path b = TestSupport.file(dir.resolve("loose/part 1.mp3"), audio(30));
        // The two loose files are analyzed together as one book rather than as two.
        Candidate c = BookImporter.analyzeAsOneBook(List.of(a, b));
        assertEquals(Kind.FILES, c.kind());

        ImportQueue.Job job = add(c, new Options(Storage.COPY, true));

        assertEquals(ImportQueue.State.DONE, job.state, job.error);
        Folder f = db.getFolder(job.folder.id);
        // The copy's folder is named after the files' parent folder, loose.
        assertEquals(books.resolve("loose").toString(), f.localCopy);
        List<ZikFile> tracks = db.getZikFiles(f.id);
        // Sorted by name even though part 2 was passed first.
        assertEquals(List.of("part 1.mp3", "part 2.mp3"), names(f));
        assertTrue(Path.of(tracks.get(0).path).startsWith(books));
        // The first track is part 1, the 30-byte file, so this is the copy of b and not a link to
        // it.
        assertEquals(30, Files.size(Path.of(tracks.get(0).path)));
        // The originals are left alone.
        assertTrue(Files.exists(a) && Files.exists(b));
    }

    @Test
    void zipIsExtractedUnderBooks() throws Exception {
        Path zip = dir.resolve("Saga.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Two tracks out of order, a macOS resource-fork entry, an entry whose path climbs out
            // with .., and a non-audio file; only the two tracks should come through.
            for (String n : List.of("Saga/02.mp3", "Saga/01.mp3", "__MACOSX/._01.mp3", "../evil.mp3", "notes.txt")) {
                out.putNextEntry(new ZipEntry(n));
                out.write(audio(15));
                out.closeEntry();
            }
        }
        Candidate c = BookImporter.analyze(zip);
        assertEquals(Kind.ZIP, c.kind());

        ImportQueue.Job job = add(c, Options.DEFAULT);

        assertEquals(ImportQueue.State.DONE, job.state, job.error);
        Folder f = db.getFolder(job.folder.id);
        assertEquals("zip", f.originalType);
        // The __MACOSX entry and notes.txt are left out, and the Saga/ prefix becomes the book
        // folder.
        assertEquals(List.of("01.mp3", "02.mp3"), names(f));
        assertTrue(Path.of(db.getZikFiles(f.id).get(0).path).startsWith(books.resolve("Saga")));
        // An entry that points outside the book folder is not extracted.
        assertFalse(Files.exists(books.resolve("evil.mp3")));
    }

    @Test
    void cancelledJobLeavesNothingBehind() throws Exception {
        Path big = dir.resolve("big/long.mp3");
        Files.createDirectories(big.getParent());
        try (OutputStream out = Files.newOutputStream(big)) {
            // Three 1 MiB writes, 3 MiB in all, so the copy is still running when it first reports
            // progress.
            for (int i = 0; i < 3; i++) out.write(new byte[1 << 20]);
        }
        // Cancelled as soon as the copy reports its first chunk.
        queue.addListener(job -> {
            // With the queue posting straight through, this runs on the worker and cancels at the
            // first RUNNING update whose text starts with Copying.
            if (job.state == ImportQueue.State.RUNNING && job.text.startsWith("Copying")) queue.cancel(job);
        });

        ImportQueue.Job job = add(BookImporter.analyze(big), new Options(Storage.COPY, true));

        assertEquals(ImportQueue.State.CANCELLED, job.state);
        assertTrue(db.getFolders().isEmpty());
        // Files.list needs books/ to exist, so the copy had started; the count of 0 shows its
        // partial output was removed.
        try (var left = Files.list(books)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void unsupportedSourceFails() throws Exception {
        Path text = TestSupport.file(dir.resolve("notes.txt"), audio(3));

        ImportQueue.Job job = add(BookImporter.analyze(text), Options.DEFAULT);

        assertEquals(ImportQueue.State.FAILED, job.state);
        // The reason is kept on the job as error text, so the failure can be shown rather than
        // thrown.
        assertTrue(job.error.startsWith("Not a zip nor an audio file"), job.error);
    }

    /** A folder holding one track in each of the given sub-folders. */
    private Path withSubFolders(String name, String... subs) throws Exception {
        Path folder = dir.resolve(name);
        // Every sub-folder gets its own 01.mp3, so the root itself holds no audio.
        for (String sub : subs) TestSupport.file(folder.resolve(sub).resolve("01.mp3"), audio(5));
        return folder;
    }

    @Test
    void subFoldersThatLookLikeSeparateBooks() throws Exception {
        // Sub-folders whose names repeat the parent's name with a number and a title.
        Path series = withSubFolders("Saga", "Saga 1 - The Stone", "Saga 2 - The Chamber");
        // CD 1 and CD 2 name parts of one book rather than separate books.
        Path parts = withSubFolders("Novel", "CD 1", "CD 2");
        Path numbered = withSubFolders("Dunes", "Dune 1", "Dune 2");
        Path flat = withSubFolders("Flat", "CD 1", "CD 2");
        // The same CD layout as parts, but with a track at the root.
        TestSupport.file(flat.resolve("intro.mp3"), audio(5));

        Candidate s = BookImporter.analyze(series);
        assertTrue(s.canSplitIntoSubBooks() && s.subBooksLikely());
        Candidate p = BookImporter.analyze(parts);
        // CD parts can be split, but are not judged likely to be separate books.
        assertTrue(p.canSplitIntoSubBooks() && !p.subBooksLikely());
        assertTrue(BookImporter.analyze(numbered).subBooksLikely());
        // Audio at the root: the folder is one book.
        assertFalse(BookImporter.analyze(flat).canSplitIntoSubBooks());

        // Each sub-folder then goes in as a book of its own, as the import dialog hands it on.
        for (Path sub : s.subBooks()) add(BookImporter.analyze(sub), Options.DEFAULT);
        // Two folders, one per sub-folder, and no book for Saga itself.
        assertEquals(2, db.getFolders().size());
    }

    @Test
    void m4bIsSplitIntoItsChapters() throws Exception {
        // Copied into src/ so its path can be checked later as the folder's originalFile.
        Path m4b = TestSupport.resource("book.m4b", dir.resolve("src"));

        ImportQueue.Job job = add(BookImporter.analyze(m4b), Options.DEFAULT);

        assertEquals(ImportQueue.State.DONE, job.state, job.error);
        List<ZikFile> tracks = db.getZikFiles(job.folder.id);
        // Display names come from the chapter titles; file names get a three-digit index, the
        // title and an .m4a extension.
        assertEquals(List.of("Opening", "Middle", "Ending"), tracks.stream().map(z -> z.displayName).toList());
        assertEquals(List.of("001 - Opening.m4a", "002 - Middle.m4a", "003 - Ending.m4a"), names(job.folder));
        long total = 0;
        for (ZikFile z : tracks) {
            // The test file's chapters are about one second each, so each piece must measure
            // between 900 and 1100 ms.
            assertTrue(z.duration > 900 && z.duration < 1100, "chapter of " + z.duration + " ms");
            total += (long) z.duration;
        }
        // The chapters add up to the whole audio.
        assertEquals(total, (long) db.getFolder(job.folder.id).duration);
        // Reads the source with mp4parser and sums its sample durations in timescale ticks. For
        // example, 132300 ticks at a timescale of 44100 give 132300 * 1000 / 44100 = 3000 ms.
        Track audio = MovieCreator.build(m4b.toString()).getTracks().get(0);
        long ticks = 0;
        for (long d : audio.getSampleDurations()) ticks += d;
        // Equality means no audio was lost or repeated at the cut points, down to the millisecond.
        assertEquals(ticks * 1000 / audio.getTrackMetaData().getTimescale(), total);
        // originalFile keeps the source path even though the chapters were written elsewhere.
        assertEquals(m4b.toString(), db.getFolder(job.folder.id).originalFile);
    }

    @Test
    void m4bKeptWhole() throws Exception {
        Path m4b = TestSupport.resource("book.m4b", dir.resolve("src"));

        // Copied without splitting: one rewritten file.
        ImportQueue.Job copied = add(BookImporter.analyze(m4b), new Options(Storage.COPY, false));
        List<ZikFile> tracks = db.getZikFiles(copied.folder.id);
        assertEquals(1, tracks.size());
        assertTrue(Path.of(tracks.get(0).path).startsWith(books));
        // The single file holds all three chapters, so it runs past 2.9 seconds.
        assertTrue(tracks.get(0).duration > 2900);

        // Linked without splitting: the file itself.
        db.deleteFolder(copied.folder.id);
        // The previous book was deleted just before, so this second add starts from an empty
        // library.
        ImportQueue.Job linked = add(BookImporter.analyze(m4b), new Options(Storage.LINK, false));
        assertEquals(List.of(m4b.toString()), db.getZikFiles(linked.folder.id).stream().map(z -> z.path).toList());
    }

    @Test
    void analyzeTellsWhatASourceIs() throws Exception {
        assertEquals(Kind.UNSUPPORTED, BookImporter.analyze(dir.resolve("gone.mp3")).kind());
        TestSupport.file(dir.resolve("flac/01.flac"), audio(4));
        Candidate flac = BookImporter.analyze(dir.resolve("flac"));
        assertEquals(Kind.UNSUPPORTED, flac.kind());
        assertTrue(flac.problem().startsWith("1 FLAC file(s): not supported yet"), flac.problem());
        Candidate m4b = BookImporter.analyze(TestSupport.resource("book.m4b", dir));
        assertEquals(Kind.MP4, m4b.kind());
        // A split M4B is always written, even when linking.
        assertTrue(m4b.copyForced(true));
        // Unsplit, the file can be linked as it is, so linking it whole writes 0 bytes.
        assertFalse(m4b.copyForced(false));
        assertEquals(0, m4b.bytesWritten(new Options(Storage.LINK, false)));
        // The temp folder, which already holds audio from the lines above, analyzes with no
        // problem and gets a name.
        assertNull(BookImporter.analyze(dir).problem());
        assertNotNull(BookImporter.analyze(dir).name());
        // A folder whose walk fails (here a link back to itself) is unsupported, with the reason.
        TestSupport.file(dir.resolve("loop/01.mp3"), audio(4));
        // The link makes a loop, so walking the folder while following links cannot end.
        Files.createSymbolicLink(dir.resolve("loop/self"), dir.resolve("loop"));
        Candidate loop = BookImporter.analyze(dir.resolve("loop"));
        assertEquals(Kind.UNSUPPORTED, loop.kind());
        assertTrue(loop.problem().startsWith("Cannot read it"), loop.problem());
    }
}
