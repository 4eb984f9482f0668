/*
 * Builds and shows a non-modal dialog that lists keyboard shortcuts from a static table of
 * three-column rows. show walks the table in order. It turns header rows into spanning section
 * labels and every other row into a styled key label beside its description. When shortcuts are
 * off, it adds a header note and dims the grid.
 */
package com.quadatix.bookplayer.ui;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/** Read-only list of the app's keyboard shortcuts. */
public final class ShortcutsDialog {
    /**
     * Chosen once at class load: "Cmd" when os.name contains "mac" in any letter case, otherwise
     * "Ctrl"; a missing property defaults to empty and so yields "Ctrl".
     */
    private static final String MOD = System.getProperty("os.name", "").toLowerCase().contains("mac") ? "Cmd" : "Ctrl";

    /** Display rows: a row with an empty key column marks a section header. */
    static final List<String[]> SHORTCUTS = List.of(
            new String[] { "Playing", "", "" },
            new String[] { "", "Space", "Play / pause" },
            new String[] { "", "Left / Right", "Jump back / forward (lengths in Settings)" },
            new String[] { "", MOD + "+Left / " + MOD + "+Right", "Previous / next chapter" },
            new String[] { "", "Home", "Start of the chapter" },
            new String[] { "", "-  /  +", "Slower / faster (0.05 steps)" },
            new String[] { "", "0", "Normal speed (× 1)" },
            new String[] { "", MOD + "+Up / " + MOD + "+Down", "Volume up / down" },
            new String[] { "", "M", "Mute / unmute" },
            new String[] { "Library", "", "" },
            new String[] { "", MOD + "+F", "Search the books (Esc clears it)" },
            new String[] { "", MOD + "+L", "Go to the book list" },
            new String[] { "", "Enter / double-click", "Play the selected book" },
            new String[] { "", "Delete", "Remove the selected book" },
            new String[] { "", MOD + "+O", "Add an audio file or a zip" },
            new String[] { "", MOD + "+Shift+O", "Add a folder of audio files" },
            new String[] { "", MOD + "+I", "Properties of the selected (or playing) book" },
            new String[] { "Windows", "", "" },
            new String[] { "", MOD + "+T", "Stats" },
            new String[] { "", MOD + "+,", "Settings" },
            new String[] { "", "F1", "This list" },
            new String[] { "", MOD + "+Q", "Quit" }
    );

    /**
     * No instances: the class is used only through show and the table.
     */
    private ShortcutsDialog() {}

    /** Shows the dialog without waiting for it to be closed. */
    public static void show(Window owner, boolean enabled) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Keyboard shortcuts");
        // A null header leaves the dialog without header text when shortcuts are enabled.
        dialog.setHeaderText(enabled ? null
                : "Keyboard shortcuts are turned off: Settings > Keyboard turns them on.");

        GridPane grid = new GridPane();
        grid.setHgap(24);
        grid.setVgap(5);
        grid.setPadding(new Insets(4));
        // Each table entry takes one grid row, so "Playing" lands at row 0 and "Space" at row 1.
        int row = 0;
        for (String[] shortcut : SHORTCUTS) {
            // A row counts as a section header only because its key column is empty, so every real
            // shortcut row needs a non-empty key.
            if (shortcut[1].isEmpty()) {
                // Column span 2 and row span 1 let the header stretch across both the key and
                // description columns.
                grid.add(Forms.section(shortcut[0]), 0, row++, 2, 1);
                continue;
            }
            Label key = new Label(shortcut[1]);
            key.setStyle("-fx-font-family: monospace; -fx-font-weight: bold;"
                    + " -fx-background-color: #ececec; -fx-background-radius: 4; -fx-padding: 1 6 1 6;");
            grid.add(key, 0, row);
            grid.add(new Label(shortcut[2]), 1, row++);
        }
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        grid.setOpacity(enabled ? 1 : 0.55);
        // Returns at once rather than blocking like showAndWait.
        dialog.show();
    }
}
