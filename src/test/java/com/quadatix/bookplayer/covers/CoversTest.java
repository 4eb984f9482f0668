/*
 * Checks each place a cover can come from: a picture file in the book folder, an ID3v2 APIC frame
 * in an MP3, the covr atom of an MP4, and an image inside a ZIP. In each case the book goes
 * through the importer, and the stored folder and tracks are then handed to CoverFinder. Binary
 * inputs are built byte by byte with box and concat, so each case tests one layout. The last test
 * drives CoverCache on the JavaFX thread. set stores the bytes and later fires the load callback,
 * forget deletes the stored file, and setting null leaves a .none marker.
 */
package com.quadatix.bookplayer.covers;

import static com.quadatix.bookplayer.TestSupport.onFx;
import static com.quadatix.bookplayer.TestSupport.waitFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.TestSupport;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.imports.BookImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Covers: found in the book's files, generated, and kept in the cache. */
class CoversTest {

    @TempDir
    Path dir;
    Db db;
    BookImporter importer;
    /**
     * One generated PNG serves as the known cover in every case, so the bytes found can be
     * compared exactly.
     */
    static final byte[] PNG = CoverGenerator.generate("The Book", 1);

    @BeforeEach
    void open() {
        db = new Db(dir.resolve("bookplayer.db"));
        importer = new BookImporter(db, dir.resolve("books"));
    }

    @AfterEach
    void close() {
        db.close();
    }

    private byte[] coverOf(Path source) throws Exception {
        // Imports with default options and nulls for the other arguments, then reads the folder
        // and tracks back from the database rather than using the returned objects.
        Folder f = importer.importBook(BookImporter.analyze(source), null,
                BookImporter.Options.DEFAULT, null).folder();
        return CoverFinder.find(db.getFolder(f.id), db.getZikFiles(f.id));
    }

