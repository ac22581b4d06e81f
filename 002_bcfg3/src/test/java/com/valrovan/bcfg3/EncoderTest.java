/*
 * Checks the XML Encoder by parsing its .zdb output with the Bcfg reader. The tests cover typed
 * and untyped values, entity decoding, non-ASCII field names, nested and compressed child tables,
 * and empty child tables written in different forms. The last test runs each command-line tool in
 * a child JVM on inputs that must fail and expects exit status 1.
 */
package com.valrovan.bcfg3;

import static com.valrovan.bcfg3.Zdb.inner;
import static com.valrovan.bcfg3.Zdb.num;
import static com.valrovan.bcfg3.Zdb.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodesXmlToZdb() throws Exception {
        // Whitespace text between elements and the XML declaration must be ignored. Fields are
        // declared by the first row that uses them, and the second row omits big and kids.
        Bcfg.Table root = Zdb.read(Zdb.encode("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n"
                + " <row><id type=\"int\" value=\"-70000\" index=\"primary\"/><big type=\"uint\" value=\"4000000000\"/>"
                + "  <name value=\"first &amp; &lt;one&gt;\"/><café type=\"int\" value=\"7\"/>"
                + "  <kids><row><k type=\"int\" value=\"11\"/></row><row><k type=\"int\" value=\"12\"/></row></kids>"
                + "  <packed compress=\"true\"><row><p value=\"deflated\"/></row></packed></row>\n"
                + " <row><id type=\"int\" value=\"2\"/><name value=\"second\"/></row>\n"
                + "</root>"));

        assertEquals(2, root.getRecordsCount());
        assertTrue(Zdb.field(root, "id").isPrimary);
        assertFalse(Zdb.field(root, "name").isPrimary);
        assertEquals(-70000, num(root, 0, "id"));
        assertEquals("4000000000", str(root, 0, "big"));
        assertEquals("first & <one>", str(root, 0, "name"));
        assertEquals(2, num(root, 1, "id"));
        // An unset uint field reads back as the text 0.
        assertEquals("0", str(root, 1, "big"));
        assertEquals("second", str(root, 1, "name"));

        Bcfg.Table kids = inner(root, 0, "kids");
        assertEquals(2, kids.getRecordsCount());
        assertEquals(12, num(kids, 1, "k"));
        // compress="true" on a child table gives it the compressed-table type instead of the plain
        // nested one.
        assertEquals(Bcfg.FieldInfo.OUT_T_COMPRESSED_TABLE_24, Zdb.field(root, "packed").getType());
        assertEquals("deflated", str(inner(root, 0, "packed"), 0, "p"));
        // Row 1 never writes kids, yet reading the field gives an empty table.
        assertEquals(0, inner(root, 1, "kids").getRecordsCount());
    }

    @Test(timeout = 10000)
    public void emptyChildTablesLeaveTheRestInPlace() throws Exception {
        // Empty child tables appear as an open and close pair, as a self-closing tag, and
        // compressed or plain. The field t after them must still hold each row's own value, which
        // it would not if an empty table shifted the data that follows.
        Bcfg.Table root = Zdb.read(Zdb.encode("<root>"
                + "<row><a><row><b><row><x type=\"int\" value=\"1\"/></row></b><s value=\"one\"/></row></a>"
                + "<c compress=\"true\"><row><y value=\"c1\"/></row></c><e compress=\"true\"></e><t value=\"after1\"/></row>"
                + "<row><a></a><c compress=\"true\"></c><e compress=\"true\"></e><t value=\"after2\"/></row>"
                + "<row><a><row><s value=\"three\"/></row></a>"
                + "<c compress=\"true\"><row><y value=\"c3\"/></row></c><e compress=\"true\"/><t value=\"after3\"/></row>"
                + "</root>"));

        assertEquals(3, root.getRecordsCount());
        String[] after = {"after1", "after2", "after3"};
        for (int r = 0; r < 3; r++) {
            assertEquals(after[r], str(root, r, "t"));
            assertEquals(0, inner(root, r, "e").getRecordsCount());
        }
        Bcfg.Table a0 = inner(root, 0, "a");
        assertEquals("one", str(a0, 0, "s"));
        assertEquals(1, num(inner(a0, 0, "b"), 0, "x"));
        assertEquals(0, inner(root, 1, "a").getRecordsCount());
        Bcfg.Table a2 = inner(root, 2, "a");
        assertEquals("three", str(a2, 0, "s"));
        // The field b exists only through row 0 of a, so in a2 it reads as an empty table.
        assertEquals(0, inner(a2, 0, "b").getRecordsCount());
        assertEquals("c1", str(inner(root, 0, "c"), 0, "y"));
        assertEquals(0, inner(root, 1, "c").getRecordsCount());
        assertEquals("c3", str(inner(root, 2, "c"), 0, "y"));

        // A compressed empty table as the very last field of the last row checks the end of the
        // file.
        Bcfg.Table last = Zdb.read(Zdb.encode("<root><row><n type=\"int\" value=\"1\"/><a compress=\"true\"></a></row></root>"));
        assertEquals(1, num(last, 0, "n"));
        assertEquals(0, inner(last, 0, "a").getRecordsCount());
    }

    @Test
    public void commandsExitWithFailureWhenConversionFails() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "p.png").toPath(), Zdb.png(1, 1));
        Files.write(new File(dir, "img.zdb").toPath(), Zdb.encode("<root><row><pic type=\"image\" value=\"" + new File(dir, "p.png") + "\"/></row></root>"));
        // Each run's working directory is the temporary folder, so a directory named i0.jpg is in
        // the way when the decoder writes its first image.
        new File(dir, "i0.jpg").mkdir(); // the Decoder cannot write its first image
        // Every run gets a missing input except the second Decoder run, whose input is valid but
        // whose image cannot be written.
        String[][] runs = {{"Encoder", "missing.xml", "out.zdb"}, {"Decoder", "missing.zdb", "out.xml"},
                {"Decoder", "img.zdb", "out.xml"}, {"CfgConverter", "missing.cfg", "out.zdb", "s"}};
        for (String[] run : runs) {
            // Running the tool in a separate JVM with the test classpath lets the test read its
            // exit status.
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), "com.valrovan.bcfg3." + run[0]);
            for (int i = 1; i < run.length; i++)
                pb.command().add(run[i]);
            // Output and errors both go to a log file, so the child cannot block on a full pipe.
            Process p = pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
            assertEquals(String.join(" ", run), 1, p.waitFor());
        }
    }
}
