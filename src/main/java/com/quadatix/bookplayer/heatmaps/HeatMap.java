package com.quadatix.bookplayer.heatmaps;

import com.quadatix.bookplayer.db.ZikFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How often a book (or one of its tracks) was listened to, per horizontal bucket, on a zero-to-one
 * scale. Pure functions: play sessions in, intensities out.
 */
public final class HeatMap
{
    private HeatMap()
    {
    }

    /**
     * Intensities from time segments: each value is the average number of times that bucket was
     * listened to, converted to the zero-to-one scale.
     */
    public static float[] intensities(final List<long[]> pSegments, final long pDuration, final int pNbBins)
    {
        // A zero or negative bin count gives an empty array rather than a
        // NegativeArraySizeException.
        final float[] lResult = new float[Math.max(pNbBins, 0)];
        if ((pNbBins <= 0) || (pDuration <= 0))
            return lResult;
        // Bins share the units of pDuration; a duration of 600 over 10 bins gives 60 per bin.
        final double lBinSize = (double) pDuration / pNbBins;
        final double[] lSeconds = new double[pNbBins];
        for (final long[] lSegment : pSegments) {
            // Each segment is clipped to 0..pDuration, and reversed, empty or fully outside
            // segments are skipped.
            final double lStart = Math.max(0, lSegment[0]);
            final double lEnd = Math.min(pDuration, lSegment[1]);
            if (lEnd <= lStart)
                continue;
            // Clamped because a segment ending exactly at pDuration would floor to pNbBins, one
            // past the last bin.
            final int lFirstBin = (int) Math.min(pNbBins - 1, Math.floor(lStart / lBinSize));
            final int lLastBin = (int) Math.min(pNbBins - 1, Math.floor(lEnd / lBinSize));
            for (int lBin = lFirstBin; lBin <= lLastBin; lBin++) {
                // Segment 50..130 with 60-wide bins adds 10 to bin 0, 60 to bin 1 and 10 to bin 2.
                final double lOverlap = Math.min(lEnd, (lBin + 1) * lBinSize) - Math.max(lStart, lBin * lBinSize);
                // An end lying exactly on a bin boundary gives zero overlap with the next bin,
                // which is then left alone.
                if (lOverlap > 0.0d)
                    lSeconds[lBin] += lOverlap;
            }
        }
        for (int lBin = 0; lBin < pNbBins; lBin++)
            lResult[lBin] = passesToIntensity(lSeconds[lBin] / lBinSize);
        return lResult;
    }

    /** Maps an average number of passes to an intensity: one pass gives 0.5, then each further
     *  pass gets closer to 1. */
    static float passesToIntensity(final double pPasses)
    {
        // Thresholds round to the nearest whole pass, so under half a pass counts as never heard.
        if (pPasses <= 0.5d)
            return 0f;    // never seen it
        if (pPasses <= 1.5d)
            return 0.5f;
        if (pPasses <= 2.5d)
            return 0.75f;
        if (pPasses <= 3.5d)
            return 0.87f;
        if (pPasses <= 4.5d)
            return 0.93f;
        if (pPasses <= 5.5d)
            return 0.96f;
        if (pPasses <= 6.5d)
            return 0.98f;
        if (pPasses <= 7.5d)
            return 0.99f;
        return 1f;
    }

    /** The heatmap of one track, in the track's own positions. */
    public static float[] trackIntensities(final List<PlaySession> pSessions, final long pDuration, final int pNbBins)
    {
        final List<long[]> lSegments = new ArrayList<>();
        for (final PlaySession lSession : pSessions)
            lSegments.add(new long[] {lSession.positionStart, lSession.positionEnd});
        return intensities(lSegments, pDuration, pNbBins);
    }

    /** The heatmap of a whole book over its cumulative duration: each track's sessions are shifted
     *  by the total length of the tracks before it. Empty if a duration is missing. */
    public static float[] bookIntensities(final List<ZikFile> pTracks, final List<PlaySession> pSessions, final int pNbBins)
    {
        final Map<Long, Long> lOffsets = new HashMap<>();
        long lTotal = 0L;
        for (final ZikFile lTrack : pTracks) {
            // One track without a positive duration empties the whole book, as the offsets of
            // every later track would be wrong.
            if (lTrack.duration <= 0)
                return new float[0];
            lOffsets.put(lTrack.id, lTotal);
            // The fraction is dropped, so a track of 12.9 shifts the next one by 12.
            lTotal += (long) lTrack.duration;
        }
        final List<long[]> lSegments = new ArrayList<>();
        for (final PlaySession lSession : pSessions) {
            final Long lOffset = lOffsets.get(lSession.zikFileId);
            // Sessions of tracks absent from pTracks are dropped.
            if (lOffset != null)
                lSegments.add(new long[] {lOffset + lSession.positionStart, lOffset + lSession.positionEnd});
        }
        return intensities(lSegments, lTotal, pNbBins);
    }
}
