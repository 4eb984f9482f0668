/*
 * Edits one book's cover without storing anything until the book is saved. The constructor loads
 * the stored bytes from the cache, and every way of getting a new picture goes through set, which
 * updates the working bytes, marks the editor changed and redraws the frame. Those ways are a
 * dropped file, a chosen file, a generated image, a rescan of the book's files, or removal.
 * BookPropertiesDialog reads isChanged to decide whether closing should ask first. It calls save
 * only after the book row is updated, so the cache is written with the freshly reloaded Folder.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.covers.CoverFinder;
import com.quadatix.bookplayer.covers.CoverGenerator;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The cover column in book properties: the picture at a fixed size, and the controls laid out
 * as a two-by-two grid. A change is only stored when the book is saved.
 */
final class CoverEditor {

    /**
     * Side of the square frame in pixels; pictures are decoded at twice this, 300 px, so they stay
     * sharp when shown smaller.
     */
    private static final double SHOWN = 150;
    /**
     * 20 MiB, that is 20 × 1024 × 1024 = 20,971,520 bytes, compared with the file length before
     * anything is read.
     */
    private static final long MAX_BYTES = 20L * 1024 * 1024;

    private final Folder book;
    private final List<ZikFile> tracks;
    private final CoverCache covers;
    private final TextField name;

    private final ImageView view = new ImageView();
    private final Label empty = new Label("No cover");
    private final Label note = new Label();
    private final StackPane frame;
    private final VBox root;

    /**
     * Bytes of the picture now shown; null means no cover. Only set replaces it after
     * construction.
     */
    private byte[] current;
    private boolean changed;
    /**
     * Passed to the generator and then incremented, so successive clicks on Generate give 0, 1, 2…
     * and different colours.
     */
    private int variant;
    /**
     * Static, so every editor in the session starts the file chooser in the folder of the last
     * picked file.
     */
    private static File lastDir;

    CoverEditor(Folder book, List<ZikFile> tracks, CoverCache covers, TextField name) {
        this.book = book;
        this.tracks = tracks;
        this.covers = covers;
        this.name = name;
        this.current = covers.stored(book.id);

        view.setFitWidth(SHOWN);
        view.setFitHeight(SHOWN);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        empty.setStyle("-fx-text-fill: #777777;");
        // The label sits under the image; show hides the label whenever there is an image to
        // display.
        frame = new StackPane(empty, view);
        frame.setMinSize(SHOWN, SHOWN);
        frame.setMaxSize(SHOWN, SHOWN);
        frame.setStyle("-fx-background-color: #e6e6e6; -fx-background-radius: 6;");
        Tooltip.install(frame, new Tooltip("Drop an image here to use it"));
        frame.setOnDragOver(e -> {
            // Accepts the drag only if at least one dragged file has an image extension, so other
            // drops are refused at the pointer.
            if (e.getDragboard().hasFiles() && e.getDragboard().getFiles()
                    .stream().anyMatch(CoverEditor::isImage)) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });
        frame.setOnDragDropped(e -> {
            // Only the first file with an image extension is used; the rest of the drop is
            // ignored.
            e.getDragboard().getFiles().stream().filter(CoverEditor::isImage)
                    .findFirst().ifPresent(this::useFile);
            e.setDropCompleted(true);
            e.consume();
        });

        Button change = button("Change…", "Use an image file (JPEG or PNG)");
        change.setOnAction(e -> choose());
        Button generate = button("Generate",
                "Draw a cover with the book's title (again: other colours)");
        generate.setOnAction(e ->
                set(CoverGenerator.generate(name.getText(), variant++),
                        "Generated from the title. Generate again for other colours."));
        Button find = button("Find again",
                "Look again for a picture in the book's files "
                        + "(cover.jpg, the M4B or MP3 tags, the zip)");
        find.setOnAction(e -> findAgain(find));
        Button remove = button("Remove", "No cover for this book");
        // Removal is a change like any other: current becomes null and changed becomes true, so
        // save passes null to the cache.
        remove.setOnAction(e -> set(null, "No cover: the list shows an empty square."));

        note.setWrapText(true);
        note.setStyle("-fx-font-size: 11px; -fx-opacity: 0.8;");

        // Two by two: each button keeps a normal width whatever the window
        GridPane buttons = new GridPane();
        buttons.setHgap(6);
        buttons.setVgap(6);
        buttons.addRow(0, change, generate);
        buttons.addRow(1, find, remove);
        // Note width: 150 + 60 = 210 px.
        note.setMaxWidth(SHOWN + 60);

        root = new VBox(8, frame, buttons, note);
        root.setAlignment(Pos.TOP_CENTER);
        root.setPadding(new Insets(2, 0, 4, 0));

        show();
        if (current == null) {
            note.setText("No picture was found in the book's files. "
                    + "Change it, or generate one.");
        }
    }

    Node node() {
        return root;
    }

    boolean isChanged() {
        return changed;
    }

    /** Persists an actual change (called once the book row is saved). */
    void save(Folder saved) {
        // Without a change the cache is not written at all, even on Save.
        if (changed) covers.set(saved, current);
    }

    private static Button button(String text, String tip) {
        Button b = new Button(text);
        // Lets each button fill its grid cell, while the minimum keeps its label from being cut.
        b.setMaxWidth(Double.MAX_VALUE);
        b.setMinWidth(Region.USE_PREF_SIZE);
        b.setTooltip(new Tooltip(tip));
        return b;
    }

    private void set(byte[] bytes, String message) {
        // Single entry point for a new picture; changed is never set back to false, so reverting
        // by hand still counts as edited.
        current = bytes;
        changed = true;
        note.setText(message);
        show();
    }

