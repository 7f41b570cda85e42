package zaltevo.dmv;

import zaltevo.dmv.internal.DomainChangeEvent;
import zaltevo.dmv.internal.DomainChangeListener;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.NodeStateChangeEvent;
import zaltevo.dmv.internal.NodeStateChangeListener;
import zaltevo.dmv.internal.ServerNode;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * The device tree over the NodeProvider's domain: the root with the out-of-band category (the
 * arrays no host sees) and the in-band category (the hosts, each with the arrays it sees), kept
 * current from the provider's events.
 */
public class DeviceModel
{
    private NodeProvider m_NodeProvider;
    private DefaultTreeModel m_TreeModel;
    /**
     * The categories have no domain node. They are made once and always stay under the root.
     */
    private DeviceNode m_OutOfBand = new DeviceNode(5, null);
    private DeviceNode m_InBand = new DeviceNode(6, null);

    public DeviceModel(NodeProvider provider)
    {
        m_NodeProvider = provider;
        DeviceNode root = new DeviceNode(0, provider.getRoot());
        root.add(m_OutOfBand);
        root.add(m_InBand);
        m_TreeModel = new DefaultTreeModel(root);
        // The tree is filled before the listeners are added; later nodes come through domain
        // events.
        addMissingNodes();

        // Nodes are added on worker threads; the tree changes on the event thread.
        provider.addDomainChangeListener(new DomainChangeListener()
        {
            public void domainChanged(DomainChangeEvent e)
            {
                // Only event type 1 rebuilds the tree; other domain events are ignored.
                if (e.getEventType() != 1)
                    return;
                // The tree model is changed only on the event thread, so this is posted from the
                // provider's thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        addMissingNodes();
                    }
                });
            }
        });
        provider.addNodeStateChangeListener(new NodeStateChangeListener()
        {
            public void nodeStateChanged(final NodeStateChangeEvent e)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The whole tree is walked because one array can be shown under several
                        // hosts; every DeviceNode showing the changed node is repainted.
                        Enumeration en = ((DeviceNode)m_TreeModel.getRoot()).depthFirstEnumeration();
                        while (en.hasMoreElements())
                        {
                            DeviceNode node = (DeviceNode)en.nextElement();
                            if (node.getDomainNode() == e.getNode())
                                m_TreeModel.nodeChanged(node);
                        }
                    }
                });
            }
        });
    }

    public NodeProvider getNodeProvider()
    {
        return m_NodeProvider;
    }

    public DefaultTreeModel getDeviceTreeModel()
    {
        return m_TreeModel;
    }

    /**
     * Adds the hosts and arrays of the domain that the tree does not show yet, and takes out of the
     * out-of-band category the arrays a host now sees.
     */
    private void addMissingNodes()
    {
        Vector servers = m_NodeProvider.getServers();
        Vector inBandArrays = new Vector();
        for (int i = 0; i < servers.size(); i++)
        {
            ServerNode server = (ServerNode)servers.get(i);
            // child() finds the host's node or appends one, so repeated runs add no duplicates.
            DeviceNode host = child(m_InBand, server, 1);
            Vector arrays = server.getArrays();
            for (int j = 0; j < arrays.size(); j++)
                child(host, (DomainNode)arrays.get(j), 2);
            // An array seen by several hosts is added more than once; only contains() is used on
            // this list.
            inBandArrays.addAll(arrays);
        }

        // Walked backwards because a removal shifts the later children's indexes.
        for (int i = m_OutOfBand.getChildCount() - 1; i >= 0; i--)
        {
            DeviceNode node = (DeviceNode)m_OutOfBand.getChildAt(i);
            if (inBandArrays.contains(node.getDomainNode()))
                m_TreeModel.removeNodeFromParent(node);
        }
        // An array that no host sees goes under the out-of-band category.
        Vector arrays = m_NodeProvider.getArrays();
        for (int i = 0; i < arrays.size(); i++)
        {
            if (!inBandArrays.contains(arrays.get(i)))
                child(m_OutOfBand, (DomainNode)arrays.get(i), 2);
        }
    }

    /** @return the parent's child showing the domain node, added at the end when missing */
    private DeviceNode child(DeviceNode parent, DomainNode domainNode, int type)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            DeviceNode node = (DeviceNode)parent.getChildAt(i);
            // Nodes are matched by identity, so the provider must hand out the same DomainNode
            // object for a device each time.
            if (node.getDomainNode() == domainNode)
                return node;
        }
        DeviceNode node = new DeviceNode(type, domainNode);
        // insertNodeInto fires the insertion event that DeviceView uses to expand the parent.
        m_TreeModel.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }
}
