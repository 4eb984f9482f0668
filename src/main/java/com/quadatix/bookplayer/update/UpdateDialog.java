/*
 * Checks for a newer release and, when one is found, offers it in an Alert on the FX thread. The
 * automatic check and the on-demand check both fetch on a daemon thread and hand the result to
 * offer. Choosing install leads to download, which streams the file behind a modal progress
 * dialog, and then to install, which either starts the Windows setup and quits or opens the file
 * or its folder with instructions. The Settings object holds the check-updates flag and the
 * skipped version, which offer writes.
 */
package com.quadatix.bookplayer.update;

import com.quadatix.bookplayer.settings.Settings;
import com.quadatix.bookplayer.ui.ToastHelper;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Offers an update: check at startup if the setting is on, check on demand,
 *  "Later", "Skip this version", or "Download and install". Alerts are owned
 *  by the given window.
 *  @see UpdateCheck */
public final class UpdateDialog {

	private UpdateDialog() {
	}

	/** Start-of-session check on a background thread; any failure -- offline
	 *  or answer unreadable -- goes to the log, not the user. Nothing here when
	 *  the check is off or no current version is known. */
	public static void checkInBackground(Window owner, Settings settings, Consumer<String> openUri, Runnable quit) {
		String current = UpdateCheck.currentVersion();
		if (current == null || !settings.isCheckUpdates()) return;
		// The system property overrides the address the release description is fetched from.
		String url = System.getProperty("bookplayer.updateUrl", "https://updates.example/apps/bookplayer-desktop/latest.properties");
		Thread checker = new Thread(() -> {
			try {
				UpdateCheck.Release release = UpdateCheck.fetch(url, current);
				// A null release means the answer could not be parsed. That case is only logged,
				// so the user sees nothing at startup.
				if (release == null) {
					LoggerStaticHelper.myLogW("Update check: unreadable answer from " + url);
					return;
				}
				LoggerStaticHelper.myLogI("Update check: latest " + release.version() + ", this one " + current);
				// A version the user skipped is never offered from here, and offer is posted to
				// the FX thread because the Alert must be built there.
				if (UpdateCheck.isNewer(release.version(), current)
						&& !release.version().equals(settings.getSkippedVersion()))
					Platform.runLater(() -> offer(owner, settings, release, current, openUri, quit));
			} catch (Exception e) {
				LoggerStaticHelper.myLogI("Update check failed (offline?): " + e);
			}
		}, "update-check");
		// Daemon, so a hanging request does not keep the JVM alive at exit.
		checker.setDaemon(true);
		checker.start();
	}

	/** On-demand check: the outcome, failures included, is shown in the status
	 *  label; a skipped version is still offered here. */
	public static void checkNow(Window owner, Settings settings, Consumer<String> openUri, Runnable quit, Label status, Button button) {
		String current = UpdateCheck.currentVersion();
		if (current == null) return;
		String url = System.getProperty("bookplayer.updateUrl", "https://updates.example/apps/bookplayer-desktop/latest.properties");
		// Disabled until the FX-thread callback below re-enables it, whatever the outcome, so
		// repeated clicks cannot start parallel checks.
		button.setDisable(true);
		status.setText("Checking…");
		Thread checker = new Thread(() -> {
			String message;
			UpdateCheck.Release found = null;
			try {
				UpdateCheck.Release release = UpdateCheck.fetch(url, current);
				if (release == null)
					message = "The answer from updates.example could not be read.";
				else if (UpdateCheck.isNewer(release.version(), current)) {
					found = release;
					message = "Version " + release.version() + " is available.";
				} else
					message = "You have the latest version (" + current + ").";
			} catch (Exception e) {
				LoggerStaticHelper.myLogI("Update check failed: " + e);
				message = "updates.example could not be reached. Are you online?";
			}
			// message and found are assigned in several branches, so they are not effectively
			// final. These copies let the lambda capture them.
			String shown = message;
			UpdateCheck.Release offered = found;
			Platform.runLater(() -> {
				button.setDisable(false);
				status.setText(shown);
				if (offered != null)
					offer(owner, settings, offered, current, openUri, quit);
			});
		}, "update-check-now");
		checker.setDaemon(true);
		checker.start();
	}

