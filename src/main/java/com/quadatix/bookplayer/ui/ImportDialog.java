/*
 * Builds a modal dialog that turns analysed import candidates into a list of Choice records, one
 * per book to add. Unsupported candidates are split off first; when nothing else remains, only
 * their problems and the help text are shown and an empty list is returned. Otherwise two
 * Runnables keep the dialog in step with its controls: fillBooks rebuilds the title field or book
 * list, and update recomputes the M4B section, the forced-copy note, the disk-space line, the Add
 * button and the header. Both read the book set through current(), so the grouping choice decides
 * what is shown, measured and finally returned. After Add, the options are read once more,
 * optionally saved to settings, and ticked folders are expanded into one choice per sub-folder.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.settings.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The dialog that asks how analysed books are to be added.
 */
public final class ImportDialog {

    /** Free-space headroom kept in hand. */
    private static final long SPACE_MARGIN = 200L << 20;

    /**
     * Only the static methods are used, and the class holds no state.
     */
    private ImportDialog() {
    }

    /** What to add and how — one entry per book, whatever is inside it. */
    public record Choice(BookImporter.Candidate candidate, String name, BookImporter.Options options) {
    }

    /**
     * Asks what to add, or shows why nothing can be added. Returns an empty list when the
     * dialog is cancelled.
     */
    public static List<Choice> show(Window owner, List<BookImporter.Candidate> analyzed,
                                    Settings settings, Path booksDir) {
        // Both lists keep the order of analyzed; the unsupported ones are still listed as problem
        // rows under the chosen books.
        List<BookImporter.Candidate> ok = analyzed.stream()
                .filter(c -> c.kind() != BookImporter.Kind.UNSUPPORTED).toList();
        List<BookImporter.Candidate> bad = analyzed.stream()
                .filter(c -> c.kind() == BookImporter.Kind.UNSUPPORTED).toList();
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Add books");
        // This instance identifies the Add button, both for lookupButton in update and for the
        // result check after showAndWait.
        ButtonType add = new ButtonType("Add", ButtonBar.ButtonData.OK_DONE);
        d.getDialogPane().getButtonTypes().addAll(add, ButtonType.CANCEL);
        VBox content = new VBox(10);
        content.setPadding(new Insets(4));
        content.setPrefWidth(560);

        // With no supported candidate, Add is removed so only Cancel remains, and an empty list is
        // returned whatever closes the dialog.
        if (ok.isEmpty()) {
            d.setHeaderText("Nothing BookPlayer can add");
            d.getDialogPane().getButtonTypes().remove(add);
            for (BookImporter.Candidate c : bad) {
                content.getChildren().add(problemRow(c));
            }
            content.getChildren().add(Forms.hint(helpText()));
            d.getDialogPane().setContent(content);
            d.showAndWait();
            return List.of();
        }

        // A bare list of audio files offers "one book" beside "one book per file":
        // which is meant cannot be told from the files.
        List<BookImporter.Candidate> loose = ok.stream()
                .filter(c -> c.kind() == BookImporter.Kind.AUDIO || c.kind() == BookImporter.Kind.MP4)
                .toList();
        // Grouping is offered only when there are at least two loose files and every supported
        // candidate is one: three mp3s offer it, two mp3s plus a folder do not.
        boolean offerGroup = loose.size() >= 2 && loose.size() == ok.size();
        ToggleGroup grouping = new ToggleGroup();
        RadioButton asOne = new RadioButton("One book: these " + loose.size()
                + " files are its chapters");
        RadioButton asMany = new RadioButton("One book per file (" + loose.size() + " books)");
        asOne.setToggleGroup(grouping);
        asMany.setToggleGroup(grouping);
        // Default to one book when all files share a folder and none is an M4B.
        boolean sameFolder = offerGroup && loose.stream()
                .map(c -> c.path().getParent()).distinct().count() == 1;
        (sameFolder && loose.stream().noneMatch(c -> c.kind() == BookImporter.Kind.MP4)
                ? asOne : asMany).setSelected(true);
        // The grouped candidate is analysed up front, even when "one book per file" is selected,
        // so switching buttons needs no new analysis; it stays null when grouping is not offered.
        BookImporter.Candidate group = offerGroup
                ? BookImporter.analyzeAsOneBook(loose.stream().map(BookImporter.Candidate::path).toList())
                : null;

        VBox books = new VBox(8);
        TextField title = new TextField();
        // Rebuilds the books area from scratch on each grouping change: a title field for a single
        // book, a read-only list otherwise.
        Runnable fillBooks = () -> {
            books.getChildren().clear();
            List<BookImporter.Candidate> visible = current(ok, group, asOne.isSelected() && offerGroup);
            if (visible.size() == 1) {
                BookImporter.Candidate c = visible.get(0);
                // The title is kept only while it still belongs to the same candidate, stored as
                // user data; switching views replaces it with the new single book's name, and a
                // blank field is always refilled.
                if (title.getText().isBlank() || !Objects.equals(title.getUserData(), c)) {
                    title.setText(c.name());
                }
                title.setUserData(c);
                Label summary = new Label(c.summary() + "\n" + c.path());
                summary.setWrapText(true);
                summary.setStyle("-fx-font-size: 11px; -fx-opacity: 0.8;");
                books.getChildren().addAll(new Label("Title"), title, summary);
            } else {
                // A new ListView is made on each rebuild, so no selection or scroll position
                // carries over.
                ListView<BookImporter.Candidate> rows = new ListView<>();
                rows.getItems().setAll(visible);
                rows.setCellFactory(v -> new ListCell<>() {
                    @Override
                    protected void updateItem(BookImporter.Candidate c, boolean empty) {
                        super.updateItem(c, empty);
                        // Cells are reused, so an empty cell must drop the graphic left by an
                        // earlier item.
                        if (empty || c == null) {
                            setGraphic(null);
                            return;
                        }
                        Label name = new Label(c.name());
                        name.setStyle("-fx-font-weight: bold;");
                        Label summary = new Label(c.summary());
                        summary.setStyle("-fx-font-size: 11px; -fx-opacity: 0.8;");
                        setGraphic(new VBox(1, name, summary));
                    }
                });
                rows.setFocusTraversable(false);
                // About 44 pixels per row plus 4, capped at 230: three books give 136, six would
                // give 268 and are capped at 230.
                rows.setPrefHeight(Math.min(230, visible.size() * 44 + 4));
                books.getChildren().add(rows);
            }
            for (BookImporter.Candidate c : bad) {
                books.getChildren().add(problemRow(c));
            }
        };
        grouping.selectedToggleProperty().addListener((obs, old, now) -> fillBooks.run());

        ToggleGroup chapters = new ToggleGroup();
        RadioButton split = new RadioButton("Split into chapters (one track per chapter)");
        RadioButton whole = new RadioButton("Keep as one file");
        split.setToggleGroup(chapters);
        whole.setToggleGroup(chapters);
        (settings.isImportSplitM4b() ? split : whole).setSelected(true);
        // Shown only when a book actually has an M4B in it.
        VBox chapterBox = new VBox(6, Forms.section("M4B audiobooks"), split, whole,
                Forms.hint("Chapters make the track list, the per-chapter bar and " +
                        "\"next chapter\" work. The M4B itself is never modified."));

        ToggleGroup storage = new ToggleGroup();
        RadioButton copy = new RadioButton("Copy into BookPlayer's folder");
        RadioButton link = new RadioButton("Link: play the files where they are");
        copy.setToggleGroup(storage);
        link.setToggleGroup(storage);
        (settings.isImportCopy() ? copy : link).setSelected(true);
        Label copyHint = Forms.hint("An independent copy: the book keeps working if the originals " +
                "are moved or deleted (you can delete them). Takes disk space.");
        Label linkHint = Forms.hint("Nothing is duplicated, but the book stops working if its files " +
                "are moved, renamed or deleted, or the drive is not connected.");
        // Starts empty; update rewrites its text and visibility on every change.
        Label forcedNote = Forms.hint("");
        // This style replaces the one set by Forms.hint, so the size is kept but the reduced
        // opacity is dropped; wrapping and maximum width stay.
        forcedNote.setStyle("-fx-font-size: 11px; -fx-text-fill: #8a5a00;");
        // forcedNote explains when the storage choice does not apply to every book.
        VBox storageBox = new VBox(6, Forms.section("Storage"),
                copy, indent(copyHint), link, indent(linkHint), forcedNote);

        // Text and colour are set by update from the space the current options need.
        Label space = new Label();
        space.setWrapText(true);
        space.setStyle("-fx-font-size: 11px;");
        // Read only after Add is pressed, and only the storage and split choices are saved.
        CheckBox remember = new CheckBox("Use these choices next time");

        // One tickbox per folder that can be split into sub-books, ticked when that
        // looks likely.
        Map<BookImporter.Candidate, CheckBox> perSub = new LinkedHashMap<>();
        // Only splittable folders get a tickbox; the folder's name prefixes the label only when
        // several books are listed, and the tooltip shows at most the first 15 sub-folder names.
        for (BookImporter.Candidate c : ok) {
            if (c.kind() == BookImporter.Kind.FOLDER && c.canSplitIntoSubBooks()) {
                CheckBox cb = new CheckBox((ok.size() > 1 ? "\"" + c.name() + "\": " : "")
                        + "one book per sub-folder (" + c.subBooks().size() + " books)");
                cb.setSelected(c.subBooksLikely());
                cb.setTooltip(new Tooltip(String.join("\n",
                        c.subBooks().stream().limit(15)
                                .map(p -> p.getFileName().toString()).toList())));
                perSub.put(c, cb);
            }
        }
        // Stays empty, with no heading, when no folder can be split.
        VBox subBox = new VBox(6);
        if (!perSub.isEmpty()) {
            subBox.getChildren().add(Forms.section("Sub-folders"));
            subBox.getChildren().addAll(perSub.values());
            subBox.getChildren().add(Forms.hint("Tick it for a series (\"Book 1\", \"Book 2\"...), " +
                    "leave it for one book split into parts (\"CD 1\", \"CD 2\"...). " +
                    "Point at a box to see the sub-folders."));
        }

        // Recomputes every derived part of the dialog from the current controls; it is run once
        // before showing and again on each choice change.
        Runnable update = () -> {
            List<BookImporter.Candidate> visible = current(ok, group, asOne.isSelected() && offerGroup);
            boolean splitM4b = split.isSelected();
            boolean anyMp4 = visible.stream().anyMatch(BookImporter.Candidate::hasMp4);
            chapterBox.setVisible(anyMp4);
            chapterBox.setManaged(anyMp4);
            // Books that are copied whatever the storage choice.
            long forced = visible.stream()
                    .filter(c -> c.copyForced(splitM4b)).count();
            // When every visible book is copied anyway, Link is disabled; a selected Link is
            // switched to Copy, which changes the storage toggle and so runs update again from
            // within itself.
            boolean allForced = forced == visible.size();
            link.setDisable(allForced);
            if (allForced && link.isSelected()) {
                copy.setSelected(true);
            }
            // The reason names zips when any are present, adding split M4B when an MP4 is being
            // split; with no zips the forced copies are taken to be split M4Bs.
            String why = visible.stream().anyMatch(c -> c.kind() == BookImporter.Kind.ZIP)
                    ? (visible.stream().anyMatch(c -> c.kind() == BookImporter.Kind.MP4 && splitM4b)
                        ? "Zips and split M4B" : "Zips")
                    : "M4B split into chapters";
            // Nothing forced leaves the note empty and hidden; the next two steps may still add to
            // it or replace it.
            forcedNote.setText(forced == 0 ? ""
                    : allForced
                        ? why + " are always copied: their files have to be extracted or created."
                        : why + " are always copied; the choice applies to the others.");
            forcedNote.setVisible(forced > 0);
            forcedNote.setManaged(forced > 0);
            // Linked folders with M4B files still get their chapters written into
            // BookPlayer's folder when splitting.
            long linkedChapters = link.isSelected() && splitM4b
                    ? visible.stream()
                        .filter(c -> (c.kind() == BookImporter.Kind.FOLDER || c.kind() == BookImporter.Kind.FILES)
                                && c.hasMp4())
                        .mapToLong(BookImporter.Candidate::mp4Bytes).sum() : 0;
            // Counts only with Link and split chosen: the M4B bytes of folder and file-list books,
            // which are written into BookPlayer's folder even though the rest stays in place.
            if (linkedChapters > 0) {
                forcedNote.setText(forcedNote.getText()
                                + (forcedNote.getText().isEmpty() ? "" : "\n")
                                + "Linked folders keep their files in place, but their M4B files "
                                + "are cut into chapters written in BookPlayer's folder ("
                                + BookImporter.formatBytes(linkedChapters)
                                + "). Choose \"Keep as one file\" to write nothing.");
                forcedNote.setVisible(true);
                forcedNote.setManaged(true);
            }
            // Linked M4B files kept whole replace the note with a playback warning.
            boolean m4bLinkedWhole = !splitM4b && link.isSelected() && anyMp4;
            // This replaces the whole note, including any forced-copy text; it cannot meet the
            // linked-chapters text, which needs splitting while this needs keeping whole.
            if (m4bLinkedWhole) {
                forcedNote.setText("Linked M4B files are played as they are, and some do not play in "
                        + "BookPlayer. Copy rewrites them into a file that plays.");
                forcedNote.setVisible(true);
                forcedNote.setManaged(true);
            }
            BookImporter.Options options = new BookImporter.Options(
                    copy.isSelected() ? BookImporter.Storage.COPY : BookImporter.Storage.LINK, splitM4b);
            // Unknown free space (-1) counts as enough; otherwise need plus the 200 MiB margin
            // must fit, so 1 GiB to write with 1.1 GiB free fails, since 1224 MiB exceeds about
            // 1126 MiB.
            long need = visible.stream().mapToLong(c -> c.bytesWritten(options)).sum();
            long free = freeSpace(booksDir);
            boolean enough = free < 0 || need + SPACE_MARGIN <= free;
            String where = booksDir.toAbsolutePath().toString();
            space.setText(need == 0
                    ? "Nothing is copied: no extra disk space needed."
                            + (free >= 0 ? "  (" + BookImporter.formatBytes(free) + " free)" : "")
                    : "Writes about " + BookImporter.formatBytes(need) + " into " + where
                            + (free >= 0 ? "  ·  " + BookImporter.formatBytes(free) + " free" : "")
                            + (enough ? "" : "\nNot enough free space: free some space, or choose Link."));
            space.setStyle("-fx-font-size: 11px;"
                    + (enough ? "" : " -fx-text-fill: #b3261e; -fx-font-weight: bold;"));
            // The lookup is guarded in case the pane has no node for Add.
            Node addButton = d.getDialogPane().lookupButton(add);
            if (addButton != null) {
                addButton.setDisable(!enough);
            }
            // A ticked folder counts as its sub-folders, any other book as one: a folder with four
            // sub-books ticked plus one zip gives "Add 5 books".
            int count = 0;
            for (BookImporter.Candidate c : visible) {
                count += perSub.containsKey(c) && perSub.get(c).isSelected() ? c.subBooks().size() : 1;
            }
            d.setHeaderText(count == 1 ? "Add \"" + visible.get(0).name() + "\""
                    : "Add " + count + " books");
        };
        // Any of the three radio groups changing reruns update; the grouping group also reruns
        // fillBooks through its earlier listener.
        chapters.selectedToggleProperty().addListener((obs, old, now) -> update.run());
        storage.selectedToggleProperty().addListener((obs, old, now) -> update.run());
        grouping.selectedToggleProperty().addListener((obs, old, now) -> update.run());

        if (offerGroup) {
            content.getChildren().add(new VBox(6,
                    Forms.section("Several audio files"), asOne, asMany));
        }
        content.getChildren().addAll(books, subBox, chapterBox, storageBox, space, remember);
        // Sub-folder ticks change only the header count, so only update needs to rerun.
        for (CheckBox cb : perSub.values()) {
            cb.selectedProperty().addListener((obs, old, now) -> update.run());
        }
        // The initial runs fill the content before the dialog is shown, so the first view already
        // matches the defaults.
        fillBooks.run();
        update.run();
        d.getDialogPane().setContent(content);
        d.setResizable(true);

        // Cancel and closing the window both give a result other than Add and return an empty
        // list.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != add) {
            return List.of();
        }
        // Options are rebuilt from the final state of the buttons instead of reusing those
        // computed in update.
        BookImporter.Options options = new BookImporter.Options(
                copy.isSelected() ? BookImporter.Storage.COPY : BookImporter.Storage.LINK,
                split.isSelected());
        if (remember.isSelected()) {
            settings.setImportCopy(copy.isSelected());
            settings.setImportSplitM4b(split.isSelected());
        }
        // The same book set that was displayed, so grouping is returned as one book exactly when
        // it was shown as one.
        List<BookImporter.Candidate> list = current(ok, group, asOne.isSelected() && offerGroup);
        List<Choice> out = new ArrayList<>();
        for (BookImporter.Candidate c : list) {
            if (perSub.containsKey(c) && perSub.get(c).isSelected()) {
                // One book per sub-folder: each sub-folder is analysed as its own book and
                // named from itself.
                for (Path sub : c.subBooks()) {
                    // Each sub-folder is analysed afresh; unsupported ones are dropped, so fewer
                    // books may be returned than the header counted.
                    BookImporter.Candidate sc = BookImporter.analyze(sub);
                    if (sc.kind() != BookImporter.Kind.UNSUPPORTED) {
                        out.add(new Choice(sc, sc.name(), options));
                    }
                }
                continue;
            }
            // With a single book, a non-blank edited title names it.
            String name = list.size() != 1 || title.getText().isBlank()
                    ? c.name() : title.getText().strip();
            out.add(new Choice(c, name, options));
        }
        return out;
    }

    /** The books to add, as currently displayed. */
    private static List<BookImporter.Candidate> current(List<BookImporter.Candidate> ok,
                                                        BookImporter.Candidate group, boolean grouped) {
        // grouped is true only when offerGroup is, so the group returned is the one analysed up
        // front, never null.
        return grouped ? List.of(group) : ok;
    }

    /**
     * Shifts a hint 26 pixels right so it sits under its radio button's text, not under the
     * button.
     */
    private static Node indent(Node n) {
        VBox b = new VBox(n);
        b.setPadding(new Insets(0, 0, 0, 26));
        return b;
    }

    private static Node problemRow(BookImporter.Candidate c) {
        // Shows the file name and the analyser's reason for rejecting it, in red.
        Label l = new Label("✗ " + c.path().getFileName() + ": " + c.problem());
        l.setWrapText(true);
        l.setStyle("-fx-text-fill: #b3261e; -fx-font-size: 12px;");
        return l;
    }

    /**
     * Shared text listing the kinds of input that can be added, shown when nothing could be.
     */
    static String helpText() {
        return "BookPlayer adds: a zip of audio files, an M4B audiobook, an audio file "
                + "(mp3, m4a, wav, aiff), several audio files as one book, or a folder "
                + "of audio files (sub-folders included).";
    }

    /**
     * Usable space on the store of the nearest existing folder on the way to booksDir, or -1
     * when it cannot be asked.
     */
    static long freeSpace(Path booksDir) {
        // Walks up from booksDir to the nearest folder that exists, so a books folder not yet
        // created is measured on its parent's store; a null path or any exception gives -1,
        // meaning unknown.
        try {
            Path p = booksDir.toAbsolutePath();
            while (p != null && !Files.exists(p)) {
                p = p.getParent();
            }
            return p == null ? -1 : Files.getFileStore(p).getUsableSpace();
        } catch (Exception e) {
            return -1;
        }
    }
}
