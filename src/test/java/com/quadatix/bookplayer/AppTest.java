package com.quadatix.bookplayer;

import static com.quadatix.bookplayer.TestSupport.onFx;
import static com.quadatix.bookplayer.TestSupport.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.imports.BookImporter.Options;
import com.quadatix.bookplayer.imports.BookImporter.Storage;
import com.quadatix.bookplayer.player.PlaybackController;
import com.quadatix.bookplayer.ui.SpeedControl;
import com.quadatix.bookplayer.utils.AppDirs;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The whole program, started as Launcher starts it, on a library of the test's own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {

    static Path data;
    static Path src;
    static Folder linked;
    static Folder copied;
    static App app;
    static Stage stage;
    static PlaybackController controller;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startFx();
        // The data folder the program chooses; the build points XDG_DATA_HOME at one of the test's own.
        data = Path.of(System.getenv("XDG_DATA_HOME")).resolve("BookPlayer");
        src = data.resolveSibling("sources");
        BookImporter.deleteRecursively(data);
        BookImporter.deleteRecursively(src);
        Files.createDirectories(data);
        // Two books before the start: one linked, listened to last; one copied under books/.
        try (Db db = new Db(data.resolve("bookplayer.db"))) {
            BookImporter importer = new BookImporter(db, AppDirs.booksDir(data));
            TestSupport.wav(src.resolve("Linked/01.wav"), 20000);
            TestSupport.wav(src.resolve("Linked/02.wav"), 20000);
            TestSupport.wav(src.resolve("Copied/01.wav"), 3000);
            linked = importer.importBook(BookImporter.analyze(src.resolve("Linked")), null, Options.DEFAULT, null).folder();
            copied = importer.importBook(BookImporter.analyze(src.resolve("Copied")), null,
                    new Options(Storage.COPY, true), null).folder();
            linked.lLastAccess = 1000;
            db.updateFolder(linked);
        }
        Files.createDirectories(AppDirs.booksDir(data).resolve("Another book"));
        onFx(() -> {
            app = new App();
            stage = new Stage();
            stage.setX(0);
            stage.setY(0);
            app.start(stage);
        });
        controller = (PlaybackController) field("controller");
    }

    private static Object field(String name) throws Exception {
        var f = App.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }

    private static Scene scene() {
        return stage.getScene();
    }

    /** A key pressed while the window has the focus: it goes to the focused control. */
    private static void press(KeyCode code) throws Exception {
        onFx(() -> {
            Node target = scene().getFocusOwner() != null ? scene().getFocusOwner() : scene().getRoot();
            Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
        });
    }

    /** Real mouse clicks at a point of the node, through the machine's display. */
    private static void click(Node node, double fx, double fy, int clicks) throws Exception {
        onFx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            Robot robot = new Robot();
            robot.mouseMove(b.getMinX() + b.getWidth() * fx, b.getMinY() + b.getHeight() * fy);
            for (int i = 0; i < clicks; i++) robot.mouseClick(MouseButton.PRIMARY);
        });
        Thread.sleep(400);
        onFx(() -> { });
    }

    private static ListView<?> libraryList() throws Exception {
        return onFx(() -> (ListView<?>) ((Node) field("library")).lookup(".list-view"));
    }

    @Test
    @Order(1)
    void startOpensTheWindowAndReopensTheLastBook() throws Exception {
        assertTrue(onFx(stage::isShowing));
        assertEquals("Linked - BookPlayer", onFx(stage::getTitle));
        assertEquals(linked.id, onFx(controller::getFolder).id);
        assertTrue(Files.exists(data.resolve("bookplayer.db")));
        assertTrue(Files.readString(data.resolve("bookplayer.log")).contains("INFO Starting, data folder: " + data));
    }

    @Test
    @Order(2)
    void spaceAndArrowsDriveThePlayer() throws Exception {
        press(KeyCode.SPACE);
        assertTrue(onFx(controller::isPlaying));
        press(KeyCode.SPACE);
        assertFalse(onFx(controller::isPlaying));

        onFx(() -> controller.seekTo(15000));
        press(KeyCode.LEFT);
        assertEquals(5000, (long) onFx(controller::getPositionMs));
    }

    @Test
    @Order(3)
    void afterTheSpeedSliderTheArrowsStillSkip() throws Exception {
        Slider speed = onFx(() -> (Slider) scene().getRoot().lookupAll(".slider").stream()
                .filter(n -> n.getParent() instanceof SpeedControl).findFirst().orElseThrow());
        click(speed, 0.75, 0.5, 1);
        double chosen = onFx(controller::getFolder).speed;
        assertTrue(chosen > 1.5, "speed " + chosen);
        assertFalse(onFx(speed::isFocused));

        onFx(() -> controller.seekTo(15000));
        press(KeyCode.LEFT);
        assertEquals(5000, (long) onFx(controller::getPositionMs));
        assertEquals(chosen, onFx(controller::getFolder).speed);

        // The volume slider keeps its arrows.
        Slider volume = onFx(() -> (Slider) scene().getRoot().lookupAll(".slider").stream()
                .filter(n -> !(n.getParent() instanceof SpeedControl) && ((Slider) n).getMax() == 1)
                .findFirst().orElseThrow());
        onFx(volume::requestFocus);
        press(KeyCode.LEFT);
        assertTrue(onFx(volume::getValue) < 1);
        assertEquals(5000, (long) onFx(controller::getPositionMs));
    }

    @Test
    @Order(4)
    void onlyADoubleClickOnARowOpensIt() throws Exception {
        ListView<?> list = libraryList();
        onFx(() -> list.getSelectionModel().select(1));
        assertEquals("Copied", onFx(() -> list.getSelectionModel().getSelectedItem().toString()));
        ListView<?> chapters = onFx(() -> (ListView<?>) ((Node) field("details")).lookup(".list-view"));
        assertEquals(1, (int) onFx(() -> chapters.getItems().size()));
        onFx(() -> chapters.getSelectionModel().select(0));

        // Below the rows: nothing opens.
        click(list, 0.5, 0.9, 2);
        click(chapters, 0.5, 0.9, 2);
        assertEquals(linked.id, onFx(controller::getFolder).id);

        // On the row: the book opens and plays.
        click(chapters, 0.5, 0.02, 2);
        assertEquals(copied.id, onFx(controller::getFolder).id);
        assertTrue(onFx(controller::isPlaying));
    }

    @Test
    @Order(5)
    void removalDeletesOnlyTheBooksOwnFolder() throws Exception {
        ListView<?> list = libraryList();
        Path own = Path.of(copied.localCopy);
        assertTrue(Files.isDirectory(own));
        // Played last, it now leads the list.
        onFx(() -> {
            list.getSelectionModel().select(0);
            list.requestFocus();
        });
        assertEquals("Copied", onFx(() -> list.getSelectionModel().getSelectedItem().toString()));

        // Delete in the list asks first; the answer is OK.
        Platform.runLater(() -> Event.fireEvent(list,
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false)));
        waitFx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane),
                10000, "the confirmation");
        onFx(() -> {
            DialogPane dialog = (DialogPane) Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).findFirst().orElseThrow();
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        waitFx(() -> list.getItems().size() == 1, 10000, "the book to go");

        try (Db db = new Db(data.resolve("bookplayer.db"))) {
            assertNull(db.getFolder(copied.id));
            assertTrue(db.getZikFiles(copied.id).isEmpty());
        }
        assertNull(onFx(controller::getFolder));
        assertFalse(Files.exists(own));
        assertTrue(Files.isDirectory(AppDirs.booksDir(data).resolve("Another book")));
        assertTrue(Files.exists(src.resolve("Copied/01.wav")));
    }
}
