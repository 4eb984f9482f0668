/*
 * Mutable record of one library book with public fields and no checks; the constructor starts
 * speed at 1.0 rather than zero, and toString shows the name.
 */
package com.quadatix.bookplayer.db;

public class Folder
{
    public String name;
    public String path;
    public long timeListened;
    public double duration;
    public double speed;
    public long nbZikFile;
    public double percentdone;
    public int position;
    public boolean iszipfile;
    public boolean finished;
    public String originalFile;
    public String originalType;
    public long id;
    public long date_added;
    /**
     * Boxed, so it can be null, unlike lLastAccess.
     */
    public Long lFirstAccess;
    public long lLastAccess;
    public String localCopy;
    public int cutIntro;
    public int cutEnd;

    public Folder()
    {
        this.speed = 1.0d;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
