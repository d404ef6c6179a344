/*
 * Resolves a print job's paper, orientation, duplex mode and colour flag for a numbered printer
 * model, and supplies the per-model tables and arithmetic the rest of the program uses. An
 * instance picks its paper from the list returned by papers(printer) and falls back to that list's
 * first entry. Label printers may instead take a custom size parsed from the requested media id.
 * Static helpers convert between mils, millimetres and pixels, name papers for display, and
 * classify models by driver family and duplex support. pageTransform builds the matrix that fits a
 * rendered page onto the output area.
 */
package io.localprint.hp1020;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.print.PrintAttributes;

import java.util.Arrays;

final class PrintOptions {
    static final String CUSTOM_LABEL_WIDTH = "custom_label_width_mm";
    static final String CUSTOM_LABEL_HEIGHT = "custom_label_height_mm";
    /**
     * Prefix for custom label ids; the rest of the id is the width, the letter x, then the height,
     * in whole millimetres, e.g. label-custom-60x40.
     */
    private static final String CUSTOM_PREFIX = "label-custom-";

    /**
     * Dimensions are in mils, thousandths of an inch, as MediaSize expects.
     */
    static final PrintAttributes.MediaSize CONTINUOUS = new PrintAttributes.MediaSize(
        "tractor-9.5x11", "连续纸 9.5 × 11 英寸", 9_500, 11_000);
    private static final PrintAttributes.MediaSize LABEL_100_150 =
        label("label-100x150", 100, 150);
    private static final PrintAttributes.MediaSize LABEL_100_100 =
        label("label-100x100", 100, 100);
    private static final PrintAttributes.MediaSize LABEL_72_130 =
        label("label-72x130", 72, 130);
    private static final PrintAttributes.MediaSize LABEL_50_30 =
        label("label-50x30", 50, 30);
    private static final PrintAttributes.MediaSize LABEL_40_30 =
        label("label-40x30", 40, 30);

    /**
     * Builds a label size in portrait form, so the smaller side becomes the width in mils. For 50
     * × 30 mm the width is round(30000 / 25.4) = 1181 and the height is round(50000 / 25.4) =
     * 1969, while the display label keeps the given order.
     */
    private static PrintAttributes.MediaSize label(String id, int w, int h) {
        return new PrintAttributes.MediaSize(id, w + " × " + h + " mm",
            Math.round(Math.min(w, h) * 1000.0f / 25.4f),
            Math.round(Math.max(w, h) * 1000.0f / 25.4f));
    }

    /**
     * Either an entry of papers(printer) or, for label printers only, a custom size validated by
     * customLabel.
     */
    final PrintAttributes.MediaSize paper;
    /**
     * Holds one of the internal codes listed in the constructor; it is 1 for every model outside
     * supportsDuplex.
     */
    final int duplex;
    final boolean landscape;
    final boolean monochrome;

    PrintOptions(int printer, PrintAttributes.MediaSize requested, int requestedDuplex) {
        this(printer, requested, requestedDuplex, false);
    }

    PrintOptions(
        int printer,
        PrintAttributes.MediaSize requested,
        int requestedDuplex,
        boolean monochrome
    ) {
        this.monochrome = monochrome;
        // A null request counts as portrait. The orientation is read from the request even when
        // its size is not offered and a different paper is chosen.
        landscape = requested != null && !requested.isPortrait();
        // Defaults to the model's first listed paper. Ids are compared rather than objects, so a
        // request naming an unlisted size keeps this default.
        PrintAttributes.MediaSize selected = papers(printer)[0];
        if (requested != null) {
            for (PrintAttributes.MediaSize candidate : papers(printer)) {
                if (candidate.getId().equals(requested.getId())) selected = candidate;
            }
        }
        // Custom label ids never appear in papers(printer), so the id loop above cannot match
        // them; they are rebuilt here and replace the selection when valid.
        PrintAttributes.MediaSize custom = isLabelPrinter(printer)
            ? customFromMedia(requested) : null;
        paper = custom != null ? custom : selected;
        // Internal duplex codes: 1 = simplex, 2 = long edge, 3 = short edge.
        if (supportsDuplex(printer)) {
            duplex = requestedDuplex == PrintAttributes.DUPLEX_MODE_LONG_EDGE
                ? 2
                : requestedDuplex == PrintAttributes.DUPLEX_MODE_SHORT_EDGE ? 3 : 1;
        } else {
            duplex = 1;
        }
    }

