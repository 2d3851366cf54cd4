/*
 * Stand-in for the host program's list renderer (the host can't be had here): each row's label
 * and value are handed to updateRendererComponent.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public abstract class UIListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        updateRendererComponent(this, value);
        return this;
    }

    public abstract void updateRendererComponent(JLabel label, Object value);
}
