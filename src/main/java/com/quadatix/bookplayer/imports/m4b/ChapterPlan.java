package com.quadatix.bookplayer.imports.m4b;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The pieces an M4B is cut into: its chapters in order, each running to the start of the next,
 * the last to the end of the audio.
 */
final class ChapterPlan {

    /** One piece: where it starts in the audio, and its title. Also one entry of a chapter table. */
    static final class Segment {
        final long startMs;
        final String title;

        Segment(long startMs, String title) {
            this.startMs = startMs;
            this.title = title;
        }
    }

    final List<Segment> segments;
    /** Why the chapters can't be used; null when they can. */
    final String rejectReason;

    private ChapterPlan(List<Segment> segments, String rejectReason) {
        this.segments = segments;
        this.rejectReason = rejectReason;
    }

    boolean ok() {
        return rejectReason == null;
    }

    /**
     * Puts the chapters in order and drops those that start at or past the end of the audio or
     * repeat a start; the first segment starts at 0, so no audio is lost. Fewer than two
     * segments left is a rejection.
     */
    static ChapterPlan of(List<Segment> chapters, long audioMs) {
        List<Segment> sorted = new ArrayList<>(chapters == null ? List.of() : chapters);
        sorted.sort(Comparator.comparingLong(s -> s.startMs));
        List<Segment> segments = new ArrayList<>();
        for (Segment s : sorted) {
            // A start before the audio counts as 0, like the first chapter's.
            long start = segments.isEmpty() ? 0 : Math.max(0, s.startMs);
            if (s.startMs >= audioMs) break;
            if (!segments.isEmpty() && start == segments.get(segments.size() - 1).startMs) continue;
            segments.add(new Segment(start, s.title));
        }
        if (segments.size() < 2) {
            String reason = sorted.isEmpty() ? "no chapters"
                    : segments.size() + " chapter(s) of " + sorted.size() + " within the audio";
            return new ChapterPlan(segments, reason);
        }
        return new ChapterPlan(segments, null);
    }
}
