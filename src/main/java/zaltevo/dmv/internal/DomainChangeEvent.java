package zaltevo.dmv.internal;

import java.util.EventObject;

/**
 * A change of the managed domain: 1 node added, 4 no new devices found, 6 rescan completed.
 */
public class DomainChangeEvent extends EventObject
{
    private int m_EventType;

    /**
     * The type should be one of the codes in the class comment; it is not checked.
     */
    public DomainChangeEvent(Object source, int type)
    {
        super(source);
        m_EventType = type;
    }

    public int getEventType()
    {
        return m_EventType;
    }
}
