package zaltevo.dmv;

import java.awt.Window;
import zaltevo.dmv.internal.DmvDataStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * The program's own MainScreen over a temporary data folder and a copy of the sample devices file
 * stubs/devices.txt.
 */
final class ScreenFixture
{
    /** The data store after a discovery of the sample devices file. */
    static final String DISCOVERED = "hosts=dbserver,webserver\n"
        + "arrays=60080E50001,60080E50002,60080E50003,60080E50004,60080E50005,60080E50006,60080E50007\n"
        + "array.60080E50001.hosts=dbserver\narray.60080E50002.hosts=dbserver,webserver\n"
        + "array.60080E50003.hosts=webserver\n";

    final File m_Devices;
    MainScreen m_Screen;

    ScreenFixture(File dir, String dataStore) throws Exception
    {
        this(dir, dataStore, "");
    }

    /** @param moreDevices lines added to the sample devices file */
    ScreenFixture(File dir, String dataStore, String moreDevices) throws Exception
    {
        // System properties are global to the JVM, so the last fixture built sets the folders for
        // every later read.
        System.setProperty("zaltevo.datadir", dir.getAbsolutePath());
        m_Devices = new File(dir, "devices.txt");
        // The path is relative to the working directory. Files.copy fails if the target exists, so
        // there is one fixture per folder, and restart() does not copy again.
        Files.copy(new File("stubs/devices.txt").toPath(), m_Devices.toPath());
        // An empty moreDevices appends nothing.
        write(m_Devices, moreDevices, true);
        System.setProperty("zaltevo.devices", m_Devices.getAbsolutePath());
        // With a null dataStore no store file is written, and the program starts on an empty
        // domain.
        if (dataStore != null)
            write(new File(dir, "dmv-datastore.properties"), dataStore, false);
        start();
    }

    /** Closes every window and starts the program's MainScreen again over the same data. */
    void restart() throws Exception
    {
        Gui.closeAll();
        start();
    }

    private void start() throws Exception
    {
        // MainScreen is built on the EDT like every other Swing component.
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                try
                {
                    m_Screen = new MainScreen();
                }
                catch (Exception e)
                {
                    // Runnable.run cannot throw checked exceptions, so they go out wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void write(File file, String text, boolean append) throws IOException
    {
        FileWriter writer = new FileWriter(file, append);
        writer.write(text);
        writer.close();
    }

    /** Waits until the data store holds the value under the key (null: holds none). */
    static void waitStored(final String key, final String value) throws Exception
    {
        Gui.waitFor(new java.util.concurrent.Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                String stored = DmvDataStore.read().getProperty(key);
                // null means not yet. A null value waits until the key is absent.
                return value == null ? (stored == null ? Boolean.TRUE : null) : (value.equals(stored) ? Boolean.TRUE : null);
            }
        });
    }

    /** The tree nodes with this display name, in tree order. */
    Vector nodes(String displayName)
    {
        Vector found = new Vector();
        DeviceNode root = (DeviceNode)m_Screen.m_DeviceModel.getDeviceTreeModel().getRoot();
        for (Enumeration e = root.preorderEnumeration(); e.hasMoreElements();)
        {
            DeviceNode node = (DeviceNode)e.nextElement();
            if (node.getDisplayName().equals(displayName))
                found.add(node);
        }
        return found;
    }

    DeviceNode node(String displayName)
    {
        Vector found = nodes(displayName);
        if (found.isEmpty())
            throw new AssertionError("no tree node " + displayName);
        // This is the first match in preorder. A node seen by both hosts is found under the first
        // host.
        return (DeviceNode)found.get(0);
    }

    /** Selects the first tree node of each display name, as a click (with Ctrl) does. */
    void select(final String... displayNames) throws Exception
    {
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                TreePath[] paths = new TreePath[displayNames.length];
                for (int i = 0; i < paths.length; i++)
                    paths[i] = new TreePath(node(displayNames[i]).getPath());
                // This replaces the whole selection, not adds to it.
                m_Screen.m_DeviceView.setSelectionPaths(paths);
            }
        });
    }

    /** Selects the node in the tree and opens Edit > Configure Alerts for it. */
    AlertUIDialog alerts(String displayName) throws Exception
    {
        select(displayName);
        choose("MENU_CONFIGURE_ALERTS");
        return (AlertUIDialog)Gui.waitForWindow(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG"));
    }

    /** The menu item with the text of this key, in the Edit or Tools menu. */
    JMenuItem item(String key)
    {
        JMenu[] menus = new JMenu[] {m_Screen.m_EditMenu, m_Screen.m_ToolsMenu};
        for (int m = 0; m < menus.length; m++)
        {
            for (int i = 0; i < menus[m].getItemCount(); i++)
            {
                JMenuItem item = menus[m].getItem(i);
                // JMenu.getItem returns null for separators.
                if (item != null && item.getText().equals(SalsaResource.getString(key)))
                    return item;
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    /** Chooses the menu item once it is enabled (a long operation may still be ending). */
    void choose(String key) throws Exception
    {
        final JMenuItem item = item(key);
        Gui.waitFor(new java.util.concurrent.Callable<Boolean>()
        {
            public Boolean call()
            {
                return item.isEnabled() ? Boolean.TRUE : null;
            }
        });
        // Later, not and wait: the item may open a modal file chooser.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // A press time of 0 clicks at once.
                item.doClick(0);
            }
        });
        Gui.flush();
    }

    String status()
    {
        return m_Screen.getProgressLabel().getText();
    }

    void waitStatus(final String key) throws Exception
    {
        Gui.waitFor(new java.util.concurrent.Callable<Boolean>()
        {
            public Boolean call()
            {
                return SalsaResource.getString(key).equals(status()) ? Boolean.TRUE : null;
            }
        });
    }

    /** Showing windows titled so. */
    static int count(String title)
    {
        int n = 0;
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
            // Only windows that are showing are counted.
            if (windows[i].isShowing() && title.equals(Gui.titleOf(windows[i])))
                n++;
        }
        return n;
    }
}
