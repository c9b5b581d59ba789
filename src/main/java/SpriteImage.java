import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper for Image that adds direct pixel access capability.
 *
 * Uses DirectUtils to read the raw pixel data of the image once
 * and draws regions of it with DirectGraphics.
 *
 * Dependencies:
 * - com.nokia.mid.ui.DirectUtils
 * - com.nokia.mid.ui.DirectGraphics
 */
public class SpriteImage {
    /** Temporary source image for loading (released after pixel extraction) */
    private static Image sourceImage;

    /** Temporary buffer image for pixel access (released after extraction) */
    private static Image buffer;

    /** Raw pixel data array (4444 ARGB) */
    private short[] pixels;

    /** Image width in pixels */
    private int width;

    /** Image height in pixels */
    private int height;

    // ─── Drawing Methods ─────────────────────────────────────────────────────

    /**
     * Draws a region of the pixel data.
     * Transform bit 1 flips horizontally, bit 2 flips vertically.
     */
    public void drawRegion( Graphics g, int xDest, int yDest, int wReg,
                            int hReg, int xSrc, int ySrc, int transform ) {
        try {
            DirectGraphics dg = DirectUtils.getDirectGraphics( g );
            int trans = 0;

            if( ( transform & 1 ) == 1 ) {
                trans |= DirectGraphics.FLIP_HORIZONTAL;
            }
            if( ( transform & 2 ) == 2 ) {
                trans |= DirectGraphics.FLIP_VERTICAL;
            }

            // Pixels are row-major with one short each, so the region starts at xSrc + ySrc *
            // width. In a 32-wide sheet, (0, 48) starts at index 1536.
            dg.drawPixels( pixels, true, xSrc + ySrc * width, width, xDest,
                    yDest, wReg, hReg, trans,
                    DirectGraphics.TYPE_USHORT_4444_ARGB );

        } catch( Exception e ) {
        }

    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void load( String filename ) {
         try {
            sourceImage = Image.createImage( filename );
            int w = sourceImage.getWidth();
            int h = sourceImage.getHeight();
            // Third argument is the initial fill colour (ARGB)
            buffer = DirectUtils.createImage( w, h, 65535 );
            Graphics gb = buffer.getGraphics();
            gb.drawImage( sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT );
            // These temporaries are static and shared by every instance, so two loads must not run
            // at the same time.
            sourceImage = null;
            readPixels( w, h );
            buffer = null;

            // Set only after the pixels are read; if loading throws, width and height stay 0.
            width = w;
            height = h;
        } catch( Exception ex ) {}


    }

    private void readPixels( int w, int h ) {
        Graphics g = buffer.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics( g );

        try {
        // A 64x64 sheet takes 4096 shorts, or 8 KB.
        pixels = new short[w * h];
        dg.getPixels( pixels, 0, w, 0, 0, w, h,
                DirectGraphics.TYPE_USHORT_4444_ARGB );
        } catch ( IllegalArgumentException ex ){}
    }

}
