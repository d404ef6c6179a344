/*
 * Binds HpPrintService through its IPrintService binder and plays the print spooler with Spooler,
 * which records advertised printers, every job state and the last error, and serves the test PDF
 * when the service asks for job data. The service takes its printer from the "printer" shared
 * preferences, so each test writes host, port and model there and waits through Host.await for the
 * service to react. Discovery tests watch the printer map follow preference changes; job tests
 * queue a PrintJobInfo and check the reported states and the bytes a loopback Host.Printer
 * receives.
 */
package io.localprint.hp1020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** HpPrintService bound and driven as Android's print spooler does. */
@RunWith(RobolectricTestRunner.class)
public class HpPrintServiceTest {
    /** The print spooler's side of the binder: the jobs, their document and the printers. */
    static final class Spooler extends IPrintServiceClient.Stub {
        /**
         * Keyed by PrinterId so re-adding a printer replaces it; insertion order lets tests take
         * the first entry as the only printer.
         */
        final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
        /**
         * Synchronized because the service can report states from a thread other than the test's,
         * which reads the list after awaiting.
         */
        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        PrintJobInfo job;
        String error;
        File document;

        @Override public List<PrintJobInfo> getPrintJobInfos() { return List.of(job); }
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return job; }
        /**
         * Updates the shared PrintJobInfo, so awaiting job.getState() sees the service's reports;
         * error keeps only the latest message.
         */
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            job.setState(state);
            states.add(state);
            this.error = error;
            return true;
        }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        /**
         * Closing data after writing ends the stream, so the service's reader sees end of file
         * after the whole PDF.
         */
        @Override public void writePrintJobData(ParcelFileDescriptor data, PrintJobId id) {
            try (FileOutputStream out = new FileOutputStream(data.getFileDescriptor())) {
                out.write(Files.readAllBytes(document.toPath()));
                data.close();
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) { }
        @Override public void onPrintersAdded(ParceledListSlice printers) {
            for (Object printer : printers.getList()) {
                this.printers.put(((PrinterInfo) printer).getId(), (PrinterInfo) printer);
            }
        }
        @Override public void onPrintersRemoved(ParceledListSlice printers) {
            // The removed entries are used directly as map keys, so they only match if they are
            // PrinterIds.
            for (Object printer : printers.getList()) this.printers.remove(printer);
        }
        @Override public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) { }
    }

    private final Spooler spooler = new Spooler();
    private SharedPreferences preferences;
    private HpPrintService service;
    private IPrintService binder;

    @Before
    public void setUp() throws Exception {
        Host.install();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("printer", Context.MODE_PRIVATE);
        service = Robolectric.buildService(HpPrintService.class).create().get();
        // Binding with SERVICE_INTERFACE and wrapping the returned binder drives the service as
        // the system does; setClient must come before any discovery or job call so the service has
        // somewhere to report.
        binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        binder.setClient(spooler);
    }

    /**
     * apply writes asynchronously; the tests rely on the service noticing the change, which is why
     * they await instead of asserting at once.
     */
    private void save(int model, int port) {
        preferences.edit().putString("host", "127.0.0.1").putString("port", Integer.toString(port))
                .putInt("printer_model", model).apply();
    }

    @Test
    public void advertisesTheSavedPrinter() throws Exception {
        // Port 9100 needs no listener here because discovery never connects.
        save(PrintEngine.MODEL_M277DW, 9100);
        binder.createPrinterDiscoverySession();
        binder.startPrinterDiscovery(new ArrayList<>());
        Host.await(() -> spooler.printers.size() == 1);
        PrinterInfo printer = spooler.printers.values().iterator().next();
        assertEquals(PrinterPickerActivity.name(PrintEngine.MODEL_M277DW), printer.getName());
        assertEquals("127.0.0.1:9100", printer.getDescription());
        PrinterCapabilitiesInfo capabilities = printer.getCapabilities();
        assertEquals(Arrays.asList(PrintOptions.papers(PrintEngine.MODEL_M277DW)), capabilities.getMediaSizes());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
                capabilities.getColorModes());
        // The colour MFP is advertised with all three duplex modes, while the label printer below
        // gets NONE only.
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE
                | PrintAttributes.DUPLEX_MODE_SHORT_EDGE, capabilities.getDuplexModes());

        save(PrintEngine.MODEL_ZD888, 9100);
        // Printer ids are "hp-" plus the model number, so a model change yields a new id; size 1
        // with the new id shows the old printer was removed, not kept alongside.
        Host.await(() -> spooler.printers.size() == 1
                && spooler.printers.containsKey(service.generatePrinterId("hp-" + PrintEngine.MODEL_ZD888)));
        printer = spooler.printers.values().iterator().next();
        assertEquals("Zebra ZD888", printer.getName());
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE, printer.getCapabilities().getDuplexModes());

        // Without a saved host the service advertises no printer.
        preferences.edit().remove("host").apply();
        Host.await(spooler.printers::isEmpty);
    }

    /** Queues a job of the test's PDF as the spooler does, for the printer of the given model. */
    private PrintJobInfo queue(int model, int pages, PageRange[] selected) throws Exception {
        spooler.document = Host.pdf(pages);
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setPrinterId(service.generatePrinterId("hp-" + model));
        job.setState(PrintJobInfo.STATE_QUEUED);
        // Two copies, so a completed job reaches the printer as two separate connections.
        job.setCopies(2);
        job.setPages(selected);
        job.setAttributes(new PrintAttributes.Builder().setMediaSize(MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
        job.setDocumentInfo(new PrintDocumentInfo.Builder("test.pdf").setPageCount(pages).build());
        spooler.job = job;
        binder.onPrintJobQueued(job);
        return job;
    }

    @Test
    public void printsEachCopyOfTheSelectedPages() throws Exception {
        try (Host.Printer printer = new Host.Printer()) {
            save(PrintEngine.MODEL_M277N, printer.port());
            // Pages 0 and 2 of three are selected, so each copy must carry two pages, which the
            // "%%Pages: 2" line in each job checks.
            PrintJobInfo job = queue(PrintEngine.MODEL_M277N, 3,
                    new PageRange[] {new PageRange(0, 0), new PageRange(2, 2)});
            Host.await(() -> job.getState() == PrintJobInfo.STATE_COMPLETED);
            // Exactly STARTED then COMPLETED, with no intermediate or repeated states.
            assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), spooler.states);
            Host.await(() -> printer.jobs.size() == 2);
            for (byte[] copy : printer.jobs) {
                assertTrue(new String(copy, StandardCharsets.ISO_8859_1).contains("%%Pages: 2\n"));
            }
        }
    }

    @Test
    public void failsAJobForAnotherModel() throws Exception {
        save(PrintEngine.MODEL_M277N, 9100);
        // The job names the M277DW's printer id while the saved model is M277N, so the service
        // fails it with the configuration-changed message instead of printing.
        PrintJobInfo job = queue(PrintEngine.MODEL_M277DW, 1, new PageRange[] {PageRange.ALL_PAGES});
        Host.await(() -> job.getState() == PrintJobInfo.STATE_FAILED);
        assertEquals("打印机配置已变更。请在 HP 离线打印中确认型号和地址。", spooler.error);
    }

    @Test
    public void cancelsARunningJob() throws Exception {
        try (Host.Printer printer = new Host.Printer()) {
            save(PrintEngine.MODEL_M277N, printer.port());
            // Twelve pages keep the job running long enough to cancel; the "Spool PDF" log line
            // shows the engine has started before the cancel request.
            PrintJobInfo job = queue(PrintEngine.MODEL_M277N, 12, new PageRange[] {new PageRange(0, 11)});
            Host.await(() -> Host.logged("HpPrintEngine", "Spool PDF") != null);
            binder.requestCancelPrintJob(job);
            Host.await(() -> job.getState() == PrintJobInfo.STATE_CANCELED);
            Host.await(() -> Host.logged("HpPrintService", "System print failed") != null);
            assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_CANCELED), spooler.states);
            // Host.Printer keeps only connections that sent bytes, so an empty list shows nothing
            // was delivered.
            assertTrue(printer.jobs.isEmpty());
        }
    }
}