	/** The Alert: versions and notes, "your books are kept", then
	 *  download-and-install, skip or later. */
	static void offer(Window owner, Settings settings, UpdateCheck.Release release, String current, Consumer<String> openUri, Runnable quit) {
		String kind = UpdateCheck.kindHere();
		URI download = release.download(kind);
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(owner);
		alert.setTitle("New version");
		alert.setHeaderText("BookPlayer " + release.version() + " is available" + (release.date().isEmpty() ? "" : " (" + release.date() + ")"));
		String text = "You have version " + current + "."
				+ (release.notes().isEmpty() ? "" : "\n\nWhat's new: " + release.notes())
				+ "\n\nYour books and your progress are kept.";
		Label body = new Label(text);
		body.setWrapText(true);
		body.setMaxWidth(440);
		alert.getDialogPane().setContent(body);
		// The label depends on whether the release lists a file for this platform kind. With no
		// file, the same button only opens the download page.
		ButtonType install = new ButtonType(download != null ? "Download and install" : "Open the download page", ButtonBar.ButtonData.OK_DONE);
		ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType skip = new ButtonType("Skip this version", ButtonBar.ButtonData.OTHER);
		alert.getButtonTypes().setAll(install, skip, later);
		// showAndWait blocks until the Alert closes. An empty result is treated as Later, which
		// changes nothing.
		ButtonType answer = alert.showAndWait().orElse(later);
		if (answer == skip) {
			// Stored so checkInBackground stops offering this version; checkNow still offers it.
			settings.setSkippedVersion(release.version());
			ToastHelper.myToast("Version " + release.version() + " skipped. Settings > \"Check for a new version\" to change it.");
		} else if (answer == install) {
			if (download == null)
				openUri.accept("https://updates.example/apps/bookplayer-desktop/");
			else
				download(owner, download, kind, openUri, quit);
		}
	}

	/** Download with a modal dialog and a progress bar. The file goes (as
	 *  .part) into the Downloads folder, then is renamed; cancelling the dialog
	 *  stops the download. On failure the download page is opened instead. */
	private static void download(Window owner, URI uri, String kind, Consumer<String> openUri, Runnable quit) {
		// The saved file is named after the last segment of the download URI's path.
		String name = Path.of(uri.getPath()).getFileName().toString();
		Path dir = Path.of(System.getProperty("bookplayer.downloadDir", Path.of(System.getProperty("user.home"), "Downloads").toString()));
		// Falls back to the temp directory when neither the property folder nor the home Downloads
		// folder exists.
		if (!Files.isDirectory(dir)) dir = Path.of(System.getProperty("java.io.tmpdir"));
		Path target = dir.resolve(name);
		// Bytes go to the .part file first, so the target name only appears once the whole file
		// has been written and moved.
		Path part = dir.resolve(name + ".part");
		ProgressBar bar = new ProgressBar(0);
		bar.setPrefWidth(380);
		Label status = new Label("Downloading " + name + "…");
		VBox box = new VBox(10, status, bar);
		box.setPadding(new Insets(6, 0, 0, 0));
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(owner);
		dialog.setTitle("Downloading the new version");
		dialog.getDialogPane().setContent(box);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
		// Set by the FX thread once the dialog closes while the worker still runs. The worker
		// checks it between chunks.
		boolean[] cancelled = {false};
		Thread worker = new Thread(() -> {
			try {
				HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
				HttpResponse<InputStream> resp = client.send(HttpRequest.newBuilder(uri).header("User-Agent", "BookPlayer-Desktop/" + UpdateCheck.currentVersion()).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
				if (resp.statusCode() != 200) {
					resp.body().close();
					throw new IOException("HTTP " + resp.statusCode());
				}
				// Without a Content-Length header, total is -1. The size check is then skipped and
				// the progress bar turns indeterminate.
				long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
				long done = 0, lastShown = 0;
				try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(part)) {
					byte[] buf = new byte[65536];
					for (int n; (n = in.read(buf)) > 0; ) {
						// Thrown so that cancellation shares the quiet cleanup path in the
						// InterruptedException handler.
						if (cancelled[0]) throw new InterruptedException();
						out.write(buf, 0, n);
						done += n;
						// With 64 KiB chunks, the UI is updated about every 17 chunks (17 × 65,536
						// = 1,114,112 bytes) and once more on the final chunk when the length is
						// known.
						if (done - lastShown > 1_048_576 || done == total) {
							lastShown = done;
							long fDone = done;
							Platform.runLater(() -> {
								// A negative progress value makes the ProgressBar indeterminate.
								// Megabytes here are decimal: 2,500,000 bytes shows as 2 MB.
								bar.setProgress(total > 0 ? (double) fDone / total : -1);
								status.setText("Downloading " + name + "…  " + fDone / 1_000_000 + " MB" + (total > 0 ? " of " + total / 1_000_000 + " MB" : ""));
							});
						}
					}
				}
				// A stream that ends early against a known length is a failure, and the partial
				// file is removed below.
				if (total > 0 && done != total)
					throw new IOException("incomplete download (" + done + " of " + total + ")");
				if (cancelled[0]) throw new InterruptedException(); // cancelled after the last chunk
				// REPLACE_EXISTING lets a file of the same name from an earlier download be
				// overwritten.
				Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
				LoggerStaticHelper.myLogI("Update downloaded: " + target);
				// Closing the dialog ends showAndWait on the FX thread. install then runs there
				// too.
				Platform.runLater(() -> {
					dialog.close();
					install(owner, target, kind, openUri, quit);
				});
			} catch (InterruptedException cancel) {
				// A cancel is silent: only the partial file is removed.
				deleteQuietly(part);
			} catch (Exception e) {
				// Any other failure removes the partial file, logs the error, shows an error toast
				// and opens the download page as the manual route.
				deleteQuietly(part);
				LoggerStaticHelper.myLogE("Update download failed: " + e);
				Platform.runLater(() -> {
					dialog.close();
					ToastHelper.myToastE("The download failed (" + e.getMessage() + "). Opening the download page instead.");
					openUri.accept("https://updates.example/apps/bookplayer-desktop/");
				});
			}
		}, "update-download");
		worker.setDaemon(true);
		worker.start();
		dialog.showAndWait();
		// Reached when the dialog closes, either by Cancel or by the worker's own close. A worker
		// that has already passed its last check ignores the flag.
		if (worker.isAlive()) cancelled[0] = true;
	}

