package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.db.ZikFile;
import com.quadatix.bookplayer.heatmaps.HeatMap;
import com.quadatix.bookplayer.player.PlaybackController;
import com.quadatix.bookplayer.player.PlayerEngine;
import com.quadatix.bookplayer.settings.Settings;
import com.quadatix.bookplayer.utils.TimeFormat;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** The player panel: title, seek bar, transport, speed. */
public class PlayerPane extends VBox {

    /** Resolution of the seek bar's heat strip (samples across the whole duration). */
    private static final int TRACK_BUCKETS = 300;
    /**
     * Resolution of the whole-book heat strip, sampled across the book's total duration rather
     * than one track.
     */
    private static final int BOOK_BUCKETS = 300;

    private final Db db;
    private final PlaybackController controller;

    private final Label bookTitle = new Label();
    private final Label trackTitle = new Label();
    private final Label position = new Label("0:00");
    private final Label duration = new Label("0:00");
    private final HeatMapBar trackBar = new HeatMapBar(30);
    private final HeatMapBar bookBar = new HeatMapBar(12);
    private final Label bookInfo = new Label();
    private final Label autoPause = new Label();
    private final Button back = new Button();    // labels set in updateSkipLabels();
    private final Button forward = new Button(); // they show the actual skip duration
    private final Button playPause = new Button("Play");
    private final SpeedControl speed = new SpeedControl();

    private final VBox content = new VBox(8);    // everything that needs a book
    private final Label noBook = new Label("Nothing playing. Select a book and press Play, or double-click it.");
    private final Button showBook = new Button("Show its chapters");

    private final ImageView cover = new ImageView();
    private final StackPane coverFrame = new StackPane(cover);
    private final Settings settings;
    private final CoverCache covers;

    private static final double COVER = 44;

    private final Slider volume = new Slider(0, 1, 1);
    private double volumeBeforeMute = 1.0;

    private final Label missingText = new Label();
    private final Button missingFix = new Button("Fix…");
    private final HBox missingBanner = new HBox(10, missingText, missingFix);

    // What is displayed right now, to know without asking the controller
    // whether we're still on the same book / the same track.
    private List<ZikFile> shownTracks;
    /**
     * -1 means no track shown, so the first refresh with a book always counts as a track change.
     */
    private int shownIndex = -1;

