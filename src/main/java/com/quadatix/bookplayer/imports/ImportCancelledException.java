package com.quadatix.bookplayer.imports;

/** Thrown when the caller cancelled an import. */
public class ImportCancelledException extends RuntimeException
{
    /**
     * Unchecked, so Progress.checkCancelled can throw it from inside the importer.
     */
    public ImportCancelledException() { super("cancelled"); }
}
