/*
 * Builds and runs a modal dialog for a library book whose tracks are no longer on disk, and
 * returns what the user chose. show reads the book's tracks from the Db, asks Relinker which are
 * missing and why, and lays out labels and buttons. Meanwhile a daemon thread runs Relinker.guess
 * and posts its result back to the JavaFX thread with Platform.runLater. Locate and the
 * guessed-location button both apply a Relinker plan to the Db before closing, while Remove only
 * reports the choice, so deleting is left to the caller. The outcome leaves the event handlers
 * through a one-element array that is read after showAndWait returns.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.imports.Relinker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Shown when a linked book's files can't be found. Linked books are played
 * from where they were when they were added, so the dialog explains what
 * happened and offers to get the book back:
 *
 * 1. Auto-detect looks next to the old place in the background and, if it
 *    finds the book, offers to use that location.
 * 2. "Locate" lets you point at the new home by hand; whatever matches is
 *    re-pointed and the rest are reported as still missing.
 * 3. Last resort: remove the book from the library.
 */
public final class MissingFilesDialog {

  /**
   * RELINKED means the database was already updated by this dialog; REMOVE and CANCELLED leave it
   * unchanged here.
   */
  public enum Outcome { RELINKED, REMOVE, CANCELLED }

  /**
   * message is null for REMOVE and CANCELLED; for RELINKED it comes from message().
   */
  public record Result(Outcome outcome, String message) {}

  private MissingFilesDialog() {}

  /**
   * Blocks (showAndWait) until the user resolves or cancels.
   */
  public static Result show(Window owner, Db db, Folder book, Path booksDir) {
    List<ZikFile> tracks = db.getZikFiles(book.id);
    List<ZikFile> missing = Relinker.missing(tracks, booksDir);
    // With no missing tracks the diagnosis falls back to the book's own path, so the bold label
    // still has a path to describe.
    Path firstMissing = missing.isEmpty() ? Path.of(book.path) : Path.of(missing.get(0).path);
    // A book counts as a single file only when it has exactly one track whose path equals the
    // book's own path; this switches the picker to a FileChooser and the wording to "file".
    boolean oneFile = tracks.size() == 1 && book.path != null && book.path.equals(tracks.get(0).path);

    var dlg = new Dialog<ButtonType>();
    dlg.initOwner(owner);
    dlg.setTitle("Files not found");
    dlg.setHeaderText("The files of \"" + book.name + "\" cannot be found");

    // A one-element array lets the lambdas below replace the result, since captured locals must be
    // effectively final; closing with the dialog's own Close button leaves it CANCELLED.
    final Result[] result = {new Result(Outcome.CANCELLED, null)};

    // What is expected → what happened → how to fix it.
    var where = new Label("This book is linked: BookPlayer plays it from where it was when it was added,\n" + book.path);
    where.setWrapText(true);
    var why = new Label(Relinker.diagnose(firstMissing));
    why.setWrapText(true);
    why.setStyle("-fx-font-weight: bold;");

    // Example: 3 of 10 tracks missing gives "3 of its 10 files are missing."; 10 of 10 gives "All
    // its 10 files are missing."; an empty missing list leaves the label blank.
    String missingWhat = missing.isEmpty() ? ""
        : missing.size() == tracks.size()
            ? (tracks.size() == 1 ? "Its file is missing." : "All its " + tracks.size() + " files are missing.")
            : missing.size() + " of its " + tracks.size() + " files are missing.";
    var count = new Label(missingWhat);

    var what = new Label((oneFile
        ? "If the file was moved or renamed, show BookPlayer where it is now"
        : "If the folder was moved or renamed, show BookPlayer where it is now")
        + ": the progress and the listening history are kept.");
    what.setWrapText(true);

    // Auto-detect result row (filled in by the guess below).
    var guessText = new Label("Looking next to the old place…");
    guessText.setWrapText(true);
    var spinner = new ProgressIndicator();
    spinner.setPrefSize(16, 16);
    var useGuess = new Button();
    // Hidden and unmanaged until a guess arrives, so it takes no room in the layout.
    useGuess.setVisible(false);
    useGuess.setManaged(false);
    var guessRow = new HBox(8, spinner, guessText);
    var guessBox = new VBox(6, guessRow, useGuess);
    guessBox.setStyle("-fx-background-color: #eef6ee; -fx-background-radius: 6; -fx-padding: 8;");

    var problem = new Label();
    problem.setWrapText(true);
    problem.setStyle("-fx-text-fill: #b3261e;");
    problem.setVisible(false);
    problem.setManaged(false);

    var locate = new Button(oneFile ? "Locate the file…" : "Locate the folder…");
    locate.setDefaultButton(true);
    var remove = new Button("Remove from the library…");
    var actions = new HBox(8, locate, remove);

    var tip = Forms.hint("Books added with \"Copy\" live in BookPlayer's own folder and never break this way.");

    // A minimum height of USE_PREF_SIZE keeps wrapped labels from being squeezed to one line when
    // the dialog is short.
    for (Label l : List.of(where, why, count, what, guessText, problem, tip)) {
      l.setWrapText(true);
      l.setMinHeight(Region.USE_PREF_SIZE);
      l.setMaxWidth(540);
    }

    var content = new VBox(10, where, why, count, what, guessBox, actions, problem, tip);
    content.setPadding(new Insets(4));
    content.setPrefWidth(560);

    dlg.getDialogPane().setContent(content);
    dlg.getDialogPane().getButtonTypes().add(new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE));

