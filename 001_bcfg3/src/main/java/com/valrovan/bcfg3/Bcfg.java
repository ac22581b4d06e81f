/*
 * Reads a ZDB3 container whose header holds a tree of table schemas, then loads three raw sections
 * into byte arrays on the Bcfg instance: record data, compressed text and images. parse must run
 * before anything else. getRoot then builds a Table over the data section, and that constructor
 * recursively builds child tables, inflating any whose schema is marked compressed. Cells are read
 * on demand from column-major storage: strings go through the back-reference text decoder, and
 * images come out as length-prefixed blobs. TableInfo and FieldInfo share running counters that
 * give each field its byte offset and its slot among string or child-table columns.
 */
package com.valrovan.bcfg3;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

public class Bcfg {
    /**
     * Record bytes of the root table and of every uncompressed nested table; filled by parse.
     */
    byte[] data;
    /**
     * Compressed text section that the string offsets index into.
     */
    byte[] texts;
    /**
     * Image section of varint-length-prefixed blobs, addressed by byte offset.
     */
    byte[] images;
    TableInfo meta;
    Table root;
    static final int TEXT_COMPRESSION_ZCOMP = 1;
    /**
     * Read from the header; parse rejects any value other than TEXT_COMPRESSION_ZCOMP.
     */
    int textCompression;

    /**
     * Byte width of one cell for each FieldInfo type code, indexed by the code; for example code 5
     * (image) is 3 bytes, code 7 is 4 and code 13 is 3. It sets both the row width and the stride
     * within a column.
     */
    static int typeWidths[] = new int[] {
        1, 2, 4, 1, 2, 3, 2,
        4, 3, 1, 2, 3, 4, 3
    };

    /**
     * XML type label for each type code, used by Decoder; table codes map to empty strings.
     */
    static String typeNames [] = new String[] {
        "int", "int", "int", "string", "string", "image", "",
        "", "int", "uint", "uint", "uint", "uint", ""
    };

    /**
     * Decodes a base-128 varint, lowest 7-bit group first, where a set high bit means another byte
     * follows; bytes 0x96 0x01 give 0x16 | (1 << 7) = 150. End of input (-1) has bit 0x80 set, so
     * it enters the loop and raises EOFException.
     */
    static int read7Bit(RandomAccessFile in) throws IOException {
        int res = 0, shift = 0, b;
        while (((b = in.read())&0x80) != 0){
            if (b < 0)
                throw new EOFException();
            res |= (b&0x7F) << shift;
            shift += 7;
        }

        res |= (b&0x7F) << shift;
        return res;
    }

    /**
     * Same decoding over a stream; Table uses it to read a compressed block's unpacked size.
     */
    static int read7Bit(InputStream in) throws IOException {
        int res = 0, shift = 0, b;
        while (((b = in.read())&0x80) != 0){
            if (b < 0)
                throw new EOFException();
            res |= (b&0x7F) << shift;
            shift += 7;
        }

        res |= (b&0x7F) << shift;
        return res;
    }



      /**
       * Reads in this order: magic, text compression code, root schema, the three section sizes as
       * varints, padding to a 4-byte file position, then the data, text and image sections back to
       * back. A wrong magic or compression code throws RuntimeException before any section is
       * read.
       */
      public void parse(RandomAccessFile in) throws IOException {

          // Assembles four bytes big-endian to compare against the magic.
          if (((in.read() << 24) | ((in.read() << 16) | ((in.read() << 8) | in.read())))     != 0x5A444233) /* ZDB3 */
              throw new RuntimeException("Bad format");
          textCompression = read7Bit(in);
          if (textCompression != TEXT_COMPRESSION_ZCOMP)
              throw new RuntimeException("Unknown text compression " + textCompression);
          // The root schema is not compressed; nested schemas get their flag from their field
          // type.
          meta = new TableInfo(this, in, false);
          int data = read7Bit(in);
          int texts = read7Bit(in);
          int images = read7Bit(in);
          this.data = new byte[data];
          this.texts = new byte[texts];
          this.images = new byte[images];
          int pos = (int)in.getFilePointer();
          // Skips to the next multiple of 4, e.g. position 13 skips 3 bytes and position 16 skips
          // none.
          in.skipBytes(((pos + 3) &~3) - pos );
          in.readFully(this.data);
          in.readFully(this.texts);
          in.readFully(this.images);
          in.close();
      }

