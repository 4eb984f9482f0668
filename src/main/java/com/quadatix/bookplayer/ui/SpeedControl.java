package com.quadatix.bookplayer.ui;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * Compact speed control: a small slider that snaps to steps of 0.05 between 0.5 and 3,
 * -/+ buttons for single-click adjustments, and a read-out.
 */
public class SpeedControl extends HBox {

    public static final double MIN = 0.5;
    public static final double MAX = 3.0;
    public static final double STEP = 0.05;

    private final Slider slider = new Slider(MIN, MAX, 1.0) {
        // A mouse press asks for the focus too: refused, for the same reason.
        @Override
        public void requestFocus() {
        }
    };
    private final Label value = new Label();
    private DoubleConsumer onChange;
    private boolean updating;

    public SpeedControl() {
        super(4);
        setAlignment(Pos.CENTER_LEFT);

        slider.setPrefWidth(150);
        slider.setMajorTickUnit(0.5);
        // Nine minor ticks between the 0.5 major ticks give 0.05 snap points, matching STEP.
        slider.setMinorTickCount(9);
        slider.setSnapToTicks(true);
        // The slider takes no focus, so it never catches the Left/Right and other keyboard
        // shortcuts.
        slider.setFocusTraversable(false);

        Button minus = new Button("−");
        Button plus = new Button("+");
        minus.setOnAction(e -> nudge(-STEP));
        plus.setOnAction(e -> nudge(STEP));
        minus.setFocusTraversable(false);
        plus.setFocusTraversable(false);
        minus.setMinWidth(Region.USE_PREF_SIZE);
        plus.setMinWidth(Region.USE_PREF_SIZE);
        minus.setTooltip(new Tooltip("Slower, - 0.05 (key: -)"));
        plus.setTooltip(new Tooltip("Faster, + 0.05 (key: +)"));

        // The slider may shrink in a narrow toolbar; the read-out keeps its preferred width.
        slider.setMinWidth(70);
        value.setMinWidth(Region.USE_PREF_SIZE);
        value.setPrefWidth(52);
        value.setStyle("-fx-cursor: hand;");
        Tooltip.install(value, new Tooltip("Click to go back to normal speed, × 1 (key: 0)"));
        value.setOnMouseClicked(e -> user(1.0));

        // The slider's own changes are reported; changes made in show() are skipped through the
        // updating flag.
        slider.valueProperty().addListener((obs, old, nv) -> {
            if (!updating) {
                user(nv.doubleValue());
            }
        });

        getChildren().addAll(minus, slider, plus, value);
        show(1.0);
    }

    /** Called when the user acts; receives the snapped speed. */
    public void setOnChange(DoubleConsumer onChange) {
        this.onChange = onChange;
    }

    public double getSpeed() {
        return round(slider.getValue());
    }

    /** Sets the value without triggering {@link #setOnChange}. */
    public void setSpeed(double speed) {
        show(speed);
    }

    private void nudge(double delta) {
        // At MAX, "+" stays at 3.00 but onChange still fires.
        user(getSpeed() + delta);
    }

    private void user(double speed) {
        double s = show(speed);
        if (onChange != null) {
            onChange.accept(s);
        }
    }

    private double show(double speed) {
        // Clamping comes before rounding, so out-of-range input settles on MIN or MAX.
        double s = round(Math.max(MIN, Math.min(MAX, speed)));
        // The flag keeps setSpeed from reaching onChange through the slider listener.
        updating = true;
        slider.setValue(s);
        updating = false;
        // Locale.ROOT always gives a dot as the decimal separator.
        value.setText(String.format(Locale.ROOT, "× %.2f", s));
        return s;
    }

    private static double round(double v) {
        // This counts whole steps and divides an integer by 100: 1.23 becomes 24.6, then 25, then
        // 1.25. It hard-codes 5/100, so it must follow STEP.
        return Math.round(v / STEP) * 5L / 100.0;
    }
}
