/*
 * Builds a one-off statistics snapshot: compute walks every folder the database lists, sizes each
 * track on disk, and sorts its bytes into copied (under booksDir) or linked (anywhere else). Bytes
 * are also grouped per file store. Play sessions are summed into listening totals and
 * recent-window totals. After the folder loop it scans booksDir for orphaned entries, sizes the
 * database and log files in dataDir, and queries each store's capacity. All results land in the
 * public fields of a new instance, so a later change to the library needs a fresh compute call.
 */
package com.quadatix.bookplayer.stats;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.heatmaps.PlaySession;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** A read-only statistics snapshot of the library, computed on demand. */
public final class LibraryStats {

    /**
     * COPY when the folder's own path lies under booksDir; MIXED when it does not but at least one
     * track does; LINK otherwise.
     */
    public enum Storage { COPY, LINK, MIXED }

    /** One book, with the bytes of its copied and of its linked tracks. */
    public record Book(Folder folder, Storage storage, long copiedBytes, long linkedBytes,
                       int tracks, int missingTracks, long listenedMs, String location) {
        /**
         * Missing tracks are never sized, so they add nothing here.
         */
        public long bytes() { return copiedBytes + linkedBytes; }
    }

    /** Disk space per storage location touched: where the managed copies live, and each drive
     *  holding linked originals. */
    public record Drive(String name, Path example, long total, long usable,
                        long copiedBytes, long linkedBytes, boolean holdsAppFolder) {}

    public final List<Book> books = new ArrayList<>();
    public final List<Drive> drives = new ArrayList<>();
    /**
     * Counts every track, missing ones included; sorted by extension, with "" for names without a
     * dot.
     */
    public final Map<String, Integer> filesByExtension = new TreeMap<>();

    public long copiedBytes, linkedBytes;
    /** Files in the data folder whose names start with the database or log file name. */
    public long databaseBytes, logBytes;
    /** Content under books/ that no library entry references any more. */
    public long orphanBytes;
    public int tracks, missingTracks;
    public int booksFinished, booksStarted;
    public int sessions;
    public long totalDurationMs, listenedMs, listenedLast7DaysMs, listenedLast30DaysMs;
    public Book mostListened;
    public final Path dataDir, booksDir;

    private LibraryStats(Path dataDir, Path booksDir) {
        this.dataDir = dataDir;
        this.booksDir = booksDir;
    }

