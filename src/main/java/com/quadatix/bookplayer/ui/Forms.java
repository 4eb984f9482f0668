package com.quadatix.bookplayer.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/** Form-building helpers shared by the dialogs, and the row test of the panes' lists. */
final class Forms {

    private Forms() {
    }

    /**
     * Two columns: labels sized to their content, fields taking all remaining width.
     */
    static GridPane grid() {
        GridPane g = new GridPane();
        g.setHgap(12);
        g.setVgap(8);
        g.setPadding(new Insets(4, 4, 4, 4));
        ColumnConstraints labels = new ColumnConstraints();
        ColumnConstraints fields = new ColumnConstraints();
        fields.setHgrow(Priority.ALWAYS);
        g.getColumnConstraints().addAll(labels, fields);
        return g;
    }

    static Spinner<Integer> number(int min, int max, int value, int step) {
        Spinner<Integer> s = new Spinner<>();
        s.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, value, step));
        s.setEditable(true);
        s.setPrefWidth(110);
        // Commit on focus loss too, so the value is right even if OK arrives mid-edit.
        s.focusedProperty().addListener((obs, was, now) -> {
            if (!now) {
                commit(s);
            }
        });
        return s;
    }

    /** The committed value of a spinner created by {@link #number}. */
    static int value(Spinner<Integer> s) {
        // Commits first, so text typed but not yet committed is what gets returned.
        commit(s);
        return s.getValue();
    }

    /**
     * Parses the editor text and clamps it to the factory's range, e.g. "99" in 1..60 becomes 60.
     * Unparsable text, including blank, is replaced by the last committed value.
     */
    private static void commit(Spinner<Integer> s) {
        String text = s.getEditor().getText().trim();
        var f = (SpinnerValueFactory.IntegerSpinnerValueFactory) s.getValueFactory();
        try {
            int v = Integer.parseInt(text);
            f.setValue(Math.max(f.getMin(), Math.min(f.getMax(), v)));
        } catch (NumberFormatException e) {
            s.getEditor().setText(String.valueOf(f.getValue()));
        }
    }

    static Label section(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");
        l.setPadding(new Insets(8, 0, 0, 0));
        return l;
    }

    static Label hint(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setStyle("-fx-font-size: 11px; -fx-opacity: 0.7;");
        l.setMaxWidth(420);
        return l;
    }

    /**
     * Adds a labelled field, with an optional hint on the following row. Returns the next
     * free row.
     */
    static int row(GridPane g, int row, String label, Node field, String hint) {
        g.add(new Label(label), 0, row);
        g.add(field, 1, row);
        if (hint == null) {
            return row + 1;
        }
        // The hint sits under the field only, leaving the label column empty on that row.
        g.add(hint(hint), 1, row + 1);
        return row + 2;
    }

    /** Whether a mouse event landed on a row that holds an item, not on the empty area below the rows. */
    static boolean onFilledRow(MouseEvent e) {
        Node n = e.getPickResult().getIntersectedNode();
        while (n != null && !(n instanceof ListCell)) n = n.getParent();
        return n instanceof ListCell<?> cell && !cell.isEmpty();
    }
}
