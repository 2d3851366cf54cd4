/*
 * Stand-in for the host program's sidebar API (the host can't be had here): a type only.
 */
package se.pelrabex.extensions.ui;

public interface SidebarSettings {
}
