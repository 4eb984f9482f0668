package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.heatmaps.HeatMap;
import com.quadatix.bookplayer.settings.Settings;
import com.quadatix.bookplayer.utils.NaturalOrder;
import com.quadatix.bookplayer.utils.TimeFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Left pane of the main window: the list of the user's folders (= books), with its
 * own toolbar on top, the search and sort rows, a status line and the import bar
 * above the list.
 *
 * Pure presentation: the imports are done elsewhere; this pane gets the node
 * (import bar) to place above the list and the needed callbacks.
 */
public class LibraryPane extends VBox {

    /**
     * Number of intensity values computed per book for the heat map bar.
     */
    private static final int BUCKETS = 150;

    private final Db db;
    private final Settings settings;
    private final CoverCache covers;

    // Source list: filtered by the search field, then wrapped in a SortedList
    // that applies the chosen order. The ListView sees only the ordered result.
    private final ObservableList<Folder> all = FXCollections.observableArrayList();
    private final FilteredList<Folder> filtered = new FilteredList<>(all);
    private final SortedList<Folder> sorted = new SortedList<>(filtered);

    private final ListView<Folder> list = new ListView<>(sorted);
    private final TextField search = new TextField();
    private final Label count = new Label();
    private final Label noMatch = new Label();
    private Node emptyLibrary;
    private Sort sort = Sort.LAST_LISTENED;

    /** Status line shown above the import bar; hidden when there is nothing to say. */
    private final Label status = new Label();
    /** Heat map cache per folder; invalidated on reload. */
    private final Map<Long, float[]> heatCache = new HashMap<>();
    /** Which books have their files missing, checked once per book until the next reload,
     * not on every repaint of a cell (disk access on every repaint would make the list stutter). */
    private final Map<Long, Boolean> missingCache = new HashMap<>();
    /** Book currently open in the player: highlighted in the list. */
    private long openFolderId = -1;
    private VBox findRows;
    private Runnable onShortcuts;

    private static final double COVER = 48;

    public LibraryPane(Db db,
                       Runnable onAddFile,
                       Runnable onAddFolder,
                       Runnable onStats,
                       Runnable onSettings,
                       Consumer<Folder> onOpen,
                       Consumer<Folder> onProperties,
                       Consumer<Folder> onRemove,
                       Node imports,
                       Settings settings,
                       CoverCache covers,
                       Consumer<Folder> onLocate) {
        this.db = db;
        this.settings = settings;
        this.covers = covers;
        try {
            // A null stored sort keeps LAST_LISTENED. An unknown name makes valueOf throw and
            // falls back to the same.
            if (settings.getLibrarySort() != null) sort = Sort.valueOf(settings.getLibrarySort());
        } catch (IllegalArgumentException ignored) {
            sort = Sort.LAST_LISTENED;
        }

        // === TOOLBAR ===
        MenuButton add = new MenuButton("+  Add book");
        add.setStyle("-fx-font-weight: bold;");
        // Keeps the button at its preferred width, so its text is not cut off when the pane is
        // narrow.
        add.setMinWidth(Region.USE_PREF_SIZE);
        add.setTooltip(new Tooltip("Ctrl+O: audio file or zip   ·   Ctrl+Shift+O: folder"));
        // Two kinds of source, two different things: the menu says so instead of
        // betting everything on the file picker's title.
        add.getItems().addAll(
                menuItem("Audio file or zip…",
                         "A zip, an M4B audiobook, an MP3… Several files picked together can make one book.",
                         onAddFile),
                menuItem("Folder of audio files…",
                         "A book made of many files (MP3 chapters, CD folders): the whole folder is one book.",
                         onAddFolder));
        Button stats = new Button("Stats");
        stats.setMinWidth(Region.USE_PREF_SIZE);
        stats.setTooltip(new Tooltip("Library, disk space, audio formats, version and links (Ctrl+T)"));
        stats.setOnAction(e -> onStats.run());

        Button settingsButton = new Button("Settings…");
        settingsButton.setMinWidth(Region.USE_PREF_SIZE);
        settingsButton.setOnAction(e -> onSettings.run());
        settingsButton.setTooltip(new Tooltip("Settings (Ctrl+,)   ·   Keyboard shortcuts: F1"));

        // The F1 reminder has to be visible, not only in the tooltip of the
        // Settings button.
        Button help = new Button("?");
        help.setMinWidth(Region.USE_PREF_SIZE);
        help.setStyle("-fx-font-weight: bold;");
        help.setTooltip(new Tooltip("Keyboard shortcuts (F1)"));
        help.setOnAction(e -> {
            if (onShortcuts != null) onShortcuts.run();
        });

        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);

