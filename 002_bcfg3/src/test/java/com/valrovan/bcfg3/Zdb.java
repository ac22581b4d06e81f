/*
 * Helpers shared by the tests that turn a Dataset, an XML string or raw bytes into a parsed
 * Bcfg.Table. Bytes are written to a temporary file that is deleted on JVM exit, then parsed
 * through a RandomAccessFile. Further helpers make blank PNGs, copy blob contents and fetch cells
 * by field name.
 */
package com.valrovan.bcfg3;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Test helper: hands rendered .zdb bytes to the reader of 001_bcfg3. */
final class Zdb {
    private Zdb() {}

    static File write(byte[] zdb) throws IOException {
        File f = File.createTempFile("bcfg3", ".zdb");
        f.deleteOnExit();
        Files.write(f.toPath(), zdb);
        return f;
    }

    static Bcfg.Table read(File zdb) throws IOException {
        Bcfg ds = new Bcfg();
        // The parsed root table comes from the same Bcfg instance after parse returns.
        ds.parse(new RandomAccessFile(zdb, "r"));
        return ds.getRoot();
    }

    static Bcfg.Table read(byte[] zdb) throws IOException {
        return read(write(zdb));
    }

    static byte[] render(Dataset dataset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dataset.render(out);
        return out.toByteArray();
    }

    static Bcfg.Table read(Dataset dataset) throws IOException {
        return read(render(dataset));
    }

    static byte[] encode(String xml) throws Exception {
        return Encoder.encode(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The image is a blank RGB picture of the given size, encoded as PNG by ImageIO.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static byte[] bytes(Bcfg.Blob blob) {
        // A Blob is a window of length bytes starting at start inside data, so only that range is
        // copied out.
        return Arrays.copyOfRange(blob.data, blob.start, blob.start + blob.length);
    }

    /**
     * Fields are found by a linear scan over the table's field list, comparing names exactly.
     */
    static Bcfg.FieldInfo field(Bcfg.Table table, String name) {
        for (int i = 0; i < table.getFieldsCount(); i++)
            if (table.getField(i).getName().equals(name))
                return table.getField(i);
        // An unknown name fails the test with that name instead of letting a null field reach the
        // getters.
        throw new AssertionError("no field " + name);
    }

    static String str(Bcfg.Table table, int row, String name) {
        return table.getFieldAsStr(row, field(table, name));
    }

    static int num(Bcfg.Table table, int row, String name) {
        return table.getFieldAsInt(row, field(table, name));
    }

    static Bcfg.Table inner(Bcfg.Table table, int row, String name) {
        return table.getFieldAsTable(row, field(table, name));
    }
}
