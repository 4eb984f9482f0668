package com.quadatix.bookplayer.covers;

import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds a book's cover art from the files already recorded for it: first an image in the book's
 * folders, then a cover embedded in the book's file or its first few tracks, then a
 * distinctively-named image in the series folder above, and last an image inside a zipped book.
 */
public final class CoverFinder {
  static final Set<String> IMAGE_EXTENSIONS = Set.of("jpg", "jpeg", "png");
  // file names that usually mean "the cover", best first
  private static final List<String> PREFERRED =
      List.of("cover", "folder", "front", "albumartlarge", "albumart", "thumb");
  // largest image read into memory
  private static final int MAX_IMAGE = 20_971_520;
  /**
   * Only this many leading tracks are opened for an embedded cover, in both find and findAll.
   */
  private static final int TRACKS_TRIED = 3;
  // most candidates findAll returns
  private static final int MAX_FOUND = 24;

  private CoverFinder() {
  }

  /** Best cover for the book, or null when nothing looks right. */
  public static byte[] find(Folder f, List<ZikFile> tracks) {
    // A stored path that isn't valid makes Path.of throw InvalidPathException, a RuntimeException
    // that ends in no cover.
    try {
      List<Path> dirs = new ArrayList<>();
      if (f.path != null) {
        Path p = Path.of(f.path);
        // A single-file book's path names the file, so its folder is searched instead.
        dirs.add(Files.isDirectory(p) ? p : p.getParent());
      }
      if (f.originalFile != null) {
        Path o = Path.of(f.originalFile);
        dirs.add(Files.isDirectory(o) ? o : o.getParent());
      }
      if (!tracks.isEmpty()) {
        dirs.add(Path.of(tracks.get(0).path).getParent());
      }
      // distinct keeps first-seen order, so the book's own folder is tried before the original's
      // and the first track's. A path with no parent drops out here.
      for (Path d : dirs.stream().filter(Objects::nonNull).distinct().toList()) {
        // the folder holding the book's original file may hold other books too
        boolean shared =
            f.originalFile != null
                && !Files.isDirectory(Path.of(f.originalFile))
                && d.equals(Path.of(f.originalFile).getParent());
        // A shared folder yields only an image named like the book. Here the folder counts as
        // shared whether or not it holds audio.
        Path img = bestImage(d, f.name, shared);
        byte[] b = img == null ? null : read(img);
        if (b != null) {
          return b;
        }
      }
      // a book that was bundled into a single m4b or m4a has the cover inside the file
      if (f.originalFile != null
          && f.originalFile.toLowerCase(Locale.ROOT).matches(".*\\.(m4b|m4a)")) {
        byte[] b = mp4Cover(Path.of(f.originalFile));
        if (b != null) {
          return b;
        }
      }
      // the first few tracks may carry an embedded cover
      for (int i = 0; i < Math.min(TRACKS_TRIED, tracks.size()); i++) {
        Path t = Path.of(tracks.get(i).path);
        String n = t.getFileName().toString().toLowerCase(Locale.ROOT);
        byte[] b =
            n.endsWith(".mp3")
                ? id3Cover(t)
                : n.endsWith(".m4a") || n.endsWith(".m4b") ? mp4Cover(t) : null;
        if (b != null) {
          return b;
        }
      }
      // the last resort, and the only one that can reach up a level: a distinctively-named
      // image in the series folder. A series folder holds more than one book, so the image has
      // to say which one it is.
      for (Path d : dirs) {
        if (!seriesParentAllowed(f, d)) {
          continue;
        }
        // This is never null here, because seriesParentAllowed rejects a folder with no parent.
        Path img = seriesImage(d.getParent(), f.name);
        byte[] b = img == null ? null : read(img);
        if (b != null) {
          return b;
        }
      }
      // a book shipped as a single zip archive keeps its cover inside it too
      if ("zip".equals(f.originalType)
          && f.originalFile != null
          && Files.isRegularFile(Path.of(f.originalFile))) {
        // The zip's result is final, null included.
        return zipCover(Path.of(f.originalFile), f.name);
      }
      return null;
    } catch (IOException | RuntimeException e) {
      // covers are best-effort
      LoggerStaticHelper.myLogW("Cover of " + f.name + " not read: " + e);
      return null;
    }
  }

