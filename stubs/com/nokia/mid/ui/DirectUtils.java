// Stand-in for the Nokia UI API's DirectUtils: wraps a MIDP Graphics and performs the Nokia image
// manipulations (a flip or a quarter turn) through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Nokia turns counter-clockwise, MIDP's TRANS_ROT* clockwise.
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
                    case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
                    case FLIP_HORIZONTAL | FLIP_VERTICAL: transform = Sprite.TRANS_ROT180; break;
                    case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
                    case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
                    // Other manipulations, such as a flip with a turn, draw unchanged here, unlike
                    // Nokia's, which combines them.
                    default: transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
