/*
 * Finds an attached USB printer by vendor id and product name, then streams a file's raw bytes to
 * it over a bulk OUT endpoint. send calls find itself, but USB permission must already be granted
 * before send runs. The first printer-class interface that has a bulk OUT endpoint receives the
 * whole file. Every failure is reported as an IOException carrying a user-facing message.
 */
package io.localprint.hp1020;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Locale;

final class UsbPrinter {
    /**
     * Returns the first device whose vendor id matches and whose product name, lowercased with
     * Locale.ROOT, contains either model string; devices with no product name are skipped, and
     * null means no UsbManager or no match.
     */
    static UsbDevice find(Context context) {
        UsbManager manager = context.getSystemService(UsbManager.class);
        if (manager == null) return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            String product = device.getProductName();
            if (device.getVendorId() == 0x03F0 && product != null
                    && (product.toLowerCase(Locale.ROOT).contains("smart tank 510")
                    || product.toLowerCase(Locale.ROOT).contains("smart tank 519"))) {
                return device;
            }
        }
        return null;
    }

    static void send(Context context, File pdf) throws IOException {
        UsbManager manager = context.getSystemService(UsbManager.class);
        UsbDevice device = find(context);
        if (device == null) throw new IOException("请通过 USB OTG 连接 HP Smart Tank 519。");
        if (!manager.hasPermission(device)) throw new IOException("请先在 HP 离线打印中授权 USB。");

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // Only printer-class interfaces with protocol 0..2
            if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER || iface.getInterfaceProtocol() > 2) continue;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = iface.getEndpoint(e);
                if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT || endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // Opened only for the first usable endpoint, because the method returns after that
                // transfer.
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null) throw new IOException("无法打开打印机 USB 设备。");
                // Cleanup runs in reverse order: the interface is released, then the file stream
                // is closed, then the connection is closed.
                try (InputStream input = new FileInputStream(pdf)) {
                    if (!connection.claimInterface(iface, true)) throw new IOException("无法打开打印机 USB 接口。");
                    try {
                        byte[] buffer = new byte[16 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // bulkTransfer may send fewer bytes than asked, so the offset advances
                            // by each result; for example, with 16384 bytes read and 4096 sent,
                            // the next call sends the remaining 12288.
                            for (int offset = 0; offset < read;) {
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                                int part = connection.bulkTransfer(endpoint, buffer, offset, read - offset, 10_000);
                                // A zero or negative result stops the transfer, so the loop cannot
                                // spin without progress.
                                if (part <= 0) throw new IOException("USB 打印传输中断或超时。");
                                offset += part;
                            }
                        }
                    } finally { connection.releaseInterface(iface); }
                } finally { connection.close(); }
                return;
            }
        }
        throw new IOException("没有找到打印机的 USB 打印接口。");
    }
}
