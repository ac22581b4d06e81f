/*
 * Builds a zdb data set in memory and serializes it. Rows fill the root table, a shared string
 * table and a shared image blob, and render then writes the header, the metadata, three size
 * prefixes, padding, the row data, the string bytes and the image bytes, in that order. Images are
 * deduplicated by file name and again by content, so a repeated image is stored once.
 */
package com.valrovan.bcfg3;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This object contains in-memory representation of .zdb data structure. it
 * provides interface to compose the data structure by filling the tables and
 * then it can render data into a single output stream.
 *
 */
public class Dataset {
    private static final int TEXT_COMPRESSION_ZCOMP = 1;

    final TableInfo metaRoot;
    public final Table dataRoot;
    final TextEncoder strings;
    final ByteArrayOutputStream images;

    public Dataset() {
        strings = new TextEncoder();
        images = new ByteArrayOutputStream();
        metaRoot = new TableInfo(this, false);
        dataRoot = new Table(metaRoot);
    }

    public void render(final OutputStream outStream) throws IOException {
        final CountedOutputStream rootOutStream = new CountedOutputStream(outStream);
        // zdb header
        rootOutStream.write('Z');
        rootOutStream.write('D');
        rootOutStream.write('B');
        rootOutStream.write('3');
        // compression
        rootOutStream.write(TEXT_COMPRESSION_ZCOMP);

        metaRoot.orderFields();
        // Strings are encoded before anything below is written, so the string size read a few
        // steps later is final.
        dataRoot.renderStrings();
        metaRoot.render(rootOutStream);

        // Three base-128 sizes follow: the root data, the encoded strings, then the image blob.
        encode7bit(rootOutStream, dataRoot.evaluateSize());
        encode7bit(rootOutStream, strings.getEncodedSize());
        encode7bit(rootOutStream, images.size());
        align4(rootOutStream);
        // align4 measures from dataStart. The call just above ran while dataStart was still 0, so
        // it aligned against the stream start; from here on, padding is relative to the data
        // section.
        dataStart = rootOutStream.size();
        dataRoot.render(rootOutStream);
        rootOutStream.write(strings.getEncoded(), 0, strings.getEncodedSize());
        rootOutStream.write(images.toByteArray());
    }

    // align in current stream is not the same as align relative beginning of a
    // table
    private int dataStart = 0;

    /**
     * Pads with zero bytes to the next multiple of four. For example, offset 5 rounds to 8 and
     * writes three zeros, while offset 8 writes none.
     */
    void align4(final CountedOutputStream stream) throws IOException {
        final int offset = stream.size() - dataStart;
        final int alignedSize = (offset + 3) & (~3);
        for (int i = alignedSize - offset; i > 0; i--) {
            stream.write(0);
        }
    }

    int getStringsPos() {
        return strings.getEncodedSize();
    }

    int appendString(final String value, final boolean compressed) {
        return strings.encode(value, compressed);
    }

    /**
     * Maps a file name to its image offset. Failed reads are stored as -1, so the same bad file is
     * not read again.
     */
    Map<String, Integer> uniqImages = new HashMap<String, Integer>();
    /**
     * Byte-array key compared by content, with the hash computed once at construction.
     */
    private class ContentKey {
        private final int hash;
        private final byte[] data;
        public ContentKey(final byte[] data) {
            hash = Arrays.hashCode(data);
            this.data = data;
        }
        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(final Object obj) {
            return (((ContentKey)obj).hash == hash) && Arrays.equals(data, ((ContentKey)obj).data);
        }
    }
    Map<ContentKey, Integer> uniqImageBits = new HashMap<ContentKey, Integer>();

    int appendFile(final String fileName) {
        final Integer imageOffset = uniqImages.get(fileName);
        if (imageOffset != null) {
            return imageOffset;
        }
        try (final FileInputStream inStream = new FileInputStream(fileName)) {
            final int pos = appendInputStream(inStream);
            uniqImages.put(fileName, pos);
            return pos;
        } catch (IOException ex) {
            ex.printStackTrace();
            final int pos = -1; // ImageField stores pos + 1: 0, no image
            uniqImages.put(fileName, pos);
            return pos;
        }
    }

    /**
     * Reads the whole stream and reuses the stored offset if identical bytes were added before.
     * Otherwise the returned offset points at the length prefix written just before the bytes.
     */
    int appendInputStream(final InputStream inStream) throws IOException {
        final ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        final byte[] buf = new byte[100 * 1024];
        int count;
        while ((count = inStream.read(buf)) != -1) {
            bufStream.write(buf, 0, count);
        }
        final byte[] bytesArray = bufStream.toByteArray();
        final ContentKey contentKey = new ContentKey(bytesArray);
        final Integer indexObj = uniqImageBits.get(contentKey);
        if (indexObj != null)
            return indexObj;
        final int offset = images.size();
        encode7bit(images, bytesArray.length);
        images.write(bytesArray);
        uniqImageBits.put(contentKey, offset);
        return offset;
    }

    /**
     * Little-endian base-128 encoding: 7 bits per byte, high bit set while more bytes follow, so
     * 300 writes 0xAC then 0x02. The unsigned shift also ends the loop for negative values, after
     * five bytes.
     */
    static void encode7bit(final OutputStream stream, int value) throws IOException {
        while ((value & 0xFFFFFF80) != 0) {
            stream.write(value | 0x80);
            value >>>= 7;
        }
        stream.write(value);
    }

}