      /**
       * Big-endian 32-bit read; only the top byte keeps its sign, the others are masked to 0..255.
       */
      public static int get32(byte[] data, int offset){
          return (data[offset] << 24) | ((data[offset+1]&0xFF) << 16) | ((data[offset+2]&0xFF) << 8) | data[offset+3]&0xFF;
      }

      /**
       * Big-endian 16-bit read sign-extended from the first byte, so bytes 0xFF 0x10 give -240;
       * callers mask with 0xFFFF for unsigned values.
       */
      public static int get16(byte[] data, int offset){
          return (data[offset] << 8) | data[offset+1]&0xFF;
      }

      /**
       * Signed 24-bit read; callers mask with 0xFFFFFF for unsigned values.
       */
      public static int get24(byte[] data, int offset){
          return (data[offset] << 16) | ((data[offset+1]&0xFF) << 8) | data[offset+2]&0xFF;
      }

      /**
       * Emits chars from the text section until offset reaches offsetEnd or renderedSize chars are
       * output, whichever comes first. A back-reference points to an earlier compressed position
       * and is expanded by recursion with an unbounded end and a char budget, so copied text can
       * itself contain references.
       */
      private final void decompressSpan(StringBuilder sb, int offset, int offsetEnd, int renderedSize){
          while (offset < offsetEnd && renderedSize > 0){
              // Tag byte classes: high bit clear is a literal, 10xxxxxx a 2-byte short reference,
              // 11xxxxxx a 3-byte long reference.
              int b0 = texts[offset]&0xFF;
              if ((b0&0x80) == 0){
                   // simple chars
                   if (b0 < 0x20){
                       // two-byte char; 0x1F escapes a high byte
                       if (b0 == 0x1F)
                            b0 = texts[++offset]&0xFF;
                       // Bytes 0x00..0x1E are the high byte themselves, so 0x04 0x10 gives U+0410;
                       // with the 0x1F escape offset already moved once, so that form takes three
                       // bytes.
                       sb.append((char)(b0<<8 | (texts[offset+1] & 0xFF)));
                       offset += 2;
                  } else {
                      // A stored 0x7F is emitted as a line feed.
                      if (b0 == 0x7F)
                          b0 = 0xA;
                      sb.append((char)b0);
                      offset += 1;
                  }
                  --renderedSize;
              } else if ((b0 & 0x40) == 0){
                  // short back-reference into already compressed text
                  int copyCount = Math.min(renderedSize, 3 + ((b0>>2)&0xF));
                  // The 10-bit distance takes its high two bits from the tag and its low byte from
                  // the next byte, counted back from offset - 1; tag 0x85 then 0x02 gives length 4
                  // and source offset - 259.
                  int restoreOffset = offset - 1 - ((texts[offset + 1] & 0xFF) | ((b0&0x3) << 8));
                  decompressSpan(sb, restoreOffset, Integer.MAX_VALUE, copyCount);
                  offset += 2;
                  renderedSize -= copyCount;
              } else {
                  // long back-reference
                  int copyCount = (((b0 & 0x3F)<<1) | ((texts[offset+1]&0xFF)>>7));
                  copyCount = Math.min(renderedSize, 4 + copyCount);
                  int restoreOffset = offset - 1 - ((texts[offset + 2] & 0xFF) | ((texts[offset+1] & 0x7F) << 8));
                  decompressSpan(sb, restoreOffset, Integer.MAX_VALUE, copyCount);
                  offset += 3;
                  renderedSize -= copyCount;
              }
          }
      }

      /**
       * length is the compressed byte count, so decoding stops at the span's end while the char
       * budget stays unbounded.
       */
      public final String decompress(int offset, int length){
          StringBuilder sb = new StringBuilder(length);
          decompressSpan(sb, offset, offset + length, Integer.MAX_VALUE);
          return sb.toString();
      }

      /**
       * imgIndex is a byte offset into images, and a negative value gives null. Read failures are
       * rethrown as RuntimeException naming the offset.
       */
      public Image instantiate(int imgIndex){
          if (imgIndex < 0)
              return null;
          Blob blob = new Blob(images, imgIndex);
          try {
              return ImageIO.read(new ByteArrayInputStream(blob.data, blob.start, blob.length));
          } catch (IOException e){
              throw new RuntimeException("Bad image at " + imgIndex, e);
          }
      }

