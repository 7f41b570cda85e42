package zaltevo.dmv.internal;

/**
 * The progress of an operation on arrays: type 1 in progress, 2 completed.
 */
public class OperationProgressEvent
{
    private SADeviceNode m_Node;
    private int m_Percent;
    private int m_EventType;

    public OperationProgressEvent(SADeviceNode node, int percent, int type)
    {
        m_Node = node;
        m_Percent = percent;
        m_EventType = type;
    }

    public SADeviceNode getNode()
    {
        return m_Node;
    }

    public int getPercent()
    {
        return m_Percent;
    }

    public int getEventType()
    {
        return m_EventType;
    }
}
