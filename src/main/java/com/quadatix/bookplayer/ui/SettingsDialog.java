/*
 * Builds a modal settings window whose controls start from the current Settings values, shows it,
 * and writes the values back only if the user presses OK. Rows are laid out top to bottom in one
 * grid through the Forms helpers, with a running row counter that each helper call advances. The
 * grid sits in a scroll pane sized from the primary screen, so the OK and Cancel buttons stay
 * reachable on short displays. show blocks until the dialog closes and reports whether anything
 * was applied.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.settings.Settings;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Window;

/** Settings dialog: validate, cancel does nothing. */
public final class SettingsDialog {

    /**
     * Only the static show method is used, so no instances are made.
     */
    private SettingsDialog() {
    }

    /** Applies the changes to [settings]. True if validated. */
    public static boolean show(Window owner, Settings settings) {
        // The dialog's result is the button that closed it, which is compared against OK after
        // showAndWait.
        Dialog<ButtonType> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("Settings");
        d.setHeaderText(null);

        // Each spinner is seeded with the saved value; nothing reaches settings until the OK
        // branch further down.
        Spinner<Integer> back = Forms.number(1, Settings.MAX_SKIP_S, settings.getSkipBackSeconds(), 5);
        Spinner<Integer> forward = Forms.number(1, Settings.MAX_SKIP_S, settings.getSkipForwardSeconds(), 5);
        CheckBox autoplay = new CheckBox("Auto-play next chapter");
        autoplay.setSelected(settings.isAutoplayNextChapter());

        // The lower bound is 0 because, as the hint below says, 0 means the automatic pause never
        // triggers.
        Spinner<Integer> autoPause = Forms.number(0, Settings.MAX_AUTO_PAUSE_MIN, settings.getAutoPauseMinutes(), 5);

        // The toggle group keeps the two radio buttons exclusive, and exactly one is selected
        // right after, so copy being unticked at save time means link was chosen.
        ToggleGroup storage = new ToggleGroup();
        RadioButton copy = new RadioButton("Copy them into BookPlayer's folder");
        RadioButton link = new RadioButton("Link: play them where they are");
        copy.setToggleGroup(storage);
        link.setToggleGroup(storage);
        (settings.isImportCopy() ? copy : link).setSelected(true);
        CheckBox split = new CheckBox("Split M4B audiobooks into chapters");
        split.setSelected(settings.isImportSplitM4b());

        CheckBox covers = new CheckBox("Show covers in the book list");
        covers.setSelected(settings.isShowCovers());

        CheckBox shortcuts = new CheckBox("Keyboard shortcuts");
        shortcuts.setSelected(settings.isShortcutsEnabled());
        Button seeShortcuts = new Button("See the shortcuts…");
        // Passes the checkbox's current state, not the saved one.
        seeShortcuts.setOnAction(e -> ShortcutsDialog.show(d.getDialogPane().getScene().getWindow(),
                shortcuts.isSelected()));
        HBox shortcutsRow = new HBox(16, shortcuts, seeShortcuts);
        shortcutsRow.setAlignment(Pos.CENTER_LEFT);

        CheckBox updates = new CheckBox("Check for a new version at startup");
        updates.setSelected(settings.isCheckUpdates());
        String skipped = settings.getSkippedVersion();
        // The box is always built, but it is added to the grid only when a skipped version exists;
        // otherwise it stays unticked and the save step ignores it.
        CheckBox unskip = new CheckBox("Offer version " + skipped + " again (you chose to skip it)");

        GridPane g = Forms.grid();
        // r is always the next free grid row: each g.add with r++ uses one row spanning both
        // columns, and Forms.row returns the row after those it filled.
        int r = 0;
        g.add(Forms.section("Backward / Forward buttons"), 0, r++, 2, 1);
        r = Forms.row(g, r, "Backward (seconds)", back, null);
        r = Forms.row(g, r, "Forward (seconds)", forward, "Also the Left and Right arrow keys.");

        g.add(Forms.section("Playing"), 0, r++, 2, 1);
        g.add(autoplay, 0, r++, 2, 1);
        g.add(Forms.hint("Automatically start the next chapter when the current one ends."), 0, r++, 2, 1);
        r = Forms.row(g, r, "Automatic pause (minutes)", autoPause,
                "Pauses playback after this time without touching anything (falling asleep). 0 = never.");

        g.add(Forms.section("Library"), 0, r++, 2, 1);
        g.add(covers, 0, r++, 2, 1);
        g.add(Forms.hint("A thumbnail of each book's picture: an image next to its files"
                + " (cover.jpg, folder.jpg...) or the one inside the M4B, MP3 or zip."), 0, r++, 2, 1);

        g.add(Forms.section("Adding books (the choices the import window starts with)"), 0, r++, 2, 1);
        g.add(new VBox(6, copy, link), 0, r++, 2, 1);
        g.add(Forms.hint("Zips and M4B split into chapters are always copied. Copied books keep"
                + " working if the originals move; linked books take no extra space."), 0, r++, 2, 1);
        g.add(split, 0, r++, 2, 1);

        g.add(Forms.section("Keyboard"), 0, r++, 2, 1);
        g.add(shortcutsRow, 0, r++, 2, 1);
        g.add(Forms.hint("Space to play or pause, the arrows to jump, Ctrl+O to add a book… Turn them off if"
                + " they get in the way: the keys then only do what they normally do."), 0, r++, 2, 1);

        g.add(Forms.section("Updates"), 0, r++, 2, 1);
        g.add(updates, 0, r++, 2, 1);
        g.add(Forms.hint("Reads a small file on updates.example when BookPlayer starts; nothing about"
                + " you or your books is sent. A newer version is offered, never installed"
                + " without asking."), 0, r++, 2, 1);
        // Only when a version was skipped.
        if (skipped != null && !skipped.isBlank()) g.add(unskip, 0, r++, 2, 1);

        // Scrolls when the content is taller than the screen, so the buttons
        // stay visible.
        ScrollPane scroll = new ScrollPane(g);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: derive(-fx-base, 26.4%);");
        // Leaves room for the title bar and the buttons.
        double screen = Screen.getPrimary().getVisualBounds().getHeight();
        // The viewport leaves 130 px for the title bar and buttons, capped at 770: a 800 px high
        // visual area gives min(770, 670) = 670, while a 1080 px one gives 770.
        scroll.setPrefViewportHeight(Math.min(770, screen - 130));
        scroll.setPrefViewportWidth(640);
        d.getDialogPane().setContent(scroll);

        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel and closing the window both yield something other than OK, so the method returns
        // false before any setter runs and settings stay as they were.
        if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return false;

        // From here every control is copied back in one pass, so all values are applied together
        // or none are.
        settings.setSkipBackSeconds(Forms.value(back));
        settings.setSkipForwardSeconds(Forms.value(forward));
        settings.setAutoplayNextChapter(autoplay.isSelected());
        settings.setAutoPauseMinutes(Forms.value(autoPause));
        settings.setShowCovers(covers.isSelected());
        // Only copy is stored; link needs no setter since the group guarantees one of the two is
        // selected.
        settings.setImportCopy(copy.isSelected());
        settings.setImportSplitM4b(split.isSelected());
        settings.setCheckUpdates(updates.isSelected());
        settings.setShortcutsEnabled(shortcuts.isSelected());
        // Only undone on demand: leaving the box unticked changes nothing.
        if (unskip.isSelected()) settings.setSkippedVersion(null);
        return true;
    }
}