    private void show() {
        // A null image, whether there are no bytes or they cannot be decoded, brings back the grey
        // background and the "No cover" label.
        Image img = CoverCache.decode(current, SHOWN * 2);
        view.setImage(img);
        empty.setVisible(img == null);
        frame.setStyle(img == null
                ? "-fx-background-color: #e6e6e6; -fx-background-radius: 6;" : "");
    }

    private void choose() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Cover of " + book.name);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Images (JPEG, PNG)", "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG"));
        // Start folder: the last used one, else the book's path if it is a directory, else its
        // parent. It is only applied if it exists as a directory.
        File start = lastDir;
        if (start == null && book.path != null) {
            File p = new File(book.path);
            start = p.isDirectory() ? p : p.getParentFile();
        }
        if (start != null && start.isDirectory()) fc.setInitialDirectory(start);
        File f = fc.showOpenDialog(root.getScene().getWindow());
        if (f != null) {
            // Remembered only when a file was actually picked.
            lastDir = f.getParentFile();
            useFile(f);
        }
    }

    private void useFile(File f) {
        try {
            // Rejects oversized files before reading them into memory.
            if (f.length() > MAX_BYTES) {
                note.setText("This image is too big (over 20 MB).");
                return;
            }
            byte[] bytes = Files.readAllBytes(f.toPath());
            // Decoding at 32 px is a cheap test that the bytes form a readable picture.
            if (CoverCache.decode(bytes, 32) == null) {
                note.setText(f.getName() + " is not an image BookPlayer can read (JPEG or PNG).");
                return;
            }
            set(bytes, "From " + f.getName());
        } catch (Exception e) {
            // Any read failure, such as a vanished file, becomes a note instead of an error.
            note.setText("Cannot read " + f.getName() + ": " + e.getMessage());
        }
    }

    private void findAgain(Button button) {
        // Disabled until the search finishes, so the search cannot run twice at once.
        button.setDisable(true);
        note.setText("Looking…");
        // The search runs off the JavaFX thread; its result is applied through runLater, since
        // controls may only change on that thread.
        Thread t = new Thread(() -> {
            List<CoverFinder.Found> found = CoverFinder.findAll(book, tracks);
            Platform.runLater(() -> {
                button.setDisable(false);
                if (found.isEmpty()) {
                    note.setText("No picture found in the book's files.");
                }
                else if (found.size() == 1) {
                    set(found.get(0).bytes(), "Found: " + found.get(0).source() + ".");
                }
                else {
                    note.setText(found.size() + " pictures found.");
                    // The chooser is modal and runs inside the runLater task, so the note stays on
                    // "N pictures found." while it is open.
                    CoverFinder.Found chosen = choose(found);
                    if (chosen != null) {
                        set(chosen.bytes(), "Chosen: " + chosen.source() + ".");
                    }
                }
            });
        }, "cover-find");
        // A daemon thread does not keep the application alive if it quits mid-search.
        t.setDaemon(true);
        t.start();
    }

    /** Grid of the found candidates. Returns the clicked one, null if cancelled. */
    private CoverFinder.Found choose(List<CoverFinder.Found> found) {
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(root.getScene().getWindow());
        d.setTitle("Choose a cover");
        d.setHeaderText(found.size() + " pictures were found for \""
                + book.name + "\". Click the one to use.");

        TilePane tiles = new TilePane(10, 10);
        tiles.setPrefColumns(4);
        tiles.setPadding(new Insets(4));
        // A one-element array lets the click handler record its pick; it stays null on Cancel or
        // when the window is closed.
        CoverFinder.Found[] picked = {null};
        for (CoverFinder.Found f : found) {
            Image img = CoverCache.decode(f.bytes(), 240);
            // Skipped pictures still count in the row estimate below, which is computed from
            // found.size().
            if (img == null) continue; // unreadable: skipped
            ImageView v = new ImageView(img);
            v.setFitWidth(120);
            v.setFitHeight(120);
            v.setPreserveRatio(true);
            StackPane pic = new StackPane(v);
            // Fixed size: every picture takes the same place, whatever its caption
            pic.setMinSize(124, 124);
            pic.setMaxSize(124, 124);
            Label cap = new Label(f.source());
            cap.setMaxWidth(124);
            cap.setStyle("-fx-font-size: 10px;");
            cap.setWrapText(true);
            VBox cell = new VBox(4, pic, cap);
            cell.setAlignment(Pos.TOP_CENTER);
            cell.setPadding(new Insets(4));
            String normal = "-fx-background-radius: 6; -fx-cursor: hand;";
            cell.setStyle(normal);
            cell.setOnMouseEntered(e -> cell.setStyle(
                    normal + "-fx-background-color: #dce8fb;"));
            cell.setOnMouseExited(e -> cell.setStyle(normal));
            Tooltip.install(cell, new Tooltip(f.source()));
            cell.setOnMouseClicked(e -> {
                picked[0] = f;
                d.setResult(ButtonType.OK);
                d.close();
            });
            tiles.getChildren().add(cell);
        }
        ScrollPane sp = new ScrollPane(tiles);
        sp.setFitToWidth(true);
        sp.setPrefViewportWidth(556);  // about 4 tiles across
        // Rounds up to whole rows of four: 5 pictures give (5 + 3) / 4 = 2 rows, or 330 px; 13
        // give 4 rows, or 660 px, capped at 460.
        int rows = (found.size() + 3) / 4;
        sp.setPrefViewportHeight(Math.min(460, rows * 165));
        d.getDialogPane().setContent(sp);
        d.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        d.showAndWait();
        return picked[0];
    }

    private static boolean isImage(File f) {
        // Judges by extension only, lowercased with Locale.ROOT so that case folding does not
        // depend on the system locale.
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }
}
