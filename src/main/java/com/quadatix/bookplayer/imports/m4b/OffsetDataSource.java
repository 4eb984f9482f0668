/*
 * Presents a file to the mp4 parser as if it began at byte base: each position, size, transfer and
 * mapping adds or subtracts base on one read-only channel, which is opened here and closed by
 * close().
 */
package com.quadatix.bookplayer.imports.m4b;

import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A {@link DataSource} whose coordinate 0 is an arbitrary offset in a file, not byte 0 —
 * used for files that carry a few stray bytes before the "ftyp" box.
 */
final class OffsetDataSource implements DataSource {

    private final FileChannel ch;
    private final long base;

    OffsetDataSource(Path file, long base) throws IOException {
        this.ch = FileChannel.open(file, StandardOpenOption.READ);
        this.base = base;
        // Sets the start so the first read returns coordinate 0.
        ch.position(base);
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        // Uses the channel's own position, which position(long) keeps shifted by base.
        return ch.read(byteBuffer);
    }

    @Override
    public long size() throws IOException {
        return ch.size() - base;
    }

    @Override
    public long position() throws IOException {
        // With base 3, a channel at byte 11 reports position 8.
        return ch.position() - base;
    }

    @Override
    public void position(long nuPos) throws IOException {
        ch.position(base + nuPos);
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        return ch.transferTo(base + position, count, target);
    }

    @Override
    public ByteBuffer map(long startPosition, long size) throws IOException {
        // The mapping is read-only, as the channel was opened only for reading.
        return ch.map(FileChannel.MapMode.READ_ONLY, base + startPosition, size);
    }

    @Override
    public void close() throws IOException {
        ch.close();
    }
}
