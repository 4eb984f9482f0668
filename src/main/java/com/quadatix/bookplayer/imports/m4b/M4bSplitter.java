package com.quadatix.bookplayer.imports.m4b;

import com.coremedia.iso.boxes.Container;
import com.quadatix.bookplayer.imports.ImportCancelledException;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Splits an M4B audiobook into one M4A per chapter using mp4parser, pure Java, no external
 * tool. The audio is copied sample by sample (no re-encode).
 */
public final class M4bSplitter {

    /**
     * Outcome of {@link #split}.
     *
     * @param files         written pieces, in order
     * @param titles        the standalone title to store for each piece
     * @param durationsMs   exact audio length of each piece
     * @param splitByChapters {@code true} when one file per chapter was produced,
     *                      {@code false} when the book was kept as a single file (no usable
     *                      chapters, or splitting was not asked for)
     * @param note          short human-readable explanation for the import log
     */
    public record Result(List<Path> files, List<String> titles, List<Long> durationsMs,
                         boolean splitByChapters, String note) { }

    private M4bSplitter() { }

    /**
     * @param source      the M4B file (it is never modified)
     * @param destFolder  folder to write the pieces into (created if needed)
     * @param progress    optional {@code (done, total)} callback, called on this thread
     */
    public static Result split(Path source, Path destFolder, BiConsumer<Integer, Integer> progress)
            throws IOException {
        return split(source, destFolder, true, progress);
    }

    /**
     * @param byChapters {@code true} to split per chapter;
     *                   {@code false} to keep the book as a single file even when
     *                   usable chapters are present
     */
    public static Result split(Path source, Path destFolder, boolean byChapters,
                               BiConsumer<Integer, Integer> progress) throws IOException {
        // Offset of the ftyp size field; every later read counts from here, so stray leading bytes
        // are invisible to the parsers.
        long base = findMp4Start(source);
        if (base < 0) throw new IOException("not an MP4 file (no ftyp box at its start)");
        if (base > 0) LoggerStaticHelper.myLogW(
                "Skipping " + base + " stray byte(s) before the MP4 header of " + source);

        // Chapter table, read before the audio is parsed.
        Mp4ChapterReader.Result chapters;
        try (FileChannel ch = FileChannel.open(source, StandardOpenOption.READ)) {
            // The length passed excludes the stray prefix, so the reader sees exactly the MP4
            // part.
            chapters = Mp4ChapterReader.read(ch, base, ch.size() - base);
        }

        // Any parser failure, OutOfMemoryError included, becomes an IOException;
        // cancellation propagates untouched.
        try (var ds = new OffsetDataSource(source, base)) {
            Movie movie = MovieCreator.build(ds);

            Track audio = null;
            for (Track t : movie.getTracks()) {
                // Only the first sound track is used; any other track is ignored.
                if ("soun".equals(t.getHandler())) { audio = t; break; }
            }
            if (audio == null) throw new IOException("no audio track");

            // Cumulative sample start times, in ms.
            long timescale = audio.getTrackMetaData().getTimescale();
            long[] durations = audio.getSampleDurations();
            // One extra slot holds the end time, so startMs[to] is valid even when to ==
            // durations.length.
            long[] startMs = new long[durations.length + 1];
            long t = 0;
            for (int i = 0; i < durations.length; i++) {
                // Multiplying before dividing keeps precision, and the division floors: with
                // timescale 44100 and 1024-tick samples, sample 1 starts at 1024000 / 44100 = 23
                // ms.
                startMs[i] = t * 1000 / timescale;
                t += durations[i];
            }
            startMs[durations.length] = t * 1000 / timescale;
            long audioMs = startMs[durations.length];

            ChapterPlan plan = ChapterPlan.of(chapters.chapters, audioMs);
            List<ChapterPlan.Segment> segments = new ArrayList<>();
            String note;
            if (plan.ok() && byChapters) {
                segments.addAll(plan.segments);
                note = plan.segments.size() + " chapters (" + chapters.source + ")";
            } else {
                // One whole-book piece (null segment): no usable chapters, or splitting
                // was not asked for.
                segments.add(null);
                note = !byChapters
                        ? "kept as one file (" + (plan.ok()
                            ? plan.segments.size() + " chapters not used)" : "no usable chapters)")
                        : "no usable chapters: " + plan.rejectReason
                            + (chapters.problem != null ? " (" + chapters.problem + ")" : "");
            }

            Files.createDirectories(destFolder);
            List<Path> files = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<Long> lengths = new ArrayList<>();
            Set<String> usedNames = new HashSet<>();

            int nbSamples = durations.length;
            for (int c = 0; c < segments.size(); c++) {
                ChapterPlan.Segment seg = segments.get(c);
                int from = seg == null ? 0 : firstSampleAt(startMs, nbSamples, seg.startMs);
                // Each piece ends where the next chapter starts, and the last runs to the end of
                // the audio, so pieces never overlap or leave a gap.
                int to = seg == null || c == segments.size() - 1
                        ? nbSamples : firstSampleAt(startMs, nbSamples, segments.get(c + 1).startMs);
                // Skipped chapters keep their number, so file numbers can have gaps.
                if (to <= from) continue; // chapter holds no whole sample

                String title = seg == null ? stripExtension(source.getFileName().toString())
                        : cleanTitle(seg.title, c);
                // Three-digit padding keeps names sorting in chapter order up to 999 pieces.
                String name = String.format("%03d - %s.m4a", c + 1, fileNamePart(title));
                // Compared in lower case so names that differ only by case count as duplicates;
                // the fallback stays unique because the number is.
                if (!usedNames.add(name.toLowerCase())) { // two chapters shared a title
                    name = String.format("%03d.m4a", c + 1);
                }

                Movie part = new Movie();
                // The wrapper makes the builder's repeated getSampleDurations calls reach the
                // cropped track only once.
                part.addTrack(new CachedTrack(new CroppedTrack(audio, from, to)));
                Container mp4 = new DefaultMp4Builder().build(part);
                Path out = destFolder.resolve(name);
                // Truncation stops a shorter piece from keeping trailing bytes of an older file
                // with the same name.
                try (FileChannel fc = FileChannel.open(out,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE)) {
                    mp4.writeContainer(fc);
                }
                files.add(out);
                titles.add(title);
                // Length comes from the sample table, not the chapter table, so it matches the
                // written audio.
                lengths.add(startMs[to] - startMs[from]);
                // The total counts skipped segments too, and a skipped segment reports no
                // progress.
                if (progress != null) progress.accept(c + 1, segments.size());
            }
            // Reached when every segment held no whole sample.
            if (files.isEmpty()) throw new IOException("no audio written");
            LoggerStaticHelper.myLogI("M4B " + source.getFileName() + ": " + note
                    + " -> " + files.size() + " file(s)");
            return new Result(files, titles, lengths, plan.ok() && byChapters, note);
        } catch (IOException e) {
            // Rethrown as is so the catch-all below does not wrap it a second time.
            throw e;
        } catch (ImportCancelledException e) {
            throw e; // explicit user cancellation is not a "broken file"
        } catch (RuntimeException | OutOfMemoryError e) {
            throw new IOException("cannot read this M4B: " + e, e);
        }
    }