    /**
     * One table level over column-major records: every row's value for the first field, then every
     * row's value for the second field, and so on.
     */
    public static class Table {
        final TableInfo meta;
        final byte[] data;
        /**
         * First record byte in data; moved past the header words, or reset to 0 when the body is
         * inflated.
         */
        int start;
        /**
         * Start of the record block rounded up to 4; child-table cell values are offsets from
         * here.
         */
        final int innerDsStart;
        int recordsCount, stringsSize;
        /**
         * Text-section start of each string cell, indexed dynOffset * recordsCount + row.
         */
        final int[] stringStarts;
        final Table[] childTables;

        /**
         * start skips four bytes whether or not the counts are read; a schema with no fields
         * leaves both counts at 0.
         */
        Table(TableInfo meta, int tableStart, int firstStringOffset, byte[] dataSet) throws IOException{
            this.meta  = meta;
            start  = tableStart + 4;
            if (meta.fields.length != 0){
                recordsCount = get16(dataSet, tableStart)&0xFFFF;
                stringsSize = get16(dataSet, tableStart + 2)&0xFFFF;
            }

            // A set high bit in the count means four more header bytes follow. First word 0x8001
            // and next word 0x0002 give 1 | (2 << 15) = 65537 records, and the second new word
            // supplies the string total's upper 16 bits.
            if ((recordsCount&0x8000) != 0){
                recordsCount = (recordsCount & 0x7FFF) | ((get16(dataSet, start) & 0xFFFF) << 15);
                stringsSize |= (get16(dataSet, start + 2) & 0xFFFF) << 16;
                start += 4;
            }

            // Compressed body: a varint unpacked size followed by a zlib stream. The inflated
            // bytes become this table's private data, so offsets restart at 0.
            if (meta.isCompressed && recordsCount != 0){
                DataReader in = new DataReader(dataSet, start, dataSet.length - start);
                int desiredSize = read7Bit(in);
                InflaterInputStream inflaterInputStream = new InflaterInputStream(in);
                data = new byte[desiredSize];
                start = 0;
                for (int i = 0; i < desiredSize; ++i)
                    data[i] = (byte)inflaterInputStream.read();
            } else
                data = dataSet;
            // For example start 4, 3 records and row width 7 give 25, rounded up to 28.
            innerDsStart = (start + recordsCount * meta.rowWidth + 3) & (~3);
            stringStarts = (recordsCount == 0 && meta.stringColsCount == 0) ? null : new int[recordsCount * meta.stringColsCount];
            childTables  = (recordsCount == 0 && meta.childTablesColsCount == 0) ? null : new Table [recordsCount * meta.childTablesColsCount];
            int  childTableIndex = 0,
                 stringIndex = 0,
                 recPos = start,
                 fiCount   = meta.fields.length;
            // Strings are assigned text offsets cumulatively in column order, then row order, with
            // each child table's string total reserved where it appears.
            int outStrPos = firstStringOffset;

            // recPos walks the columns in schema order, since each column's cells are contiguous.
            for (int i = 0; i < fiCount; ++i){
                final FieldInfo field = meta.fields[i];
                if (field.type == FieldInfo.OUT_T_STR_8){ // string
                    for (int c = 0; c < recordsCount; ++c){
                        stringStarts[stringIndex++] = outStrPos;
                        // An 8-bit string cell holds the compressed byte length of that string.
                        outStrPos += this.data[recPos++]&0xFF;
                    }
                } else if (field.type == FieldInfo.OUT_T_STR_16){ // string 16
                    for (int c = 0; c < recordsCount; ++c){
                        stringStarts[stringIndex++] = outStrPos;
                        outStrPos += get16(this.data, recPos)&0xFFFF;
                        recPos +=2;
                    }
                } else if ((field.type == FieldInfo.OUT_T_TABLE_32) || (field.type == FieldInfo.OUT_T_COMPRESSED_TABLE_24)){ // table // compressed table
                    boolean compressed = field.type == FieldInfo.OUT_T_COMPRESSED_TABLE_24;
                    for (int c = 0; c < recordsCount; ++c){
                        // The cell is the child's offset from innerDsStart, 24 or 32 bits wide.
                        int childStartIndex = compressed? get24(this.data, recPos) : get32(this.data, recPos);
                        Table childTable = new Table(field.innerTableFormat, innerDsStart + childStartIndex, outStrPos, this.data);
                        childTables[childTableIndex++] = childTable;
                        outStrPos += childTable.stringsSize;
                        recPos += compressed? 3 : 4;
                    }
                } else {
                    // Other types only advance past their column.
                    recPos += recordsCount * typeWidths[field.type];
                }
            }
        }

