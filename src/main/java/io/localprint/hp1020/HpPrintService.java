/*
 * Publishes one printer to the Android print framework, built from the "printer" shared
 * preferences, and sends its jobs to that printer. readDestination turns the stored settings into
 * an immutable Destination, or into null when they are incomplete. The discovery session's refresh
 * uses that result to advertise or withdraw the printer and its capabilities. onPrintJobQueued
 * reads it again to check that the job still targets the current configuration. Accepted jobs run
 * one at a time on a worker thread through PrintEngine.printPdf, and the pending map, touched only
 * on the main thread, records which jobs may still be completed, failed or cancelled.
 */
package io.localprint.hp1020;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** 通过 Android 系统打印框架提供已配置的打印机。 */
public final class HpPrintService extends PrintService {
    /**
     * Worker results are posted here so that the pending map and PrintJob calls stay on the main
     * thread, where the framework delivers the other callbacks; the HashMap has no locking of its
     * own.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued jobs strictly one after another, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A job id is present while its outcome is undecided; whichever of completion, failure,
     * cancellation or destroy removes the entry first wins, and the others then do nothing.
     */
    private final Map<PrintJobId, Future<?>> pending = new HashMap<>();

    private SharedPreferences settings() {
        return getSharedPreferences("printer", MODE_PRIVATE);
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {
            private final SharedPreferences preferences = settings();
            // A change to any key in these preferences re-runs refresh, so the advertised printer
            // follows the settings while discovery is active.
            private final SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (prefs, key) -> refresh();
            // Id published by this session, or null; kept so that a stale printer can be withdrawn
            // when the configuration changes.
            private PrinterId advertised;

            private void refresh() {
                Destination destination = readDestination();
                PrinterId id = destination == null ? null : destination.id;
                // The id depends on the model number, so switching model changes it and the old
                // entry must be removed; an unchanged id is simply re-added below with fresh info.
                // When the settings become invalid, id is null, the old printer is removed and
                // nothing is added.
                if (advertised != null && !advertised.equals(id)) {
                    removePrinters(Collections.singletonList(advertised));
                }
                advertised = id;
                if (destination == null) return;
                boolean deviceLanguage =
                        PrintOptions.usesPostScript(destination.model);
                GutenprintCatalog.Profile profile =
                        GutenprintCatalog.get(destination.model);
                // Colour is the default for the Smart Tank 519, for PostScript models, and for a
                // catalog profile with the colour bit set. Everything else defaults to monochrome.
                int defaultColor = destination.model == PrintEngine.MODEL_TANK519 ||
                        deviceLanguage ||
                        (profile != null &&
                                (profile.colors & PrintAttributes.COLOR_MODE_COLOR) != 0)
                        ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;
                // A catalog profile supplies its own colour mask, and PostScript models offer
                // colour and monochrome; any other model offers only its default. For example, a
                // model with neither profile nor PostScript, other than the Smart Tank 519, gets
                // monochrome alone.
                boolean raw = profile != null;
                int colors = raw ? profile.colors
                        : deviceLanguage ? defaultColor | PrintAttributes.COLOR_MODE_MONOCHROME
                        : defaultColor;
                boolean labels = PrintOptions.isLabelPrinter(destination.model);
                // Label printers at 12 dots/mm give 300 dpi and other label printers give 203.
                // The LQ-730K is 180, and catalog profiles take the first paper's dpi.
                int dpi = labels ? (PrintOptions.labelDotsPerMm(destination.model) == 12 ? 300 : 203)
                        : destination.model == PrintEngine.MODEL_EPSON730 ? 180
                        : raw ? profile.papers[0].dpi : deviceLanguage ? PostScriptRaster.DPI : 600;
                // papers[0] becomes the default media size and the rest are added as non-default
                // in the loop below, so the list must hold at least one entry.
                PrintAttributes.MediaSize[] papers =
                        PrintOptions.papers(destination.model, preferences);
                PrinterCapabilitiesInfo.Builder capabilities =
                        new PrinterCapabilitiesInfo.Builder(id)
                        .addMediaSize(papers[0], true)
                        .addResolution(destination.model == PrintEngine.MODEL_P1007
                                ? new PrintAttributes.Resolution("1200x600", "1200 × 600 dpi", 1200, 600)
                                : new PrintAttributes.Resolution(Integer.toString(dpi),
                                dpi + " dpi", dpi, dpi), true)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .setColorModes(colors, defaultColor)
                        .setDuplexModes(PrintOptions.supportsDuplex(destination.model) ?
                                        (PrintAttributes.DUPLEX_MODE_NONE
                                                | PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                                                | PrintAttributes.DUPLEX_MODE_LONG_EDGE)
                                        : PrintAttributes.DUPLEX_MODE_NONE,
                                PrintAttributes.DUPLEX_MODE_NONE);
                for (int i = 1; i < papers.length; i++)
                    capabilities.addMediaSize(papers[i], false);
                addPrinters(Collections.singletonList(new PrinterInfo.Builder(id,
                        destination.name, PrinterInfo.STATUS_IDLE)
                        .setCapabilities(capabilities.build())
                        .setDescription(destination.description).build()));
            }

            // The listener is registered only between start and stop of discovery, and refresh
            // runs at once so the printer appears without waiting for a preference change.
            @Override public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                preferences.registerOnSharedPreferenceChangeListener(listener);
                refresh();
            }
            @Override public void onStopPrinterDiscovery() {
                preferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
            // Validation and state tracking both republish the current settings instead of
            // checking each requested id.
            @Override public void onValidatePrinters(List<PrinterId> printerIds) { refresh(); }
            @Override public void onStartPrinterStateTracking(PrinterId printerId) { refresh(); }
            @Override public void onStopPrinterStateTracking(PrinterId printerId) {}
            @Override public void onDestroy() {
                preferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
        };
    }

    /**
     * Returns null when the settings cannot describe a printer: Bluetooth on without an address, a
     * non-numeric port, network mode with an empty host or a port outside 1–65535, or a model id
     * rejected by PrinterPickerActivity.valid.
     */
    private Destination readDestination() {
        SharedPreferences preferences = settings();
        String host = preferences.getString("host", "").trim();
        boolean bluetooth = preferences.getBoolean("use_bluetooth", false);
        String bluetoothAddress = bluetooth ?
                preferences.getString("bluetooth_address", "") : "";
        if (bluetooth && bluetoothAddress.isEmpty()) return null;
        int port;
        // The port is parsed even in Bluetooth mode, so a non-numeric stored port also disables a
        // Bluetooth printer; the range check below applies only to network mode.
        try { port = Integer.parseInt(preferences.getString("port", "9100")); }
        catch (NumberFormatException ignored) { return null; }
        // When no printer_model is stored, the m1136 flag picks the M1136; otherwise the 1020 is
        // used.
        int modelId = preferences.getInt("printer_model", preferences.getBoolean("m1136", false)
                ? PrintEngine.MODEL_M1136 : PrintEngine.MODEL_1020);
        if (!bluetooth && (host.isEmpty() || port < 1 || port > 65535)) return null;
        if (!PrinterPickerActivity.valid(modelId)) return null;
        String model = PrinterPickerActivity.name(modelId);
        String description = bluetooth ? "蓝牙 · " +
                preferences.getString("bluetooth_name", bluetoothAddress)
                : host + ":" + port;
        // The id depends only on the model, so editing the host, port or Bluetooth device keeps
        // the same printer id.
        return new Destination(generatePrinterId("hp-" + modelId), model, description,
                host, port, bluetoothAddress, modelId);
    }

    @Override
    protected void onPrintJobQueued(PrintJob job) {
        // Settings may have changed since the printer was picked; a job aimed at an id that is no
        // longer current is failed rather than sent elsewhere.
        Destination destination = readDestination();
        if (destination == null || !destination.id.equals(job.getInfo().getPrinterId())) {
            job.fail("打印机配置已变更。请在 HP 离线打印中确认型号和地址。");
            return;
        }
        PrintAttributes attributes = job.getInfo().getAttributes();
        // Missing attributes mean no chosen media size, one-sided printing and colour; monochrome
        // applies only when the job explicitly asks for it.
        PrintOptions options = new PrintOptions(destination.model,
                attributes == null ? null : attributes.getMediaSize(),
                attributes == null
                        ? PrintAttributes.DUPLEX_MODE_NONE : attributes.getDuplexMode(),
                attributes != null &&
                        attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME);
        if (options.hasUnsupportedDuplexPaper()) {
            job.fail("此纸型请选单面，或改用 A4 / Letter 双面打印。");
            return;
        }
        int requestedCopies = job.getInfo().getCopies();
        // A requested count below one is raised to one, so 0 copies still prints once.
        int copies = Math.max(1, requestedCopies);
        Log.i("HpPrintService", "Queued model=" +
                destination.model + " requestedCopies=" + requestedCopies +
                " effectiveCopies=" + copies);
        PrintPages pages = PrintPages.fromSystem(
                job.getDocument().getInfo().getPageCount(), job.getInfo().getPages());
        PrintJobId id = job.getId();
        ParcelFileDescriptor document = job.getDocument().getData();
        if (document == null) {
            job.fail("无法读取系统提供的打印文档。");
            return;
        }
        // If the framework refuses to start the job, no task will ever own the descriptor, so it
        // is closed here.
        if (!job.start()) {
            try { document.close(); } catch (IOException ignored) {}
            return;
        }
        job.setProgress(0.1f);
        FutureTask<Void> task = new FutureTask<Void>(() -> {
                String failure = null;
                try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(document)) {
                    PrintEngine.printPdf(this, input, destination.host, destination.port,
                            destination.bluetoothAddress, destination.model, copies, options,
                            pages, () -> main.post(() -> {
                                if (pending.containsKey(id)) job.setProgress(0.8f);
                    }));
                } catch (Exception exception) {
                    Log.w("HpPrintService", "System print failed", exception);
                    failure = exception.getMessage() == null
                            ? "无法发送打印任务。" : exception.getMessage();
                }
                String finalFailure = failure;
                main.post(() -> {
                    // A missing entry means cancellation or destroy got there first, so the job is
                    // neither completed nor failed.
                    if (pending.remove(id) == null) return;
                    if (finalFailure == null) {
                        job.setProgress(1f);
                        job.complete();
                    } else job.fail(finalFailure);
                });
                return null;
        }) {
            @Override
            protected void done() {
                // A task cancelled before it ran never opened the input stream, so the descriptor
                // is closed here; a task that ran leaves closing to its try-with-resources block.
                if (!isCancelled()) return;
                try { document.close(); } catch (IOException ignored) {}
            }
        };
        pending.put(id, task);
        worker.execute(task);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob job) {
        Future<?> future = pending.remove(job.getId());
        // cancel(true) interrupts the worker if this task is running; removing the entry first
        // makes the task's final post skip complete and fail.
        if (future != null) future.cancel(true);
        job.cancel();
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing first leaves nothing for late worker posts to complete;
        // shutdownNow then interrupts the worker and drops queued tasks.
        for (Future<?> future : pending.values()) future.cancel(true);
        pending.clear();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Snapshot of one valid configuration: model is the numeric model id, name its display name,
     * and bluetoothAddress is empty in network mode.
     */
    private static final class Destination {
        final PrinterId id;
        final String name, description, host, bluetoothAddress;
        final int port, model;
        Destination(PrinterId id, String name, String description, String host, int port,
                    String bluetoothAddress, int model) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.host = host;
            this.port = port;
            this.bluetoothAddress = bluetoothAddress;
            this.model = model;
        }
    }
}
