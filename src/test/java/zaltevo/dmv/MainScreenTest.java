/*
 * Drives the real MainScreen through ScreenFixture and checks what the window shows at start: the
 * device tree built from the data store, which Edit and Tools items are enabled for each
 * selection, the status bar during a discovery, and the topics that dialog Help buttons open. Each
 * test builds a fresh fixture in its own temporary folder, and the windows are closed after it.
 * The discovery test swaps the devices file for a named pipe, so the operation stays running while
 * the menus are checked.
 */
package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.help.HelpBroker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window at start: the tree, the status bar, the menus' enabling, Configure Alerts and Help. */
class MainScreenTest
{
    @TempDir
    File m_Dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        Gui.closeAll();
    }

    /**
     * Checks all eight listed items at once: each key found in enabledKeys followed by a space
     * must be enabled, and every other key must be disabled. So enabledKeys must end each key with
     * a space; with "MENU_AUTO_DISCOVERY " only Auto Discovery may be enabled and the other seven
     * must be off.
     */
    private static void assertEnabled(ScreenFixture f, String enabledKeys)
    {
        String[] keys = new String[] {"MENU_CONFIGURE_ALERTS", "MENU_AUTO_DISCOVERY", "MENU_RESCAN",
            "MENU_REFRESH", "MENU_MANAGE", "MENU_LOCATE", "MENU_EXECUTE_SCRIPT", "MENU_LOAD_CONFIGURATION"};
        for (int i = 0; i < keys.length; i++)
            assertEquals(enabledKeys.contains(keys[i] + " "), f.item(keys[i]).isEnabled(), keys[i]);
    }

    @Test
    void anEmptyDomainShowsTheCategoriesAndOnlyDiscoveryIsEnabled() throws Exception
    {
        // A null data store writes no store file, so the domain starts with no hosts or arrays.
        ScreenFixture f = new ScreenFixture(m_Dir, null);
        DeviceNode root = f.node(SalsaResource.getString("ALL_DEVICES"));
        // With nothing discovered, the root holds just two category nodes, of types 5 and 6 in
        // that order.
        assertEquals(2, root.getChildCount());
        assertEquals(5, ((DeviceNode)root.getChildAt(0)).getType());
        assertEquals(6, ((DeviceNode)root.getChildAt(1)).getType());
        assertEnabled(f, "MENU_AUTO_DISCOVERY ");
        assertFalse(f.item("MENU_RENAME_ARRAYS").isEnabled());
        f.select(SalsaResource.getString("ALL_DEVICES"));
        assertEnabled(f, "MENU_CONFIGURE_ALERTS MENU_AUTO_DISCOVERY ");
    }

    @Test
    void theMenusEnableForTheSelectionAndNotDuringALongOperation() throws Exception
    {
        final ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        // Shared is seen by both hosts and stands under each.
        assertEquals(2, f.nodes("Shared").size());
        assertTrue(f.item("MENU_RENAME_ARRAYS").isEnabled());
        assertEquals("WebLogs (Unresponsive)", f.node("WebLogs (Unresponsive)").getDisplayName());
        f.select("dbserver");
        assertEnabled(f, "MENU_CONFIGURE_ALERTS MENU_AUTO_DISCOVERY MENU_RESCAN MENU_REFRESH ");
        f.select("Finance");
        assertEnabled(f, "MENU_CONFIGURE_ALERTS MENU_AUTO_DISCOVERY MENU_REFRESH MENU_MANAGE MENU_LOCATE "
            + "MENU_EXECUTE_SCRIPT MENU_LOAD_CONFIGURATION ");
        // With two arrays selected, only Discovery and Refresh stay enabled, and Configure Alerts
        // is among those turned off.
        f.select("Finance", "Backup");
        assertEnabled(f, "MENU_AUTO_DISCOVERY MENU_REFRESH ");
        f.select(SalsaResource.getString("NODE_OUT_OF_BAND_ARRAYS"));
        assertEnabled(f, "MENU_AUTO_DISCOVERY MENU_REFRESH ");

        // A discovery that waits on its devices file, a named pipe until the test writes it.
        f.select("dbserver");
        // Kept so the writer thread can put back the same device list.
        final byte[] devices = Files.readAllBytes(f.m_Devices.toPath());
        f.m_Devices.delete();
        // Waited on so the pipe exists before the discovery opens the path; this needs a system
        // with the mkfifo command.
        new ProcessBuilder("mkfifo", f.m_Devices.getPath()).start().waitFor();
        f.choose("MENU_AUTO_DISCOVERY");
        Gui.answer(SalsaResource.getString("TITLE_AUTO_DISCOVER_CONFIRM"), "Yes");
        Gui.flush();
        // While the discovery blocks on the empty pipe, every checked item except Configure Alerts
        // is off, even with dbserver selected.
        assertEnabled(f, "MENU_CONFIGURE_ALERTS ");
        // Once the discovery has the pipe open, the path gets the plain file and the pipe the text.
        Thread writer = new Thread()
        {
            public void run()
            {
                try
                {
                    // Opening a named pipe for writing blocks until a reader has it open, so the
                    // steps after this run only once the discovery is reading. The open stream
                    // stays tied to the pipe after the move, which frees the path for the plain
                    // copy.
                    FileOutputStream pipe = new FileOutputStream(f.m_Devices);
                    Files.move(f.m_Devices.toPath(), new File(m_Dir, "pipe").toPath());
                    Files.write(f.m_Devices.toPath(), devices);
                    pipe.write(devices);
                    pipe.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        // A daemon, so a writer still blocked in the open does not keep the test JVM running.
        writer.setDaemon(true);
        writer.start();
        // The pipe delivers the same devices the store already knows, hence the no-new-devices
        // status.
        f.waitStatus("GUI_DISCOVERY_NO_NEW_DEVICES_FOUND");
        // Rescan coming back on for the still-selected host shows the long operation has ended and
        // released the menus.
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return f.item("MENU_RESCAN").isEnabled() ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    void configureAlertsOpensTheAlertDialogForTheSelectedNode() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        f.select("webserver");
        f.choose("MENU_CONFIGURE_ALERTS");
        // The dialog must also show the text naming webserver, the node selected above.
        Window dialog = Gui.waitForWindow(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG"), "Alerts for: Host webserver");
        Gui.close(dialog, "BUTTON_CANCEL");
    }

    private static void waitForTopic(final HelpBroker broker, final String topic) throws Exception
    {
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return broker.isDisplayed() && topic.equals(broker.getCurrentID().id) ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    void helpButtonsOpenTheirTopics() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        HelpBroker broker = f.m_Screen.getHelpBroker();
        f.select("Archive");
        f.choose("MENU_MANAGE");
        Window notice = Gui.waitForWindow(SalsaResource.getString("TITLE_PARTIALLY_MANAGED_NOTICE"));
        Gui.click(Gui.button(notice, "Help"));
        waitForTopic(broker, "incomplete_path");
        assertTrue(notice.isShowing());
        Gui.click(Gui.button(notice, "Cancel"));

        f.select("Finance");
        f.choose("MENU_CONFIGURE_ALERTS");
        final AlertUIDialog dialog = (AlertUIDialog)Gui.waitForWindow(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG"));
        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_HELP")));
        waitForTopic(broker, "alert_global");
        // The tab is switched on the event thread, as Swing requires; the same Help button then
        // opens the topic for the selected tab, alert_edit instead of alert_global.
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                dialog.m_TabbedPane.setSelectedIndex(1);
            }
        });
        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_HELP")));
        waitForTopic(broker, "alert_edit");
    }
}
