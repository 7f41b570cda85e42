/*
 * Drives each Tools menu job through the main window that ScreenFixture builds over a devices file
 * in a temporary directory. It then checks what the job leaves behind: tree nodes, the status
 * line, dialogs, the data store and the devices file. The helpers waitForNode, rescan and output
 * poll with Gui.waitFor until the expected result appears. Each test answers the program's boxes
 * with Gui.answer in the order they are raised. After every test the poll property is cleared and
 * all windows are closed.
 */
package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.DmvDataStore;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/** Every Tools menu job, chosen from the program's own main window over the sample devices file. */
class ToolsMenuTest
{
    /**
     * JUnit makes a fresh directory for each test; the fixture keeps its devices file there, and
     * the load test writes its scripts there too.
     */
    @TempDir
    File m_Dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        // Only the poll test sets this, and system properties are shared by the whole JVM, so
        // clearing it keeps a one-second poll out of later tests.
        System.clearProperty("zaltevo.pollSeconds");
        Gui.closeAll();
    }

    private static void waitForNode(final ScreenFixture f, final String displayName, final int count) throws Exception
    {
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // The count must match exactly, so extra nodes also keep the wait going; null
                // rather than FALSE is the not-yet answer.
                return f.nodes(displayName).size() == count ? Boolean.TRUE : null;
            }
        });
    }

    private static String devices(ScreenFixture f) throws Exception
    {
        // Read whole so tests can rewrite the devices file by plain string replacement.
        return new String(Files.readAllBytes(f.m_Devices.toPath()));
    }

    @Test
    void automaticDiscoveryAddsEveryHostAndArrayOnYesOnly() throws Exception
    {
        // Built without the DISCOVERED setup, so the check after answering No shows that declining
        // adds nothing.
        ScreenFixture f = new ScreenFixture(m_Dir, null);
        f.choose("MENU_AUTO_DISCOVERY");
        Gui.answer(SalsaResource.getString("TITLE_AUTO_DISCOVER_CONFIRM"), "No");
        assertEquals(0, f.nodes("Finance").size());

        f.choose("MENU_AUTO_DISCOVERY");
        Gui.answer(SalsaResource.getString("TITLE_AUTO_DISCOVER_CONFIRM"), "Yes");
        // Two Shared nodes mark the end of discovery; the third run below finding still exactly
        // two shows that rediscovery adds no duplicates.
        waitForNode(f, "Shared", 2);
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The property is a comma-separated id list; an empty one splits into one element,
                // so it never counts as seven.
                return DmvDataStore.read().getProperty("arrays", "").split(",").length == 7 ? Boolean.TRUE : null;
            }
        });
        assertEquals(1, f.nodes("TapeCache").size());
        // An unresponsive array still sits under its host, because its record, with host and
        // label, stays readable.
        assertEquals("webserver", ((DeviceNode)f.node("WebLogs (Unresponsive)").getParent()).getDisplayName());

        f.choose("MENU_AUTO_DISCOVERY");
        Gui.answer(SalsaResource.getString("TITLE_AUTO_DISCOVER_CONFIRM"), "Yes");
        f.waitStatus("GUI_DISCOVERY_NO_NEW_DEVICES_FOUND");
        assertEquals(2, f.nodes("Shared").size());
    }

    /** Rescans the selected host and waits until the bar has been at 100 and is cleared. */
    private static void rescan(ScreenFixture f, final Vector progress) throws Exception
    {
        // Drops values from an earlier scan so this wait judges only this one.
        progress.clear();
        f.choose("MENU_RESCAN");
        Gui.answer(SalsaResource.getString("TITLE_RESCAN_CONFIRM"), "Yes");
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Needs 100 seen and the latest value 0, meaning the bar filled and was then
                // reset; on an empty list contains fails first, so lastElement is never reached.
                return progress.contains(Integer.valueOf(100)) && progress.lastElement().equals(Integer.valueOf(0))
                    ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    void rescanHostAddsTheArraysItNowSeesAndAGoneHostGivesTheErrorBox() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        final Vector progress = new Vector();
        final JProgressBar bar = f.m_Screen.getProgressBar();
        // Records every value the bar takes, so intermediate steps can be checked as well as the
        // end.
        bar.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                progress.add(Integer.valueOf(bar.getValue()));
            }
        });
        // The true flag adds a line to the file, while the later calls with false rewrite it
        // whole.
        ScreenFixture.write(f.m_Devices, "array 60080E50009 host=webserver label=Fresh\n", true);
        f.select("webserver");
        rescan(f, progress);
        assertEquals(SalsaResource.getString("GUI_DISCOVERY_RESCAN_COMPLETED"), f.status());
        assertEquals("webserver", ((DeviceNode)f.node("Fresh").getParent()).getDisplayName());
        assertTrue(DmvDataStore.read().getProperty("arrays").contains("60080E50009"));
        // Each of the host's three arrays moves the bar on.
        assertTrue(progress.contains(Integer.valueOf(40)) && progress.contains(Integer.valueOf(70)), progress.toString());

        // Fresh is already in the tree, so this scan has nothing to add.
        rescan(f, progress);
        assertEquals(SalsaResource.getString("GUI_DISCOVERY_NO_NEW_DEVICES_FOUND"), f.status());

        // With its host line gone, asking for the host's arrays fails, and the program shows that
        // as the refresh-node error box.
        ScreenFixture.write(f.m_Devices, devices(f).replace("host webserver\n", ""), false);
        f.choose("MENU_RESCAN");
        Gui.answer(SalsaResource.getString("TITLE_RESCAN_CONFIRM"), "Yes");
        Gui.answer(SalsaResource.getString("OPERATION_REFRESH_NODE"),
            SalsaResource.getString("GUI_MESSAGE_EXCEPTION_REFRESH_NODE"), "OK");
    }

    @Test
    void refreshRereadsTheArraysUnderTheSelectedNodes() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        // Flips two statuses in opposite directions, so the refreshed labels show a change both
        // into and out of Unresponsive.
        ScreenFixture.write(f.m_Devices, devices(f).replace("label=Finance", "label=Finance status=unresponsive")
            .replace("label=WebLogs status=unresponsive", "label=WebLogs"), false);
        // Two nodes are selected, so the refresh covers the arrays under both.
        f.select(SalsaResource.getString("NODE_IN_BAND_ARRAYS"), "Backup");
        f.choose("MENU_REFRESH");
        Gui.answer(SalsaResource.getString("TITLE_REFRESH_CONFIRM"), "Yes");
        f.waitStatus("GUI_REFRESH_COMPLETED");
        assertEquals(1, f.nodes("Finance (Unresponsive)").size());
        assertEquals(1, f.nodes("WebLogs").size());
    }

    @Test
    void theBackgroundPollRefreshesTheArrays() throws Exception
    {
        // Set before the fixture is built, so the poll runs every second and fires within the
        // wait.
        System.setProperty("zaltevo.pollSeconds", "1");
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        ScreenFixture.write(f.m_Devices, devices(f).replace("status=attention", "status=unresponsive"), false);
        // No menu job is chosen, so only the background poll can give Backup its new label.
        waitForNode(f, "Backup (Unresponsive)", 1);
    }

    @Test
    void manageOpensTheManagementWindowOrTellsWhyNot() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        f.select("Finance");
        f.choose("MENU_MANAGE");
        // The management window is titled with the array's name.
        Window finance = Gui.waitForWindow("Finance");
        assertEquals(MessageFormat.format(SalsaResource.getString("MESSAGE_SAM_LAUNCHED"), new Object[] {"Finance"}),
            f.status());
        f.select("Backup");
        f.choose("MENU_MANAGE");
        Window backup = Gui.waitForWindow("Backup");
        // The second window opens 25 pixels to the right of the first.
        assertEquals(finance.getX() + 25, backup.getX());
        // A running one comes to the front: no second window.
        f.select("Finance");
        f.choose("MENU_MANAGE");
        // Lets pending events run first, so a duplicate window would exist before the count.
        Gui.flush();
        assertEquals(1, ScreenFixture.count("Finance"));

        f.select("Archive");
        f.choose("MENU_MANAGE");
        // Once the notice is acknowledged, the window still opens.
        Gui.answer(SalsaResource.getString("TITLE_PARTIALLY_MANAGED_NOTICE"), "OK");
        Gui.waitForWindow("Archive");
        f.select("WebLogs (Unresponsive)");
        f.choose("MENU_MANAGE");
        // Cancel on this box means no management window is made.
        Gui.answer(SalsaResource.getString("TITLE_UNRESPONSIVE_STORAGE_ARRAY"), "Cancel");
        assertEquals(0, ScreenFixture.count("WebLogs"));
        f.select("Legacy");
        f.choose("MENU_MANAGE");
        // The box's message names the class that failed to start.
        Gui.answer(SalsaResource.getString("TITLE_START_APP_FAILED"), "zaltevo.devices.LegacyArrayManager", "OK");
        f.select("TapeCache");
        f.choose("MENU_MANAGE");
        Gui.answer(SalsaResource.getString("TITLE_INVOKE_MANAGEMENT_CLASS_FAILED"), "TapeCache", "OK");
    }

    @Test
    void locateLightsTheArrayUntilTheBoxIsClosed() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Locate reports its lights on standard output; autoflush makes each line readable at
        // once, and the finally block restores the stream.
        System.setOut(new PrintStream(printed, true));
        try
        {
            f.select("Backup");
            f.choose("MENU_LOCATE");
            Window box = Gui.waitForWindow(SalsaResource.getString("OPERATION_LOCATE_STORAGE_ARRAY"));
            // The lights stay on while the box is open and go off only when OK closes it.
            assertEquals("Backup: indicator lights on\n", printed.toString());
            Gui.click(Gui.button(box, "OK"));
            Gui.waitClosed(box);
            assertEquals("Backup: indicator lights on\nBackup: indicator lights off\n", printed.toString());
        }
        finally
        {
            System.setOut(out);
        }
    }

    /** The text of the script editor's output area. */
    private static String output(final Window editor) throws Exception
    {
        return Gui.waitFor(new Callable<String>()
        {
            public String call()
            {
                // Index 1 is the output area; index 0 is the script input.
                String text = Gui.find(editor, JTextArea.class, 1).getText();
                return text.length() > 0 ? text : null;
            }
        });
    }

    @Test
    void executeScriptRunsTheStatementsOnTheSelectedArray() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        f.select("Backup");
        f.choose("MENU_EXECUTE_SCRIPT");
        Window editor = Gui.waitForWindow("Script Editor - Backup");
        Gui.setText(Gui.find(editor, JTextArea.class, 0),
            "show storageArray;\nset storageArray userLabel=\"Vault\";\nfrobnicate;");
        Gui.click(Gui.button(editor, SalsaResource.getString("BUTTON_EXECUTE")));
        String output = output(editor);
        // This text comes from the profile that show storageArray prints.
        assertTrue(output.contains("07.15.11.00"), output);
        assertTrue(output.contains("Syntax error: frobnicate"), output);
        // The rename writes label= into the array's line in the devices file, and the tree then
        // catches up.
        assertTrue(devices(f).contains("label=Vault"));
        waitForNode(f, "Vault", 1);
    }

    /** Chooses the file in Load Configuration's file chooser. */
    private static void load(ScreenFixture f, final File file) throws Exception
    {
        f.choose("MENU_LOAD_CONFIGURATION");
        Window dialog = Gui.waitForWindow(SalsaResource.getString("TITLE_LOAD_CONFIGURATION"));
        final JFileChooser chooser = Gui.find(dialog, JFileChooser.class, 0);
        // The chooser is changed on the event dispatch thread, as Swing requires.
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    @Test
    void loadConfigurationRunsTheChosenFileOrSaysItCannotBeRead() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED);
        File script = new File(m_Dir, "config.scr");
        ScreenFixture.write(script, "set storageArray userLabel=\"Ledger\";\n", false);
        f.select("Finance");
        load(f, script);
        // Loading runs the file in a script editor for the selected array.
        assertTrue(output(Gui.waitForWindow("Script Editor - Finance")).length() > 0);
        assertTrue(devices(f).contains("label=Ledger"));

        load(f, new File(m_Dir, "missing.scr"));
        // A file that cannot be read gives an error box titled like the dialog, with a message
        // naming the file.
        Gui.answer(SalsaResource.getString("TITLE_LOAD_CONFIGURATION"), "missing.scr", "OK");
    }
}
