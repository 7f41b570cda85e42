package zaltevo.dmv;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * The texts, mnemonics and icon names of the zaltevo.dmv package, read from
 * zaltevo/dmv/SalsaResource.properties.
 */
public class SalsaResource
{
	/** The bundle; loaded as a properties file, since this class shares its name. */
	private static final ResourceBundle m_Bundle = ResourceBundle.getBundle(
		"zaltevo.dmv.SalsaResource",
		ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

	/**
	 * Returns the text of the key.
	 */
	public static String getString(String key)
	{
		// A missing key throws MissingResourceException.
		return m_Bundle.getString(key);
	}

	/**
	 * Returns a mnemonic: the first character of the key's text.
	 */
	public static char getChar(String key)
	{
		// Text that is empty throws StringIndexOutOfBoundsException.
		return getString(key).charAt(0);
	}

	/**
	 * Returns the image named by the key's text, found beside the given class.
	 */
	public static ImageIcon getIcon(Class cls, String key)
	{
		// A name without a leading "/" is looked up in cls's package.
		return new ImageIcon(cls.getResource(getString(key)));
	}
}