  public record Found(String source, byte[] bytes) {}

  /**
   * Every image that could plausibly be the cover, for letting a human choose. Unlike {@link
   * #find} this may reach further - any image in the book's own folders, and whatever is embedded
   * in the first few tracks - because the user is the one checking they're not the wrong book.
   * An unreadable source ends the search, keeping what was found so far.
   */
  public static List<Found> findAll(Folder f, List<ZikFile> tracks) {
    List<Found> out = new ArrayList<>();
    Set<Integer> seen = new HashSet<>();
    // the cover that a scan would actually apply, so the matching tile can be labelled
    byte[] guess = find(f, tracks);
    // A one-element array, because the lambda can only capture effectively final locals.
    String[] guessName = {null};
    BiConsumer<String, byte[]> add =
        (source, bytes) -> {
          if (bytes == null || !looksLikeImage(bytes)) {
            return;
          }
          // This runs before the size cap and the duplicate test, so the matching source is named
          // even when its copy is dropped as a repeat of the best guess.
          if (guess != null && guessName[0] == null && !source.equals("Best guess") && Arrays.equals(
              bytes, guess)) {
            guessName[0] = source;
          }
          // content-deduplicated, so a cover copied into three folders appears once
          if (out.size() < MAX_FOUND && seen.add(Arrays.hashCode(bytes))) {
            out.add(new Found(source, bytes));
          }
        };
    // the scan's own pick leads the list as a candidate of its own
    add.accept("Best guess", guess);
    try {
      List<Path> dirs = new ArrayList<>();
      if (f.path != null) {
        Path p = Path.of(f.path);
        dirs.add(Files.isDirectory(p) ? p : p.getParent());
      }
      for (ZikFile z : tracks) {
        Path parent = Path.of(z.path).getParent();
        // At most six folders are searched, counting the book's own one.
        if (parent != null && !dirs.contains(parent) && dirs.size() < 6) {
          dirs.add(parent);
        }
      }
      // the series folder too, when it may be searched; every image there is offered, while
      // find() still demands a distinctive name
      List<Path> withParents = new ArrayList<>(dirs);
      for (Path d : dirs) {
        if (d != null && seriesParentAllowed(f, d) && !withParents.contains(d.getParent())) {
          withParents.add(d.getParent());
        }
      }
      for (Path d : withParents) {
        if (d == null || !Files.isDirectory(d)) {
          continue;
        }
        // a folder holding the book's file next to other audio is shared with other books; its
        // images are offered only if one of them is named like this book
        boolean shared =
            f.originalFile != null
                && !Files.isDirectory(Path.of(f.originalFile))
                && d.equals(Path.of(f.originalFile).getParent())
                && hasAudio(d);
        try (Stream<Path> stream = Files.list(d)) {
          for (Path img :
              stream
                  .filter(file -> isImage(file) && Files.isRegularFile(file))
                  .sorted()
                  .toList()) {
            // The test is on the folder, not on img. Once any image there is named like the book,
            // every image in the folder is offered.
            if (shared && bestImage(d, f.name, true) == null) {
              continue;
            }
            add.accept(img.getFileName().toString(), read(img));
          }
        }
      }
      // the cover embedded in a single-file m4b or m4a book
      if (f.originalFile != null
          && f.originalFile.toLowerCase(Locale.ROOT).matches(".*\\.(m4b|m4a)")) {
        add.accept("Inside " + Path.of(f.originalFile).getFileName(), mp4Cover(Path.of(f.originalFile)));
      }
      for (int i = 0; i < Math.min(TRACKS_TRIED, tracks.size()); i++) {
        Path t = Path.of(tracks.get(i).path);
        String n = t.getFileName().toString().toLowerCase(Locale.ROOT);
        byte[] b =
            n.endsWith(".mp3")
                ? id3Cover(t)
                : n.endsWith(".m4a") || n.endsWith(".m4b") ? mp4Cover(t) : null;
        add.accept("Inside " + t.getFileName(), b);
      }
      // a book shipped as a zip archive keeps its covers inside it
      if ("zip".equals(f.originalType)
          && f.originalFile != null
          && Files.isRegularFile(Path.of(f.originalFile))) {
        // Latin-1 maps every byte to a character, so entry names in any encoding decode without
        // error. Only ASCII parts such as "__MACOSX/" and extensions compare reliably.
        try (ZipFile zf = new ZipFile(Path.of(f.originalFile).toFile(), StandardCharsets.ISO_8859_1)) {
          Enumeration<? extends ZipEntry> en = zf.entries();
          while (en.hasMoreElements()) {
            ZipEntry e = en.nextElement();
            String base = e.getName().substring(e.getName().lastIndexOf('/') + 1);
            if (e.isDirectory()
                || base.isEmpty()
                || e.getName().startsWith("__MACOSX/")
                || !isImage(Path.of(base))
                || e.getSize() > MAX_IMAGE) {
              continue;
            }
            try (InputStream in = zf.getInputStream(e)) {
              // getSize() is -1 when the archive doesn't record a size, which passes the size
              // test. readNBytes still stops at MAX_IMAGE.
              add.accept(base + " (in the zip)", in.readNBytes(MAX_IMAGE));
            }
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      // keep whatever was found before the failure
      LoggerStaticHelper.myLogW("Covers of " + f.name + " not all read: " + e);
    }
    // name the source of the best guess when another candidate matched it
    if (guess != null && guessName[0] != null && !guessName[0].equals("Best guess") && !out.isEmpty()) {
      out.set(0, new Found(guessName[0] + " · best guess", out.get(0).bytes()));
    }
    return out;
  }

  /**
   * whether the parent folder may be searched for the book's cover: it must sit above the book's
   * folder and must not itself be music, which is what tells a series collection apart from an
   * artist folder.
   */
  static boolean seriesParentAllowed(Folder f, Path d) {
    if (d == null || d.getParent() == null) {
      return false;
    }
    // nothing above a local copy is searched
    if (f.localCopy != null && d.startsWith(Path.of(f.localCopy))) {
      return false;
    }
    // nor above the folder holding the book's original file
    if (f.originalFile != null
        && !Files.isDirectory(Path.of(f.originalFile))
        && d.equals(Path.of(f.originalFile).getParent())) {
      return false;
    }
    // nor above the folder holding the book's file
    if (f.path != null && Files.isRegularFile(Path.of(f.path)) && d.equals(Path.of(f.path).getParent())) {
      return false;
    }
    // An unreadable parent counts as holding audio, so it is not searched.
    return !hasAudio(d.getParent());
  }

  /**
   * the series-folder image that may safely be applied: only one whose name ties it to a cover,
   * the book or the series.
   */
  static Path seriesImage(Path dir, String bookName) throws IOException {
    // Only the top pick is tested. A lower-ranked image named like the book is never looked at.
    Path img = bestImage(dir, bookName, false);
    if (img == null) {
      return null;
    }
    String base = simplify(stripExtension(img.getFileName().toString()));
    String book = simplify(bookName);
    // For example, a series folder "Disc World" simplifies to "discworld". Then "disc.jpg" passes
    // as part of the series name (4 characters), but "dis.jpg" does not.
    String series = dir.getFileName() == null ? "" : simplify(dir.getFileName().toString());
    // the image has to be named like a cover, like the book, or like the series
    boolean says =
        PREFERRED.stream().anyMatch(base::startsWith)
            || (!book.isEmpty() && (base.contains(book) || (book.contains(base) && base.length() >= 6)))
            || (!series.isEmpty() && (base.contains(series) || (series.contains(base)
                && base.length() >= 4)));
    return says ? img : null;
  }

  /** the best image directly inside the folder, or null when it holds none worth using. */
  static Path bestImage(Path dir, String bookName, boolean onlyNamedLikeBook) throws IOException {
    if (dir == null || !Files.isDirectory(dir)) {
      return null;
    }
    List<Path> images;
    try (Stream<Path> stream = Files.list(dir)) {
      images = stream.filter(p -> isImage(p) && Files.isRegularFile(p)).toList();
    }
    return pick(
        images.stream().map(p -> new Named(p.getFileName().toString(), p, sizeOf(p))).toList(),
        bookName,
        onlyNamedLikeBook);
  }

  /** an image file as seen without opening it. */
  record Named(String name, Path path, long size) {}

  /** the image most likely to be the cover, given each file's name and size. */
  static Path pick(List<Named> images, String bookName, boolean onlyNamedLikeBook) {
    String book = simplify(bookName);
    Named best = null;
    int bestScore = Integer.MIN_VALUE;
    for (Named n : images) {
      String base = simplify(stripExtension(n.name()));
      // spectrograms and back or rear covers are never picked
      if (base.contains("spectrogram") || base.startsWith("back") || base.contains("rear")) {
        continue;
      }
      // With an empty book name nothing counts as named, so onlyNamedLikeBook then picks nothing.
      boolean named =
          !book.isEmpty()
              && (base.equals(book) || base.contains(book) || (book.contains(base) && base.length() >= 6));
      if (onlyNamedLikeBook && !named) {
        continue;
      }
      int score;
      if (named) {
        // Before the size bonus, "cover" scores 1000 and "thumb" scores 950. A book-named image
        // gets 900, so even with the full bonus it at most ties a bare "cover".
        score = 900;
      } else {
        int pref = PREFERRED.indexOf(base);
        score = pref >= 0 ? 1000 - pref * 10 : 0;
        // a name that only starts with a preferred one still scores well
        for (String p : PREFERRED) {
          if (pref < 0 && base.startsWith(p)) {
            score = Math.max(score, 500);
          }
        }
      }
      if (base.contains("small")) {
        score -= 50;
      }
      // One point per 20,000 bytes, up to 100. For example, 150,000 bytes adds 7, and 2,000,000
      // bytes or more adds 100.
      score += (int) Math.min(100, n.size() / 20_000);
      // The comparison is strict, so on a tie the earlier image wins. Files.list gives no fixed
      // order.
      if (score > bestScore) {
        bestScore = score;
        best = n;
      }
    }
    return best == null ? null : best.path();
  }

  /** whether the folder holds audio files; an unreadable folder counts as holding some. */
  private static boolean hasAudio(Path dir) {
    try (Stream<Path> stream = Files.list(dir)) {
      // "aiff?" matches both .aif and .aiff.
      return stream.anyMatch(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).matches(
          ".*\\.(mp3|m4a|m4b|wav|aiff?)"));
    } catch (IOException e) {
      return true;
    }
  }

  static boolean isImage(Path p) {
    String n = p.getFileName().toString();
    int dot = n.lastIndexOf('.');
    // A name that is only an extension, such as ".jpg", is not an image.
    return dot > 0
        && !n.startsWith("._") // mac resource sidecars that merely carry the image extension
        && IMAGE_EXTENSIONS.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  private static String simplify(String s) {
    // Everything but letters and digits is dropped. For example, "Book 2 - Part One" becomes
    // "book2partone".
    return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
  }

  private static String stripExtension(String n) {
    int dot = n.lastIndexOf('.');
    return dot > 0 ? n.substring(0, dot) : n;
  }

  private static long sizeOf(Path p) {
    try {
      return Files.size(p);
    } catch (IOException e) {
      // An unreadable size earns no size bonus in pick().
      return 0L;
    }
  }

  private static byte[] read(Path p) throws IOException {
    // anything larger is not treated as a cover
    if (Files.size(p) > MAX_IMAGE) {
      return null;
    }
    return Files.readAllBytes(p);
  }

  /** the cover inside a zip archive, chosen by the entries' names and sizes. */
  static byte[] zipCover(Path zip, String bookName) throws IOException {
    try (ZipFile zf = new ZipFile(zip.toFile(), StandardCharsets.ISO_8859_1)) {
      List<Named> images = new ArrayList<>();
      List<ZipEntry> entries = new ArrayList<>();
      Enumeration<? extends ZipEntry> en = zf.entries();
      while (en.hasMoreElements()) {
        ZipEntry e = en.nextElement();
        String base = e.getName().substring(e.getName().lastIndexOf('/') + 1);
        // An entry name ending in '/' has an empty base. It is replaced by "x", which has no
        // extension, so isImage rejects it.
        if (e.isDirectory() || e.getName().startsWith("__MACOSX/") || !isImage(Path.of("x",
            base.isEmpty() ? "x" : base))) {
          continue;
        }
        // the path carries the entry's index, so the pick can be mapped back to it
        images.add(new Named(base, Path.of(String.valueOf(entries.size())), e.getSize()));
        entries.add(e);
      }
      Path chosen = pick(images, bookName, false);
      if (chosen == null) {
        return null;
      }
      // The index was entries.size() just before each add, so it is that entry's position in
      // entries.
      ZipEntry e = entries.get(Integer.parseInt(chosen.toString()));
      if (e.getSize() > MAX_IMAGE) {
        return null;
      }
      try (InputStream in = zf.getInputStream(e)) {
        // readNBytes caps the read at MAX_IMAGE even when the entry's size is unrecorded.
        return in.readNBytes(MAX_IMAGE);
      }
    }
  }

  /**
   * Pulls the picture out of an mp3's ID3v2 tag without a metadata library, preferring the front
   * cover.
   */
  static byte[] id3Cover(Path mp3) throws IOException {
    try (InputStream in = Files.newInputStream(mp3)) {
      byte[] h = in.readNBytes(10);
      if (h.length < 10 || h[0] != 'I' || h[1] != 'D' || h[2] != '3') {
        return null;
      }
      int version = h[3];
      boolean unsync = (h[5] & 0x80) != 0;
      int size = synchsafe(h, 6);
      // A synchsafe size tops out at 2^28 - 1. A zero size, or anything over 64 MiB, is not read.
      if (size <= 0 || size > 67_108_864) {
        return null;
      }
      // A truncated file gives a shorter array. Every offset below is checked against tag.length,
      // not against size.
      byte[] tag = in.readNBytes(size);
      // v2.2/2.3 unsync is whole-tag; v2.4 unsync is per-frame.
      if (unsync && version < 4) {
        tag = removeUnsync(tag);
      }
      int pos = 0;
      // an extended header sits between the ID3 header and the frames and has to be skipped
      // before the frame walk.
      if (version >= 3 && (h[5] & 0x40) != 0 && tag.length >= 4) {
        // The v2.3 size field leaves out its own 4 bytes and the v2.4 one includes them, hence the
        // + 4. Math.max covers a be32 result with the top bit set. An offset past the tag end
        // means the frame loop never runs.
        int ext = version == 4 ? synchsafe(tag, 0) : be32(tag, 0) + 4;
        pos = Math.max(0, ext);
      }
      // fallback when no picture is tagged as the front cover
      byte[] firstPicture = null;
      while (pos + (version == 2 ? 6 : 10) <= tag.length) {
        String id;
        int len;
        int header;
        if (version == 2) {
          id = new String(tag, pos, 3, StandardCharsets.ISO_8859_1);
          len =
              ((tag[pos + 3] & 0xFF) << 16) | ((tag[pos + 4] & 0xFF) << 8) | (tag[pos + 5] & 0xFF);
          header = 6;
        } else {
          id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
          // A v2.3 length with its top bit set reads as negative and ends the walk at the check
          // below.
          len = version == 4 ? synchsafe(tag, pos + 4) : be32(tag, pos + 4);
          header = 10;
        }
        // padding start: the rest of the tag is zeros, nothing more to read
        if (id.charAt(0) == 0 || len <= 0 || pos + header + len > tag.length) {
          break;
        }
        int start = pos + header;
        // picture frame: APIC, or PIC in v2.2
        if (id.equals("APIC") || id.equals("PIC")) {
          byte[] frame = tag;
          int fs = start;
          int fl = len;
          // honour the frame's own flags rather than assume none of them can apply.
          if (version >= 3) {
            int flags = ((tag[pos + 8] & 0xFF) << 8) | (tag[pos + 9] & 0xFF);
            boolean compressed = version == 4 ? (flags & 0x08) != 0 : (flags & 0x80) != 0;
            boolean encrypted = version == 4 ? (flags & 0x04) != 0 : (flags & 0x40) != 0;
            // Compressed or encrypted picture bytes can't be used as they are, so the frame is
            // stepped over and the walk continues.
            if (compressed || encrypted) {
              pos = start + len;
              continue;
            }
            // bytes the flags add in front of the frame data
            int skip = 0;
            if (version == 4) {
              if ((flags & 0x40) != 0) {
                skip++; // group ID byte
              }
              if ((flags & 0x01) != 0) {
                skip += 4; // data length indicator
              }
            } else if ((flags & 0x20) != 0) {
              skip++; // group ID
            }
            fs = start + skip;
            // When the flags claim more bytes than the frame holds, fl drops to zero or below, and
            // the fl > 0 test then skips the frame.
            fl = len - skip;
            if (version == 4 && (flags & 0x02) != 0) {
              // This works on a copy because removeUnsync shrinks the data, while the shared tag
              // must keep its offsets for the rest of the walk.
              frame = removeUnsync(Arrays.copyOfRange(tag, fs, fs + fl));
              fs = 0;
              fl = frame.length;
            }
          }
          byte[] pic = fl > 0 ? apicData(frame, fs, fl, version == 2) : null;
          if (pic != null) {
            int type = apicType(frame, fs, version == 2);
            if (type == 3) { // 3 = the front cover
              return pic;
            }
            if (firstPicture == null) {
              firstPicture = pic;
            }
          }
        }
        pos = start + len;
      }
      return firstPicture;
    }
  }

  /** The APIC picture-type byte (3 = front cover), at the same offset {@link #apicData} indexes. */
  private static int apicType(byte[] t, int start, boolean v22) {
    int p = start + 1;
    if (v22) {
      p += 3;
    } else {
      while (p < t.length && t[p] != 0) {
        p++;
      }
    }
    if (!v22) {
      p++;
    }
    return p < t.length ? (t[p] & 0xFF) : -1;
  }

  private static byte[] apicData(byte[] t, int start, int len, boolean v22) {
    int end = start + len;
    int enc = t[start] & 0xFF;
    int p = start + 1;
    if (v22) {
      p += 3; // image format, 3 chars (JPG/PNG)
    } else {
      while (p < end && t[p] != 0) {
        p++;
      } // mime type, latin-1, NUL-terminated
      p++;
    }
    p++; // picture type byte
    // Encodings 1 and 2 are UTF-16 and end the description with two zero bytes. Encodings 0 and 3
    // end it with one.
    if (enc == 1 || enc == 2) {
      while (p + 1 < end && (t[p] != 0 || t[p + 1] != 0)) {
        p += 2; // utf-16 description
      }
      p += 2;
    } else {
      while (p < end && t[p] != 0) {
        p++; // latin-1 description
      }
      p++;
    }
    if (p >= end) {
      return null;
    }
    byte[] out = new byte[end - p];
    System.arraycopy(t, p, out, 0, out.length);
    // Data that isn't JPEG or PNG counts as no picture, so the frame walk moves on to the next
    // frame.
    return looksLikeImage(out) ? out : null;
  }

  /** ID3 unsynchronisation: {@code FF 00} in the data is the escape for a literal {@code FF}. */
  private static byte[] removeUnsync(byte[] b) {
    byte[] out = new byte[b.length];
    int n = 0;
    for (int i = 0; i < b.length; i++) {
      out[n++] = b[i];
      // For example, FF 00 E0 becomes FF E0. A final FF, or an FF followed by anything other than
      // 00, is kept.
      if ((b[i] & 0xFF) == 0xFF && i + 1 < b.length && b[i + 1] == 0) {
        i++;
      }
    }
    return Arrays.copyOf(out, n);
  }

  /**
   * Seven bits come from each byte, 28 in all. For example, 00 00 02 01 gives 2 * 128 + 1 = 257.
   */
  private static int synchsafe(byte[] b, int at) {
    return ((b[at] & 0x7F) << 21)
        | ((b[at + 1] & 0x7F) << 14)
        | ((b[at + 2] & 0x7F) << 7)
        | (b[at + 3] & 0x7F);
  }

  /**
   * The result is negative when the first byte's top bit is set. Callers either mask it to
   * unsigned or reject it.
   */
  private static int be32(byte[] b, int at) {
    return ((b[at] & 0xFF) << 24)
        | ((b[at + 1] & 0xFF) << 16)
        | ((b[at + 2] & 0xFF) << 8)
        | (b[at + 3] & 0xFF);
  }

  static boolean looksLikeImage(byte[] b) {
    // Only 2 or 4 bytes are compared, but anything under 8 bytes is rejected outright.
    if (b.length < 8) {
      return false;
    }
    boolean jpeg = (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
    boolean png = (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    return jpeg || png;
  }

  /**
   * Walks an mp4's top-level atoms one header at a time up to {@code moov}, then searches that
   * for the embedded cover.
   */
  static byte[] mp4Cover(Path file) throws IOException {
    try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
      long size = ch.size();
      long base = mp4Start(ch);
      if (base < 0) {
        return null;
      }
      for (long pos = base; pos + 8 <= size; ) {
        var h = ByteBuffer.allocate(16);
        ch.read(h, pos);
        h.flip();
        if (h.remaining() < 8) {
          return null;
        }
        long len = h.getInt() & 0xFFFFFFFFL;
        String type = fourcc(h.array(), 4);
        int header = 8;
        // A length of 1 means the real 64-bit length follows the type. A length of 0 means the
        // atom runs to the end of the file.
        if (len == 1 && h.limit() >= 16) {
          len = h.getLong(8);
          header = 16;
        } else if (len == 0) {
          len = size - pos;
        }
        // This also keeps the walk moving forward, since a length below the header size would
        // leave pos stuck or moving backwards.
        if (len < header) {
          return null;
        }
        if (type.equals("moov")) {
          // all of moov is one read, since the cover's location inside it is not known until we
          // have the tree.
          if (len > 67_108_864) {
            return null;
          }
          // The cast can't overflow, because len was capped at 64 MiB just above.
          var moov = ByteBuffer.allocate((int) (len - header));
          ch.read(moov, pos + header);
          // A single read may return fewer bytes than asked for, so moov.position() limits the
          // search to the bytes actually read.
          return findCovr(moov.array(), 0, moov.position(), 0);
        }
        pos += len;
      }
      return null;
    }
  }

  /**
   * The offset of the first top-level atom, taken from where {@code ftyp} appears in the first
   * 64 bytes; -1 when it doesn't.
   */
  private static long mp4Start(FileChannel ch) throws IOException {
    ByteBuffer head = ByteBuffer.allocate(64);
    ch.read(head, 0L);
    String s = new String(head.array(), 0, head.position(), StandardCharsets.ISO_8859_1);
    int ftyp = s.indexOf("ftyp");
    // An atom's 4-byte length comes before its type, so ftyp at index 4 gives a start of 0. An
    // ftyp before index 4, or none at all, gives -1.
    return ftyp >= 4 ? ftyp - 4L : -1L;
  }

  /** The container atoms searched on the way to {@code covr}. */
  private static final Set<String> CONTAINERS =
      Set.of("udta", "meta", "ilst", "covr", "trak", "mdia", "minf", "stbl");

  /**
   * preorder search for a {@code covr} atom whose data atom holds an image. Descends only into
   * the container atoms in {@link #CONTAINERS} and steps over the rest.
   */
  private static byte[] findCovr(byte[] b, int from, int to, int depth) {
    if (depth > 8) {
      return null;
    }
    for (int pos = from; pos + 8 <= to; ) {
      long len = be32(b, pos) & 0xFFFFFFFFL;
      String type = fourcc(b, pos + 4);
      // A bad length abandons this whole level, not just the one atom. Inside moov, 64-bit (length
      // 1) and to-end (length 0) atoms count as bad.
      if (len < 8 || pos + len > to) {
        return null;
      }
      int end = (int) (pos + len);
      if (type.equals("covr")) {
        // Each data child is a 4-byte length, "data", a 4-byte type word and a 4-byte locale, so
        // the image starts 16 bytes in. A length with its top bit set reads as negative and fails
        // the dl < 16 test.
        for (int p = pos + 8; p + 16 <= end; ) {
          int dl = be32(b, p);
          if (dl < 16 || p + dl > end) {
            break;
          }
          if (fourcc(b, p + 4).equals("data")) {
            byte[] img = Arrays.copyOfRange(b, p + 16, p + dl);
            if (looksLikeImage(img)) {
              return img;
            }
          }
          p += dl;
        }
      } else if (CONTAINERS.contains(type)) {
        int inner = pos + 8;
        // meta may carry a version/flags word before its children; step over it unless an hdlr
        // box follows directly
        if (type.equals("meta") && !fourcc(b, pos + 12).equals("hdlr")) {
          inner = pos + 12;
        }
        byte[] r = findCovr(b, inner, end, depth + 1);
        if (r != null) {
          return r;
        }
      }
      pos = end;
    }
    return null;
  }

  private static String fourcc(byte[] b, int at) {
    if (at + 4 > b.length) {
      // Reading past the array yields "", which matches no atom name, so callers' comparisons fail
      // instead of throwing.
      return "";
    }
    return new String(b, at, 4, StandardCharsets.ISO_8859_1);
  }
}
