/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry): hands out a
 * DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Nokia's DirectGraphics takes its own flip and rotate constants, while this stub
                // hands manipulation to drawRegion unchanged as a Sprite transform.
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), manipulation, x, y, anchor);
            }
        };
    }
}
