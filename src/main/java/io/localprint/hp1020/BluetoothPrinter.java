/*
 * Sends a print job file to a paired Bluetooth device over an RFCOMM socket, pacing writes to a
 * rate chosen in the "printer" preferences. send finds the device through pairedDevice and
 * adapter, which first check the runtime permission, whether an adapter exists and whether it is
 * enabled, then connects and passes the file to writeJob. A watchdog task and writeJob share the
 * socket and an AtomicLong timestamp: writeJob stamps the time before each write, and the watchdog
 * closes the socket when the thread is interrupted or the stamp is 20 seconds old, so a blocked
 * connect or write fails with an IOException that send reports as a cancel, a timeout or a general
 * error.
 */
package io.localprint.hp1020;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class BluetoothPrinter {
    static final String RATE_KEY = "bluetooth_rate";
    private static final UUID SERIAL_PORT =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Bytes per second for each selectable rate; the stored preference is an index into this
     * array, and DEFAULT_RATE selects 16,384.
     */
    private static final int[] RATES = {4096, 16_384, 32_768, 65_536, 98_304, 131_072};
    static final int DEFAULT_RATE = 1;
    private static final int CHUNK_BYTES = 1024;
    private static final long TIMEOUT =
            TimeUnit.SECONDS.toNanos(20);
    /**
     * The pause after flushing is shorter than TIMEOUT, so the watchdog does not close the socket
     * while waiting.
     */
    private static final long DRAIN_NANOS =
            TimeUnit.SECONDS.toNanos(5);

    static boolean hasPermission(Context context) {
        // Below API 31 no runtime Bluetooth permission is checked, so this returns true there.
        return Build.VERSION.SDK_INT < 31 ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    static BluetoothAdapter adapter(Context context) throws IOException {
        if (!hasPermission(context)) {
            throw new IOException("");
        }
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetooth = manager == null ? null : manager.getAdapter();
        if (bluetooth == null) {
            throw new IOException("此手机没有可用的蓝牙适配器。");
        }
        if (!bluetooth.isEnabled()) {
            throw new IOException("请先在手机设置中开启蓝牙。");
        }
        return bluetooth;
    }

    static BluetoothDevice pairedDevice(Context context, String address) throws IOException {
        for (BluetoothDevice device : adapter(context).getBondedDevices()) {
            // Addresses are compared case-insensitively; if no bonded device matches, an
            // IOException is thrown rather than null returned.
            if (device.getAddress().equalsIgnoreCase(address)) return device;
        }
        throw new IOException("找不到已配对的蓝牙打印设备，请重新选择。");
    }

    static void send(Context context, String address, File job) throws IOException {
        BluetoothDevice device = pairedDevice(context, address);
        Thread transfer = Thread.currentThread();
        // Checking before the socket is created lets an already cancelled job fail without
        // connecting.
        if (transfer.isInterrupted()) throw new InterruptedIOException("打印已取消。");
        try (BluetoothSocket socket =
                     device.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
            AtomicLong lastWrite = new AtomicLong(System.nanoTime());
            // Closes the socket when the job is cancelled or stalls.
            timer.scheduleAtFixedRate(() -> {
                // Closing from the timer thread unblocks connect or write on the transfer thread
                // with an IOException; connect is covered because the stamp starts when the socket
                // is created.
                if (transfer.isInterrupted() ||
                        System.nanoTime() - lastWrite.get() >= TIMEOUT) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }, 250, 250, TimeUnit.MILLISECONDS);
            try {
                socket.connect();
                // With a null job the socket is only connected and then closed, and no data is
                // sent.
                if (job != null) {
                    try (InputStream input = new FileInputStream(job)) {
                        int selected = context.getSharedPreferences("printer", Context.MODE_PRIVATE)
                                .getInt(RATE_KEY, DEFAULT_RATE);
                        // An out-of-range stored index falls back to DEFAULT_RATE instead of
                        // throwing, so a stored 7 gives 16,384 bytes per second.
                        int limit = RATES[selected >= 0 && selected < RATES.length ?
                                selected : DEFAULT_RATE];
                        long started = System.nanoTime();
                        writeJob(input, socket.getOutputStream(), lastWrite, limit);
                        Log.i("HpPrintEngine", "Bluetooth bytes=" + job.length() +
                                " limitBytesPerSec=" + limit +
                                " writeMs=" + TimeUnit.NANOSECONDS.toMillis(
                                lastWrite.get() - started) +
                                " drainMs=" + TimeUnit.NANOSECONDS.toMillis(DRAIN_NANOS));
                    }
                }
            } catch (IOException error) {
                // A socket closed by the watchdog arrives here as a plain IOException, so the
                // interrupt flag is checked first, then the stale stamp, before the error is
                // reported as a general failure.
                if (transfer.isInterrupted()) {
                    throw new InterruptedIOException("打印已取消。");
                }
                if (System.nanoTime() - lastWrite.get() >= TIMEOUT) {
                    throw new SocketTimeoutException("蓝牙连接或发送超时。");
                }
                throw new IOException("" + error.getMessage(), error);
            } finally {
                // This finally block runs before try-with-resources closes the socket, so the
                // watchdog is stopped first.
                timer.shutdownNow();
            }
        }
    }

    static void writeJob(InputStream input, OutputStream output,
                                 AtomicLong lastWrite, int bytesPerSecond)
            throws IOException {
        byte[] buffer = new byte[CHUNK_BYTES];
        int count;
        try {
            while ((count = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                long started = System.nanoTime();
                // Stamping before the write means a write that blocks keeps an old stamp, which
                // lets the watchdog detect the stall.
                lastWrite.set(started);
                output.write(buffer, 0, count);
                // Target time for this chunk: 1024 bytes at 16,384 bytes per second gives
                // 62,500,000 ns, and only the part not already spent writing is slept.
                long targetNanos = count * TimeUnit.SECONDS.toNanos(1) / bytesPerSecond;
                long remaining = targetNanos - (System.nanoTime() - started);
                if (remaining > 0) TimeUnit.NANOSECONDS.sleep(remaining);
            }
            // The stamp is refreshed around the flush and the drain pause so that neither trips
            // the 20-second watchdog.
            lastWrite.set(System.nanoTime());
            output.flush();
            lastWrite.set(System.nanoTime());
            TimeUnit.NANOSECONDS.sleep(DRAIN_NANOS);
        } catch (InterruptedException error) {
            // The interrupt flag is restored so that send's catch sees it and reports the job as
            // cancelled.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("打印已取消。");
        }
    }
}
