package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.utils.TimeFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The book's properties: the name (editable), cut and speed, and the cover beside them
 * ({@link CoverEditor}). Below, the "Information" section reports facts: where the book comes
 * from, where it plays from now, its size. Reset and removal live at the very bottom. Changes
 * are applied together on "Save", cover included.
 */
public final class BookPropertiesDialog {

    /** What happened: nothing, a save (values + cover), or a one-off action to carry out. */
    public enum Outcome { CANCELLED, SAVED, PROGRESS_RESET, REMOVE_ASKED }

    /** Upper bound of the "Cut" spinners. */
    private static final int MAX_CUT_S = 600;

    private BookPropertiesDialog() { }

    /**
     * Shows the dialog modally and returns only after it closes. resetProgress runs only after its
     * confirmation is accepted. openUri receives a file: URI of a folder. Database writes happen
     * only on SAVED; a REMOVE_ASKED outcome is left to the caller.
     */
    public static Outcome show(Window owner, Db db, Folder book, CoverCache covers,
                               Consumer<Boolean> resetProgress, Consumer<String> openUri) {
        List<ZikFile> tracks = db.getZikFiles(book.id);

        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Book properties");
        d.setHeaderText(book.name);

        TextField name = new TextField(book.name);
        Spinner<Integer> cutIntro = Forms.number(0, MAX_CUT_S, book.cutIntro, 1);
        Spinner<Integer> cutEnd = Forms.number(0, MAX_CUT_S, book.cutEnd, 1);
        SpeedControl speed = new SpeedControl();
        speed.setSpeed(book.speed);
        // The cover editor reads the live name field, so "Generate" uses the title as currently
        // typed, not the stored one.
        CoverEditor cover = new CoverEditor(book, tracks, covers, name);

        // Narrower name field: the cover column sits beside the form
        name.setPrefColumnCount(22);
        GridPane g = Forms.grid();
        int t = 0;
        t = Forms.row(g, t, "Name", name, null);
        g.add(Forms.section("Cut"), 0, t++, 2, 1);
        t = Forms.row(g, t, "Cut intros (seconds)", cutIntro,
                "Trims the first seconds of each chapter while playing.");
        t = Forms.row(g, t, "Cut ends (seconds)", cutEnd,
                "Stops playback a few seconds before each chapter ends.");
        g.add(Forms.section("Playing"), 0, t++, 2, 1);
        // The returned row index is dropped: t restarts at 0 for the Information grid below.
        Forms.row(g, t, "Speed", speed, null);
        VBox coverBox = new VBox(4, Forms.section("Cover"), cover.node());
        HBox upper = new HBox(18, g, coverBox);
        HBox.setHgrow(g, Priority.ALWAYS);

        // Facts, below
        g = Forms.grid();
        t = 0;
        g.add(Forms.section("Information"), 0, t++, 2, 1);
        for (String[] row : information(book, tracks)) {
            Label value = new Label(row[1]);
            value.setWrapText(true);
            // "Open" beside a location: its enabled/disabled state must MEAN something,
            // so it asks whether the location still exists (moved, renamed, drive not
            // connected). Unchecked, an always-enabled button lets you open a folder
            // that is not there.
            value.setMaxWidth(row[2] == null ? 560 : 470);
            Node cell = value;
            if (row[2] != null) {
                // Existence is checked once, when the dialog opens. The button does not follow a
                // drive connected later.
                Path where = folderOf(Path.of(row[2]));
                Button open = new Button("Open");
                open.setMinWidth(Region.USE_PREF_SIZE);
                if (where == null) {
                    open.setDisable(true);
                    value.setText(value.getText()
                            + "\n(not found: moved, renamed, or its drive is not connected)");
                }
                else {
                    open.setTooltip(new Tooltip("Show " + where + " in the file manager"));
                    // Opens the containing folder, not the file itself (see folderOf).
                    open.setOnAction(e -> openUri.accept(where.toUri().toString()));
                }
                // Without a width the Label grows and hides the button
                value.setPrefWidth(470);
                value.setMinWidth(0);
                HBox h = new HBox(10, value, open);
                h.setAlignment(Pos.TOP_LEFT);
                cell = h;
            }
            t = Forms.row(g, t, row[0], cell, null);
        }

        // One-element array so the button lambdas can write it. Non-null means a one-off action,
        // which wins over any edits.
        Outcome[] action = {null};
        Button reset = new Button("Reset progress…");
        reset.setOnAction(e -> {
            // The alert is owned by this dialog's window, so it stays in front of the properties
            // dialog.
            if (confirmReset(d.getDialogPane().getScene().getWindow(), book, resetProgress)) {
                action[0] = Outcome.PROGRESS_RESET;
                // action[0] is set before closing, so the close handler lets this through without
                // asking. The result is never save, so nothing is written.
                d.setResult(ButtonType.CLOSE);
                d.close();
            }
        });
        Button remove = new Button("Remove from the library…");
        remove.setOnAction(e -> {
            action[0] = Outcome.REMOVE_ASKED;
            d.setResult(ButtonType.CLOSE);
            d.close();
        });
        HBox actions = new HBox(8, reset, remove);
        actions.setPadding(new Insets(12, 0, 0, 0));

        d.getDialogPane().setContent(new VBox(upper, g, actions));
        ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);

