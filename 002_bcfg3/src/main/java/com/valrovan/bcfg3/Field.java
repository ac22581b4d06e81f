/*
 * Base for per-column value stores. Each subclass buffers one column's values as rows are appended
 * and later writes them as fixed-width entries, sharing type and width through its FieldInfo. The
 * OUT_T_ codes are the encoded column types that FieldInfo.getOutType chooses from type and width.
 */
package com.valrovan.bcfg3;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract class for Field implementation
 *
 */
abstract class Field {
    final FieldInfo meta;
    static final int OUT_T_INT_8 = 0;
    static final int OUT_T_INT_16 = 1;
    static final int OUT_T_INT_32 = 2;
    static final int OUT_T_STR_8 = 3;
    static final int OUT_T_STR_16 = 4;
    static final int OUT_T_IMAGE = 5;
    static final int OUT_T_TABLE_16 = 6;
    static final int OUT_T_TABLE_32 = 7;
    static final int OUT_T_INT_24 = 8;
    static final int OUT_T_UINT_8 = 9;
    static final int OUT_T_UINT_16 = 10;
    static final int OUT_T_UINT_24 = 11;
    static final int OUT_T_UINT_32 = 12;
    static final int OUT_T_COMPRESSED_TABLE_24 = 13;

    Field(final FieldInfo meta) {
        this.meta = meta;
    }

    /**
     * Allows to append field value as int rather that as string
     *
     * @param value
     */
    abstract void appendInt(int value);

    abstract Table append(String strValue);

    abstract void render(OutputStream stream) throws IOException;

    /**
     * Big-endian. OutputStream.write keeps only the low eight bits of its argument, so no masking
     * is needed.
     */
    static void write32(final OutputStream outputStream, final int value) throws IOException {
        outputStream.write(value >> 24); // 24
        outputStream.write(value >> 16); // 16
        outputStream.write(value >> 8); // 8
        outputStream.write(value); // 0
    }

    /**
     * Like write32 but writes only the low three bytes, most significant first.
     */
    static void write24(final OutputStream outputStream, final int value) throws IOException {
        outputStream.write(value >> 16); // 16
        outputStream.write(value >> 8); // 8
        outputStream.write(value); // 0
    }

    /**
     * Defaults for column kinds without child tables or strings: they add no size and render
     * nothing extra.
     */
    int getChildTableSizes() {
        return 0;
    }

    void renderChildTables(final CountedOutputStream stream) throws IOException {}

    void renderString() {}

}
