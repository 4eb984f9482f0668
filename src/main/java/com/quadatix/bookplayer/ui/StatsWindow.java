/*
 * Builds the statistics window: a five-tab stage whose Library and Storage tabs are filled from a
 * LibraryStats snapshot measured on a background thread, an Audio formats tab that counts library
 * files per extension and shows live playback probe results, and static System and About tabs.
 * show keeps a single stage in a static field and brings it forward instead of opening a second
 * one. Library and Storage start as spinners, and Platform.runLater swaps in the real content once
 * LibraryStats.compute returns. The grid helpers each add one row and return the next row index,
 * so each tab builder threads a running counter r through them.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.player.FormatProbe;
import com.quadatix.bookplayer.player.LinuxCodecCheck;
import com.quadatix.bookplayer.stats.LibraryStats;
import com.quadatix.bookplayer.utils.TimeFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Stats: where everything lives, what it costs, what it holds, what can be played. */
public final class StatsWindow
{

    // Storage colors.
    static final String COPY_COLOR = "#3b6fd8";
    /**
     * Like COPY_COLOR, this is used twice, for the legend swatch drawn by colorRow in storageTab
     * and for the matching bar segment in driveView, so the two stay visually linked.
     */
    static final String LINK_COLOR = "#2e9d55";
    static final String OTHER_COLOR = "#b9b9b9";
    /**
     * FREE_COLOR is only ever the bar's background and never a segment, so free space is whatever
     * width the three segments leave unfilled.
     */
    static final String FREE_COLOR = "#ececec";

    /**
     * The one stats stage. Once the window is closed it is still referenced here, so show checks
     * isShowing rather than null alone.
     */
    private static Stage open;

    /**
     * All members are static, so the class is never instantiated.
     */
    private StatsWindow() {}

    /** Opens the window (or brings the existing one forward) and measures in the background. */
    public static void show(Window owner, Db db, Path dataDir, Path booksDir,
                            Consumer<String> openUri, BiConsumer<Label, Button> checkUpdates)
    {
        // A closed stage fails isShowing, so a fresh window is built and everything is measured
        // again; only a window still on screen is reused.
        if (open != null && open.isShowing())
        {
            open.toFront();
            return;
        }
        Stage st = new Stage();
        st.initOwner(owner);
        st.setTitle("Stats - BookPlayer");

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Library and Storage start with the loading() placeholder, and the background thread
        // replaces their content when it finishes.
        Tab library = new Tab("Library", loading());
        Tab storage = new Tab("Storage", loading());
        // Audio formats is built right away on the calling thread, including its database query
        // for file counts; only its per-format results arrive later.
        Tab formats = new Tab("Audio formats", formatsTab(db));
        Tab system = new Tab("System", scroll(systemTab(dataDir, booksDir, openUri)));
        Tab about = new Tab("About", scroll(AboutTab.build(openUri, checkUpdates)));
        tabs.getTabs().addAll(library, storage, formats, system, about);

        st.setScene(new Scene(tabs, 760, 600));
        st.show();
        // Stored after show so that a later call takes the toFront branch.
        open = st;

        // Everything measured off the database and the disk, off the UI thread.
        Thread t = new Thread(() -> {
            // The current time is handed in as the reference instant for the measurement.
            LibraryStats s = LibraryStats.compute(db, dataDir, booksDir, System.currentTimeMillis());
            // Scene graph changes must happen on the JavaFX thread, so the finished snapshot is
            // posted back before the two tabs are rebuilt from it.
            Platform.runLater(() -> {
                library.setContent(scroll(libraryTab(s)));
                storage.setContent(storageTab(s, openUri));
            });
        }, "stats");
        // As a daemon thread, an unfinished measurement does not keep the JVM running after the
        // app exits.
        t.setDaemon(true);
        t.start();
    }

    private static Node loading() {
        ProgressIndicator p = new ProgressIndicator();
        p.setMaxSize(40, 40);
        Label l = new Label("Measuring…");
        VBox b = new VBox(10, p, l);
        b.setAlignment(Pos.CENTER);
        return b;
    }

