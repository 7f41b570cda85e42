package zaltevo.dmv.internal;

/**
 * A host (node type 1) and the arrays its agent sees.
 */
public class ServerNode extends DomainNode
{
    ServerNode(String name)
    {
        // Type 1 marks a host, as type 2 marks an array.
        super(name, 1);
    }
}
