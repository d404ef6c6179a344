/*
 * Sizes each page from its crop box, swapping width and height for quarter turns, and renders it
 * through PDFBox onto a layer composited over the bitmap's existing pixels.
 */
package io.localprint.hp1020.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Host stand-in for PdfRenderer.Page (pdfium on a phone): renders with Apache PDFBox on a
 * transparent layer and draws that over the bitmap's own pixels, through the page's Matrix.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer owner;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
        PDPage page = owner.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = Math.round(turned ? box.getHeight() : box.getWidth());
        height = Math.round(turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        int w = destination.getWidth(), h = destination.getHeight();
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = layer.createGraphics();
        graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
        // The app passes no clip and always a transform from page points to bitmap pixels.
        float[] v = new float[9];
        transform.getValues(v);
        graphics.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y],
                v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        try {
            owner.renderer.renderPageToGraphics(index, graphics, 1, 1,
                    mode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                            ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        page.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D over = page.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        page.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * The page is never marked closed, unlike Android, where calls after close throw
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
        // PDFBox keeps no per-page state.
    }
}
