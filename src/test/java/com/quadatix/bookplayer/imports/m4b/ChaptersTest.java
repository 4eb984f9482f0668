/*
 * Reads the chapter table of the test M4B with Mp4ChapterReader, from either the Nero chpl box or
 * a QuickTime chapter track named by chap. It then checks M4bSplitter and ChapterPlan on top of
 * that reader. Damaged inputs are made by renaming one box type to xxxx or by patching one byte,
 * so each case changes exactly one thing. ChapterPlan.of takes raw segments and the total length
 * in milliseconds and keeps only the segments it can cut at; with fewer than two it rejects the
 * plan with a reason.
 */
package com.quadatix.bookplayer.imports.m4b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.TestSupport;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chapter table of an M4B, and the plan of the pieces cut from it. */
class ChaptersTest {

    @TempDir
    Path dir;

    private static ChapterPlan.Segment seg(long startMs, String title) {
        return new ChapterPlan.Segment(startMs, title);
    }

    /**
     * base is where the MP4 starts in the file and length is how many bytes to read; -1 means to
     * the end, so a 1000-byte file read from base 3 gives 997.
     */
    private static Mp4ChapterReader.Result read(Path file, long base, long length) throws Exception {
        try (FileChannel ch = FileChannel.open(file)) {
            return Mp4ChapterReader.read(ch, base, length < 0 ? ch.size() - base : length);
        }
    }

    private static List<String> titles(Mp4ChapterReader.Result r) {
        // Each chapter becomes "start title", so a whole list compares in one assert.
        return r.chapters.stream().map(s -> s.startMs + " " + s.title).toList();
    }

    /** A copy of the test M4B with one box type renamed, so that its table is no longer found. */
    private Path without(String type) throws Exception {
        byte[] b = Files.readAllBytes(TestSupport.resource("book.m4b", dir.resolve("orig")));
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets into the file.
        String s = new String(b, StandardCharsets.ISO_8859_1);
        int at = s.indexOf(type);
        // The type must appear exactly once, so renaming it disables that box and nothing else.
        assertTrue(at > 0 && s.indexOf(type, at + 1) < 0, type + " once in the file");
        // Only the 4 type bytes change and the box size stays, so the rest of the file still
        // parses.
        System.arraycopy("xxxx".getBytes(StandardCharsets.ISO_8859_1), 0, b, at, 4);
        return TestSupport.file(dir.resolve("without-" + type + ".m4b"), b);
    }

    @Test
    void eachTableAloneGivesTheChapters() throws Exception {
        List<String> expected = List.of("0 Opening", "1000 Middle", "2000 Ending");

        // With chap renamed only chpl remains, so the source must be reported as Nero.
        Mp4ChapterReader.Result nero = read(without("chap"), 0, -1);
        assertEquals("Nero chapters", nero.source);
        assertEquals(expected, titles(nero));

        // With chpl renamed only the chapter track remains.
        Mp4ChapterReader.Result track = read(without("chpl"), 0, -1);
        assertEquals("QuickTime chapter track", track.source);
        assertEquals(expected, titles(track));
    }

    @Test
    void strayBytesBeforeTheMp4() throws Exception {
        byte[] m4b = Files.readAllBytes(TestSupport.resource("book.m4b", dir));
        // Three zero bytes are put in front of the MP4.
        byte[] shifted = new byte[m4b.length + 3];
        System.arraycopy(m4b, 0, shifted, 3, m4b.length);
        Path file = TestSupport.file(dir.resolve("shifted.m4b"), shifted);

        assertEquals(3, M4bSplitter.findMp4Start(file));
        assertEquals(3, read(file, 3, -1).chapters.size());
        // The splitter must find the offset on its own and still cut three chapters.
        M4bSplitter.Result r = M4bSplitter.split(file, dir.resolve("out"), null);
        assertTrue(r.splitByChapters());
        assertEquals(List.of("Opening", "Middle", "Ending"), r.titles());
    }

    @Test
    void noOrDamagedTableIsAProblemNotAnException() throws Exception {
        Path m4a = TestSupport.resource("probe/probe.m4a", dir);
        Mp4ChapterReader.Result none = read(m4a, 0, -1);
        assertTrue(none.chapters.isEmpty());
        assertEquals("no chapter table", none.problem);

        // Cut inside moov: the table can't be read whole.
        Path m4b = TestSupport.resource("book.m4b", dir);
        String s = new String(Files.readAllBytes(m4b), StandardCharsets.ISO_8859_1);
        // Reading stops 100 bytes after the first moov type, inside the box, so the reader reports
        // a problem instead of a partial table.
        Mp4ChapterReader.Result cut = read(m4b, 0, s.indexOf("moov") + 100);
        assertTrue(cut.chapters.isEmpty());
        assertNotNull(cut.problem);

        // The audio track names a chapter track that isn't there.
        Path noNero = without("chpl");
        byte[] b = Files.readAllBytes(noNero);
        // After the chap type comes the 4-byte big-endian id of the chapter track, so offset +7 is
        // its low byte; setting it to 99 names a track the file lacks.
        b[new String(b, StandardCharsets.ISO_8859_1).indexOf("chap") + 7] = 99;
        Mp4ChapterReader.Result lost = read(TestSupport.file(noNero, b), 0, -1);
        assertTrue(lost.chapters.isEmpty());
        assertEquals("chapter track 99 not found", lost.problem);

        // Splitting a book without chapters keeps it whole and says why.
        M4bSplitter.Result whole = M4bSplitter.split(m4a, dir.resolve("out"), null);
        assertFalse(whole.splitByChapters());
        assertEquals(1, whole.files().size());
        // The splitter's note nests the plan's reason, which in turn carries the reader's problem
        // text.
        assertTrue(whole.note().startsWith("no usable chapters: no chapters (no chapter table)"), whole.note());
    }

    @Test
    void planPutsChaptersInOrderAndDropsWhatCantBeUsed() {
        // Sorted, the starts are 800, 5000, 5000, 9000, 10000 and 12000. The second 5000 ("Two
        // again") is dropped, and 10000 and 12000 do not start before the 10000 ms end. The first
        // start is moved from 800 to 0, which leaves three segments.
        ChapterPlan plan = ChapterPlan.of(List.of(
                seg(5000, "Two"), seg(800, "One"), seg(5000, "Two again"),
                seg(9000, "Three"), seg(10000, "At the end"), seg(12000, "Past it")), 10000);

        assertTrue(plan.ok());
        // The first starts at 0, so no audio is lost.
        assertEquals(List.of("0 One", "5000 Two", "9000 Three"),
                plan.segments.stream().map(s -> s.startMs + " " + s.title).toList());
    }

    @Test
    void fewerThanTwoUsableChaptersAreRejected() {
        // Two starts at 0 collapse into one, and 20000 lies past the 10000 ms end, which leaves a
        // single segment: fewer than two, so the plan is rejected.
        ChapterPlan one = ChapterPlan.of(List.of(seg(0, "Only"), seg(0, "Same"), seg(20000, "Past")), 10000);
        assertFalse(one.ok());
        assertNotNull(one.rejectReason);

        // An empty list gets the exact reason "no chapters", which the splitter's note repeats.
        ChapterPlan none = ChapterPlan.of(List.of(), 10000);
        assertFalse(none.ok());
        assertEquals("no chapters", none.rejectReason);
    }
}
