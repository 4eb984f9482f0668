package com.quadatix.bookplayer;

import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.imports.ImportQueue;
import com.quadatix.bookplayer.imports.Relinker;
import com.quadatix.bookplayer.player.FxDurationProber;
import com.quadatix.bookplayer.player.FxPlayerEngine;
import com.quadatix.bookplayer.player.LinuxCodecCheck;
import com.quadatix.bookplayer.player.PlaybackController;
import com.quadatix.bookplayer.settings.Settings;
import com.quadatix.bookplayer.ui.BookDetailsPane;
import com.quadatix.bookplayer.ui.BookPropertiesDialog;
import com.quadatix.bookplayer.ui.ImportDialog;
import com.quadatix.bookplayer.ui.ImportsPane;
import com.quadatix.bookplayer.ui.LibraryPane;
import com.quadatix.bookplayer.ui.MissingFilesDialog;
import com.quadatix.bookplayer.ui.PlayerPane;
import com.quadatix.bookplayer.ui.SettingsDialog;
import com.quadatix.bookplayer.ui.ShortcutsDialog;
import com.quadatix.bookplayer.ui.StatsWindow;
import com.quadatix.bookplayer.ui.ToastHelper;
import com.quadatix.bookplayer.ui.UiWatchdog;
import com.quadatix.bookplayer.update.UpdateDialog;
import com.quadatix.bookplayer.utils.AppDirs;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class App extends Application {

    private Path dataDir;
    private Db db;
    private Settings settings;
    private BookImporter importer;
    private ImportQueue imports;
    private CoverCache covers;
    private PlaybackController controller;
    private LibraryPane library;
    private PlayerPane player;
    private BookDetailsPane details;

    private Stage stage;
    /** The folder the file picker last opened in, so it reopens where the user was. */
    private File lastChooserDir;

    @Override
    public void start(Stage stage) {
        this.stage = stage;

        dataDir = AppDirs.dataDir();
        // Set first, so every later startup step is logged to the file.
        LoggerStaticHelper.setLogFile(dataDir.resolve("bookplayer.log"));
        LoggerStaticHelper.myLogI("Starting, data folder: " + dataDir);

        db = new Db(dataDir.resolve("bookplayer.db"));
        settings = new Settings(db);
        importer = new BookImporter(db, AppDirs.booksDir(dataDir));

        FxPlayerEngine engine = new FxPlayerEngine();

        // The clock is passed in rather than read inside the controller.
        controller = new PlaybackController(db, settings, engine, System::currentTimeMillis);
        // The queue announces its changes on the JavaFX thread, so its listener may touch the UI.
        imports = new ImportQueue(importer, Platform::runLater);
        imports.addListener(this::onImportChanged);
        // Shows the running and queued import jobs.
        ImportsPane importsPane = new ImportsPane(imports);

        // covers is assigned inside this argument list, so it exists before PlayerPane and
        // BookDetailsPane receive it below.
        library = new LibraryPane(db,
                this::chooseFiles,     // Add : files (a zip, or audio files)
                this::chooseFolder,    // Add : folder of audio files
                this::showStats,
                this::showSettings,
                this::openAndPlay, this::showProperties, this::removeBook,
                importsPane, settings,
                covers = new CoverCache(db, dataDir.resolve("covers"), this::refreshCovers),
                // Opens the repair dialog for a broken book.
                this::fixMissing);
        // The link lambda reads details only when clicked; by then details has been assigned.
        player = new PlayerPane(db, controller, engine, settings, covers,
                // The open book's title is a link: it brings its details to the front.
                () -> { Folder open = controller.getFolder(); if (open == null) return; library.select(open.id); details.show(open); updateShowBook(); });
        details = new BookDetailsPane(db, controller, settings, covers,
                this::openAndPlay, this::playTrackOf, this::showProperties, this::removeBook, this::fixMissing);

        library.setOnSelect(this::onSelected);
        library.setOnShortcuts(this::showShortcuts);

        VBox right = new VBox(player, details);
        VBox.setVgrow(details, Priority.ALWAYS);

        SplitPane split = new SplitPane(library, right);
        split.setDividerPositions(0.34);
        // The library keeps its width when the window is resized; the right side takes the change.
        SplitPane.setResizableWithParent(library, false);

        // Toasts stack on top of everything.
        StackPane root = new StackPane(split);
        ToastHelper.init(root);

        controller.setListener(new PlaybackController.Listener() {
            @Override public void onPlaybackChanged() {
                player.refresh();
                details.refresh();
                updateShowBook();
                // The window title tells at a glance what is playing, in the taskbar too.
                Folder f = controller.getFolder();
                // -1 marks that no book is open.
                library.setOpenFolderId(f == null ? -1 : f.id);
                stage.setTitle(f == null ? "BookPlayer" : f.name + " - BookPlayer");
            }

            @Override public void onProgressSaved() {
                player.refreshHeat();
                // Only repaint the heat of the track list when it actually shows the open book.
                if (showsOpenBook()) details.refreshHeat();
                // The library refreshes the open book's row, not the whole list.
                Folder f = controller.getFolder();
                if (f != null) library.refreshBook(f);
            }

            @Override public void onAutoStop(String message) {
                ToastHelper.myToast(message);
            }

            @Override public void onError(String message) {
                // A track that has vanished is a broken book like any other, not a codec problem.
                if (message != null && message.startsWith(FxPlayerEngine.FILE_NOT_FOUND)) {
                    // The book is captured now, so the repair link fixes the book that failed even
                    // if another is opened before the user clicks.
                    Folder book = controller.getFolder();
                    // The path follows the fixed prefix. For example, "file not found: /a/b.mp3"
                    // gives /a/b.mp3, shown as b.mp3.
                    Path file = Path.of(message.substring(FxPlayerEngine.FILE_NOT_FOUND.length()));
                    player.showMissing("This file cannot be found: " + file.getFileName()
                            + ". " + Relinker.diagnose(file),
                            () -> { if (book != null) fixMissing(book); });
                    library.reload();
                    return;
                }
                // Our own check wins over the engine's cryptic messages.
                String codecs = LinuxCodecCheck.problem();
                // The codec check runs first, so its diagnosis is shown whatever the engine
                // reported.
                if (codecs != null) {
                    showAudioProblem(codecs);
                } else if (isWindowsWithoutAac(message)) {
                    // Windows "N" editions have no AAC decoder; the Media Feature Pack adds it.
                    showAudioProblem(WINDOWS_NO_AAC);
                } else if (message != null && (message.contains("MEDIA_UNSUPPORTED")
                        || (message.contains("not supported") && message.toLowerCase().matches(".*\\.m4[ab]\\)?$")))) {
                    // The remedy is to add the book again, so BookPlayer rewrites it into files that play.
                    ToastHelper.myToastE("This M4B/M4A file does not play as it is. Remove the book and add it again with \"Split into chapters\" or \"Copy\": BookPlayer then rewrites it into files that play.");
                } else {
                    ToastHelper.myToastE("Cannot play this file: " + message);
                }
            }
        });

        Scene scene = new Scene(root, 1000, 640);
        // Keyboard shortcuts. Installed as an event filter so they fire before any child consumes
        // the event; onKey decides what it handles and lets everything else pass.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
        // Drag files or a folder anywhere on the window to import them.
        scene.setOnDragOver(e -> {
            // Only drags carrying files are accepted; the event is consumed either way.
            if (e.getDragboard().hasFiles()) e.acceptTransferModes(TransferMode.COPY);
            e.consume();
        });
        scene.setOnDragDropped(e -> {
            List<Path> paths = new ArrayList<>();
            for (File f : e.getDragboard().getFiles()) paths.add(f.toPath());
            // The drop finishes at once: importAll does its slow analysis on its own thread.
            e.setDropCompleted(true);
            e.consume();
            importAll(paths);
        });

        stage.setTitle("BookPlayer");
        // The window (and taskbar) icon.
        try (InputStream icon = App.class.getResourceAsStream("/icon.png")) {
            // A missing resource gives null, and the window simply has no icon.
            if (icon != null) stage.getIcons().add(new Image(icon));
        } catch (IOException e) {
            // No icon is not an error worth a stack trace.
            LoggerStaticHelper.myLogW("Window icon not loaded: " + e.getMessage());
        }
        stage.setOnCloseRequest(e -> {
            // Consuming the request keeps the window open when the user declines to quit.
            if (imports.pending() > 0 && !confirmQuitWhileImporting()) {
                e.consume();
            } else {
                // Cancel whatever is still queued and discard what the running job had copied.
                imports.cancelAll();
            }
        });
        // Below this size the panes have no room to lay out.
        stage.setMinWidth(780);
        stage.setMinHeight(460);
        stage.setScene(scene);
        stage.show();

        warnIfAudioCannotPlay();

        // Checks for an update in the background.
        UpdateDialog.checkInBackground(stage, settings,
                url -> getHostServices().showDocument(url), this::quit);

        // Start the UI-freeze watchdog.
        UiWatchdog.start();

        // Drives the controller twice a second for as long as the application runs.
        Timeline timer = new Timeline(new KeyFrame(
                Duration.millis(500),
                e -> controller.tick()));
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();

        // Reopen on the book you were last on.
        List<Folder> folders = db.getFolders();
        // Only the first folder the database returns is considered, and only when its lLastAccess
        // is above 0. Otherwise the app starts with no book open.
        if (!folders.isEmpty() && folders.get(0).lLastAccess > 0) {
            controller.openBook(folders.get(0));
            library.select(folders.get(0).id);
            probeDurations(folders.get(0));
        }
    }

    /** The error is this exact engine code AND the OS is Windows: the combination that
     *  means "Windows N without the Media Features package". */
    static boolean isWindowsWithoutAac(String message) {
        // With os.name unset, the empty default makes this false.
        return message != null && message.contains("AAC_FORMAT_UNSUPPORTED")
                && System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /** Warns at startup when the codec check finds a problem; other decoder problems are
     *  reported through onError. */
    private void warnIfAudioCannotPlay() {
        String problem = LinuxCodecCheck.problem();
        // Deferred, so the alert opens after start() has returned and the window is up.
        if (problem != null) Platform.runLater(() -> showAudioProblem(problem));
    }

    /** The message shown when Windows has no AAC decoder. */
    static final String WINDOWS_NO_AAC =
            "This Windows has no AAC decoder, the format of M4B and M4A audiobooks "
            + "(MP3 files still play).\n\nWindows \"N\" editions come without it. Add "
            + "Microsoft's free Media Feature Pack: Settings > Apps > Optional features > "
            + "Add a feature > \"Media Feature Pack\", then restart the computer.";

    /**
     * Shows a non-modal warning about audio that cannot be decoded.
     */
    private void showAudioProblem(String problem) {
        Alert a = new Alert(Alert.AlertType.WARNING);
        a.initOwner(stage);
        a.setTitle("Audio decoder missing");
        a.setHeaderText("BookPlayer cannot play this audio yet");
        TextArea text = new TextArea(problem);
        text.setEditable(false);
        text.setWrapText(true);
        text.setPrefRowCount(8);
        text.setPrefColumnCount(48);
        a.getDialogPane().setContent(text);
        // show() rather than showAndWait(): the warning does not block the caller.
        a.show();
    }

    /** Keyboard shortcuts. Ctrl = command (Cmd on Mac): it also fires while a slider has focus,
     *  whereas the plain arrows are left to a focused slider. Text fields keep every key except
     *  the application commands. */
    private void onKey(KeyEvent e) {
        // The user may turn the shortcuts off entirely (Settings).
        if (!settings.isShortcutsEnabled()) return;
        KeyCode k = e.getCode();
        boolean ctrl = e.isShortcutDown();   // Ctrl on Linux/Windows, Cmd on Mac

        // ---- Application commands, armed even while a text field has focus. ----
        Runnable command = null;
        if (k == KeyCode.F1) {
            command = this::showShortcuts;
        } else if (ctrl && k == KeyCode.O) {
            command = e.isShiftDown() ? this::chooseFolder : this::chooseFiles;
        } else if (ctrl && k == KeyCode.COMMA) {
            command = this::showSettings;
        } else if (ctrl && k == KeyCode.T) {
            command = this::showStats;
        } else if (ctrl && k == KeyCode.I) {
            // The book that is selected in the library, falling back on the one that plays.
            command = () -> {
                // The library's selection comes first; the open book is used only when nothing is
                // selected.
                Folder f = library.selected() != null ? library.selected() : controller.getFolder();
                if (f != null) showProperties(f);
            };
        } else if (ctrl && k == KeyCode.L) {
            command = library::focusList;
        } else if (ctrl && k == KeyCode.Q) {
            command = this::quit;
        }
        // Consumed before running, so the key never reaches the focused control, even while the
        // command's dialog is open.
        if (command != null) {
            e.consume();
            command.run();
            return;
        }

        // ---- Player, needs a book open. ----
        Folder folder = controller.getFolder();
        // Without an open book, every remaining key passes through untouched.
        if (folder == null) return;

        if (ctrl && (k == KeyCode.LEFT || k == KeyCode.RIGHT)) {
            if (k == KeyCode.LEFT) controller.previousTrack();
            else controller.nextTrack();
            e.consume();
            return;
        }
        if (ctrl && (k == KeyCode.UP || k == KeyCode.DOWN)) {
            player.nudgeVolume(k == KeyCode.UP ? 0.10 : -0.10);
            e.consume();
            return;
        }

        // ---- Transport keys, deferred to a text field. ----
        if (e.getTarget() instanceof TextInputControl || ctrl || e.isAltDown()) return;
        // A focused slider keeps the bare arrows for itself.
        boolean onSlider = e.getTarget() instanceof Slider;
        // getText can be null; the empty string then matches none of the character tests below.
        String ch = e.getText() == null ? "" : e.getText();    // the key as it prints, whatever the layout

        if (k == KeyCode.SPACE) {
            controller.togglePlay();
        } else if (k == KeyCode.LEFT && !onSlider) {
            controller.skipBack();
        } else if (k == KeyCode.RIGHT && !onSlider) {
            controller.skipForward();
        } else if (ch.equals("-") || k == KeyCode.SUBTRACT) {
            player.nudgeSpeed(-1);
        } else if (ch.equals("+") || ch.equals("=") || k == KeyCode.ADD) {
            player.nudgeSpeed(1);
        } else if (ch.equals("0") || k == KeyCode.NUMPAD0) {
            player.nudgeSpeed(0);
        } else if (k == KeyCode.M) {
            player.toggleMute();
        } else if (k == KeyCode.HOME && !(e.getTarget() instanceof ListView)) {
            // A focused list keeps its own Home: "restart the book" is armed only elsewhere.
            controller.seekTo(0);
        } else {
            // Keys not handled here are left unconsumed for the focused control.
            return;
        }
        e.consume();
    }

    private void onSelected(Folder f) {
        if (f == null) return;
        // Reselecting the book already shown does not reload the pane.
        if (details.book() == null || details.book().id != f.id) {
            details.show(f);
            updateShowBook();
        }
    }

    /** Whether the details pane is showing the open book. */
    private boolean showsOpenBook() {
        Folder open = controller.getFolder();
        return open != null && details.book() != null && details.book().id == open.id;
    }

    /** The player's "show this book" link: only for a book the pane does not already show. */
    private void updateShowBook() {
        // The link shows only while a book is open and the details pane shows a different one.
        player.setShowBookVisible(controller.getFolder() != null && !showsOpenBook());
    }

    /** A cover has changed: repaint every place that may show it. */
    private void refreshCovers() {
        // The null checks matter because the cover cache is built while the library is still being
        // constructed, and player and details come later; a callback may fire before they exist.
        if (library != null) library.refreshCovers();
        if (player != null) player.refreshCover();
        if (details != null) details.refreshCover();
    }

    /** Play a specific track of a book from its saved position, opening the book first if it
     *  is not already open. A book with a missing file goes to the repair dialog instead. */
    private void playTrackOf(Folder book, int trackIndex) {
        // A book with any missing track goes to the repair dialog rather than half-playing.
        if (!Relinker.missing(db.getZikFiles(book.id), importer.booksDir()).isEmpty()) {
            fixMissing(book);
            return;
        }
        Folder open = controller.getFolder();
        if (open == null || open.id != book.id) {
            controller.openBook(db.getFolder(book.id));
            probeDurations(book);
        }
        // If opening failed, or the index is past the last track, nothing is played.
        if (controller.getFolder() == null || trackIndex >= controller.getTracks().size()) return;

        // The track resumes at its own saved position, not from its start.
        controller.playTrack(trackIndex, (long) controller.getTracks().get(trackIndex).position, true);
        library.select(book.id);
    }

    // -- Dialogs -----------------------------------------------------------------

    private void showShortcuts() {
        ShortcutsDialog.show(stage, settings.isShortcutsEnabled());
    }

    private void showSettings() {
        if (SettingsDialog.show(stage, settings)) {
            // The skip durations may have changed: update the button labels.
            player.updateSkipLabels();
            refreshCovers();
        }
    }

    private void showProperties(Folder book) {
        Folder current = db.getFolder(book.id);
        if (current == null) return; // Already gone.

        // A progress reset first closes the book if the player holds it, and remembers whether
        // it was playing so it can be reopened and resumed afterwards.
        boolean[] resumeAfterReset = {false};
        boolean[] wasInPlayer = {false};
        BookPropertiesDialog.Outcome outcome = BookPropertiesDialog.show(stage, db, current, covers,
                history -> {
                    Folder playing = controller.getFolder();
                    if (playing != null && playing.id == book.id) {
                        wasInPlayer[0] = true;
                        resumeAfterReset[0] = controller.isPlaying();
                        controller.closeBook();
                    }
                    db.resetProgress(book.id, history);
                },
                // Links open in the system browser.
                uri -> getHostServices().showDocument(uri));
        // Read only after the dialog has closed: a progress reset may have closed the book
        // meanwhile.
        Folder open = controller.getFolder();
        boolean isOpen = open != null && open.id == book.id;
        switch (outcome) {
            case SAVED -> {
                if (isOpen) {
                    // Edits saved for the open book are reloaded into the player, which otherwise
                    // keeps the old copy.
                    controller.reloadFolder();
                    player.refreshBook();
                }
                library.reload();
                details.reload();
            }
            case PROGRESS_RESET -> {
                if (wasInPlayer[0]) {
                    // Reopened from the database so the player loads the reset progress rather
                    // than the state it held before.
                    controller.openBook(db.getFolder(book.id));
                    if (resumeAfterReset[0]) controller.play();
                }
                library.reload();
                details.reload();
                player.refreshHeat();
                ToastHelper.myToast("Progress reset: " + current.name);
            }
            case REMOVE_ASKED -> removeBook(current);
            default -> { /* Nothing changed. */ }
        }
    }

    /** Open the book and start it. */
    private void openAndPlay(Folder book) {
        // Same rule as playTrackOf: no playback while a file is missing.
        if (!Relinker.missing(db.getZikFiles(book.id), importer.booksDir()).isEmpty()) {
            fixMissing(book);
            return;
        }
        Folder open = controller.getFolder();
        if (open == null || open.id != book.id) {
            controller.openBook(db.getFolder(book.id));
            probeDurations(book);
        }
        controller.play();
        library.select(book.id);
    }

    private void chooseFiles() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add a book: a zip or an audio file");
        List<String> patterns = new ArrayList<>(List.of("*.zip"));
        for (String ext : BookImporter.AUDIO_EXTENSIONS) patterns.add("*." + ext);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Books (zip, mp3, m4b…)", patterns));
        if (lastChooserDir != null && lastChooserDir.isDirectory()) chooser.setInitialDirectory(lastChooserDir);
        List<File> files = chooser.showOpenMultipleDialog(stage);
        // Null when the user cancels the chooser.
        if (files == null || files.isEmpty()) return;
        // The next pick opens in the folder of the first chosen file.
        lastChooserDir = files.get(0).getParentFile();
        List<Path> paths = new ArrayList<>();
        for (File f : files) paths.add(f.toPath());
        importAll(paths);
    }

    /**
     * Pick a folder of audio files to import.
     */
    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Add a folder of audio files");
        if (lastChooserDir != null && lastChooserDir.isDirectory()) chooser.setInitialDirectory(lastChooserDir);
        File dir = chooser.showDialog(stage);
        if (dir == null) return;
        // The parent of the chosen folder, so the next pick shows its sibling folders.
        lastChooserDir = dir.getParentFile();
        importAll(List.of(dir.toPath()));
    }

    /**
     * Analyze the paths off the UI thread (a zip scan can take a while), then present the
     * import dialog and queue the chosen jobs.
     */
    private void importAll(List<Path> paths) {
        if (paths.isEmpty()) return;
        // For example, one dropped path shows its file name; three paths show "3 items".
        library.setStatus("Looking at " + (paths.size() == 1 ? paths.get(0).getFileName() : paths.size() + " items") + "…");
        Thread t = new Thread(() -> {
            List<BookImporter.Candidate> analyzed = new ArrayList<>();
            for (Path p : paths) analyzed.add(BookImporter.analyze(p));
            // Back on the JavaFX thread, since the dialog and the queue's listener touch the UI.
            Platform.runLater(() -> {
                library.setStatus(null);
                for (ImportDialog.Choice c : ImportDialog.show(stage, analyzed, settings, importer.booksDir())) {
                    if (offerRepair(c)) continue; // Already handled: relinked, or cancelled
                    imports.add(c.candidate(), c.name(), c.options());
                }
            });
        }, "import-analyze");
        // A daemon thread, so an analysis still running never keeps the JVM alive after the window
        // closes.
        t.setDaemon(true);
        t.start();
    }

    /**
     * When a linked import points at files that belong to a broken book, offer to point that
     * book at them instead of adding them a second time. Returns true when the book was updated
     * or the user cancelled; false lets the import go ahead as a new book.
     */
    private boolean offerRepair(ImportDialog.Choice c) {
        // Only linked folder or audio imports can match a broken book; anything else always
        // imports as a new book.
        if (c.options().storage() != BookImporter.Storage.LINK) return false;
        if (c.candidate().kind() != BookImporter.Kind.FOLDER && c.candidate().kind() != BookImporter.Kind.AUDIO) return false;
        Relinker.Plan plan = Relinker.brokenBookMatching(db, c.candidate().path(), importer.booksDir());
        if (plan == null) return false;

        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.initOwner(stage);
        a.setTitle("Book moved");
        a.setHeaderText("\"" + plan.book().name + "\" is already in the library");
        a.setContentText("Its files were at " + plan.oldRoot() + ", and they are now here."
                + " Update the book to play them from here? Its progress and listening history are kept.");
        ButtonType repair = new ButtonType("Update the book", ButtonBar.ButtonData.OK_DONE);
        ButtonType asNew = new ButtonType("Add as a new book", ButtonBar.ButtonData.OTHER);
        a.getButtonTypes().setAll(repair, asNew, ButtonType.CANCEL);
        // Closing the dialog counts as Cancel, which returns true and imports nothing.
        ButtonType answer = a.showAndWait().orElse(ButtonType.CANCEL);
        if (answer == asNew) return false;
        if (answer == repair) {
            Relinker.apply(db, plan);
            afterRelink(plan.book(), "\"" + plan.book().name + "\" updated: " + plan.newRoot());
        }
        return true; // cancelling imports nothing either
    }

    /** A queue event, delivered on the UI thread. */
    private void onImportChanged(ImportQueue.Job job) {
        switch (job.state) {
            case DONE, ALREADY_THERE -> {
                library.reload();
                library.select(job.folder.id);
                // The imported book is opened only when nothing is open, so an import never
                // interrupts what is playing.
                if (controller.getFolder() == null) controller.openBook(job.folder);
                probeDurations(job.folder);
                // An import that was already there still selects the book and probes its
                // durations, then says so.
                if (job.state == ImportQueue.State.ALREADY_THERE) {
                    ToastHelper.myToast("Already in the library: " + job.folder.name);
                }
            }
            case FAILED -> ToastHelper.myToastE(job.error);
            default -> { /* Nothing to do. */ }
        }
    }

    private void quit() {
        // Stage.close() does not raise a close request, so quitting repeats the import check of
        // the close handler itself.
        if (imports.pending() == 0 || confirmQuitWhileImporting()) {
            imports.cancelAll();
            stage.close();
        }
    }

    private boolean confirmQuitWhileImporting() {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.initOwner(stage);
        a.setTitle("Import in progress");
        a.setHeaderText("Books are still being added");
        a.setContentText("Quitting now cancels them (what they had copied is deleted). Quit anyway?");
        ButtonType quit = new ButtonType("Quit", ButtonBar.ButtonData.OK_DONE);
        a.getButtonTypes().setAll(quit, ButtonType.CANCEL);
        return a.showAndWait().orElse(ButtonType.CANCEL) == quit;
    }

    /**
     * Shows the statistics window, which can also check for updates.
     */
    private void showStats() {
        StatsWindow.show(stage, db, dataDir, importer.booksDir(),
                url -> getHostServices().showDocument(url),
                // Check now, from the stats window.
                (r, b) -> UpdateDialog.checkNow(stage, settings,
                        url -> getHostServices().showDocument(url), this::quit, r, b));
    }

    /** Fill in the unknown durations, then refresh what shows them. */
    private void probeDurations(Folder book) {
        FxDurationProber.probe(db, db.getZikFiles(book.id), () -> {
            Folder open = controller.getFolder();
            // Player data is refreshed only if the probed book is still the open one when probing
            // ends.
            if (open != null && open.id == book.id) {
                controller.reloadDurations();
                player.refreshHeat();
            }
            library.reload();
            if (details.book() != null && details.book().id == book.id) details.reload();
        });
    }

    /**
     * Re-point a broken book's tracks at files now elsewhere, or remove the book.
     */
    private void fixMissing(Folder book) {
        Folder current = db.getFolder(book.id);
        if (current == null) return;

        MissingFilesDialog.Result r = MissingFilesDialog.show(stage, db, current, importer.booksDir());
        switch (r.outcome()) {
            case RELINKED -> afterRelink(current, r.message());
            case REMOVE -> removeBook(current);
            default -> { /* Nothing changed. */ }
        }
    }

    /**
     * What has to follow a repair: the cover forgotten, the library and details pane reloaded,
     * the book reopened if the player holds it, and its durations probed again.
     */
    private void afterRelink(Folder book, String message) {
        ToastHelper.myToast(message);
        // The new folder may hold a different cover.
        covers.forget(book.id);
        library.reload();
        details.reload();
        Folder open = controller.getFolder();
        if (open != null && open.id == book.id) {
            player.hideMissing();
            // Reopened so the player plays from the new paths.
            controller.openBook(db.getFolder(book.id));
        }
        probeDurations(db.getFolder(book.id));
    }

    /**
     * Remove a book from the library. The original files are untouched; what BookPlayer copied
     * or extracted into its own data folder (a zip, or an M4B's chapters) is deleted with it.
     */
    private void removeBook(Folder book) {
        // Only folders under books/ are ours: never touch anything outside the data folder.
        Path extracted = extractedFolderOf(book);

        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.initOwner(stage);
        a.setTitle("Remove from the library");
        a.setHeaderText("Remove \"" + book.name + "\"?");
        a.setContentText("Its progress is forgotten.\n"
                + (extracted != null
                        ? "The files BookPlayer made for it (extracted from the zip, M4B chapters) are deleted; your original files are not touched."
                        : "Your audio files are not touched."));
        // Closing the dialog any other way gives an empty result, which counts as Cancel and
        // removes nothing.
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        Folder open = controller.getFolder();
        // The player lets go of the book before its rows are deleted, so it never holds a book
        // that no longer exists.
        if (open != null && open.id == book.id) controller.closeBook();
        db.deleteFolder(book.id);
        covers.forget(book.id);
        // Only a path that passed extractedFolderOf is deleted, and only after the user confirmed
        // and the database row is gone.
        if (extracted != null) BookImporter.deleteRecursively(extracted);
        library.reload();
        // When the pane showed the removed book, it moves to the library's selection, or else to
        // the open book, which may be null.
        if (details.book() != null && details.book().id == book.id) {
            Folder selected = library.selected();
            details.show(selected != null ? selected : controller.getFolder());
            updateShowBook();
        }
        ToastHelper.myToast("Removed: " + book.name);
    }

    /**
     * The book's own folder under books/, or null when it only links to the user's files
     * (nothing of his must ever be deleted for a removal).
     */
    private Path extractedFolderOf(Folder book) {
        // A null localCopy means the book has nothing under books/, so nothing is returned for
        // deletion.
        if (book.localCopy == null) return null;   // no local copy: it only links to the user's files
        Path books = AppDirs.booksDir(dataDir).toAbsolutePath().normalize();
        Path p = Path.of(book.localCopy).toAbsolutePath().normalize();
        // Both paths are normalized first, so a stored ".." cannot step out of books/. For
        // example, "<data>/books/../notes" becomes "<data>/notes" and gives null. The books/ root
        // itself is refused too, since deleting it would take every book's copy with it.
        return (p.startsWith(books) && !p.equals(books)) ? p : null;
    }

    @Override
    public void stop() {
        // The null checks cover a start() that failed before these fields were assigned.
        if (controller != null) controller.closeBook();
        if (db != null) db.close();
        LoggerStaticHelper.myLogI("Stopped");
    }
}
