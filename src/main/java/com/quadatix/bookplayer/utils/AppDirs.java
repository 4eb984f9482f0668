package com.quadatix.bookplayer.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Where BookPlayer keeps its data on this OS. */
public final class AppDirs {

    private AppDirs() {
    }

    /** This user's data folder, created if missing. */
    public static Path dataDir() {
        String os = System.getProperty("os.name", "").toLowerCase();
        Path home = Path.of(System.getProperty("user.home"));
        Path dir;
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            dir = (appData != null ? Path.of(appData) : home.resolve("AppData").resolve("Roaming")).resolve("BookPlayer");
        } else if (os.contains("mac")) {
            dir = home.resolve("Library").resolve("Application Support").resolve("BookPlayer");
        } else {
            String xdg = System.getenv("XDG_DATA_HOME");
            dir = (xdg != null && !xdg.isBlank() ? Path.of(xdg) : home.resolve(".local").resolve("share")).resolve("BookPlayer");
        }
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the data folder " + dir, e);
        }
    }

    /** Where copied and extracted books live. */
    public static Path booksDir(Path dataDir) {
        return dataDir.resolve("books");
    }
}
