package com.quadatix.bookplayer.covers;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;

import static com.quadatix.bookplayer.utils.log.LoggerStaticHelper.myLogW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.util.Duration;

/**
 * Lazily loads and records book covers, one image per book.
 *
 * Covers are found and decoded on a single background thread;
 * the loaded state is only touched on the JavaFX application thread.
 */
public class CoverCache {

	/**
	 * Size covers are decoded at by the background thread.
	 */
	private static final int DECODE_SIZE = 96;

	/**
	 * Stored in place of a missing cover, so books without one
	 * are not searched again on every call to get().
	 */
	private static final Image NONE = new WritableImage(1, 1);

	private final Db db;
	/**
	 * Holds "<id>.img" with the cover bytes, or an empty "<id>.none" marker once a search found
	 * nothing.
	 */
	private final Path dir;

	/**
	 * Called on the application thread, once covers have been loaded.
	 */
	private final Runnable onLoaded;

	/**
	 * Only ever touched on the application thread.
	 * NONE maps to a null cover.
	 */
	private final Map<Long, Image> loaded = new HashMap<>();

	/**
	 * Books already sent to the worker but not loaded yet.
	 * Only ever touched on the application thread.
	 */
	private final Set<Long> pending = new HashSet<>();

	/**
	 * One daemon thread, so loads run one at a time, at low priority, and never keep the JVM
	 * alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "covers");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	/**
	 * Only ever touched on the application thread.
	 */
	private boolean refreshPosted;

	public CoverCache(Db db, Path dir, Runnable onLoaded) {
		this.db = db;
		this.dir = dir;
		this.onLoaded = onLoaded;
	}

	/**
	 * Returns the cover immediately if it is already loaded, null otherwise.
	 * In the latter case, loads it in the background and calls
	 * {@code onLoaded} once done.
	 */
	public Image get(Folder f) {
		Image img = loaded.get(f.id);
		if (img != null)
			return img == NONE ? null : img;
		// Returns false when the book is already queued, so repeated calls submit only one load
		// per book.
		if (pending.add(f.id)) {
			worker.submit(() -> load(f));
		}
		return null;
	}

	/**
	 * Image bytes stored for a book, or null if there are none.
	 */
	public byte[] stored(long id) {
		try {
			Path p = dir.resolve(id + ".img");
			return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Replaces the cover of a book on disk.
	 * {@code bytes} null removes it.
	 *
	 * Must be called on JavaFX application thread.
	 */
	public void set(Folder f, byte[] bytes) {
		try {
			Files.createDirectories(dir);
			if (bytes != null) {
				// The ".img" file and the ".none" marker never coexist; writing one deletes the
				// other.
				Files.write(dir.resolve(f.id + ".img"), bytes);
				Files.deleteIfExists(dir.resolve(f.id + ".none"));
			} else {
				Files.deleteIfExists(dir.resolve(f.id + ".img"));
				Files.write(dir.resolve(f.id + ".none"), new byte[0]);
			}
		} catch (IOException e) {
			myLogW("Cover of " + f.name + " not saved: " + e.getMessage());
		}
		loaded.remove(f.id);
		pending.remove(f.id);
		// The next call to get() goes back to the worker, which
		// decodes and loads the new bytes.
		get(f);
	}

	/**
	 * Decode cover bytes at the size they are shown with.
	 * {@code size} should adapt to the size of the image that is drawn
	 */
	public static Image decode(byte[] bytes, double size) {
		// Null bytes and undecodable bytes both give null.
		if (bytes == null)
			return null;
		Image img = new Image(new ByteArrayInputStream(bytes), size, size, true, true);
		return img.isError() ? null : img;
	}

	/**
	 * Removes the stored cover of a book.
	 */
	public void forget(long id) {
		// Clears the in-memory result, so the next get() searches for a cover again.
		loaded.remove(id);
		try {
			Files.deleteIfExists(dir.resolve(id + ".img"));
			Files.deleteIfExists(dir.resolve(id + ".none"));
		} catch (IOException e) {
			myLogW("Cover of book " + id + " not deleted: " + e.getMessage());
		}
	}

	private void load(Folder f) {
		Image img = NONE;
		try {
			Path cached = dir.resolve(f.id + ".img");
			Path none = dir.resolve(f.id + ".none");
			byte[] bytes = null;
			// Order matters: stored bytes first, then the ".none" marker skips the search,
			// otherwise CoverFinder looks.
			if (Files.isRegularFile(cached)) {
				bytes = Files.readAllBytes(cached);
			} else if (!Files.exists(none)) {
				bytes = CoverFinder.find(f, db.getZikFiles(f.id));
				Files.createDirectories(dir);
				if (bytes != null) {
					Files.write(cached, bytes);
				} else if (f.path != null && Files.exists(Path.of(f.path))) {
					// Books missing from disk are searched again next time.
					Files.write(none, new byte[0]);
				}
			}
			if (bytes != null) {
				Image decoded = new Image(new ByteArrayInputStream(bytes),
					DECODE_SIZE, DECODE_SIZE, true, true);
				if (!decoded.isError())
					img = decoded;
				else
					myLogW("Cover of " + f.name + " is not a readable image");
			}
		} catch (IOException | RuntimeException e) {
			myLogW("Cover of " + f.name + ": " + e);
		}
		Image result = img;
		Platform.runLater(() -> {
			// NONE is stored for failures too, so a broken cover is not retried until set() or
			// forget().
			loaded.put(f.id, result);
			pending.remove(f.id);
			// Coalesces notifications: ten covers landing within 150 ms cause one onLoaded call,
			// not ten.
			if (!refreshPosted) {
				refreshPosted = true;
				// Wait a beat so covers loaded close together
				// trigger a single notification.
				PauseTransition later = new PauseTransition(Duration.millis(150));
				later.setOnFinished(e -> {
					refreshPosted = false;
					onLoaded.run();
				});
				later.play();
			}
		});
	}
}
