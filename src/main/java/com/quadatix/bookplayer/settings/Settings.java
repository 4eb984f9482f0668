package com.quadatix.bookplayer.settings;

import com.quadatix.bookplayer.db.Db;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

/** User preferences, read from the DB settings on construction and written back on every change. */
public class Settings {
    private static final String SKIP_BACK = "skipBackSeconds";
    private static final String SKIP_FORWARD = "skipForwardSeconds";
    private static final String AUTOPLAY_NEXT = "autoplayNextChapter";
    private static final String AUTO_PAUSE = "autoPauseMinutes";
    private static final String IMPORT_COPY = "importCopyFiles";
    private static final String IMPORT_SPLIT = "importSplitM4b";
    private static final String SHOW_COVERS = "showCovers";
    private static final String LIBRARY_SORT = "librarySort";
    private static final String CHECK_UPDATES = "checkUpdates";
    private static final String SHORTCUTS = "keyboardShortcuts";
    private static final String SKIPPED_VERSION = "skippedVersion";

    public static final int DEFAULT_SKIP_BACK_S = 10;
    public static final int DEFAULT_SKIP_FORWARD_S = 30;
    public static final int MAX_SKIP_S = 600;
    public static final int MAX_AUTO_PAUSE_MIN = 600;

    private final Db db;
    private int skipBackSeconds;
    private int skipForwardSeconds;
    private boolean autoplayNextChapter;
    private int autoPauseMinutes;
    private boolean importCopy;
    private boolean importSplitM4b;
    private boolean showCovers;
    private String librarySort;
    private boolean checkUpdates;
    private boolean shortcuts;
    private String skippedVersion;

    public Settings(Db db) {
        this.db = db;
        // Stored values outside 1..MAX_SKIP_S are clamped, so a zero or negative skip never loads.
        skipBackSeconds = readInt(SKIP_BACK, DEFAULT_SKIP_BACK_S, 1, MAX_SKIP_S);
        skipForwardSeconds = readInt(SKIP_FORWARD, DEFAULT_SKIP_FORWARD_S, 1, MAX_SKIP_S);
        // Only the exact text "false" turns this off; a missing key or any other text reads as on.
        // The same rule holds for the other default-on flags.
        autoplayNextChapter = !"false".equals(db.getSetting(AUTOPLAY_NEXT));
        autoPauseMinutes = readInt(AUTO_PAUSE, 0, 0, MAX_AUTO_PAUSE_MIN);
        // Only the exact text "true" enables copying, so a missing key means linking.
        importCopy = "true".equals(db.getSetting(IMPORT_COPY)); // default: link
        importSplitM4b = !"false".equals(db.getSetting(IMPORT_SPLIT)); // default: split multi-chapter m4b
        showCovers = !"false".equals(db.getSetting(SHOW_COVERS));
        librarySort = db.getSetting(LIBRARY_SORT);
        checkUpdates = !"false".equals(db.getSetting(CHECK_UPDATES));
        shortcuts = !"false".equals(db.getSetting(SHORTCUTS));
        skippedVersion = db.getSetting(SKIPPED_VERSION);
    }

    /** Whether the keyboard shortcuts respond. On by default. */
    public boolean isShortcutsEnabled() { return shortcuts; }
    public void setShortcutsEnabled(boolean v) { shortcuts = v; db.putSetting(SHORTCUTS, String.valueOf(v)); }

    /** Whether to check for a newer release. On by default. */
    public boolean isCheckUpdates() { return checkUpdates; }
    public void setCheckUpdates(boolean v) { checkUpdates = v; db.putSetting(CHECK_UPDATES, String.valueOf(v)); }

    /** The version the user chose to skip; {@code null} is stored as an empty string. */
    public String getSkippedVersion() { return skippedVersion; }
    /**
     * The field keeps null while the DB receives an empty string.
     */
    public void setSkippedVersion(String v) { skippedVersion = v; db.putSetting(SKIPPED_VERSION, v == null ? "" : v); }

    /** Whether to show book covers in the library. On by default. */
    public boolean isShowCovers() { return showCovers; }
    public void setShowCovers(boolean v) { showCovers = v; db.putSetting(SHOW_COVERS, String.valueOf(v)); }

    /** Library sort order, or {@code null} when none was chosen. */
    public String getLibrarySort() { return librarySort; }
    public void setLibrarySort(String v) { librarySort = v; db.putSetting(LIBRARY_SORT, v); }

    /** On ingest: copy into the managed folder ({@code true}) or link the original ({@code false}, default). */
    public boolean isImportCopy() { return importCopy; }
    /** On ingest of an m4b: split it ({@code true}, default) or keep whole. */
    public boolean isImportSplitM4b() { return importSplitM4b; }
    public void setImportCopy(boolean v) { importCopy = v; db.putSetting(IMPORT_COPY, String.valueOf(v)); }
    public void setImportSplitM4b(boolean v) { importSplitM4b = v; db.putSetting(IMPORT_SPLIT, String.valueOf(v)); }

    /**
     * A missing key returns def silently, and unparsable text logs a warning and returns def. A
     * parsed number is clamped rather than replaced: " 15 " gives 15, "900" gives 600 for skip
     * keys. Text beyond int range, such as "99999999999", fails to parse and falls back to def,
     * not to max.
     */
    private int readInt(String key, int def, int min, int max) {
        String v = db.getSetting(key);
        if (v == null) return def;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            LoggerStaticHelper.myLogW("Setting " + key + " unreadable: " + v);
            return def;
        }
    }

    public int getSkipBackSeconds() { return skipBackSeconds; }
    public int getSkipForwardSeconds() { return skipForwardSeconds; }
    public boolean isAutoplayNextChapter() { return autoplayNextChapter; }
    public int getAutoPauseMinutes() { return autoPauseMinutes; }

    public void setSkipBackSeconds(int s) {
        // The clamped value is both kept and stored, so field and DB agree: 0 becomes 1 and 1000
        // becomes 600.
        skipBackSeconds = Math.max(1, Math.min(MAX_SKIP_S, s));
        db.putSetting(SKIP_BACK, String.valueOf(skipBackSeconds));
    }

    public void setSkipForwardSeconds(int s) {
        skipForwardSeconds = Math.max(1, Math.min(MAX_SKIP_S, s));
        db.putSetting(SKIP_FORWARD, String.valueOf(skipForwardSeconds));
    }

    public void setAutoplayNextChapter(boolean v) {
        autoplayNextChapter = v;
        db.putSetting(AUTOPLAY_NEXT, String.valueOf(v));
    }

    public void setAutoPauseMinutes(int min) {
        // Range is 0..MAX_AUTO_PAUSE_MIN, and 0 is also the load default.
        autoPauseMinutes = Math.max(0, Math.min(MAX_AUTO_PAUSE_MIN, min));
        db.putSetting(AUTO_PAUSE, String.valueOf(autoPauseMinutes));
    }
}
