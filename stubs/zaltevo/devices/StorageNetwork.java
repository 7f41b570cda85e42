// Stand-in for the storage arrays' controllers and the host agents on the network. The network
// is described by a plain text devices file named by the system property zaltevo.devices, read
// anew on each call ('#' starts a comment line):
//   host  <hostName>
//   array <id> [host=<hostName>[,<hostName>...]] [label=<name>] [status=optimal|attention|unresponsive]
//              [fw=<version>] [app=<version>] [mgmt=<class name>] [bundle=yes|no] [path=complete|incomplete]
//   event <arrayId> <description words...>
// An array with host= is seen in-band through those hosts' agents; one without is out-of-band.
// An unresponsive array answers nothing: every call on it throws IOException, except
// getArrayState, which gives the network's record of it (status unresponsive), so that the
// station still knows its label and management program.
package zaltevo.devices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The storage network read from the devices file.
 */
public class StorageNetwork
{
    /**
     * Canonical devices file path -> Hashtable (array id -> Integer count of its events already
     * reported). An array is counted at its first sighting, so the events already in the file
     * then are never reported.
     */
    private static Hashtable m_Reported = new Hashtable();

    /** The state of one array, as its controller reports it. */
    public static class ArrayState
    {
        public String m_Id;
        /** null when the array has no label. */
        public String m_Label;
        /** The hosts that see the array; empty when it is out-of-band. */
        public Vector m_HostNames = new Vector();
        /** optimal, attention or unresponsive. */
        public String m_Status = "optimal";
        public String m_FWVersion = "";
        public String m_AppVersion = "";
        /** null when the array names no management class. */
        public String m_ManagementClassName;
        public boolean m_BundleAllowed = true;
        public boolean m_PathComplete = true;
    }

    /** The contents of the devices file. */
    private static class Network
    {
        File m_File;
        List m_Lines;
        Vector m_HostNames = new Vector();
        Vector m_ArrayIds = new Vector();
        /** id -> ArrayState */
        Hashtable m_Arrays = new Hashtable();
        /** id -> Vector of event descriptions */
        Hashtable m_Events = new Hashtable();
        /** id -> Integer count of reported events */
        Hashtable m_Reported;

        Vector events(String id)
        {
            Vector events = (Vector)m_Events.get(id);
            return events == null ? new Vector() : events;
        }

        /** @return the array's record; IOException when it is unknown */
        ArrayState record(String id) throws IOException
        {
            ArrayState state = (ArrayState)m_Arrays.get(id);
            if (state == null)
                throw new IOException("No storage array " + id + " on the network");
            return state;
        }

        /** @return the array's state; IOException when it is unknown or unresponsive */
        ArrayState array(String id) throws IOException
        {
            ArrayState state = record(id);
            if (state.m_Status.equals("unresponsive"))
                throw new IOException("Storage array " + id + " does not respond");
            return state;
        }
    }

    /** @return the names of all hosts (discovery) */
    public static synchronized Vector getHostNames() throws IOException
    {
        return read().m_HostNames;
    }

    /** @return the ids of all arrays, unresponsive ones included (discovery) */
    public static synchronized Vector getArrayIds() throws IOException
    {
        return read().m_ArrayIds;
    }

    /** @return the ids of the arrays the host's agent sees; IOException for an unknown host */
    public static synchronized Vector getArrayIds(String hostName) throws IOException
    {
        Network network = read();
        if (!network.m_HostNames.contains(hostName))
            throw new IOException("No host " + hostName + " on the network");
        Vector ids = new Vector();
        for (int i = 0; i < network.m_ArrayIds.size(); i++)
        {
            ArrayState state = (ArrayState)network.m_Arrays.get(network.m_ArrayIds.get(i));
            if (state.m_HostNames.contains(hostName))
                ids.add(state.m_Id);
        }
        return ids;
    }

    /** @return the array's state, an unresponsive one's too; IOException when it is unknown */
    public static synchronized ArrayState getArrayState(String id) throws IOException
    {
        return read().record(id);
    }

