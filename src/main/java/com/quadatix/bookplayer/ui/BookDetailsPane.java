package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.heatmaps.HeatMap;
import com.quadatix.bookplayer.player.PlaybackController;
import com.quadatix.bookplayer.settings.Settings;
import com.quadatix.bookplayer.utils.TimeFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Everything about one book: cover, title, state, where its files are,
 * the whole-book heat bar and its chapter list.
 */
public class BookDetailsPane extends VBox {

    /**
     * The whole-book heat map is split into this many slices.
     */
    private static final int BUCKETS = 300;
    private static final double COVER = 84;
    private static final DateTimeFormatter DATE = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault());

    private final Db db;
    private final PlaybackController controller;
    private final Settings settings;
    private final CoverCache covers;

    private final Label caption = new Label();
    private final Label title = new Label();
    private final Label info = new Label();
    private final Label dates = new Label();
    private final Label where = new Label();
    private final ImageView cover = new ImageView();
    private final StackPane coverFrame = new StackPane(cover);
    private final HeatMapBar bookBar = new HeatMapBar(10);
    private final Label progress = new Label();
    private final VBox bar = new VBox(3);
    private final Button play = new Button();
    private final Button locate = new Button("Locate its files…");
    private final ListView<ZikFile> trackList = new ListView<>();
    private final VBox content = new VBox(10);
    private final Label nothing =
        new Label("Select a book in the list to see its chapters.");

    private Folder book;
    private List<ZikFile> shownTracks;
    /* The list last given to the ListView: compared by identity, so setAll()
       only runs when the track list itself changes. */
    private List<ZikFile> listedTracks;
    /* Index of the playing track at the last refresh: the cells are redrawn
       only when it changes. */
    private int shownIndex = -2;

    public BookDetailsPane(Db db, PlaybackController controller,
                           Settings settings, CoverCache covers,
                           Consumer<Folder> onPlay, BiConsumer<Folder, Integer> onPlayTrack,
                           Consumer<Folder> onProperties, Consumer<Folder> onRemove,
                           Consumer<Folder> onLocate) {
        this.db = db;
        this.controller = controller;
        this.settings = settings;
        this.covers = covers;
        setPadding(new Insets(12, 14, 14, 14));

        caption.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #6b6b6b;");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        title.setWrapText(true);
        // Never shorter than its wrapped text.
        title.setMinHeight(Region.USE_PREF_SIZE);
        for (Label l : List.of(info, dates, where, progress)) {
            l.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        }
        // A zero minimum width lets the path shrink with an ellipsis in the
        // middle instead of widening the panel.
        where.setMinWidth(0);
        where.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        cover.setFitWidth(COVER);
        cover.setFitHeight(COVER);
        cover.setPreserveRatio(true);
        cover.setSmooth(true);
        coverFrame.setMinSize(COVER, COVER);
        coverFrame.setMaxSize(COVER, COVER);

        play.setStyle("-fx-font-weight: bold;");
        play.setOnAction(e -> { if (book != null) onPlay.accept(book); });
        Button properties = new Button("Properties…");
        properties.setTooltip(new Tooltip("Ctrl+I"));
        properties.setOnAction(e -> { if (book != null) onProperties.accept(book); });
        Button remove = new Button("Remove…");
        remove.setTooltip(new Tooltip("Remove from the library (Delete in the list)"));
        remove.setOnAction(e -> { if (book != null) onRemove.accept(book); });
        locate.setOnAction(e -> { if (book != null) onLocate.accept(book); });
        // Buttons never shrink below their text.
        for (Button b : List.of(play, properties, remove, locate)) {
            b.setMinWidth(Region.USE_PREF_SIZE);
        }
        HBox actions = new HBox(8, play, locate, properties, remove);
        actions.setAlignment(Pos.CENTER_LEFT);

        VBox text = new VBox(3, title, info, dates, where, actions);
        VBox.setMargin(actions, new Insets(5, 0, 0, 0));
        // Keep the two columns fitting in the panel: the text never widens
        // the panes' minimum width.
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox header = new HBox(12, coverFrame, text);
        header.setAlignment(Pos.TOP_LEFT);

        Label barTitle = new Label("Whole book");
        barTitle.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox barRow = new HBox(barTitle, gap, progress);
        bar.getChildren().addAll(barRow, bookBar);

        Label chapters = new Label("Chapters  ·  double-click one to play it");
        chapters.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        trackList.setCellFactory(v -> new TrackCell());
        trackList.setOnMouseClicked(e -> {
            int i = trackList.getSelectionModel().getSelectedIndex();
            // The selected index is a position in the items, which are the book's tracks in order,
            // so it is passed on as the track index.
            if (e.getClickCount() == 2 && i >= 0 && book != null && Forms.onFilledRow(e)) {
                onPlayTrack.accept(book, i);
            }
        });
        // Enter plays the selected chapter.
        trackList.setOnKeyPressed(e -> {
            int i = trackList.getSelectionModel().getSelectedIndex();
            if (e.getCode() == KeyCode.ENTER && i >= 0 && book != null) {
                onPlayTrack.accept(book, i);
                e.consume();
            }
        });
        VBox.setVgrow(trackList, Priority.ALWAYS);

        content.getChildren().addAll(caption, header, bar, chapters, trackList);
        VBox.setMargin(chapters, new Insets(2, 0, -6, 0));
        // The content owns the height: it fills what is left, no more.
        VBox.setVgrow(content, Priority.ALWAYS);

        // A single label in the middle: a hint like that one must not stick
        // to the top edge.
        nothing.setStyle("-fx-text-fill: #666666; -fx-font-size: 13px;");
        nothing.setMaxWidth(Double.MAX_VALUE);
        nothing.setMaxHeight(Double.MAX_VALUE);
        nothing.setAlignment(Pos.CENTER);
        VBox.setVgrow(nothing, Priority.ALWAYS);
        getChildren().addAll(nothing, content);
        show(null);
    }

    public Folder book() {
        return book;
    }

    public void show(Folder f) {
        // Re-read the book from the database so its fields are current.
        book = f == null ? null : db.getFolder(f.id);
        // These caches belong to the previous book and must be cleared before the refresh calls
        // below use them.
        shownTracks = null;
        listedTracks = null;
        // -2 matches neither -1 (book not in the player) nor any track index, so the next
        // refresh() always redraws the cells.
        shownIndex = -2;
        boolean has = book != null;
        content.setVisible(has);
        content.setManaged(has);
        nothing.setVisible(!has);
        nothing.setManaged(!has);
        if (!has) return;
        title.setText(book.name);
        refreshCover();
        refreshInfo();
        refreshHeat();
        refresh();
        // Scroll so the playing or resume track sits two rows below the top. Math.max clamps the
        // start, so index 1 scrolls to 0. When the book is not open, book.position is used as that
        // track index.
        trackList.scrollTo(Math.max(0, (isOpen() ? controller.getIndex() : book.position) - 2));
    }

    public void reload() {
        if (book != null) show(db.getFolder(book.id));
    }

    private boolean isOpen() {
        Folder open = controller.getFolder();
        // Books are matched by id, not identity, because show() keeps its own copy read from the
        // database.
        return book != null && open != null && open.id == book.id;
    }

    /* The playlist of the shown book. When it is the one playing, the
       player's own list is used; any other book is loaded once from the
       database. */
    private List<ZikFile> tracks() {
        // The open book is never cached here, so every call sees the player's current list.
        if (isOpen()) return controller.getTracks();
        if (shownTracks == null) shownTracks = db.getZikFiles(book.id);
        return shownTracks;
    }

    /** Updates the caption, the play button, the chapter list and the
     *  progress without reloading the book. */
    public void refresh() {
        if (book == null) return;
        boolean open = isOpen();
        caption.setText(open
            ? (controller.isPlaying() ? "SELECTED BOOK  ·  PLAYING NOW" : "SELECTED BOOK  ·  IN THE PLAYER")
            : "SELECTED BOOK");
        play.setText(book.lLastAccess > 0 ? "▶  Resume" : "▶  Play");
        // The book is already in the player: the play button is hidden.
        play.setVisible(!open);
        play.setManaged(!open);
        // The whole-book bar is shown only when the book is not in the player.
        bar.setVisible(!open);
        bar.setManaged(!open);

        /* The list is compared by identity, not element by element, and the
           cells are redrawn only when the playing index changes. */
        List<ZikFile> tracks = tracks();
        // -1 means no cell is marked as playing.
        int index = open ? controller.getIndex() : -1;
        // Only a different list object triggers setAll(). The same object is skipped even if its
        // content changed.
        if (listedTracks != tracks) {
            listedTracks = tracks;
            trackList.getItems().setAll(tracks);
        }
        if (index != shownIndex) {
            shownIndex = index;
            trackList.refresh();
            if (open && index >= 0) trackList.scrollTo(Math.max(0, index - 2));
        }

        // Progress and cursor feed only the whole-book bar, which is hidden while the book is
        // open.
        if (!open) {
            bookBar.setPlayingCursor(cursorOf(tracks));
            long pos = positionOf(tracks);
            // The text stays empty when the duration is unknown or nothing has been heard yet.
            progress.setText(book.duration > 0 && pos > 0
                ? TimeFormat.format(pos) + " / " + TimeFormat.format((long) book.duration)
                : "");
        }
    }

    private double cursorOf(List<ZikFile> tracks) {
        // Returns -1 when the duration is unknown or the book was never started. Otherwise the
        // fraction is capped at 1.0, even if the summed position runs past the book's duration.
        if (book.duration <= 0 || book.lLastAccess == 0) return -1;
        return Math.min(1.0, positionOf(tracks) / book.duration);
    }

    private long positionOf(List<ZikFile> tracks) {
        // The resume track is the one with the greatest lLastAccess. Null values are skipped, ties
        // keep the earlier track, and if none is set the first track is used.
        if (book.lLastAccess == 0 || tracks.isEmpty()) return 0;
        // Where you stand is the chapter listened to last.
        int resume = 0;
        long best = Long.MIN_VALUE;
        for (int i = 0; i < tracks.size(); i++) {
            Long access = tracks.get(i).lLastAccess;
            if (access != null && access > best) {
                best = access;
                resume = i;
            }
        }
        long offset = 0;
        // Worked example: durations 600, 900 and 700 with resume track 2 at position 120 give 600
        // + 900 + 120 = 1620. Each duration is truncated to a whole number before summing.
        for (int i = 0; i < resume; i++) offset += (long) tracks.get(i).duration;
        return offset + (long) tracks.get(resume).position;
    }

    /* Updates the progress fields, the heat map and the chapter cells of the
       shown book. */
    public void refreshHeat() {
        if (book == null) return;
        if (isOpen()) {
            // The playing book: copy the player's current progress.
            Folder fresh = controller.getFolder();
            // book is a separate copy from the database, so the player's live values are copied
            // over field by field.
            book.percentdone = fresh.percentdone;
            book.lLastAccess = fresh.lLastAccess;
            book.duration = fresh.duration;
            book.finished = fresh.finished;
        } else {
            // Another book: reload its tracks from the database.
            shownTracks = db.getZikFiles(book.id);
        }
        bookBar.setIntensities(
            HeatMap.bookIntensities(tracks(), db.getSessionsForFolder(book.id), BUCKETS)
        );
        refreshInfo();
        // Redraws the cells without replacing the items.
        trackList.refresh();
        // This runs after the copy and the reload, so the caption and progress use the updated
        // fields.
        refresh();
    }

    public void refreshCover() {
        if (book == null) return;
        // Unmanaged, the hidden frame takes no room at all.
        boolean showCovers = settings.isShowCovers();
        coverFrame.setVisible(showCovers);
        coverFrame.setManaged(showCovers);
        if (!showCovers) return;
        Image img = covers.get(book);
        cover.setImage(img);
        // No image: a flat block keeps the same space, and with it the text
        // layout.
        coverFrame.setStyle(img == null
            ? "-fx-background-color: #e6e6e6; -fx-background-radius: 4;"
            : "");
    }

    private void refreshInfo() {
        StringBuilder sb = new StringBuilder();
        // "1 track", otherwise "tracks", including for 0.
        sb.append(book.nbZikFile).append(book.nbZikFile == 1 ? " track" : " tracks");
        if (book.duration > 0) sb.append("  ·  ").append(TimeFormat.format((long) book.duration));
        if (book.lLastAccess == 0) sb.append("  ·  not started");
        else if (book.finished && book.percentdone >= 99.5) sb.append("  ·  finished");
        else sb.append("  ·  ").append(Math.round(book.percentdone)).append("% of the book");
        // This is an exact comparison, so only exactly 1.0 is hidden. The format uses the default
        // locale, so the decimal separator may be a comma.
        if (book.speed != 1.0) {
            sb.append("  ·  speed × ").append(String.format("%.2f", book.speed));
        }
        info.setText(sb.toString());

        StringBuilder d = new StringBuilder();
        // A zero timestamp is treated as unknown and skipped. With both dates skipped, the label
        // takes no room.
        if (book.date_added > 0) d.append("Added ").append(DATE.format(Instant.ofEpochMilli(book.date_added)));
        if (book.lLastAccess > 0) {
            if (d.length() > 0) d.append("  ·  ");
            d.append("last listened ").append(DATE.format(Instant.ofEpochMilli(book.lLastAccess)));
        }
        dates.setText(d.toString());
        dates.setVisible(d.length() > 0);
        dates.setManaged(d.length() > 0);

        // This is a plain string-prefix test of path against localCopy.
        boolean copied = book.localCopy != null && book.path != null
            && book.path.startsWith(book.localCopy);
        // A null path counts as missing. Locate is offered only in that case.
        boolean missing = book.path == null || !Files.exists(Path.of(book.path));
        where.setText(missing
            ? "⚠ Files not found: " + book.path
            : (copied ? "Copied in BookPlayer's folder: " : "Linked, played from: ") + book.path);
        where.setStyle("-fx-font-size: 11px; " + (missing ? "-fx-text-fill: #b3261e;" : "-fx-opacity: 0.75;"));
        where.setTooltip(new Tooltip(book.path));
        locate.setVisible(missing);
        locate.setManaged(missing);
    }

    /* Cells are reused: the labels and the row are built once per cell. */
    private class TrackCell extends ListCell<ZikFile> {
        private final Label name = new Label();
        private final Label state = new Label();
        private final HBox row;

        TrackCell() {
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            // The state text never shrinks, while the name may shrink to zero and give up its room
            // first.
            state.setMinWidth(Region.USE_PREF_SIZE);
            state.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
            name.setMinWidth(0);
            row = new HBox(8, name, spacer, state);
            row.setAlignment(Pos.CENTER_LEFT);
            // A zero PREFERRED width frees the scrollbar's room: the names are
            // cut instead of spilling behind it.
            setPrefWidth(0);
        }

        @Override
        protected void updateItem(ZikFile z, boolean empty) {
            super.updateItem(z, empty);
            // Cells are reused, so an empty cell must drop the row left over from its last item.
            if (empty || z == null) {
                setGraphic(null);
                return;
            }
            // Only the open book marks a cell, and only the cell whose index equals the player's
            // index.
            boolean current = isOpen() && getIndex() == controller.getIndex();
            name.setText((current ? "▶ " : "") + z.displayName);
            name.setStyle("-fx-font-weight: " + (current ? "bold" : "normal") + ";");
            String total = z.duration > 0 ? TimeFormat.format((long) z.duration) : "";
            // A position within 1000 of the end counts as done.
            if (z.duration > 0 && z.position >= z.duration - 1000) {
                state.setText("✓  " + total);
            } else if (z.position > 0) {
                // "?" stands in when the track's duration is unknown.
                state.setText(TimeFormat.format((long) z.position) + " / " + (total.isEmpty() ? "?" : total));
            } else {
                state.setText(total);
            }
            setGraphic(row);
        }
    }
}
