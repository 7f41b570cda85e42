package zaltevo.dmv.internal;

import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.DataStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The data store: a java.util.Properties text file, dmv-datastore.properties in the data
 * directory (system property zaltevo.datadir), and its backup dmv-datastore.properties.bak,
 * a copy of the previous file made before each write. Keys:
 * <pre>
 * hosts=&lt;host&gt;,&lt;host&gt;...                 the hosts, in order
 * arrays=&lt;id&gt;,&lt;id&gt;...                   the arrays (ids in the devices file), in order
 * array.&lt;id&gt;.name=&lt;label&gt;               the array's last known label (absent: none)
 * array.&lt;id&gt;.comment=&lt;text&gt;             the array's comment (absent: none)
 * array.&lt;id&gt;.hosts=&lt;host&gt;,&lt;host&gt;...     the hosts that see the array (absent: out-of-band)
 * alerts.&lt;node&gt;.email.&lt;n&gt;=&lt;address&gt;,&lt;include&gt;,&lt;frequency&gt;
 * alerts.&lt;node&gt;.snmp.&lt;n&gt;=&lt;community&gt;,&lt;destination&gt;
 * global.&lt;key&gt;=&lt;value&gt;                 the mail globals (mailServer, mailSender,
 *                                         mailContact, includeContact)
 * </pre>
 * where &lt;node&gt; is domain, host.&lt;name&gt; or array.&lt;id&gt;, &lt;n&gt; counts from 0 without gaps,
 * &lt;include&gt; is 100, 101 or 102 and &lt;frequency&gt; is in hours.
 */
public class DmvDataStore
{
    /** @return the absolute path of the data store file */
    public static String getFileName()
    {
        // With zaltevo.datadir unset the parent is null, and the name resolves against the working
        // directory.
        return new File(System.getProperty("zaltevo.datadir"), "dmv-datastore.properties").getAbsolutePath();
    }

    /** @return the absolute path of the data store's backup file */
    public static String getBackupFileName()
    {
        return getFileName() + ".bak";
    }

    /**
     * @return the data store's contents, empty when there is no data store file
     * @throws DataStoreException when the file cannot be read
     */
    public static synchronized Properties read() throws DataStoreException
    {
        Properties properties = new Properties();
        File file = new File(getFileName());
        // A missing file means an empty domain; a file that exists but cannot be read is an error.
        if (!file.exists())
            return properties;
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                properties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw failure(e);
        }
        return properties;
    }

    /**
     * Copies the current file to the backup file, then writes the properties to the file.
     * @throws DataStoreException when either cannot be written
     */
    public static synchronized void write(Properties properties) throws DataStoreException
    {
        File file = new File(getFileName());
        try
        {
            // Only one backup generation is kept, and none is made on the first write. If the
            // write below then fails, the backup still holds the previous contents.
            if (file.isFile())
                Files.copy(file.toPath(), new File(getBackupFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            OutputStream out = new FileOutputStream(file);
            try
            {
                // Replaces the whole file; keys not in the given properties are lost.
                properties.store(out, null);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw failure(e);
        }
    }

    /**
     * The message names both the file and its backup, so the user can restore the backup by hand.
     */
    private static DataStoreException failure(IOException e)
    {
        if (Trace.isTracing(40))
            Trace.printStackTrace(40, e);
        Object[] arguments = new Object[2];
        arguments[0] = getFileName();
        arguments[1] = getBackupFileName();
        return new DataStoreException(MessageFormat.format(InternalResource.getString("DATA_STORE_ERROR"), arguments), e);
    }
}