    /**
     * now is in the same epoch-millisecond scale as session end timestamps.
     */
    public static LibraryStats compute(Db db, Path dataDir, Path booksDir, long now) {
        LibraryStats s = new LibraryStats(dataDir, booksDir);
        Path books = booksDir.toAbsolutePath().normalize();
        // Content bytes per file store, with an example path for each store.
        Map<String, long[]> perStore = new LinkedHashMap<>();   // store → {copiedBytes, linkedBytes}
        Map<String, Path> storeExample = new LinkedHashMap<>();
        // Resolved before any track so the app store's example path is booksDir itself.
        String appStore = storeName(books, storeExample);
        List<String> usedFolders = new ArrayList<>();

        for (Folder f : db.getFolders()) {
            List<ZikFile> tracks = db.getZikFiles(f.id);
            long copied = 0, linked = 0;
            int missing = 0;
            for (ZikFile z : tracks) {
                // Path.startsWith compares whole name elements on normalized paths, so
                // /x/books2/a.mp3 is not under /x/books.
                Path p = Path.of(z.path).toAbsolutePath().normalize();
                String ext = extension(p);
                s.filesByExtension.merge(ext, 1, Integer::sum);
                long size;
                try {
                    size = Files.size(p);
                } catch (IOException e) {
                    // An absent or unreadable file still counts in tracks and filesByExtension but
                    // adds no bytes and no store.
                    missing++;
                    continue;
                }
                boolean isCopy = p.startsWith(books);
                if (isCopy) copied += size; else linked += size;
                // Copied tracks all go to the app store without a per-file lookup.
                String store = isCopy ? appStore : storeName(p, storeExample);
                long[] acc = perStore.computeIfAbsent(store, k -> new long[2]);
                acc[isCopy ? 0 : 1] += size;
            }
            if (f.localCopy != null) usedFolders.add(Path.of(f.localCopy).toAbsolutePath().normalize().toString());

            long listened = 0;
            for (PlaySession ps : db.getSessionsForFolder(f.id)) {
                // A session whose end precedes its start counts as zero.
                long d = Math.max(0, ps.timestampEnd - ps.timestampStart);
                listened += d;
                s.sessions++;
                // The 7-day cutoff is now minus 604,800,000 ms; a session ending exactly on the
                // cutoff is included.
                if (ps.timestampEnd >= now - 7 * 86_400_000L) s.listenedLast7DaysMs += d;
                if (ps.timestampEnd >= now - 30 * 86_400_000L) s.listenedLast30DaysMs += d;
            }

            boolean bookCopied = f.path != null && Path.of(f.path).toAbsolutePath().normalize().startsWith(books);
            // Classification follows the folder path, so a folder under books is COPY even if some
            // tracks are linked.
            Storage st = bookCopied ? Storage.COPY : (copied > 0 ? Storage.MIXED : Storage.LINK);
            String location = st == Storage.COPY && f.localCopy != null ? f.localCopy : f.path;
            Book b = new Book(f, st, copied, linked, tracks.size(), missing, listened, location);
            s.books.add(b);

            s.copiedBytes += copied;
            s.linkedBytes += linked;
            s.tracks += tracks.size();
            s.missingTracks += missing;
            s.totalDurationMs += f.duration;
            s.listenedMs += listened;
            if (f.finished) s.booksFinished++; else if (f.lLastAccess > 0) s.booksStarted++;
            // Only a book with some listening can become mostListened; on a tie the earlier folder
            // keeps it.
            if (s.mostListened == null || listened > s.mostListened.listenedMs()) {
                s.mostListened = listened > 0 ? b : s.mostListened;
            }
        }
        // Largest books first, by copied plus linked bytes.
        s.books.sort(Comparator.comparingLong(Book::bytes).reversed());

        // Orphans: the top-level entries under books/ that are neither a localCopy nor a parent of one.
        if (Files.isDirectory(books)) {
            try (Stream<Path> l = Files.list(books)) {
                for (Path p : l.toList()) {
                    String n = p.toAbsolutePath().normalize().toString();
                    // Appending the separator keeps an entry "ab" from matching a localCopy under
                    // "abc".
                    if (usedFolders.stream().noneMatch(u -> u.equals(n) || u.startsWith(n + File.separator))) {
                        s.orphanBytes += sizeOf(p);
                    }
                }
            } catch (IOException ignored) {}
        }

        // Every file starting with the database or log name counts.
        s.databaseBytes = sizeOfPrefix(dataDir, "bookplayer.db");
        s.logBytes = sizeOfPrefix(dataDir, "bookplayer.log");

        // The app folder's drive is listed even when nothing has been copied there.
        perStore.putIfAbsent(appStore, new long[2]);
        for (var e : perStore.entrySet()) {
            Path ex = storeExample.get(e.getKey());
            // Stays -1 when the store cannot be queried.
            long total = -1, usable = -1;
            try {
                FileStore fs = Files.getFileStore(existing(ex));
                total = fs.getTotalSpace();
                usable = fs.getUsableSpace();
            } catch (IOException | RuntimeException ignored) {}
            s.drives.add(new Drive(e.getKey(), ex, total, usable, e.getValue()[0], e.getValue()[1], e.getKey().equals(appStore)));
        }
        return s;
    }

    private static String storeName(Path p, Map<String, Path> examples) {
        String name;
        try {
            FileStore fs = Files.getFileStore(existing(p));
            name = fs.toString();
            // Falls back to the store's name when its string form is blank.
            if (name.isBlank()) name = fs.name();
        } catch (IOException | RuntimeException e) {
            Path root = p.getRoot();
            // Without a store, paths are grouped by their root, or "?" when they have none.
            name = root == null ? "?" : root.toString();
        }
        // The first path seen for a store becomes its example, which later drives the capacity
        // lookup.
        examples.putIfAbsent(name, p);
        return name;
    }

    /** Nearest existing ancestor (the volume root at worst): FileStore lookup needs a real path. */
    private static Path existing(Path p) {
        Path q = p.toAbsolutePath();
        while (q != null && !Files.exists(q)) q = q.getParent();
        // If no ancestor exists, the absolute path's root is returned, which may itself be null.
        return q == null ? p.toAbsolutePath().getRoot() : q;
    }

    private static long sizeOf(Path p) {
        try (Stream<Path> w = Files.walk(p)) {
            // A file that vanishes or cannot be read during the walk counts as zero bytes.
            return w.filter(Files::isRegularFile).mapToLong(file -> {
                try { return Files.size(file); } catch (IOException e) { return 0; }
            }).sum();
        } catch (IOException | UncheckedIOException e) { return 0; }
    }

    /** Size of the regular files named {@code <prefix>*} directly in {@code dir}. */
    private static long sizeOfPrefix(Path dir, String prefix) {
        long n = 0;
        try (Stream<Path> l = Files.list(dir)) {
            for (Path p : l.toList()) {
                // Only direct children are checked, so rotated names like a ".1" suffix count too.
                if (p.getFileName().toString().startsWith(prefix) && Files.isRegularFile(p)) n += Files.size(p);
            }
        } catch (IOException ignored) {}
        return n;
    }

    static String extension(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // For "Book.Part.MP3" this gives "mp3"; for ".m4b" it gives "m4b"; Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return dot >= 0 ? n.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
