// Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves:
// the type DirectUtils.getDirectGraphics returns. The game calls none of its drawing methods.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