        public int getRecordsCount() {
            return recordsCount;
        }

        /**
         * Field offset 3, 10 records, row 2 and width 2 give start + 30 + 4.
         */
        private int getFieldOffset(int row, FieldInfo fi){
            return start + (fi.offset)*recordsCount + row * typeWidths[fi.type];
        }

        /**
         * UINT_32 comes back as a raw int that may be negative. String columns are parsed as
         * decimal and throw NumberFormatException on other text; image and table columns give 0.
         */
        public int getFieldAsInt(int row, FieldInfo fi){
            switch (fi.type){
                case FieldInfo.OUT_T_INT_8:
                    return data[getFieldOffset(row, fi)];
                case FieldInfo.OUT_T_UINT_8:
                    return data[getFieldOffset(row, fi)]&0xFF;
                case FieldInfo.OUT_T_INT_16:
                    return get16(this.data, getFieldOffset(row, fi));
                case FieldInfo.OUT_T_UINT_16:
                    return get16(this.data, getFieldOffset(row, fi))&0xFFFF;
                case FieldInfo.OUT_T_INT_32:
                    return get32(this.data, getFieldOffset(row, fi));
                case FieldInfo.OUT_T_INT_24:
                    return get24(this.data, getFieldOffset(row, fi));
                case FieldInfo.OUT_T_UINT_24:
                    return get24(this.data, getFieldOffset(row, fi))&0xFFFFFF;
                case FieldInfo.OUT_T_UINT_32:
                    return get32(this.data, getFieldOffset(row, fi));
                case FieldInfo.OUT_T_STR_8:
                case FieldInfo.OUT_T_STR_16:
                    return Integer.parseInt(getFieldAsStr(row, fi));
                default:
                    return 0;
            }
        }

        public String getFieldAsStr(int row, FieldInfo fi){
            switch (fi.type){
                case FieldInfo.OUT_T_STR_8:
                    // The cell holds the compressed length and stringStarts gives where it begins.
                    return meta.ds.decompress(stringStarts[fi.dynOffset * recordsCount + row], data[getFieldOffset(row, fi)]&0xFF);
                case FieldInfo.OUT_T_STR_16:
                    return meta.ds.decompress(stringStarts[fi.dynOffset * recordsCount + row], get16(this.data, getFieldOffset(row, fi)) & 0xFFFF);
                case FieldInfo.OUT_T_UINT_32:
                    // Widens to unsigned, so a stored -1 prints as 4294967295.
                    return Long.toString(getFieldAsInt(row, fi)&0xFFFFFFFFl);
                default:
                    return Integer.toString(getFieldAsInt(row, fi));
            }
        }

        /**
         * Returns null for fields without an inner schema; dynOffset picks this column's block of
         * children.
         */
        public Table getFieldAsTable(int row, FieldInfo fi){
            if (fi.innerTableFormat != null)
                return childTables[fi.dynOffset * recordsCount + row];
            return null;
        }

        public Image getFieldAsImage(int row, FieldInfo fi){
            if (fi.type == FieldInfo.OUT_T_IMAGE){
                // The stored value is offset + 1, so 0 means no image and reaches instantiate as
                // -1.
                return meta.ds.instantiate(get24(this.data, getFieldOffset(row, fi)) - 1);
            }
            return null;
        }

        /**
         * Gives the raw image bytes instead of decoding them; null when the cell is 0 or the field
         * is not an image.
         */
        public Blob getFieldAsBlob(int row, FieldInfo fi){
            if (fi.type == FieldInfo.OUT_T_IMAGE){
                int idx = get24(this.data, getFieldOffset(row, fi));
                if (idx != 0){
                    return new Blob(meta.ds.images, idx - 1);
                }
            }
            return null;
        }

        public int getFieldsCount(){
            return meta.fields.length;
        }

        public FieldInfo getField(int fieldIndex){
            return meta.fields[fieldIndex];
        }

        /**
         * Byte-array stream that exposes its protected read position.
         */
        private static class DataReader extends ByteArrayInputStream {
            final int position(){
                return pos;
            }