    /**
     * Treats every model constant from MODEL_TTP245 through MODEL_ZD420_300 inclusive as a label
     * printer, so a label model numbered outside that span is handled as a page printer.
     */
    static boolean isLabelPrinter(int printer) {
        return printer >= PrintEngine.MODEL_TTP245 && printer <= PrintEngine.MODEL_ZD420_300;
    }

    /**
     * Returns 12 for the two listed models and 8 for every other printer, including non-label
     * ones.
     */
    static int labelDotsPerMm(int printer) {
        return printer == PrintEngine.MODEL_ZD888_300 || printer == PrintEngine.MODEL_ZD420_300
            ? 12 : 8;
    }

    /**
     * Tells whether a label is nominally wider than tall. Presets are checked by identity, and
     * custom ids are parsed, which relies on the WxH form written by customLabel. Every other
     * paper, including the three larger presets, returns false.
     */
    private static boolean wideLabel(PrintAttributes.MediaSize paper) {
        if (paper == LABEL_50_30 || paper == LABEL_40_30) return true;
        String id = paper.getId();
        if (!id.startsWith(CUSTOM_PREFIX)) return false;
        int separator = id.indexOf('x', CUSTOM_PREFIX.length());
        int width = Integer.parseInt(id.substring(CUSTOM_PREFIX.length(), separator));
        int height = Integer.parseInt(id.substring(separator + 1));
        return width > height;
    }

    /**
     * Widths outside 10–100 mm or heights outside 10–300 mm give null. A size equal to a preset
     * returns that preset, so 100 × 150 gives LABEL_100_150 rather than a custom id; only other
     * sizes get a label-custom- id.
     */
    static PrintAttributes.MediaSize customLabel(int widthMm, int heightMm) {
        if (widthMm < 10 || widthMm > 100 || heightMm < 10 || heightMm > 300) return null;
        for (PrintAttributes.MediaSize paper : labelPapers()) {
            if (labelWidth(paper) == widthMm && labelHeight(paper) == heightMm) return paper;
        }
        return label(CUSTOM_PREFIX + widthMm + "x" + heightMm, widthMm, heightMm);
    }

