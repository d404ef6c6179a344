package io.localprint.hp1020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Each printer family, through PrintEngine.printPdf as the app calls it, to a TCP printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintEngineTest {
    @Before
    public void setUp() {
        Host.install();
    }

    private static PrintOptions options(int model, MediaSize paper, int duplex) {
        return new PrintOptions(model, paper, duplex);
    }

    private static PrintOptions a4(int model) {
        return options(model, MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_NONE);
    }

    /** Prints as the app does and returns the one job the printer received. */
    static String print(File pdf, int model, PrintOptions options, PrintPages pages) throws Exception {
        try (Host.Printer printer = new Host.Printer(); InputStream in = new FileInputStream(pdf)) {
            PrintEngine.printPdf(RuntimeEnvironment.getApplication(), in, "127.0.0.1", printer.port(), "",
                    model, 1, options, pages, () -> { });
            Host.await(() -> !printer.jobs.isEmpty());
            assertEquals(1, printer.jobs.size());
            return new String(printer.jobs.get(0), StandardCharsets.ISO_8859_1);
        }
    }

    private static String print(int pages, int model, PrintOptions options) throws Exception {
        return print(Host.pdf(pages), model, options, PrintPages.fromInput(""));
    }

    /** Prints a three-page PDF as the app does where nothing may be sent; returns the refusal. */
    private static String refusal(int model, PrintPages pages) throws Exception {
        try (Host.Printer printer = new Host.Printer(); InputStream in = new FileInputStream(Host.pdf(3))) {
            PrintEngine.printPdf(RuntimeEnvironment.getApplication(), in, "127.0.0.1", printer.port(), "",
                    model, 1, a4(model), pages, () -> fail("nothing may be sent"));
        } catch (IOException refused) {
            return refused.getMessage();
        }
        throw new AssertionError("the job was not refused");
    }

    private static int count(String job, String part) {
        return job.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Whether the label's dot is black, read from the first label's band that holds row y. */
    private static boolean black(String job, boolean tspl, int x, int y) {
        int band = y / 128 * 128;
        int at = job.indexOf(tspl ? "BITMAP 0," + band + "," : "^FO0," + band + "^GFB,");
        for (int commas = tspl ? 5 : 4; commas > 0; at++) if (job.charAt(at) == ',') commas--;
        int bit = job.charAt(at + (y - band) * 100 + x / 8) >> (7 - x % 8) & 1;
        return (bit == 1) != tspl;
    }

    @Test
    public void labelsCarryTheBoxOnePerPage() throws Exception {
        // 100 x 150 mm at 8 dots/mm; the page's box lands near dots 140-400 x 166-364.
        String zpl = print(2, PrintEngine.MODEL_ZD888, a4(PrintEngine.MODEL_ZD888));
        assertEquals(2, count(zpl, "^XA"));
        assertTrue(black(zpl, false, 270, 265));
        assertFalse(black(zpl, false, 600, 800));
        String tspl = print(2, PrintEngine.MODEL_TTP245, a4(PrintEngine.MODEL_TTP245));
        assertEquals(2, count(tspl, "PRINT 1,1\r\n"));
        assertTrue(tspl.startsWith("SIZE 100 mm,150 mm\r\n"));
        assertTrue(black(tspl, true, 270, 265));
        assertFalse(black(tspl, true, 600, 800));
    }

    @Test
    public void postScriptIsOnePjlJobOfTheSelectedPages() throws Exception {
        String job = print(Host.pdf(3), PrintEngine.MODEL_M277N,
                options(PrintEngine.MODEL_M277N, MediaSize.NA_LETTER, PrintAttributes.DUPLEX_MODE_NONE),
                PrintPages.fromInput("2-3"));
        assertTrue(job.startsWith("\u001b%-12345X@PJL JOB\r\n@PJL ENTER LANGUAGE=POSTSCRIPT"));
        assertEquals(1, count(job, "@PJL EOJ"));
        assertTrue(job.contains("%%Pages: 2\n"));
        assertEquals(2, count(job, "%%Page: "));
        assertTrue(job.contains("/PageSize [612 792]"));
    }

    @Test
    public void pageRangesAreCheckedAndResolved() throws Exception {
        assertEquals("此 PDF 只有 3 页。", refusal(PrintEngine.MODEL_M277N, PrintPages.fromInput("2-4")));
        PageRange[] ranges = {new PageRange(3, 4), new PageRange(0, 0), new PageRange(2, 3)};
        assertArrayEquals(new int[] {0, 2, 3, 4}, PrintPages.fromSystem(6, ranges).resolve(6));
        try {
            PrintPages.fromSystem(5, new PageRange[] {PageRange.ALL_PAGES}).resolve(6);
            fail();
        } catch (IOException wrongCount) {
            assertTrue(wrongCount.getMessage().startsWith("系统选页结果有误。"));
        }
    }

    @Test
    public void zjStreamForThe1020AndXqxForTheM1005() throws Exception {
        String zjs = print(2, PrintEngine.MODEL_1020, a4(PrintEngine.MODEL_1020));
        assertTrue(zjs.startsWith("\u001b%-12345X@PJL JOB"));
        assertTrue(zjs.contains("\u001b%-12345XJZJZ"));
        String xqx = print(2, PrintEngine.MODEL_M1005, a4(PrintEngine.MODEL_M1005));
        assertTrue(xqx.contains("\u001b%-12345X,XQX"));
    }

    @Test
    public void brotherGetsPclWithDuplex() throws Exception {
        String job = print(2, PrintEngine.MODEL_DCP7060D, options(PrintEngine.MODEL_DCP7060D,
                MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_LONG_EDGE));
        assertTrue(job.contains("@PJL ENTER LANGUAGE = PCL"));
        assertTrue(job.contains("@PJL SET PAPER = A4"));
        assertTrue(job.contains("\u001b&l2S"));
    }

    @Test
    public void catalogModelsGoThroughGutenprintAndEscpr() throws Exception {
        String l310 = print(1, PrintEngine.MODEL_L310, a4(PrintEngine.MODEL_L310));
        assertTrue(l310.contains("@EJL 1284.4"));
        assertTrue(l310.contains("REMOTE1PM"));
        int escpr = 0;
        for (GutenprintCatalog.Profile profile : GutenprintCatalog.all()) {
            if (profile.usesEscpr()) escpr = profile.id;
        }
        assertTrue(print(1, escpr, a4(escpr)).contains("ESCPR"));
    }

    @Test
    public void aFailingEncoderLeavesTheJobUnsent() throws Exception {
        File folder = Files.createTempDirectory("native").toFile();
        File encoder = new File(folder, "libfoo2zjs.so");
        Files.writeString(encoder.toPath(), "#!/bin/sh\nexit 3\n");
        assertTrue(encoder.setExecutable(true));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = folder.getPath();
        assertEquals("打印数据编码失败（退出码 3）。", refusal(PrintEngine.MODEL_1020, PrintPages.fromInput("")));
    }

    @Test
    public void smartTankAndM126aGoThroughHplip() throws Exception {
        File pdf = Host.pdf(2);
        String tank = print(pdf, PrintEngine.MODEL_TANK519, a4(PrintEngine.MODEL_TANK519),
                PrintPages.fromInput(""));
        assertTrue(tank.contains("@PJL ENTER LANGUAGE=PCL3GUI"));
        assertEquals("HPLIP raster pages=2 encodedPages=2", Host.logged("HpPrintEngine", "HPLIP"));
        String m126a = print(pdf, PrintEngine.MODEL_M126A, a4(PrintEngine.MODEL_M126A),
                PrintPages.fromInput(""));
        assertTrue(m126a.startsWith("%PDF-1.7\n%PCLm"));
        // Rendered at 72 dpi, the page is black where Host.pdf's box stands and white away from it.
        try (PDDocument job = Loader.loadPDF(m126a.getBytes(StandardCharsets.ISO_8859_1))) {
            BufferedImage page = new PDFRenderer(job).renderImageWithDPI(0, 72, ImageType.GRAY);
            assertTrue((page.getRGB(200, 167) & 0xff) < 64);
            assertTrue((page.getRGB(450, 600) & 0xff) > 192);
        }
        print(pdf, PrintEngine.MODEL_TANK519, a4(PrintEngine.MODEL_TANK519), PrintPages.fromInput("2"));
        assertEquals("HPLIP raster pages=1 encodedPages=1", Host.logged("HpPrintEngine", "HPLIP"));
    }

    @Test
    public void epsonJobSetsUpThePrinter() throws Exception {
        String job = print(1, PrintEngine.MODEL_EPSON730, a4(PrintEngine.MODEL_EPSON730));
        // Initialise, 24/180 in line spacing, blank bands as line feeds, then the first band.
        assertTrue(job.matches("(?s)\u001b@\u001b3\u0018\n*\u001b\\*'.*\r\f\u001b@"));
        String continuous = print(1, PrintEngine.MODEL_EPSON730, options(PrintEngine.MODEL_EPSON730,
                PrintOptions.CONTINUOUS, PrintAttributes.DUPLEX_MODE_NONE));
        assertTrue(continuous.startsWith("\u001b@\u001bC\u0000\u000b\u001b3\u0018"));
    }
}
