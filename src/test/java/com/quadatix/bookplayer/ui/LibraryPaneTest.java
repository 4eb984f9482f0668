/*
 * Drives a real LibraryPane over three books inserted straight into a fresh database, each with
 * its own title, added time, last-listened time and length, so every sort gives a different order.
 * The search field and the list are found by CSS class. Each query is typed on the JavaFX thread,
 * and the list's items are read back as their display names. The sort menu's items are fired by
 * enum ordinal, and the chosen sort is then checked in Settings.
 */
package com.quadatix.bookplayer.ui;

import static com.quadatix.bookplayer.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quadatix.bookplayer.TestSupport;
import com.quadatix.bookplayer.covers.CoverCache;
import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.db.Folder;
import com.quadatix.bookplayer.settings.Settings;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library list: search and sort. */
class LibraryPaneTest {

    @TempDir
    Path dir;
    Db db;
    Settings settings;
    LibraryPane pane;
    TextField search;
    ListView<?> list;

    /**
     * Inserts a folder row directly, with no import, so only the fields used by search and sort
     * are set.
     */
    private void book(String name, String original, long added, long listened, double duration) {
        Folder f = new Folder();
        f.name = name;
        f.path = dir.resolve(name).toString();
        f.originalFile = original;
        f.date_added = added;
        f.lLastAccess = listened;
        f.duration = duration;
        db.insertFolder(f);
    }

    @BeforeEach
    void open() throws Exception {
        TestSupport.startFx();
        db = new Db(dir.resolve("bookplayer.db"));
        settings = new Settings(db);
        // Last listened 30, 20, 10; added 1, 2, 3; lengths 500, 900, 100: every sort gives a
        // distinct order.
        book("Le Père Lachaise", null, 1, 30, 500);
        book("Dune", "/audio/frank_herbert/dune.m4b", 2, 10, 900);
        book("Dune Messiah", null, 3, 20, 100);
        Runnable none = () -> { };
        // No-op callbacks, since these tests only look at the list.
        pane = onFx(() -> new LibraryPane(db, none, none, none, none, f -> { }, f -> { }, f -> { },
                new Label(), settings, new CoverCache(db, dir.resolve("covers"), none), f -> { }));
        // lookup returns the first node with that style class, so the search field is taken to be
        // the pane's first text field.
        search = (TextField) pane.lookup(".text-field");
        list = (ListView<?>) pane.lookup(".list-view");
    }

    @AfterEach
    void close() {
        db.close();
    }

    private List<String> shown() throws Exception {
        // Each item's toString gives the book's name, which the expected lists use.
        return onFx(() -> list.getItems().stream().map(Object::toString).toList());
    }

    private List<String> find(String query) throws Exception {
        // The list is read straight after the text changes, so filtering must already have
        // happened within that call.
        onFx(() -> search.setText(query));
        return shown();
    }

    @Test
    void searchNeedsEveryWordInAnyOrder() throws Exception {
        // Case, accents and extra spaces are ignored: "pere" matches "Père".
        assertEquals(List.of("Le Père Lachaise"), find("  pere  LACHAISE "));
        assertEquals(List.of("Dune Messiah"), find("messiah dune"));
        // Matches keep the current sort: Dune Messiah, listened at 20, before Dune at 10.
        assertEquals(List.of("Dune Messiah", "Dune"), find("dune"));
        // The original file counts too.
        assertEquals(List.of("Dune"), find("herbert"));
        // Each word must match the same book, so words from two books find nothing.
        assertEquals(List.of(), find("dune lachaise"));
        assertEquals(3, find("").size());
    }

    @Test
    void sortIsChosenAndKept() throws Exception {
        // Last listened first, by default.
        assertEquals(List.of("Le Père Lachaise", "Dune Messiah", "Dune"), shown());
        // The sort menu is the menu button whose text starts with "Sort:".
        MenuButton sort = onFx(() -> pane.lookupAll(".menu-button").stream()
                .map(n -> (MenuButton) n).filter(m -> m.getText().startsWith("Sort:")).findFirst().orElseThrow());

        // Menu items are indexed by Sort ordinal, so their order must follow the enum.
        onFx(() -> sort.getItems().get(LibraryPane.Sort.TITLE.ordinal()).fire());
        assertEquals(List.of("Dune", "Dune Messiah", "Le Père Lachaise"), shown());
        // The choice is saved by its enum name.
        assertEquals("TITLE", settings.getLibrarySort());

        onFx(() -> sort.getItems().get(LibraryPane.Sort.LENGTH.ordinal()).fire());
        // By length, longest first: 900, 500, 100.
        assertEquals(List.of("Dune", "Le Père Lachaise", "Dune Messiah"), shown());
        onFx(() -> sort.getItems().get(LibraryPane.Sort.ADDED.ordinal()).fire());
        // By added time, newest first: 3, 2, 1.
        assertEquals(List.of("Dune Messiah", "Dune", "Le Père Lachaise"), shown());
    }
}
