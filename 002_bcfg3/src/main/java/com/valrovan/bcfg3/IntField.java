/*
 * Column of signed integers kept in 1024-entry segments, so growth never copies earlier values.
 * Each append widens the shared width to the smallest of 1 to 4 bytes that holds the value. render
 * then writes every value big-endian in that final width.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves to handle data fields of type T_INT
 *
 */
class IntField extends Field {
    static final int SEG_SIZE = 1024;
    final ArrayList<int[]> values = new ArrayList<int[]>();
    int inCurrentSeg = 0;
    int[] currentSeg;

    IntField(final FieldInfo meta) {
        super(meta);
        currentSeg = new int[SEG_SIZE];
        values.add(currentSeg);
    }

    /**
     * Smallest two's-complement byte count for the value: 127 gives 1, 200 gives 2 and -40000
     * gives 3.
     */
    int getWidth(final int value) {
        if (value <= 127 && value >= -128) {
            return 1;
        }
        if (value <= 32767 && value >= -32768) {
            return 2;
        }
        if (value <= 8388607 && value >= -8388608) {
            return 3;
        }
        return 4;
    }

    @Override
    Table append(final String strValue) {
        // A null value is stored as 0; non-numeric text throws NumberFormatException.
        appendInt(strValue == null ? 0 : Integer.parseInt(strValue));
        return null;
    }

    @Override
    void render(final OutputStream outputStream) throws IOException {
        final int width = meta.getWidth();
        for (int i = 0, stop = values.size(); i < stop; i++) {
            final int[] seg = values.get(i);
            // Only the current segment is partly filled, and inCurrentSeg is its used count.
            for (int j = 0, stop1 = (seg == currentSeg) ? inCurrentSeg : SEG_SIZE; j < stop1; j++) {
                final int value = seg[j];
                // With width 3 this writes bits 23-16, then 15-8, then 7-0.
                for (int offset = width * 8 - 8; offset >= 0; offset -= 8) {
                    outputStream.write(value >> offset);
                }
            }
        }
    }

    @Override
    void appendInt(final int value) {
        if (inCurrentSeg == SEG_SIZE) {
            inCurrentSeg = 0;
            currentSeg = new int[SEG_SIZE];
            values.add(currentSeg);
        }
        currentSeg[inCurrentSeg++] = value;
        meta.widen(getWidth(value));
    }
}
