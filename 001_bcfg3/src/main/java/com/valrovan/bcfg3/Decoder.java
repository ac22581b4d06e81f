/*
 * Parses a ZDB3 file with Bcfg and writes its table tree as indented XML. Each row becomes a row
 * element, and child tables nest recursively. Image cells are written as separate files in the
 * working directory, named from a static counter shared across calls. Other cells become elements
 * with a type label and an escaped value. main takes an optional charset, extractBCFG3toXML prints
 * errors and returns, and validate rethrows them wrapped.
 */
package com.valrovan.bcfg3;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class Decoder {
    /**
     * Needs input and output paths, with an optional charset name that defaults to UTF-8. It exits
     * with status 1 on bad usage or on any failure, after closing the output.
     */
    public static void main(String[] args) {
        if (args.length < 2){
            System.out.println("zdb3 (bcfg3) to xml  converter");
            System.out.println("usage: java -jar Decoder.jar input.zdb output.xml [charset name, refer to http://www.ietf.org/rfc/rfc2278.txt. Default: UTF-8. Useful: ISO-8859-15.]");
            System.out.println("images will be created in the working directory");
            System.exit(1);
        }
        Bcfg ds = new Bcfg();
        PrintWriter out = null;
        try {
            ds.parse(new RandomAccessFile(args[0], "r"));

            String enc = "UTF-8";
            if (args.length > 2)
                enc = args[2];

            out = new PrintWriter(args[1], enc);
            Bcfg.Table root = ds.getRoot();
            out.println("<root> <!-- records:" + root.getRecordsCount() + " -->");
            dumpTable(root, "\t", out);
            out.println("</root>");
            out.close();
        } catch (Throwable t){
            if (out != null)
                out.close();
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Always writes UTF-8; any failure is printed and swallowed, so the caller gets no signal.
     */
    public static void extractBCFG3toXML(String db, String xml) {
        Bcfg ds = new Bcfg();
        try {
            ds.parse(new RandomAccessFile(db, "r"));

            String enc = "UTF-8";

            PrintWriter out = new PrintWriter(xml, enc);
            Bcfg.Table root = ds.getRoot();
            out.println("<root> <!-- records:" + root.getRecordsCount() + " -->");
            dumpTable(root, "\t", out);
            out.println("</root>");
            out.close();
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Failures propagate as an Exception wrapping the cause, and the output is closed in finally
     * either way.
     */
    public static void validate(String db, String xml) throws Exception {
        Bcfg ds = new Bcfg();
        PrintWriter out = null;
        try {
            ds.parse(new RandomAccessFile(db, "r"));

            String enc = "UTF-8";

            out = new PrintWriter(xml, enc);
            Bcfg.Table root = ds.getRoot();
            out.println("<root> <!-- records:" + root.getRecordsCount() + " -->");
            dumpTable(root, "\t", out);
            out.println("</root>");

        } catch (Throwable t){
            throw new Exception(t);

        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Static image counter that keeps counting across tables and calls, giving i0.jpg, i1.jpg and
     * so on in one JVM run; the extension is fixed whatever the bytes are.
     */
    static int img = 0;
    /**
     * Recursive dump; each nesting level adds two tabs to the indent for child rows.
     */
    private static void dumpTable(Bcfg.Table table, String indent, PrintWriter out) {
        int records = table.getRecordsCount();
        for (int r = 0; r < records; ++r){
            out.println(indent + "<row> <!-- # " + r + " -->");
            for (int c = 0, fieldsCount = table.getFieldsCount(); c < fieldsCount; ++c){
                Bcfg.FieldInfo field = table.getField(c);
                if ((field.getType() == Bcfg.FieldInfo.OUT_T_TABLE_32) ||
                    (field.getType() == Bcfg.FieldInfo.OUT_T_TABLE_16) ||
                    (field.getType() == Bcfg.FieldInfo.OUT_T_COMPRESSED_TABLE_24)){
                    Bcfg.Table inner = table.getFieldAsTable(r, field);
                    out.println(indent + "\t<" + field.getName() + checkPrimary(field) + checkCompressed(field) + "> <!-- records:" + inner.getRecordsCount() + " -->");
                    dumpTable(inner, indent + "\t\t", out);
                    out.println(indent + "\t</" + field.getName() + ">");
                }
                else if (field.getType() == Bcfg.FieldInfo.OUT_T_IMAGE){
                    Bcfg.Blob blob = table.getFieldAsBlob(r, field);
                    // An empty value attribute marks a cell that holds no image.
                    String fname = "";
                    if (blob != null)
                        fname = "i" + (img++) + ".jpg";

                    if (blob != null)
                        writeFile(fname, blob);

                    out.println(indent + "\t<" + field.getName() + " type=\"image\" value=\"" + fname + "\"" + checkPrimary(field) + " />");
                }
                else
                    out.println(indent + "\t<" + field.getName() + " type=\"" + Bcfg.typeNames[field.getType()] + "\" value=\"" + encodeXml(table.getFieldAsStr(r, field)) + "\"" + checkPrimary(field) + " />");
            }
            out.println(indent + "</row>");
        }
    }

    /**
     * Escapes the four XML specials and turns control chars into numeric references, so a tab
     * becomes &#9;.
     */
    private static String encodeXml(String in){
        StringBuilder res = new StringBuilder(in.length());
        for (int i = 0, l = in.length(); i < l; ++i){
            char cc = in.charAt(i);
            if (cc == '&')
                res.append("&amp;");
            else if (cc == '<')
                res.append("&lt;");
            else if (cc == '>')
                res.append("&gt;");
            else if (cc == '"')
                res.append("&quot;");
            else if (cc >= 0 && cc < 32)
                res.append("&#").append((int)cc).append(';');
            else
                res.append(cc);
        }
        return res.toString();
    }

    private static String checkPrimary(Bcfg.FieldInfo field) {
        return field.isPrimary? " index=\"primary\"" : "";
    }

    private static String checkCompressed(Bcfg.FieldInfo field) {
        return field.getType() == Bcfg.FieldInfo.OUT_T_COMPRESSED_TABLE_24? " compress=\"true\"" : "";
    }

    /**
     * Writes only the blob payload after its length prefix; any failure is rethrown unchecked,
     * which ends the dump.
     */
    private static void writeFile(String fname, Bcfg.Blob blob) {
        try {
            FileOutputStream fout = new FileOutputStream(fname);
            fout.write(blob.data, blob.start, blob.length);
            fout.close();
        } catch (Throwable e){
            throw new RuntimeException(e);
        }
    }
}
