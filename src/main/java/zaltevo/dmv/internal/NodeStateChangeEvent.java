package zaltevo.dmv.internal;

/**
 * A change of one node: type 1, its name, comment or status changed.
 */
public class NodeStateChangeEvent
{
    /**
     * Listeners get the node object itself, so they read whatever state it has when they run.
     */
    private DomainNode m_Node;

    public NodeStateChangeEvent(int type, DomainNode node)
    {
        m_Node = node;
    }

    public DomainNode getNode()
    {
        return m_Node;
    }
}
