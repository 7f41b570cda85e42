package zaltevo.dmv;

import zaltevo.dmv.internal.DmvDataStore;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.SADeviceNode;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;

/**
 * The program's parts joined as it joins them: a data store and a devices file in a temporary folder,
 * the NodeProvider loaded from them, the AlertManager over it and a HelpBroker from the shipped help set.
 */
final class Fixture
{
    final File m_Dir;
    final File m_Devices;
    NodeProvider m_Provider;
    AlertManager m_AlertManager;
    final HelpBroker m_Broker;

    /**
     * @param dir a fresh temporary folder
     * @param dataStore the data store's lines, or null for none
     * @param devices the devices file's lines
     */
    Fixture(File dir, String dataStore, String devices) throws Exception
    {
        m_Dir = dir;
        System.setProperty("zaltevo.datadir", dir.getAbsolutePath());
        new File(SMTPNotifyThread.SUPPORT_BUNDLE_DIRECTORY).mkdirs();
        m_Devices = new File(dir, "devices.txt");
        write(m_Devices, devices, false);
        System.setProperty("zaltevo.devices", m_Devices.getAbsolutePath());
        if (dataStore != null)
            write(new File(DmvDataStore.getFileName()), dataStore, false);
        reload();
        ClassLoader loader = getClass().getClassLoader();
        m_Broker = new HelpSet(loader, HelpSet.findHelpSet(loader, "help/dmv.hs")).createHelpBroker();
    }

    /** Loads the domain from the data store again, as a new start of the program does. */
    void reload() throws Exception
    {
        m_Provider = new NodeProvider();
        m_AlertManager = new AlertManager(m_Provider);
    }

    static void write(File file, String text, boolean append) throws IOException
    {
        FileWriter writer = new FileWriter(file, append);
        writer.write(text);
        writer.close();
    }

    String dataStoreText() throws IOException
    {
        return new String(Files.readAllBytes(new File(DmvDataStore.getFileName()).toPath()), "ISO-8859-1");
    }

    SADeviceNode array(String id)
    {
        Vector arrays = m_Provider.getArrays();
        for (int i = 0; i < arrays.size(); i++)
        {
            if (((SADeviceNode)arrays.get(i)).getId().equals(id))
                return (SADeviceNode)arrays.get(i);
        }
        throw new AssertionError("no array " + id);
    }

    DomainNode host(String name)
    {
        Vector hosts = m_Provider.getServers();
        for (int i = 0; i < hosts.size(); i++)
        {
            if (((DomainNode)hosts.get(i)).getName().equals(name))
                return (DomainNode)hosts.get(i);
        }
        throw new AssertionError("no host " + name);
    }

    /** Opens the alert dialog for the node, as Edit > Configure Alerts does. */
    AlertUIDialog openDialog(final DomainNode node) throws Exception
    {
        final AlertUIDialog[] dialog = new AlertUIDialog[1];
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                dialog[0] = new AlertUIDialog(m_Broker, null, node, m_AlertManager);
                dialog[0].setVisible(true);
            }
        });
        Gui.waitForWindow(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG"));
        return dialog[0];
    }

    /** Presses the dialog's OK or Cancel and waits for it to close. */
    static void close(AlertUIDialog dialog, String buttonKey) throws Exception
    {
        Gui.click(Gui.button(dialog, SalsaResource.getString(buttonKey)));
        Gui.waitClosed(dialog);
    }

    static void closeAll() throws Exception
    {
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                    windows[i].dispose();
            }
        });
    }
}