    public PlayerPane(Db db, PlaybackController controller, PlayerEngine engine, Settings settings, CoverCache covers,
                      Runnable onShowBook) {
        this.db = db;
        this.controller = controller;
        this.settings = settings;
        this.covers = covers;
        setPadding(new Insets(10, 14, 12, 14));
        setStyle("-fx-background-color: #eef3ee; -fx-border-color: transparent transparent #c9d6c9 transparent;"
                + " -fx-border-width: 0 0 1 0;");

        bookTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        trackTitle.setStyle("-fx-font-size: 13px;");

        // Seek row: position, heat strip of previous plays, duration.
        position.setMinWidth(Region.USE_PREF_SIZE);
        duration.setMinWidth(Region.USE_PREF_SIZE);
        HBox.setHgrow(trackBar, Priority.ALWAYS);
        HBox seekRow = new HBox(8, position, trackBar, duration);
        seekRow.setAlignment(Pos.CENTER);

        // The fraction is converted against the current track's duration. With no known duration
        // (0 or less) the click is ignored, e.g. 0.25 of 200000 ms seeks to 50000 ms.
        trackBar.setOnSeek(fraction -> {
            long d = controller.getDurationMs();
            if (d > 0) controller.seekTo((long) (fraction * d));
        });

        // Transport buttons.
        Button previous = new Button("|◀");
        previous.setTooltip(new Tooltip("Previous chapter (Ctrl+Left)"));
        previous.setOnAction(e -> controller.previousTrack());

        back.setOnAction(e -> controller.skipBack());
        back.setTooltip(new Tooltip("Jump back (Left arrow)"));

        playPause.setDefaultButton(false);
        playPause.setMinWidth(100);
        playPause.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        playPause.setTooltip(new Tooltip("Play / pause (Space)"));
        playPause.setOnAction(e -> controller.togglePlay());

        forward.setOnAction(e -> controller.skipForward());
        forward.setTooltip(new Tooltip("Jump forward (Right arrow)"));
        updateSkipLabels();

        Button next = new Button("▶|");
        next.setTooltip(new Tooltip("Next chapter (Ctrl+Right)"));
        next.setOnAction(e -> controller.nextTrack());

        // Keeps the transport buttons at full width; the titles shrink instead.
        for (Button b : List.of(previous, back, playPause, forward, next)) b.setMinWidth(Region.USE_PREF_SIZE);

        speed.setOnChange(controller::setSpeed);

        volume.setPrefWidth(120);
        volume.setTooltip(new Tooltip("Volume (Ctrl+Up / Ctrl+Down, M: mute)"));
        volume.setMinWidth(60);
        // The slider is the single source of volume: nudgeVolume and toggleMute only move the
        // slider, and this listener forwards every change to the engine.
        volume.valueProperty().addListener((observable, oldValue, newValue) -> engine.setVolume(newValue.doubleValue()));

        HBox transport = new HBox(8, previous, back, playPause, forward, next);
        transport.setAlignment(Pos.CENTER);

        // Bottom row: speed on the left, volume at the right.
        Label speedLabel = new Label("Speed");
        Label volumeLabel = new Label("Volume");
        speedLabel.setMinWidth(Region.USE_PREF_SIZE);
        volumeLabel.setMinWidth(Region.USE_PREF_SIZE);
        Region settingsGap = new Region();
        HBox.setHgrow(settingsGap, Priority.ALWAYS);
        HBox tuning = new HBox(8, speedLabel, speed, settingsGap, volumeLabel, volume);
        tuning.setAlignment(Pos.CENTER_LEFT);
        VBox controls = new VBox(8, transport, tuning);

        // Overall progress in the book. The label on the "Whole book" line
        // always shows elapsed / total (not the remaining time); jumping is
        // done by clicking the bar below.
        Label bookBarTitle = new Label("Whole book");
        bookBarTitle.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        bookInfo.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bookRow = new HBox(bookBarTitle, spacer, bookInfo);
        bookBar.setOnSeek(this::jumpInBook);

        Label caption = new Label("NOW PLAYING");
        caption.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #3d6b3d;");

        showBook.setMinWidth(Region.USE_PREF_SIZE);
        showBook.setTooltip(new Tooltip("Select this book in the library"));
        showBook.setOnAction(e -> onShowBook.run());
        // So that Space (play/pause) does not activate this button.
        showBook.setFocusTraversable(false);

        // The titles stretch and shrink first when the window is too
        // narrow: ellipsis instead of hiding the buttons that follow
        // (the indicators and "Show its chapters").
        Region titleGap = new Region();
        HBox.setHgrow(titleGap, Priority.ALWAYS);
        bookTitle.setMinWidth(0);
        trackTitle.setMinWidth(0);
        autoPause.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        autoPause.setMinWidth(Region.USE_PREF_SIZE);
        HBox trackRow = new HBox(12, trackTitle, autoPause);
        trackRow.setAlignment(Pos.BASELINE_LEFT);
        VBox titles = new VBox(1, caption, bookTitle, trackRow);
        titles.setMinWidth(0);
        HBox.setHgrow(titles, Priority.ALWAYS);

        // Cover: the image, or a rounded grey pad for books without a picture
        // (so the column never changes width). When the setting is off, the
        // whole thing disappears and "Show its chapters" hugs the title.
        cover.setFitWidth(COVER);
        cover.setFitHeight(COVER);
        cover.setPreserveRatio(true);
        cover.setSmooth(true);
        coverFrame.setMinSize(COVER, COVER);
        coverFrame.setMaxSize(COVER, COVER);
        HBox titleRow = new HBox(10, coverFrame, titles, showBook);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        // Banner shown when the book being opened is missing from disk.
        missingText.setWrapText(true);
        missingText.setMinWidth(0);
        missingText.setMinHeight(USE_PREF_SIZE);
        missingText.setStyle("-fx-text-fill: #8c1d18;");
        missingFix.setMinWidth(Region.USE_PREF_SIZE);
        HBox.setHgrow(missingText, Priority.ALWAYS);
        missingBanner.setAlignment(Pos.CENTER_LEFT);
        missingBanner.setStyle("-fx-background-color: #fde7e5; -fx-background-radius: 6; -fx-padding: 8 10 8 10;");
        // The banner starts hidden and unmanaged, so it takes no space until showMissing.
        hideMissing();

        // Bar and line above the bar travel together: when the player is
        // hidden / shown, both follow instead of the line staying suspended.
        VBox bookPart = new VBox(3, bookRow, bookBar);

        content.getChildren().addAll(titleRow, missingBanner, seekRow, controls, bookPart);

        noBook.setStyle("-fx-text-fill: #666666; -fx-font-size: 13px;");
        noBook.setWrapText(true);
        noBook.setMaxWidth(Double.MAX_VALUE);
        noBook.setAlignment(Pos.CENTER);
        noBook.setPadding(new Insets(14, 0, 14, 0));

        getChildren().addAll(noBook, content);
        setShowBookVisible(false);
        // Runs last, once every node exists, so the panel opens in the right state (book or
        // "Nothing playing").
        refresh();
    }