    /** Sets the array's label: writes label= into its line of the devices file. */
    public static synchronized void setLabel(String id, String label) throws IOException
    {
        Network network = read();
        network.array(id);
        Vector lines = new Vector();
        for (int i = 0; i < network.m_Lines.size(); i++)
        {
            String line = (String)network.m_Lines.get(i);
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("array") && words[1].equals(id))
            {
                line = "array " + id;
                for (int j = 2; j < words.length; j++)
                {
                    if (!words[j].startsWith("label="))
                        line = line + " " + words[j];
                }
                line = line + " label=" + label;
            }
            lines.add(line);
        }
        Files.write(network.m_File.toPath(), lines);
    }

    /** Turns the array's indicator lights on. */
    public static synchronized void startLocate(String id) throws IOException
    {
        System.out.println(displayName(read().array(id)) + ": indicator lights on");
    }

    /** Turns the array's indicator lights off. */
    public static synchronized void stopLocate(String id) throws IOException
    {
        System.out.println(displayName(read().array(id)) + ": indicator lights off");
    }

    /** @return the array's profile report, built from its state and its events */
    public static synchronized String getProfile(String id) throws IOException
    {
        return profile(read(), id);
    }

    /** Writes the array's support bundle: a zip of profile.txt and events.txt. */
    public static synchronized void writeSupportBundle(String id, File file) throws IOException
    {
        Network network = read();
        String profile = profile(network, id);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try
        {
            Writer writer = new OutputStreamWriter(zip, "UTF-8");
            zip.putNextEntry(new ZipEntry("profile.txt"));
            writer.write(profile);
            writer.flush();
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("events.txt"));
            Vector events = network.events(id);
            for (int i = 0; i < events.size(); i++)
                writer.write(events.get(i) + "\n");
            writer.flush();
            zip.closeEntry();
        }
        finally
        {
            zip.close();
        }
    }

    /** @return the descriptions of the array's events not reported before, now counted as reported */
    public static synchronized Vector getNewEvents(String id) throws IOException
    {
        Network network = read();
        network.array(id);
        Vector events = network.events(id);
        int reported = ((Integer)network.m_Reported.get(id)).intValue();
        Vector newEvents = new Vector();
        for (int i = reported; i < events.size(); i++)
            newEvents.add(events.get(i));
        network.m_Reported.put(id, Integer.valueOf(events.size()));
        return newEvents;
    }

    private static String displayName(ArrayState state)
    {
        return state.m_Label == null ? state.m_Id : state.m_Label;
    }

    private static String profile(Network network, String id) throws IOException
    {
        ArrayState state = network.array(id);
        StringBuffer text = new StringBuffer();
        text.append("Storage array profile\n");
        text.append("Id: " + state.m_Id + "\n");
        text.append("Label: " + displayName(state) + "\n");
        text.append("Status: " + state.m_Status + "\n");
        text.append("Firmware version: " + state.m_FWVersion + "\n");
        text.append("Management application version: " + state.m_AppVersion + "\n");
        text.append("Hosts: " + (state.m_HostNames.isEmpty() ? "none (out-of-band)" : state.m_HostNames.toString()) + "\n");
        text.append("Paths: " + (state.m_PathComplete ? "complete" : "incomplete") + "\n");
        text.append("Events:\n");
        Vector events = network.events(id);
        for (int i = 0; i < events.size(); i++)
            text.append("  " + events.get(i) + "\n");
        return text.toString();
    }

    /** Reads the devices file, and counts the events of arrays seen for the first time as reported. */
    private static Network read() throws IOException
    {
        String name = System.getProperty("zaltevo.devices");
        if (name == null)
            throw new IOException("The system property zaltevo.devices names no devices file");
        Network network = new Network();
        network.m_File = new File(name).getCanonicalFile();
        network.m_Lines = Files.readAllLines(network.m_File.toPath());
        for (int i = 0; i < network.m_Lines.size(); i++)
        {
            String line = ((String)network.m_Lines.get(i)).trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] words = line.split("\\s+");
            if (words[0].equals("host"))
            {
                network.m_HostNames.add(words[1]);
            }
            else if (words[0].equals("array"))
            {
                ArrayState state = new ArrayState();
                state.m_Id = words[1];
                for (int j = 2; j < words.length; j++)
                {
                    int equals = words[j].indexOf('=');
                    String key = words[j].substring(0, equals);
                    String value = words[j].substring(equals + 1);
                    if (key.equals("host"))
                    {
                        String[] hosts = value.split(",");
                        for (int k = 0; k < hosts.length; k++)
                            state.m_HostNames.add(hosts[k]);
                    }
                    else if (key.equals("label"))
                        state.m_Label = value;
                    else if (key.equals("status"))
                        state.m_Status = value;
                    else if (key.equals("fw"))
                        state.m_FWVersion = value;
                    else if (key.equals("app"))
                        state.m_AppVersion = value;
                    else if (key.equals("mgmt"))
                        state.m_ManagementClassName = value;
                    else if (key.equals("bundle"))
                        state.m_BundleAllowed = value.equals("yes");
                    else if (key.equals("path"))
                        state.m_PathComplete = value.equals("complete");
                }
                network.m_ArrayIds.add(state.m_Id);
                network.m_Arrays.put(state.m_Id, state);
            }
            else if (words[0].equals("event"))
            {
                Vector events = (Vector)network.m_Events.get(words[1]);
                if (events == null)
                {
                    events = new Vector();
                    network.m_Events.put(words[1], events);
                }
                events.add(line.split("\\s+", 3)[2]);
            }
        }

        network.m_Reported = (Hashtable)m_Reported.get(network.m_File.getPath());
        if (network.m_Reported == null)
        {
            network.m_Reported = new Hashtable();
            m_Reported.put(network.m_File.getPath(), network.m_Reported);
        }
        for (int i = 0; i < network.m_ArrayIds.size(); i++)
        {
            String id = (String)network.m_ArrayIds.get(i);
            if (!network.m_Reported.containsKey(id))
                network.m_Reported.put(id, Integer.valueOf(network.events(id).size()));
        }
        return network;
    }
}
