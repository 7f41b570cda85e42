/*
 * Works the E-mail tab of the alert dialog through the Gui helpers. The tests type addresses, edit
 * the include and frequency cells, sort, replace and delete rows, then press OK or Cancel and read
 * the data store back. Recipients are stored one key per row as address,include,frequency under
 * alerts.host.<name>. or alerts.array.<id>. keys. The Validate tests send a test mail through a
 * local GreenMail server. They also try a host that cannot be found, a port nothing listens on and
 * a scripted server that refuses the message, checking the box each case brings up.
 */
package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.DmvDataStore;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/** The alert dialog's E-mail tab: recipients per node, and Validate's test e-mail. */
class EmailTabTest
{
    /**
     * The saved mail server is in the reserved .invalid domain, which never resolves. Only a
     * server typed on the Mail Server tab can reach anything.
     */
    static final String DATA_STORE = ScreenFixture.DISCOVERED
        + "global.mailServer=no-such-host.invalid\nglobal.mailSender=dmv@station.test\n";

    @TempDir
    File m_Dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        Gui.closeAll();
    }

    /**
     * Gives the first AlertUIEmailPanel found depth first in the dialog; Gui.find throws an
     * AssertionError if there is none.
     */
    static AlertUIEmailPanel emailPanel(AlertUIDialog dialog)
    {
        return Gui.find(dialog, AlertUIEmailPanel.class, 0);
    }

    /**
     * Runs on the event thread through Gui.onEdt and waits for it, so an exception thrown there
     * comes back to the test.
     */
    static void select(final JTable table, final int row) throws Exception
    {
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                table.setRowSelectionInterval(row, row);
            }
        });
    }

    /**
     * JTable.setValueAt takes the column in view order and passes the value on to the model, as a
     * finished cell edit does.
     */
    static void setCell(final JTable table, final int row, final int column, final int value) throws Exception
    {
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                table.setValueAt(Integer.valueOf(value), row, column);
            }
        });
    }

    @Test
    void okSavesTheAddedReplacedAndDeletedRecipientsAndTheyComeBack() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, DATA_STORE);
        AlertUIDialog dialog = f.alerts("dbserver");
        AlertUIEmailPanel panel = emailPanel(dialog);
        JTable table = Gui.find(panel, JTable.class, 0);
        // Enter as the last key makes the key listeners add the typed address as a new row.
        Gui.type(panel.m_EmailAddressTextField, "first@site.test", KeyEvent.VK_ENTER);
        Gui.type(panel.m_EmailAddressTextField, "second@site.test", KeyEvent.VK_ENTER);
        Gui.type(panel.m_EmailAddressTextField, "third@site.test", KeyEvent.VK_ENTER);
        assertEquals(3, table.getRowCount());

        setCell(table, 0, 1, 101);
        setCell(table, 0, 2, 4);
        select(table, 1);
        Gui.type(panel.m_EmailAddressTextField, "replaced@site.test", KeyEvent.VK_D);
        Gui.click(panel.m_EmailReplaceButton);
        // Deleting the third row leaves two, so key email.2 must be absent from the store.
        select(table, 2);
        Gui.click(panel.m_EmailDeleteButton);
        assertEquals(2, table.getRowCount());
        Gui.close(dialog, "BUTTON_OK");
        ScreenFixture.waitStored("alerts.host.dbserver.email.1", "replaced@site.test,100,0");
        assertEquals("first@site.test,101,4", DmvDataStore.read().getProperty("alerts.host.dbserver.email.0"));
        assertEquals(null, DmvDataStore.read().getProperty("alerts.host.dbserver.email.2"));

        // After the restart the rows are read again, and replaced@ must still be second.
        f.restart();
        table = Gui.find(emailPanel(f.alerts("dbserver")), JTable.class, 0);
        assertEquals(2, table.getRowCount());
        assertEquals("replaced@site.test", table.getValueAt(1, 0));
        // Event only locks the frequency; a richer choice unlocks it.
        assertFalse(table.isCellEditable(1, 2));
        assertTrue(table.isCellEditable(0, 2));
    }

    @Test
    void cancelSavesNothing() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, DATA_STORE);
        // The Finance array's recipients are the alerts.array.60080E50001 keys checked below.
        AlertUIDialog dialog = f.alerts("Finance");
        Gui.type(emailPanel(dialog).m_EmailAddressTextField, "first@site.test", KeyEvent.VK_ENTER);
        Gui.close(dialog, "BUTTON_CANCEL");
        // A new dialog for Finance shows no rows and the store holds no key, so Cancel dropped the
        // typed recipient.
        assertEquals(0, Gui.find(emailPanel(f.alerts("Finance")), JTable.class, 0).getRowCount());
        assertEquals(null, DmvDataStore.read().getProperty("alerts.array.60080E50001.email.0"));
    }

    @Test
    void aSortKeepsTheSelectedRecipientAndEventOnlySetsItsFrequencyToZero() throws Exception
    {
        final String key = "alerts.array.60080E50001.email.";
        // Seeded in the order b, c, a, each with include 101 and frequency 2.
        ScreenFixture f = new ScreenFixture(m_Dir, DATA_STORE + key + "0=b@site.test,101,2\n"
            + key + "1=c@site.test,101,2\n" + key + "2=a@site.test,101,2\n");
        AlertUIDialog dialog = f.alerts("Finance");
        AlertUIEmailPanel panel = emailPanel(dialog);
        final JTable table = Gui.find(panel, JTable.class, 0);
        // Before the sort, row 1 is c@.
        select(table, 1);
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                JTableHeader header = table.getTableHeader();
                // A single click at x 5 on the header falls in the first column, the addresses,
                // and sorts the rows to a, b, c.
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            }
        });
        assertEquals("a@site.test", table.getValueAt(0, 0));
        // The delete removes c@, which is now row 2; this shows the selection followed its
        // recipient through the sort. The store later holds no email.2.
        Gui.click(panel.m_EmailDeleteButton);

        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                // Picks 100, the event only, in the include editor of row 0, which is a@ after the
                // sort. The next check expects its frequency to have become 0.
                table.editCellAt(0, 1);
                ((JComboBox)table.getEditorComponent()).setSelectedItem(Integer.valueOf(100));
            }
        });
        assertEquals(Integer.valueOf(0), table.getValueAt(0, 2));
        Gui.close(dialog, "BUTTON_OK");
        // a@ is stored first with 100,0, b@ keeps 101,2, and no third key remains.
        ScreenFixture.waitStored(key + "0", "a@site.test,100,0");
        assertEquals("b@site.test,101,2", DmvDataStore.read().getProperty(key + "1"));
        assertEquals(null, DmvDataStore.read().getProperty(key + "2"));
    }

    /** Opens the include editor of the row and, when close is set, ends the edit as a click elsewhere does. */
    private static void editInclude(final JTable table, final int row, final boolean close) throws Exception
    {
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                // A negative row opens no editor, so the call only ends an edit that is already
                // open.
                if (row >= 0)
                    table.editCellAt(row, 1);
                // stopCellEditing writes the editor's value into the row being edited.
                if (close && table.isEditing())
                    table.getCellEditor().stopCellEditing();
            }
        });
    }

    @Test
    void anIncludeEditKeepsAStoredBundleNotOfferedAndADeleteEndsIt() throws Exception
    {
        // TapeCache allows no support bundle, so 102 is not among its choices.
        final String key = "alerts.array.60080E50007.email.";
        // a@ holds 102 even though TapeCache's choices lack it.
        ScreenFixture f = new ScreenFixture(m_Dir, DATA_STORE + key + "0=a@site.test,102,2\n"
            + key + "1=b@site.test,101,2\n" + key + "2=c@site.test,100,0\n");
        AlertUIDialog dialog = f.alerts("TapeCache");
        AlertUIEmailPanel panel = emailPanel(dialog);
        JTable table = Gui.find(panel, JTable.class, 0);
        // Opening and closing the editor on a@ must keep 102 rather than swap in one of the
        // offered choices.
        editInclude(table, 0, true);
        assertEquals(Integer.valueOf(102), table.getValueAt(0, 1));

        // The edit open in b@'s row when it is deleted is not written into c@'s.
        select(table, 1);
        // The include editor is left open on b@'s row while that row is deleted, then closed by
        // the -1 call. c@ moves up to row 1 and must keep 100,0.
        editInclude(table, 1, false);
        Gui.click(panel.m_EmailDeleteButton);
        editInclude(table, -1, true);
        Gui.close(dialog, "BUTTON_OK");
        ScreenFixture.waitStored(key + "1", "c@site.test,100,0");
        assertEquals("a@site.test,102,2", DmvDataStore.read().getProperty(key + "0"));
    }

    /** Adds the address, selects it and presses Validate. */
    private static void validate(AlertUIDialog dialog, String server) throws Exception
    {
        // Only the field's text is set, not saved; Validate uses the tab's current value.
        Gui.setText(dialog.m_MailServerPanel.m_MailServerTextField, server);
        AlertUIEmailPanel panel = emailPanel(dialog);
        Gui.type(panel.m_EmailAddressTextField, "ops@site.test", KeyEvent.VK_ENTER);
        // Selecting row 0 makes ops@ the address the test mail goes to.
        select(Gui.find(panel, JTable.class, 0), 0);
        Gui.click(panel.m_EmailValidateButton);
    }

    @Test
    void validateSendsATestEmailThroughTheServerOnTheMailServerTab() throws Exception
    {
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        try
        {
            ScreenFixture f = new ScreenFixture(m_Dir, DATA_STORE);
            // The saved server name is unknown; the unsaved one on the Mail Server tab is used.
            validate(f.alerts("Finance"), "localhost");
            // The box with the ALERT_VALIDATION_STARTED_TITLE title and the
            // ALERT_VALIDATION_OK_SMTP text must be answered before the mail is checked.
            Gui.answer(SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"),
                SalsaResource.getString("ALERT_VALIDATION_OK_SMTP"), "OK");
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("ops@site.test", message.getAllRecipients()[0].toString());
            assertTrue(message.getSubject().contains("Finance"));
            // The AlertManager still has the saved name, so Validate used the typed name without
            // saving it.
            assertEquals("no-such-host.invalid", f.m_Screen.m_AlertManager.getMailServerName());
        }
        finally
        {
            mail.stop();
        }
    }

    @Test
    void validateReportsAnUnknownServerAServerThatDoesNotAnswerAndARefusedMessage() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, DATA_STORE);
        // This first case types the unresolvable name itself and expects the unknown-host text.
        validate(f.alerts("Finance"), "no-such-host.invalid");
        Gui.answer(SalsaResource.getString("OPERATION_ALERT_VALIDATION"),
            SalsaResource.getString("SMTP_MAILSERVER_UNKNOWNHOST_VALIDATION"), "OK");
        // After each error box, the alert dialog is found again by its title and cancelled, so the
        // next validate works on a fresh dialog.
        Gui.close(Gui.waitForWindow(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG")), "BUTTON_CANCEL");

        // Nothing listens on port 25 now.
        validate(f.alerts("Finance"), "localhost");
        Gui.answer(SalsaResource.getString("OPERATION_ALERT_VALIDATION"),
            SalsaResource.getString("SMTP_SOCKET_ERROR"), "OK");
        Gui.close(Gui.waitForWindow(SalsaResource.getString("TITLE_ADD_EDIT_ALERTS_DIALOG")), "BUTTON_CANCEL");

        // This server's scripted reply is 554 message refused, which must bring up the transport
        // error text.
        ScriptedSmtpServer server = new ScriptedSmtpServer(0, "554 message refused");
        try
        {
            validate(f.alerts("Finance"), "localhost");
            Gui.answer(SalsaResource.getString("OPERATION_ALERT_VALIDATION"),
                SalsaResource.getString("SMTP_TRANSPORT_ERROR"), "OK");
        }
        finally
        {
            // Closing in finally frees the port even when the expected box never shows.
            server.close();
        }
    }
}
