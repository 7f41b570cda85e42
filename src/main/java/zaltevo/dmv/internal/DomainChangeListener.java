package zaltevo.dmv.internal;

import java.util.EventListener;

/** Told about changes of the managed domain. */
public interface DomainChangeListener extends EventListener
{
    /**
     * Called on whichever thread fires the event, which need not be the event thread.
     */
    void domainChanged(DomainChangeEvent e);
}
