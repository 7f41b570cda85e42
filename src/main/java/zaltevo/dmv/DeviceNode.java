package zaltevo.dmv;

import zaltevo.dmv.internal.DomainNode;

import java.text.MessageFormat;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the device tree: the whole domain (type 0), a host (1), an array (2), or one of the
 * categories "Out-of-Band Storage Arrays" (5) and "In-Band Storage Arrays" (6).
 */
public class DeviceNode extends DefaultMutableTreeNode
{
    private int m_Type;
    private DomainNode m_DomainNode;

    /** @param domainNode the node shown, null for a category */
    public DeviceNode(int type, DomainNode domainNode)
    {
        m_Type = type;
        m_DomainNode = domainNode;
    }

    /** @return 0 root, 1 host, 2 array, 5 out-of-band category, 6 in-band category */
    public int getType()
    {
        return m_Type;
    }

    /** @return the domain node shown, null for a category */
    public DomainNode getDomainNode()
    {
        return m_DomainNode;
    }

    /** @return the text shown in the tree */
    public String getDisplayName()
    {
        if (m_Type == 5)
            return SalsaResource.getString("NODE_OUT_OF_BAND_ARRAYS");
        if (m_Type == 6)
            return SalsaResource.getString("NODE_IN_BAND_ARRAYS");
        // For types 0, 1 and 2 the domain node must be set. An array with status 4 shows its name
        // in the unresponsive format.
        if (m_Type == 2 && m_DomainNode.getStatus() == 4)
            return MessageFormat.format(SalsaResource.getString("NODE_UNRESPONSIVE_FMT"), m_DomainNode.getName());
        return m_DomainNode.getName();
    }
}