    /** Moves the speed by steps of 0.05; 0 steps resets it to 1x. */
    public void nudgeSpeed(int steps) {
        if (controller.getFolder() == null) return;
        // The step is added to the book's stored speed, not to the control's value. 0 steps means
        // a reset to 1x.
        double s = steps == 0 ? 1.0 : controller.getFolder().speed + steps * SpeedControl.STEP;
        // Snaps to the 0.05 grid, then clamps to 0.5–3.0, e.g. 1.23 + 1 step = 1.28, rounded to 26
        // steps = 1.3.
        s = Math.max(SpeedControl.MIN,
                Math.min(SpeedControl.MAX, Math.round(s / SpeedControl.STEP) * SpeedControl.STEP));
        // Rounds to two decimals to drop floating-point residue (26 * 0.05 is not exactly 1.3).
        s = Math.round(s * 100) / 100.0;
        controller.setSpeed(s);
        speed.setSpeed(s);   // updates the speed control
    }

    public void nudgeVolume(double delta) {
        // Keeps the volume within the slider's 0–1 range.
        volume.setValue(Math.max(0, Math.min(1, volume.getValue() + delta)));
    }

    /** Toggles mute: drops to 0, or brings the volume back to where it was before. */
    public void toggleMute() {
        if (volume.getValue() > 0) {
            // Remembers only a non-zero level, so unmuting never restores silence.
            volumeBeforeMute = volume.getValue();
            volume.setValue(0);
        } else {
            volume.setValue(volumeBeforeMute > 0 ? volumeBeforeMute : 1.0);
        }
    }

    /**
     * Shows a notice that the book could not be found where it used to be,
     * with a button that runs [fix].
     */
    public void showMissing(String text, Runnable fix) {
        missingText.setText(text);
        // Each call replaces the previous handler, so only the latest fix runs.
        missingFix.setOnAction(e -> fix.run());
        missingBanner.setVisible(true);
        // Managed together with visible, so a hidden banner leaves no gap in the layout.
        missingBanner.setManaged(true);
    }

    public void hideMissing() {
        missingBanner.setVisible(false);
        missingBanner.setManaged(false);
    }

    /** The button is hidden (and detached from the row) when nothing can be shown. */
    public void setShowBookVisible(boolean visible) {
        showBook.setVisible(visible);
        showBook.setManaged(visible);
    }

    /** Shows or hides the cover column, depending on the setting. */
    public void refreshCover() {
        Folder folder = controller.getFolder();
        // The cover is shown only when the setting is on and a book is loaded.
        boolean show = settings.isShowCovers() && folder != null;
        coverFrame.setVisible(show);
        coverFrame.setManaged(show);
        if (!show) return;
        Image img = covers.get(folder);
        cover.setImage(img);
        // Without an image the fixed-size frame becomes a grey pad, so the title column does not
        // move.
        coverFrame.setStyle(img == null ? "-fx-background-color: #dfe6df; -fx-background-radius: 4;" : "");
    }

    /** Refreshes the labels of the - and + buttons, in case the duration
     *  changed in the preferences. */
    public void updateSkipLabels() {
        // Reads the durations from the controller's settings each time, so it must be called again
        // after they change.
        back.setText("−" + controller.getSettings().getSkipBackSeconds() + " s");
        forward.setText("+" + controller.getSettings().getSkipForwardSeconds() + " s");
    }

    /** Clicking in the bar of the whole book: jumps there, whatever the track. */
    private void jumpInBook(double fraction) {
        Folder folder = controller.getFolder();
        // With no book or no known book duration there is nothing to map the click onto.
        if (folder == null || folder.duration <= 0) return;
        long target = (long) (fraction * folder.duration);
        List<ZikFile> tracks = controller.getTracks();
        // Finds the track whose span [start, start + duration) contains the target. The last track
        // takes anything beyond, e.g. a click at the very end. Example: tracks of 60000 and 90000
        // ms, target 75000 gives track 1 at 15000 ms. An empty track list does nothing.
        for (int i = 0; i < tracks.size(); i++) {
            long start = controller.offsetOfTrack(i);
            if (target < start + tracks.get(i).duration || i == tracks.size() - 1) {
                // Clamped so a track offset past the target never gives a negative position.
                long inTrack = Math.max(0, target - start);
                // Same track: a plain seek. Another track is opened keeping the current play/pause
                // state.
                if (i == controller.getIndex()) {
                    controller.seekTo(inTrack);
                } else {
                    controller.playTrack(i, inTrack, controller.isPlaying());
                }
                return;
            }
        }
    }

