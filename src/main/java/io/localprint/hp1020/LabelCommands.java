/*
 * Converts a stream of raw PBM label bitmaps into TSPL or ZPL commands, one label per image. Each
 * image header must match the size implied by the label dimensions; the bitmap is then copied in
 * bands of up to 128 rows, each wrapped in a BITMAP or ^GFB command, and the label ends with a
 * print command.
 */
package io.localprint.hp1020;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class LabelCommands {
    private static final int BAND_ROWS = 128;

    static void write(DataInputStream source, OutputStream output, int labelWidth,
                      int labelHeight, int dotsPerMm, boolean tspl) throws IOException {
        int widthDots = labelWidth * dotsPerMm;
        int heightDots = labelHeight * dotsPerMm;
        // Rows are padded to whole bytes: 25 mm at 12 dots/mm is 300 dots, giving 38 bytes per row
        // and a header width of 304.
        int bytesPerRow = (widthDots + 7) / 8;
        byte[] header = ("P4\n" + (bytesPerRow * 8) + " " + heightDots + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        byte[] band = new byte[bytesPerRow * BAND_ROWS];
        // Input ending between labels stops the loop; a header of any other size is rejected
        // before anything is written for that label.
        for (int next = source.read(); next != -1; next = source.read()) {
            if (next != header[0]) throw new IOException("标签位图格式错误");
            for (int i = 1; i < header.length; i++) {
                if (source.readUnsignedByte() != (header[i] & 0xff))
                    throw new IOException("标签位图尺寸错误");
            }
            if (tspl) ascii(output, "SIZE " + labelWidth + " mm," + labelHeight + " mm\r\n" +
                    "REFERENCE 0,0\r\nDIRECTION 0\r\nCLS\r\n");
            else ascii(output, "^XA^PON^LH0,0^LT0^LS0^PW" + widthDots + "^LL" + heightDots);
            for (int y = 0; y < heightDots; y += BAND_ROWS) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // A 60 mm label at 8 dots/mm has 480 rows, sent as bands of 128, 128, 128 and 96.
                int rows = Math.min(BAND_ROWS, heightDots - y), length = bytesPerRow * rows;
                source.readFully(band, 0, length);
                if (tspl) {
                    // Only TSPL inverts every bit; ZPL gets the PBM bytes unchanged.
                    for (int i = 0; i < length; i++) band[i] = (byte) ~band[i];
                    ascii(output, "BITMAP 0," + y + "," + bytesPerRow + "," + rows + ",0,");
                } else ascii(output, "^FO0," + y + "^GFB," + length + "," + length +
                        "," + bytesPerRow + ",");
                output.write(band, 0, length);
                ascii(output, tspl ? "\r\n" : "^FS");
            }
            ascii(output, tspl ? "PRINT 1,1\r\n" : "^PQ1^XZ\r\n");
        }
    }

    private static void ascii(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
