/*
 * Helpers shared by the tests. They start the JavaFX toolkit once per JVM, run work on the FX
 * thread and block for its result, and poll a condition on that thread. They also write WAV, raw
 * and resource files into a test folder. onFx wraps the work in a FutureTask, so an exception
 * thrown on the FX thread reaches the caller through get. waitFx is built on onFx, so startFx must
 * have run before either is used.
 */
package com.quadatix.bookplayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** What the tests share: the JavaFX toolkit, audio files, waiting. */
public final class TestSupport {

    /**
     * Read and written only inside the synchronized startFx; the flag is needed because
     * Platform.startup fails if the toolkit is already running.
     */
    private static boolean started;

    private TestSupport() {
    }

    /** Starts the JavaFX toolkit once for the whole test run. */
    public static synchronized void startFx() {
        if (started) return;
        Platform.startup(() -> { });
        // Otherwise closing the last window would shut the toolkit down for every test that runs
        // after it.
        Platform.setImplicitExit(false);
        started = true;
    }

    /** Runs the work on the JavaFX thread and returns its result. */
    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        // An exception from the work comes back wrapped in ExecutionException; a blocked FX thread
        // gives TimeoutException after 30 seconds.
        return task.get(30, TimeUnit.SECONDS);
    }

    public static void onFx(Runnable work) throws Exception {
        // Adapts Runnable work to the Callable version; the null result is discarded.
        onFx(() -> { work.run(); return null; });
    }

    /** Waits until the condition, read on the JavaFX thread, holds; fails after the timeout. */
    public static void waitFx(BooleanSupplier condition, long timeoutMs, String what) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each check is a separate round trip to the FX thread, followed by a 50 ms sleep. The
        // timeout is tested only after a false reading, so the condition is always read at least
        // once, even with a timeout of 0.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** A mono 16-bit WAV file holding a tone of the given length. */
    public static Path wav(Path file, int ms) throws IOException {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        // At 8000 frames per second there are 8 frames per millisecond; 1500 ms gives 12000
        // frames, and two bytes each makes 24000 bytes.
        int frames = 8 * ms;
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000 out of 32767, about a quarter of full scale, so it
            // never clips.
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            // Low byte first, matching the little-endian flag (false) in the format above.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        Files.createDirectories(file.getParent());
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), format, frames)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file.toFile());
        }
        return file;
    }

    /** A file of the given bytes, its folders created. */
    public static Path file(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    /** The test resource copied into the folder. */
    public static Path resource(String name, Path dir) throws IOException {
        // Only the file name is kept, so "probe/probe.mp3" lands as dir/probe.mp3, and two
        // resources with the same name would overwrite each other.
        Path out = dir.resolve(Path.of(name).getFileName().toString());
        Files.createDirectories(dir);
        // The leading slash looks the name up from the classpath root rather than from this
        // class's package.
        try (var in = TestSupport.class.getResourceAsStream("/" + name)) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
        return out;
    }
}
