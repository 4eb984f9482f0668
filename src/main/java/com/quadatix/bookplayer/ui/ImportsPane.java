package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.imports.BookImporter;
import com.quadatix.bookplayer.imports.ImportQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The import tracker.
 *
 * <p>Hidden while there is nothing to show. Shows up to 3 jobs at once; anything more
 * collapses into a count. Done/already-there/cancelled entries go away on their own;
 * failures stay until dismissed.
 */
public class ImportsPane extends VBox {

    private final ImportQueue queue;
    private final Label header = new Label();
    private final VBox cards = new VBox(6);
    private final Map<Long, Card> byId = new HashMap<>();
    private final Label more = new Label();
    private final Button cancelAll = new Button("Cancel all");

    /** How many cards are shown before the rest collapse into a count. */
    private static final int MAX_SHOWN = 3;

    public ImportsPane(ImportQueue queue) {
        super(6);
        this.queue = queue;
        setPadding(new Insets(0, 8, 8, 8));
        // The header's text is allowed to wrap, so its minimum width is not the whole text
        // on one line.
        header.setWrapText(true);
        header.setMinHeight(Region.USE_PREF_SIZE);
        header.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        more.setStyle("-fx-font-size: 11px; -fx-opacity: 0.75;");
        cancelAll.setStyle("-fx-font-size: 11px;");
        // Keeps the button's label whole when the header shrinks.
        cancelAll.setMinWidth(Region.USE_PREF_SIZE);
        cancelAll.setOnAction(e -> queue.cancelAll());
        // The gap pushes Cancel all to the right edge of the header row.
        final Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // The row's minimum has to be zero, so the header can shrink with the window
        // instead of holding it at the width of its text.
        header.setMinWidth(0);
        final HBox top = new HBox(8, header, gap, cancelAll);
        top.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(header, Priority.SOMETIMES);
        getChildren().addAll(top, cards, more);
        queue.addListener(this::onChanged);
        // No cards exist yet, so this starts the pane hidden.
        refreshHeader();
    }

    private void onChanged(ImportQueue.Job job) {
        // The first event for a job id creates its card and later events reuse it, so repeated
        // events never add a second card.
        final Card c = byId.computeIfAbsent(job.id, id -> {
            Card k = new Card(job);
            cards.getChildren().add(k);
            return k;
        });
        c.update();
        // Failed jobs get no timer, so their cards stay until ✕ dismisses them.
        if (job.finished() && job.state != ImportQueue.State.FAILED) {
            // Let the result be read, then drop it.
            PauseTransition later = new PauseTransition(
                    Duration.seconds(job.state == ImportQueue.State.CANCELLED ? 2 : 5));
            // If ✕ already dismissed the card, byId no longer holds it and only the queue is told
            // again.
            later.setOnFinished(e -> remove(job));
            later.play();
        }
        refreshHeader();
    }

    private void remove(ImportQueue.Job job) {
        Card c = byId.remove(job.id);
        if (c != null) cards.getChildren().remove(c);
        queue.forget(job);
        refreshHeader();
    }

    private void refreshHeader() {
        int pending = queue.pending();
        boolean any = !byId.isEmpty();
        // Visibility follows the cards, not the pending count, so "Imports done" can show while
        // finished cards wait for their timers.
        setVisible(any);
        // Unmanaged as well as hidden, so the empty pane takes no layout space.
        setManaged(any);
        // Order the cards - running first, then failures, then next in line - so the job
        // being worked on is always inside the MAX_SHOWN window.
        List<Card> order = new ArrayList<>(byId.values());
        // Ties break on job id, so cards of equal rank keep a stable order between refreshes.
        order.sort(Comparator.comparingInt((Card c) -> rank(c.job.state))
                .thenComparingLong(c -> c.job.id));
        // This replaces the arrival order the cards were added in.
        cards.getChildren().setAll(order);
        int hiddenWaiting = 0;
        for (int i = 0; i < order.size(); i++) {
            boolean show = i < MAX_SHOWN;
            order.get(i).setVisible(show);
            order.get(i).setManaged(show);
            if (!show && !order.get(i).job.finished()) hiddenWaiting++;
        }
        // Only unfinished hidden cards are counted.
        more.setText("… and " + hiddenWaiting + " more waiting");
        more.setVisible(hiddenWaiting > 0);
        more.setManaged(hiddenWaiting > 0);
        // Cancel all is shown only while more than one import is pending.
        cancelAll.setVisible(pending > 1);
        cancelAll.setManaged(pending > 1);
        // The parentheses attach the sentence about listening only to the non-zero counts. For
        // example, 3 pending reads "Adding 3 books, one after the other. You can keep listening…",
        // and 0 pending reads only "Imports done".
        header.setText(pending == 0 ? "Imports done"
                : (pending == 1 ? "Adding 1 book" : "Adding " + pending + " books, one after the other")
                  + ". You can keep listening, and add more: they wait their turn.");
    }

