/*
 * Replacement of Nokia's UI API (com.nokia.mid.ui) for running the game under MicroEmulator:
 * DirectGraphics over a MIDP 2.0 Graphics, and mutable images filled with one colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics( final Graphics g ) {
        return new DirectGraphics() {
            public void drawPixels( short[] pixels, boolean transparency, int offset,
                                    int scanlength, int x, int y, int width, int height,
                                    int manipulation, int format ) {
                int[] argb = new int[ width * height ];
                for( int row = 0; row < height; row++ ) {
                    for( int col = 0; col < width; col++ ) {
                        int p = pixels[ offset + row * scanlength + col ];
                        int alpha = transparency ? ( p >> 12 & 0xf ) * 17 : 255;
                        // Only the two flip bits of manipulation are read, so the rotations that
                        // Nokia's drawPixels accepts are ignored, and format is always taken as
                        // 4444 ARGB.
                        int toCol = ( manipulation & FLIP_HORIZONTAL ) != 0 ? width - 1 - col : col;
                        int toRow = ( manipulation & FLIP_VERTICAL ) != 0 ? height - 1 - row : row;
                        argb[ toRow * width + toCol ] = alpha << 24 | ( p >> 8 & 0xf ) * 17 << 16
                                | ( p >> 4 & 0xf ) * 17 << 8 | ( p & 0xf ) * 17;
                    }
                }
                g.drawRGB( argb, 0, width, x, y, width, height, transparency );
            }

            public void getPixels( short[] pixels, int offset, int scanlength, int x, int y,
                                   int width, int height, int format ) {
                int[] argb = new int[ width * height ];
                ( (DisplayGraphics) g ).getImage().getRGB( argb, 0, width, x, y, width, height );
                for( int row = 0; row < height; row++ ) {
                    for( int col = 0; col < width; col++ ) {
                        int p = argb[ row * width + col ];
                        pixels[ offset + row * scanlength + col ] = (short) ( ( p >>> 28 ) << 12
                                | ( p >> 20 & 0xf ) << 8 | ( p >> 12 & 0xf ) << 4 | ( p >> 4 & 0xf ) );
                    }
                }
            }
        };
    }

    public static Image createImage( int width, int height, int argb ) {
        Image image = Image.createImage( width, height );
        Graphics g = image.getGraphics();
        // Alpha is dropped, so the image is opaque, unlike Nokia's createImage, which fills it
        // with the given ARGB colour, transparency included.
        g.setColor( argb & 0xffffff );
        g.fillRect( 0, 0, width, height );
        return image;
    }
}
