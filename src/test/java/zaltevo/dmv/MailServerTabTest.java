package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.DmvDataStore;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alert dialog's Mail Server tab, and a data store that cannot be written. */
class MailServerTabTest
{
    @TempDir
    File m_Dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        Fixture.closeAll();
    }

    private Fixture fixture() throws Exception
    {
        return new Fixture(m_Dir, "global.mailServer=localhost\nglobal.mailSender=old@station.test\n", "");
    }

    private static void fill(AlertUIMailServerPanel panel, String server, String sender) throws Exception
    {
        Gui.setText(panel.m_MailServerTextField, server);
        Gui.setText(panel.m_MailSenderTextField, sender);
    }

    private static void waitFor(final Fixture f, final String fragment) throws Exception
    {
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return f.dataStoreText().contains(fragment) ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    void okSavesTheSettingsAndANewDialogReadsThemBack() throws Exception
    {
        Fixture f = fixture();
        AlertUIDialog dialog = f.openDialog(f.m_Provider.getRoot());
        AlertUIMailServerPanel panel = dialog.m_MailServerPanel;
        fill(panel, "localhost", "dmv@station.test");
        // The last line has no line break and is longer than 71 characters: it is split at a word
        // boundary and keeps its last character.
        String longLine = "Call the storage team on extension 4711 or page the operator on duty at night";
        Gui.setText(panel.m_SenderContactInformation, "Storage team\n" + longLine);
        Gui.click(panel.m_IncludeSenderInfo);
        Fixture.close(dialog, "BUTTON_OK");
        waitFor(f, "dmv@station.test");

        f.reload();
        assertEquals("dmv@station.test", f.m_AlertManager.getMailSenderAddr());
        assertEquals(Boolean.FALSE, f.m_AlertManager.getIncludeSenderInformation());
        assertEquals("Storage team\nCall the storage team on extension 4711 or page the operator on duty at\nnight\n",
            f.m_AlertManager.getMailSenderContact());
        AlertUIMailServerPanel again = f.openDialog(f.m_Provider.getRoot()).m_MailServerPanel;
        assertEquals("localhost", again.m_MailServerTextField.getText());
        assertEquals("dmv@station.test", again.m_MailSenderTextField.getText());
        assertFalse(again.m_IncludeSenderInfo.isSelected());
        assertFalse(again.m_SenderContactInformation.isEnabled());
        // The store was backed up before it was written.
        assertTrue(new File(DmvDataStore.getBackupFileName()).exists());
    }

    @Test
    void anEmptyFieldWarnsAndCancelReturnsToItWhileOkSavesAnyway() throws Exception
    {
        Fixture f = fixture();
        AlertUIDialog dialog = f.openDialog(f.m_Provider.getRoot());
        fill(dialog.m_MailServerPanel, "localhost", "");
        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
        Gui.answer(SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_TITLE"), "Cancel");
        assertTrue(dialog.isShowing());
        assertEquals(dialog.m_MailServerPanel, dialog.m_TabbedPane.getSelectedComponent());

        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
        Gui.answer(SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_TITLE"), "OK");
        Gui.waitClosed(dialog);
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return DmvDataStore.read().getProperty("global.mailSender") == null ? Boolean.TRUE : null;
            }
        });
        assertEquals(null, f.m_AlertManager.getMailSenderAddr());
    }

    @Test
    void anUnknownServerKeepsTheDialogOpenAndCancelRestoresThePushedValues() throws Exception
    {
        final Fixture f = fixture();
        AlertUIDialog dialog = f.openDialog(f.m_Provider.getRoot());
        fill(dialog.m_MailServerPanel, "no-such-host.invalid", "new@station.test");
        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
        Gui.answer(SalsaResource.getString("ALERT_GLOBAL_SETTINGS"),
            SalsaResource.getString("SMTP_MAILSERVER_UNKNOWNHOST"), "OK");
        assertTrue(dialog.isShowing());
        assertEquals("new@station.test", f.m_AlertManager.getMailSenderAddr());
        assertEquals("localhost", f.m_AlertManager.getMailServerName());

        Fixture.close(dialog, "BUTTON_CANCEL");
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return "old@station.test".equals(f.m_AlertManager.getMailSenderAddr()) ? Boolean.TRUE : null;
            }
        });
        assertEquals("localhost", f.m_AlertManager.getMailServerName());
    }

    @Test
    void aDataStoreThatCannotBeWrittenGivesTheErrorBoxNamingTheFileAndItsBackup() throws Exception
    {
        Fixture f = fixture();
        new File(DmvDataStore.getFileName()).delete();
        new File(DmvDataStore.getFileName()).mkdir();
        AlertUIDialog dialog = f.openDialog(f.m_Provider.getRoot());
        fill(dialog.m_MailServerPanel, "localhost", "dmv@station.test");
        Fixture.close(dialog, "BUTTON_OK");
        Gui.waitForWindow(SalsaResource.getString("TITLE_DATASTORE_WRITE_ERROR"),
            DmvDataStore.getFileName() + "");
        assertTrue(Gui.textOf(Gui.waitForWindow(SalsaResource.getString("TITLE_DATASTORE_WRITE_ERROR")))
            .contains(DmvDataStore.getBackupFileName()));
    }
}
