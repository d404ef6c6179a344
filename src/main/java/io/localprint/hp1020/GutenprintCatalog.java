/*
 * Builds an in-memory table of printer profiles from two tab-separated asset files. Each line
 * gives a driver, a brand, a name and one or more pipe-separated paper entries. Profile turns a
 * line into an ID, a color-mode mask and a list of papers with distinct sizes, and Paper maps each
 * entry to an Android MediaSize plus optional ESC/P-R raster settings. PROFILES starts empty, so
 * load must run before get or all return any profile.
 */
package io.localprint.hp1020;

import android.content.res.AssetManager;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class GutenprintCatalog {
    static final class Profile {
        final int id;
        final String driver;
        final String brand;
        final String name;
        final int colors;
        final Paper[] papers;

        Profile(String[] fields) {
            driver = fields[0];
            // The escp2-l310 driver keeps the fixed PrintEngine.MODEL_L310 ID; every other ID sets
            // bit 30 and keeps 30 hash bits, so it is positive and lies from 0x40000000 to
            // 0x7fffffff.
            id = "escp2-l310".equals(driver)
                    ? PrintEngine.MODEL_L310
                    : 0x40000000 | (driver.hashCode() & 0x3fffffff);
            brand = fields[1];
            name = fields[2];
            Paper first = new Paper(fields[3]);
            int usableColors = first.colors;
            Map<String, Paper> uniqueSizes = new LinkedHashMap<>();
            // The loop starts again at the first paper, so that paper is kept as well. A paper is
            // kept only if its color mask overlaps the running mask and its size is new, and the
            // mask then narrows: masks 3, 1 and 2 keep the first two papers, leave the mask at 1
            // and drop the third.
            for (int index = 3; index < fields.length; index++) {
                Paper paper = new Paper(fields[index]);
                if ((paper.colors & usableColors) != 0 &&
                        !uniqueSizes.containsKey(paper.size.getId())) {
                    uniqueSizes.put(paper.size.getId(), paper);
                    usableColors &= paper.colors;
                }
            }
            papers = uniqueSizes.values().toArray(new Paper[0]);
            colors = usableColors;
        }

        boolean usesEscpr() {
            return driver.startsWith("escpr-");
        }

        MediaSize[] mediaSizes() {
            MediaSize[] sizes = new MediaSize[papers.length];
            for (int index = 0; index < papers.length; index++) {
                sizes[index] = papers[index].size;
            }
            return sizes;
        }

        Paper paper(MediaSize selected) {
            for (Paper paper : papers) {
                if (paper.size.getId().equals(selected.getId())) return paper;
            }
            // A size that matches no kept paper falls back to the first kept paper.
            return papers[0];
        }
    }

    static final class Paper {
        final String code;
        final MediaSize size;
        final int colors;
        final int dpi;
        final int rasterWidth;
        final int rasterHeight;
        final String quality;
        final String inputSlot;

        Paper(String entry) {
            // The -1 limit keeps trailing empty fields, so an entry with blank quality and slot
            // still has 10 parts and takes the ESC/P-R branch.
            String[] parts = entry.split("\\|", -1);
            code = parts[0];
            int width = Integer.parseInt(parts[2]);
            int height = Integer.parseInt(parts[3]);
            colors = Integer.parseInt(parts[4]);
            // An entry with any other part count gets 300 dpi, a zero raster size and empty
            // quality and slot.
            boolean hasEscprSettings = parts.length == 10;
            dpi = hasEscprSettings ? Integer.parseInt(parts[5]) : 300;
            rasterWidth = hasEscprSettings ? Integer.parseInt(parts[6]) : 0;
            rasterHeight = hasEscprSettings ? Integer.parseInt(parts[7]) : 0;
            quality = hasEscprSettings ? parts[8] : "";
            inputSlot = hasEscprSettings ? parts[9] : "";
            switch (code) {
                case "A4":
                    size = MediaSize.ISO_A4;
                    break;
                case "Letter":
                    size = MediaSize.NA_LETTER;
                    break;
                case "Legal":
                    size = MediaSize.NA_LEGAL;
                    break;
                case "A5":
                    size = MediaSize.ISO_A5;
                    break;
                case "A6":
                    size = MediaSize.ISO_A6;
                    break;
                case "A3":
                    size = MediaSize.ISO_A3;
                    break;
                case "B5":
                case "JB5":
                    // Widths are in mils, the unit MediaSize uses; JIS B5 is 7165 wide and ISO B5
                    // is 6929, so the 7050 cut separates them, and 7165 gives JIS_B5.
                    size = width >= 7050
                            ? MediaSize.JIS_B5
                            : MediaSize.ISO_B5;
                    break;
                case "B4":
                    size = MediaSize.JIS_B4;
                    break;
                case "B6":
                    size = MediaSize.JIS_B6;
                    break;
                default:
                    // An unknown code gets a custom size whose ID carries the gutenprint- prefix
                    // and whose label is the second field.
                    size = new MediaSize("gutenprint-" + code, parts[1],
                            width, height);
            }
        }

        /**
         * The job is monochrome when the paper offers only monochrome, or offers both modes and
         * monochrome is requested.
         */
        boolean monochrome(boolean requested) {
            // A paper that offers only color, mask 2, always yields false here.
            return colors == PrintAttributes.COLOR_MODE_MONOCHROME
                    || (colors == (PrintAttributes.COLOR_MODE_MONOCHROME
                    | PrintAttributes.COLOR_MODE_COLOR) && requested);
        }
    }

    /**
     * Keeps insertion order, with gutenprint-models.tsv entries first; only load writes to it.
     */
    private static final Map<Integer, Profile> PROFILES =
            new LinkedHashMap<>();

    static void load(AssetManager assets) {
        load(assets, "gutenprint-models.tsv");
        load(assets, "escpr-models.tsv");
    }

    private static void load(AssetManager assets, String file) {
        Map<Integer, Profile> imported = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(assets.open(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Profile profile = new Profile(line.split("\t", -1));
                // A repeated ID, whether within this file or against an earlier file, aborts the
                // file; imported is merged only after the whole file parses, so a bad line drops
                // every profile of that file and leaves the earlier ones in place.
                if (PROFILES.containsKey(profile.id) ||
                        imported.put(profile.id, profile) != null) {
                    throw new IOException("Duplicate Gutenprint model ID for " + profile.driver);
                }
            }
            PROFILES.putAll(imported);
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException error) {
            Log.e("GutenprintCatalog", "Could not load " + file, error);
        }
    }

    static Profile get(int id) {
        // Returns null for an ID that was not loaded.
        return PROFILES.get(id);
    }

    static Iterable<Profile> all() {
        // Returns a copy, so later loads do not change a list already handed out.
        return new ArrayList<>(PROFILES.values());
    }

    private GutenprintCatalog() {
    }
}
