/*
 * Runs UpdateCheck against a local HttpServer on a free loopback port with two fixed property
 * files. Each handler stores the User-Agent it received, so a test can check the header after a
 * fetch. The tests cover reading a release and resolving its download addresses, a null result for
 * a file with no version or a missing path, an IOException once the server is gone, and
 * number-by-number version comparison.
 */
package com.quadatix.bookplayer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The update check against a server of the test's own, on this machine. */
class UpdateCheckTest {

    HttpServer server;
    /**
     * The User-Agent of the most recent request.
     */
    String agent;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Spaces around "=" and both a relative and an absolute download address are part of the
        // test data.
        serve("/latest.properties", """
                version = 2.10.1
                date=2026-12-01
                download.linux-deb=files/bookplayer.deb
                download.mac-intel=http://127.0.0.1:1/elsewhere/bookplayer.dmg
                """);
        // A file with no version key, which fetch turns into null.
        serve("/empty.properties", "date=2026-12-01\n");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
            // The declared length is the byte count, not the string length.
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void fetchReadsTheReleaseAndItsDownloads() throws Exception {
        UpdateCheck.Release r = UpdateCheck.fetch(url("/latest.properties"), "1.0.0");

        // The agent is BookPlayer-Desktop/ followed by the version passed to fetch.
        assertEquals("BookPlayer-Desktop/1.0.0", agent);
        assertEquals("2.10.1", r.version());
        assertEquals("2026-12-01", r.date());
        // With no notes key, notes are an empty string, not null.
        assertEquals("", r.notes());
        // A relative address is read against the file's own.
        assertEquals(URI.create(url("/files/bookplayer.deb")), r.download("linux-deb"));
        assertEquals(URI.create("http://127.0.0.1:1/elsewhere/bookplayer.dmg"), r.download("mac-intel"));
        // A kind with no download entry gives null.
        assertNull(r.download("windows-setup"));
        assertTrue(List.of("windows-setup", "mac-apple-silicon", "mac-intel", "linux-deb", "linux-tar")
                .contains(UpdateCheck.kindHere()));
    }

    @Test
    void unreadableAnswerGivesNull() throws Exception {
        assertNull(UpdateCheck.fetch(url("/empty.properties"), "1.0.0"));
        // A path with no handler also gives null rather than an exception.
        assertNull(UpdateCheck.fetch(url("/nothing-here"), "1.0.0"));
    }

    @Test
    void serverThatIsNotThereThrows() {
        String gone = url("/latest.properties");
        // The server is stopped before the fetch, so the connection fails and fetch throws
        // IOException.
        server.stop(0);
        assertThrows(IOException.class, () -> UpdateCheck.fetch(gone, "1.0.0"));
    }

    @Test
    void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 9 where a text comparison would not.
        assertTrue(UpdateCheck.isNewer("1.10", "1.9"));
        assertFalse(UpdateCheck.isNewer("1.9", "1.10"));
        // A missing part counts as zero, so 1.2 and 1.2.0 are equal either way round.
        assertFalse(UpdateCheck.isNewer("1.2", "1.2.0"));
        assertFalse(UpdateCheck.isNewer("1.2.0", "1.2"));
        assertTrue(UpdateCheck.isNewer("1.2.1", "1.2"));
        // 2 against 1 decides in the first part, whatever follows the dash.
        assertTrue(UpdateCheck.isNewer("2.0-beta", "1.9.9"));
    }
}
