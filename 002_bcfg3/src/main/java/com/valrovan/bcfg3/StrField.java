/*
 * Column of strings. append only buffers the text and sizes the width from its character count.
 * renderString later passes each string to the Dataset string table and keeps the returned length,
 * and render writes those lengths in one or two bytes each. renderString must run first, or render
 * writes nothing.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves to handle data fields of type T_STR and T_PLAIN_STR
 *
 */
class StrField extends Field {
    final ArrayList<String> strs = new ArrayList<String>();
    final ArrayList<Integer> lengths = new ArrayList<Integer>();
    final boolean compressed;

    StrField(final FieldInfo meta, final boolean compress) {
        super(meta);
        compressed = compress;
    }

    @Override
    Table append(final String strValue) {
        final String str = (strValue == null) ? "" : strValue;
        strs.add(str);
        // Text of 256 or more characters needs two-byte entries.
        final int lw = (str.length() < 256) ? 1 : 2;
        meta.widen(lw);
        return null;
    }

    @Override
    void render(final OutputStream outputStream) throws IOException {
        final boolean twoByteMarks = (meta.getWidth() != 1);
        for (final int value : lengths) {
            if (twoByteMarks) {
                outputStream.write(value >>> 8);
            }
            outputStream.write(value);
        }
    }

    @Override
    void renderString() {
        for (final String value : strs) {
            final int len = meta.table.ds.appendString(value, compressed);
            lengths.add(len);
            // Widened again from the returned value, since the width must hold what render writes.
            meta.widen((len < 256) ? 1 : 2);
        }
    }

    @Override
    void appendInt(final int value) {
        append(String.valueOf(value));
    }

}