    // The ButtonType result is ignored by show; what the caller gets is result[0], which each
    // handler sets before running this.
    Runnable close = () -> { dlg.setResult(ButtonType.CLOSE); dlg.close(); };

    locate.setOnAction(e -> {
      // Starts the chooser at the deepest folder of the old path that still exists, or at the
      // chooser's default when none does.
      Path start = nearestExisting(Path.of(book.path));
      File chosen;
      if (oneFile) {
        var fc = new FileChooser();
        fc.setTitle("Where is " + Path.of(book.path).getFileName() + " now?");
        if (start != null) fc.setInitialDirectory(start.toFile());
        chosen = fc.showOpenDialog(dlg.getDialogPane().getScene().getWindow());
      } else {
        var dc = new DirectoryChooser();
        dc.setTitle("Where is the folder of \"" + book.name + "\" now?");
        if (start != null) dc.setInitialDirectory(start.toFile());
        chosen = dc.showDialog(dlg.getDialogPane().getScene().getWindow());
      }
      // Cancelling the chooser keeps the dialog open with nothing changed.
      if (chosen == null) return;
      Relinker.Plan plan = Relinker.plan(book, tracks, chosen.toPath(), booksDir);
      // A plan that matches no track is shown as an inline error instead of being applied, and the
      // dialog stays open for another try; partial matches are applied and reported by message().
      if (plan.found() == 0) {
        problem.setText("None of the missing files is in " + chosen
            + ". Choose the folder that holds the book's audio files ("
            + Path.of(missing.isEmpty() ? book.path : missing.get(0).path).getFileName() + "…).");
        problem.setVisible(true);
        problem.setManaged(true);
        return;
      }
      Relinker.apply(db, plan);
      result[0] = new Result(Outcome.RELINKED, message(book, plan));
      close.run();
    });

    remove.setOnAction(e -> {
      result[0] = new Result(Outcome.REMOVE, null);
      close.run();
    });

    // Auto-detect off the JavaFX thread.
    var t = new Thread(() -> {
      // Runs on the worker thread; a null plan means nothing was found near the old place, and UI
      // controls are only touched inside runLater.
      Relinker.Plan guess = Relinker.guess(book, tracks, booksDir);
      Platform.runLater(() -> {
        spinner.setVisible(false);
        spinner.setManaged(false);
        if (guess == null) {
          guessText.setText("Not found next to the old place.");
          return;
        }
        guessText.setText("Found, renamed: " + guess.newRoot());
        useGuess.setText(oneFile ? "Use this file" : "Use this folder");
        useGuess.setVisible(true);
        useGuess.setManaged(true);
        // Once a guess exists, Enter uses it instead of opening the chooser.
        useGuess.setDefaultButton(true);
        locate.setDefaultButton(false);
        useGuess.setOnAction(ev -> {
          Relinker.apply(db, guess);
          result[0] = new Result(Outcome.RELINKED, message(book, guess));
          close.run();
        });
      });
    }, "relink-guess");
    // Daemon so a slow search cannot keep the JVM alive; the thread is not stopped when the dialog
    // closes, so its runLater may still update controls of a closed dialog.
    t.setDaemon(true);
    t.start();

    dlg.showAndWait();
    return result[0];
  }

  /**
   * Example: 8 found and 0 still missing gives "\"X\" found again: <new root>"; 6 found and 2
   * missing gives "\"X\": 6 files found again, 2 still missing".
   */
  private static String message(Folder book, Relinker.Plan plan) {
    return plan.stillMissing() == 0
        ? "\"" + book.name + "\" found again: " + plan.newRoot()
        : "\"" + book.name + "\": " + plan.found() + " files found again, "
          + plan.stillMissing() + " still missing";
  }

  /** Deepest existing ancestor of the old place, for the chooser's initial directory. */
  private static Path nearestExisting(Path p) {
    // Made absolute first so getParent can walk up to the filesystem root; the result is null only
    // when no ancestor is a directory.
    Path q = p.toAbsolutePath();
    while (q != null && !Files.isDirectory(q)) q = q.getParent();
    return q;
  }
}
