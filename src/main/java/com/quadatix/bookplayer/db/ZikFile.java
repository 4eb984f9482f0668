/*
 * Mutable record of one track with public fields and no constructor, so every field starts at
 * zero, false or null; toString returns displayName.
 */
package com.quadatix.bookplayer.db;

public class ZikFile
{
    public String name;
    public String displayName;
    public String folderName;
    public String path;
    /**
     * Zero or less makes HeatMap.bookIntensities return an empty array.
     */
    public double duration;
    public double position;
    public double percentdone;
    public double zeorder;
    public long idFolder;
    public long id;
    public long timeListened;
    public Long lFirstAccess;
    public Long lLastAccess;
    public long date_added;
    public double size;
    public boolean finished;
    public boolean iszipfile;

    @Override
    public String toString()
    {
        return this.displayName;
    }
}
