/*
 * Wraps an output stream and counts every byte written, forwarding the bytes only when an inner
 * stream is given. With no inner stream it just measures how many bytes a write sequence would
 * produce.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper, that counts bytes written through it and
 * optionally redirects data to another OutputStream
 *
 */
public class CountedOutputStream extends OutputStream {
    private final OutputStream innerOutputStream;
    /**
     * Int running total that every write overload adds to, whether or not an inner stream exists.
     */
    private int size;

    CountedOutputStream() {
        this(null);
    }

    CountedOutputStream(final OutputStream innerOutputStream) {
        this.innerOutputStream = innerOutputStream;
        size = 0;
    }

    public int size() {
        return size;
    }

    @Override
    public void write(final int b) throws IOException {
        if (innerOutputStream != null)
            innerOutputStream.write(b);
        size++;
    }

    @Override
    public void write(final byte[] bytesArray) throws IOException {
        if (innerOutputStream != null)
            innerOutputStream.write(bytesArray);
        size += bytesArray.length;
    }

    @Override
    public void write(final byte[] bytesArray, final int off, final int len) throws IOException {
        if (innerOutputStream != null)
            innerOutputStream.write(bytesArray, off, len);
        // Only len is added, matching the slice that is actually forwarded rather than the whole
        // array.
        size += len;
    }

    @Override
    public void flush() throws IOException {
        if (innerOutputStream != null)
            innerOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        if (innerOutputStream != null)
            innerOutputStream.close();
    }
}