    /** Full refresh: display only, nothing is pushed back to the database. */
    public void refresh() {
        Folder folder = controller.getFolder();
        boolean hasBook = folder != null;
        // Exactly one of content and noBook is visible and managed at a time.
        content.setVisible(hasBook);
        content.setManaged(hasBook);
        noBook.setVisible(!hasBook);
        noBook.setManaged(!hasBook);
        if (!hasBook) {
            // Forgets what was shown, so the next book is seen as a change.
            shownTracks = null;
            shownIndex = -1;
            return;
        }

        List<ZikFile> tracks = controller.getTracks();
        int index = controller.getIndex();
        // Compares list identity: a new list object from the controller counts as a new book, even
        // with the same files.
        boolean bookChanged = shownTracks != tracks;
        boolean trackChanged = bookChanged || shownIndex != index;

        bookTitle.setText(folder.name);
        // The speed control and cover are reset only on a book change, so the frequent refreshes
        // do not overwrite them.
        if (bookChanged) {
            hideMissing();   // a known book replaces any earlier notice
            shownTracks = tracks;
            speed.setSpeed(folder.speed);
            refreshCover();
        }
        if (trackChanged) {
            shownIndex = index;
            ZikFile z = controller.getTrack();
            // One-based chapter number for display, e.g. "3 / 12".
            trackTitle.setText((index + 1) + " / " + tracks.size() + "  ·  " + z.displayName);
            // Heat is reloaded from the database only when the track changes.
            refreshHeat();
        }

        long pos = controller.getPositionMs();
        long dur = controller.getDurationMs();
        position.setText(TimeFormat.format(pos));
        duration.setText(dur > 0 ? TimeFormat.format(dur) : "--:--");
        // Clamped to 1 so a position past the reported duration stays inside the bar.
        trackBar.setPlayingCursor(dur > 0 ? Math.min(1, (double) pos / dur) : 0);
        playPause.setText(controller.isPlaying() ? "Pause" : "Play");
        long pauseIn = controller.getAutoPauseRemainingMs();
        // A negative remaining time means no automatic pause is pending.
        autoPause.setText(pauseIn >= 0 ? "Automatic pause in " + TimeFormat.format(pauseIn) : "");
        trackBar.setCutZones(cutZones(folder, dur));

        if (folder.duration > 0) {
            // Position in the whole book is the track's offset plus the position inside the track.
            long bookPos = controller.offsetOfTrack(index) + pos;
            bookBar.setPlayingCursor(Math.min(1, bookPos / folder.duration));
            bookInfo.setText(TimeFormat.format(bookPos) + " / " + TimeFormat.format((long) folder.duration));
        } else {
            bookBar.setPlayingCursor(-1);
            bookInfo.setText("");
        }
    }

    /** Zones cut off before and after the track, as a fraction of its duration. */
    private static double[][] cutZones(Folder folder, long durationMs) {
        // The book's cut intro and end, drawn onto the seek bar.
        if (durationMs <= 0 || (folder.cutIntro <= 0 && folder.cutEnd <= 0)) return new double[0][];
        // The cuts are in seconds and the duration in ms, e.g. a 30 s intro on a 600000 ms track
        // gives 0.05.
        double intro = Math.min(1, folder.cutIntro * 1000.0 / durationMs);
        double end = Math.min(1, folder.cutEnd * 1000.0 / durationMs);
        // Cuts that together cover the whole track are not drawn at all.
        if (intro + end >= 1) return new double[0][];
        return new double[][]{{0, intro}, {1 - end, 1}};
    }

    /** Redisplays the book's speed and the rest of the panel; saves nothing. */
    public void refreshBook() {
        Folder folder = controller.getFolder();
        if (folder == null) return;
        // Needed because refresh only resets the speed when the book changes.
        speed.setSpeed(folder.speed);
        refresh();
    }

    /** Re-reads the heat on the controller's track and book (history). */
    public void refreshHeat() {
        ZikFile z = controller.getTrack();
        // No current track: both heat strips keep their previous data.
        if (z == null) return;
        trackBar.setIntensities(HeatMap.trackIntensities(
                db.getSessionsForFile(z.id), controller.getDurationMs(), TRACK_BUCKETS));
        bookBar.setIntensities(HeatMap.bookIntensities(
                controller.getTracks(), db.getSessionsForFolder(controller.getFolder().id), BOOK_BUCKETS));
    }
}
