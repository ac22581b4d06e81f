/*
 * Converts a csv-like .cfg table into a .zdb file. Each line read by CsvTable becomes one row of
 * the Dataset root table, with field types taken from the third argument, and the rendered bytes
 * are then written to the output file.
 */
package com.valrovan.bcfg3;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Main class serving as a command line utility, that can convert simple .cfg
 * csv-like files into .zdb files.
 *
 */
public class CfgConverter {
    /**
     * Reads the character at position fieldNo of typesStr. Positions past its end and unknown
     * characters both give a string, so with "issiii" field 0 is int, field 1 string and field 6
     * onward string.
     */
    private static int argToType(final String typesStr, final int fieldNo) {
        switch (fieldNo < typesStr.length() ? typesStr.charAt(fieldNo) : 's') {
        case 's':
            return FieldInfo.T_STR;
        case 'i':
            return FieldInfo.T_INT;
        case '#':
            return FieldInfo.T_IMAGE;
        default:
            return FieldInfo.T_STR;
        }
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("usage: Converter inFile.cfg outfile.zdb fieldTypes");
            System.out.println("   where fieldTypes is string, each character encodes type of fields");
            System.out.println("   s-string i-int #-image");
            System.out.println("   all fields not listed in fieldTypes are strings");
            System.out.println("example: Converter mainmenu.cfg mainmenu.zdb issiii");
            System.exit(1);
        }
        try {
            final CsvTable tbl = new CsvTable(args[0]);
            final Dataset data = new Dataset();
            while (tbl.readLine()) {
                data.dataRoot.beginRow();
                for (int i = 0; i < tbl.fields.length; i++) {
                    // A row shorter than the field list is padded with an empty string for each
                    // missing cell.
                    data.dataRoot.setCellValue(tbl.fields[i], (i < tbl.row.length) ? tbl.row[i] : "", argToType(args[2], i), false);
                }
                data.dataRoot.endRow();
            }
            // Rendering goes to memory first, so the output file is created only after rendering
            // succeeds.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            data.render(out);
            final FileOutputStream fout = new FileOutputStream(args[1]);
            fout.write(out.toByteArray());
            fout.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

}