    /**
     * Returns null for null, for non-custom ids, for ids without exactly one x, for non-numeric
     * parts and for sizes that customLabel rejects; label-custom-60x40 yields a 60 × 40 mm size.
     */
    private static PrintAttributes.MediaSize customFromMedia(
        PrintAttributes.MediaSize paper
    ) {
        if (paper == null || !paper.getId().startsWith(CUSTOM_PREFIX)) return null;
        String[] size = paper.getId().substring(CUSTOM_PREFIX.length()).split("x");
        if (size.length != 2) return null;
        try {
            return customLabel(
                Integer.parseInt(size[0]),
                Integer.parseInt(size[1]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static PrintAttributes.MediaSize[] labelPapers() {
        return new PrintAttributes.MediaSize[] {
            LABEL_100_150, LABEL_100_100, LABEL_72_130, LABEL_50_30, LABEL_40_30};
    }

    /**
     * Adds the saved custom label to the list for label printers. Unset preferences read as 0,
     * which customLabel rejects. A saved size that matches a preset comes back without the custom
     * prefix and is skipped, so it is not listed twice. The custom entry goes last, leaving the
     * default first entry unchanged.
     */
    static PrintAttributes.MediaSize[] papers(int printer, SharedPreferences preferences) {
        PrintAttributes.MediaSize[] papers = papers(printer);
        if (!isLabelPrinter(printer)) return papers;
        int width = preferences.getInt(CUSTOM_LABEL_WIDTH, 0);
        int height = preferences.getInt(CUSTOM_LABEL_HEIGHT, 0);
        PrintAttributes.MediaSize custom = customLabel(width, height);
        if (custom == null || !custom.getId().startsWith(CUSTOM_PREFIX)) return papers;
        PrintAttributes.MediaSize[] withCustom =
            Arrays.copyOf(papers, papers.length + 1);
        withCustom[papers.length] = custom;
        return withCustom;
    }

    /**
     * Gives the nominal width in mm by undoing the portrait swap that label makes for wide labels:
     * for 50 × 30 the stored height of 1969 mils maps back to 50.
     */
    static int labelWidth(PrintAttributes.MediaSize paper) {
        return millimeters(wideLabel(paper) ? paper.getHeightMils() : paper.getWidthMils());
    }

    static int labelHeight(PrintAttributes.MediaSize paper) {
        return millimeters(wideLabel(paper) ? paper.getWidthMils() : paper.getHeightMils());
    }

    /**
     * Rotation is needed when the job orientation differs from the label's nominal shape; a
     * landscape job on a wide label, or a portrait job on a tall one, is drawn unrotated.
     */
    static boolean rotateLabel(PrintAttributes.MediaSize paper, boolean landscape) {
        return landscape != wideLabel(paper);
    }

    /**
     * Rounds to whole millimetres, which undoes the rounding in label for these sizes; 1181 mils
     * gives round(29.997) = 30.
     */
    private static int millimeters(int mils) {
        return Math.round(mils * 25.4f / 1000.0f);
    }

    static boolean usesBrlaser(int printer) {
        return printer == PrintEngine.MODEL_DCP7060D || printer == PrintEngine.MODEL_P228DB
            || printer == PrintEngine.MODEL_HL2260 || printer == PrintEngine.MODEL_HL2140
            || printer == PrintEngine.MODEL_MFC7380 || printer == PrintEngine.MODEL_M7405D;
    }

    /**
     * Order matters: label printers come first, then any Gutenprint profile overrides the
     * per-model lists below. Every non-label list here starts with A4, which the constructor uses
     * as the default.
     */
    static PrintAttributes.MediaSize[] papers(int printer) {
        if (isLabelPrinter(printer)) return labelPapers();
        GutenprintCatalog.Profile profile = GutenprintCatalog.get(printer);
        if (profile != null) return profile.mediaSizes();
        if (printer == PrintEngine.MODEL_M126A) {
            return new PrintAttributes.MediaSize[] {PrintAttributes.MediaSize.ISO_A4};
        }
        if (printer == PrintEngine.MODEL_M775 || printer == PrintEngine.MODEL_C3373) {
            return new PrintAttributes.MediaSize[] {
                PrintAttributes.MediaSize.ISO_A4,
                PrintAttributes.MediaSize.ISO_A3,
                PrintAttributes.MediaSize.NA_LETTER
            };
        }
        if (usesBrlaser(printer)) {
            return new PrintAttributes.MediaSize[] {
                PrintAttributes.MediaSize.ISO_A4,
                PrintAttributes.MediaSize.NA_LETTER
            };
        }
        if (printer == PrintEngine.MODEL_EPSON730) {
            return new PrintAttributes.MediaSize[] {
                PrintAttributes.MediaSize.ISO_A4, CONTINUOUS
            };
        }
        if (printer == PrintEngine.MODEL_TANK519) {
            return new PrintAttributes.MediaSize[] {
                PrintAttributes.MediaSize.ISO_A4,
                PrintAttributes.MediaSize.ISO_A5,
                PrintAttributes.MediaSize.ISO_B5,
                PrintAttributes.MediaSize.JIS_B5
            };
        }
        if (printer == PrintEngine.MODEL_1020) {
            return new PrintAttributes.MediaSize[] {
                PrintAttributes.MediaSize.ISO_A4,
                PrintAttributes.MediaSize.ISO_A5,
                PrintAttributes.MediaSize.ISO_B5,
                PrintAttributes.MediaSize.JIS_B5,
                PrintAttributes.MediaSize.NA_LETTER
            };
        }
        return new PrintAttributes.MediaSize[] {
            PrintAttributes.MediaSize.ISO_A4,
            PrintAttributes.MediaSize.ISO_A5,
            PrintAttributes.MediaSize.JIS_B5,
            PrintAttributes.MediaSize.NA_LETTER
        };
    }

    /**
     * Gutenprint sizes show their own label, and label ids, custom ones included, are rebuilt from
     * millimetres. Any paper not matched below, A4 included, is shown as A4.
     */
    static String paperLabel(PrintAttributes.MediaSize paper) {
        if (paper.getId().startsWith("gutenprint-")) {
            return paper.getLabel(null).toString();
        }
        if (paper.getId().startsWith("label-")) {
            return labelWidth(paper) + " × " + labelHeight(paper) + " mm";
        }
        if (paper.equals(PrintAttributes.MediaSize.ISO_A3)) return "A3";
        if (paper.equals(PrintAttributes.MediaSize.ISO_A5)) return "A5";
        if (paper.equals(PrintAttributes.MediaSize.ISO_B5)) return "B5 (ISO)";
        if (paper.equals(PrintAttributes.MediaSize.JIS_B5)) return "B5 (JIS)";
        if (paper.equals(PrintAttributes.MediaSize.NA_LETTER)) return "Letter";
        if (paper.equals(CONTINUOUS)) return "连续纸 9.5 × 11 英寸";
        return "A4";
    }

    /**
     * Converts mils to pixels at the given resolution; ISO A4's 8270-mil width at 600 dpi gives
     * 4962.
     */
    static int pixels(int mils, int dpi) {
        return Math.round(mils * dpi / 1000.0f);
    }

    /**
     * Maps the paper to a laser driver code; A4 and every size not listed share the final default.
     */
    int laserPaperCode() {
        if (paper.equals(PrintAttributes.MediaSize.ISO_A5)) return 0x0b;
        if (paper.equals(PrintAttributes.MediaSize.ISO_B5)) return 0x103;
        if (paper.equals(PrintAttributes.MediaSize.JIS_B5)) return 0x0d;
        if (paper.equals(PrintAttributes.MediaSize.NA_LETTER)) return 0x01;
        return 0x09;
    }

    static boolean usesPostScript(int printer) {
        return printer == PrintEngine.MODEL_M277N || printer == PrintEngine.MODEL_M277DW
            || printer == PrintEngine.MODEL_M775 || printer == PrintEngine.MODEL_M555
            || printer == PrintEngine.MODEL_C3373;
    }

    static boolean supportsDuplex(int printer) {
        return printer == PrintEngine.MODEL_P1606 || printer == PrintEngine.MODEL_M277DW
            || printer == PrintEngine.MODEL_M775 || printer == PrintEngine.MODEL_M555
            || printer == PrintEngine.MODEL_C3373 || printer == PrintEngine.MODEL_DCP7060D
            || printer == PrintEngine.MODEL_P228DB;
    }

    /**
     * True only when a two-sided mode is set and the paper is not A4, Letter or A3.
     */
    boolean hasUnsupportedDuplexPaper() {
        return duplex != 1
            && !paper.equals(PrintAttributes.MediaSize.ISO_A4)
            && !paper.equals(PrintAttributes.MediaSize.NA_LETTER)
            && !paper.equals(PrintAttributes.MediaSize.ISO_A3);
    }

    /**
     * Fits a width × height page inside a renderWidth × renderHeight target, keeping the aspect
     * ratio, leaving at least margin on each side, and centring it. With rotate set, the fit is
     * done in a frame with the target's sides swapped, which is then turned 90 degrees into place.
     * For example, a 100 × 200 page placed into 300 × 300 with margin 10 scales by min(2.8, 1.4) =
     * 1.4 to 140 × 280 and shifts by (80, 10).
     */
    static Matrix pageTransform(
        final int width,
        final int height,
        final int renderWidth,
        final int renderHeight,
        final int margin,
        final boolean rotate
    ) {
        float rotatedWidth = rotate ? renderHeight : renderWidth;
        float rotatedHeight = rotate ? renderWidth : renderHeight;
        float requestedWidth = rotatedWidth - margin * 2.0f;
        float requestedHeight = rotatedHeight - margin * 2.0f;
        // Taking the smaller ratio keeps both sides inside the area left after margins.
        float scale = Math.min(requestedWidth / width, requestedHeight / height);
        Matrix transform = new Matrix();
        transform.setScale(scale, scale);
        transform.postTranslate(
            (rotatedWidth - width * scale) / 2.0f,
            (rotatedHeight - height * scale) / 2.0f);
        if (rotate) {
            // Android's 90-degree rotation maps (x, y) to (−y, x), which puts the frame at
            // negative x; shifting by renderWidth moves it back to 0..renderWidth.
            transform.postRotate(90);
            transform.postTranslate(renderWidth, 0);
        }
        return transform;
    }
}
