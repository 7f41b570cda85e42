package zaltevo.dmv.internal;

import zaltevo.devices.StorageNetwork;
import zaltevo.dmv.AlertManager;
import zaltevo.dmv.SMTPAlertSetting;
import zaltevo.dmv.SNMPAlertSetting;
import zaltevo.dmv.SNMPDestination;
import zaltevo.dmv.SalsaResource;
import zaltevo.shared.AlertInfo;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.DataStoreException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the managed domain: the root, the hosts and the arrays, with their alert settings and the
 * mail globals. It is loaded from the data store (see DmvDataStore for the layout) and written
 * back by flush().
 */
public class NodeProvider
{
    private DomainNode m_Root;
    private Vector m_Servers = new Vector();
    private Properties m_AlertGlobals = new Properties();
    private AlertManager m_AlertManager;
    private Vector m_DomainChangeListeners = new Vector();
    private Vector m_NodeStateChangeListeners = new Vector();
    private Vector m_OperationProgressListeners = new Vector();

    /**
     * Loads the domain from the data store (an empty domain when there is none) and reads each
     * array's state from the device.
     */
    public NodeProvider() throws DataStoreException
    {
        Properties store = DmvDataStore.read();
        m_Root = new DomainNode(SalsaResource.getString("ALL_DEVICES"), 0);
        readAlertSettings(store, "domain", m_Root);

        // Hosts are loaded before arrays because each array's .hosts names are looked up in this
        // table.
        Hashtable servers = new Hashtable();
        String[] hosts = split(store.getProperty("hosts"));
        for (int i = 0; i < hosts.length; i++)
        {
            ServerNode server = new ServerNode(hosts[i]);
            readAlertSettings(store, "host." + hosts[i], server);
            m_Servers.add(server);
            servers.put(hosts[i], server);
        }

        String[] ids = split(store.getProperty("arrays"));
        for (int i = 0; i < ids.length; i++)
        {
            String key = "array." + ids[i];
            SADeviceNode array = new SADeviceNode(ids[i], store.getProperty(key + ".name"),
                store.getProperty(key + ".comment"));
            readAlertSettings(store, key, array);
            // Every array goes under the root; it goes under a host only when that host is named
            // in the array's .hosts key.
            m_Root.m_Arrays.add(array);
            String[] seenBy = split(store.getProperty(key + ".hosts"));
            for (int j = 0; j < seenBy.length; j++)
                ((ServerNode)servers.get(seenBy[j])).m_Arrays.add(array);
            // Contacts each device during construction; an array that does not answer gets status
            // 4 and loading goes on.
            readState(array);
        }

        // The 7-character prefix is cut off, so "global.mailServer" is stored as "mailServer".
        for (Enumeration keys = store.propertyNames(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();
            if (key.startsWith("global."))
                m_AlertGlobals.setProperty(key.substring(7), store.getProperty(key));
        }
    }

    /** @return the whole domain (type 0) */
    public DomainNode getRoot()
    {
        return m_Root;
    }

    /** @return the ServerNodes */
    public Vector getServers()
    {
        return new Vector(m_Servers);
    }

    /** @return every SADeviceNode */
    public Vector getArrays()
    {
        return m_Root.getArrays();
    }

    /** @return the mail globals, kept here and written by flush() */
    public Properties getAlertGlobals()
    {
        // The live object, not a copy; changes to it are saved by the next flush().
        return m_AlertGlobals;
    }

    public void setAlertManager(AlertManager alertManager)
    {
        m_AlertManager = alertManager;
    }

    /** Writes the whole domain, its alert settings and the mail globals to the data store. */
    public synchronized void flush() throws DataStoreException
    {
        // Built from scratch, so entries of removed nodes and settings are dropped from the file.
        Properties store = new Properties();
        writeAlertSettings(store, "domain", m_Root);

        Vector servers = getServers();
        String hosts = "";
        for (int i = 0; i < servers.size(); i++)
        {
            ServerNode server = (ServerNode)servers.get(i);
            hosts = join(hosts, server.getName());
            writeAlertSettings(store, "host." + server.getName(), server);
        }
        // An empty domain writes "hosts=", which split() reads back as no hosts.
        store.setProperty("hosts", hosts);

        Vector arrays = getArrays();
        String ids = "";
        for (int i = 0; i < arrays.size(); i++)
        {
            SADeviceNode array = (SADeviceNode)arrays.get(i);
            String key = "array." + array.getId();
            ids = join(ids, array.getId());
            // With no name key, the array reloads with a null label.
            if (array.m_Name != null)
                store.setProperty(key + ".name", array.m_Name);
            if (array.getDescription() != null)
                store.setProperty(key + ".comment", array.getDescription());
            // Rebuilt from the hosts' lists, in host order.
            String seenBy = "";
            for (int j = 0; j < servers.size(); j++)
            {
                ServerNode server = (ServerNode)servers.get(j);
                if (server.m_Arrays.contains(array))
                    seenBy = join(seenBy, server.getName());
            }
            // Leaving out .hosts is how an out-of-band array is stored.
            if (seenBy.length() > 0)
                store.setProperty(key + ".hosts", seenBy);
            writeAlertSettings(store, key, array);
        }
        store.setProperty("arrays", ids);

        for (Enumeration keys = m_AlertGlobals.propertyNames(); keys.hasMoreElements();)
        {
            String key = (String)keys.nextElement();
            store.setProperty("global." + key, m_AlertGlobals.getProperty(key));
        }
        DmvDataStore.write(store);
    }

    /**
     * Re-reads the array's state (status 4 when it does not answer) and hands each new critical
     * event to the alert manager. Fires a NodeStateChangeEvent 1 when the name or status changed.
     */
    public void refreshArray(SADeviceNode node)
    {
        String oldName = node.getName();
        int oldStatus = node.getStatus();
        Vector events = new Vector();
        try
        {
            // If reading the state throws, the new events are never fetched, so nothing is
            // alerted.
            node.setState(StorageNetwork.getArrayState(node.getId()));
            events = StorageNetwork.getNewEvents(node.getId());
        }
        catch (IOException e)
        {
            if (Trace.isTracing(40))
                Trace.println(40, "Array " + node.getId() + " does not answer: " + e);
            node.m_Status = 4;
        }

        if (events.size() > 0)
        {
            String profile = node.getProfile();
            // Seconds since the epoch, shared by every alert of this refresh.
            long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < events.size(); i++)
            {
                AlertInfo alert = new AlertInfo((String)events.get(i), now, profile);
                if (Trace.isTracing(43))
                    Trace.println(43, "Critical event on " + node.getName() + ": " + alert.getDescription());
                // setAlertManager must have been called before any refresh that finds events.
                m_AlertManager.alertReceived(node, alert);
            }
        }

        // Fires only when the name or the status really changed.
        if (!oldName.equals(node.getName()) || oldStatus != node.getStatus())
            fireNodeStateChangeEvent(new NodeStateChangeEvent(1, node));
    }