    /** Sort order: running at the top, then failures, then waiting, then finished. */
    private static int rank(ImportQueue.State s) {
        switch (s) {
            case RUNNING:  return 0;
            case FAILED:   return 1;
            case WAITING:  return 2;
            default:       return 3; // done / already there / cancelled
        }
    }

    /** One import: name, state, a determinate bar when we know the total, and ✕. */
    private class Card extends HBox {
        private final ImportQueue.Job job;
        private final Label name = new Label();
        private final Label text = new Label();
        private final ProgressBar bar = new ProgressBar();
        private final Button close = new Button("✕");

        Card(ImportQueue.Job job) {
            super(8);
            this.job = job;
            setPadding(new Insets(6, 8, 6, 10));
            setAlignment(Pos.CENTER_LEFT);
            setStyle("-fx-background-color: -fx-control-inner-background;"
                   + " -fx-background-radius: 6; -fx-border-color: #d0d0d0;"
                   + " -fx-border-radius: 6;");
            name.setStyle("-fx-font-weight: bold;");
            // Without this a Label reports a long book name as its minimum width,
            // which pushes ✕ away.
            name.setMinWidth(0);
            text.setStyle("-fx-font-size: 11px;");
            text.setWrapText(true);
            text.setMinWidth(0);
            bar.setMaxWidth(Double.MAX_VALUE);
            bar.setPrefHeight(12);
            bar.setMinHeight(12);
            final VBox box = new VBox(3, name, text, bar);
            // Let the card shrink below the name's full one-line width.
            box.setMinWidth(0);
            HBox.setHgrow(box, Priority.ALWAYS);
            // Keeps ✕ at full size when a long name squeezes the card.
            close.setMinWidth(Region.USE_PREF_SIZE);
            close.setFocusTraversable(false);
            close.setOnAction(e -> {
                // Finished jobs, failures included, are dismissed. Running or waiting ones are
                // cancelled, and the card stays until the queue reports the new state.
                if (job.finished()) {
                    remove(job);
                } else {
                    queue.cancel(job);
                }
            });
            getChildren().addAll(box, close);
        }

        void update() {
            name.setText(job.name);
            String detail = job.text;
            if (job.state == ImportQueue.State.RUNNING && job.total > 0) {
                // For example, a total of 250000 shows as two byte sizes, and a total of 40 shows
                // as "12 / 40".
                detail += (job.total > 100_000 // large totals are shown as byte sizes
                        ? "  ·  " + BookImporter.formatBytes(job.done)
                          + " / " + BookImporter.formatBytes(job.total)
                        : "  ·  " + job.done + " / " + job.total);
            }
            text.setText(detail);

            final boolean running = job.state == ImportQueue.State.RUNNING;
            bar.setVisible(running || job.state == ImportQueue.State.WAITING);
            // Managed follows visible, so finished cards collapse to name and text.
            bar.setManaged(bar.isVisible());
            if (job.state == ImportQueue.State.WAITING) {
                // Queued jobs show an empty bar rather than an indeterminate one.
                bar.setProgress(0);
            } else {
                // For example, 30 of 120 gives 0.25. The min keeps done beyond total at a full
                // bar, and -1 makes the bar indeterminate when the total is unknown.
                bar.setProgress(job.total > 0 ? Math.min(1, job.done / (double) job.total) : -1);
            }

            String color = switch (job.state) {
                case FAILED -> "#b3261e";
                case DONE -> "#1e7d32";
                case CANCELLED, ALREADY_THERE -> "#666666";
                default -> "-fx-text-base-color";
            };
            text.setStyle("-fx-font-size: 11px; -fx-text-fill: " + color + ";");
            // This must come after the detail text is set, which it overwrites for finished
            // imports.
            if (job.state == ImportQueue.State.DONE) text.setText("✓ Added");

            close.setTooltip(new Tooltip(job.finished() ? "Dismiss" : "Cancel this import"));
        }
    }
}
