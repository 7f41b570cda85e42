/*
 * Loads the package's resource bundle once, when the class initializes. A key missing from it
 * makes getString throw MissingResourceException.
 */
package zaltevo.dmv.internal;

import java.util.ResourceBundle;

/**
 * The texts of the zaltevo.dmv.internal package.
 */
public class InternalResource
{
    private static ResourceBundle m_Bundle = ResourceBundle.getBundle("zaltevo.dmv.internal.InternalResource");

    public static String getString(String key)
    {
        return m_Bundle.getString(key);
    }
}
