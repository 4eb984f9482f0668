package com.quadatix.bookplayer.imports.m4b;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.WrappingTrack;

/**
 * Caches {@link #getSampleDurations()} for one audio track: the wrapped track is asked once,
 * and every later call returns the same array.
 */
final class CachedTrack extends WrappingTrack {

    private long[] durations;

    CachedTrack(Track track) {
        super(track);
    }

    @Override
    public synchronized long[] getSampleDurations() {
        // Synchronized so concurrent callers share one fetch; a null result is not kept, so the
        // wrapped track is asked again.
        if (durations == null) durations = super.getSampleDurations();
        return durations;
    }
}
