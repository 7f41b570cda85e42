package zaltevo.dmv.internal;

/**
 * A change of one node: type 1, its name, comment or status changed.
 */
public class NodeStateChangeEvent
{
    private int m_EventType;
    private DomainNode m_Node;

    public NodeStateChangeEvent(int type, DomainNode node)
    {
        m_EventType = type;
        m_Node = node;
    }

    public int getEventType()
    {
        return m_EventType;
    }

    public DomainNode getNode()
    {
        return m_Node;
    }
}
