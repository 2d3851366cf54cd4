/*
 * Stand-in for the host program's user header (the host can't be had here): a logged-in user,
 * equal to another header of the same id.
 */
package se.pelrabex.extensions.store;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MTUserHeader {

    private final long id;
    private final String fullName;
    private final boolean admin;

    public MTUserHeader(long id, String fullName, boolean admin) {
        this.id = id;
        this.fullName = fullName;
        this.admin = admin;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * A blank placeholder avatar.
     */
    public Icon getAvatar24() {
        return new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MTUserHeader && ((MTUserHeader) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
