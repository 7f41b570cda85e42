package zaltevo.dmv.internal;

import zaltevo.dmv.SMTPAlertSetting;
import zaltevo.dmv.SNMPAlertSetting;

import java.util.Vector;

/**
 * A node of the managed domain: the whole domain (type 0), a host (1) or a storage array (2),
 * with its own alert settings.
 */
public class DomainNode
{
    /** The node's name; for an array its label, null when it has none. */
    String m_Name;
    private int m_NodeType;
    /** 0 optimal, 1 needs attention, 4 unresponsive. */
    int m_Status = 0;
    /** The SADeviceNodes at or under this node. */
    Vector m_Arrays = new Vector();
    private AlertSetting[] m_SMTPAlertSettings = new AlertSetting[0];
    private AlertSetting[] m_SNMPAlertSettings = new AlertSetting[0];

    DomainNode(String name, int nodeType)
    {
        m_Name = name;
        m_NodeType = nodeType;
    }

    public String getName()
    {
        return m_Name;
    }

    /** @return 0 the whole domain, 1 a host, 2 a storage array */
    public int getNodeType()
    {
        return m_NodeType;
    }

    /** @return 0 optimal, 1 needs attention, 4 unresponsive */
    public int getStatus()
    {
        return m_Status;
    }

    /**
     * Always false here; a subclass may override it.
     */
    public boolean isManageable()
    {
        return false;
    }

    public boolean isManagementAppRunning()
    {
        return false;
    }

    /** @return copies of this node's own settings, e-mail settings first, then SNMP settings */
    public AlertSetting[] getAlertSettings()
    {
        // Returns copies, so callers can edit the result without changing this node.
        AlertSetting[] smtp = m_SMTPAlertSettings;
        AlertSetting[] snmp = m_SNMPAlertSettings;
        AlertSetting[] settings = new AlertSetting[smtp.length + snmp.length];
        for (int i = 0; i < smtp.length; i++)
            settings[i] = smtp[i].copy();
        for (int i = 0; i < snmp.length; i++)
            settings[smtp.length + i] = snmp[i].copy();
        return settings;
    }

    /** Replaces this node's e-mail settings with copies of the given ones. */
    public void setSMTPAlertSettings(SMTPAlertSetting[] settings)
    {
        // Copies are stored, so later edits to the caller's array or settings do not reach this
        // node.
        m_SMTPAlertSettings = copies(settings);
    }

    /** Replaces this node's SNMP settings with copies of the given ones. */
    public void setSNMPAlertSettings(SNMPAlertSetting[] settings)
    {
        m_SNMPAlertSettings = copies(settings);
    }

    /** @return the SADeviceNodes at or under this node */
    public Vector getArrays()
    {
        // A copy of the list; the nodes in it are shared.
        return new Vector(m_Arrays);
    }

    public boolean doesAnyArrayAllowSupportBundleCollection()
    {
        Vector arrays = getArrays();
        for (int i = 0; i < arrays.size(); i++)
        {
            if (((SADeviceNode)arrays.get(i)).allowsSupportBundleCollection())
                return true;
        }
        return false;
    }

    /**
     * True for a node with no arrays, while doesAnyArrayAllowSupportBundleCollection gives false.
     */
    public boolean doAllArraysAllowSupportBundleCollection()
    {
        Vector arrays = getArrays();
        for (int i = 0; i < arrays.size(); i++)
        {
            if (!((SADeviceNode)arrays.get(i)).allowsSupportBundleCollection())
                return false;
        }
        return true;
    }

    private static AlertSetting[] copies(AlertSetting[] settings)
    {
        AlertSetting[] copies = new AlertSetting[settings.length];
        for (int i = 0; i < settings.length; i++)
            copies[i] = settings[i].copy();
        return copies;
    }
}
