/*
 * Stand-in for the host program's look and feel icon (the host can't be had here).
 */
package se.pelrabex.mt.ui.laf;

import java.net.URL;

import javax.swing.ImageIcon;

public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL location) {
        super(location);
    }
}