    private static ScrollPane scroll(Node n) {
        ScrollPane sp = new ScrollPane(n);
        // Fitting to width makes wrapped labels wrap at the viewport edge instead of widening the
        // content and adding a horizontal scrollbar.
        sp.setFitToWidth(true);
        return sp;
    }

    // ----- tabs ------------------------------------------------------------------------------------------------

    private static Node libraryTab(LibraryStats s) {
        GridPane g = Forms.grid();
        int r = 0;
        g.add(Forms.section("Books"), 0, r++, 2, 1);
        // Derived from the other two counts: 10 books with 3 finished and 2 in progress gives 5
        // not started.
        int notStarted = s.books.size() - s.booksFinished - s.booksStarted;
        r = row(g, r, "Books", s.books.size() + "   (" + s.booksStarted + " in progress, "
                + s.booksFinished + " finished, " + notStarted + " not started)");
        r = row(g, r, "Tracks", String.valueOf(s.tracks));
        // A total of zero is shown as "-" rather than as a zero duration.
        r = row(g, r, "Total length", s.totalDurationMs > 0
                ? TimeFormat.format(s.totalDurationMs) + "   (" + days(s.totalDurationMs) + ")" : "-");

        g.add(Forms.section("Listening"), 0, r++, 2, 1);
        r = row(g, r, "Listened, all time", TimeFormat.format(s.listenedMs)
                + "   (" + days(s.listenedMs) + ")");
        r = row(g, r, "Last 7 days", TimeFormat.format(s.listenedLast7DaysMs));
        r = row(g, r, "Last 30 days", TimeFormat.format(s.listenedLast30DaysMs));
        r = row(g, r, "Listening sessions", String.valueOf(s.sessions));
        if (s.mostListened != null) {
            r = row(g, r, "Most listened", s.mostListened.folder().name + "   ("
                    + TimeFormat.format(s.mostListened.listenedMs()) + ")");
        }

        g.add(Forms.section("Files by type"), 0, r++, 2, 1);
        if (s.filesByExtension.isEmpty()) {
            // With no files at all, one placeholder row stands in for the empty list below.
            r = row(g, r, "", "No book yet.");
        }
        for (Map.Entry<String, Integer> e : s.filesByExtension.entrySet()) {
            // Singular for exactly one: a count of 1 gives "1 file", 3 gives "3 files".
            r = row(g, r, "." + e.getKey(), e.getValue() + (e.getValue() == 1 ? " file" : " files"));
        }

        g.setPadding(new Insets(12));
        return g;
    }

    /** A length in hours below two days, in days from then on. */
    private static String days(long ms) {
        // 3,600,000 ms per hour. For example 36 hours prints "36.0 hours", while 60 hours passes
        // the 48-hour limit and prints 60/24 as "2.5 days". Locale.ROOT keeps the decimal point a
        // dot whatever the user's locale.
        double h = ms / 3_600_000.0;
        return h < 48 ? String.format(Locale.ROOT, "%.1f hours", h) : String.format(Locale.ROOT, "%.1f days", h / 24);
    }

