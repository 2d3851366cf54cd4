/*
 * Keeps one shared ResourceBundle named MessengerStrings, loaded for the JVM default locale when
 * the singleton is created, and returns its strings by key; setLocale replaces the locale and
 * reloads the bundle.
 */
package se.pelrabex.messenger;

import java.util.Locale;
import java.util.ResourceBundle;

public class Babel {

    private static Babel instance = new Babel();

    private ResourceBundle bundle;

    private Locale currentLocale;

    public static Babel getInstance() {
        return instance;
    }

    private Babel() {
        setLocale(Locale.getDefault());
    }

    public Locale getLocale() {
        return currentLocale;
    }

    public void setLocale(Locale locale) {
        currentLocale = locale;
        bundle = ResourceBundle.getBundle("MessengerStrings", locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
