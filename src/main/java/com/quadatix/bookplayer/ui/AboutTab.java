/*
 * Builds the About tab as one padded vertical box: a header with the icon, name, version and
 * tagline, then a row for the manual update check, then a two-column grid of links, privacy text
 * and credits. The only input it reads itself is the bundled icon. Opening a link and running the
 * update check are handed to the two callbacks passed to build. Grid rows are counted by a single
 * variable that is passed through the link helpers, and each helper returns the next free row.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.update.UpdateCheck;
import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.InputStream;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Credits, version, sites, privacy and the manual update check. */
final class AboutTab {

    static final String ANDROID = "https://bookplayer.vendor.example/";
    static final String FORUM = "https://bookplayer.vendor.example/go/forum";
    static final String OTHER_APPS = "https://vendor.example/apps/";

    private AboutTab() {}

    static Node build(Consumer<String> openUri, BiConsumer<Label, Button> checkUpdates) {
        ImageView icon = new ImageView();
        // A missing resource gives null and leaves the view empty. Any read failure is only
        // logged, so the tab still builds. The image is scaled to fit 72×72, keeping its ratio.
        try (InputStream in = AboutTab.class.getResourceAsStream("/icon.png")) {
            if (in != null) icon.setImage(new Image(in, 72, 72, true, true));
        } catch (Exception e) {
            LoggerStaticHelper.myLogW("About: icon not loaded: " + e.getMessage());
        }
        Label name = new Label("BookPlayer Desktop");
        name.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        // A null version marks a development build. It changes the version label, the update
        // button and the status text below.
        String v = UpdateCheck.currentVersion();
        Label version = new Label(v == null ? "Development build" : "Version " + v);
        version.setStyle("-fx-font-size: 13px;");
        Label tagline = new Label(
            "Audiobooks and courses, each with its own place and speed. Free, no ads, no account."
        );
        tagline.setWrapText(true);
        tagline.setStyle("-fx-opacity: 0.8;");
        VBox title = new VBox(3, name, version, tagline);
        HBox head = new HBox(16, icon, title);
        head.setAlignment(Pos.CENTER_LEFT);

        Button check = new Button("Check for a new version");
        Label checkStatus = new Label();
        checkStatus.setWrapText(true);
        // The callback gets the status label and the button itself, so it can write the result and
        // enable or disable the button while the check runs.
        check.setOnAction(e -> checkUpdates.accept(checkStatus, check));
        // With no version to compare against, the button is disabled. The callback can then never
        // run, and the status label explains why.
        check.setDisable(v == null);
        if (v == null) {
            checkStatus.setText("A development build is not updated from the website.");
        }
        HBox updateRow = new HBox(10, check, checkStatus);
        updateRow.setAlignment(Pos.CENTER_LEFT);

        GridPane links = Forms.grid();
        // r is the next empty grid row. Each section header or text block spans both columns and
        // advances it by one, and each link call returns r + 1.
        int r = 0;
        links.add(Forms.section("Links"), 0, r++, 2, 1);
        r = link(links, r, "Website and downloads",
            "https://vendor.example/apps/bookplayer-desktop/", openUri);
        r = link(links, r, "BookPlayer for Android", ANDROID, openUri);
        r = link(
            links,
            r,
            "Forum: questions, ideas, bugs",
            FORUM,
            "https://forum.vendor.example/",
            openUri
        );
        r = link(links, r, "Other apps", OTHER_APPS, openUri);

        links.add(Forms.section("Privacy"), 0, r++, 2, 1);
        links.add(wrapped("Your books, your progress and your stats stay on this computer. The only thing BookPlayer reads from the internet is the version file on vendor.example, at start-up (Settings > Updates turns it off); nothing about you or your books is sent."), 0, r++, 2, 1);

        links.add(Forms.section("Made with"), 0, r++, 2, 1);
        links.add(wrapped("Java and JavaFX (OpenJFX), SQLite (sqlite-jdbc), mp4parser (M4B chapters). Audio is decoded by your system: Media Foundation on Windows, AVFoundation on macOS, FFmpeg on Linux."), 0, r++, 2, 1);
        // The last row, so r is not advanced.
        links.add(wrapped("© 2020-2026 vendor.example"), 0, r, 2, 1);

        VBox box = new VBox(18, head, updateRow, links);
        box.setPadding(new Insets(20));
        return box;
    }

    /**
     * The shown text is the URI itself.
     */
    private static int link(GridPane g, int r, String label, String uri,
                            Consumer<String> openUri) {
        return link(g, r, label, uri, uri, openUri);
    }

    /**
     * The label goes in column 0 and the hyperlink in column 1. The visible text can differ from
     * the URI that is opened, as in the forum row. Zero padding lines the link text up with its
     * label.
     */
    private static int link(GridPane g, int r, String label, String uri, String shown,
                            Consumer<String> openUri) {
        Hyperlink h = new Hyperlink(shown);
        h.setOnAction(e -> openUri.accept(uri));
        h.setPadding(Insets.EMPTY);
        g.add(new Label(label), 0, r);
        g.add(h, 1, r);
        return r + 1;
    }

    private static Label wrapped(String s) {
        Label l = new Label(s);
        l.setWrapText(true);
        // Long paragraphs wrap at 640 pixels instead of widening the grid.
        l.setMaxWidth(640);
        return l;
    }
}
