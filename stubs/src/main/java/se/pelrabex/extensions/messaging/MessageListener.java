/*
 * Stand-in for the host program's messaging API (the host can't be had here).
 */
package se.pelrabex.extensions.messaging;

public interface MessageListener {

    void onMessage(Message message);
}
