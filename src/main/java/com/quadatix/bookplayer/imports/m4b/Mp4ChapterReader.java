package com.quadatix.bookplayer.imports.m4b;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the chapter table of an MP4: a Nero "chpl" box (moov/udta/chpl) or a QuickTime chapter
 * track (a text track that the audio track names in tref/chap). Both are read, and the first
 * that gives chapters is used. Nothing is thrown: a damaged or absent table ends in
 * {@link Result#problem}.
 */
final class Mp4ChapterReader {

    /**
     * @param chapters the chapters found, in file order (empty when none)
     * @param source   which table they came from
     * @param problem  null, or why no table could be read
     */
    static final class Result {
        final List<ChapterPlan.Segment> chapters;
        final String source;
        final String problem;

        Result(List<ChapterPlan.Segment> chapters, String source, String problem) {
            this.chapters = chapters;
            this.source = source;
            this.problem = problem;
        }
    }

    /** A box: where its content starts and ends in the buffer. */
    private record Box(int start, int end) { }

    private Mp4ChapterReader() { }

    /** The chapters of the MP4 that starts at {@code base} of the channel and is {@code length} bytes long. */
    static Result read(FileChannel ch, long base, long length) {
        try {
            ByteBuffer moov = readMoov(ch, base, length);
            if (moov == null) return new Result(List.of(), null, "no moov box");
            List<String> problems = new ArrayList<>();
            List<ChapterPlan.Segment> track = chapterTrack(ch, base, moov, problems);
            if (!track.isEmpty()) return new Result(track, "QuickTime chapter track", null);
            List<ChapterPlan.Segment> nero = nero(moov, problems);
            if (!nero.isEmpty()) return new Result(nero, "Nero chapters", null);
            return new Result(List.of(), null, problems.isEmpty() ? "no chapter table" : String.join("; ", problems));
        } catch (IOException | RuntimeException e) {
            return new Result(List.of(), null, "chapter table not readable: " + e);
        }
    }

    /** The moov box's content (from offset 0 of the returned buffer), or null when there is none. */
    private static ByteBuffer readMoov(FileChannel ch, long base, long length) throws IOException {
        long pos = 0;
        while (pos + 8 <= length) {
            ByteBuffer h = readFully(ch, base + pos, (int) Math.min(16, length - pos));
            long size = boxSize(h, 0, length - pos);
            String type = fourcc(h, 4);
            int header = headerSize(h, 0);
            if (size < header) throw new IOException("bad box size " + size + " at " + pos);
            if (type.equals("moov")) {
                long content = Math.min(size, length - pos) - header;
                return readFully(ch, base + pos + header, (int) content);
            }
            pos += size;
        }
        return null;
    }

    /** The QuickTime chapter track named by the first track that has tref/chap. */
    private static List<ChapterPlan.Segment> chapterTrack(FileChannel ch, long base, ByteBuffer moov,
                                                          List<String> problems) throws IOException {
        List<Box> traks = children(moov, 0, moov.limit(), "trak");
        long chapterId = -1;
        for (Box trak : traks) {
            Box chap = path(moov, trak, "tref", "chap");
            if (chap != null && chap.end - chap.start >= 4) {
                chapterId = moov.getInt(chap.start) & 0xFFFFFFFFL;
                break;
            }
        }
        if (chapterId < 0) return List.of();
        for (Box trak : traks) {
            Box tkhd = path(moov, trak, "tkhd");
            if (tkhd == null) continue;
            int idAt = tkhd.start + (moov.get(tkhd.start) == 1 ? 20 : 12);
            if ((moov.getInt(idAt) & 0xFFFFFFFFL) != chapterId) continue;

            Box mdhd = path(moov, trak, "mdia", "mdhd");
            Box stbl = path(moov, trak, "mdia", "minf", "stbl");
            if (mdhd == null || stbl == null) {
                problems.add("chapter track without mdhd or stbl");
                return List.of();
            }
            long timescale = moov.getInt(mdhd.start + (moov.get(mdhd.start) == 1 ? 20 : 12)) & 0xFFFFFFFFL;
            Box stts = path(moov, stbl, "stts");
            Box stsz = path(moov, stbl, "stsz");
            Box stsc = path(moov, stbl, "stsc");
            Box stco = path(moov, stbl, "stco");
            Box co64 = path(moov, stbl, "co64");
            if (timescale == 0 || stts == null || stsz == null || stsc == null || (stco == null && co64 == null)) {
                problems.add("chapter track with an incomplete sample table");
                return List.of();
            }

            // Sample start times, from the time-to-sample table.
            List<Long> starts = new ArrayList<>();
            long t = 0;
            int entries = moov.getInt(stts.start + 4);
            for (int i = 0; i < entries; i++) {
                int count = moov.getInt(stts.start + 8 + i * 8);
                long delta = moov.getInt(stts.start + 12 + i * 8) & 0xFFFFFFFFL;
                for (int k = 0; k < count; k++) {
                    starts.add(t);
                    t += delta;
                }
            }
            // Sample sizes: one for all, or one each.
            int fixedSize = moov.getInt(stsz.start + 4);
            int nbSamples = moov.getInt(stsz.start + 8);
            // Chunk offsets.
            boolean wide = stco == null;
            Box offsets = wide ? co64 : stco;
            int nbChunks = moov.getInt(offsets.start + 4);
            // Sample-to-chunk runs, walked chunk by chunk to place each sample in the file.
            int runs = moov.getInt(stsc.start + 4);
            List<ChapterPlan.Segment> out = new ArrayList<>();
            int sample = 0;
            for (int r = 0; r < runs && sample < nbSamples; r++) {
                int firstChunk = moov.getInt(stsc.start + 8 + r * 12);
                int perChunk = moov.getInt(stsc.start + 12 + r * 12);
                int lastChunk = r + 1 < runs ? moov.getInt(stsc.start + 8 + (r + 1) * 12) - 1 : nbChunks;
                for (int c = firstChunk; c <= lastChunk && sample < nbSamples; c++) {
                    long offset = wide ? moov.getLong(offsets.start + 8 + (c - 1) * 8)
                            : moov.getInt(offsets.start + 8 + (c - 1) * 4) & 0xFFFFFFFFL;
                    for (int k = 0; k < perChunk && sample < nbSamples; k++, sample++) {
                        int size = fixedSize != 0 ? fixedSize : moov.getInt(stsz.start + 12 + sample * 4);
                        if (sample < starts.size())
                            out.add(new ChapterPlan.Segment(starts.get(sample) * 1000 / timescale,
                                    sampleText(readFully(ch, base + offset, size))));
                        offset += size;
                    }
                }
            }
            return out;
        }
        problems.add("chapter track " + chapterId + " not found");
        return List.of();
    }

    /** A text sample: a 16-bit length, then the text (UTF-8, or UTF-16 after a byte-order mark). */
    private static String sampleText(ByteBuffer b) {
        if (b.limit() < 2) return "";
        int n = Math.min(b.getShort(0) & 0xFFFF, b.limit() - 2);
        byte[] text = new byte[n];
        b.get(2, text);
        boolean utf16 = n >= 2 && (text[0] & 0xFF) == 0xFE && (text[1] & 0xFF) == 0xFF;
        return new String(text, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }

    /** The Nero chapter list, moov/udta/chpl: starts in 100 ns units, and titles. */
    private static List<ChapterPlan.Segment> nero(ByteBuffer moov, List<String> problems) {
        Box chpl = path(moov, new Box(0, moov.limit()), "udta", "chpl");
        if (chpl == null) return List.of();
        int p = chpl.start + 4 + (moov.get(chpl.start) != 0 ? 4 : 0);
        int count = moov.get(p++) & 0xFF;
        List<ChapterPlan.Segment> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (p + 9 > chpl.end) {
                problems.add("Nero chapter list cut short");
                return List.of();
            }
            long start = moov.getLong(p);
            int len = moov.get(p + 8) & 0xFF;
            byte[] title = new byte[Math.min(len, chpl.end - p - 9)];
            moov.get(p + 9, title);
            out.add(new ChapterPlan.Segment(start / 10_000, new String(title, StandardCharsets.UTF_8)));
            p += 9 + len;
        }
        return out;
    }

    /** The box reached from {@code box} through the given child types, or null. */
    private static Box path(ByteBuffer b, Box box, String... types) {
        for (String type : types) {
            List<Box> found = children(b, box.start, box.end, type);
            if (found.isEmpty()) return null;
            box = found.get(0);
        }
        return box;
    }

    /** The child boxes of the given type between {@code from} and {@code to}. */
    private static List<Box> children(ByteBuffer b, int from, int to, String type) {
        List<Box> out = new ArrayList<>();
        int pos = from;
        while (pos + 8 <= to) {
            long size = boxSize(b, pos, to - pos);
            int header = headerSize(b, pos);
            if (size < header || pos + size > to) break;
            if (fourcc(b, pos + 4).equals(type)) out.add(new Box(pos + header, (int) (pos + size)));
            pos += (int) size;
        }
        return out;
    }

    /**
     * The size of the box whose header is at {@code at}: the 32-bit size, the 64-bit one that
     * follows a size of 1, or everything up to {@code toEnd} bytes on for a size of 0.
     */
    private static long boxSize(ByteBuffer b, int at, long toEnd) {
        long size = b.getInt(at) & 0xFFFFFFFFL;
        return size == 1 ? b.getLong(at + 8) : size == 0 ? toEnd : size;
    }

    /** The header's length: 16 bytes when a 64-bit size follows the type, else 8. */
    private static int headerSize(ByteBuffer b, int at) {
        return b.getInt(at) == 1 ? 16 : 8;
    }

    private static String fourcc(ByteBuffer b, int at) {
        byte[] t = new byte[4];
        b.get(at, t);
        return new String(t, StandardCharsets.ISO_8859_1);
    }

    private static ByteBuffer readFully(FileChannel ch, long at, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) {
            if (ch.read(b, at + b.position()) < 0) throw new IOException("file ends before byte " + (at + n));
        }
        return b.flip();
    }
}
