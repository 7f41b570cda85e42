package zaltevo.dmv.internal;

import zaltevo.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for the files in the data directory (system property zaltevo.datadir).
 */
public class InternalUtilities
{
    /** @return the user data file: userdata.txt in the data directory, which may not exist */
    public static File getUserDataTextFile()
    {
        return new File(System.getProperty("zaltevo.datadir"), "userdata.txt");
    }

    /** @return the text of the user data file, or an empty string when it cannot be read */
    public static String getUserDataText()
    {
        try
        {
            // The whole file is read into memory and decoded as UTF-8.
            return new String(Files.readAllBytes(getUserDataTextFile().toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            if (Trace.isTracing(43))
                Trace.println(43, "Cannot read the user data file: " + e);
            return "";
        }
    }
}
