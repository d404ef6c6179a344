/*
 * Renders the selected PDF pages band by band and writes them as one CUPS raster stream: the
 * "RaS3" sync word once, then for each page a fixed-size header from header() followed by height
 * rows of 8-bit RGB. Any paper not matched in paperName or pclPaperSize falls back to their last,
 * A4 branch. Greyscale gives red, green and blue the same value, so the byte layout stays 24-bit
 * RGB in both modes. The thread's interrupt flag is checked between bands so a cancelled job stops
 * early.
 */
package io.localprint.hp1020;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes.MediaSize;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the selected pages as the CUPS raster that HPLIP's hpcups encoder reads: RGB at 600 dpi,
 * for the Smart Tank 519 (colour, or grey when monochrome is asked) and the M126a (grey).
 */
final class TankRaster {
    private static final int DPI = 600;
    /**
     * Rows rendered per bitmap pass; the bitmap holds width × BAND pixels, so memory stays bounded
     * instead of holding a whole page.
     */
    private static final int BAND = 128;
    /**
     * Byte size of each page header; ByteBuffer.allocate zero-fills it, so every field header()
     * does not set is written as zero.
     */
    private static final int HEADER = 1796;

    /** The PPD page size name of the options' paper. */
    static String paperName(PrintOptions options) {
        if (options.paper.equals(MediaSize.ISO_A5)) return "A5";
        if (options.paper.equals(MediaSize.ISO_B5)) return "ISOB5";
        if (options.paper.equals(MediaSize.JIS_B5)) return "B5";
        if (options.paper.equals(MediaSize.NA_LETTER)) return "Letter";
        return "A4";
    }

    /** PCL's paper size number, which the Smart Tank's raster header carries in cupsInteger0. */
    private static int pclPaperSize(PrintOptions options) {
        if (options.paper.equals(MediaSize.ISO_A5)) return 25;
        if (options.paper.equals(MediaSize.ISO_B5)) return 65;
        if (options.paper.equals(MediaSize.JIS_B5)) return 45;
        if (options.paper.equals(MediaSize.NA_LETTER)) return 2;
        return 26;
    }

    /** Returns the number of pages written. */
    static int write(File pdf, File output, PrintOptions options, PrintPages pages,
                     boolean m126a) throws IOException {
        // The imaging box leaves this margin, in points, on each side of the paper. The M126a's
        // PCLm strips are as wide as the page, so its rows must be too.
        int margin = m126a ? 0 : 8;
        int pageWidth = PrintOptions.pixels(options.paper.getWidthMils(), 72);
        int pageHeight = PrintOptions.pixels(options.paper.getHeightMils(), 72);
        // Points become 600 dpi pixels with integer division; for a 595 × 842 point page and the
        // 8-point margin, width is (595 − 16) × 600 / 72 = 4825 and height is 826 × 600 / 72 =
        // 6883.
        int width = (pageWidth - 2 * margin) * DPI / 72;
        int height = (pageHeight - 2 * margin) * DPI / 72;
        boolean grey = m126a || options.monochrome;
        // Built once and written before every page, since all pages share paper, size and mode.
        byte[] header = header(options, m126a, margin, pageWidth, pageHeight, width, height);
        // PdfRenderer closes the descriptor it is given, so it gets a dup while the
        // try-with-resources closes the original separately.
        try (ParcelFileDescriptor descriptor =
                     ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor.dup());
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
            // resolve maps the page selection onto zero-based indices within the real page count;
            // its length is the count returned at the end.
            int[] selected = pages.resolve(renderer.getPageCount());
            out.write("RaS3".getBytes(StandardCharsets.US_ASCII));
            Bitmap band = Bitmap.createBitmap(width, BAND, Bitmap.Config.ARGB_8888);
            try {
                int[] pixels = new int[width];
                byte[] row = new byte[width * 3];
                for (int pageIndex : selected) {
                    try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                        out.write(header);
                        Matrix base = PrintOptions.pageTransform(page.getWidth(), page.getHeight(),
                                width, height, 0, options.landscape);
                        Matrix matrix = new Matrix();
                        // With height 6883 the loop runs 54 bands; the last starts at 6784 and
                        // writes only 99 rows.
                        for (int top = 0; top < height; top += BAND) {
                            // Checked once per band, so cancelling takes effect within a band;
                            // InterruptedIOException is an IOException, so it leaves through
                            // write's throws clause and the finally still recycles the bitmap.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                            // Erasing first keeps areas the page does not paint from carrying the
                            // previous band's pixels.
                            band.eraseColor(Color.WHITE);
                            matrix.set(base);
                            // Shifting the page up by top makes bitmap row 0 show page row top.
                            matrix.postTranslate(0, -top);
                            page.render(band, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            // Rows of the last band that fall past height are rendered but not
                            // written.
                            int rows = Math.min(BAND, height - top);
                            for (int y = 0; y < rows; y++) {
                                band.getPixels(pixels, 0, width, 0, y, width, 1);
                                for (int x = 0; x < width; x++) {
                                    int color = pixels[x], red = Color.red(color),
                                            green = Color.green(color), blue = Color.blue(color);
                                    if (grey) {
                                        // The weights sum to 256, so >> 8 yields a weighted
                                        // average in 0–255; white (255, 255, 255) stays 255.
                                        red = green = blue = (red * 54 + green * 183 + blue * 19) >> 8;
                                    }
                                    row[x * 3] = (byte) red;
                                    row[x * 3 + 1] = (byte) green;
                                    row[x * 3 + 2] = (byte) blue;
                                }
                                out.write(row);
                            }
                        }
                    }
                }
            } finally {
                band.recycle();
            }
            return selected.length;
        }
    }

    /** A CUPS page header (version 2 layout, big-endian as the RaS3 sync word says). */
    private static byte[] header(PrintOptions options, boolean m126a, int margin, int pageWidth,
                                 int pageHeight, int width, int height) {
        ByteBuffer header = ByteBuffer.allocate(HEADER);
        if (m126a) {
            text(header, 128, "Stationery");
            text(header, 192, "1");
        }
        header.putInt(276, DPI).putInt(280, DPI);
        // The imaging box in points; with margin 0 for the M126a it covers the whole page.
        int[] box = {margin, margin, pageWidth - margin, pageHeight - margin};
        for (int i = 0; i < 4; i++) {
            header.putInt(284 + i * 4, box[i]).putFloat(436 + i * 4, box[i]);
        }
        header.putInt(324, m126a ? 19 : 1);
        header.putInt(340, 1);
        header.putInt(352, pageWidth).putInt(356, pageHeight);
        header.putInt(372, width).putInt(376, height);
        header.putInt(384, 8).putInt(388, 24).putInt(392, width * 3);
        // cupsColorSpace 1 is RGB, written chunky (cupsColorOrder 0).
        header.putInt(400, 1);
        if (m126a) header.putInt(408, 3).putInt(416, 2);
        header.putInt(420, 3);
        header.putFloat(428, pageWidth).putFloat(432, pageHeight);
        if (m126a) text(header, 580, "iso_a4_210x297mm");
        else header.putInt(452, pclPaperSize(options));
        text(header, 1732, paperName(options));
        return header.array();
    }

    /**
     * Copies the ASCII bytes with no terminator, relying on the zero-filled buffer to end the
     * string; nothing checks that the value fits before the next field.
     */
    private static void text(ByteBuffer header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i++) header.put(offset + i, bytes[i]);
    }
}
