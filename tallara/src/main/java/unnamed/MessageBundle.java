/*
 * Serves localized texts by key from one resource bundle loaded when the class is initialized; a
 * missing key throws MissingResourceException.
 */
package unnamed;

import java.util.ResourceBundle;

public abstract class MessageBundle {
    private static ResourceBundle bundle;

    public static String getMessage(String key) {
        return bundle.getString(key);
    }

    static {
        bundle = ResourceBundle.getBundle("com.tallara.core.DigiCoreResources");
    }
}
