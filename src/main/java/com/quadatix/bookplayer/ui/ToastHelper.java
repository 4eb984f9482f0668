/*
 * Shows short-lived text labels over the application's root pane and logs each message first. init
 * puts one shared VBox into the root StackPane. Each show then runs on the FX thread: it adds a
 * styled Label to that VBox, trims the VBox to the cap, and plays fade-in, pause and fade-out
 * before removing the label.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/** Transient non-modal notifications. Stacked at the bottom; several toasts
 *  shown close in time are stacked, not replaced. */
public final class ToastHelper {

	/**
	 * Null until init. While it is null, show drops toasts, though myToast and myToastE still log
	 * them.
	 */
	private static StackPane host;
	private static final VBox stack = new VBox(6);
	private static final int MAX_SHOWN = 4;

	private ToastHelper() {
	}

	/** Called once from the application after the scene is built. */
	public static void init(StackPane root) {
		host = root;
		stack.setAlignment(Pos.BOTTOM_CENTER);
		stack.setMouseTransparent(true);
		stack.setPickOnBounds(false);
		stack.setPadding(new Insets(0, 16, 24, 16));
		// Negative infinity means "use the preferred size", so the VBox is only as tall as its
		// toasts and does not cover the whole root.
		stack.setMaxHeight(Double.NEGATIVE_INFINITY);
		StackPane.setAlignment(stack, Pos.BOTTOM_CENTER);
		root.getChildren().add(stack);
	}

	/** Info toast. */
	public static void myToast(String message) {
		LoggerStaticHelper.myLogI("toast: " + message);
		show(message, false);
	}

	/** Error toast. */
	public static void myToastE(String message) {
		LoggerStaticHelper.myLogE("toast: " + message);
		show(message, true);
	}

	private static void show(String message, boolean error) {
		if (host == null) return;
		// Callers may be on any thread, so the label and the scene graph are touched only on the
		// FX thread.
		Platform.runLater(() -> {
			Label toast = new Label(message);
			toast.setWrapText(true);
			toast.setMaxWidth(520);
			toast.setStyle("-fx-background-color: " + (error ? "#b3261e" : "#323232") + "; -fx-text-fill: white; -fx-padding: 10 16 10 16; -fx-background-radius: 6; -fx-font-size: 13px;");
			if (!host.getChildren().contains(stack))
				host.getChildren().add(stack);          // stay on top
			else
				stack.toFront();
			// With MAX_SHOWN at 4, three labels remain before the new one is added, so at most
			// four are visible.
			while (stack.getChildren().size() >= MAX_SHOWN)
				stack.getChildren().remove(0);          // oldest is dropped
			stack.getChildren().add(toast);
			FadeTransition fadeIn = new FadeTransition(Duration.millis(150), toast);
			fadeIn.setFromValue(0.0);
			fadeIn.setToValue(1.0);
			// An info toast is on screen for 0.15 + 3 + 0.4 = 3.55 s and an error toast for 6.55
			// s.
			PauseTransition stay = new PauseTransition(Duration.seconds(error ? 6 : 3));
			FadeTransition fadeOut = new FadeTransition(Duration.millis(400), toast);
			fadeOut.setToValue(0.0);
			SequentialTransition seq = new SequentialTransition(fadeIn, stay, fadeOut);
			// If the cap has already removed this label, this remove does nothing.
			seq.setOnFinished(e -> stack.getChildren().remove(toast));
			seq.play();
		});
	}
}