	/** Windows setup is started and the application quits; elsewhere the user
	 *  installs the downloaded file by hand, after quitting. */
	private static void install(Window owner, Path file, String kind, Consumer<String> openUri, Runnable quit) {
		if (kind.equals("windows-setup")) {
			try {
				// The setup file is run directly as a process, and the app quits right after it
				// starts so the installer can replace the program.
				new ProcessBuilder(file.toString()).start();
				quit.run();
				return;
			} catch (IOException e) {
				LoggerStaticHelper.myLogE("Installer not started: " + e);
				// fall through: the reveal below gives the manual path
			}
		}
		String hint = switch (kind) {
			case "mac-apple-silicon", "mac-intel" -> "The disk image opens. Quit BookPlayer, then drag BookPlayer into Applications and replace the old one.";
			case "linux-deb" -> "Your software installer opens the package: install it, then start BookPlayer again. Or in a terminal: sudo apt install " + file;
			case "windows-setup" -> "Start the installer in your Downloads folder after quitting BookPlayer.";
			default -> "Quit BookPlayer, then extract this file in place of the old BookPlayer folder.";
		};
		// Mac disk images and .deb packages are opened themselves; for the
		// others the folder they landed in is opened.
		boolean opensItself = kind.startsWith("mac") || kind.equals("linux-deb");
		// Mac disk images and .deb packages are handed over as the file itself; other kinds as the
		// folder containing it.
		openUri.accept((opensItself ? file : file.getParent()).toUri().toString());
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(owner);
		alert.setTitle("New version downloaded");
		alert.setHeaderText("Downloaded: " + file.getFileName());
		Label saved = new Label("Saved in " + file.getParent() + ".\n\n" + hint
				+ "\n\nYour books and your progress are kept: they are stored apart from the program.");
		saved.setWrapText(true);
		saved.setMaxWidth(440);
		alert.getDialogPane().setContent(saved);
		// show does not block, unlike the Alert in offer, so control returns to the caller at
		// once.
		alert.show();
	}

	private static void deleteQuietly(Path p) {
		try {
			// Used only on cleanup paths, where a failed delete must not hide the original
			// outcome.
			Files.deleteIfExists(p);
		} catch (IOException ignored) {
		}
	}
}
