/*
 * Exposes one fixed version string through a static getter.
 */
package zaltevo.dmv;

/**
 * The program's version.
 */
public class VersionStamp
{
    private static final String VERSION = "1.0";

    public static String getVersion()
    {
        return VERSION;
    }
}