    /**
     * Discovery: adds the network's hosts and arrays that are not in the domain yet, each array
     * under every host that sees it (out-of-band when none does), with its state read from the
     * device; an array already known is put under a host that now sees it too. Fires
     * DomainChangeEvent 1 on this thread for each node so added, once it is attached.
     * @return the number of nodes added
     */
    public int discoverDevices() throws IOException
    {
        int added = 0;
        // Maps each array id to every host that reports it. It is filled for all hosts first, so
        // addArray sees the full list in one call.
        Hashtable seenBy = new Hashtable();
        Vector hostNames = StorageNetwork.getHostNames();
        for (int i = 0; i < hostNames.size(); i++)
        {
            String name = (String)hostNames.get(i);
            ServerNode server = findServer(name);
            if (server == null)
            {
                server = new ServerNode(name);
                m_Servers.add(server);
                // A new host is announced before any of its arrays are added.
                fireDomainChangeEvent(new DomainChangeEvent(server, 1));
                added++;
            }
            Vector ids = StorageNetwork.getArrayIds(name);
            for (int j = 0; j < ids.size(); j++)
            {
                Vector servers = (Vector)seenBy.get(ids.get(j));
                if (servers == null)
                {
                    servers = new Vector();
                    seenBy.put(ids.get(j), servers);
                }
                servers.add(server);
            }
        }

        // This list also holds arrays no host reports. They get an empty host list and go under
        // the root only.
        Vector ids = StorageNetwork.getArrayIds();
        for (int i = 0; i < ids.size(); i++)
        {
            Vector servers = (Vector)seenBy.get(ids.get(i));
            if (addArray((String)ids.get(i), servers == null ? new Vector() : servers))
                added++;
        }
        if (Trace.isTracing(39))
            Trace.println(39, "Discovery added " + added + " nodes");
        return added;
    }