    private static byte[] box(String type, byte[]... payload) throws Exception {
        byte[] body = concat(payload);
        // An MP4 box: a 4-byte big-endian size that counts the 8-byte header itself, then the
        // 4-character type, then the body; a 100-byte body gives a size of 108.
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length)
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body).array();
    }

    /** An M4A whose moov holds the cover in udta/meta/ilst/covr, after the given boxes. */
    private static byte[] m4a(byte[]... before) throws Exception {
        // The data atom body is two 4-byte words followed by the image bytes.
        byte[] data = box("data", new byte[] {0, 0, 0, 14, 0, 0, 0, 0}, PNG);
        // meta carries 4 bytes of version and flags before its children, and an hdlr box comes
        // before ilst, so the finder must skip both to reach covr.
        byte[] meta = box("meta", new byte[4], box("hdlr", new byte[25]), box("ilst", box("covr", data)));
        // ftyp comes first, then the given boxes, and moov last, so the finder has to step over
        // the earlier boxes by their sizes to reach the cover.
        return concat(box("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1), new byte[4]),
                concat(before), box("moov", box("udta", meta)));
    }

    @Test
    void generatedCoverIsAPng() throws Exception {
        assertTrue(CoverFinder.looksLikeImage(PNG));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(PNG)));
    }

    @Test
    void imageInTheBookFolder() throws Exception {
        TestSupport.file(dir.resolve("Book/01.mp3"), new byte[20]);
        // A file that begins with the JPEG start bytes but is not a whole image; the test expects
        // cover.png to be returned instead.
        TestSupport.file(dir.resolve("Book/back.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6});
        TestSupport.file(dir.resolve("Book/cover.png"), PNG);

        assertArrayEquals(PNG, coverOf(dir.resolve("Book")));
    }

    @Test
    void pictureInAnMp3Tag() throws Exception {
        // APIC body: encoding byte 0, the MIME type ending in a zero byte, picture type 3, an
        // empty description ending in 0, then the image.
        byte[] frameData = concat(new byte[] {0}, "image/png\0".getBytes(StandardCharsets.ISO_8859_1),
                new byte[] {3, 0}, PNG);
        // ID3v2.3 frame header: type, a plain 4-byte big-endian body size, then 2 flag bytes.
        byte[] frame = concat("APIC".getBytes(StandardCharsets.ISO_8859_1),
                ByteBuffer.allocate(4).putInt(frameData.length).array(), new byte[2], frameData);
        int n = frame.length;
        // The tag size in the ID3 header is synchsafe, 7 bits per byte with the top bit clear; for
        // example a 300-byte frame gives 0, 0, 2, 44.
        byte[] header = {'I', 'D', '3', 3, 0, 0,
                (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)};
        // The 100 zero bytes after the tag stand in for the audio.
        TestSupport.file(dir.resolve("Tagged/01.mp3"), concat(header, frame, new byte[100]));

        assertArrayEquals(PNG, coverOf(dir.resolve("Tagged")));
    }

    @Test
    void coverInsideAnM4a() throws Exception {
        // A 64-byte mdat sits before moov and must be skipped.
        Path plain = TestSupport.file(dir.resolve("a/book.m4a"), m4a(box("mdat", new byte[64])));
        assertArrayEquals(PNG, CoverFinder.mp4Cover(plain));

        // A box before moov whose size field is 1: its 64-bit size follows the type.
        byte[] large = ByteBuffer.allocate(16 + 64).putInt(1).put("mdat".getBytes(StandardCharsets.ISO_8859_1))
                .putLong(16 + 64).array();
        // The 16-byte header plus 64 bytes of body is why the 64-bit size reads 80; the finder
        // must use it to land on moov.
        Path wide = TestSupport.file(dir.resolve("b/book.m4a"), m4a(large));
        assertArrayEquals(PNG, CoverFinder.mp4Cover(wide));

        // A real M4A with no cover gives null, not an exception.
        assertNull(CoverFinder.mp4Cover(TestSupport.resource("probe/probe.m4a", dir)));
    }

    @Test
    void imageInsideAZip() throws Exception {
        Path zip = dir.resolve("zips/Book.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The audio entry is what lets the zip import as a book; folder.png sits beside it in
            // the same folder.
            out.putNextEntry(new ZipEntry("Book/01.mp3"));
            out.write(new byte[30]);
            out.putNextEntry(new ZipEntry("Book/folder.png"));
            out.write(PNG);
        }

        assertArrayEquals(PNG, coverOf(zip));
    }

    @Test
    void cacheSetAndForget() throws Exception {
        // CoverCache work runs on the FX thread, so the toolkit must be up.
        TestSupport.startFx();
        Folder f = new Folder();
        f.name = "Book";
        f.path = dir.resolve("nowhere").toString();
        db.insertFolder(f);
        // A one-element array, so the lambda can record that the cache fired its callback.
        boolean[] loaded = {false};
        CoverCache cache = new CoverCache(db, dir.resolve("covers"), () -> loaded[0] = true);

        onFx(() -> cache.set(f, PNG));
        // stored reads the bytes back as soon as set returns, without waiting for the callback.
        assertArrayEquals(PNG, cache.stored(f.id));
        // The image load finishes later; get is expected to be non-null only after the callback
        // has fired, which the test allows up to 10 seconds for.
        waitFx(() -> loaded[0], 10000, "the cover");
        assertNotNull(onFx(() -> cache.get(f)));

        onFx(() -> cache.forget(f.id));
        assertNull(cache.stored(f.id));
        // The stored cover lives at covers/<folder id>.img, so forget must delete that file.
        assertFalse(Files.exists(dir.resolve("covers/" + f.id + ".img")));
        // Removed by hand: a marker keeps the search from running again.
        onFx(() -> cache.set(f, null));
        // Setting null writes covers/<id>.none instead of an image, and stored still reports
        // nothing.
        assertTrue(Files.exists(dir.resolve("covers/" + f.id + ".none")));
        assertNull(cache.stored(f.id));
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

}