    private static Node storageTab(LibraryStats s, Consumer<String> openUri) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(12));

        // The two counts overlap: copiedBooks is everything that is not LINK and linkedBooks
        // everything that is not COPY, so a MIXED book is counted in both and the two can add up
        // to more than the number of books.
        long copiedBooks = s.books.stream().filter(b -> b.storage() != LibraryStats.Storage.LINK).count();
        long linkedBooks = s.books.stream().filter(b -> b.storage() != LibraryStats.Storage.COPY).count();

        GridPane g = Forms.grid();
        int r = 0;
        g.add(Forms.section("BookPlayer's books"), 0, r++, 2, 1);
        r = colorRow(g, r, COPY_COLOR, "Copied into BookPlayer's folder",
                BookImporter.formatBytes(s.copiedBytes) + "   (" + copiedBooks + " books)"
                + "  ·  safe from changes to the originals");
        r = colorRow(g, r, LINK_COLOR, "Linked, played where they are",
                BookImporter.formatBytes(s.linkedBytes) + "   (" + linkedBooks + " books)"
                + "  ·  no extra space, break if the files move");
        r = row(g, r, "Database and log",
                BookImporter.formatBytes(s.databaseBytes) + " + " + BookImporter.formatBytes(s.logBytes));
        // Shown only when something is missing; books counts distinct books with at least one
        // missing track, not the tracks themselves.
        if (s.missingTracks > 0) {
            long books = s.books.stream().filter(b -> b.missingTracks() > 0).count();
            Label l = new Label(s.missingTracks + " tracks in " + books
                    + " books cannot be found (moved, deleted, or a drive not connected)");
            l.setWrapText(true);
            l.setStyle("-fx-text-fill: #b3261e;");
            g.add(new Label("Missing files"), 0, r);
            g.add(l, 1, r++);
        }
        if (s.orphanBytes > 0) {
            r = row(g, r, "Unused files", BookImporter.formatBytes(s.orphanBytes)
                    + " in BookPlayer's folder belong to no book (an import that was interrupted)");
        }
        box.getChildren().add(g);

        box.getChildren().add(Forms.section("Drives"));
        // One view per drive, in the order LibraryStats lists them.
        for (LibraryStats.Drive d : s.drives) {
            box.getChildren().add(driveView(d));
        }

        box.getChildren().add(Forms.section("Books by size"));
        box.getChildren().add(booksTable(s));

        Button openBooks = new Button("Open BookPlayer's books folder");
        // Goes through existingUri so the button still opens the nearest existing folder when the
        // books folder has not been created yet.
        openBooks.setOnAction(e -> openUri.accept(existingUri(s.booksDir)));
        box.getChildren().add(openBooks);
        return scroll(box);
    }

    /**
     * One drive: a bar of copied / linked / everything else, the used part left-to-right
     * and the free space as empty track, and a legend with the numbers, in red when
     * space is getting short.
     */
    private static Node driveView(LibraryStats.Drive d) {
        Label name = new Label(d.name()
                + (d.holdsAppFolder() ? "   ·  holds BookPlayer's folder" : ""));
        name.setStyle("-fx-font-weight: bold;");
        // A total of zero or less marks the drive as unavailable, and the early return skips the
        // bar and the share arithmetic.
        if (d.total() <= 0) {
            Label gone = new Label("Not available (drive disconnected?)");
            gone.setStyle("-fx-text-fill: #b3261e;");
            return new VBox(4, name, gone);
        }

        // Used space = total - usable.
        long used = d.total() - d.usable();
        // Space not used by books. For example total 500 GB with 200 GB usable gives 300 GB used;
        // with 40 GB copied and 10 GB linked, other is 250 GB. The clamp keeps the value from
        // going below zero.
        long other = Math.max(0, used - d.copiedBytes() - d.linkedBytes());

        HBox bar = new HBox();
        bar.setPrefHeight(16);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setStyle("-fx-background-color: " + FREE_COLOR + "; -fx-background-radius: 3;"
                + " -fx-border-color: #c8c8c8; -fx-border-radius: 3;");
        StackPane wrapper = new StackPane(bar);
        // Segments are laid left to right as copied, linked, other. Each width is its share of the
        // whole drive, so together they span used/total of the bar and the rest shows as free
        // background.
        bar.getChildren().addAll(
                segment(d.copiedBytes(), d.total(), COPY_COLOR, "Copied books", bar),
                segment(d.linkedBytes(), d.total(), LINK_COLOR, "Linked books", bar),
                segment(other, d.total(), OTHER_COLOR, "Everything else", bar));
        // Free space needs no node: it's the background showing where nothing fills the bar.

        Label legend = new Label(
                (d.copiedBytes() > 0 ? "Copied " + BookImporter.formatBytes(d.copiedBytes()) + "  ·  " : "")
                + (d.linkedBytes() > 0 ? "Linked " + BookImporter.formatBytes(d.linkedBytes()) + "  ·  " : "")
                + "Other " + BookImporter.formatBytes(other) + "  ·  Free "
                + BookImporter.formatBytes(d.usable()) + " of " + BookImporter.formatBytes(d.total()));
        // The copied and linked parts are left out when zero, while Other and Free are always
        // shown.
        legend.setStyle("-fx-font-size: 11px;");
        legend.setWrapText(true);
        // Low when free space is under 5% of the drive or under 2 GiB. A 1 TB drive with 40 GB
        // free is low because 5% is 50 GB; a 32 GB drive with 3 GB free is not, since 3 GB is
        // above both 1.6 GB and 2 GiB.
        boolean low = d.usable() < d.total() * 0.05 || d.usable() < 2L * 1024 * 1024 * 1024;
        if (low) {
            // setStyle replaces the whole inline style, so the font size has to be repeated
            // alongside the red fill.
            legend.setStyle("-fx-font-size: 11px; -fx-text-fill: #b3261e;");
        }
        return new VBox(4, name, wrapper, legend);
    }

    /** A colored slice of the bar, as wide as its share of the whole drive. */
    private static Region segment(long bytes, long total, String color, String what, HBox bar) {
        Region r = new Region();
        r.setStyle("-fx-background-color: " + color + ";");
        // The width is bound to the bar, so it follows resizes: 50 GB of a 500 GB drive on a 600
        // px bar is 60 px. A non-positive total gives a factor of 0 instead of a division by zero.
        r.prefWidthProperty().bind(bar.widthProperty().multiply(total <= 0 ? 0 : (double) bytes / total));
        // A 2 px minimum keeps a tiny non-zero share visible; an empty share gets no width at all.
        r.setMinWidth(bytes > 0 ? 2 : 0);
        Tooltip.install(r, new Tooltip(what + ": " + BookImporter.formatBytes(bytes)));
        return r;
    }

    private static TableView<LibraryStats.Book> booksTable(LibraryStats s) {
        TableView<LibraryStats.Book> t = new TableView<>();
        TableColumn<LibraryStats.Book, String> name = new TableColumn<>("Book");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folder().name));
        name.setPrefWidth(220);
        TableColumn<LibraryStats.Book, String> storage = new TableColumn<>("Storage");
        // The switch expression covers all three Storage constants without a default, so adding a
        // constant fails to compile until it gets a case here. A missing-track count is appended
        // to any of the three.
        storage.setCellValueFactory(c -> new SimpleStringProperty(switch (c.getValue().storage()) {
            case COPY -> "Copy";
            case LINK -> "Link";
            case MIXED -> "Link + chapters";
        } + (c.getValue().missingTracks() > 0 ? "  ⚠ " + c.getValue().missingTracks() + " missing" : "")));
        storage.setPrefWidth(120);
        TableColumn<LibraryStats.Book, Long> size = new TableColumn<>("Size");
        // The size is kept as a Long so the column sorts numerically; only the cell below turns it
        // into text.
        size.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().bytes()));
        size.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Long v, boolean empty) {
                // The parent update runs first. Empty or null rows get no text, so reused cells do
                // not keep showing an old size.
                super.updateItem(v, empty);
                setText(empty || v == null ? null : BookImporter.formatBytes(v));
                setAlignment(Pos.CENTER_RIGHT);
            }
        });
        size.setPrefWidth(80);
        TableColumn<LibraryStats.Book, Integer> tracks = new TableColumn<>("Tracks");
        tracks.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().tracks()));
        tracks.setPrefWidth(60);
        TableColumn<LibraryStats.Book, String> where = new TableColumn<>("Location");
        where.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().location()));
        where.setPrefWidth(320);
        t.getColumns().addAll(List.of(name, storage, size, tracks, where));
        t.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Rows keep the order of s.books, and no sort is applied here.
        t.getItems().setAll(s.books);
        // 32 px for the header plus 26 px per row, with room for at least 3 rows and a cap of 360
        // px. No books gives 110 px, 5 books 162 px, and 20 books 552 px capped to 360.
        t.setPrefHeight(Math.min(360, 32 + 26 * Math.max(3, s.books.size())));
        t.setPlaceholder(new Label("No book yet."));
        return t;
    }

    private static Node formatsTab(Db db) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(12));
        box.getChildren().add(Forms.hint("Each format is tested now, on this computer, with a short sample"
                + " opened by BookPlayer's player. It uses the system's decoders: FFmpeg on Linux,"
                + " Media Foundation on Windows, AVFoundation on macOS."));

        GridPane g = Forms.grid();
        // Drops the column constraints Forms.grid set, so the four columns here size to their
        // content.
        g.getColumnConstraints().clear();
        g.setHgap(18);
        int r = 0;
        g.addRow(r++, header("Format"), header("Files"), header("On this computer"), header("In your library"));
        Map<String, Integer> counts = countByExtension(db);
        // Keyed by format so the probe callback below can find the label of its row.
        Map<FormatProbe.Format, Label> results = new EnumMap<>(FormatProbe.Format.class);
        for (FormatProbe.Format f : FormatProbe.Format.values()) {
            Label result = new Label("Testing…");
            result.setStyle("-fx-text-fill: #666666;");
            result.setWrapText(true);
            result.setMaxWidth(300);
            results.put(f, result);

            int n = 0;
            // The extension list is split on commas and any following spaces, and each part is
            // looked up the way countByExtension stores keys: lowercase, without the dot.
            for (String ext : f.extensions.split(",\\s*")) {
                n += counts.getOrDefault(ext, 0);
            }
            g.addRow(r++, new Label(f.label), new Label(f.extensions), result,
                    new Label(n == 0 ? "-" : n + " files"));
        }
        // Formats that are not supported.
        for (String[] no : new String[][]{
                {"FLAC", "flac"}, {"Ogg Vorbis", "ogg, oga"}, {"Opus", "opus"},
                {"WMA", "wma"}, {"Raw AAC", "aac"}}) {
            // These rows are fixed text and are never probed.
            Label l = new Label("✗ not supported yet (convert to MP3 or M4A)");
            l.setStyle("-fx-text-fill: #8a5a00;");
            l.setWrapText(true);
            l.setMaxWidth(300);
            g.addRow(r++, new Label(no[0]), new Label(no[1]), l, new Label("-"));
        }
        box.getChildren().add(g);
        box.getChildren().add(Forms.hint("M4B audiobooks are cut into one M4A file per chapter when added"
                + " (or rewritten as one file), which also repairs files the player refuses as they are."
                + " Zips are extracted."));

        // Which FFmpeg libraries were found, and the problem with them if there is one.
        String libs = LinuxCodecCheck.librariesFound();
        // The whole System decoders section appears only when librariesFound returns a value.
        if (libs != null) {
            box.getChildren().add(Forms.section("System decoders"));
            box.getChildren().add(new Label("FFmpeg: " + libs));
            String problem = LinuxCodecCheck.problem();
            if (problem != null) {
                Label p = new Label(problem);
                p.setWrapText(true);
                p.setStyle("-fx-text-fill: #b3261e;");
                box.getChildren().add(p);
            }
        }

        // Each outcome rewrites the label from the loop above for its format. Labels for formats
        // that never report keep showing "Testing…".
        FormatProbe.run((format, outcome) -> {
            Label label = results.get(format);
            label.setText(outcome.ok() ? "✓ plays" : "✗ does not play: " + outcome.detail());
            label.setStyle(outcome.ok()
                    ? "-fx-text-fill: #1e7d32; -fx-font-weight: bold;" : "-fx-text-fill: #b3261e;");
        });
        return scroll(box);
    }

    private static Map<String, Integer> countByExtension(Db db) {
        Map<String, Integer> m = new HashMap<>();
        // One file query per folder, run on the thread that builds the tab.
        for (Folder f : db.getFolders()) {
            for (ZikFile z : db.getZikFiles(f.id)) {
                // A null path counts as having no extension. The text after the last dot is
                // lowercased, so "01.MP3" counts as "mp3", and a name without a dot is skipped.
                String n = z.path == null ? "" : z.path;
                int dot = n.lastIndexOf('.');
                if (dot >= 0) {
                    m.merge(n.substring(dot + 1).toLowerCase(Locale.ROOT), 1, Integer::sum);
                }
            }
        }
        return m;
    }

    private static Label header(String s) {
        Label l = new Label(s);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }

    private static Node systemTab(Path dataDir, Path booksDir, Consumer<String> openUri) {
        GridPane g = Forms.grid();
        int r = 0;
        g.add(Forms.section("BookPlayer"), 0, r++, 2, 1);
        // Read from the jar manifest; when it is absent, the value is null and the row shows
        // "development build".
        String v = StatsWindow.class.getPackage().getImplementationVersion();
        r = row(g, r, "Version", v == null ? "development build" : v);
        r = folderRow(g, r, "Data folder", dataDir, openUri);
        r = folderRow(g, r, "Copied books", booksDir, openUri);
        // The log path is only displayed; whether the file exists is not checked.
        r = row(g, r, "Log file", dataDir.resolve("bookplayer.log").toString());

        g.add(Forms.section("Computer"), 0, r++, 2, 1);
        r = row(g, r, "System", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");
        r = row(g, r, "Java", System.getProperty("java.version") + " · JavaFX "
                + System.getProperty("javafx.runtime.version", "?"));
        Runtime rt = Runtime.getRuntime();
        // Used heap is allocated minus free; the "at most" figure is the JVM's maximum heap.
        r = row(g, r, "Memory", BookImporter.formatBytes(rt.totalMemory() - rt.freeMemory()) + " used, at most "
                + BookImporter.formatBytes(rt.maxMemory()) + " · " + rt.availableProcessors() + " processors");
        g.setPadding(new Insets(12));
        return g;
    }

    /**
     * Adds the label, path and Open button as one row and returns the next row index, like row.
     */
    private static int folderRow(GridPane g, int r, String label, Path dir, Consumer<String> openUri) {
        Label path = new Label(dir.toAbsolutePath().toString());
        path.setWrapText(true);
        Button open = new Button("Open");
        // Keeps the button at its preferred width so the growing path label cannot squeeze it.
        open.setMinWidth(Region.USE_PREF_SIZE);
        open.setOnAction(e -> openUri.accept(existingUri(dir)));
        HBox h = new HBox(8, path, open);
        h.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(path, Priority.ALWAYS);
        g.add(new Label(label), 0, r);
        g.add(h, 1, r);
        return r + 1;
    }

    /** Nearest existing ancestor as a folder URI (the folder itself may not exist yet). */
    private static String existingUri(Path dir) {
        Path p = dir.toAbsolutePath();
        // Walks up until a path exists. If /data/books is missing but /data exists, /data is
        // opened; if nothing exists at all, the directory's own URI is used.
        while (p != null && !Files.exists(p)) {
            p = p.getParent();
        }
        return (p == null ? dir.toAbsolutePath() : p).toUri().toString();
    }

    /**
     * Returns r + 1 so callers can chain rows with r = row(g, r, ...).
     */
    private static int row(GridPane g, int r, String label, String value) {
        Label v = new Label(value);
        v.setWrapText(true);
        g.add(new Label(label), 0, r);
        g.add(v, 1, r);
        return r + 1;
    }

    private static int colorRow(GridPane g, int r, String color, String label, String value) {
        // A fixed 12 px swatch, held by min and max size, so it neither grows nor shrinks with the
        // label.
        Region dot = new Region();
        dot.setMinSize(12, 12);
        dot.setMaxSize(12, 12);
        dot.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 2;");
        Label l = new Label(label);
        HBox h = new HBox(6, dot, l);
        h.setAlignment(Pos.CENTER_LEFT);
        Label v = new Label(value);
        v.setWrapText(true);
        g.add(h, 0, r);
        g.add(v, 1, r);
        return r + 1;
    }
}
