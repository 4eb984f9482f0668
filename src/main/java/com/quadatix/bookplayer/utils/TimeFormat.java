package com.quadatix.bookplayer.utils;

/** Durations and positions as text. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss, or h:mm:ss from one hour on. */
    public static String format(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = s / 60 % 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }
}
