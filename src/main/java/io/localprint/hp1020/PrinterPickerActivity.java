/*
 * Shows every printer model as one tappable row in a scrolling vertical list: the built-in names
 * first, in model-number order, then each profile from GutenprintCatalog.all(). The model passed
 * in the "printer_model" extra is drawn blue and bold with a check mark. A tap sets RESULT_OK with
 * the tapped model in that same extra and finishes. The static valid and name helpers use the same
 * two-part numbering, so other code can check and label a stored model without opening the list.
 */
package io.localprint.hp1020;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The model list: the built-in printers (PrintEngine's MODEL_* numbers), then the Gutenprint and
 * ESC/P-R catalog. It marks the model passed in "printer_model", and a tap returns the chosen one
 * in the same extra.
 */
public final class PrinterPickerActivity extends Activity {
    /** Indexed by PrintEngine's MODEL_* numbers 0–24. */
    private static final String[] NAMES = {
            "HP LaserJet 1020", "HP LaserJet M1136 MFP", "HP LaserJet M1005 MFP",
            "HP Smart Tank 519", "Epson LQ-730K", "HP LaserJet P1606dn",
            "HP Color LaserJet Pro MFP M277n", "HP Color LaserJet Pro MFP M277dw",
            "HP Color LaserJet Enterprise MFP M775", "HP Color LaserJet Enterprise M555",
            "Canon iR-ADV C3373", "Brother DCP-7060D", "Fuji Xerox DocuPrint P228 db",
            "HP LaserJet P1007", "HP LaserJet Pro P1108", "HP LaserJet Pro MFP M126a",
            "TSC TTP-245", "Zebra ZD888", "Zebra ZD420", "Zebra ZD888 (300 dpi)",
            "Zebra ZD420 (300 dpi)", "Brother HL-2260", "Brother HL-2140", "Brother MFC-7380",
            "Lenovo M7405D"};
    private static final int INK = 0xFF162548;
    private static final int BLUE = 0xFF2558D9;

    /**
     * A model is valid if it indexes NAMES or is a catalog id; && binds tighter than ||, so the
     * range test is one operand. For example, 24 is valid as the last built-in, and 25 only if the
     * catalog has a profile with that id.
     */
    static boolean valid(int model) {
        return model >= 0 && model < NAMES.length || GutenprintCatalog.get(model) != null;
    }

    /**
     * Precondition: valid(model) holds, because an id that get does not find leaves profile null
     * and the next line throws.
     */
    static String name(int model) {
        if (model >= 0 && model < NAMES.length) return NAMES[model];
        GutenprintCatalog.Profile profile = GutenprintCatalog.get(model);
        return profile.brand + " " + profile.name;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int current = getIntent().getIntExtra("printer_model", -1);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xFFF2F5FA);
        // The title is added through row like the entries but gets no click listener, so tapping
        // it returns nothing.
        TextView title = row(list, "选择打印机型号", 0xFFFFFFFF);
        title.setTextSize(22);
        title.setBackgroundColor(0xFF13234B);
        for (int model = 0; model < NAMES.length; model++) add(list, model, current);
        for (GutenprintCatalog.Profile profile : GutenprintCatalog.all()) {
            add(list, profile.id, current);
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(list);
        setContentView(scroller);
    }

    private void add(LinearLayout list, int model, int current) {
        boolean chosen = model == current;
        TextView item = row(list, (chosen ? "✓ " : "") + name(model), chosen ? BLUE : INK);
        item.setSelected(chosen);
        if (chosen) item.setTypeface(Typeface.DEFAULT_BOLD);
        // The lambda captures this row's model, so each row returns its own number whichever row
        // was marked.
        item.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent().putExtra("printer_model", model));
            finish();
        });
    }

    private TextView row(LinearLayout list, String text, int color) {
        // Sizes are given in dp and multiplied by density; at density 2, the 48 minimum height
        // becomes 96 pixels and the 20 side padding 40 pixels.
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(16);
        view.setMinHeight(Math.round(48 * density));
        view.setPadding(Math.round(20 * density), Math.round(12 * density),
                Math.round(20 * density), Math.round(12 * density));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row spans the list.
        list.addView(view, -1, -2);
        return view;
    }
}
