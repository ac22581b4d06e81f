/*
 * Column of image references. Each cell stores the image's offset in the Dataset image blob plus
 * one, so 0 means no image, and every cell is written as three bytes.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves to handle data fields of type T_IMAGE
 *
 */
class ImageField extends Field {
    final ArrayList<Integer> offsets = new ArrayList<Integer>();

    ImageField(final FieldInfo meta) {
        super(meta);
        // Fixes the column width at three bytes, matching write24 in render.
        meta.widen(3);
    }

    @Override
    Table append(final String strValue) {
        if (strValue == null) {
            offsets.add(0);
        } else {
            // A file that fails to load comes back as -1 and is stored as 0, the same as a missing
            // image.
            offsets.add(meta.table.ds.appendFile(strValue) + 1);
        }
        return null;
    }

    /**
     * Appends instance of InputStream, enables use IS of jar resources
     */
    void append(final InputStream inputStream) {
        // Read errors are printed and stored as 0, the same as a null stream.
        if (inputStream == null) {
            offsets.add(0);
        } else {
            try {
                offsets.add(meta.table.ds.appendInputStream(inputStream) + 1);
            } catch (IOException ex) {
                ex.printStackTrace();
                offsets.add(0);
            }
        }
    }

    @Override
    void render(final OutputStream outputStream) throws IOException {
        for (final Integer iOffset : offsets) {
            write24(outputStream, iOffset);
        }
    }

    @Override
    void appendInt(final int value) {
        throw new RuntimeException("Cannot append int to fields of type T_IMAGE");
    }

}
