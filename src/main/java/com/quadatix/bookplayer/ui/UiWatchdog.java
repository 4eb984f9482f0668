/*
 * Detects and logs freezes of the JavaFX application thread. One daemon thread posts a
 * timestamping task every 250 ms and compares the current time with the last stamp. It logs once
 * when a stall begins, with the FX thread's stack, and once when the stall ends.
 */
package com.quadatix.bookplayer.ui;

import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

/** Watches the JavaFX thread: a watchdog thread posts Platform.runLater tasks
 *  that record a timestamp, then checks how old the last recorded one is; if
 *  it is too old the UI is frozen, and the FX thread's stack goes in the log. */
public final class UiWatchdog {

	private static final long STALL_MS = 1000;

	private UiWatchdog() {
	}

	public static void start() {
		// Starts at the current time, so the first checks do not report a stall before the FX
		// thread has had a chance to answer.
		AtomicLong answered = new AtomicLong(System.currentTimeMillis());
		Thread[] fxThread = new Thread[1];
		Platform.runLater(() -> fxThread[0] = Thread.currentThread());
		Thread watchdog = new Thread(() -> {
			boolean stalled = false;
			long stallStart = 0;
			while (true) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return;
				}
				Platform.runLater(() -> answered.set(System.currentTimeMillis()));
				// Read just after posting, so it reflects tasks posted on earlier rounds; on a
				// responsive thread it stays near 250 ms.
				long late = System.currentTimeMillis() - answered.get();
				if (!stalled && late > STALL_MS) {
					stalled = true;
					// Keeps the last answer seen before the stall, which the recovery message
					// measures from. Recovery needs late below 1000 * 2 / 5 = 400 ms, so a delay
					// hovering near one second does not switch the state back and forth.
					stallStart = answered.get();
					StringBuilder sb = new StringBuilder("Window not responding for " + late + " ms; UI thread:");
					if (fxThread[0] != null)
						for (StackTraceElement e : fxThread[0].getStackTrace())
							sb.append("\n    at ").append(e);
					LoggerStaticHelper.myLogW(sb.toString());
				} else if (stalled && late < STALL_MS * 2 / 5) {
					stalled = false;
					LoggerStaticHelper.myLogW("Window responding again after " + (answered.get() - stallStart) + " ms");
				}
			}
		}, "ui-watchdog");
		watchdog.setDaemon(true);
		watchdog.start();
	}
}
