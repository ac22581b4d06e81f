/*
 * Exercises the in-code Dataset builder, whose tables are filled row by row between beginRow and
 * endRow through typed setCellValue calls. A rendered dataset is parsed back with the Bcfg reader
 * to check ints, uints, strings, nested and compressed tables, blobs and images. The tests also
 * cover the errors raised for bad cells, tables and texts long enough to need the wider header,
 * and non-ASCII text. Image sources that fail to load must become empty cells, and a file read for
 * an image must be closed by the time its cell is set.
 */
package com.valrovan.bcfg3;

import static com.valrovan.bcfg3.Zdb.inner;
import static com.valrovan.bcfg3.Zdb.num;
import static com.valrovan.bcfg3.Zdb.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatasetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsTablesInCodeAndReadsThemBack() throws Exception {
        byte[] image = Zdb.png(4, 3);
        Dataset ds = new Dataset();
        Table t = ds.dataRoot;
        // Row 0 fills every field, while row 1 sets only n, so the other fields of row 1 must read
        // back as their empty defaults.
        t.beginRow();
        // The final true marks name as the primary field, which the isPrimary assertion below
        // depends on.
        t.setCellValue("name", "alpha", FieldInfo.T_STR, true);
        t.setCellValue("n", 100000, false);
        // 0xFFFFFFFFL is the largest unsigned 32-bit value and does not fit an int, so it is
        // passed as a long and read back as the text 4294967295.
        t.setUintCellValue("u", 0xFFFFFFFFL, false);
        // For table types the value must be null, and the call returns the nested Table, which is
        // filled with its own beginRow and endRow.
        Table kids = t.setCellValue("kids", null, FieldInfo.T_TABLE, false);
        kids.beginRow();
        kids.setCellValue("k", "plain", FieldInfo.T_PLAIN_STR, false);
        kids.setCellValue("v", -1, false);
        kids.endRow();
        Table zipped = t.setCellValue("zipped", null, FieldInfo.T_COMPRESSED_TABLE, false);
        zipped.beginRow();
        // A blob can come from an InputStream, which is read when the cell is set, or from a byte
        // array as for pic below.
        zipped.setCellValue("img", new ByteArrayInputStream(image));
        zipped.endRow();
        t.setCellValue("pic", image);
        t.endRow();
        t.beginRow();
        // -129 lies just below the signed-byte range, next to 100000 in row 0.
        t.setCellValue("n", -129, false);
        t.endRow();

        Bcfg.Table root = Zdb.read(ds);
        assertEquals(2, root.getRecordsCount());
        assertEquals("alpha", str(root, 0, "name"));
        assertTrue(Zdb.field(root, "name").isPrimary);
        assertEquals(100000, num(root, 0, "n"));
        assertEquals(-129, num(root, 1, "n"));
        assertEquals("4294967295", str(root, 0, "u"));
        assertEquals("", str(root, 1, "name"));
        Bcfg.FieldInfo kidsField = Zdb.field(root, "kids");
        Bcfg.Table k0 = root.getFieldAsTable(0, kidsField);
        assertEquals("plain", k0.getFieldAsStr(0, kidsField.getInnerField("k")));
        assertEquals(-1, k0.getFieldAsInt(0, kidsField.getInnerField("v")));
        // getInnerField gives null for a name the nested table never defined.
        assertNull(kidsField.getInnerField("none"));
        // A table field left unset in a row reads back as a table with zero records, not as null.
        assertEquals(0, inner(root, 1, "kids").getRecordsCount());
        Bcfg.Table z0 = inner(root, 0, "zipped");
        assertArrayEquals(image, Zdb.bytes(z0.getFieldAsBlob(0, Zdb.field(z0, "img"))));
        assertArrayEquals(image, Zdb.bytes(root.getFieldAsBlob(0, Zdb.field(root, "pic"))));
        assertNull(root.getFieldAsBlob(1, Zdb.field(root, "pic")));
    }

    @Test
    public void rejectsTypeClashDuplicateCellAndValuesOutOfRange() {
        Table t = new Dataset().dataRoot;
        t.beginRow();
        t.setCellValue("a", 1, false);
        // Each expected text is a fragment of the RuntimeException message, so the spellings must
        // match the messages exactly.
        String[] expected = {"incompatible types", "field duplication a", "exceedes uint field size",
                "should be null for fields of type T_TABLE"};
        for (int i = 0; i < expected.length; i++) {
            // A call that does not throw reaches fail, whose AssertionError is not a
            // RuntimeException and so escapes the catch. Case 0 sets the int field a again as a
            // string, case 1 repeats a in the same row, case 2 gives -1 to a uint, and case 3
            // gives a non-null value to a table field.
            try {
                switch (i) {
                    case 0: t.setCellValue("a", "x", FieldInfo.T_STR, false); break;
                    case 1: t.setCellValue("a", 2, false); break;
                    case 2: t.setUintCellValue("u", -1, false); break;
                    default: t.setCellValue("t", "x", FieldInfo.T_TABLE, false);
                }
                fail(expected[i]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(expected[i]));
            }
        }
    }

    @Test
    public void longTablesAndTextsUseTheExtendedHeader() throws Exception {
        Dataset ds = new Dataset();
        // 40000 distinct strings push the encoded string data past 0xFFFF bytes, which the
        // assertion after rendering confirms.
        int rows = 40000;
        for (int i = 0; i < rows; i++) {
            ds.dataRoot.beginRow();
            // The product wraps around in int arithmetic, and toHexString prints it unsigned, so
            // each row gets a hex text of up to eight digits.
            ds.dataRoot.setCellValue("s", Integer.toHexString(i * 0x9E3779B1), FieldInfo.T_STR, false);
            ds.dataRoot.endRow();
        }
        Bcfg.Table root = Zdb.read(ds);
        assertTrue(ds.strings.getEncodedSize() > 0xFFFF);
        assertEquals(rows, root.getRecordsCount());
        assertEquals(Integer.toHexString((rows - 1) * 0x9E3779B1), str(root, rows - 1, "s"));
    }

    @Test
    public void textKeepsHighCharactersAndLongNonAsciiValues() throws Exception {
        StringBuilder cyrillic = new StringBuilder();
        // The loop appends the 200 characters from U+0400 up to U+04C7, giving one long non-ASCII
        // value.
        for (char c = '\u0400'; c < '\u04C8'; c++)
            cyrillic.append(c);
        String[] values = {"abc\u2042", "abc\u1F20B", cyrillic.toString(), "next"};
        Dataset ds = new Dataset();
        for (String v : values) {
            ds.dataRoot.beginRow();
            ds.dataRoot.setCellValue("s", v, FieldInfo.T_STR, false);
            ds.dataRoot.endRow();
        }
        Bcfg.Table root = Zdb.read(ds);
        for (int r = 0; r < values.length; r++)
            assertEquals(values[r], str(root, r, "s"));
    }

    @Test
    public void imagesReadBackAsPicturesAndMissingOnesAsNone() throws Exception {
        Dataset ds = new Dataset();
        Table t = ds.dataRoot;
        // Only rows 0 and 4 get real image bytes. Row 1 has no pic, row 2 points to a file that
        // does not exist, and row 3 gives a stream that fails on its first read.
        String[] names = {"bytes", "none", "missing file", "broken stream", "bytes again"};
        for (int r = 0; r < names.length; r++) {
            t.beginRow();
            t.setCellValue("name", names[r], FieldInfo.T_STR, false);
            if (r == 0 || r == 4)
                t.setCellValue("pic", Zdb.png(5, 7));
            else if (r == 2)
                t.setCellValue("pic", new File(tmp.getRoot(), "absent.png").getPath(), FieldInfo.T_IMAGE, false);
            else if (r == 3)
                t.setCellValue("pic", new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("broken stream");
                    }
                });
            t.endRow();
        }
        // The rendered bytes go to a file so the same file can be read here and passed to
        // Decoder.validate below.
        File zdb = Zdb.write(Zdb.render(ds));
        Bcfg.Table root = Zdb.read(zdb);
        Bcfg.FieldInfo pic = Zdb.field(root, "pic");
        for (int r = 0; r < names.length; r++) {
            assertEquals(names[r], str(root, r, "name"));
            Image image = root.getFieldAsImage(r, pic);
            if (r == 0 || r == 4) {
                assertEquals(5, image.getWidth(null));
                assertEquals(7, image.getHeight(null));
            } else {
                // A failed image source leaves both the image and the blob null rather than
                // holding partial bytes.
                assertNull(names[r], image);
                assertNull(names[r], root.getFieldAsBlob(r, pic));
            }
        }
        File xml = new File(tmp.getRoot(), "images.xml");
        Decoder.validate(zdb.getPath(), xml.getPath());
        // Finding the last row's name in the decoded XML shows that decoding runs past the rows
        // whose images failed.
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("value=\"bytes again\""));
    }

    @Test
    public void imageFilesAreClosedOnceRead() throws Exception {
        File pic = tmp.newFile("pic.png");
        Files.write(pic.toPath(), Zdb.png(1, 1));
        // The cast needs a JVM on a Unix-like system, where the bean reports the process's open
        // file descriptor count.
        com.sun.management.UnixOperatingSystemMXBean os =
                (com.sun.management.UnixOperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        Table t = new Dataset().dataRoot;
        t.beginRow();
        t.setCellValue("pic", pic.getPath(), FieldInfo.T_IMAGE, false);
        t.endRow();
        // An equal count after endRow shows the image file was opened and closed while its cell
        // was set.
        assertEquals(open, os.getOpenFileDescriptorCount());
    }
}