        HBox toolbar = new HBox(8, add, gap, stats, settingsButton, help);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(8));

        status.setPadding(new Insets(0, 8, 6, 8));
        status.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        status.setWrapText(true);

        // === FIRST-RUN PLACEHOLDER ===
        // Shown in the list as its placeholder while the library is empty.
        Label emptyTitle = new Label("Your library is empty");
        emptyTitle.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        Button emptyFile = new Button("Add an audio file or a zip…");
        emptyFile.setOnAction(e -> onAddFile.run());
        Button emptyFolder = new Button("Add a folder of audio files…");
        emptyFolder.setOnAction(e -> onAddFolder.run());
        // Same width for both buttons, so that they line up.
        for (Button b : new Button[] {emptyFile, emptyFolder}) {
            b.setMaxWidth(260);
            b.setMinWidth(Region.USE_PREF_SIZE);
        }
        Label emptyHint = new Label("A book in many MP3 files? Add its folder.\n"
                + "You can also drop files and folders on this window.");
        emptyHint.setWrapText(true);
        emptyHint.setStyle("-fx-text-fill: #666666; -fx-text-alignment: center; -fx-font-size: 11px;");
        VBox empty = new VBox(10, emptyTitle, emptyFile, emptyFolder, emptyHint);
        empty.setAlignment(Pos.CENTER);
        empty.setPadding(new Insets(16));
        emptyLibrary = empty;
        list.setPlaceholder(empty);
        noMatch.setStyle("-fx-text-fill: #666666;");
        noMatch.setWrapText(true);

        // === BOOK SEARCH ===
        search.setPromptText("Search books  (Ctrl+F)");
        // The list is filtered on every keystroke.
        search.textProperty().addListener((obs, o, n) -> applyFilter());
        search.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                // Esc empties the field AND puts you back in the list: you have just cancelled the search.
                search.clear();
                list.requestFocus();
            } else if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.ENTER) {
                list.requestFocus();
                // Gives Enter in the list something to play when nothing was selected yet.
                if (list.getSelectionModel().isEmpty() && !sorted.isEmpty()) list.getSelectionModel().select(0);
            }
        });
        // Clear button, shown only while the field holds text.
        Button clear = new Button("✕");
        clear.setFocusTraversable(false);
        clear.setMinWidth(Region.USE_PREF_SIZE);
        clear.setTooltip(new Tooltip("Clear the search (Esc)"));
        clear.setOnAction(e -> search.clear());
        clear.visibleProperty().bind(search.textProperty().isNotEmpty());
        // Managed follows visibility so the hidden button takes no room in the row.
        clear.managedProperty().bind(clear.visibleProperty());

        HBox.setHgrow(search, Priority.ALWAYS);

        // === ORDER OF THE BOOKS ===
        MenuButton sortButton = new MenuButton();
        sortButton.setMinWidth(Region.USE_PREF_SIZE);
        sortButton.setTooltip(new Tooltip("Order of the books"));
        ToggleGroup sortGroup = new ToggleGroup();
        for (Sort so : Sort.values()) {
            RadioMenuItem item = new RadioMenuItem(so.label);
            item.setToggleGroup(sortGroup);
            item.setSelected(so == sort);
            // Persists the choice and swaps the comparator, which reorders the list at once.
            item.setOnAction(e -> {
                sort = so;
                settings.setLibrarySort(so.name());
                sortButton.setText("Sort: " + shortLabel(so));
                sorted.setComparator(so.comparator());
            });
            sortButton.getItems().add(item);
        }
        sortButton.setText("Sort: " + shortLabel(sort));
        sorted.setComparator(sort.comparator());

        // The count is only shown while searching: "3 of 12 books".
        count.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        count.setMinWidth(Region.USE_PREF_SIZE);

        // Search/sort on one line, the count on its own line under it.
        HBox findRow = new HBox(6, search, clear, sortButton);
        findRow.setAlignment(Pos.CENTER_LEFT);
        findRow.setPadding(new Insets(0, 8, 6, 8));
        HBox countRow = new HBox(count);
        countRow.setPadding(new Insets(0, 8, 4, 10));
        // Empty count text hides the whole row and its padding.
        countRow.visibleProperty().bind(count.textProperty().isNotEmpty());
        countRow.managedProperty().bind(countRow.visibleProperty());
        findRows = new VBox(findRow, countRow);

        list.setCellFactory(v -> new BookCell());
        list.setOnMouseClicked(e -> {
            Folder f = list.getSelectionModel().getSelectedItem();
            // The book comes from the selection, and only a double-click on a row opens it: the
            // empty area below the rows opens nothing.
            if (e.getClickCount() == 2 && f != null && Forms.onFilledRow(e)) onOpen.accept(f);
        });
        // Enter plays; Delete removes, only when keyboard shortcuts are enabled.
        list.setOnKeyPressed(e -> {
            Folder f = list.getSelectionModel().getSelectedItem();
            if (f == null) return;
            if (e.getCode() == KeyCode.ENTER) onOpen.accept(f);
            // Enter always plays; Delete is ignored while keyboard shortcuts are disabled.
            if (e.getCode() == KeyCode.DELETE && settings.isShortcutsEnabled()) onRemove.accept(f);
        });

        // === BOOK CONTEXT MENU ===
        // Built once and attached to the list: the actions apply to the selected book.
        MenuItem open = new MenuItem("Play");
        open.setOnAction(e -> {
            Folder f = list.getSelectionModel().getSelectedItem();
            if (f != null) onOpen.accept(f);
        });
        MenuItem properties = new MenuItem("Properties…");
        properties.setOnAction(e -> {
            Folder f = list.getSelectionModel().getSelectedItem();
            if (f != null) onProperties.accept(f);
        });
        MenuItem remove = new MenuItem("Remove from the library…");
        remove.setOnAction(e -> {
            Folder f = list.getSelectionModel().getSelectedItem();
            if (f != null) onRemove.accept(f);
        });
        // Only shown when the book's files are missing.
        MenuItem locate = new MenuItem("Locate its files…");
        locate.setOnAction(e -> {
            Folder f = list.getSelectionModel().getSelectedItem();
            if (f != null) onLocate.accept(f);
        });
        ContextMenu menu = new ContextMenu(
                open, properties, locate, remove);
        list.setContextMenu(menu);
        // The entries are disabled when no book is selected.
        menu.setOnShowing(e -> {
            boolean none = list.getSelectionModel().getSelectedItem() == null;
            open.setDisable(none);
            properties.setDisable(none);
            remove.setDisable(none);
            Folder sel = list.getSelectionModel().getSelectedItem();
            // Depends on the missing flag cached when the row was painted. A book whose row has
            // not been painted since the last reload has no entry, so Locate stays hidden.
            locate.setVisible(sel != null && Boolean.TRUE.equals(missingCache.get(sel.id)));
        });

        VBox.setVgrow(list, Priority.ALWAYS);

        getChildren().addAll(toolbar, findRows, status, imports, list);

        // Ctrl+F from anywhere in the pane puts you in the search field.
        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // An event filter runs before the focused child sees the key. Consuming it stops the
            // child from handling Ctrl+F too. isShortcutDown follows the platform's shortcut key.
            if (e.isShortcutDown() && e.getCode() == KeyCode.F && settings.isShortcutsEnabled()) {
                search.requestFocus();
                search.selectAll();
                e.consume();
            }
        });

        setStatus(null);
        // Must run after findRows is built, because updateCount() toggles it.
        reload();
    }

    /**
     * A menu entry that explains itself: a bold title with a hint under it
     * (MenuButton has no description slot).
     */
    private static CustomMenuItem menuItem(String title, String hint, Runnable action) {
        Label t = new Label(title);
        t.setStyle("-fx-font-weight: bold;");
        Label h = new Label(hint);
        h.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        h.setWrapText(true);
        h.setMaxWidth(330);
        VBox box = new VBox(2, t, h);
        box.setPadding(new Insets(4, 2, 4, 2));
        CustomMenuItem item = new CustomMenuItem(box);
        item.setOnAction(e -> action.run());
        return item;
    }

    /** Short name of a sort, for the button ("Sort: Title" rather than the whole label). */
    private static String shortLabel(Sort s) {
        int paren = s.label.indexOf(" (");
        // "Title (A to Z)" gives "Title". A label without " (" is used whole.
        return paren > 0 ? s.label.substring(0, paren) : s.label;
    }

    /**
     * Folds case and accents (and turns underscores into spaces), so that
     * "pere lachaise" matches "Le Père Lachaise".
     */
    static String searchable(String s) {
        if (s == null) return "";
        // NFD splits "è" into "e" plus a combining accent, and removing marks (\p{M}) keeps the
        // "e". A null string becomes "", which every query contains.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Root locale, so lowercasing does not change with the user's language (the Turkish
        // dotless i).
        return n.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** A book matches when EVERY query word appears in its name or file, in any order. */
    private void applyFilter() {
        // After trimming, blank text splits into a single empty word, which means no filter. "
        // Père  Lachaise " gives the words "pere" and "lachaise".
        String[] words = searchable(search.getText()).trim().split("\\s+");
        boolean none = words.length == 1 && words[0].isEmpty();
        filtered.setPredicate(none ? null : f -> {
            // Matches against the original file name when there is one, else the path, so books
            // can be found by where they came from.
            String hay = searchable(f.name) + " "
                    + searchable(f.originalFile == null ? f.path : f.originalFile);
            for (String w : words) if (!hay.contains(w)) return false;
            return true;
        });
        updateCount();
    }

    /** "3 of 12 books" while a search is on, nothing otherwise — and a different message for an empty library and an empty search. */
    private void updateCount() {
        boolean searching = !search.getText().isBlank();
        // sorted wraps filtered, so its size is the match count: 3 matches out of 12 folders gives
        // "3 of 12 books".
        count.setText(searching ? sorted.size() + " of " + all.size() + " books" : "");
        noMatch.setText("No book matches \"" + search.getText().strip() + "\".");
        // noMatch only replaces the first-run placeholder while a search is on and the library
        // holds books.
        list.setPlaceholder(searching && !all.isEmpty() ? noMatch : emptyLibrary);
        // The search is useless on an empty library (and its prompt would be a lie).
        findRows.setVisible(!all.isEmpty());
        findRows.setManaged(!all.isEmpty());
    }

    // === ACTIONS ===

    /** Action of the "?" button: show the keyboard shortcuts. */
    public void setOnShortcuts(Runnable r) {
        onShortcuts = r;
    }

    public void setOnSelect(Consumer<Folder> onSelect) {
        // Each call adds one more listener. The consumer gets null when the selection is cleared.
        list.getSelectionModel().selectedItemProperty().addListener((obs, old, f) -> onSelect.accept(f));
    }

    /** The selected book, or null. */
    public Folder selected() {
        return list.getSelectionModel().getSelectedItem();
    }

    /** Library shortcut: put the focus on the list, selecting the first entry if needed. */
    public void focusList() {
        list.requestFocus();
        if (list.getSelectionModel().isEmpty() && !sorted.isEmpty()) list.getSelectionModel().select(0);
    }

    /** The covers have just changed in the cache: repaint the visible rows. */
    public void refreshCovers() {
        list.refresh();
    }

    public void setStatus(String text) {
        status.setText(text == null ? "" : text);
        // Keep the slot hidden when there is nothing to say.
        status.setVisible(text != null);
        status.setManaged(text != null);
    }

    /** Reloads from the DB, keeping the current selection. */
    public void reload() {
        // The selection is read before setAll, which replaces every object. It is restored by id,
        // not by reference.
        Folder selected = list.getSelectionModel().getSelectedItem();
        heatCache.clear();
        missingCache.clear();
        List<Folder> folders = db.getFolders();
        all.setAll(folders);
        updateCount();
        if (selected != null) select(selected.id);
    }

    /** Selects (and shows if needed) the book of this folder; without a visible effect if it does not exist. */
    public void select(long folderId) {
        // If the book is hidden by the search, clear the search instead of
        // selecting nothing silently.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < sorted.size(); i++) {
                if (sorted.get(i).id == folderId) {
                    list.getSelectionModel().select(i);
                    list.scrollTo(i);
                    return;
                }
            }
            if (search.getText().isEmpty()) return;
            search.clear();
        }
    }

    /** Swaps in the updated object for this book and invalidates its cached heat map. */
    public void refreshBook(Folder book) {
        heatCache.remove(book.id);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == book.id) {
                Folder selected = list.getSelectionModel().getSelectedItem();
                all.set(i, book);
                // Restore the selection in case the list was reindexed.
                if (selected != null) select(selected.id);
                return;
            }
        }
    }

    /**
     * Highlights the book opened in the player (style + marker), without changing
     * the user's selection in the list. Pure cosmetics: no reload.
     */
    public void setOpenFolderId(long id) {
        // Repaints only when the open book changes, because refresh() redraws every visible cell.
        if (openFolderId != id) {
            openFolderId = id;
            list.refresh();
        }
    }

    private float[] heatOf(Folder f) {
        // Computed once per book id with BUCKETS values. Cleared on reload and per book in
        // refreshBook().
        return heatCache.computeIfAbsent(f.id, id -> HeatMap.bookIntensities(
                db.getZikFiles(id), db.getSessionsForFolder(id), BUCKETS));
    }

    /** Order of the books in this pane, persisted in Settings. */
    public enum Sort {
        LAST_LISTENED("Last listened"),
        TITLE("Title (A to Z)"),
        ADDED("Recently added"),
        PROGRESS("Progress (most advanced first)"),
        LENGTH("Length (longest first)");

        final String label;

        Sort(String label) {
            this.label = label;
        }

        Comparator<Folder> comparator() {
            return switch (this) {
                // Last listened first, then by most recently added.
                case LAST_LISTENED -> Comparator.<Folder>comparingLong(f -> f.lLastAccess)
                        .reversed()
                        .thenComparing(Comparator.<Folder>comparingLong(f -> f.date_added).reversed());
                // Titles are compared after case and accent folding, so "Été" sorts with the "e"
                // titles.
                case TITLE -> Comparator.<Folder, String>comparing(f -> searchable(f.name),
                        NaturalOrder.INSTANCE);
                // Books with the same date_added: the higher id comes first.
                case ADDED -> Comparator.<Folder>comparingLong(f -> f.date_added)
                        .reversed()
                        .thenComparing(Comparator.<Folder>comparingLong(f -> f.id).reversed());
                // A finished book ranks as 100% whatever its percentdone. Equal progress falls
                // back to the most recent listen.
                case PROGRESS -> Comparator.<Folder>comparingDouble(f -> f.finished ? 100.0 : f.percentdone)
                        .reversed()
                        .thenComparing(Comparator.<Folder>comparingLong(f -> f.lLastAccess).reversed());
                // No tie-break: books of equal duration keep the order their comparison leaves
                // them in.
                case LENGTH -> Comparator.<Folder>comparingDouble(f -> f.duration).reversed();
            };
        }
    }

    // === DISPLAY ===

    /**
     * One line in the list:
     *
     *   Book name
     *   [heat map over the whole book]
     *   28 tracks · 26 h 11 min · 62% · copy
     *
     * "Copy" = the book's path lies inside its local copy;
     * "link" = the files are played where they are.
     */
    private class BookCell extends ListCell<Folder> {

        private final Label title = new Label();
        private final Label info = new Label();
        private final HeatMapBar bar = new HeatMapBar(8);
        private final VBox box = new VBox(4, title, bar, info);  // graphic without cover
        // Cover on the left of the text when covers are shown.
        private final ImageView cover = new ImageView();
        private final StackPane coverFrame = new StackPane(cover);
        private final HBox row = new HBox(8, coverFrame, box); // graphic when showCovers

        BookCell() {
            info.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
            box.setPadding(new Insets(4, 2, 4, 2));
            HBox.setHgrow(box, Priority.ALWAYS);
            // Per-item content: must not push the ListView width (horizontal scroll
            // otherwise, which forces constant scrolling).
            box.setMinWidth(0);
            cover.setFitWidth(COVER);
            cover.setFitHeight(COVER);
            cover.setPreserveRatio(true);
            cover.setSmooth(true);
            coverFrame.setMinSize(COVER, COVER);
            coverFrame.setMaxSize(COVER, COVER);
            coverFrame.setStyle("-fx-background-color: #e6e6e6; -fx-background-radius: 4;");
            row.setAlignment(Pos.CENTER_LEFT);
            // The cell itself must not widen the list either.
            setPrefWidth(0);
        }

        @Override
        protected void updateItem(Folder f, boolean empty) {
            super.updateItem(f, empty);
            // Cells are reused; an empty one must drop the previous book's graphic.
            if (empty || f == null) {
                setGraphic(null);
                setTooltip(null);
                return;
            }
            boolean open = f.id == openFolderId;
            title.setText((open ? "▶ " : "") + f.name);
            title.setStyle("-fx-font-size: 13px; -fx-font-weight: " + (open ? "bold" : "normal") + ";");
            bar.setIntensities(heatOf(f));

            StringBuilder sb = new StringBuilder();
            sb.append(f.nbZikFile).append(f.nbZikFile == 1 ? " track" : " tracks");
            // A duration of zero or less is left out. The cast drops any fractional part.
            if (f.duration > 0) {
                sb.append(" · ").append(TimeFormat.format((long) f.duration));
            }
            // Order matters. A book never opened (lLastAccess 0) reads "not started" even if
            // flagged finished. "finished" also needs at least 99.5%, so a finished book at 99.4%
            // reads "99%".
            if (f.lLastAccess == 0) {
                sb.append(" · not started");
            } else if (f.finished && f.percentdone >= 99.5) {
                sb.append(" · finished");
            } else {
                // Rounded, so an unfinished book at 99.6% reads "100%".
                sb.append(" · ").append(Math.round(f.percentdone)).append("%");
            }
            // copy: the book's path lies inside its local copy; external link otherwise.
            boolean copied = f.localCopy != null && f.path != null
                    && f.path.startsWith(f.localCopy);
            sb.append(copied ? " · copy" : " · link");

            // Checked once per book, cached until the next reload.
            boolean missing = missingCache.computeIfAbsent(f.id,
                    id -> f.path == null || !Files.exists(Path.of(f.path)));
            if (missing) sb.append(" · ⚠ files not found");
            info.setText(sb.toString());
            info.setStyle("-fx-font-size: 11px; " + (missing ? "-fx-text-fill: #b3261e;" : "-fx-opacity: 0.75;"));

            // The cell is too narrow to say where the files live: spelled out here,
            // so "copy" / "link" does not remain a word without meaning.
            setTooltip(new Tooltip(missing
                    ? "Its files are not where they were: " + f.path
                    + "\nDouble-click (or right-click > Locate its files…) to fix it."
                    : copied ? "Copied into BookPlayer's folder: " + f.localCopy
                    : "Linked, played where it is: " + f.path));
            // The setting is read on every repaint, so a change shows after a refresh of the list.
            if (settings.isShowCovers()) {
                Image img = covers.get(f);
                cover.setImage(img);
                // Neutral background when there is no cover.
                coverFrame.setStyle(img == null
                        ? "-fx-background-color: #e6e6e6; -fx-background-radius: 4;" : "");
                setGraphic(row);
                // Showing covers off makes box the cell's graphic, which takes it out of row,
                // since a node has only one parent. When covers come back on, box has to be put
                // back into row before it shows.
                if (!row.getChildren().contains(box)) row.getChildren().setAll(coverFrame, box);
            } else {
                setGraphic(box);
            }
        }
    }
}
