package com.quadatix.bookplayer.player;

import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javafx.animation.PauseTransition;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * One-shot "can this installation decode each supported audio format?" check.
 *
 * <p>For each format a small test file is opened with the JavaFX {@code MediaPlayer}; the
 * format counts as playable when {@code onReady} fires, and as failed on an error or when
 * nothing happens within 6 seconds.</p>
 */
public final class FormatProbe {

    public enum Format {
        MP3("MP3", "mp3"),
        AAC("AAC / MP4 audio", "m4a, m4b"),
        WAV("WAV", "wav"),
        AIFF("AIFF", "aif, aiff");

        public final String label;
        public final String extensions;
        Format(String label, String extensions) {
            this.label = label;
            this.extensions = extensions;
        }
    }

    /** @param ok true when the format decoded ({@code onReady} fired) */
    public record Outcome(Format format, boolean ok, String detail) { }

    /**
     * Entries are removed in finish before the next probe starts, so the set holds at most one
     * player.
     */
    private static final Set<MediaPlayer> ALIVE = new HashSet<>();

    private FormatProbe() { }

    /**
     * Probes every format, one after the other; each player is released before the next is
     * built. {@code onResult} is called from the JavaFX player callbacks, or directly when a
     * sample or player cannot be made.
     */
    public static void run(BiConsumer<Format, Outcome> onResult) {
        // Mutable copy, because next removes formats from its head.
        List<Format> todo = new ArrayList<>(List.of(Format.values()));
        next(todo, onResult);
    }

    private static void next(List<Format> todo, BiConsumer<Format, Outcome> onResult) {
        // An empty list ends the chain; no completion callback is sent.
        if (todo.isEmpty()) return;
        Format f = todo.remove(0);

        // Watchdog so a format with no codec can never stall the queue.
        Path sample;
        try {
            sample = sample(f);
        } catch (Exception e) {
            onResult.accept(f, new Outcome(f, false, "test sample not made: " + e.getMessage()));
            // A missing sample is reported as a failure and the queue moves straight on.
            next(todo, onResult);
            return;
        }
        // Ready, error and timeout can all fire; only the first reports, and the later ones
        // return.
        final boolean[] done = {false};
        PauseTransition timeout = new PauseTransition(Duration.seconds(6));
        MediaPlayer[] holder = {null};
        // Runs once per format: stops the timer, disposes the player and deletes the temp file
        // before the next probe, so players never overlap.
        Runnable finish = () -> {
            timeout.stop();
            if (holder[0] != null) {
                ALIVE.remove(holder[0]);
                holder[0].dispose();
            }
            // A failed delete is ignored; the temp file may stay behind.
            try { Files.deleteIfExists(sample); } catch (Exception ignore) { }
            next(todo, onResult);
        };
        try {
            Media media = new Media(sample.toUri().toString());
            MediaPlayer p = new MediaPlayer(media);
            holder[0] = p;
            ALIVE.add(p); // keeps the player referenced until its probe is finished
            p.setOnReady(() -> {
                if (done[0]) return;
                done[0] = true;
                onResult.accept(f, new Outcome(f, true, "plays"));
                finish.run();
            });
            p.setOnError(() -> {
                if (done[0]) return;
                done[0] = true;
                String why = p.getError() == null ? "error"
                        : p.getError().getType() + ": " + p.getError().getMessage();
                LoggerStaticHelper.myLogW("Format probe " + f + ": " + why);
                onResult.accept(f, new Outcome(f, false, why));
                finish.run();
            });
            timeout.setOnFinished(e -> {
                if (done[0]) return;
                done[0] = true;
                onResult.accept(f, new Outcome(f, false, "no answer from the decoder after 6 s"));
                finish.run();
            });
            // Started only after every handler is set.
            timeout.play();
        } catch (RuntimeException e) {
            // The player could not be built; finish still cleans up and moves the queue on.
            onResult.accept(f, new Outcome(f, false, e.getMessage()));
            finish.run();
        }
    }

    /**
     * Produces a tiny valid sample of the format: MP3 and AAC by copying a bundled reference
     * file, WAV and AIFF by generating actual silence with the JVM's own writer.
     */
    private static Path sample(Format f) throws Exception {
        return switch (f) {
            case MP3 -> resource("/probe/probe.mp3", ".mp3");
            case AAC -> resource("/probe/probe.m4a", ".m4a");
            case WAV -> silence(AudioFileFormat.Type.WAVE, ".wav");
            case AIFF -> silence(AudioFileFormat.Type.AIFF, ".aiff");
        };
    }

    private static Path resource(String name, String suffix) throws Exception {
        Path p = Files.createTempFile("bookplayer-probe", suffix);
        try (var in = FormatProbe.class.getResourceAsStream(name)) {
            // A missing resource becomes an exception, which next turns into a failed outcome.
            if (in == null) throw new IllegalStateException(name + " missing");
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
        return p;
    }

    /** Half a second of 16-bit / 44.1 kHz stereo silence, written by the JVM itself. */
    private static Path silence(AudioFileFormat.Type type, String suffix)
            throws Exception {
        var format = new AudioFormat(44100f, 16, 2, true,
                type == AudioFileFormat.Type.AIFF); // AIFF is big-endian
        // 22050 frames at 44100 Hz is 0.5 s; each frame is 4 bytes (16 bits × 2 channels), so
        // 88200 zero bytes, which is silence for signed PCM.
        int frames = 22050;
        byte[] pcm = new byte[frames * format.getFrameSize()];
        Path p = Files.createTempFile("bookplayer-probe", suffix);
        try (var in = new AudioInputStream(
                new ByteArrayInputStream(pcm), format, frames)) {
            AudioSystem.write(in, type, p.toFile());
        }
        return p;
    }

}
