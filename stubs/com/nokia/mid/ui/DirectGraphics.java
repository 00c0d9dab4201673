/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): a small working
 * replacement with only the members this game calls. The image manipulations map onto
 * MIDP 2.0's Sprite transforms, so drawImage really draws the image flipped or turned.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
    int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;
    int ROTATE_180 = Sprite.TRANS_ROT180;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
