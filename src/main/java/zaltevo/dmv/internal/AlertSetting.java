package zaltevo.dmv.internal;

/**
 * One alert destination of a node: an e-mail address or an SNMP trap destination.
 */
public abstract class AlertSetting implements Cloneable
{
    /** @return 0 for an e-mail setting, 1 for an SNMP setting */
    public abstract int getType();

    /** @return the destination the alert is sent to */
    public abstract Object getDestination();

    /** @return a shallow copy of this setting */
    public AlertSetting copy()
    {
        try
        {
            // A shallow copy: the destination object is shared with the original.
            return (AlertSetting)clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen: this class is Cloneable.
            throw new InternalError(e.toString());
        }
    }
}
