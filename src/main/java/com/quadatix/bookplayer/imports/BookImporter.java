package com.quadatix.bookplayer.imports;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.imports.m4b.M4bSplitter;
import com.quadatix.bookplayer.utils.NaturalOrder;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Turns audio files, folders and zips into books of the library: recognises
 * what a source is ({@link #analyze}), then imports it by linking or copying
 * its files, splitting m4b files into chapters when asked, and registers the
 * book in the database.
 */
public class BookImporter {

    /** Audio files BookPlayer plays: MP3, MP4/M4A/M4B and PCM. */
    public static final Set<String> AUDIO_EXTENSIONS =
            Set.of("mp3", "m4a", "m4b", "wav", "aif", "aiff");

    /** Whether the book's files are copied into the library or used where they are. */
    public enum Storage {
        COPY,
        LINK
    }

    /** The user's choice for an import: storage, and whether m4b files are split into chapters. */
    public record Options(Storage storage, boolean splitM4b) {
        /**
         * Linked files with m4b split into chapters, as used by importFile and importFolder.
         */
        public static final Options DEFAULT = new Options(Storage.LINK, true);
    }

    /** Progress callback: a status text plus amount done / total (-1 = open-ended). */
    @FunctionalInterface
    public interface Progress {
        void step(String status, long bytesDone, long bytesTotal);
        /**
         * Does nothing by default, so a plain lambda never cancels.
         */
        default void checkCancelled() { }
    }

    private static final Progress SILENT = (s, d, t) -> { };

    private final Db db;
    private final Path booksDir;

    public BookImporter(Db db, Path booksDir) {
        this.db = db;
        this.booksDir = booksDir;
    }

    public Path booksDir() { return booksDir; }

    public static boolean isAudio(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A name without a dot is never audio; ".mp3" counts as mp3.
        return dot >= 0 && AUDIO_EXTENSIONS.contains(
                fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public static boolean isMp4Audio(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".m4b") || n.endsWith(".m4a");
    }

    public static boolean isZip(Path file) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    // ---- what was recognised, before importing ----

    /**
     * What an import source was recognised as. {@code paths} of a
     * {@link Candidate} holds the files for {@link Kind#FILES}, the source
     * file, folder or zip otherwise.
     */
    public enum Kind { ZIP, MP4, AUDIO, FOLDER, FILES, UNSUPPORTED }

    /**
     * {@code subBooks} are set when every audio file of a folder lies inside
     * one of its first-level sub-folders (no audio at the root);
     * {@code subBooksLikely} tells whether those sub-folders look like separate
     * books rather than parts of the same one.
     */
    public record Candidate(Kind kind, List<Path> paths, String name,
                            long bytes, int nbAudio, int nbMp4, long mp4Bytes,
                            String problem, List<Path> subBooks, boolean subBooksLikely) {
        Candidate(Kind kind, List<Path> paths, String name, long bytes,
                  int nbAudio, int nbMp4, long mp4Bytes, String problem) {
            this(kind, paths, name, bytes, nbAudio, nbMp4, mp4Bytes, problem, List.of(), false);
        }

        /** At least two sub-folders that could each be imported as a book. */
        public boolean canSplitIntoSubBooks() { return subBooks.size() >= 2; }

        public Path path() { return paths.get(0); }
        public boolean hasMp4() { return nbMp4 > 0; }

        /** Imports that must be kept as physical files whatever "copy" was chosen. */
        public boolean copyForced(boolean splitM4b) {
            // A zip cannot be played in place, and split chapters must be written somewhere. So
            // both need a book folder even when LINK is chosen.
            return kind == Kind.ZIP || (kind == Kind.MP4 && splitM4b);
        }

        /** Bytes actually written to the book folder for this choice. */
        public long bytesWritten(Options o) {
            // Example: a zip holding 300 MB of audio, of which 200 MB is m4b, writes 500 MB. The
            // m4b files are extracted first and then split, before being deleted.
            if (kind == Kind.ZIP) return bytes + mp4Bytes; // extracted, plus the split chapters
            boolean copy = o.storage() == Storage.COPY || copyForced(o.splitM4b());
            if (copy) return bytes;                     // copied as is
            // A linked folder or file only writes the chapters of its m4b files. With no splitting
            // nothing is written at all.
            return o.splitM4b() ? mp4Bytes : 0L;        // linked: only the written chapters
        }

        /** One-line description shown to the user (kind, files, size). */
        public String summary() {
            String size = formatBytes(bytes);
            return switch (kind) {
                case ZIP -> "Zip \u00b7 " + plural(nbAudio, "audio file")
                        + (nbMp4 > 0 ? " (" + nbMp4 + " M4B)" : "") + " \u00b7 " + size;
                case MP4 -> extension(path()).toUpperCase(Locale.ROOT) + " audiobook \u00b7 " + size;
                case AUDIO -> extension(path()).toUpperCase(Locale.ROOT) + " file \u00b7 " + size;
                case FOLDER -> "Folder \u00b7 " + plural(nbAudio, "audio file")
                        + (nbMp4 > 0 ? " (" + nbMp4 + " M4B)" : "") + " \u00b7 " + size;
                case FILES -> plural(nbAudio, "audio file") + " as one book \u00b7 " + size;
                case UNSUPPORTED -> problem;
            };
        }
    }

    /** Recognises what {@code p} is without importing it; problems give an UNSUPPORTED candidate. */
    public static Candidate analyze(Path p) {
        // A root path has no file name, so its full text is used.
        String fileName = p.getFileName() == null ? p.toString() : p.getFileName().toString();
        try {
            if (Files.isDirectory(p)) {
                long bytes = 0, mp4Bytes = 0;
                int nbMp4 = 0;
                List<Path> audio = listAudio(p);
                for (Path a : audio) {
                    long s = Files.size(a);
                    bytes += s;
                    if (isMp4Audio(a.getFileName().toString())) {
                        nbMp4++;
                        mp4Bytes += s;
                    }
                }
                if (audio.isEmpty()) {
                    String other = unsupportedAudioIn(p);
                    return unsupported(p, fileName, other != null ? other
                            : "No audio file in this folder (sub-folders included)");
                }
                List<Path> subs = subBooks(p, audio);
                return new Candidate(Kind.FOLDER, List.of(p), fileName, bytes, audio.size(),
                        nbMp4, mp4Bytes, null, subs,
                        subs.size() >= 2 && looksLikeSeparateBooks(subs));
            }
            if (!Files.isRegularFile(p)) {
                return unsupported(p, fileName, "Not found");
            }
            if (isZip(p)) {
                long bytes = 0, mp4Bytes = 0;
                int nb = 0, nbMp4 = 0;
                try (ZipFile zf = openZip(p)) {
                    Enumeration<? extends ZipEntry> en = zf.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        if (!isAudioEntry(e)) continue;
                        nb++;
                        // getSize() is -1 when the zip does not record the size. Such entries add
                        // nothing rather than lowering the total.
                        long s = Math.max(0, e.getSize());
                        bytes += s;
                        if (isMp4Audio(e.getName())) {
                            nbMp4++;
                            mp4Bytes += s;
                        }
                    }
                }
                if (nb == 0) {
                    return unsupported(p, stripExtension(fileName), "No audio file in this zip");
                }
                return new Candidate(Kind.ZIP, List.of(p), stripExtension(fileName),
                        bytes, nb, nbMp4, mp4Bytes, null);
            }
            if (!isAudio(fileName)) {
                return unsupported(p, fileName, "Not a zip nor an audio file BookPlayer plays ("
                        + String.join(", ", sortedExtensions()) + ")");
            }
            long size = Files.size(p);
            boolean mp4 = isMp4Audio(fileName);
            return new Candidate(mp4 ? Kind.MP4 : Kind.AUDIO, List.of(p), stripExtension(fileName),
                    size, 1, mp4 ? 1 : 0, mp4 ? size : 0, null);
        } catch (IOException e) {
            return unsupported(p, fileName, "Cannot read it: " + e.getMessage());
        }
    }

    /**
     * The first-level sub-folders of {@code dir} that hold audio, when every
     * audio file sits inside one of them. Empty as soon as an audio file lies
     * directly in {@code dir}.
     */
    static List<Path> subBooks(Path dir, List<Path> audio) {
        LinkedHashSet<Path> subs = new LinkedHashSet<>(); // keeps the order of the audio list
        for (Path a : audio) {
            Path rel = dir.relativize(a);
            // A relative path of a single name means the file sits directly in dir.
            if (rel.getNameCount() < 2) return List.of(); // the folder itself holds audio
            subs.add(dir.resolve(rel.getName(0)));
        }
        return List.copyOf(subs);
    }

    /**
     * Do these sub-folders look like separate books (worth asking the user),
     * rather than parts of a single one? Separate books carry a title of their
     * own after the common prefix, or only differ by a number after a titled
     * prefix; parts only differ by a number after a word like "CD", "Disc" or
     * "Part".
     */
    static boolean looksLikeSeparateBooks(List<Path> subs) {
        List<String> names = subs.stream().map(p -> p.getFileName().toString()).toList();
        // Case-insensitive common prefix of all names. The list must not be empty. Example: "Saga
        // 1 - The Stone" and "Saga 2 - The Chamber" share "Saga ", leaving "The" and "Stone" as
        // two words, so they count as titled.
        String prefix = names.get(0);
        for (String n : names) {
            int i = 0;
            while (i < prefix.length() && i < n.length()
                    && Character.toLowerCase(prefix.charAt(i)) == Character.toLowerCase(n.charAt(i))) i++;
            prefix = prefix.substring(0, i);
        }
        int titled = 0, numbered = 0;
        for (String n : names) {
            String rest = n.substring(prefix.length());
            long words = Arrays.stream(rest.split("[^\\p{L}]+"))
                    .filter(w -> w.length() >= 2).count(); // a real title has at least two words
            if (words >= 2) titled++;
            if (rest.matches("[\\d\\s._()\\[\\]-]+")) numbered++;
        }
        // A strict majority is needed: 2 titled of 3 is enough, 1 of 2 is not.
        if (titled * 2 > names.size()) return true;   // most carry their own title
        // Example: "CD 1" and "CD 2" end their prefix with "cd" and are parts of one book. "Dune
        // 1" and "Dune 2" have a titled prefix and count as separate books.
        if (numbered == names.size()) {
            // only numbers differ: separate books if the common prefix holds a
            // title and doesn't end with a part word
            String[] words = prefix.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
            String last = words.length == 0 ? "" : words[words.length - 1];
            boolean partWord = Set.of("cd", "disc", "disk", "disque", "part", "partie", "teil",
                    "side", "face", "tape", "cassette", "k", "chapter", "chapitre", "chap",
                    "track", "piste").contains(last);
            // no fixed vocabulary for the title (any language): it merely has
            // to exist before the number
            boolean hasTitle = Arrays.stream(words).anyMatch(w -> w.length() >= 3);
            return hasTitle && !partWord;
        }
        return false;
    }

    /** A recognisable audio format BookPlayer doesn't play yet, if the folder has any. */
    private static String unsupportedAudioIn(Path dir) {
        Map<String, Integer> other = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir, FileVisitOption.FOLLOW_LINKS)) {
            walk.filter(Files::isRegularFile).forEach(f -> {
                String ext = extension(f).toLowerCase(Locale.ROOT);
                if (Set.of("flac", "ogg", "oga", "opus", "wma", "aac", "ape", "wv").contains(ext)) {
                    other.merge(ext, 1, Integer::sum);
                }
            });
        } catch (IOException | UncheckedIOException e) {
            // A folder that cannot be walked gives null, and the caller shows the generic "no
            // audio" message.
            return null;
        }
        if (other.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        // TreeMap keeps the formats in alphabetical order, e.g. "2 FLAC, 1 OGG".
        other.forEach((ext, n) -> sb.append(sb.isEmpty() ? "" : ", ").append(n)
                .append(' ').append(ext.toUpperCase(Locale.ROOT)));
        return sb + " file(s): not supported yet. BookPlayer plays MP3, M4A/M4B, WAV and AIFF.";
    }

    /**
     * Treats a batch of dropped audio files as one single book, in natural
     * order (CD02 before CD10), named after their folder (or their first file).
     */
    public static Candidate analyzeAsOneBook(List<Path> files) {
        List<Path> sorted = new ArrayList<>(files);
        sorted.sort(Comparator.comparing(p -> p.getFileName().toString(), NaturalOrder.INSTANCE));
        long bytes = 0, mp4Bytes = 0;
        int nbMp4 = 0;
        for (Path f : sorted) {
            try {
                long s = Files.size(f);
                bytes += s;
                if (isMp4Audio(f.getFileName().toString())) {
                    nbMp4++;
                    mp4Bytes += s;
                }
            } catch (IOException e) {
                // One unreadable file makes the whole batch unsupported, named after that file.
                return unsupported(f, f.getFileName().toString(), "Cannot read it: " + e.getMessage());
            }
        }
        // The first file in natural order names the book. A bare file name has no parent, so the
        // name falls back to that file minus its extension.
        Path parent = sorted.get(0).getParent();
        String name = parent != null && parent.getFileName() != null
                ? parent.getFileName().toString()
                : stripExtension(sorted.get(0).getFileName().toString());
        return new Candidate(Kind.FILES, List.copyOf(sorted), name, bytes, sorted.size(),
                nbMp4, mp4Bytes, null);
    }

    private static Candidate unsupported(Path p, String name, String problem) {
        return new Candidate(Kind.UNSUPPORTED, List.of(p), name, 0, 0, 0, 0, problem);
    }

    // ---- import, once the user's choice is made ----

    public synchronized Result importBook(Candidate c, String name, Options o, Progress progress)
            throws ImportException, IOException {
        if (progress == null) progress = SILENT;
        // durations left over from a failed or cancelled import
        durations.clear();
        // A blank name falls back to the recognised name, and either is stripped.
        if (name == null || name.isBlank()) name = c.name();
        name = name.strip();
        boolean copy = o.storage() == Storage.COPY || c.copyForced(o.splitM4b());
        return switch (c.kind()) {
            case ZIP -> importZip(c.path(), name, o, progress);
            case MP4 -> importMp4(c.path(), name, copy, o, progress);
            case AUDIO -> importAudioFiles(List.of(c.path()), c.path(), name, copy, o, progress, "file");
            case FOLDER -> importFolder(c.path(), name, copy, o, progress);
            // A batch is based on the parent of its first file in natural order.
            case FILES -> importAudioFiles(c.paths(), c.path().getParent(), name, copy, o, progress, "files");
            case UNSUPPORTED -> throw new ImportException(c.problem());
        };
    }

    /**
     * What an import gave: the book row, and whether it was created just now
     * or already existed.
     */
    public record Result(Folder folder, boolean created) { }

    // ---- import a file, folder, or zip ----

    /**
     * Imports a supported audio file or a zip with the default options: files
     * linked, m4b split into chapters.
     *
     * @return the book row, created now or already present
     */
    public Result importFile(Path file, Progress progress) throws ImportException, IOException {
        Candidate c = analyze(file);
        if (c.kind() == Kind.UNSUPPORTED) {
            // A file with an unknown extension gets a short message. A known kind that failed
            // keeps the analysis problem.
            throw new ImportException(!isZip(file) && !isAudio(file.getFileName().toString())
                    ? "Not a zip nor a supported audio file: " + file.getFileName()
                    : c.problem());
        }
        return importBook(c, null, Options.DEFAULT, progress);
    }

    public Result importFolder(Path dir, Progress progress) throws ImportException, IOException {
        Candidate c = analyze(dir);
        if (c.kind() == Kind.UNSUPPORTED) {
            throw new ImportException("No audio file found in " + dir.getFileName());
        }
        return importBook(c, null, Options.DEFAULT, progress);
    }

    public Result importZip(Path zip, Progress progress) throws ImportException, IOException {
        return importFile(zip, progress);
    }

    // ---- the m4b case ----

    /**
     * Links an m4b/m4a file as it is, or writes its chapters (or a rewritten
     * copy) into a new book folder.
     */
    private Result importMp4(Path file, String name, boolean copy, Options o, Progress progress)
            throws ImportException, IOException {
        // An earlier copy is reused only while its local folder still exists; otherwise a new book
        // folder is written.
        Folder existing = db.findFolderByOriginalFile(file.toString());
        if (existing != null && existing.localCopy != null
                && Files.isDirectory(Path.of(existing.localCopy))) {
            return new Result(existing, false); // this m4b already is a book
        }
        if (!copy) {
            existing = db.findFolderByPath(file.toString());
            if (existing != null) return new Result(existing, false);
            // linked: the file is played as it is
            return new Result(register(name, file, List.of(file), null, null, null, null), true);
        }
        Path target = freeDirectory(sanitize(name)); // the split target is the future book folder
        try {
            Map<Path, String> titles = new HashMap<>();
            List<Path> chapters = splitMp4(file, target, o.splitM4b(), titles, progress);
            return new Result(register(name, target, chapters, titles, "m4b", file.toString(), target), true);
        } catch (IOException | ImportException | RuntimeException e) {
            deleteRecursively(target);
            throw e;
        }
    }

    /**
     * Imports one or more audio files as a single book. Linked books of
     * several files point at {@code base}, a single linked file at itself.
     */
    private Result importAudioFiles(List<Path> files, Path base, String name, boolean copy, Options o,
                                    Progress progress, String type) throws ImportException, IOException {
        // A linked single file is matched by its own path. Several linked files are matched by
        // their original file, which is the first one.
        if (!copy && files.size() == 1) {
            Folder existing = db.findFolderByPath(files.get(0).toString());
            if (existing != null) return new Result(existing, false);
        }
        String original = files.get(0).toString();
        if (copy) {
            Folder existing = db.findFolderByOriginalFile(original);
            // Only a copied single file is matched to an existing book, while its copy is still
            // there. A copied batch of several files always gives a new book.
            if (existing != null && "file".equals(type) && existing.localCopy != null
                    && Files.isDirectory(Path.of(existing.localCopy))) {
                return new Result(existing, false);
            }
        }
        // A folder is needed for copying, and also for writing the chapters of a linked m4b.
        Path target = (copy || files.stream().anyMatch(p ->
                isMp4Audio(p.getFileName().toString()) && o.splitM4b()))
                ? freeDirectory(sanitize(name)) : null;
        try {
            List<Path> tracks = files;
            if (copy) {
                tracks = copyFiles(files, base, target, progress);
            }
            Map<Path, String> titles = new HashMap<>();
            // Paths are made relative to the folder the tracks now live in: the copy for COPY, the
            // original base for LINK.
            Path work = copy ? target : base;
            // deleteSource follows copy, so only m4b files copied into the book folder are deleted
            // after splitting; linked originals are never deleted.
            tracks = expandMp4(tracks, work, target, titles, o.splitM4b(), progress, copy);
            Path bookPath = copy ? target
                    : (files.size() == 1 ? files.get(0) : base);
            return new Result(register(name, bookPath, tracks, titles,
                    copy ? type : (files.size() > 1 ? "files" : null),
                    // a single linked file is already the book's path
                    !copy && files.size() <= 1 ? null : original,
                    target), true);
        } catch (IOException | ImportException | RuntimeException e) {
            // a cancelled or failed import leaves nothing behind
            if (target != null) deleteRecursively(target);
            throw e;
        }
    }

    /**
     * Imports a folder of audio files (sub-folders included) as one book.
     * No audio file at all is an error.
     */
    private Result importFolder(Path dir, String name, boolean copy, Options o, Progress progress)
            throws ImportException, IOException {
        progress.step("Looking for audio files\u2026", -1, -1);
        if (!copy) {
            Folder existing = db.findFolderByPath(dir.toString());
            if (existing != null) return new Result(existing, false);
        } else {
            Folder existing = db.findFolderByOriginalFile(dir.toString());
            if (existing != null && existing.localCopy != null
                    && Files.isDirectory(Path.of(existing.localCopy))) {
                return new Result(existing, false);
            }
        }

        List<Path> audio = listAudio(dir);
        if (audio.isEmpty()) throw new ImportException("No audio file found in " + dir.getFileName());
        boolean hasMp4 = audio.stream().anyMatch(p -> isMp4Audio(p.getFileName().toString()));
        // Linked with nothing to split: no book folder is created, and the files are registered
        // where they are.
        if (!copy && (!hasMp4 || !o.splitM4b())) {
            return new Result(register(name, dir, audio, null, null, null, null), true); // linked as is
        }

        Path target = freeDirectory(sanitize(name));
        try {
            List<Path> tracks = audio;
            if (copy) {
                tracks = copyFiles(audio, dir, target, progress);
            }
            Map<Path, String> titles = new HashMap<>();
            tracks = expandMp4(tracks, copy ? target : dir, target, titles, o.splitM4b(), progress, copy);
            return new Result(register(name, copy ? target : dir, tracks, titles,
                    copy ? "folder" : null, copy ? dir.toString() : null, target), true);
        } catch (IOException | ImportException | RuntimeException e) {
            deleteRecursively(target);
            throw e;
        }
    }

    private Result importZip(Path zip, String bookName, Options o, Progress progress)
            throws ImportException, IOException {
        Folder existing = db.findFolderByOriginalFile(zip.toString());
        // A zip book lives in its extracted folder, so it is reused only while that folder still
        // exists.
        if (existing != null && Files.isDirectory(Path.of(existing.path))) {
            return new Result(existing, false); // this zip already is a book
        }

        Path target = freeDirectory(sanitize(bookName));
        try {
            // UTF-8 names first, then IBM437 (CP437) for zips whose names are not UTF-8
            int extracted;
            try {
                extracted = extract(zip, target, StandardCharsets.UTF_8, progress);
            } catch (IllegalArgumentException | ZipException e) {
                LoggerStaticHelper.myLogW("Zip names are not UTF-8, retrying with IBM437: " + e.getMessage());
                // Entries extracted before the failing name would otherwise stay in the target
                // next to their re-extracted copies under IBM437 names.
                deleteRecursively(target);
                extracted = extract(zip, target, Charset.forName("IBM437"), progress);
            }
            if (extracted == 0) throw new ImportException("No audio file found in " + zip.getFileName());

            Map<Path, String> titles = new HashMap<>();
            List<Path> tracks = expandMp4(listAudio(target), target, target, titles,
                    o.splitM4b(), progress, true); // the extracted m4b files are dropped once split
            return new Result(register(bookName, target, tracks, titles, "zip", zip.toString(), target), true);
        } catch (ImportException | IOException | RuntimeException e) {
            deleteRecursively(target); // a cancelled or broken import leaves nothing behind
            throw e;
        }
    }

    // ---- long m4b: chapters become tracks ----

    // Durations found while splitting, keyed by the written file's path, until
    // register() stores them. Cleared at the beginning of each import.
    private final Map<Path, Long> durations = new HashMap<>();

    /**
     * Splits {@code file} into {@code target} with {@link M4bSplitter}, by
     * chapters or as one rewritten file, and records each written file's title
     * and duration. The original file is left alone.
     */
    private List<Path> splitMp4(Path file, Path target, boolean byChapters, Map<Path, String> titles, Progress progress)
            throws ImportException {
        String label = file.getFileName().toString();
        progress.step("Reading the chapters of " + label + "\u2026", -1, -1);
        progress.checkCancelled();
        try {
            M4bSplitter.Result r = M4bSplitter.split(file, target, byChapters,
                    (done, total) -> {
                        // Any RuntimeException thrown by checkCancelled leaves the split and
                        // reaches the callers' catch blocks, which delete the book folder.
                        progress.checkCancelled();
                        progress.step((byChapters ? "Cutting chapters of " : "Rewriting ") + label,
                                done, total);
                    });
            // The files, titles and durations of the result are read by the same index.
            for (int i = 0; i < r.files().size(); i++) {
                titles.put(r.files().get(i), r.titles().get(i));
                durations.put(r.files().get(i), r.durationsMs().get(i));
            }
            return r.files();
        } catch (IOException e) {
            LoggerStaticHelper.myLogEE(e, "M4B not readable: " + file);
            throw new ImportException("Cannot read " + label + ": " + e.getMessage());
        }
    }

    /**
     * Replaces each m4b/m4a of {@code audio} by the files {@link #splitMp4}
     * writes under {@code bookFolder}; other files are kept as they are. With
     * {@code deleteSource}, each m4b is deleted once split. Nothing changes
     * when neither splitting nor deleting.
     */
    private List<Path> expandMp4(List<Path> audio, Path root, Path bookFolder,
                                 Map<Path, String> titles, boolean splitM4b, Progress progress,
                                 boolean deleteSource)
            throws ImportException, IOException {
        // With neither splitting nor deleting, every path, m4b included, is returned unchanged.
        if (!splitM4b && !deleteSource) return audio;
        // a mono-book zip must not gain one extra folder level when splitting
        long nbMp4 = audio.stream().filter(p -> isMp4Audio(p.getFileName().toString())).count();
        List<Path> out = new ArrayList<>();
        for (Path p : audio) {
            if (!isMp4Audio(p.getFileName().toString())) {
                out.add(p);
                continue;
            }
            Path rel = root.relativize(p);
            // Only a single m4b at the root writes its chapters straight into the book folder.
            // Otherwise each m4b gets its own sub-folder named from its relative path, e.g.
            // "CD1/book.m4b" gives "CD1_book".
            Path target = nbMp4 == 1 && rel.getParent() == null
                    ? bookFolder // mono book: the tracks go straight into the book folder
                    : bookFolder.resolve(sanitize(stripExtension(rel.toString()
                            .replace('\\', '/').replace('/', '_'))));
            out.addAll(splitMp4(p, target, splitM4b, titles, progress));
            if (deleteSource) Files.deleteIfExists(p);
        }
        return out;
    }

    // ---- copy (file management) ----

    private List<Path> copyFiles(List<Path> files, Path base, Path target, Progress progress) throws IOException {
        long total = 0;
        for (Path f : files) total += Files.size(f);
        // Arrays let the lambdas below update counters that must stay effectively final.
        long[] done = {0};
        List<Path> out = new ArrayList<>();
        Files.createDirectories(target);
        int i = 0;
        for (Path f : files) {
            i++;
            Path rel = base != null && f.startsWith(base) && !f.equals(base)
                    ? base.relativize(f) : f.getFileName();
            // A relative path that normalizes outside the target falls back to the bare file name.
            // A single AUDIO file is its own base, so it also lands as just its file name.
            Path dest = target.resolve(rel.toString()).normalize();
            if (!dest.startsWith(target)) dest = target.resolve(f.getFileName().toString());
            Files.createDirectories(dest.getParent());
            String name = files.size() == 1 ? "Copying " + f.getFileName() : "Copying file " + i + " of " + files.size();
            long t = total;
            try (InputStream in = Files.newInputStream(f)) {
                copyStream(in, dest, n -> {
                    done[0] += n;
                    progress.step(name, done[0], t);
                }, progress);
            }
            out.add(dest);
        }
        return out;
    }

    /** Receives the number of bytes of each chunk written by {@link #copyStream}. */
    @FunctionalInterface
    private interface Counter { void add(long n); }

    private static void copyStream(InputStream in, Path dest, Counter counter, Progress progress)
            throws IOException {
        byte[] buf = new byte[1 << 20]; // per copy: no shared buffer between the background tasks
        try (OutputStream out = Files.newOutputStream(dest)) {
            int n;
            // read returns -1 at the end of the stream, and 0 never occurs with a non-empty
            // buffer.
            while ((n = in.read(buf)) > 0) {
                progress.checkCancelled(); // a cancelled multi-gigabyte copy stops here
                out.write(buf, 0, n);
                counter.add(n);
            }
        }
    }

    // ---- zip extraction ----

    private static boolean isAudioEntry(ZipEntry e) {
        // Zip entry names use '/' as separator whatever the platform.
        String baseName = e.getName().substring(e.getName().lastIndexOf('/') + 1);
        return !e.isDirectory() && isAudio(baseName)
                && !baseName.startsWith("._")        // macOS resource forks
                && !e.getName().startsWith("__MACOSX/"); // macOS archive metadata
    }

    /**
     * Opens a zip with UTF-8 names, falling back to IBM437 when a name is not
     * UTF-8. Walking the entries forces the decoding instead of keeping it lazy.
     */
    private static ZipFile openZip(Path zip) throws IOException {
        ZipFile zf = null;
        try {
            zf = new ZipFile(zip.toFile(), StandardCharsets.UTF_8);
            // Every name is decoded here, so a name that is not valid UTF-8 fails inside this try
            // and the IBM437 fallback is used, rather than failing later while the caller walks
            // the entries.
            zf.stream().count();
            return zf;
        } catch (IllegalArgumentException | ZipException e) {
            if (zf != null) zf.close(); // the UTF-8 handle is let go before the IBM437 one opens
            return new ZipFile(zip.toFile(), Charset.forName("IBM437"));
        }
    }

    /**
     * Extracts the audio entries of {@code zip} into {@code root}, keeping
     * their paths, skipping macOS metadata and refusing paths escaping it (zip
     * traversal). File contents are streamed in 1 MB chunks: never a whole
     * multi-gigabyte track in memory.
     *
     * @return how many files were extracted
     */
    private int extract(Path zip, Path root, Charset charset, Progress progress) throws IOException {
        String zipName = zip.getFileName().toString();
        try (ZipFile zf = new ZipFile(zip.toFile(), charset)) {
            List<ZipEntry> audio = new ArrayList<>();
            long total = 0;
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                if (isAudioEntry(e)) {
                    audio.add(e);
                    total += Math.max(0, e.getSize());
                }
            }
            Files.createDirectories(root);
            int done = 0;
            long[] bytes = {0};
            long t = total;
            for (ZipEntry e : audio) {
                // An entry such as "../x.mp3" normalizes to a path outside root and is skipped. It
                // is not counted in the returned number, so a zip whose audio entries all escape
                // returns 0.
                Path out = root.resolve(e.getName()).normalize();
                if (!out.startsWith(root)) {
                    LoggerStaticHelper.myLogW("Zip entry skipped, it points outside the book folder: " + e.getName());
                    continue;
                }
                Files.createDirectories(out.getParent());
                String name = "Extracting file " + (done + 1) + " of " + audio.size();
                try (InputStream in = zf.getInputStream(e)) {
                    copyStream(in, out, n -> {
                        bytes[0] += n;
                        progress.step(name, bytes[0], t);
                    }, progress);
                }
                done++;
            }
            return done;
        }
    }

    // ---- creation of the book in DB ----

    /**
     * Adds the book row and one {@code zikfile} row per track inside a single
     * transaction. Durations are in milliseconds; {@code folder.duration}
     * stays 0 unless every track's duration is known.
     */
    private Folder register(String name, Path path, List<Path> audio, Map<Path, String> titles,
                            String originalType, String originalFile, Path localCopy) throws IOException {
        long now = System.currentTimeMillis();
        boolean fromZip = "zip".equals(originalType);

        Folder f = new Folder();
        f.name = name;
        f.path = path.toString();
        f.iszipfile = fromZip;
        f.originalType = originalType;
        f.originalFile = originalFile;
        // only kept when that folder really exists
        f.localCopy = localCopy != null && Files.isDirectory(localCopy) ? localCopy.toString() : null;
        f.nbZikFile = audio.size();
        double total = 0;
        for (Path p : audio) {
            Long d = durations.get(p);
            // One unknown or zero duration makes the whole book's total 0. For example, 3 tracks
            // with 10, 20 and no duration give 0, not 30.
            if (d == null || d <= 0) { total = 0; break; }
            total += d;
        }
        f.duration = total;
        f.date_added = now;

        List<ZikFile> tracks = new ArrayList<>();
        int order = 0;
        for (Path p : audio) {
            ZikFile z = new ZikFile();
            z.name = p.getFileName().toString();
            String title = titles == null ? null : titles.get(p);
            z.displayName = title != null ? title : stripExtension(z.name);
            z.path = p.toString();
            z.folderName = p.getParent() != null && p.getParent().getFileName() != null
                    ? p.getParent().getFileName().toString() : "";
            z.size = Files.size(p);
            // This loop must run after the total is computed above. Removing each entry drains the
            // map of the tracks just registered.
            Long known = durations.remove(p);
            if (known != null && known > 0) z.duration = known; // otherwise the duration stays unknown
            z.iszipfile = fromZip;
            // Track order is the order of the given list, i.e. natural order for folders and
            // batches.
            z.zeorder = order++;
            z.date_added = now;
            tracks.add(z);
        }

        // f.id is read only after insertFolder, inside the same transaction as the track rows.
        db.inTransaction(() -> {
            db.insertFolder(f);
            for (ZikFile z : tracks) {
                z.idFolder = f.id;
                db.insertZikFile(z);
            }
        });
        LoggerStaticHelper.myLogI("Book added: " + name + " (" + tracks.size() + " tracks) from " + path
                + (localCopy != null ? ", files in " + localCopy : ""));
        return f;
    }

    // ---- helpers ----

    /**
     * All playable audio files under {@code dir} (sub-folders included),
     * sorted by their relative path in natural order.
     */
    static List<Path> listAudio(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir, FileVisitOption.FOLLOW_LINKS)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> isAudio(p.getFileName().toString()))
                    .filter(p -> !p.getFileName().toString().startsWith("._")) // macOS resource forks
                    .sorted(Comparator.comparing(
                            p -> dir.relativize(p).toString().replace('\\', '/'),
                            NaturalOrder.INSTANCE))
                    .toList();
        } catch (UncheckedIOException e) {
            throw e.getCause(); // e.g. an unreadable sub-folder or a link looping back
        }
    }

    /**
     * The first free {@code name} / {@code name (2)} / {@code name (3)}…
     * directory under the books root, so an existing folder is never reused.
     */
    private Path freeDirectory(String name) {
        Path p = booksDir.resolve(name);
        // Example: "Book" is taken, so "Book (2)" is tried, then "Book (3)".
        for (int i = 2; Files.exists(p); i++) {
            p = booksDir.resolve(name + " (" + i + ")");
        }
        return p;
    }

    /** A safe single folder name: forbidden characters replaced by "_", trailing dots removed. */
    static String sanitize(String name) {
        // Example: "A/B: C?" becomes "A_B_ C_", and "Vol." becomes "Vol". A name with nothing left
        // becomes "book".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? "book" : s;
    }

    static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name starting with a dot whole; "a.b.mp3" gives "a.b".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    static String extension(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot >= 0 ? n.substring(dot + 1) : "";
    }

    private static List<String> sortedExtensions() {
        return AUDIO_EXTENSIONS.stream().sorted().toList();
    }

    private static String plural(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    /** Human-readable size: B, KB, MB, or GB with one decimal. */
    public static String formatBytes(long b) {
        if (b < 1024) return b + " B";
        // Rounded to whole units: 1536 bytes gives "2 KB".
        if (b < 1024 * 1024) return Math.round(b / 1024.0) + " KB";
        if (b < 1024L * 1024 * 1024) return Math.round(b / (1024.0 * 1024)) + " MB";
        // Locale.ROOT always writes a '.' decimal point: 1.5 GiB gives "1.5 GB".
        return String.format(Locale.ROOT, "%.1f GB", b / (1024.0 * 1024 * 1024));
    }

    public static void deleteRecursively(Path dir) {
        // Null or already gone is a no-op, which lets the catch blocks call this unconditionally.
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts every child before its parent, so directories are empty when
            // deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    LoggerStaticHelper.myLogW("Cannot delete " + p + ": " + e.getMessage());
                }
            });
        } catch (IOException e) {
            LoggerStaticHelper.myLogW("Cannot delete " + dir + ": " + e.getMessage());
        }
    }

    /** Reason why an import cannot proceed, displayed to the user. */
    public static class ImportException extends Exception {
        public ImportException(String message) { super(message); }
    }
}
