/*
 * Looks up shared widget texts by key in one bundle, loaded once at class initialization.
 */
package zaltevo.v0916api13.shared;

import java.util.ResourceBundle;

/**
 * The texts of the shared widgets.
 */
public class SharedResource
{
    private static ResourceBundle m_Bundle = ResourceBundle.getBundle("zaltevo.v0916api13.shared.SharedResource");

    public static String getString(String key)
    {
        // An unknown key throws MissingResourceException rather than returning null.
        return m_Bundle.getString(key);
    }
}
