/*
 * Stand-in for the host program's workspace header (the host can't be had here): a type only.
 */
package se.pelrabex.extensions.store;

public class MTWorkspaceHeader {
}