    /** First sample whose start time is ≥ {@code ms}, so each piece starts on a chapter. */
    static int firstSampleAt(long[] startMs, int nbSamples, long ms) {
        // Binary search over [0, nbSamples]; startMs must be non-decreasing. With starts {0, 23,
        // 46} and ms = 30 it returns 2; past the last start it returns nbSamples.
        int lo = 0, hi = nbSamples;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (startMs[mid] < ms) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * Offset of the MP4 "ftyp" box, i.e. of its 4 size bytes — some files carry a few stray
     * bytes before it. -1 when no "ftyp" is found in the first 64 bytes.
     */
    static long findMp4Start(Path file) throws IOException {
        byte[] head = new byte[64];
        int n;
        try (InputStream in = Files.newInputStream(file)) {
            // A file shorter than 64 bytes yields fewer bytes; n bounds the scan.
            n = in.readNBytes(head, 0, head.length);
        }
        // ISO-8859-1 maps each byte to one char, so a string index equals a byte offset.
        String s = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        int ftyp = s.indexOf("ftyp");
        // A match before index 4 has no room for the 4 size bytes, so it counts as not found.
        return ftyp >= 4 ? ftyp - 4 : -1;
    }

    static String cleanTitle(String title, int index) {
        // Control characters and the byte-order mark are dropped; an empty or null title becomes
        // the 1-based "Chapter N".
        String t = title == null ? "" : title.replaceAll("[\\p{Cntrl}\uFEFF]", "").strip();
        return t.isEmpty() ? "Chapter " + (index + 1) : t;
    }

    /** Filesystem-safe version of a title, for a file name. */
    static String fileNamePart(String title) {
        // Path separators and characters some file systems reject are replaced by underscores.
        String s = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // Capped at 80 chars and stripped again, because the cut can end on a space.
        if (s.length() > 80) s = s.substring(0, 80).strip();
        return s.isEmpty() ? "chapter" : s;
    }

    static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
