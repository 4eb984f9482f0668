package com.quadatix.bookplayer.heatmaps;

/**
 * One listening session: a track played from one position to another between two instants.
 * Stored as one row of the PlaySession table.
 */
public class PlaySession
{
    /** 0 until the session is stored. */
    public long id;
    public long zikFileId;
    public long timestampStart;
    public long timestampEnd;
    public long positionStart;
    public long positionEnd;

    public PlaySession(final long pZikFileId, final long pTimestampStart, final long pTimestampEnd,
            final long pPositionStart, final long pPositionEnd)
    {
        this.zikFileId = pZikFileId;
        this.timestampStart = pTimestampStart;
        this.timestampEnd = pTimestampEnd;
        this.positionStart = pPositionStart;
        this.positionEnd = pPositionEnd;
    }
}
