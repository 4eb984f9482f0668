package com.quadatix.bookplayer;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.imports.BookImporter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * Checks the playback chain (import, MediaPlayer) without opening
 * a window.
 *
 * Each given file is imported into a throwaway database and its first
 * track is then opened with {@link Media}; it only counts as good if
 * the MediaPlayer becomes ready.
 *
 * The result is written to the given file and printed to stdout.
 */
final class SelfTest {

	private SelfTest() {
	}

	static int run(Path resultFile, List<Path> audioFiles) {
		List<String> lines = new ArrayList<>();
		lines.add("java " + System.getProperty("java.version") + ", "
			+ System.getProperty("os.name") + " " + System.getProperty("os.version")
			+ " " + System.getProperty("os.arch"));
		// An empty file list counts as a failure.
		boolean ok = !audioFiles.isEmpty();
		Path dir = null;
		try {
			dir = Files.createTempDirectory("bookplayer-selftest");
			// Starts the JavaFX toolkit without a window, so Media and runLater work in open(); a
			// second startup in the same JVM throws and is reported as an exception.
			Platform.startup(() -> {});
			try (Db db = new Db(dir.resolve("selftest.db"))) {
				BookImporter importer = new BookImporter(db, dir.resolve("books"));
				for (Path audio : audioFiles) {
					String name = audio.getFileName().toString();
					try {
						var book = importer.importFile(audio, null);
						// A book with no tracks throws here and is reported as FAIL for that file
						// only.
						List<ZikFile> tracks = db.getZikFiles(book.folder().id);
						// The first imported track is the one opened.
						Path first = Path.of(tracks.get(0).path);
						String opened = open(first);
						boolean good = opened.startsWith("ready");
						ok &= good;
						lines.add((good ? "ok   " : "FAIL ")
							+ name + ": " + tracks.size() + " track(s), " + opened);
						// When the imported track does not play, tell whether
						// the original file plays, so the two cases can be
						// told apart.
						if (!good && !first.equals(audio))
							lines.add("     " + name + " as it is, not cut: " + open(audio));
					} catch (Exception e) {
						ok = false;
						lines.add("FAIL " + name + ": " + e);
					}
				}
			}
		} catch (Throwable t) {
			ok = false;
			lines.add("exception: " + t);
		} finally {
			// The temporary database and imported copies are removed even when a check failed.
			if (dir != null)
				BookImporter.deleteRecursively(dir);
		}
		// The overall verdict goes on the first line, above the version line and the per-file
		// lines.
		lines.add(0, ok ? "OK" : "FAIL");
		try {
			Files.write(resultFile, lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("cannot write " + resultFile + ": " + e);
		}
		lines.forEach(System.out::println);
		// Exit code 0 only when at least one file was given and every file reached "ready".
		return ok ? 0 : 1;
	}

	/**
	 * Tries to open the file with JavaFX {@link Media} and returns
	 * what it found: the duration once the MediaPlayer is ready, or
	 * the error, or a timeout if JavaFX never answered.
	 */
	private static String open(Path file) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Stays as the answer when the latch times out.
		String[] result = {"no answer from JavaFX Media within 20 s"};
		// Holds a reference to the player until open() returns.
		MediaPlayer[] keep = new MediaPlayer[1];
		Platform.runLater(() -> {
			try {
				Media m = new Media(file.toUri().toString());
				MediaPlayer p = new MediaPlayer(m);
				keep[0] = p;
				p.setOnReady(() -> {
					result[0] = "ready, " + (long) m.getDuration().toMillis() + " ms";
					p.dispose();
					done.countDown();
				});
				p.setOnError(() -> {
					result[0] = "error " + p.getError();
					p.dispose();
					done.countDown();
				});
			} catch (RuntimeException e) {
				result[0] = "exception " + e;
				done.countDown();
			}
		});
		// On a timeout the player is let go; the default text stays the answer.
		if (!done.await(20, TimeUnit.SECONDS)) {
			Platform.runLater(() -> { if (keep[0] != null) keep[0].dispose(); });
		}
		return result[0];
	}
}