    /**
     * Asks the host's agent for its arrays (IOException when the network no longer has the host)
     * and adds those the host does not hold yet, firing DomainChangeEvent 1 for each and an
     * OperationProgressEvent 1 per array read; then 4 when none was added, else flushes and fires
     * 6; then the OperationProgressEvent 2 at 100.
     */
    public void refreshNode(ServerNode server) throws IOException, DataStoreException
    {
        Vector ids = StorageNetwork.getArrayIds(server.getName());
        Vector servers = new Vector();
        servers.add(server);
        int added = 0;
        for (int i = 0; i < ids.size(); i++)
        {
            if (addArray((String)ids.get(i), servers))
                added++;
            // Progress runs from 10 to 100. For example, with 3 arrays it gives 40, 70, 100. With
            // no arrays the loop never runs, so there is no division by zero.
            fireOperationProgressEvent(new OperationProgressEvent(null, 10 + 90 * (i + 1) / ids.size(), 1));
        }
        // The store is written only when something was added; 4 means nothing was found, 6 means
        // the rescan completed.
        if (added == 0)
            fireDomainChangeEvent(new DomainChangeEvent(this, 4));
        else
        {
            flush();
            fireDomainChangeEvent(new DomainChangeEvent(this, 6));
        }
        fireOperationProgressEvent(new OperationProgressEvent(null, 100, 2));
    }

    public void addDomainChangeListener(DomainChangeListener listener)
    {
        m_DomainChangeListeners.add(listener);
    }

    public void removeDomainChangeListener(DomainChangeListener listener)
    {
        m_DomainChangeListeners.remove(listener);
    }

    public void fireDomainChangeEvent(DomainChangeEvent e)
    {
        // Dispatches over a copy, so a listener may add or remove listeners while being notified.
        Vector listeners = new Vector(m_DomainChangeListeners);
        for (int i = 0; i < listeners.size(); i++)
            ((DomainChangeListener)listeners.get(i)).domainChanged(e);
    }

    public void addNodeStateChangeListener(NodeStateChangeListener listener)
    {
        m_NodeStateChangeListeners.add(listener);
    }

    public void removeNodeStateChangeListener(NodeStateChangeListener listener)
    {
        m_NodeStateChangeListeners.remove(listener);
    }

    public void fireNodeStateChangeEvent(NodeStateChangeEvent e)
    {
        Vector listeners = new Vector(m_NodeStateChangeListeners);
        for (int i = 0; i < listeners.size(); i++)
            ((NodeStateChangeListener)listeners.get(i)).nodeStateChanged(e);
    }

    public void addOperationProgressListener(OperationProgressListener listener)
    {
        m_OperationProgressListeners.add(listener);
    }

    public void removeOperationProgressListener(OperationProgressListener listener)
    {
        m_OperationProgressListeners.remove(listener);
    }

    public void fireOperationProgressEvent(OperationProgressEvent e)
    {
        Vector listeners = new Vector(m_OperationProgressListeners);
        for (int i = 0; i < listeners.size(); i++)
            ((OperationProgressListener)listeners.get(i)).operationProgress(e);
    }

    /**
     * Puts the array, made and read from the device when it is new, under each of the servers
     * that does not hold it yet, and fires DomainChangeEvent 1 when anything was added.
     * @return whether anything was added
     */
    private boolean addArray(String id, Vector servers)
    {
        SADeviceNode array = findArray(id);
        // True for a new array, and also for a known array that gains a host.
        boolean added = array == null;
        if (added)
        {
            array = new SADeviceNode(id, null, null);
            readState(array);
            m_Root.m_Arrays.add(array);
        }
        for (int i = 0; i < servers.size(); i++)
        {
            ServerNode server = (ServerNode)servers.get(i);
            // The contains check keeps repeated discovery from listing an array twice under a
            // host.
            if (!server.m_Arrays.contains(array))
            {
                server.m_Arrays.add(array);
                added = true;
            }
        }
        if (added)
            fireDomainChangeEvent(new DomainChangeEvent(array, 1));
        return added;
    }

