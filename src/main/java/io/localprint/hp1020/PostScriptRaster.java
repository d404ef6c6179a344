/*
 * Rasterises selected PDF pages at 300 dpi and writes them as a PJL-wrapped PostScript job. write
 * renders each page in 128-row strips and converts each row to 8-bit gray or RGB. It then deflates
 * the bytes and hex-encodes them through HexOutput. writePrologue, startPage and finishPage supply
 * the job header, the per-page image procedure and the page end around that data, and the width
 * and height given to startPage must match the rows written.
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
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** 将 PDF 逐页渲染成位图，并以 PJL 包装的 PostScript 输出。 */
final class PostScriptRaster {
    static final int DPI = 300;
    private static final int BAND = 128;
    private static final byte[] HEX = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    static void write(File input, File output, int model, PrintOptions options,
                      PrintPages pages) throws IOException {
        // Image size is in 300-dpi pixels, while page size is in 72-per-inch PostScript points,
        // used for PageSize and the unit-square scale.
        int width = PrintOptions.pixels(options.paper.getWidthMils(), DPI);
        int height = PrintOptions.pixels(options.paper.getHeightMils(), DPI);
        int pageWidth = PrintOptions.pixels(options.paper.getWidthMils(), 72);
        int pageHeight = PrintOptions.pixels(options.paper.getHeightMils(), 72);
        try (ParcelFileDescriptor document = ParcelFileDescriptor.open(
                    input, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer pdf = new PdfRenderer(document.dup());
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
            int[] selected = pages.resolve(pdf.getPageCount());
            writePrologue(out, selected.length, model, options.duplex, pageWidth, pageHeight);
            Bitmap strip = Bitmap.createBitmap(width, BAND, Bitmap.Config.ARGB_8888);
            try {
                int[] pixels = new int[width];
                byte[] rgb = new byte[width * (options.monochrome ? 1 : 3)];
                int page = 0;
                for (int pageIndex : selected) {
                    try (PdfRenderer.Page source = pdf.openPage(pageIndex)) {
                        startPage(out, ++page, width, height, pageWidth, pageHeight, options.monochrome);
                        HexOutput hex = new HexOutput(out);
                        // The deflater is created explicitly so that finally can end it and
                        // release native memory even when rendering fails; each page gets a fresh
                        // stream so its deflated data ends with that page.
                        Deflater deflater = new Deflater();
                        try {
                            DeflaterOutputStream compressed =
                                    new DeflaterOutputStream(hex, deflater, 8192);
                            Matrix transform = PrintOptions.pageTransform(source.getWidth(),
                                    source.getHeight(), width, height, 48, options.landscape);
                            Matrix bandMatrix = new Matrix();
                            for (int top = 0; top < height; top += BAND) {
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                                // Cleared to white because transparent pixels left untouched by
                                // rendering would read as zero, that is, black.
                                strip.eraseColor(Color.WHITE);
                                bandMatrix.set(transform);
                                // Shifting the page up by top brings rows top to top+127 into the
                                // strip; a 300-row page renders bands at 0, 128 and 256, and only
                                // 44 rows of the last are used.
                                bandMatrix.postTranslate(0f, -top);
                                source.render(strip, null, bandMatrix,
                                        PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                int visibleRows = Math.min(BAND, height - top);
                                for (int y = 0; y < visibleRows; y++) {
                                    strip.getPixels(pixels, 0, width, 0, y, width, 1);
                                    fillRow(pixels, rgb, options.monochrome);
                                    compressed.write(rgb);
                                }
                            }
                            // The compressed tail, then the last partial hex line, then
                            // finishPage's ">" ending the hex data must come in this order.
                            compressed.finish();
                            hex.finish();
                            finishPage(out);
                        } finally {
                            deflater.end();
                        }
                    }
                }
            } finally {
                strip.recycle();
            }
            ascii(out, "%%EOF\n\u001b%-12345X@PJL EOJ\r\n\u001b%-12345X");
        }
    }

    static void writePrologue(OutputStream output, int pages, int model, int duplex,
                              int pageWidth, int pageHeight) throws IOException {
        ascii(output, "\u001b%-12345X@PJL JOB\r\n@PJL ENTER LANGUAGE=POSTSCRIPT\r\n" +
                "%!PS-Adobe-3.0\n%%Pages: " + pages + "\n%%LanguageLevel: 3\n" +
                "%%EndComments\n<< /PageSize [" + pageWidth + " " + pageHeight + "]");
        // Duplex keys are written only for duplex-capable models; others get PageSize alone.
        if (PrintOptions.supportsDuplex(model)) {
            ascii(output, " /Duplex " + (duplex != 1) +
                    " /Tumble " + (duplex == 3));
        }
        ascii(output, " >> setpagedevice\n");
    }

    static void startPage(OutputStream output, int ordinal, int width, int height,
                          int pageWidth, int pageHeight, boolean monochrome) throws IOException {
        // The image fills a unit square scaled to the page, and the negative-height ImageMatrix
        // puts the first data row at the top. readPage reads the hex, deflated samples that follow
        // in the job itself, then closes both filters.
        ascii(output, "%%Page: " + ordinal + " " + ordinal +
                "\ngsave\n" + pageWidth + " " + pageHeight + " scale\n" +
                (monochrome ? "/DeviceGray" : "/DeviceRGB") + " setcolorspace\n" +
                "/readPage {\n  /encoded currentfile /ASCIIHexDecode filter def\n" +
                "  /pixels encoded /FlateDecode filter def\n" +
                "  << /ImageType 1 /Width " + width + " /Height " + height +
                " /BitsPerComponent 8\n     /ImageMatrix [" + width +
                " 0 0 -" + height + " 0 " + height + "]\n     /Decode " +
                (monochrome ? "[0 1]" : "[0 1 0 1 0 1]") +
                " /DataSource pixels >> image\n  pixels closefile encoded flushfile\n" +
                "} bind def\nreadPage\n");
    }

    static void finishPage(OutputStream output) throws IOException {
        ascii(output, ">\ngrestore\nshowpage\n");
    }

    private static void fillRow(int[] pixels, byte[] rgb, boolean monochrome) {
        int cursor = 0;
        for (int pixel : pixels) {
            int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
            // The weights add up to 256, so the shift yields 0–255: white gives 255 × 256 >>> 8 =
            // 255.
            if (monochrome) rgb[cursor++] = (byte) ((red * 54 + green * 183 + blue * 19) >>> 8);
            else {
                rgb[cursor++] = (byte) red;
                rgb[cursor++] = (byte) green;
                rgb[cursor++] = (byte) blue;
            }
        }
    }

    private static void ascii(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Each byte becomes two hex digits, so a 72-character line always fills exactly and is written
     * with its newline.
     */
    static final class HexOutput extends OutputStream {
        private final OutputStream out;
        private final byte[] line = new byte[72 + 1];
        private int position;

        HexOutput(OutputStream out) { this.out = out; line[72] = '\n'; }

        @Override public void write(int value) throws IOException {
            line[position++] = HEX[(value >>> 4) & 15];
            line[position++] = HEX[value & 15];
            if (position == 72) { out.write(line); position = 0; }
        }

        /**
         * Writes the partial line without a newline and resets for the next page.
         */
        void finish() throws IOException {
            out.write(line, 0, position);
            position = 0;
        }
    }
}
