/*
 * Turns an XML document into zdb bytes. A StAX reader walks the elements: each <row> becomes a
 * Table row, and each child element becomes a cell typed from its type, value and compress
 * attributes. Table cells recurse into the inner Table that setCellValue returns. After the root's
 * closing tag the Dataset is rendered into a byte array. All the parsing helpers share one reader
 * cursor, and each leaves it just past what it consumed, which is where the next helper expects
 * it.
 */
package com.valrovan.bcfg3;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Main class, serving as command line tool to convert xml to bcfg3 It can also
 * be used to convert an xml stream to byte array from other java programs, i.e.
 * build tools.
 *
 */
public class Encoder {
    /**
     * Takes an input and an output path; any failure prints its message and exits with status 1.
     */
    public static void main(final String[] args) {
        if (args.length < 2) {
            System.out.println("xml to zdb3 (bcfg3) converter");
            System.out.println("usage: java -jar Encoder.jar input.xml output.zdb");
            System.out.println("images should be in the working directory");
            System.exit(1);
        }
        try {
            final FileOutputStream outStream = new FileOutputStream(args[1]);
            // encode closes the input stream itself in its finally block.
            outStream.write(encode(new FileInputStream(args[0])));
            outStream.close();
        } catch (Throwable ex) {
            System.err.println(ex.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * XML to ZDB converter
     *
     * @return ZDB as byte array
     * @throws XMLStreamException
     */
    public static byte[] encode(final InputStream stream) throws XMLStreamException {
        final Dataset dataset = new Dataset();
        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream(256 * 1024);
        XMLStreamReader reader = null;
        try {
            final XMLInputFactory input = XMLInputFactory.newInstance();
            // External entities are not resolved, so only this stream's content is parsed.
            input.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            reader = input.createXMLStreamReader(stream);

            // skip until first opening tag (case of <?xml version="1.0"...)
            next(reader);
            // Skips the XML declaration, comments and whitespace up to the root start element.
            while (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
                next(reader);

            // compile result
            next(reader); // skip <root>

            // parse the table
            parseTable(reader, dataset.dataRoot);

            // finish
            reader.close();
            // Set to null so the finally block does not close the reader twice. A failure while
            // rendering is then reported as a RuntimeException without an XML location.
            reader = null;
            dataset.render(dataStream);

        } catch (Throwable ex) {
            if (reader != null) {
                // A parse error is rethrown with the reader's current location, so the message
                // points into the document.
                throw new XMLStreamException(ex.getLocalizedMessage(), reader.getLocation());
            }
            throw new RuntimeException("cannot parse", ex);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Throwable ex1) {}
            }
            if (stream != null) {
                try { stream.close(); } catch (Throwable ex1) {}
            }
        }
        return dataStream.toByteArray();
    }

    public static void validate(final String inFileName, final String outFileName) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFileName);
            out.write(Encoder.encode(new FileInputStream(inFileName)));
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ex1) {}
            }
        }
    }

    static void next(final XMLStreamReader reader) throws XMLStreamException {
        reader.next();
    }

    /**
     * This method will create recursively each table not forgetting images
     *
     * @param r the reader to parse stream with
     * @param t the table where info from <fields> will be stored
     * @throws Throwable
     */
    private static void parseTable(final XMLStreamReader r, final Table t) throws Throwable {
        // Starts just inside the enclosing element and returns after consuming that element's
        // closing tag. Text between rows is skipped, and any child element other than <row>
        // aborts.
        do { // iterate over tags
            if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
                if (!r.getLocalName().equals("row")) {
                    error("expected <row>");
                }
                next(r); // skip <row> passing inside it
                t.beginRow();
                do { // iterate over fields
                    if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
                        // A table-typed field returns an inner table whose recursive parse
                        // consumes the field's own closing tag. Any other field must close right
                        // after its start tag.
                        final Table inner = parseField(r, t);
                        if (inner != null) {
                            parseTable(r, inner);
                        } else {
                            if (!matchCloseTag(r)) {
                                error("field not closed");
                            }
                        }
                    }
                } while (!matchCloseTag(r)); // pass closing tag of <row>
                t.endRow();
            } else if (r.getEventType() != XMLStreamConstants.END_ELEMENT) {
                next(r);
            }
        } while (!matchCloseTag(r)); // pass closing tag of <fields>
    }

    /**
     * An element without a value becomes a table, compressed only when compress is exactly "true".
     * An element with a value defaults to string. Errors are raised for type "table" with a value,
     * for an unknown type, and for a non-table type without a value. The cell is marked primary
     * when index is "primary".
     */
    private static Table parseField(final XMLStreamReader r, final Table t) throws Exception {
        final String name = r.getLocalName();
        final String strType = getAttributeValue(r, "type");
        final String strValue = getAttributeValue(r, "value");
        final String strMark = getAttributeValue(r, "index");
        int type = 0;
        if (strValue == null) {
            if (strType == null || strType.equals("table")) {
                final String strCompress = getAttributeValue(r, "compress");
                if (strCompress != null && strCompress.equals("true")) {
                    type = FieldInfo.T_COMPRESSED_TABLE;
                } else {
                    type = FieldInfo.T_TABLE;
                }
            } else {
                error("no value while type is not a table");
            }
        } else {
            if (strType == null || strType.equals("string")) {
                type = FieldInfo.T_STR;
            } else if (strType.equals("int")) {
                type = FieldInfo.T_INT;
            } else if (strType.equals("uint")) {
                type = FieldInfo.T_UINT;
            } else if (strType.equals("image")) {
                type = FieldInfo.T_IMAGE;
            } else if (strType.equals("table")) {
                error("value in 'table' element");
            } else {
                error("unknown type:" + strType);
            }
        }
        final Table inner = t.setCellValue(name, strValue, type, (strMark != null && strMark.equals("primary")));
        // Leaves the reader just past the start tag: at a nested row, at text, or at the field's
        // closing tag.
        next(r);// skip row end or table start or field end
        return inner;
    }

    /**
     * Linear scan by local name that returns null when the attribute is absent.
     */
    private static String getAttributeValue(final XMLStreamReader r, final String key) {
        final int noOfAttrs = r.getAttributeCount();
        for (int i = 0; i < noOfAttrs; i++) {
            if (r.getAttributeLocalName(i).equals(key)) {
                return r.getAttributeValue(i);
            }
        }// for
        return null;
    }

    /**
     * Skips text and other events up to an element boundary. At a start tag it returns false
     * without consuming it; at an end tag it consumes the tag and returns true. Running out of
     * events raises "unexpected eof".
     */
    private static boolean matchCloseTag(final XMLStreamReader r) throws Exception {
        while (r.getEventType() != XMLStreamConstants.END_ELEMENT) {
            if (r.getEventType() == XMLStreamConstants.START_ELEMENT) {
                return false;
            }
            if (!r.hasNext()) {
                error("unexpected eof");
            }
            next(r);
        }// while
        next(r); // pass closing tag
        return true;
    }

    private static void error(final String message) {
        throw new RuntimeException(message);
    }
}
