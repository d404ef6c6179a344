/*
 * Converts the selected PDF pages into an ESC/P bit-image byte stream written to a file. Each page
 * is rendered 24 pixel rows at a time into one reused bitmap. packColumns turns each band into
 * three bytes per column and reports how many columns carry ink, and write sends only the inked
 * bands while counting line feeds for the blank ones. Paper type chooses the page height and
 * whether a page-length command is sent; each page ends with a form feed and the stream ends with
 * a reset.
 */
package io.localprint.hp1020;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class EpsonRaster {
    private static final int WIDTH = 1440;
    private static final int HEIGHT = 2040;
    private static final int MARGIN = 18;
    private static final int BIT_IMAGE_MODE = 39;
    private static final int BAND = 24;
    private static final int ESC = 0x1b;

    static void write(File pdf, File output, PrintOptions options,
                              PrintPages pages) throws IOException {
        try (ParcelFileDescriptor descriptor =
                     ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor.dup());
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
            int[] selected = pages.resolve(renderer.getPageCount());
            // ESC @ initialises the printer; ESC C NUL 11 sets an 11 in page for tractor paper;
            // ESC 3 24 makes each line feed advance one 24-dot band (24/180 in).
            out.write(new byte[]{ESC, '@'});
            boolean continuous = options.paper.equals(PrintOptions.CONTINUOUS);
            if (continuous) out.write(new byte[]{ESC, 'C', 0, 11});
            out.write(new byte[]{ESC, '3', BAND});
            // Continuous paper uses 1944 rows, which is 81 bands or 10.8 in at 24/180 in per band
            // and fits the 11 in page; other paper uses 2040 rows, which is 85 bands.
            int height = continuous
                    ? 1944
                    : HEIGHT;
            Bitmap band = Bitmap.createBitmap(WIDTH, BAND, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[WIDTH * BAND];
            byte[] columns = new byte[WIDTH * 3];
            try {
                for (int pageIndex : selected) {
                    try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                        Matrix base = PrintOptions.pageTransform(page.getWidth(),
                                page.getHeight(), WIDTH, height, MARGIN, options.landscape);
                        Matrix matrix = new Matrix();
                        int silentLines = 0;
                        for (int y = 0; y < height; y += BAND) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                            // The bitmap is reused for every band, and a transparent pixel would
                            // read as gray 0 in packColumns and print black, so each band starts
                            // as white.
                            band.eraseColor(Color.WHITE);
                            matrix.set(base);
                            // Shifting the page up by y brings rows y to y+23 of the transformed
                            // page into the 24-row bitmap.
                            matrix.postTranslate(0, -y);
                            page.render(band, null, matrix,
                                    PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            band.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, BAND);
                            int used = packColumns(pixels, columns);
                            if (used > 0) {
                                // Every earlier band, inked or blank, left one pending line feed,
                                // so the head moves down exactly to this band; no feeds follow the
                                // last inked band, and the form feed ejects the page.
                                for (; silentLines > 0; silentLines--) out.write('\n');
                                // The column count is sent as two bytes, low byte first: 1440
                                // columns become 0xA0 and then 0x05.
                                out.write(new byte[]{
                                        ESC, '*', BIT_IMAGE_MODE,
                                        (byte) used, (byte) (used >>> 8)});
                                out.write(columns, 0, used * 3);
                                out.write('\r');
                            }
                            silentLines++;
                        }
                        out.write(0x0c);
                    }
                }
                out.write(new byte[]{ESC, '@'});
            } finally {
                band.recycle();
            }
        }
    }

    /**
     * Packs a 1440-by-24 ARGB band into three bytes per column, with the top row of each 8-row
     * group in the high bit, and returns one past the rightmost column that has a dark pixel, or 0
     * for an empty band.
     */
    static int packColumns(int[] pixels, byte[] columns) {
        int used = 0;
        for (int x = 0; x < WIDTH; x++) {
            for (int group = 0; group < 3; group++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int index = (group * 8 + bit) * WIDTH + x;
                    int pixel = pixels[index];
                    // The weights 54, 183 and 19 sum to 256, so the shift yields 0 to 255; pure
                    // red gives 54*255>>>8 = 53, which is below 128 and prints as a dot.
                    int gray = ((pixel >>> 16 & 0xff) * 54 +
                            (pixel >>> 8 & 0xff) * 183 + (pixel & 0xff) * 19) >>> 8;
                    bits = bits << 1 | (gray < 128 ? 1 : 0);
                }
                columns[x * 3 + group] = (byte) bits;
                if (bits != 0) used = x + 1;
            }
        }
        return used;
    }
}
