package zaltevo.dmv.internal;

import java.util.EventListener;

/** Told about changes of a node's name, comment or status. */
public interface NodeStateChangeListener extends EventListener
{
    /**
     * The event carries only the node, so the new values are read from it.
     */
    void nodeStateChanged(NodeStateChangeEvent e);
}
