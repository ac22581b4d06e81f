/*
 * Checks the command-line Decoder against the Encoder: XML is encoded to a .zdb file and decoded
 * back to XML plus extracted image files, and the decoded text is searched for expected elements.
 * Re-encoding that XML must reproduce the .zdb file byte for byte. A separate test requires that
 * files cut short raise EOFException.
 */
package com.valrovan.bcfg3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodesToXmlAndImagesThatEncodeBackToTheSameFile() throws Exception {
        byte[] image = Zdb.png(3, 2);
        File pic = tmp.newFile("pic.png");
        Files.write(pic.toPath(), image);
        File zdb = Zdb.write(Zdb.encode("<root>"
                + "<row><id type=\"int\" value=\"300\" index=\"primary\"/><u type=\"uint\" value=\"65536\"/>"
                + "<s value=\"a &amp; &quot;b&quot;&#10;c\"/><pic type=\"image\" value=\"" + pic + "\"/>"
                + "<n><row><v value=\"x\"/></row></n><z compress=\"true\"><row><w type=\"int\" value=\"-1\"/></row></z></row>"
                + "<row><id type=\"int\" value=\"1\"/></row>"
                + "</root>"));
        File xml = new File(tmp.getRoot(), "out.xml");

        Decoder.validate(zdb.getPath(), xml.getPath());

        String decoded = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The decoder writes untyped values with type="string" and adds a record-count comment
        // after each table tag. The second row's id also carries index="primary", and its missing
        // pic prints an empty value.
        for (String line : new String[] {"<root> <!-- records:2 -->",
                "<id type=\"int\" value=\"300\" index=\"primary\" />", "<u type=\"uint\" value=\"65536\" />",
                "<s type=\"string\" value=\"a &amp; &quot;b&quot;&#10;c\" />", "<v type=\"string\" value=\"x\" />",
                "<z compress=\"true\"> <!-- records:1 -->", "<w type=\"int\" value=\"-1\" />",
                "<id type=\"int\" value=\"1\" index=\"primary\" />", "<pic type=\"image\" value=\"\" />"})
            assertTrue(line + " in\n" + decoded, decoded.contains(line));
        // Extracted images are named i followed by digits and .jpg, with a path relative to the
        // working directory. The bytes are the unchanged PNG, whatever the extension says.
        Matcher m = Pattern.compile("<pic type=\"image\" value=\"(i\\d+\\.jpg)\"").matcher(decoded);
        assertTrue(decoded, m.find());
        assertArrayEquals(image, Files.readAllBytes(Paths.get(m.group(1))));

        // Byte-equal output shows that the decoded XML keeps every type, index, compress flag and
        // image needed to rebuild the file.
        assertArrayEquals(Files.readAllBytes(zdb.toPath()), Encoder.encode(new FileInputStream(xml)));
    }

    /**
     * The timeout turns a parser that loops on short input into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void truncatedFileFailsToParse() throws Exception {
        Dataset ds = new Dataset();
        ds.dataRoot.beginRow();
        ds.dataRoot.setCellValue("pic", Zdb.png(1, 1));
        ds.dataRoot.endRow();
        byte[] zdb = Zdb.render(ds);
        // Two cuts are tried, one inside the header and one dropping only the last byte, and each
        // must end in EOFException.
        for (int length : new int[] {6, zdb.length - 1}) {
            try {
                Zdb.read(Arrays.copyOf(zdb, length));
                fail("parsed " + length + " of " + zdb.length + " bytes");
            } catch (EOFException expected) {
            }
        }
    }
}
