/*
 * Builds the app's only screen in code: a header, a scrolling form with a printer card and a
 * print-job card, and a status bar pinned below the form. Printer settings live in the "printer"
 * SharedPreferences file. onCreate fills the controls from that file, and start() writes them back
 * before a save, test or print. Picking a model goes through PrinterPickerActivity and
 * onActivityResult, which rebuilds the paper list with updatePaper. PDFs arrive from the system
 * document picker or from view/share intents, and both routes go through openPdf. A test or print
 * runs on a background thread that reads only values captured beforehand, and the main controls
 * stay disabled until the result is posted back to the UI thread.
 */
package io.localprint.hp1020;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {
    /**
     * Request codes. SELECT_PDF and SELECT_MODEL are matched in onActivityResult and
     * BLUETOOTH_PERMISSION in onRequestPermissionsResult, so the three values must differ from
     * each other.
     */
    private static final int SELECT_PDF = 1;
    private static final int SELECT_MODEL = 3;
    /** Request code for BLUETOOTH_CONNECT. */
    private static final int BLUETOOTH_PERMISSION = 2;
    /**
     * Opened in onCreate. Holds the transport, host, port, Bluetooth device and rate, printer
     * model and custom label size under the keys written in start() and showCustomLabel().
     */
    private SharedPreferences preferences;
    private Button printerModel;
    /**
     * Spinner positions carry meaning elsewhere. For transport, 0 is TCP and 1 is Bluetooth. For
     * orientation, 1 is landscape. Duplex positions are mapped to modes in start().
     */
    private Spinner transport, paper, orientation, duplex, bluetoothRate;
    private LinearLayout duplexSettings;
    private EditText host, port, pageRange;
    private Button choose, print, test, customLabel;
    private TextView document, status;
    /**
     * Uri of the current document, null until openPdf sets it. While it is null, the print button
     * stays disabled and start(true) does nothing.
     */
    private Uri pdf;
    /**
     * Kept across recreation by onSaveInstanceState, but written to preferences only by start(),
     * so a newly picked model is not persisted until the user saves, tests or prints.
     */
    private int selectedModel;
    /**
     * Holds the same sizes as the paper spinner in the same order, so a spinner position indexes
     * this array directly. updatePaper rebuilds both together.
     */
    private PrintAttributes.MediaSize[] availablePaper;

    // ── Palette ──────────────────────────────────────────────────────────────
    private static final int INK = 0xFF162548;            // body text
    private static final int MUTED = 0xFF53617D;           // secondary labels
    private static final int BLUE = 0xFF2558D9;            // accent, press states
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SURFACE = 0xFFF2F5FA;         // page background (blue-tinted)
    private static final int FIELD = 0xFFF5F7FC;           // input fill
    private static final int BORDER = 0xFFDFE6F2;          // card / hairline border

    /**
     * Builds the whole view tree in order, and some steps depend on earlier ones. bluetoothAddress
     * must be loaded before the device button takes its title, and duplex and customLabel must
     * exist before updatePaper runs.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The key names read here must match the ones start() writes, or saved settings will not
        // come back on the next launch.
        preferences = getSharedPreferences("printer", MODE_PRIVATE);

        LinearLayout root = column();
        root.setBackgroundColor(SURFACE);

        // ── Brand header ─────────────────────────────────────────────────────
        LinearLayout header = column();
        header.setPadding(dp(22), dp(14), dp(22), dp(22));
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFF13234B, 0xFF2348A6}));
        text(header, "HP 离线打印", 27, WHITE, true);

        SpannableString brand = new SpannableString("样例云®提供技术支持 · 样例企业");
        // indexOf finds the registered-sign character, so both spans cover exactly that one
        // character (mark to mark + 1), raising it and shrinking it to 70%.
        int mark = brand.toString().indexOf('\u00AE');
        brand.setSpan(new SuperscriptSpan(), mark, mark + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        brand.setSpan(new RelativeSizeSpan(0.7f), mark, mark + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text(header, brand, 13, 0xFFE7EFFF, false);
        text(header, "Raw TCP / 蓝牙" + versionSuffix(), 13, 0xFFD4E0FF, false);
        root.addView(header);

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.setVerticalScrollBarEnabled(false);
        LinearLayout form = column();
        form.setPadding(dp(16), dp(16), dp(16), dp(20));
        scroller.addView(form);
        // Height 0 with weight 1 makes the scroller take all the vertical space left after the
        // header. The status bar, added to root later, therefore stays pinned below it.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout printerCard = card(form, "打印机");
        // The picker receives the current model as an extra. Its answer comes back through
        // onActivityResult with SELECT_MODEL.
        printerModel = button(printerCard, "", () -> startActivityForResult(
                new Intent(this, PrinterPickerActivity.class)
                        .putExtra("printer_model", selectedModel), SELECT_MODEL), false);
        // Used only when neither the saved instance state nor the preferences contain
        // "printer_model".
        int defaultModel = preferences.getBoolean("m1136", false)
                ? PrintEngine.MODEL_M1136 : PrintEngine.MODEL_1020;
        // Saved instance state wins over preferences, so a model picked but not yet saved survives
        // recreation. If there is no stored model, the boolean "m1136" chooses the M1136,
        // otherwise the 1020.
        selectedModel = state == null ? preferences.getInt("printer_model", defaultModel)
                : state.getInt("printer_model", defaultModel);
        // Any stored value the picker rejects falls back to the 1020, so name() and updatePaper()
        // always get a valid model.
        if (!PrinterPickerActivity.valid(selectedModel)) selectedModel = PrintEngine.MODEL_1020;
        printerModel.setText(PrinterPickerActivity.name(selectedModel));
        transport = new Spinner(this);
        // The background drawable is looked up by name at runtime. The same lookup is repeated for
        // every spinner on the screen.
        transport.setBackgroundResource(getResources().getIdentifier(
                "printer_spinner", "drawable", getPackageName()));
        transport.setPaddingRelative(dp(12), 0, dp(34), 0);
        transport.setMinimumHeight(dp(48));
        caption(printerCard, "通信方式", transport);
        printerCard.addView(transport, -1, -2);
        setOptions(transport, new String[] {"Raw TCP / JetDirect", "蓝牙串口 (SPP)"});
        // The saved boolean maps to a spinner position: true gives 1 (Bluetooth), false gives 0
        // (TCP).
        transport.setSelection(preferences.getBoolean("use_bluetooth", false) ? 1 : 0);

        LinearLayout tcpSettings = row(printerCard);
        host = input(cell(tcpSettings, 2, false), "打印服务器 IP 地址",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                preferences.getString("host", ""));
        host.setHint("192.168.1.100");
        port = input(cell(tcpSettings, 1, true), "端口",
                InputType.TYPE_CLASS_NUMBER, preferences.getString("port", "9100"));
        // Loaded before the device button is created, because bluetoothButtonTitle() reads them.
        // start() also sends to this saved address until the user picks another device.
        bluetoothAddress = preferences.getString("bluetooth_address", "");
        bluetoothName = preferences.getString("bluetooth_name", "");

        LinearLayout bluetoothSettings = column();
        printerCard.addView(bluetoothSettings);
        bluetoothRate = new Spinner(this);
        bluetoothRate.setBackgroundResource(getResources().getIdentifier(
                "printer_spinner", "drawable", getPackageName()));
        bluetoothRate.setPaddingRelative(dp(12), 0, dp(34), 0);
        bluetoothRate.setMinimumHeight(dp(48));
        caption(bluetoothSettings, "蓝牙发送速度", bluetoothRate);
        bluetoothSettings.addView(bluetoothRate, -1, -2);
        setOptions(bluetoothRate, new String[] {
                "低速 · 4 KiB/s", "适中 · 16 KiB/s", "快速 · 32 KiB/s",
                "高速 · 64 KiB/s", "超高速 · 96 KiB/s", "最高速 · 128 KiB/s"
        });
        // The default index is the "16 KiB/s" entry. The index is stored as-is, so reordering
        // the options changes what saved values mean.
        bluetoothRate.setSelection(preferences.getInt(BluetoothPrinter.RATE_KEY,
                BluetoothPrinter.DEFAULT_RATE));
        // The tag lets the device dialog find this button later, because btButton is a local
        // variable and not a field.
        Button btButton = button(bluetoothSettings, bluetoothButtonTitle(),
                this::pickBluetoothDevice, false);
        btButton.setTag("bluetooth-picker");

        AdapterView.OnItemSelectedListener transportSelected =
                new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Exactly one settings block is visible: TCP host and port for position 0,
                // Bluetooth rate and device for position 1.
                tcpSettings.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                bluetoothSettings.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        transport.setOnItemSelectedListener(transportSelected);
        // Called directly so the right block is visible on the first layout, instead of waiting
        // for the spinner's own selection callback.
        transportSelected.onItemSelected(transport, null, transport.getSelectedItemPosition(), 0);
        LinearLayout printerButtons = row(printerCard);
        // start(false, true) validates and saves the printer settings, then returns without
        // opening any connection.
        button(cell(printerButtons, 1, false), "保存打印机",
                () -> start(false, true), false);
        // start(false) validates, saves, then opens a connection with no document to report
        // whether the transport works.
        test = button(cell(printerButtons, 1, true), "测试连接",
                () -> start(false), false);

        LinearLayout jobCard = card(form, "打印任务");
        LinearLayout paperOptions = row(jobCard);
        paper = new Spinner(this);
        paper.setBackgroundResource(getResources().getIdentifier(
                "printer_spinner", "drawable", getPackageName()));
        paper.setPaddingRelative(dp(12), 0, dp(34), 0);
        paper.setMinimumHeight(dp(48));
        LinearLayout paperCell = cell(paperOptions, 3, false);
        caption(paperCell, "纸张", paper);
        paperCell.addView(paper, -1, -2);
        orientation = new Spinner(this);
        orientation.setBackgroundResource(getResources().getIdentifier(
                "printer_spinner", "drawable", getPackageName()));
        orientation.setPaddingRelative(dp(12), 0, dp(34), 0);
        orientation.setMinimumHeight(dp(48));
        LinearLayout orientationCell = cell(paperOptions, 2, true);
        caption(orientationCell, "方向", orientation);
        orientationCell.addView(orientation, -1, -2);
        setOptions(orientation, new String[] {"纵向", "横向"});

        duplexSettings = column();
        jobCard.addView(duplexSettings);
        duplex = new Spinner(this);
        duplex.setBackgroundResource(getResources().getIdentifier(
                "printer_spinner", "drawable", getPackageName()));
        duplex.setPaddingRelative(dp(12), 0, dp(34), 0);
        duplex.setMinimumHeight(dp(48));
        caption(duplexSettings, "双面", duplex);
        duplexSettings.addView(duplex, -1, -2);
        setOptions(duplex, new String[] {"单面", "双面 · 长边翻转", "双面 · 短边翻转"});
        customLabel = button(jobCard, "自定义标签尺寸", this::showCustomLabel, false);
        // Fills the paper spinner, shows or hides the duplex block and the custom-label button for
        // the current model.
        updatePaper(selectedModel, duplexSettings);

        document = text(jobCard, "尚未选择文件", 14, MUTED, false);
        document.setPadding(0, dp(14), 0, 0);
        document.setMaxLines(2);
        document.setEllipsize(TextUtils.TruncateAt.END);
        pageRange = input(jobCard, "页码范围", InputType.TYPE_CLASS_TEXT, "");
        pageRange.setHint("留空打印全部，例如 7 或 3-7");
        LinearLayout pdfButtons = row(jobCard);
        choose = button(cell(pdfButtons, 1, false), "选择 PDF", this::selectPdf, false);
        print = button(cell(pdfButtons, 1, true), "打印 PDF", () -> start(true), true);
        // Stays disabled until openPdf sets a document.
        print.setEnabled(false);
        button(form, "打开系统打印设置", () -> startActivity(
                new Intent("android.settings.ACTION_PRINT_SETTINGS")), false);

        // The status bar is added to root after the scroller, so it sits under the form and
        // outside the scrolling area. It stays hidden until showStatus gets a non-empty message.
        status = text(root, "", 14, INK, false);
        status.setPadding(dp(20), dp(12), dp(20), dp(12));
        status.setBackgroundColor(0xFFE4EDFF);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        // Together with requestFocus below, this puts focus on the root at startup instead of on
        // the first input field.
        root.setFocusableInTouchMode(true);
        setContentView(root);
        root.requestFocus();
        // Handles a launch through Open-with or Share. Later intents arrive through onNewIntent.
        openExternalPdf(getIntent());
    }

    /** Version suffix for the header, or empty if it cannot be read. */
    private String versionSuffix() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A null versionName yields an empty suffix. Otherwise the header reads " · v"
            // followed by the version name.
            return info.versionName != null ? " · v" + info.versionName : "";
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with rounding. For example, at density
        // 2.75, dp(16) = round(44.0) = 44. At density 1.5, dp(11) = round(16.5) = 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off, so cells holding captions and fields line up at their tops
        // instead of by their text baselines.
        layout.setBaselineAligned(false);
        parent.addView(layout, -1, -2);
        return layout;
    }

    private LinearLayout cell(LinearLayout parent, int weight, boolean gap) {
        LinearLayout layout = column();
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, -2, weight);
        // gap adds a start margin, so the second and later cells are separated from the cell
        // before them.
        if (gap) params.setMarginStart(dp(10));
        parent.addView(layout, params);
        return layout;
    }

    /** Filled rounded rectangle with an optional 1dp border. */
    private GradientDrawable rounded(int fill, int stroke, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border. Buttons pass 0 to get borderless tiles.
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    private TextView text(LinearLayout parent, CharSequence value, int sizeSp,
            int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        // Here "bold" means the medium-weight sans-serif family, not a bold style.
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        parent.addView(view, -1, -2);
        return view;
    }

    /** Grouping card: white tile with hairline border; its title doubles as heading. */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout layout = column();
        layout.setPadding(dp(16), dp(13), dp(16), dp(16));
        layout.setBackground(rounded(WHITE, BORDER, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(layout, params);
        TextView heading = text(layout, title, 19, INK, true);
        // setAccessibilityHeading exists only from API 28. Older devices show the same text
        // without the heading role.
        if (Build.VERSION.SDK_INT >= 28) {
            heading.setAccessibilityHeading(true);
        }
        return layout;
    }

    /** Adds a visible caption that is registered as the accessibility label of the control. */
    private void caption(LinearLayout parent, String text, View labelled) {
        // The control needs an id before setLabelFor can point the caption at it.
        labelled.setId(View.generateViewId());
        TextView label = text(parent, text, 13, MUTED, true);
        label.setLabelFor(labelled.getId());
        label.setPadding(0, dp(10), 0, dp(4));
    }

    /** Input with a persistent caption and an accent border on focus. */
    private EditText input(LinearLayout parent, String label, int type, String value) {
        EditText field = new EditText(this);
        field.setSingleLine();
        field.setInputType(type);
        field.setText(value);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setTextSize(15);
        field.setPaddingRelative(dp(12), 0, dp(12), 0);
        field.setMinimumHeight(dp(48));
        field.setBackground(rounded(FIELD, BORDER, 11));
        // Each focus change installs a fresh drawable, switching the border to BLUE while the
        // field has focus and back to BORDER when it loses it.
        field.setOnFocusChangeListener((view, focused) ->
                field.setBackground(rounded(FIELD, focused ? BLUE : BORDER, 11)));
        caption(parent, label, field);
        parent.addView(field, -1, -2);
        return field;
    }

    private void setOptions(Spinner spinner, String[] values) {
        // The item layout is resolved by name at runtime. The dropdown rows use the platform's
        // standard layout.
        int item = getResources().getIdentifier("printer_spinner_text", "layout", getPackageName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void updatePaper(int model, LinearLayout layout) {
        // The list depends on both the model and the preferences, which hold the custom label
        // size. That is why showCustomLabel calls this again after saving a size.
        availablePaper = PrintOptions.papers(model, preferences);
        customLabel.setVisibility(PrintOptions.isLabelPrinter(model)
                ? View.VISIBLE : View.GONE);
        String[] values = new String[availablePaper.length];
        for (int index = 0; index < values.length; index++) {
            values[index] = PrintOptions.paperLabel(availablePaper[index]);
        }
        // A new adapter replaces the old one, so the previous paper choice is not carried over.
        // showCustomLabel re-selects its size by id afterwards.
        setOptions(paper, values);
        layout.setVisibility(PrintOptions.supportsDuplex(model) ? View.VISIBLE : View.GONE);
        // Reset to single-sided on every rebuild, so a hidden duplex block never carries a
        // two-sided choice into start().
        duplex.setSelection(0);
    }

    private void showCustomLabel() {
        LinearLayout fields = column();
        fields.setPadding(dp(20), 0, dp(20), dp(12));
        // The fields start from the saved size, or 100 mm by 150 mm if none is saved.
        EditText width = input(fields, "宽度（mm，横跨打印头）", InputType.TYPE_CLASS_NUMBER,
                Integer.toString(preferences.getInt(PrintOptions.CUSTOM_LABEL_WIDTH, 100)));
        EditText height = input(fields, "长度（mm，走纸方向）", InputType.TYPE_CLASS_NUMBER,
                Integer.toString(preferences.getInt(PrintOptions.CUSTOM_LABEL_HEIGHT, 150)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("自定义标签尺寸").setView(fields)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // The dialog must be shown before getButton returns its buttons. Replacing the positive
        // listener keeps the dialog open on invalid input, because the builder's default handling
        // would dismiss it on any click.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            int widthMm;
            int heightMm;
            try {
                // Both fields are parsed in one try. A non-integer in either field stops here with
                // an error on the height field, and nothing is saved.
                widthMm = Integer.parseInt(width.getText().toString().trim());
                heightMm = Integer.parseInt(height.getText().toString().trim());
            } catch (NumberFormatException ignored) {
                height.setError("请输入整数毫米");
                return;
            }
            // A null result means the size was rejected. The ranges below decide which fields get
            // an error: width 120 and height 150 mark only the width, while width 5 and height 400
            // mark both.
            PrintAttributes.MediaSize size = PrintOptions.customLabel(widthMm, heightMm);
            if (size == null) {
                if (widthMm < 10 || widthMm > 100) width.setError("宽度须在 10–100 mm");
                if (heightMm < 10 || heightMm > 300) height.setError("长度须在 10–300 mm");
                return;
            }
            // Saved before updatePaper, because PrintOptions.papers reads the custom size from
            // preferences.
            preferences.edit()
                    .putInt(PrintOptions.CUSTOM_LABEL_WIDTH, widthMm)
                    .putInt(PrintOptions.CUSTOM_LABEL_HEIGHT, heightMm).apply();
            updatePaper(selectedModel, duplexSettings);
            // Finds the new custom size in the rebuilt list by id and selects it. If no id
            // matches, the first entry stays selected.
            for (int index = 0; index < availablePaper.length; index++) {
                if (availablePaper[index].getId().equals(size.getId())) {
                    paper.setSelection(index);
                    break;
                }
            }
            dialog.dismiss();
        });
    }

    // ── Buttons ──────────────────────────────────────────────────────────────
    private Button button(LinearLayout parent, String label, Runnable action,
            boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        // ColorStateList and StateListDrawable use the first entry that matches. The empty state
        // array matches everything, so the not-enabled entry must come first.
        int[][] states = {new int[] {-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new ColorStateList(states, new int[] {0xFF64748B, primary ? WHITE : BLUE}));
        StateListDrawable background = new StateListDrawable();
        background.addState(states[0], rounded(0xFFE1E7F1, 0, 11)); // disabled → flat grey
        background.addState(states[1], rounded(primary ? BLUE : 0xFFEDF2FF, 0, 11));
        // The ripple has no mask, so its press feedback is bounded by the rounded background it
        // wraps.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x234067C3), background, null));
        // Flat tiles: no elevation animation on press.
        button.setStateListAnimator(null);
        button.setPaddingRelative(dp(8), dp(5), dp(8), dp(5));
        button.setMinimumHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        parent.addView(button, params);
        return button;
    }

    /**
     * A null or empty message hides the bar, so callers clear it with showStatus("").
     */
    private void showStatus(String message) {
        status.setText(message);
        status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ── Bluetooth paired-device selection ────────────────────────────────────
    // Use a paired classic-SPP adapter.
    private String bluetoothAddress, bluetoothName;

    private String bluetoothButtonTitle() {
        // Shows a prompt until an address is stored, then "蓝牙设备 · " followed by the stored name.
        return bluetoothAddress.isEmpty() ? "选择已配对的蓝牙设备"
                : "蓝牙设备 · " + bluetoothName;
    }

    private void pickBluetoothDevice() {
        // Without permission, only the request is made here. onRequestPermissionsResult calls this
        // method again once the permission is granted.
        if (!BluetoothPrinter.hasPermission(this)) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                    BLUETOOTH_PERMISSION);
            return;
        }
        try {
            // The bonded set is copied into a list, so the dialog's index "which" maps back to the
            // same device its label came from.
            List<BluetoothDevice> devices =
                    new ArrayList<>(BluetoothPrinter.adapter(this).getBondedDevices());
            if (devices.isEmpty()) {
                showStatus("请先在手机蓝牙设置中配对支持 SPP 的打印机或适配器。");
                return;
            }
            String[] labels = new String[devices.size()];
            for (int index = 0; index < labels.length; index++) {
                BluetoothDevice device = devices.get(index);
                String name = device.getName();
                // A device with a null or empty name gets a generic label. The address is always
                // appended, so two devices with the same name can still be told apart.
                labels[index] = (name == null || name.isEmpty() ? "蓝牙设备" : name)
                        + " · " + device.getAddress();
            }
            new AlertDialog.Builder(this).setTitle("选择已配对的蓝牙设备")
                    .setItems(labels, (dialog, which) -> {
                        BluetoothDevice chosen = devices.get(which);
                        bluetoothAddress = chosen.getAddress();
                        String name = chosen.getName();
                        // With no usable name, the address doubles as the name, so the button
                        // title never ends empty after a pick.
                        bluetoothName = (name == null || name.isEmpty()) ? bluetoothAddress : name;
                        // Found by the tag set in onCreate. The choice is kept only in fields
                        // here, and start() writes it to preferences.
                        Button button = findViewById(android.R.id.content)
                                .findViewWithTag("bluetooth-picker");
                        button.setText(bluetoothButtonTitle());
                        showStatus("");
                    }).show();
        } catch (IOException | SecurityException error) {
            // Errors from reading the adapter or devices end up in the status bar, and no dialog
            // opens.
            showStatus(error.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == BLUETOOTH_PERMISSION) {
            // An empty grants array, which happens when the request is interrupted, counts as a
            // denial.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                pickBluetoothDevice();
            } else {
                showStatus("选择蓝牙设备需要「附近设备」权限。");
            }
        }
    }

    // ── PDF selection ────────────────────────────────────────────────────────
    private void selectPdf() {
        // Opens the system picker for openable PDF documents. The chosen Uri returns through
        // onActivityResult with SELECT_PDF.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        startActivityForResult(intent, SELECT_PDF);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SELECT_MODEL) {
            if (result == RESULT_OK && data != null) {
                int selected = data.getIntExtra("printer_model", -1);
                // A missing extra gives -1, which valid() rejects. Choosing the current model
                // again is ignored, so its paper and duplex choices are not reset.
                if (PrinterPickerActivity.valid(selected) && selected != selectedModel) {
                    selectedModel = selected;
                    printerModel.setText(PrinterPickerActivity.name(selected));
                    updatePaper(selected, duplexSettings);
                }
            }
        } else if (request == SELECT_PDF && result == RESULT_OK && data != null
                && data.getData() != null) {
            // Documents from the system picker take the same path as shared or opened ones.
            openPdf(data.getData());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Read back in onCreate ahead of preferences, so an unsaved model choice survives
        // recreation.
        state.putInt("printer_model", selectedModel);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the launch intent.
        setIntent(intent);
        openExternalPdf(intent);
    }

    /** Handles Android's standard PDF Open-with and Share-to targets. */
    private void openExternalPdf(Intent intent) {
        // Only the exact MIME type "application/pdf" counts. VIEW reads the data Uri, SEND reads
        // EXTRA_STREAM, and any other action is ignored without a message.
        if (intent == null || !"application/pdf".equals(intent.getType())) return;
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) uri = (Uri) stream;
        } else {
            return;
        }
        if (uri == null || !"content".equals(uri.getScheme())) {
            showStatus("无法打开这个 PDF。请使用「选择 PDF」打开原文件。");
            return;
        }
        openPdf(uri);
        // Posted so it runs after layout, when the field has real size. The rectangle reaches 58
        // dp below the field, so the area under it scrolls into view too.
        pageRange.post(() -> pageRange.requestRectangleOnScreen(new Rect(
                0, 0, pageRange.getWidth(), pageRange.getHeight() + dp(58)), true));
    }

    private void openPdf(Uri selected) {
        pdf = selected;
        String name = "已选择 PDF";
        // Asks the provider only for the display name. The default label stays if the cursor is
        // null, empty or holds a null name.
        try (Cursor cursor = getContentResolver().query(pdf, new String[] {
                OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Keep the default name if the provider cannot be queried.
        }
        document.setText(name);
        // Each new document starts with an empty page range.
        pageRange.setText("");
        // Choose is disabled only while a job runs; the job's result enables print again then.
        print.setEnabled(choose.isEnabled());
        showStatus("");
    }

    // ── Test or print ────────────────────────────────────────────────────────
    private void start(final boolean printPdf) {
        // Test or print without the save-only shortcut.
        start(printPdf, false);
    }

    private void start(final boolean printPdf, final boolean saveOnly) {
        // Every UI value the job needs is read here on the UI thread and held in final locals,
        // because the worker thread and its lambdas may not touch the views.
        final int model = selectedModel;
        final boolean bluetoothTransport = transport.getSelectedItemPosition() == 1;
        final String endpoint = host.getText().toString().trim();
        // The TCP path passes an empty device address.
        final String deviceAddress = bluetoothTransport ? bluetoothAddress : "";
        final String deviceName = bluetoothName;

        final int networkPort;
        if (bluetoothTransport) {
            // networkPort is final and captured by the worker, so it must be assigned on every
            // path. On the Bluetooth path it is 9100.
            networkPort = 9100;
            // With no device chosen or no permission, this opens the device picker (or the
            // permission request) and drops the request. The user presses the button again
            // afterwards.
            if (deviceAddress.isEmpty() || !BluetoothPrinter.hasPermission(this)) {
                pickBluetoothDevice();
                return;
            }
        } else {
            try {
                networkPort = Integer.parseInt(port.getText().toString().trim());
                // Out-of-range ports reuse the non-number path. For example, "0" and "70000" both
                // show the same message as "abc".
                if (networkPort < 1 || networkPort > 65535) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException ignored) {
                showStatus("请输入 1–65535 之间的端口。");
                return;
            }
            if (endpoint.isEmpty()) {
                showStatus("请输入打印服务器 IP 地址。");
                return;
            }
        }
        // Print without a document returns silently and saves nothing. The print button is
        // normally disabled in that case.
        if (printPdf && pdf == null) return;

        // Runs on every valid save, test or print. Only the active transport's own fields are
        // written, so the other transport's saved values stay as they were.
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("use_bluetooth", bluetoothTransport)
                .putInt("printer_model", model);
        if (bluetoothTransport) {
            editor.putString("bluetooth_address", deviceAddress)
                    .putString("bluetooth_name", deviceName)
                    .putInt(BluetoothPrinter.RATE_KEY, bluetoothRate.getSelectedItemPosition());
        } else {
            editor.putString("host", endpoint)
                    .putString("port", Integer.toString(networkPort));
        }
        editor.apply();

        if (saveOnly) {
            showStatus("打印机已保存。启用系统打印服务后即可选择。");
            return;
        }

        // Math.max maps an invalid position of -1 to the first paper.
        int paperIndex = Math.max(0, paper.getSelectedItemPosition());
        PrintAttributes.MediaSize paperSize = availablePaper[paperIndex];
        // The size is forced into one orientation either way, so a size's default orientation
        // never overrides the spinner.
        if (orientation.getSelectedItemPosition() == 1) paperSize = paperSize.asLandscape();
        else paperSize = paperSize.asPortrait();
        // Spinner order is 单面 / 双面·长边 / 双面·短边 — align the three.
        int duplexPosition = duplex.getSelectedItemPosition();
        // Position 1 gives long-edge duplex, position 2 short-edge, and anything else none. For
        // example, "双面 · 短边翻转" at position 2 becomes DUPLEX_MODE_SHORT_EDGE.
        int duplexMode = duplexPosition == 1
                ? PrintAttributes.DUPLEX_MODE_LONG_EDGE
                : duplexPosition == 2 ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                : PrintAttributes.DUPLEX_MODE_NONE;
        PrintOptions options = new PrintOptions(model, paperSize, duplexMode);
        // Checked only for printing. A connection test ignores the paper and duplex combination.
        if (printPdf && options.hasUnsupportedDuplexPaper()) {
            showStatus("此纸型请选单面，或改用 A4 / Letter 双面打印。");
            return;
        }

        final PrintPages range;
        try {
            // A test always parses an empty range, so its page field cannot block it. For
            // printing, the field is parsed as typed, such as "7" or "3-7".
            range = PrintPages.fromInput(printPdf ? pageRange.getText().toString() : "");
        } catch (IllegalArgumentException error) {
            showStatus(error.getMessage());
            return;
        }
        // A snapshot of the document. The worker uses this copy even if openPdf replaces pdf while
        // the job runs.
        final Uri selectedDocument = pdf;
        // These controls stay disabled until the worker's result is posted back, so a second job
        // cannot start meanwhile.
        transport.setEnabled(false);
        printerModel.setEnabled(false);
        test.setEnabled(false);
        choose.setEnabled(false);
        print.setEnabled(false);
        final String transportName = bluetoothTransport ? "蓝牙 SPP" : "TCP";
        showStatus(printPdf ? "正在生成离线打印数据…" : "正在测试 " + transportName + " 连接…");

        // Network and Bluetooth I/O run on this separate thread, off the UI thread.
        new Thread(() -> {
            String message;
            try {
                if (printPdf) {
                    // try-with-resources closes the document stream once printPdf returns or
                    // throws.
                    try (InputStream input = getContentResolver().openInputStream(selectedDocument)) {
                        // The progress callback comes from the worker, so it hops to the UI thread
                        // before changing the status text.
                        PrintEngine.printPdf(MainActivity.this, input, endpoint, networkPort,
                                deviceAddress, model, 1, options, range,
                                () -> runOnUiThread(() -> showStatus(
                                        "正在通过 " + transportName + " 发送…")));
                    }
                    message = "打印数据已发送。请检查打印机是否出纸。";
                } else {
                    // A test passes null as the payload. Returning without an exception is
                    // reported as a successful connection.
                    if (bluetoothTransport) BluetoothPrinter.send(this, deviceAddress, null);
                    else PrintEngine.send(endpoint, networkPort, null);
                    message = transportName + " 连接成功。";
                }
            } catch (Exception error) {
                // Any exception, from opening the document, parsing it or sending, becomes a
                // failure message with its text.
                message = "操作失败。 " + error.getMessage();
            }
            final String result = message;
            runOnUiThread(() -> {
                showStatus(result);
                transport.setEnabled(true);
                printerModel.setEnabled(true);
                test.setEnabled(true);
                choose.setEnabled(true);
                // pdf is read when the result arrives, so print is re-enabled only if a document
                // is set.
                print.setEnabled(pdf != null);
            });
        }, "hp1020-print").start();
    }
}
