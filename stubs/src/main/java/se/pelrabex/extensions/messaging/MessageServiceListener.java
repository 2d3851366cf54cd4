/*
 * Stand-in for the host program's messaging API (the host can't be had here).
 */
package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

public interface MessageServiceListener {

    void userAdded(MTUserHeader user);

    void userRemoved(MTUserHeader user);

    void serviceClosing();
}
