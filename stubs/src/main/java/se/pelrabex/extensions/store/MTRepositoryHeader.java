/*
 * Stand-in for the host program's repository header (the host can't be had here).
 */
package se.pelrabex.extensions.store;

public class MTRepositoryHeader {

    private final long id;

    public MTRepositoryHeader(long id) {
        this.id = id;
    }

    public long getID() {
        return id;
    }
}