        // X closes the dialog exactly like Cancel: ask before throwing away anything
        BooleanSupplier edited = () ->
                !name.getText().strip().equals(book.name.strip())
                        || Forms.value(cutIntro) != book.cutIntro
                        || Forms.value(cutEnd) != book.cutEnd
                        || Math.abs(speed.getSpeed() - book.speed) > 1e-9
                        || cover.isChanged();
        // The edited check strips the name, matching the stripped name saved below, and treats
        // speed differences under 1e-9 as equal.
        d.setOnCloseRequest(e -> {
            // No prompt for a one-off action, after Save was pressed, or when nothing differs from
            // the stored values.
            if (action[0] != null || d.getResult() == save || !edited.getAsBoolean()) return;
            Alert ask = new Alert(Alert.AlertType.CONFIRMATION);
            ask.initOwner(d.getDialogPane().getScene().getWindow());
            ask.setTitle("Unsaved changes");
            ask.setHeaderText("Save the changes to \"" + book.name + "\"?");
            ask.setContentText("You changed this book's properties and did not save them.");
            ButtonType yes = new ButtonType("Save", ButtonBar.ButtonData.YES);
            ButtonType no = new ButtonType("Don't save", ButtonBar.ButtonData.NO);
            ButtonType back = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            ask.getButtonTypes().setAll(yes, no, back);
            // Closing the question with its own X counts as "Cancel": the dialog stays open.
            ButtonType answer = ask.showAndWait().orElse(back);
            // Turning the close into a save makes the code after showAndWait apply the values.
            if (answer == yes) d.setResult(save);
            else if (answer == back) {
                // Consuming the request keeps the dialog open. The result is cleared so the
                // earlier Cancel is not kept.
                e.consume();
                d.setResult(null);
            }
            // "Don't save" leaves the result as-is: Outcome.CANCELLED
        });

        // Closing with no result at all is treated as Cancel.
        ButtonType result = d.showAndWait().orElse(ButtonType.CANCEL);
        // A reset or removal returns here, so unsaved edits are dropped.
        if (action[0] != null) return action[0];
        if (result != save) return Outcome.CANCELLED;

