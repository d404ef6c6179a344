/*
 * Starts MainActivity through Robolectric as the launcher, a file viewer or a share would, and
 * drives its form by visible text: Host.find locates controls and Host.labelled finds the field a
 * caption labels. Results are read from the status line, the last child of the form's root layout.
 * Work off the main thread is awaited by waiting until the "测试连接" button is enabled again, which
 * run does after each networked click. The "printer" preferences are written before start to set
 * up a saved printer and read afterwards to check what the form saved.
 */
package io.localprint.hp1020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/** The form's own jobs, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.install();
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("printer", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and the
     * intent has been handled on return.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Depends on the layout: the content view's first child is the form's root, and its last child
     * is the status TextView.
     */
    private static String status(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString();
    }

    private static void click(Activity activity, String text) {
        View view = Host.find(activity, text);
        // performClick returns true only if a click listener was called, so a control without one
        // fails here with its text as the message.
        assertTrue(text, view.performClick());
    }

    /** Clicks and waits until the worker has posted its result and the form is enabled again. */
    private static String run(Activity activity, String text) throws InterruptedException {
        click(activity, text);
        // The form disables its controls while a worker runs; this button being enabled again
        // marks that the result has been posted.
        Host.await(() -> Host.find(activity, "测试连接").isEnabled());
        return status(activity);
    }

    private static void type(Activity activity, String caption, String value) {
        // Finds the caption's TextView, then the field its labelFor names, so a changed caption
        // breaks the lookup.
        EditText field = Host.labelled(activity.getWindow().getDecorView(), caption);
        field.setText(value);
    }

    @Test
    public void startsWithTheCatalogLoaded() {
        MainActivity activity = start();
        // The catalog is loaded before the first activity starts, since PrinterApplication is the
        // application class; with no saved model the model button shows the first built-in.
        assertTrue(activity.getApplication() instanceof PrinterApplication);
        assertNotNull(GutenprintCatalog.get(PrintEngine.MODEL_L310));
        assertNotNull(Host.find(activity, "HP 离线打印"));
        assertNotNull(Host.find(activity, "HP LaserJet 1020"));
    }

    @Test
    public void savesThePrinterAndRefusesAnEmptyHost() {
        MainActivity activity = start();
        click(activity, "保存打印机");
        assertEquals("请输入打印服务器 IP 地址。", status(activity));
        // An empty host is refused before anything is written, so "host" stays absent.
        assertFalse(preferences.contains("host"));
        type(activity, "打印服务器 IP 地址", "127.0.0.1");
        type(activity, "端口", "9101");
        click(activity, "保存打印机");
        assertTrue(status(activity).startsWith("打印机已保存"));
        assertEquals("127.0.0.1", preferences.getString("host", null));
        assertEquals("9101", preferences.getString("port", null));
    }

    @Test
    public void testsTheTcpConnection() throws Exception {
        MainActivity activity = start();
        type(activity, "打印服务器 IP 地址", "127.0.0.1");
        int closedPort;
        // A listening ServerSocket makes the connect succeed; once the try closes it, the same
        // port refuses and the status starts with the failure prefix.
        try (ServerSocket printer = new ServerSocket(0)) {
            type(activity, "端口", Integer.toString(printer.getLocalPort()));
            assertEquals("TCP 连接成功。", run(activity, "测试连接"));
            closedPort = printer.getLocalPort();
        }
        type(activity, "端口", Integer.toString(closedPort));
        assertTrue(run(activity, "测试连接").startsWith("操作失败。 "));
    }

    @Test
    public void opensAChosenViewedOrSharedPdf() throws Exception {
        // Documents serves temporary files by name and reports that name as the display name,
        // which is what the form shows.
        Uri chosen = Host.document(Host.pdf(1));
        MainActivity activity = start();
        click(activity, "选择 PDF");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Delivers the document picker's result as if the user chose the file.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(chosen));
        assertNotNull(Host.find(activity, chosen.getLastPathSegment()));
        assertTrue(Host.find(activity, "打印 PDF").isEnabled());

        Uri viewed = Host.document(Host.pdf(1));
        // ACTION_VIEW, and ACTION_SEND with EXTRA_STREAM below, are the other two ways a PDF
        // arrives, each in a fresh activity.
        activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(viewed, "application/pdf"));
        assertNotNull(Host.find(activity, viewed.getLastPathSegment()));
        assertTrue(Host.find(activity, "打印 PDF").isEnabled());

        Uri shared = Host.document(Host.pdf(1));
        activity = start(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, shared));
        assertNotNull(Host.find(activity, shared.getLastPathSegment()));
        assertTrue(Host.find(activity, "打印 PDF").isEnabled());
    }

    @Test
    public void printsAPageRangeAndRefusesAnOpenOne() throws Exception {
        try (Host.Printer printer = new Host.Printer()) {
            // commit instead of apply, so the saved printer is written before the activity reads
            // it.
            preferences.edit().putInt("printer_model", PrintEngine.MODEL_M277N)
                    .putString("host", "127.0.0.1")
                    .putString("port", Integer.toString(printer.port())).commit();
            Uri pdf = Host.document(Host.pdf(3));
            MainActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"));
            type(activity, "页码范围", "3-");
            click(activity, "打印 PDF");
            // "3-" has no end page, so printing is refused with the range example and nothing is
            // sent.
            assertEquals("请输入页码，例如 7 或 3-7。", status(activity));
            type(activity, "页码范围", "2-3");
            assertEquals("打印数据已发送。请检查打印机是否出纸。", run(activity, "打印 PDF"));
            Host.await(() -> printer.jobs.size() == 1);
            String job = new String(printer.jobs.get(0), StandardCharsets.ISO_8859_1);
            assertTrue(job.contains("%%Pages: 2\n"));
        }
    }

    @Test
    public void savesListsAndSelectsACustomLabelSize() {
        preferences.edit().putInt("printer_model", PrintEngine.MODEL_ZD888).commit();
        MainActivity activity = start();
        click(activity, "自定义标签尺寸");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View fields = dialog.getWindow().getDecorView();
        EditText width = Host.labelled(fields, "宽度");
        EditText height = Host.labelled(fields, "长度");
        width.setText("5");
        // 5 mm width and 400 mm length are each outside their ranges, 10–100 and 10–300, so both
        // fields get errors and the dialog stays open.
        height.setText("400");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("宽度须在 10–100 mm", width.getError().toString());
        assertEquals("长度须在 10–300 mm", height.getError().toString());
        assertTrue(dialog.isShowing());

        width.setText("60");
        height.setText("40");
        // 60 × 40 is within range, so the dialog closes, the paper spinner selects the new size
        // and the width is stored in millimetres.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Spinner paper = Host.labelled(activity.getWindow().getDecorView(), "纸张");
        assertEquals("60 × 40 mm", paper.getSelectedItem());
        assertEquals(60, preferences.getInt("custom_label_width_mm", 0));
    }

    @Test
    public void opensTheSystemPrintSettings() {
        MainActivity activity = start();
        click(activity, "打开系统打印设置");
        assertEquals("android.settings.ACTION_PRINT_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void picksAModelAndSavesIt() {
        MainActivity activity = start();
        // The duplex control's parent row is what gets hidden for the LaserJet 1020 and shown for
        // a model with duplex.
        View duplexRow = (View) Host.find(activity, "双面").getParent();
        assertEquals(View.GONE, duplexRow.getVisibility());
        click(activity, "HP LaserJet 1020");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is built from the exact intent MainActivity started, so its "printer_model"
        // extra marks the current model.
        PrinterPickerActivity picker = Robolectric.buildActivity(PrinterPickerActivity.class, request)
                .setup().get();
        assertNotNull(Host.find(picker, "✓ HP LaserJet 1020"));
        assertNotNull(Host.find(picker, "Epson L310"));
        click(picker, "Brother DCP-7060D");
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        assertTrue(((Button) Host.find(activity, "Brother DCP-7060D")).isEnabled());
        Spinner paper = Host.labelled(activity.getWindow().getDecorView(), "纸张");
        // After the switch the paper spinner holds two sizes with Letter second, and the duplex
        // row is shown.
        assertEquals(2, paper.getCount());
        assertEquals("Letter", paper.getItemAtPosition(1));
        assertEquals(View.VISIBLE, duplexRow.getVisibility());
        type(activity, "打印服务器 IP 地址", "127.0.0.1");
        click(activity, "保存打印机");
        assertEquals(PrintEngine.MODEL_DCP7060D, preferences.getInt("printer_model", -1));
    }

    private static final String ADDRESS = "00:11:22:33:44:55";

    /** The phone's adapter, on, with the printer's SPP adapter bonded or not. */
    private static BluetoothDevice bluetooth(boolean bonded, boolean permitted) {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("SPP 打印机");
        shadowOf(adapter).setBondedDevices(bonded ? Set.of(device) : Set.of());
        if (permitted) shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        else shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return device;
    }

    @Test
    public void choosesAPairedBluetoothDevice() {
        bluetooth(false, true);
        MainActivity activity = start();
        Spinner transport = Host.labelled(activity.getWindow().getDecorView(), "通信方式");
        // Position 1 is the Bluetooth transport, which the paired-device button in this test
        // needs.
        transport.setSelection(1);
        click(activity, "选择已配对的蓝牙设备");
        assertTrue(status(activity).startsWith("请先在手机蓝牙设置中配对"));

        bluetooth(true, true);
        click(activity, "选择已配对的蓝牙设备");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each dialog entry is the device name and address joined by " · "; choosing one labels
        // the button with the name.
        assertEquals("SPP 打印机 · " + ADDRESS, shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertNotNull(Host.find(activity, "蓝牙设备 · SPP 打印机"));

        bluetooth(true, false);
        click(activity, "蓝牙设备 · SPP 打印机");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        // With the permission denied, tapping the device button requests BLUETOOTH_CONNECT, and
        // reporting a denial leaves the nearby-devices message in the status line.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("选择蓝牙设备需要「附近设备」权限。", status(activity));
    }

    private MainActivity startOnBluetooth() throws IOException {
        // Everything a Bluetooth job needs is saved before start, so no clicks are needed to
        // choose the device.
        preferences.edit().putBoolean("use_bluetooth", true).putString("bluetooth_address", ADDRESS)
                .putString("bluetooth_name", "SPP 打印机").putInt("bluetooth_rate", 5)
                .putInt("printer_model", PrintEngine.MODEL_TTP245).commit();
        Uri pdf = Host.document(Host.pdf(1));
        return start(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"));
    }

    @Test
    public void testsTheBluetoothLink() throws Exception {
        bluetooth(true, true);
        assertEquals("蓝牙 SPP 连接成功。", run(startOnBluetooth(), "测试连接"));
    }

    @Test
    public void printsOverBluetooth() throws Exception {
        BluetoothDevice device = bluetooth(true, true);
        MainActivity activity = startOnBluetooth();
        // The shadow hands out one socket for a test; its far end is the printer.
        InputStream printer = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Drains the socket's far end on its own thread so the writer never blocks; the loop ends
        // when the stream ends or fails.
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = printer.read()) != -1; ) received.write(b);
            } catch (IOException writerGone) {
                // The job is over.
            }
        });
        reader.start();
        Spinner paper = Host.labelled(activity.getWindow().getDecorView(), "纸张");
        // Position 4 is expected to give the 40 × 30 mm label named by the SIZE command checked at
        // the end.
        paper.setSelection(4);
        assertEquals("打印数据已发送。请检查打印机是否出纸。", run(activity, "打印 PDF"));
        // A line such as "Bluetooth bytes=1234 …" splits on '=' or space into "Bluetooth",
        // "bytes", "1234", …, so index 2 is the count sent.
        String sent = Host.logged("HpPrintEngine", "Bluetooth bytes=").split("[= ]")[2];
        // Waiting until the sink holds that many bytes makes sure the whole job arrived before its
        // start is checked.
        Host.await(() -> received.size() == Integer.parseInt(sent));
        assertTrue(received.toString(StandardCharsets.ISO_8859_1).startsWith("SIZE 40 mm,30 mm"));
    }
}
