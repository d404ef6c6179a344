/*
 * Turns a PDF stream into a raw printer job and sends it once per copy, over TCP or through
 * BluetoothPrinter. printPdf copies the input into a per-job cache directory and picks an encoder
 * by model: the Epson writer, the ESC/P-R or Gutenprint native encoders, label commands,
 * PostScript, or the laser and tank drivers. The native paths first render pages with PdfRenderer
 * in bands into PBM, PPM or an ESC/P-R byte stream. They then run an executable from the app's
 * native library directory with its streams redirected to files, and check its exit code and
 * output size before job.prn is sent.
 */
package io.localprint.hp1020;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PrintEngine {
    /**
     * Integer model ids passed as the model argument; they choose the encoding branch in printPdf
     * and the driver name and flags in encodeLaserOrTank.
     */
    static final int MODEL_1020 = 0, MODEL_M1136 = 1, MODEL_M1005 = 2, MODEL_TANK519 = 3,
            MODEL_EPSON730 = 4, MODEL_P1606 = 5, MODEL_M277N = 6, MODEL_M277DW = 7,
            MODEL_M775 = 8, MODEL_M555 = 9, MODEL_C3373 = 10, MODEL_DCP7060D = 11,
            MODEL_P228DB = 12, MODEL_P1007 = 13, MODEL_P1108 = 14, MODEL_M126A = 15,
            MODEL_TTP245 = 16, MODEL_ZD888 = 17, MODEL_ZD420 = 18, MODEL_ZD888_300 = 19,
            MODEL_ZD420_300 = 20, MODEL_HL2260 = 21, MODEL_HL2140 = 22, MODEL_MFC7380 = 23,
            MODEL_M7405D = 24, MODEL_L310 = 25;
    /**
     * BAND_HEIGHT is the number of pixel rows rendered per pass in rasterize; MARGIN is handed to
     * PrintOptions.pageTransform only for the foo2 laser drivers.
     */
    static final int BAND_HEIGHT = 128, MARGIN = 96;

    /**
     * PBM is packed 1-bit P4, PPM is 8-bit RGB P6, and the ESC/P-R formats are a page-count byte
     * followed by header-less rows of 3 bytes (colour) or 1 byte (grey) per pixel.
     */
    private enum RasterFormat {PBM, PPM, ESCPR_COLOR, ESCPR_MONO}

    /**
     * The job is encoded once and sent copies times; a non-empty bluetoothDevice overrides
     * printerHost and port, and start runs only after encoding has succeeded, just before the
     * first copy goes out.
     */
    static void printPdf(Context context, InputStream input, String printerHost, int port,
            String bluetoothDevice, int model, int copies, PrintOptions options, PrintPages pages, Runnable start)
            throws Exception {
        if (copies < 1) throw new IllegalArgumentException("打印份数必须至少为 1。");
        // Runs before the cache directory exists, so a failure here leaves no files behind.
        if (!bluetoothDevice.isEmpty()) BluetoothPrinter.pairedDevice(context, bluetoothDevice);
        // A random UUID keeps concurrent jobs from sharing files; mkdir also fails if the name
        // already exists.
        File directory = new File(context.getCacheDir(), "job-" + UUID.randomUUID());
        if (!directory.mkdir()) throw new IOException("无法创建打印缓存。");
        // The raster file keeps the .pbm name even when it holds PPM or ESC/P-R data.
        File raster = new File(directory, "input.pbm"), out = new File(directory, "job.prn"),
                log = new File(directory, "encoder.log"), ppd = new File(directory, "tank519.ppd"),
                pdf = new File(directory, "input.pdf");
        try {
            try (OutputStream sink = new FileOutputStream(pdf)) {
                // The null check sits inside the try, so the empty input.pdf just created is still
                // removed by the finally block.
                if (input == null) throw new IOException("无法打开 PDF。");
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) sink.write(buffer, 0, count);
            }
            // A null profile means the model is not in the Gutenprint catalog; the Epson 730
            // branch is tested first, so it wins even if a profile exists.
            GutenprintCatalog.Profile gutenprint = GutenprintCatalog.get(model);
            if (model == MODEL_EPSON730) {
                EpsonRaster.write(pdf, out, options, pages);
            } else if (gutenprint != null && gutenprint.usesEscpr()) {
                encodeEscpr(context, raster, out, log, pdf, options, pages, gutenprint);
            } else if (gutenprint != null) {
                encodeGutenprint(context, directory, raster, out, log, pdf, options, pages, gutenprint);
            } else if (PrintOptions.isLabelPrinter(model)) {
                int widthMm = PrintOptions.labelWidth(options.paper), heightMm = PrintOptions.labelHeight(options.paper),
                        dotsPerMm = PrintOptions.labelDotsPerMm(model);
                // Width is rounded up to a multiple of 8 for PBM packing, e.g. 57 mm at 12 dots/mm
                // gives 684, and (684 + 7) & ~7 = 688.
                rasterize(pdf, raster, (widthMm * dotsPerMm + 7) & ~7, heightMm * dotsPerMm,
                        PrintOptions.rotateLabel(options.paper, options.landscape), pages,
                        false, 8, 1, RasterFormat.PBM);
                try (DataInputStream bitmap = new DataInputStream(new BufferedInputStream(new FileInputStream(raster)));
                        OutputStream stream = new BufferedOutputStream(new FileOutputStream(out))) {
                    LabelCommands.write(bitmap, stream, widthMm, heightMm, dotsPerMm, model == MODEL_TTP245);
                }
            } else if (PrintOptions.usesPostScript(model)) {
                PostScriptRaster.write(pdf, out, model, options, pages);
            } else {
                encodeLaserOrTank(context, model, directory, raster, out, log, ppd, pdf, options, pages);
            }
            start.run();
            for (int copy = 0; copy < copies; copy++) {
                // Checked between copies so a cancelled job stops before the next transmission.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (bluetoothDevice.isEmpty()) send(printerHost, port, out);
                else BluetoothPrinter.send(context, bluetoothDevice, out);
                Log.i("HpPrintEngine", "Sent RAW job model=" + model + " copy=" + (copy + 1) + "/" + copies
                        + " bytes=" + out.length());
            }
        } finally {
            // Deletion results are ignored; the directory is deleted last because File.delete only
            // removes an empty directory.
            ppd.delete(); pdf.delete(); raster.delete(); out.delete(); log.delete(); directory.delete();
        }
    }

    /**
     * The catalog paper supplies raster size, dpi, media code, quality and input slot, and may
     * override the user's monochrome choice; the raster is streamed to the encoder on stdin.
     */
    private static void encodeEscpr(Context context, File raster, File out, File log, File pdf,
            PrintOptions options, PrintPages pages, GutenprintCatalog.Profile profile) throws Exception {
        GutenprintCatalog.Paper paper = profile.paper(options.paper);
        boolean monochrome = paper.monochrome(options.monochrome);
        rasterize(pdf, raster, paper.rasterWidth, paper.rasterHeight, options.landscape, pages,
                false, 0, 1, monochrome ? RasterFormat.ESCPR_MONO : RasterFormat.ESCPR_COLOR);
        String nativeDirectory = context.getApplicationInfo().nativeLibraryDir;
        String[] command = {new File(nativeDirectory, "libescpr-raw.so").getAbsolutePath(),
                profile.name, Integer.toString(paper.rasterWidth), Integer.toString(paper.rasterHeight),
                Integer.toString(paper.dpi), monochrome ? "MONO" : "COLOR", paper.code, paper.quality,
                "None", paper.inputSlot, "0", "0", "0", "Off"};
        // stdin reads the ESC/P-R raster, stdout becomes the job file and stderr goes to
        // encoder.log.
        runEncoder(new ProcessBuilder(command).redirectInput(raster).redirectOutput(out).redirectError(log), out);
    }

    /**
     * Unpacks the bundled Gutenprint data into the job directory, renders a 300-dpi PPM, and runs
     * libgutenprint-raw.so with STP_DATA_PATH pointing at the unpacked tree, which is removed in
     * finally whether or not encoding succeeds.
     */
    private static void encodeGutenprint(Context context, File directory, File raster, File out, File log,
            File pdf, PrintOptions options, PrintPages pages, GutenprintCatalog.Profile profile) throws Exception {
        File data = new File(directory, "gutenprint");
        try {
            try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("gutenprint-data.zip"))) {
                byte[] buffer = new byte[8192];
                // The trailing separator makes the prefix test reject sibling paths such as a
                // directory named gutenprint2.
                String root = data.getCanonicalPath() + File.separator;
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) continue;
                    File file = new File(data, entry.getName());
                    // Entry names that resolve outside the data directory, for example through
                    // "..", abort the extraction.
                    if (!file.getCanonicalPath().startsWith(root))
                        throw new IOException("Gutenprint 驱动资源路径无效。");
                    File parent = file.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("无法创建 Gutenprint 驱动缓存。");
                    try (OutputStream sink = new FileOutputStream(file)) {
                        int count;
                        while ((count = zip.read(buffer)) != -1) sink.write(buffer, 0, count);
                    }
                }
            }
            // Page size in mils is converted at 300 dpi, matching the PPM the Gutenprint encoder
            // reads.
            rasterize(pdf, raster, PrintOptions.pixels(options.paper.getWidthMils(), 300),
                    PrintOptions.pixels(options.paper.getHeightMils(), 300), options.landscape,
                    pages, false, 0, 1, RasterFormat.PPM);
            String nativeDirectory = context.getApplicationInfo().nativeLibraryDir;
            GutenprintCatalog.Paper paper = profile.paper(options.paper);
            boolean monochrome = paper.monochrome(options.monochrome);
            String[] command = {new File(nativeDirectory, "libgutenprint-raw.so").getAbsolutePath(),
                    profile.driver, paper.code, monochrome ? "BW" : "Color", raster.getAbsolutePath()};
            ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(log);
            builder.environment().put("STP_DATA_PATH", data.getAbsolutePath());
            runEncoder(builder, out);
        } finally {
            deleteDriverData(data);
        }
    }

    /**
     * Depth-first delete: listFiles returns null for a plain file or a missing path, so the
     * recursion stops there, and each directory is emptied before its own delete.
     */
    private static void deleteDriverData(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteDriverData(child);
        file.delete();
    }

    private static void encodeLaserOrTank(Context context, int model, File directory, File raster, File out,
            File log, File ppd, File pdf, PrintOptions options, PrintPages pages) throws Exception {
        // TANK519 and M126A use TankRaster plus a PPD-driven driver; every other model reaching
        // here uses brlaser, foo2xqx or foo2zjs.
        boolean tank = model == MODEL_TANK519 || model == MODEL_M126A;
        boolean brlaser = PrintOptions.usesBrlaser(model);
        // Paper code 9 is treated as A4 and gets the fixed 600-dpi A4 size of 4960 × 7016; other
        // papers are converted at 600 dpi with the width cut to a multiple of 8.
        boolean a4 = options.laserPaperCode() == 9;
        int width = a4 ? 4960 : PrintOptions.pixels(options.paper.getWidthMils(), 600) & ~7;
        int height = a4 ? 7016 : PrintOptions.pixels(options.paper.getHeightMils(), 600);
        // brlaser gets a smaller raster, e.g. A4 becomes (4960 − 134) & ~7 = 4824 wide and 7016 −
        // 200 = 6816 high.
        if (brlaser) {width = (width - 134) & ~7; height -= 200;}
        // The P1007 prints at 1200 × 600, so its raster is twice as wide (9920 for A4) and
        // rasterize stretches the page horizontally by 2.
        int resolution = model == MODEL_P1007 ? 2 : 1, rasterWidth = width * resolution;
        int pageCount = 0;
        if (tank) {
            // The returned page count is checked against the encoder's PAGE: lines after it runs.
            pageCount = TankRaster.write(pdf, raster, options, pages, model == MODEL_M126A);
        } else {
            // For brlaser duplex mode 2, every second page is rotated 180°; brlaser pages get no
            // margin, while foo2 pages get MARGIN.
            rasterize(pdf, raster, rasterWidth, height, options.landscape, pages,
                    brlaser && options.duplex == 2, brlaser ? 0 : MARGIN,
                    resolution, RasterFormat.PBM);
        }
        // M1005 and P1007 use foo2xqx; other non-tank, non-brlaser models fall through to foo2zjs.
        boolean foo2xqx = model == MODEL_M1005 || model == MODEL_P1007;
        String nativeDirectory = context.getApplicationInfo().nativeLibraryDir;
        String driverName = tank ? "libtank519.so" : brlaser ? "libbrlaser.so"
                : foo2xqx ? "libfoo2xqx.so" : "libfoo2zjs.so";
        List<String> command = new ArrayList<>();
        command.add(new File(nativeDirectory, driverName).getAbsolutePath());
        if (tank) {
            // The PPD is copied into the job directory and its path is passed through the PPD
            // environment variable below.
            try (InputStream source = context.getAssets().open(model == MODEL_M126A ? "m126a.ppd" : "tank519.ppd");
                    OutputStream sink = new FileOutputStream(ppd)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = source.read(buffer)) != -1) sink.write(buffer, 0, count);
            }
            // Positional arguments follow the CUPS filter order of job id, user, title, copies and
            // options; the raster path is appended last.
            command.addAll(Arrays.asList("1", "local", "HP", "1", "PageSize=" + TankRaster.paperName(options) + " MediaType=Plain"));
        } else if (brlaser) {
            // Only paper code 1 maps to LETTER; every other paper is sent as A4.
            command.add(options.laserPaperCode() == 1 ? "LETTER" : "A4");
            // duplex 1 means simplex; any other value requests duplex.
            command.add(options.duplex == 1 ? "simplex" : "duplex");
        } else {
            // Paper code, resolution and raster geometry must match what rasterize produced, so -g
            // uses the widened rasterWidth.
            command.addAll(Arrays.asList("-p" + options.laserPaperCode(),
                    resolution == 2 ? "-r1200x600" : "-r600x600",
                    "-g" + rasterWidth + "x" + height));
        }
        if (foo2xqx) command.addAll(Arrays.asList("-m1", "-s7"));
        else if (!tank && !brlaser) {
            // P1606 and P1108 get -z2; the remaining foo2zjs models get -z1.
            command.addAll(Arrays.asList(model == MODEL_P1606 || model == MODEL_P1108 ? "-z2" : "-z1",
                    "-P", "-L0"));
            if (model == MODEL_P1606) command.add("-d" + options.duplex);
            if (model == MODEL_M1136 || model == MODEL_P1108) command.add("-E");
        }
        command.add(raster.getAbsolutePath());
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(log);
        if (tank) {
            builder.environment().put("PPD", ppd.getAbsolutePath());
            // Points the driver's temporary files at the job directory.
            builder.environment().put("TMPDIR", directory.getAbsolutePath());
        }
        runEncoder(builder, out);
        if (tank) {
            // The encoder reports each finished page on stderr; refuse to send a partial job.
            int encoded = 0;
            try (BufferedReader reader = new BufferedReader(new FileReader(log))) {
                // Only lines that start exactly with "PAGE: " are counted.
                for (String line; (line = reader.readLine()) != null; ) if (line.startsWith("PAGE: ")) encoded++;
            }
            Log.i("HpPrintEngine", "HPLIP raster pages=" + pageCount + " encodedPages=" + encoded);
            if (encoded != pageCount) throw new IOException("打印编码器只处理了 " + encoded
                    + " / " + pageCount + " 页，任务未发送。");
        }
    }

    /**
     * Waits up to 180 seconds; a non-zero exit or an empty output file counts as failure, and the
     * finally block kills the process if it is still running after a timeout or an interrupted
     * wait.
     */
    private static void runEncoder(ProcessBuilder builder, File out) throws Exception {
        Process process = builder.start();
        try {
            if (!process.waitFor(180, TimeUnit.SECONDS)) throw new IOException("打印数据编码超时。");
            if (process.exitValue() != 0 || out.length() == 0)
                throw new IOException("打印数据编码失败（退出码 " + process.exitValue() + "）。");
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    /**
     * Writes each selected page as its own PBM/PPM image, concatenated, or as an ESC/P-R stream;
     * ESC/P-R is limited to 1–255 pages because the count is written as a single byte.
     */
    private static void rasterize(File pdf, File raster, int width, int height, boolean landscape,
            PrintPages pages, boolean alternateRotation, int margin, int horizontalScale,
            RasterFormat format) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor.dup());
             OutputStream sink = new BufferedOutputStream(new FileOutputStream(raster), 65536)) {
            // The resolved values are passed straight to openPage, so they must be valid
            // zero-based page indices.
            int[] selected = pages.resolve(renderer.getPageCount());
            boolean escpr = format == RasterFormat.ESCPR_COLOR || format == RasterFormat.ESCPR_MONO;
            if (escpr) {
                if (selected.length == 0 || selected.length > 255)
                    throw new IOException("Epson ESC/P-R 每次可打印 1 至 255 页。");
                sink.write(selected.length);
            }
            boolean colour = format == RasterFormat.PPM || format == RasterFormat.ESCPR_COLOR;
            Bitmap band = Bitmap.createBitmap(width, BAND_HEIGHT, Bitmap.Config.ARGB_8888);
            try {
                int[] pixels = new int[width];
                // For PBM, callers pass widths that are multiples of 8, since width / 8 bytes hold
                // the whole row.
                int packedWidth = colour ? width * 3 : escpr ? width : width / 8;
                byte[] row = new byte[packedWidth];
                // P4 has no maximum-value line; P6 declares 255.
                byte[] fixedHeader = ((colour ? "P6\n" : "P4\n") + width + " " + height + "\n"
                        + (colour ? "255\n" : "")).getBytes(StandardCharsets.US_ASCII);
                for (int offset = 0; offset < selected.length; offset++) {
                    int pageNumber = selected[offset];
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    try (PdfRenderer.Page page = renderer.openPage(pageNumber)) {
                        // In ESC/P-R output each page starts with one zero byte instead of a PNM
                        // header.
                        if (escpr) sink.write(0); else sink.write(fixedHeader);
                        // The layout is computed at the unscaled width and then stretched by
                        // horizontalScale, so the P1007 page is placed as at 600 dpi and widened
                        // to 1200.
                        Matrix base = PrintOptions.pageTransform(page.getWidth(), page.getHeight(),
                                width / horizontalScale, height, margin, landscape);
                        base.postScale(horizontalScale, 1);
                        // Odd offsets (the 2nd, 4th… selected page) are turned about the raster
                        // centre so back sides come out upright.
                        if (alternateRotation && offset % 2 == 1) base.postRotate(180, width / 2f, height / 2f);
                        Matrix bandMatrix = new Matrix();
                        // Render the page in horizontal bands to keep the bitmap small.
                        for (int top = 0; top < height; top += BAND_HEIGHT) {
                            band.eraseColor(Color.WHITE);
                            bandMatrix.set(base);
                            // Shifting up by top makes the band show rows top to top + 127, e.g.
                            // top = 256 for the third band.
                            bandMatrix.postTranslate(0, -top);
                            page.render(band, null, bandMatrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            // The last band may be partial: a height of 7016 is 54 full bands
                            // (6912 rows) plus 104 rows.
                            int rows = Math.min(BAND_HEIGHT, height - top);
                            for (int y = 0; y < rows; y++) {
                                band.getPixels(pixels, 0, width, 0, y, width, 1);
                                if (colour) {
                                    for (int x = 0; x < width; x++) {
                                        int color = pixels[x], out = x * 3;
                                        row[out] = (byte) Color.red(color);
                                        row[out + 1] = (byte) Color.green(color);
                                        row[out + 2] = (byte) Color.blue(color);
                                    }
                                    sink.write(row);
                                } else if (format == RasterFormat.ESCPR_MONO) {
                                    for (int x = 0; x < width; x++) {
                                        int color = pixels[x];
                                        // The weights sum to 256, so the shift yields 0–255 grey;
                                        // they approximate the BT.709 luma coefficients.
                                        row[x] = (byte) ((Color.red(color) * 54 + Color.green(color) * 183
                                                + Color.blue(color) * 19) >> 8);
                                    }
                                    sink.write(row);
                                } else {
                                    for (int byteIndex = 0; byteIndex < packedWidth; byteIndex++) {
                                        int bits = 0;
                                        for (int bit = 0; bit < 8; bit++) {
                                            int color = pixels[byteIndex * 8 + bit];
                                            int luminance = Color.red(color) * 54 + Color.green(color) * 183
                                                    + Color.blue(color) * 19;
                                            // Grey below 128 becomes a 1 (black in PBM), packed
                                            // most significant bit first; white gives 255 × 256 =
                                            // 65280 and so a 0.
                                            bits = (bits << 1) | (luminance < 32768 ? 1 : 0);
                                        }
                                        row[byteIndex] = (byte) bits;
                                    }
                                    sink.write(row);
                                }
                            }
                        }
                    }
                }
            } finally {
                // Frees the band bitmap even when rendering or writing throws.
                band.recycle();
            }
        }
    }

    /**
     * Connects in blocking mode with a 5-second timeout; a null file only tests that the port
     * accepts connections.
     */
    static void send(String host, int port, File file) throws IOException {
        try (SocketChannel channel = SocketChannel.open()) {
            channel.socket().connect(new InetSocketAddress(host, port), 5000);
            if (file == null) return;
            // Non-blocking writes let a stalled printer be detected with the 15-second selector
            // wait instead of blocking forever.
            channel.configureBlocking(false);
            try (Selector selector = Selector.open(); InputStream input = new FileInputStream(file)) {
                channel.register(selector, SelectionKey.OP_WRITE);
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    ByteBuffer data = ByteBuffer.wrap(buffer, 0, count);
                    while (data.hasRemaining()) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // A zero-byte write means the socket send buffer is full, so the loop
                        // waits for the channel to become writable again.
                        if (channel.write(data) == 0) {
                            int ready = selector.select(15000L);
                            // Clearing the selected keys lets the next select report the key
                            // again.
                            selector.selectedKeys().clear();
                            if (ready == 0) {
                                throw new IOException("打印服务器长时间未接收数据。");
                            }
                        }
                    }
                }
            }
            // Half-closing tells the receiving side the job is complete before the channel closes.
            channel.shutdownOutput();
        }
    }
}
