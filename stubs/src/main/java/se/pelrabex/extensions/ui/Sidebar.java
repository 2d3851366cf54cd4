/*
 * Stand-in for the host program's sidebar API (the host can't be had here): what the host asks of
 * a sidebar it shows.
 */
package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface Sidebar {

    String getTitle();

    Icon getIcon();

    Icon getMediumIcon();

    Icon getSmallIcon();

    JComponent getContent();
}
