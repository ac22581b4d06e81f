/*
 * Describes one column: its value type, owning TableInfo, name, primary flag and the byte width
 * its values need. Fields made by createInstance widen that width as values arrive, and getOutType
 * turns the type and final width into the encoded column type. Table-typed columns also own a
 * TableInfo for their nested rows, built on the same Dataset as the parent.
 */
package com.valrovan.bcfg3;

/**
 * Holds meta-information like field type, width, name etc.
 *
 */
public class FieldInfo {
    public static final int T_INT = 0;
    public static final int T_STR = 1;
    public static final int T_IMAGE = 2;
    public static final int T_TABLE = 3;
    public static final int T_UINT = 4;
    public static final int T_PLAIN_STR = 5;
    public static final int T_COMPRESSED_TABLE = 6;
    final int type;
    final TableInfo table;
    final TableInfo innerTable;
    int width = 0;
    final String name;
    boolean isPrimary;

    FieldInfo(final int type, final TableInfo table, final String name) {
        this.name = name;
        this.type = type;
        this.table = table;
        // Only table types get an inner TableInfo, and it is flagged compressed only for
        // T_COMPRESSED_TABLE.
        innerTable = (type == T_TABLE || type == T_COMPRESSED_TABLE) ? new TableInfo(table.ds, (type == T_COMPRESSED_TABLE)) : null;
    }

    Field createInstance(final Table parentTable) {
        switch (type) {
            case T_STR: return new StrField(this, true);
            case T_PLAIN_STR: return new StrField(this, false);
            case T_INT: return new IntField(this);
            case T_UINT: return new UintField(this);
            case T_TABLE: return new TableField(this, parentTable);
            case T_COMPRESSED_TABLE: return new TableField(this, parentTable);
            case T_IMAGE: return new ImageField(this);
        }
        // An unknown type code yields null.
        return null;
    }

    /**
     * Width only grows: widen(2) after widen(3) leaves it at 3. The current width is returned.
     */
    final int widen(final int w) {
        if (width < w) {
            width = w;
        }
        return width;
    }

    final int getWidth() {
        return width;
    }

    int getOutType() {
        switch (type) {
            case T_STR:
            case T_PLAIN_STR:
                // Width 1 gives 8-bit string lengths; any other width, including 0, gives 16-bit.
                return (width == 1) ? Field.OUT_T_STR_8 : Field.OUT_T_STR_16;
            case T_UINT:
                // Widths 0 and 1 both fall to the 8-bit code, here and for T_INT below.
                switch (width) {
                case 2: return Field.OUT_T_UINT_16;
                case 3: return Field.OUT_T_UINT_24;
                case 4: return Field.OUT_T_UINT_32;
                default: return Field.OUT_T_UINT_8;
                }
            case T_INT:
                switch (width) {
                case 2: return Field.OUT_T_INT_16;
                case 3: return Field.OUT_T_INT_24;
                case 4: return Field.OUT_T_INT_32;
                default: return Field.OUT_T_INT_8;
                }
            case T_IMAGE:
                return Field.OUT_T_IMAGE;
            case T_TABLE:
                return Field.OUT_T_TABLE_32;
            case T_COMPRESSED_TABLE:
                return Field.OUT_T_COMPRESSED_TABLE_24;
            default:
                throw new RuntimeException("unknown type " + type + " width " + width);
            }
    }

}
