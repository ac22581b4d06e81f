/*
 * Checks the command-line cfg converter end to end: a semicolon-separated text table with a header
 * row and a path to a PNG file is written to a temporary folder. CfgConverter.main turns it into a
 * .zdb file, which the Bcfg reader then loads so each cell can be checked by field name.
 */
package com.valrovan.bcfg3;

import static com.valrovan.bcfg3.Zdb.num;
import static com.valrovan.bcfg3.Zdb.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CfgConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsCfgTableToZdb() throws Exception {
        byte[] image = Zdb.png(2, 2);
        File icon = tmp.newFile("icon.png");
        Files.write(icon.toPath(), image);
        File cfg = tmp.newFile("menu.cfg");
        // The icon cell holds a file path whose bytes are stored as a blob. The caret in New^Game
        // reads back as a line break, the note's escapes give a, A, a tab and b, and the trailing
        // escaped semicolon adds nothing to the value.
        Files.write(cfg.toPath(), ("id;title;icon;note\n"
                + "1;New^Game;" + icon + ";a\\x41\\tb\\;\n"
                + "-2;Quit\n").getBytes(StandardCharsets.US_ASCII));
        File zdb = new File(tmp.getRoot(), "menu.zdb");

        CfgConverter.main(new String[] {cfg.getPath(), zdb.getPath(), "is#"});

        Bcfg.Table root = Zdb.read(zdb);
        assertEquals(2, root.getRecordsCount());
        assertEquals(1, num(root, 0, "id"));
        assertEquals(-2, num(root, 1, "id"));
        assertEquals("New\nGame", str(root, 0, "title"));
        assertEquals("Quit", str(root, 1, "title"));
        assertEquals("aA\tb", str(root, 0, "note"));
        // Columns missing from a short line read back as an empty string, and in the icon column
        // as a null blob.
        assertEquals("", str(root, 1, "note"));
        assertArrayEquals(image, Zdb.bytes(root.getFieldAsBlob(0, Zdb.field(root, "icon"))));
        assertNull(root.getFieldAsBlob(1, Zdb.field(root, "icon")));
    }
}
