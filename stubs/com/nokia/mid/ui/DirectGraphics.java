/*
 * Replacement of Nokia's UI API (com.nokia.mid.ui) for running the game under MicroEmulator:
 * pixel access in 4444 ARGB shorts, as DirectUtils.getDirectGraphics hands it out.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /**
     * Nokia's interface gives these flips the values 8192 and 16384; here they are 1 and 2.
     */
    int FLIP_HORIZONTAL = 1;
    int FLIP_VERTICAL = 2;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x,
                     int y, int width, int height, int manipulation, int format );

    void getPixels( short[] pixels, int offset, int scanlength, int x, int y, int width,
                    int height, int format );
}
