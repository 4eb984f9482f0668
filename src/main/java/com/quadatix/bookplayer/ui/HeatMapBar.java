package com.quadatix.bookplayer.ui;

import java.util.function.DoubleConsumer;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A heat map drawn as a thin horizontal bar: cut zones are greyed, the grey track fades
 * into green as the intensity rises, and the playing cursor is marked with a triangle.
 */
public class HeatMapBar extends Region {

    private static final Color HEAT = Color.web("#4CAF50");
    private static final Color TRACK = Color.web("#EDEDED");
    private static final Color BORDER = Color.web("#444444");
    private static final Color CUT = Color.web("#BDBDBD");
    private static final Color CURSOR = Color.web("#FF5722");
    private static final Color CURSOR_DRAG = Color.web("#E53935");
    private static final double RADIUS = 4;
    private static final double TRIANGLE_WIDTH = 10;

    private final Canvas canvas = new Canvas();
    private final Rectangle clip = new Rectangle();
    private float[] intensities = new float[0];
    private double[][] cutZones = new double[0][];
    /**
     * A value outside 0..1 (initially -1) means no cursor is drawn.
     */
    private double playingCursor = -1;
    private boolean dragging;
    private DoubleConsumer onSeek;

    public HeatMapBar(double height) {
        setMinHeight(height);
        setPrefHeight(height);
        setMaxHeight(height);
        setMinWidth(40);
        // Round the canvas corners to match the border.
        clip.setArcWidth(RADIUS * 2);
        clip.setArcHeight(RADIUS * 2);
        canvas.setClip(clip);
        getChildren().add(canvas);
    }

    /**
     * Makes the bar a seek control: click or drag to choose a position.
     * The event fires on release, never while dragging.
     */
    public void setOnSeek(DoubleConsumer onSeek) {
        this.onSeek = onSeek;
        // Only a press sets dragging, so a release without a press on the bar never seeks.
        setOnMousePressed(e -> drag(e, true));
        setOnMouseDragged(e -> drag(e, true));
        setOnMouseReleased(e -> {
            if (dragging) {
                drag(e, false);
                // Seeks with the clamped position left by the final drag call.
                onSeek.accept(playingCursor);
            }
        });
        setStyle("-fx-cursor: hand;");
    }

    /**
     * With down false, dragging is cleared before the redraw, so the cursor returns to its normal
     * colour. A zero-width bar is ignored, which avoids dividing by zero.
     */
    private void drag(MouseEvent e, boolean down) {
        if (getWidth() <= 0) {
            return;
        }
        dragging = down;
        playingCursor = Math.max(0, Math.min(1, e.getX() / getWidth()));
        draw();
    }

    public void setIntensities(float[] intensities) {
        this.intensities = intensities == null ? new float[0] : intensities;
        draw();
    }

    public void setCutZones(double[][] zones) {
        cutZones = zones == null ? new double[0][] : zones;
        draw();
    }

    /** Cursor position (0..1); ignored while the user drags the cursor. */
    public void setPlayingCursor(double position0to1) {
        // While dragging, playback updates are dropped so the cursor does not jump away from the
        // mouse. An unchanged value skips the redraw.
        if (!dragging && position0to1 != playingCursor) {
            playingCursor = position0to1;
            draw();
        }
    }

    @Override
    protected void layoutChildren() {
        // Snap to whole pixels so the canvas size matches the region exactly.
        double w = snapSizeX(getWidth());
        double h = snapSizeY(getHeight());
        // The canvas is redrawn here only when its size actually changes.
        if (canvas.getWidth() != w || canvas.getHeight() != h) {
            canvas.setWidth(w);
            canvas.setHeight(h);
            clip.setWidth(w);
            clip.setHeight(h);
            draw();
        }
    }

    private void draw() {
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        GraphicsContext g = canvas.getGraphicsContext2D();
        // Cleared before the size check, so a collapsed canvas shows nothing stale.
        g.clearRect(0, 0, w, h);
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setFill(TRACK);
        g.fillRect(0, 0, w, h);

        int n = intensities.length;
        if (n > 0) {
            // Buckets may be narrower than a pixel: w=100, n=3 gives 33.33, so bucket 0 fills
            // 0..34 and bucket 1 fills 33..67. Overlaps are painted over by the next bucket.
            double bucketWidth = w / n;
            for (int i = 0; i < n; i++) {
                float intensity = intensities[i];
                if (intensity <= 0) {
                    continue;
                }
                // Intensities above 1 show as full heat; zero or negative ones leave the track
                // colour.
                g.setFill(TRACK.interpolate(HEAT, Math.min(intensity, 1)));
                // Snap bucket edges so adjacent buckets tile the bar with no seam.
                double left = Math.floor(i * bucketWidth);
                double right = Math.ceil((i + 1) * bucketWidth);
                g.fillRect(left, 0, right - left, h);
            }
        }
        g.setFill(CUT);
        for (double[] z : cutZones) {
            // Each zone is {start, end} as fractions of the width, clamped to 0..1. Empty or
            // reversed zones draw nothing.
            double left = Math.floor(Math.max(0, z[0]) * w);
            double right = Math.ceil(Math.min(1, z[1]) * w);
            if (right > left) {
                g.fillRect(left, 0, right - left, h);
            }
        }
        if (playingCursor >= 0 && playingCursor <= 1) {
            double tri = Math.min(TRIANGLE_WIDTH, h);
            // Clamp so a cursor at the right end stays on the canvas.
            double xLeft = Math.min(playingCursor * w, w - 2);
            g.setFill(dragging ? CURSOR_DRAG : CURSOR);
            g.fillPolygon(
                    new double[] { xLeft, xLeft, xLeft + tri },
                    new double[] { 0, h, h / 2 }, 3);
        }
        g.setStroke(BORDER);
        g.setLineWidth(1);
        // The half-pixel offset centres the 1px stroke on pixel rows. It is drawn last so it sits
        // above the heat, cut zones and cursor.
        g.strokeRoundRect(0.5, 0.5, w - 1, h - 1, RADIUS * 2, RADIUS * 2);
    }
}
