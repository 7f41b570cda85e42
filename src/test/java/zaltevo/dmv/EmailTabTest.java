package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.AlertSetting;
import zaltevo.dmv.internal.DmvDataStore;
import zaltevo.dmv.internal.DomainNode;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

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
    static final String DATA_STORE = "hosts=h1\narrays=SA1\narray.SA1.hosts=h1\n"
        + "global.mailServer=no-such-host.invalid\nglobal.mailSender=dmv@station.test\n";
    static final String DEVICES = "host h1\narray SA1 host=h1 label=Alpha\n";

    @TempDir
    File m_Dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        Fixture.closeAll();
    }

    static AlertUIEmailPanel emailPanel(AlertUIDialog dialog)
    {
        return Gui.find(dialog, AlertUIEmailPanel.class, 0);
    }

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

    /** The node's e-mail settings as "address include frequency" lines. */
    static String emailSettings(DomainNode node)
    {
        StringBuffer text = new StringBuffer();
        AlertSetting[] settings = node.getAlertSettings();
        for (int i = 0; i < settings.length; i++)
        {
            if (settings[i].getType() == 0)
            {
                SMTPAlertSetting s = (SMTPAlertSetting)settings[i];
                text.append(s.getDestination() + " " + s.getInformationToInclude() + " "
                    + s.getNotificationFrequency() + "\n");
            }
        }
        return text.toString();
    }

    /** Adds, replaces and deletes recipients on the node's E-mail tab and presses OK. */
    private void editAndSave(Fixture f, DomainNode node) throws Exception
    {
        AlertUIDialog dialog = f.openDialog(node);
        AlertUIEmailPanel panel = emailPanel(dialog);
        JTable table = Gui.find(panel, JTable.class, 0);
        Gui.type(panel.m_EmailAddressTextField, "first@site.test", KeyEvent.VK_ENTER);
        Gui.type(panel.m_EmailAddressTextField, "second@site.test", KeyEvent.VK_ENTER);
        Gui.type(panel.m_EmailAddressTextField, "third@site.test", KeyEvent.VK_ENTER);
        assertEquals(3, table.getRowCount());

        setCell(table, 0, 1, 101);
        setCell(table, 0, 2, 4);
        select(table, 1);
        Gui.type(panel.m_EmailAddressTextField, "replaced@site.test", KeyEvent.VK_D);
        Gui.click(panel.m_EmailReplaceButton);
        select(table, 2);
        Gui.click(panel.m_EmailDeleteButton);
        assertEquals(2, table.getRowCount());
        Fixture.close(dialog, "BUTTON_OK");
    }

    @Test
    void okSavesTheRecipientsOfEachKindOfNodeAndTheyComeBack() throws Exception
    {
        final Fixture f = new Fixture(m_Dir, DATA_STORE, DEVICES);
        DomainNode[] nodes = new DomainNode[] {f.m_Provider.getRoot(), f.host("h1"), f.array("SA1")};
        final String[] keys = new String[] {"alerts.domain.email.1", "alerts.host.h1.email.1",
            "alerts.array.SA1.email.1"};
        for (int i = 0; i < nodes.length; i++)
        {
            editAndSave(f, nodes[i]);
            final String key = keys[i];
            Gui.waitFor(new Callable<Boolean>()
            {
                public Boolean call() throws Exception
                {
                    return f.dataStoreText().contains(key) ? Boolean.TRUE : null;
                }
            });
        }

        f.reload();
        String expected = "first@site.test 101 4\nreplaced@site.test 100 0\n";
        assertEquals(expected, emailSettings(f.m_Provider.getRoot()));
        assertEquals(expected, emailSettings(f.host("h1")));
        assertEquals(expected, emailSettings(f.array("SA1")));
        JTable table = Gui.find(emailPanel(f.openDialog(f.host("h1"))), JTable.class, 0);
        assertEquals(2, table.getRowCount());
        assertEquals("replaced@site.test", table.getValueAt(1, 0));
        // Event only locks the frequency; a richer choice unlocks it.
        assertFalse(table.isCellEditable(1, 2));
        assertTrue(table.isCellEditable(0, 2));
    }

    @Test
    void cancelSavesNothing() throws Exception
    {
        Fixture f = new Fixture(m_Dir, DATA_STORE, DEVICES);
        AlertUIDialog dialog = f.openDialog(f.array("SA1"));
        AlertUIEmailPanel panel = emailPanel(dialog);
        Gui.type(panel.m_EmailAddressTextField, "first@site.test", KeyEvent.VK_ENTER);
        Fixture.close(dialog, "BUTTON_CANCEL");
        assertEquals("", emailSettings(f.array("SA1")));
        f.reload();
        assertEquals("", emailSettings(f.array("SA1")));
    }

    @Test
    void aSortKeepsTheSelectedRecipientAndEventOnlySetsItsFrequencyToZero() throws Exception
    {
        final String key = "alerts.array.60080E50001.email.";
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED + key + "0=b@site.test,101,2\n"
            + key + "1=c@site.test,101,2\n" + key + "2=a@site.test,101,2\n"
            + "global.mailServer=localhost\nglobal.mailSender=dmv@station.test\n");
        AlertUIDialog dialog = f.alerts("Finance");
        AlertUIEmailPanel panel = emailPanel(dialog);
        final JTable table = Gui.find(panel, JTable.class, 0);
        select(table, 1);
        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                JTableHeader header = table.getTableHeader();
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            }
        });
        assertEquals("a@site.test", table.getValueAt(0, 0));
        Gui.click(panel.m_EmailDeleteButton);

        Gui.onEdt(new Runnable()
        {
            public void run()
            {
                table.editCellAt(0, 1);
                ((JComboBox)table.getEditorComponent()).setSelectedItem(Integer.valueOf(100));
            }
        });
        assertEquals(Integer.valueOf(0), table.getValueAt(0, 2));
        Fixture.close(dialog, "BUTTON_OK");
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return "a@site.test,100,0".equals(DmvDataStore.read().getProperty(key + "0")) ? Boolean.TRUE : null;
            }
        });
        assertEquals("b@site.test,101,2", DmvDataStore.read().getProperty(key + "1"));
        assertEquals(null, DmvDataStore.read().getProperty(key + "2"));
    }

    /** Adds the address, selects it and presses Validate. */
    private static void validate(AlertUIDialog dialog, String server) throws Exception
    {
        Gui.setText(dialog.m_MailServerPanel.m_MailServerTextField, server);
        AlertUIEmailPanel panel = emailPanel(dialog);
        Gui.type(panel.m_EmailAddressTextField, "ops@site.test", KeyEvent.VK_ENTER);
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
            Fixture f = new Fixture(m_Dir, DATA_STORE, DEVICES);
            // The saved server name is unknown; the unsaved one on the Mail Server tab is used.
            validate(f.openDialog(f.array("SA1")), "localhost");
            Gui.answer(SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"),
                SalsaResource.getString("ALERT_VALIDATION_OK_SMTP"), "OK");
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("ops@site.test", message.getAllRecipients()[0].toString());
            assertTrue(message.getSubject().contains("Alpha"));
            assertEquals("no-such-host.invalid", f.m_AlertManager.getMailServerName());
        }
        finally
        {
            mail.stop();
        }
    }

    @Test
    void validateReportsAnUnknownServerAndAServerThatDoesNotAnswer() throws Exception
    {
        Fixture f = new Fixture(m_Dir, DATA_STORE, DEVICES);
        validate(f.openDialog(f.array("SA1")), "no-such-host.invalid");
        Gui.answer(SalsaResource.getString("OPERATION_ALERT_VALIDATION"),
            SalsaResource.getString("SMTP_MAILSERVER_UNKNOWNHOST_VALIDATION"), "OK");
        Fixture.closeAll();

        // Nothing listens on port 25 now.
        validate(f.openDialog(f.array("SA1")), "localhost");
        Gui.answer(SalsaResource.getString("OPERATION_ALERT_VALIDATION"),
            SalsaResource.getString("SMTP_SOCKET_ERROR"), "OK");
    }
}
