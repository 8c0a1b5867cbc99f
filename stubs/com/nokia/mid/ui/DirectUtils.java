// Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves.
// getDirectGraphics wraps the MIDP Graphics it is given.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
