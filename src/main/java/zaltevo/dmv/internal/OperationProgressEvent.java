package zaltevo.dmv.internal;

/**
 * The progress of an operation on arrays (type 1 in progress, 2 completed): its percent.
 */
public class OperationProgressEvent
{
    private int m_Percent;

    public OperationProgressEvent(SADeviceNode node, int percent, int type)
    {
        m_Percent = percent;
    }

    /**
     * The percent is passed through as given; no range is enforced here.
     */
    public int getPercent()
    {
        return m_Percent;
    }
}