            public DataReader(byte[] buf, int offset, int length) {
                super(buf, offset, length);
            }

            void align4(){
                int pos = position();
                long skip = ((pos + 3)&(~3)) - pos;
                skip(skip);
            }

        }

    }

    /**
     * The constructor reads a varint length at start and leaves start on the first payload byte;
     * null data gives length 0.
     */
    static class Blob {
        public int length;
        public byte[] data;
        public int start;

        Blob(byte[] data, int start){
            length = 0;
            if (data != null){
                // 7-bit encoded length prefix
                int shift = 0;
                byte curByte;
                do {
                    curByte = data[start++];
                    length |= (curByte & 0x7F) << shift;
                    shift += 7;
                } while ((curByte&0x80) != 0);
            }
            this.data = data;
            this.start = start;

        }
    }

    /**
     * Construction reads a field count and then each field, and every FieldInfo constructor adds
     * to rowWidth and the column counters here.
     */
    static class TableInfo {
        final FieldInfo [] fields;
        final boolean isCompressed;
        int rowWidth = 0, stringColsCount, childTablesColsCount;
        final Bcfg ds;

        TableInfo(Bcfg ds, RandomAccessFile in, boolean compressed) throws IOException {
            isCompressed = compressed;

            this.ds = ds;

            fields = new FieldInfo[read7Bit(in)];
            for (int i = 0; i < fields.length; ++i){
                fields[i] = new FieldInfo(in, this);
            }
        }
    }

    public static class FieldInfo {
        String name;
        int type, offset, dynOffset;

        public final boolean isPrimary;
        TableInfo innerTableFormat;

        public final static int OUT_T_INT_8 = 0;
        public final static int OUT_T_INT_16 = 1;
        public final static int OUT_T_INT_32 = 2;
        public final static int OUT_T_STR_8 = 3;
        public final static int OUT_T_STR_16 = 4;
        public final static int OUT_T_IMAGE = 5;
        public final static int OUT_T_TABLE_16 = 6;
        public final static int OUT_T_TABLE_32 = 7;
        public final static int OUT_T_INT_24 = 8;
        public final static int OUT_T_UINT_8 = 9;
        public final static int OUT_T_UINT_16 = 10;
        public final static int OUT_T_UINT_24 = 11;
        public final static int OUT_T_UINT_32 = 12;
        public final static int OUT_T_COMPRESSED_TABLE_24 = 13;

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public FieldInfo getInnerField(String name){
            if (innerTableFormat == null)
                return null;
            for (int i = 0; i < innerTableFormat.fields.length; ++i){
                if (innerTableFormat.fields[i].name.equals(name))
                    return innerTableFormat.fields[i];
            }
            return null;
        }

        /**
         * The type varint packs an index flag in bit 0 (rejected), a primary flag in bit 1 and the
         * type code above them; 30 means primary, type 7.
         */
        FieldInfo(RandomAccessFile in, TableInfo ti) throws IOException {
            int len = read7Bit(in);
            byte[] nameBytes = new byte[len];
            in.read(nameBytes);
            // Decodes the name with the platform default charset.
            this.name = new String(nameBytes);
            this.type = read7Bit(in);
            if ((this.type & 1) != 0)
                throw new RuntimeException("indexes are not supported");
            this.isPrimary = ((this.type&2) != 0);
            this.type >>= 2;
            if (type == OUT_T_TABLE_16)
                throw new RuntimeException("table 16 is not supported");
            else if ((type == OUT_T_TABLE_32) || (type == OUT_T_COMPRESSED_TABLE_24)){
                // The nested schema is read inline, before the next field of this table.
                this.innerTableFormat = new TableInfo(ti.ds, in, type == OUT_T_COMPRESSED_TABLE_24);
                this.dynOffset = ti.childTablesColsCount++;
            } else if ((type == OUT_T_STR_8) || (type == OUT_T_STR_16)){
                this.dynOffset = ti.stringColsCount++;
            }

            // The offset is the sum of the widths of earlier fields; Table multiplies it by the
            // record count to find the column.
            this.offset = ti.rowWidth;
            ti.rowWidth += typeWidths[type];
        }

    }

    /**
     * Built on first call and cached; needs parse to have run. The root starts at 0 in both data
     * and text.
     */
    public Table getRoot() throws IOException{
        if (root == null)
            root = new Table(meta, 0, 0, data);
        return root;
    }

}
