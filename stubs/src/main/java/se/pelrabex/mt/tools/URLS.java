/*
 * Stand-in for the host program's URL helper (the host can't be had here): it resolves "icon:"
 * addresses to the blank placeholder images under icons/ in the stubs' resources.
 */
package se.pelrabex.mt.tools;

import java.net.URL;

public class URLS {

    private static final String ICON = "icon:";

    public static URL createURL(String address) {
        if (!address.startsWith(ICON)) {
            throw new IllegalArgumentException(address);
        }
        return URLS.class.getResource("/icons/" + address.substring(ICON.length()));
    }
}
