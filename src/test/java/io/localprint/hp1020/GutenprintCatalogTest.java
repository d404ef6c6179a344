/*
 * Checks the model catalog that the application loads at startup, and how a bad asset is handled.
 * The first test expects L310 to use a Gutenprint driver with A4 as its first paper, and exactly
 * one ESC/P-R profile, whose first paper asks for 360 dpi and PLAIN_NORMAL. The second builds a
 * temporary APK holding only a malformed gutenprint-models.tsv and loads it, expecting a logged
 * NumberFormatException while the earlier catalog stays usable.
 */
package io.localprint.hp1020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.print.PrintAttributes.MediaSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Gutenprint and ESC/P-R models that PrinterApplication loads from the assets. */
@RunWith(RobolectricTestRunner.class)
public class GutenprintCatalogTest {
    @Test
    public void loadsBothAssets() {
        GutenprintCatalog.Profile l310 = GutenprintCatalog.get(PrintEngine.MODEL_L310);
        assertEquals("escp2-l310", l310.driver);
        assertFalse(l310.usesEscpr());
        assertEquals(MediaSize.ISO_A4, l310.papers[0].size);
        int escpr = 0;
        for (GutenprintCatalog.Profile profile : GutenprintCatalog.all()) {
            if (profile.usesEscpr()) {
                escpr++;
                assertEquals(360, profile.papers[0].dpi);
                assertEquals("PLAIN_NORMAL", profile.papers[0].quality);
            }
        }
        assertEquals(1, escpr);
    }

    @Test
    public void logsAMalformedLineAndKeepsTheCatalog() throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under assets/ so AssetManager serves it once the zip is added as an
            // asset path.
            out.putNextEntry(new ZipEntry("assets/gutenprint-models.tsv"));
            out.write("escp2-x\tEpson\tX\tA4|A4|wide|11693|3\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        GutenprintCatalog.load(assets);
        assertTrue(ShadowLog.getLogsForTag("GutenprintCatalog").stream().anyMatch(entry ->
                entry.msg.equals("Could not load gutenprint-models.tsv")
                        && entry.throwable instanceof NumberFormatException));
        // L310 still resolves after the failed load, so a load that throws leaves the catalog from
        // startup in place.
        assertEquals("escp2-l310", GutenprintCatalog.get(PrintEngine.MODEL_L310).driver);
    }
}