        // Re-read so fields changed elsewhere while the dialog was open survive. Only name, cuts
        // and speed are overwritten.
        Folder fresh = db.getFolder(book.id);
        if (fresh == null) return Outcome.CANCELLED; // removed meanwhile
        String newName = name.getText().strip();
        // A blank name keeps the stored one.
        if (!newName.isEmpty()) fresh.name = newName;
        fresh.cutIntro = Forms.value(cutIntro);
        fresh.cutEnd = Forms.value(cutEnd);
        fresh.speed = speed.getSpeed();
        db.updateFolder(fresh);
        // The cover is stored after the row, against the re-read folder. The editor writes only if
        // something was changed.
        cover.save(fresh);
        return Outcome.SAVED;
    }

    /** Reset confirmation, with the "forget what was listened to" option (heat bars). */
    private static boolean confirmReset(Window owner, Folder book, Consumer<Boolean> reset) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.initOwner(owner);
        a.setTitle("Reset progress");
        a.setHeaderText("Start \"" + book.name + "\" over?");
        CheckBox history = new CheckBox(
                "Also forget what was listened to (clears the heat bars)");
        VBox box = new VBox(10, new Label(
                "Every track goes back to its beginning and the book to \"not started\"."), history);
        a.getDialogPane().setContent(box);
        // Anything but OK, including closing the alert, aborts without calling reset.
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return false;
        // true means the listening history is cleared as well.
        reset.accept(history.isSelected());
        return true;
    }

    /** The folder to show for a path: itself if it is one, its parent directory if not, and
     *  null if nothing remains of it (moved, renamed, drive not connected). */
    static Path folderOf(Path p) {
        // Example: "/books/a.zip" gives "/books"; a missing path, or an existing root with no
        // parent, gives null.
        if (Files.isDirectory(p)) return p;
        Path parent = p.getParent();
        return Files.exists(p) && parent != null ? parent : null;
    }

    /** The "Information" rows. Each row carries an optional location to offer opening: for the
     *  import line, that is the file or zip the user chose; for the storage line, where the
     *  book really plays from now. */
    private static List<String[]> information(
        Folder book, List<ZikFile> tracks) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        // A null type is mapped to "" because a switch on a null String throws
        // NullPointerException.
        String source = switch (book.originalType == null ? "" : book.originalType) {
            case "zip" -> "Zip: " + book.originalFile;
            case "m4b" -> "M4B: " + book.originalFile;
            case "folder" -> "Folder: " + book.originalFile;
            // Falls back to the play path when no original file was recorded.
            case "file", "files" -> book.originalFile != null ? book.originalFile : book.path;
            default -> book.path;
        };

        // The on-disk answer to the user's question: where this book actually lives now
        boolean copied = book.localCopy != null && book.path != null
                && book.path.startsWith(book.localCopy);
        String storage = copied
                ? "Copy, in BookPlayer's folder: " + book.localCopy
                  + "\nThe original can be moved or deleted."
                : "Link, played where it is: " + book.path
                  + (book.localCopy != null ? "\nM4B chapters made in " + book.localCopy : "")
                  + "\nMoving or deleting these files breaks the book.";

        int finished = 0;
        for (var z : tracks) if (z.finished) finished++;

        // The location to open with each row ("Open" next to it, whatever is left of it)
        String origin = book.originalFile != null ? book.originalFile : book.path;
        String played = copied ? book.localCopy : book.path;
        // A linked book with no original file gives origin == played, so the storage row gets no
        // button.
        boolean samePlace = origin != null && played != null && origin.equals(played);
        // Each row: label, text, location to open or null; null means no "Open" button.
        return List.of(
                new String[] { "Source", source, origin },
                // No Open on the storage row when it says the same thing as the source one:
                // two identical rows, one button to pick between them, is not a choice
                new String[] { "Storage", storage, samePlace ? null : played },
                new String[] { "Tracks",
                        tracks.size() + (finished > 0 ? "  (" + finished + " finished)" : ""), null },
                new String[] { "Duration", book.duration > 0
                        ? TimeFormat.format((long) book.duration) : "being measured", null },
                new String[] { "Listened", TimeFormat.format(book.timeListened), null },
                new String[] { "Added", book.date_added > 0
                        ? df.format(new Date(book.date_added)) : "-", null },
                new String[] { "Last listened", book.lLastAccess > 0
                        ? df.format(new Date(book.lLastAccess)) : "never", null });
    }
}
