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
        Gui.closeAll();
    }

    private ScreenFixture screen() throws Exception
    {
        return new ScreenFixture(m_Dir, "global.mailServer=localhost\nglobal.mailSender=old@station.test\n");
    }

    /** Edit > Configure Alerts on the whole domain. */
    private static AlertUIDialog open(ScreenFixture f) throws Exception
    {
        // ALL_DEVICES is looked up in SalsaResource, so the node label matches the program's own
        // text.
        return f.alerts(SalsaResource.getString("ALL_DEVICES"));
    }

    private static void fill(AlertUIMailServerPanel panel, String server, String sender) throws Exception
    {
        Gui.setText(panel.m_MailServerTextField, server);
        Gui.setText(panel.m_MailSenderTextField, sender);
    }

    @Test
    void okSavesTheSettingsAndANewDialogReadsThemBack() throws Exception
    {
        ScreenFixture f = screen();
        AlertUIDialog dialog = open(f);
        AlertUIMailServerPanel panel = dialog.m_MailServerPanel;
        fill(panel, "localhost", "dmv@station.test");
        // The last line has no line break and is longer than 71 characters: it is split at a word
        // boundary and keeps its last character.
        String longLine = "Call the storage team on extension 4711 or page the operator on duty at night";
        Gui.setText(panel.m_SenderContactInformation, "Storage team\n" + longLine);
        // The click toggles the include box; the stored FALSE and the unchecked box in the next
        // dialog show that it ended up off.
        Gui.click(panel.m_IncludeSenderInfo);
        Gui.close(dialog, "BUTTON_OK");
        ScreenFixture.waitStored("global.mailSender", "dmv@station.test");

        f.restart();
        AlertManager alerts = f.m_Screen.m_AlertManager;
        assertEquals("dmv@station.test", alerts.getMailSenderAddr());
        assertEquals(Boolean.FALSE, alerts.getIncludeSenderInformation());
        // The first piece, ending in "at", is exactly 71 characters. The rest of the 77-character
        // line, "night", goes on a new line, and every line, the last one included, ends with a
        // line break.
        assertEquals("Storage team\nCall the storage team on extension 4711 or page the operator on duty at\nnight\n",
            alerts.getMailSenderContact());
        AlertUIMailServerPanel again = open(f).m_MailServerPanel;
        assertEquals("localhost", again.m_MailServerTextField.getText());
        assertEquals("dmv@station.test", again.m_MailSenderTextField.getText());
        assertFalse(again.m_IncludeSenderInfo.isSelected());
        // With the include box off, the contact area is disabled.
        assertFalse(again.m_SenderContactInformation.isEnabled());
        // The store was backed up before it was written.
        assertTrue(new File(DmvDataStore.getBackupFileName()).exists());
    }

    @Test
    void anEmptyFieldWarnsAndCancelReturnsToItWhileOkSavesAnyway() throws Exception
    {
        ScreenFixture f = screen();
        AlertUIDialog dialog = open(f);
        // The sender is left empty while the server is filled in.
        fill(dialog.m_MailServerPanel, "localhost", "");
        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
        // Cancel in the warning keeps the dialog open with the Mail Server tab selected, so the
        // user is brought back to the empty field.
        Gui.answer(SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_TITLE"), "Cancel");
        assertTrue(dialog.isShowing());
        assertEquals(dialog.m_MailServerPanel, dialog.m_TabbedPane.getSelectedComponent());

        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
        // OK in the same warning closes the dialog and saves anyway. The empty sender is then
        // stored as no key at all, and the AlertManager gives null for it.
        Gui.answer(SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_TITLE"), "OK");
        Gui.waitClosed(dialog);
        ScreenFixture.waitStored("global.mailSender", null);
        assertEquals(null, f.m_Screen.m_AlertManager.getMailSenderAddr());
    }

    @Test
    void anUnknownServerKeepsTheDialogOpenAndCancelRestoresThePushedValues() throws Exception
    {
        ScreenFixture f = screen();
        final AlertManager alerts = f.m_Screen.m_AlertManager;
        AlertUIDialog dialog = open(f);
        fill(dialog.m_MailServerPanel, "no-such-host.invalid", "new@station.test");
        Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
        // The unknown-host box comes up under the ALERT_GLOBAL_SETTINGS title, while the dialog
        // stays open.
        Gui.answer(SalsaResource.getString("ALERT_GLOBAL_SETTINGS"),
            SalsaResource.getString("SMTP_MAILSERVER_UNKNOWNHOST"), "OK");
        assertTrue(dialog.isShowing());
        // The new sender is already in the AlertManager even though the save did not go through,
        // while the server name is still localhost.
        assertEquals("new@station.test", alerts.getMailSenderAddr());
        assertEquals("localhost", alerts.getMailServerName());

        Gui.close(dialog, "BUTTON_CANCEL");
        Gui.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return "old@station.test".equals(alerts.getMailSenderAddr()) ? Boolean.TRUE : null;
            }
        });
        assertEquals("localhost", alerts.getMailServerName());
    }

    @Test
    void aDataStoreThatCannotBeWrittenGivesTheErrorBoxNamingTheFileAndItsBackup() throws Exception
    {
        ScreenFixture f = screen();
        // Deleting the store file and making a folder of the same name makes every write to that
        // path fail.
        new File(DmvDataStore.getFileName()).delete();
        new File(DmvDataStore.getFileName()).mkdir();
        AlertUIDialog dialog = open(f);
        fill(dialog.m_MailServerPanel, "localhost", "dmv@station.test");
        Gui.close(dialog, "BUTTON_OK");
        // The error box must name the store file, and its text must name the backup file as well.
        Gui.waitForWindow(SalsaResource.getString("TITLE_DATASTORE_WRITE_ERROR"),
            DmvDataStore.getFileName() + "");
        assertTrue(Gui.textOf(Gui.waitForWindow(SalsaResource.getString("TITLE_DATASTORE_WRITE_ERROR")))
            .contains(DmvDataStore.getBackupFileName()));
    }
}
