/*
 * Opens the Rename Storage Arrays dialog from the main window over a data store with eight arrays,
 * and checks its table, its name and comment fields, and what a rename does to the devices file,
 * the tree and the data store. A new name goes through a warning box that Cancel stops, while a
 * comment change alone closes without one. open builds the data once per test, and reopen opens
 * the dialog again over the same screen.
 */
package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.DmvDataStore;
import zaltevo.v0916api13.shared.SharedResource;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Edit > Rename Storage Arrays: the dialog as EditMenuHandler opens it from the main window. */
class RenameDialogTest
{
    @TempDir
    File m_Dir;

    /**
     * Set by open so that reopen and devices() reach the same screen and devices file.
     */
    private ScreenFixture m_Screen;

    @AfterEach
    void closeWindows() throws Exception
    {
        Gui.closeAll();
    }

    private TALPNameArrayDialog open() throws Exception
    {
        // Adds array 60080E50009 to the end of the arrays line with dbserver as its host, gives
        // array 60080E50001 the comment Payroll, and adds 60080E50009 to the devices file, making
        // eight arrays in all.
        m_Screen = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED.replace("60080E50007\n", "60080E50007,60080E50009\n")
            + "array.60080E50009.hosts=dbserver\narray.60080E50001.comment=Payroll\n",
            "array 60080E50009 host=dbserver\n");
        return reopen();
    }

    private TALPNameArrayDialog reopen() throws Exception
    {
        m_Screen.choose("MENU_RENAME_ARRAYS");
        return (TALPNameArrayDialog)Gui.waitForWindow(SalsaResource.getString("TITLE_NAME_ARRAY"));
    }

    private static void select(TALPNameArrayDialog dialog, String name) throws Exception
    {
        // Selects the first table row whose first column equals the name; a missing name fails the
        // test instead of leaving the previous selection in place.
        JTable table = Gui.find(dialog, JTable.class, 0);
        for (int row = 0; row < table.getRowCount(); row++)
        {
            if (name.equals(table.getValueAt(row, 0)))
            {
                EmailTabTest.select(table, row);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void rename(TALPNameArrayDialog dialog, String array, String name, boolean ok) throws Exception
    {
        select(dialog, array);
        Gui.type(dialog.m_NameTextField, name, KeyEvent.VK_A);
        // OK applies and closes, while Apply applies and keeps the dialog open for a further
        // rename.
        Gui.click(ok ? dialog.m_OKButton : dialog.m_ApplyButton);
    }

    private String devices() throws Exception
    {
        return new String(Files.readAllBytes(m_Screen.m_Devices.toPath()));
    }

    @Test
    void theDialogListsEachArrayOnceAndShowsItsNameAndComment() throws Exception
    {
        TALPNameArrayDialog dialog = open();
        // Eight ids in the store give eight rows, although array 60080E50002 is listed under both
        // hosts.
        assertEquals(8, Gui.find(dialog, JTable.class, 0).getRowCount());
        select(dialog, "Finance");
        assertEquals("Finance", dialog.m_NameTextField.getText());
        assertEquals("Payroll", dialog.m_CommentTextField.getText());
        // An array with no name shows under the unnamed label and fills both fields with empty
        // text.
        select(dialog, SalsaResource.getString("NODE_UNNAMED_NAME"));
        assertEquals("", dialog.m_NameTextField.getText());
        assertEquals("", dialog.m_CommentTextField.getText());
    }

    @Test
    void aConfirmedNewNameRenamesTheArrayEverywhere() throws Exception
    {
        final TALPNameArrayDialog dialog = open();
        rename(dialog, "Finance", "Ledger", false);
        // Cancel on the warning leaves the devices file untouched.
        Gui.answer(SalsaResource.getString("TITLE_NAME_ARRAY"), SalsaResource.getString("MESSAGE_NAME_ARRAY_WARN"), "Cancel");
        assertFalse(devices().contains("label=Ledger"));

        rename(dialog, "Finance", "Ledger", false);
        Gui.answer(SalsaResource.getString("TITLE_NAME_ARRAY"), SalsaResource.getString("MESSAGE_NAME_ARRAY_WARN"), "OK");
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // The task's done() turns Apply off; until then a new edit could be undone by it.
                return !dialog.m_ApplyButton.isEnabled()
                    && "Ledger".equals(DmvDataStore.read().getProperty("array.60080E50001.name")) ? Boolean.TRUE : null;
            }
        });
        assertTrue(devices().contains("label=Ledger"));
        // node throws when no tree node has the name, so this checks that the tree was relabelled.
        m_Screen.node("Ledger");
        Gui.flush();
        // The table row is renamed too, and the dialog is still open because Apply was used.
        select(dialog, "Ledger");
        assertTrue(dialog.isShowing());

        // A new name and a new comment together: the store holds both once the dialog has closed.
        select(dialog, "Backup");
        Gui.type(dialog.m_CommentTextField, "Tapes", KeyEvent.VK_S);
        Gui.type(dialog.m_NameTextField, "Vault", KeyEvent.VK_T);
        Gui.click(dialog.m_OKButton);
        Gui.answer(SalsaResource.getString("TITLE_NAME_ARRAY"), SalsaResource.getString("MESSAGE_NAME_ARRAY_WARN"), "OK");
        // The dialog closes only after the warning is answered, and the store then holds both the
        // name and the comment under 60080E50004, the Backup array.
        Gui.waitClosed(dialog);
        assertTrue(devices().contains("label=Vault"));
        assertEquals("Vault", DmvDataStore.read().getProperty("array.60080E50004.name"));
        assertEquals("Tapes", DmvDataStore.read().getProperty("array.60080E50004.comment"));
    }

    @Test
    void anInvalidNameGivesTheInvalidNameBox() throws Exception
    {
        TALPNameArrayDialog dialog = open();
        // A name with a space is refused before any warning, and the devices file keeps
        // label=Finance.
        rename(dialog, "Finance", "two words", false);
        Gui.answer(SharedResource.getString("INVALID_NAME_ERROR"), SharedResource.getString("INVALID_NAME"), "OK");
        assertTrue(dialog.isShowing());
        assertTrue(devices().contains("label=Finance"));
    }

    @Test
    void aChangedCommentAloneIsSavedAndShownAgain() throws Exception
    {
        TALPNameArrayDialog dialog = open();
        select(dialog, "Finance");
        Gui.type(dialog.m_CommentTextField, "Payroll and ledgers", KeyEvent.VK_S);
        // No warning box is answered here, since only the comment changed.
        Gui.click(dialog.m_OKButton);
        Gui.waitClosed(dialog);
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return "Payroll and ledgers".equals(DmvDataStore.read().getProperty("array.60080E50001.comment"))
                    ? Boolean.TRUE : null;
            }
        });
        dialog = reopen();
        select(dialog, "Finance");
        assertEquals("Payroll and ledgers", dialog.m_CommentTextField.getText());
    }

    @Test
    void locateLightsTheSelectedArray() throws Exception
    {
        TALPNameArrayDialog dialog = open();
        // Standard output is captured because locate reports the indicator lights there; the
        // original stream is put back in finally so that later output is not lost.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            select(dialog, "Backup");
            Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_LOCATE")));
            Gui.answer(SalsaResource.getString("OPERATION_LOCATE_STORAGE_ARRAY"), "OK");
            // The lights go on and then off, once each, for the selected array only.
            assertEquals("Backup: indicator lights on\nBackup: indicator lights off\n", printed.toString());
        }
        finally
        {
            System.setOut(out);
        }
    }

    @Test
    void renamingAnUnresponsiveArrayShowsTheErrorAndKeepsTheDialog() throws Exception
    {
        TALPNameArrayDialog dialog = open();
        // OK is used so the dialog would close on success; it stays open because the rename fails.
        rename(dialog, "WebLogs", "Logs", true);
        Gui.answer(SalsaResource.getString("TITLE_NAME_ARRAY"), SalsaResource.getString("MESSAGE_NAME_ARRAY_WARN"), "OK");
        // The failure box's text names WebLogs, the array shown as Unresponsive in the tree.
        Gui.answer(SalsaResource.getString("OPERATION_NAME_ARRAY"), "WebLogs", "OK");
        assertTrue(dialog.isShowing());
        assertFalse(devices().contains("label=Logs"));
    }
}
