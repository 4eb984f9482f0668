/*
 * Checks that Settings writes each value through the database, so a new Settings on a reopened
 * file reads the same values. It also checks that out-of-range values are clamped both when they
 * are set and when stored text is read back, and that unreadable text falls back to the default.
 */
package com.quadatix.bookplayer.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.db.Db;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path dir;

    @Test
    void valuesAreKeptAcrossANewSettings() {
        // try-with-resources closes the database, so the second block reads from the file alone.
        try (Db db = new Db(dir.resolve("bookplayer.db"))) {
            Settings s = new Settings(db);
            // Defaults before any write: 10 s back, autoplay on, import by copy off.
            assertEquals(10, s.getSkipBackSeconds());
            assertTrue(s.isAutoplayNextChapter());
            assertFalse(s.isImportCopy());
            s.setSkipBackSeconds(15);
            s.setSkipForwardSeconds(45);
            s.setAutoplayNextChapter(false);
            s.setAutoPauseMinutes(20);
            s.setImportCopy(true);
            s.setImportSplitM4b(false);
            s.setShowCovers(false);
            s.setCheckUpdates(false);
            s.setShortcutsEnabled(false);
            s.setLibrarySort("TITLE");
            s.setSkippedVersion("2.0");
        }
        // A second Db on the same file, with a new Settings over it.
        try (Db db = new Db(dir.resolve("bookplayer.db"))) {
            Settings s = new Settings(db);
            assertEquals(15, s.getSkipBackSeconds());
            assertEquals(45, s.getSkipForwardSeconds());
            assertFalse(s.isAutoplayNextChapter());
            assertEquals(20, s.getAutoPauseMinutes());
            assertTrue(s.isImportCopy());
            assertFalse(s.isImportSplitM4b());
            assertFalse(s.isShowCovers());
            assertFalse(s.isCheckUpdates());
            assertFalse(s.isShortcutsEnabled());
            assertEquals("TITLE", s.getLibrarySort());
            assertEquals("2.0", s.getSkippedVersion());
        }
    }

    @Test
    void outOfRangeValuesAreClamped() {
        try (Db db = new Db(dir.resolve("bookplayer.db"))) {
            Settings s = new Settings(db);
            // 0 becomes the minimum of 1, 5000 becomes MAX_SKIP_S, and -3 becomes 0, which turns
            // auto-pause off.
            s.setSkipBackSeconds(0);
            s.setSkipForwardSeconds(5000);
            s.setAutoPauseMinutes(-3);
            assertEquals(1, s.getSkipBackSeconds());
            assertEquals(Settings.MAX_SKIP_S, s.getSkipForwardSeconds());
            assertEquals(0, s.getAutoPauseMinutes());
            // Stored values are clamped as they are read, and unreadable ones give the default.
            db.putSetting("skipBackSeconds", " 900 ");
            db.putSetting("skipForwardSeconds", "ten");
            db.putSetting("autoPauseMinutes", "99999");
            db.putSetting("skippedVersion", null);
            // A new Settings reads the raw stored strings again.
            Settings read = new Settings(db);
            assertEquals(Settings.MAX_SKIP_S, read.getSkipBackSeconds());
            assertEquals(Settings.DEFAULT_SKIP_FORWARD_S, read.getSkipForwardSeconds());
            assertEquals(Settings.MAX_AUTO_PAUSE_MIN, read.getAutoPauseMinutes());
            assertNull(read.getSkippedVersion());
        }
    }
}
