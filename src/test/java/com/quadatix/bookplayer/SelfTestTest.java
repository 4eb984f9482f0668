/*
 * Runs the player's self-test mode in a separate JVM, passing a result file and some audio files,
 * then checks the exit code and the lines written to the result file. launch builds the command
 * line and sends the child's combined output to out.txt in the temp folder. It waits up to two
 * minutes and returns the exit value. The tests then read result.txt. Its first line is OK or
 * FAIL, and each audio file gets one line from index 2 onward, in the order the files were passed.
 */
package com.quadatix.bookplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The self-test job, run as a user runs it: the Launcher in a JVM of its own. */
class SelfTestTest {

    @TempDir
    Path dir;

    private int launch(Path result, Path... audio) throws Exception {
        // The child uses the same java binary and class path as the test JVM, so it sees the same
        // classes and test resources.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "com.quadatix.bookplayer.Launcher", "--self-test", result.toString()));
        for (Path a : audio) cmd.add(a.toString());
        // Stdout and stderr are merged into one file, so that file can be shown as the failure
        // message when the exit code is wrong.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        // If the child hangs, waitFor returns false after 120 seconds and the test fails instead
        // of blocking forever.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "self-test did not end");
        return p.exitValue();
    }

    @Test
    void wavMp3AndM4bPlay() throws Exception {
        Path wav = TestSupport.wav(dir.resolve("tone.wav"), 1500);
        Path mp3 = TestSupport.resource("probe/probe.mp3", dir);
        Path m4b = TestSupport.resource("book.m4b", dir);
        Path result = dir.resolve("result.txt");

        assertEquals(0, launch(result, wav, mp3, m4b), Files.readString(dir.resolve("out.txt")));
        List<String> lines = Files.readAllLines(result, StandardCharsets.UTF_8);
        assertEquals("OK", lines.get(0));
        // Index 1 is not checked; per-file entries start at index 2 and follow the argument order:
        // wav, mp3, m4b.
        assertTrue(lines.get(2).startsWith("ok   tone.wav: 1 track(s), ready"), lines.toString());
        assertTrue(lines.get(3).startsWith("ok   probe.mp3: 1 track(s), ready"), lines.toString());
        // The M4B is cut into its three chapters, and the first one plays.
        assertTrue(lines.get(4).startsWith("ok   book.m4b: 3 track(s), ready"), lines.toString());
    }

    @Test
    void notAudioFails() throws Exception {
        // The name ends in .mp3 but the bytes are plain text, so the self-test has to judge the
        // file by its content to report FAIL.
        Path fake = TestSupport.file(dir.resolve("fake.mp3"), "not audio at all".getBytes());
        Path result = dir.resolve("result.txt");

        assertEquals(1, launch(result, fake));
        List<String> lines = Files.readAllLines(result);
        assertEquals("FAIL", lines.get(0));
        assertTrue(lines.get(2).startsWith("FAIL fake.mp3"), lines.toString());
    }
}