    /** @return the host of that name, null when the domain has none */
    private ServerNode findServer(String name)
    {
        for (int i = 0; i < m_Servers.size(); i++)
        {
            if (((ServerNode)m_Servers.get(i)).getName().equals(name))
                return (ServerNode)m_Servers.get(i);
        }
        return null;
    }

    /** @return the array of that id, null when the domain has none */
    private SADeviceNode findArray(String id)
    {
        Vector arrays = getArrays();
        for (int i = 0; i < arrays.size(); i++)
        {
            if (((SADeviceNode)arrays.get(i)).getId().equals(id))
                return (SADeviceNode)arrays.get(i);
        }
        return null;
    }

    /** Reads the array's state from the device; status 4 when it does not answer. */
    private void readState(SADeviceNode array)
    {
        try
        {
            array.setState(StorageNetwork.getArrayState(array.getId()));
        }
        catch (IOException e)
        {
            if (Trace.isTracing(40))
                Trace.println(40, "Array " + array.getId() + " does not answer: " + e);
            array.m_Status = 4;
        }
    }

    /** Reads alerts.&lt;node&gt;.email.&lt;n&gt; and alerts.&lt;node&gt;.snmp.&lt;n&gt; into the node. */
    private static void readAlertSettings(Properties store, String nodeKey, DomainNode node)
    {
        Vector smtp = new Vector();
        String value;
        // Reading stops at the first missing n, so any entries after a gap are lost.
        for (int n = 0; (value = store.getProperty("alerts." + nodeKey + ".email." + n)) != null; n++)
        {
            // address,include,frequency: the address is everything before the last two commas.
            int frequencyComma = value.lastIndexOf(',');
            int includeComma = value.lastIndexOf(',', frequencyComma - 1);
            SMTPAlertSetting setting = new SMTPAlertSetting(value.substring(0, includeComma));
            setting.setInformationToInclude(Integer.parseInt(value.substring(includeComma + 1, frequencyComma)));
            setting.setNotificationFrequency(Integer.parseInt(value.substring(frequencyComma + 1)));
            smtp.add(setting);
        }
        node.setSMTPAlertSettings((SMTPAlertSetting[])smtp.toArray(new SMTPAlertSetting[0]));

        Vector snmp = new Vector();
        for (int n = 0; (value = store.getProperty("alerts." + nodeKey + ".snmp." + n)) != null; n++)
        {
            // community,destination: the destination is everything after the last comma.
            int comma = value.lastIndexOf(',');
            snmp.add(new SNMPAlertSetting(new SNMPDestination(value.substring(0, comma), value.substring(comma + 1))));
        }
        node.setSNMPAlertSettings((SNMPAlertSetting[])snmp.toArray(new SNMPAlertSetting[0]));
    }

    /** Writes the node's settings as alerts.&lt;node&gt;.email.&lt;n&gt; and alerts.&lt;node&gt;.snmp.&lt;n&gt;. */
    private static void writeAlertSettings(Properties store, String nodeKey, DomainNode node)
    {
        AlertSetting[] settings = node.getAlertSettings();
        // Separate counters number each kind from 0 without gaps, which the reader above relies
        // on.
        int email = 0;
        int snmp = 0;
        for (int i = 0; i < settings.length; i++)
        {
            if (settings[i].getType() == 0)
            {
                SMTPAlertSetting setting = (SMTPAlertSetting)settings[i];
                store.setProperty("alerts." + nodeKey + ".email." + email++, setting.getDestination() + ","
                    + setting.getInformationToInclude() + "," + setting.getNotificationFrequency());
            }
            else
            {
                SNMPDestination destination = (SNMPDestination)settings[i].getDestination();
                store.setProperty("alerts." + nodeKey + ".snmp." + snmp++, destination.getCommunity() + ","
                    + destination.getTrapDestination());
            }
        }
    }

    /** @return the comma-separated list's entries, none for null or empty */
    private static String[] split(String list)
    {
        if (list == null || list.trim().length() == 0)
            return new String[0];
        // Whitespace around commas is dropped, so " h1 , h2 " gives "h1" and "h2".
        return list.trim().split("\\s*,\\s*");
    }

    private static String join(String list, String entry)
    {
        // join("", "h1") gives "h1"; join("h1", "h2") gives "h1,h2".
        return list.length() == 0 ? entry : list + "," + entry;
    }
}
