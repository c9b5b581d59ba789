import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-layer sprite: one sprite sheet per layer with its own
 * frame size and anchor.
 */
public class SpriteLayer {

    // ─── Fields ──────────────────────────────────────────────────────────

    /** Number of layers in this sprite */
    public int count;

    /** Array of sprite images (one per layer) */
    public SpriteImage[] images;

    /** Height of each frame (for frame selection) */
    public byte[] steps;

    /** Width of each frame (for rendering) */
    public byte[] widths;

    /** Anchor X offset on screen */
    public byte[] offsetsX;

    /** Anchor Y offset on screen */
    public byte[] offsetsY;

    // ─── Constructor ────────────────────────────────────────────────────

    /**
     * Creates a multi-layer sprite with empty layers.
     *
     * @param layerCount Number of layers in this sprite
     */
    public SpriteLayer( int layerCount ) {
        // All per-layer arrays share this length and are indexed by the same layer number.
        count = layerCount;
        steps = new byte[ count ];
        widths = new byte[ count ];
        offsetsX = new byte[ count ];
        offsetsY = new byte[ count ];
        images = new SpriteImage[ count ];
    }

    // ─── Public Methods ─────────────────────────────────────────────────

    /**
     * Configures one layer of the sprite.
     *
     * @param layerIdx Layer index (0-based)
     * @param filename Sprite sheet image file
     * @param frameWidth Width of each frame
     * @param frameHeight Height of each frame
     * @param anchorX Horizontal anchor point offset
     * @param anchorY Vertical anchor point offset
     */
    public void setLayer( int layerIdx, String filename, int frameWidth,
                          int frameHeight, int anchorX, int anchorY ) throws Exception {
        offsetsX[ layerIdx ] = (byte) anchorX;
        offsetsY[ layerIdx ] = (byte) anchorY;
        // Frames are stacked vertically in the sheet, so the frame height is also the step between
        // frames. Sizes above 127 wrap as bytes.
        steps[ layerIdx ] = (byte) frameHeight;
        widths[ layerIdx ] = (byte) frameWidth;
        images[ layerIdx ] = new SpriteImage();
        // SpriteImage.load discards its own errors, so a missing file yields a layer of size 0
        // with no pixels rather than an exception here.
        images[ layerIdx ].load( filename );
        // Collects after each sheet so the temporary images released in load are reclaimed before
        // the next sheet is decoded.
        System.gc();
    }

    /**
     * Renders one layer of the sprite.
     *
     * Calculates position based on anchor point and direction.
     *
     * @param g Graphics object for drawing
     * @param x Screen X position
     * @param y Screen Y position
     * @param layerIdx Layer index to draw
     * @param frameIdx Frame within the sprite
     * @param direction 0 = normal, 1 = mirrored horizontally
     */
    public void drawLayer( Graphics g, int x, int y, int layerIdx, int frameIdx,
                           int direction ) {
        int px, py;
        int flip;

        // For mirrored sprites, adjust position around the anchor
        if( direction == 0 ) {
            px = x - offsetsX[ layerIdx ];
        } else {
            // When mirrored, the anchor is measured from the right edge. With width 24, anchorX 8
            // and x 100, px is 84 instead of 92.
            px = x - ( widths[ layerIdx ] - offsetsX[ layerIdx ] );
        }

        py = y - offsetsY[ layerIdx ];

        // Flip flag for rendering
        if( direction == 1 ) {
            // Only direction 1 sets the horizontal flip bit.
            flip = 1;
        } else {
            flip = 0;
        }

        // Frame k starts at source y = k * height; frame 3 of 16-pixel frames starts at y = 48.
        drawImageRegion( g, images[ layerIdx ], px, py, widths[ layerIdx ],
                steps[ layerIdx ], 0, frameIdx * steps[ layerIdx ], flip );
    }

    // ─── Private Methods ────────────────────────────────────────────────

    /**
     * Helper to draw image region with flipping support.
     *
     * Clips to the target rectangle and renders the specified region
     * of the image at the given position.
     *
     * @param g Graphics object
     * @param imageSprite SpriteImage to draw
     * @param x Screen X position
     * @param y Screen Y position
     * @param width Region width
     * @param height Region height
     * @param sx Source X in image
     * @param sy Source Y in image
     * @param transform Transform flags (1 = horizontal flip, 2 = vertical flip)
     */
    public void drawImageRegion( Graphics g, SpriteImage imageSprite, int x, int y, int width,
                                 int height, int sx, int sy, int transform ) {
        DirectGraphics dg = DirectUtils.getDirectGraphics( g );

        int dgTransform = 0;
        int newX = sx;
        int newY = sy;

        // Horizontal flip
        if( ( transform & 1 ) == 1 ) {
            dgTransform |= DirectGraphics.FLIP_HORIZONTAL;
            newX = ( imageSprite.getWidth() - sx - width );
        }

        // Vertical flip
        if( ( transform & 2 ) == 2 ) {
            dgTransform |= DirectGraphics.FLIP_VERTICAL;
            newY = ( imageSprite.getHeight() - sy - height );
        }

        // Set clipping rectangle
        g.setClip( x, y, width, height );

        // Draw the image region with transforms
        imageSprite.drawRegion( g, x, y, width, height, sx, sy, transform );

        dg = null;
    }

    /**
     * Memory cleanup - releases all image resources.
     */
    public void release() {
        if( images != null ) {
            for( int i = 0; i < count; i++ ) {
                // Only references are cleared; count keeps its value while the arrays become null.
                images[ i ] = null;
            }
        }

        images = null;
        steps = null;
        widths = null;
        offsetsX = null;
        offsetsY = null;
    }

}
