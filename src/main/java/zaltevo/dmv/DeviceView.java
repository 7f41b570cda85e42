/*
 * A JTree over DeviceModel's tree model that draws each node by its display name. It expands the
 * rows present at construction and, through a model listener, every parent that later gains
 * children. getSelectedNodes() is how menus and handlers read the selection.
 */
package zaltevo.dmv;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The device tree: the root shown, every node expanded (also the ones added later), any number of
 * nodes selectable.
 */
public class DeviceView extends JTree
{
    public DeviceView(DeviceModel deviceModel)
    {
        super(deviceModel.getDeviceTreeModel());
        setRootVisible(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setCellRenderer(new DefaultTreeCellRenderer()
        {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
                // The display name is passed instead of the node, so the label shows that text,
                // such as the unresponsive-array format.
                return super.getTreeCellRendererComponent(tree, ((DeviceNode)value).getDisplayName(),
                    selected, expanded, leaf, row, hasFocus);
            }
        });
        // getRowCount() grows as rows expand, so the loop also reaches the children revealed by
        // earlier expansions and opens the whole tree.
        for (int row = 0; row < getRowCount(); row++)
            expandRow(row);

        // The tree handles the insertion first; then the parent is expanded.
        getModel().addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesInserted(final TreeModelEvent e)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The event's path is the parent's path, so the parent of the new nodes is
                        // opened.
                        expandPath(e.getTreePath());
                    }
                });
            }

            public void treeNodesChanged(TreeModelEvent e)
            {
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
            }
        });
    }

    /** @return the selected nodes, or one null entry when none is selected */
    public DeviceNode[] getSelectedNodes()
    {
        TreePath[] paths = getSelectionPaths();
        // Callers read [0] without a length check, so an empty selection yields one null entry
        // rather than an empty array.
        if (paths == null)
            return new DeviceNode[1];
        DeviceNode[] nodes = new DeviceNode[paths.length];
        for (int i = 0; i < paths.length; i++)
            nodes[i] = (DeviceNode)paths[i].getLastPathComponent();
        return nodes;
    }
}
