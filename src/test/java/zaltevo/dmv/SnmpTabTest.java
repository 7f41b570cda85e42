/*
 * Checks the alert dialog's SNMP tab: that destinations added, replaced and deleted are stored as
 * community,destination under numbered keys and read back after a restart, that Validate sends a
 * single test trap or reports a bad destination, and that an array event found by Refresh goes out
 * as one trap per distinct destination. Traps are caught by an SNMP4J listener on the loopback
 * address, which records each one as a line of text.
 */
package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.DmvDataStore;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** The alert dialog's SNMP tab: trap destinations per node, and Validate's test trap. */
class SnmpTabTest
{
    @TempDir
    File m_Dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        Gui.closeAll();
    }

    private static AlertUISNMPPanel snmpPanel(AlertUIDialog dialog)
    {
        return Gui.find(dialog, AlertUISNMPPanel.class, 0);
    }

    @Test
    void addReplaceAndDeleteDestinationsAreSavedAndReadBack() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, EmailTabTest.DATA_STORE);
        AlertUIDialog dialog = f.alerts("dbserver");
        AlertUISNMPPanel panel = snmpPanel(dialog);
        Gui.setText(panel.m_SNMPCommunityTextField, "ops");
        Gui.type(panel.m_SNMPDestinationTextField, "trap1.site.test", KeyEvent.VK_ENTER);
        // An empty community becomes public.
        Gui.setText(panel.m_SNMPCommunityTextField, "");
        Gui.type(panel.m_SNMPDestinationTextField, "trap2.site.test", KeyEvent.VK_ENTER);
        Gui.type(panel.m_SNMPDestinationTextField, "trap3.site.test", KeyEvent.VK_ENTER);
        // Enter in the destination field adds a row with the community as it is typed at that
        // moment.
        assertEquals(3, panel.m_SNMPTable.getRowCount());

        // Row 1 is trap2, whose destination Replace changes to trap9; row 2, trap3, is then
        // deleted.
        EmailTabTest.select(panel.m_SNMPTable, 1);
        Gui.type(panel.m_SNMPDestinationTextField, "trap9.site.test", KeyEvent.VK_9);
        Gui.click(panel.m_SNMPReplaceButton);
        EmailTabTest.select(panel.m_SNMPTable, 2);
        Gui.click(panel.m_SNMPDeleteButton);
        Gui.close(dialog, "BUTTON_OK");
        // Rows are stored in table order from index 0, so after the delete index 2 is gone and
        // trap1 keeps the ops community.
        ScreenFixture.waitStored("alerts.host.dbserver.snmp.1", "public,trap9.site.test");
        assertEquals("ops,trap1.site.test", DmvDataStore.read().getProperty("alerts.host.dbserver.snmp.0"));
        assertEquals(null, DmvDataStore.read().getProperty("alerts.host.dbserver.snmp.2"));

        // After a restart the table is filled from the store, and column 1 holds the destination.
        f.restart();
        JTable table = snmpPanel(f.alerts("dbserver")).m_SNMPTable;
        assertEquals(2, table.getRowCount());
        assertEquals("trap9.site.test", table.getValueAt(1, 1));
    }

    /** Receives traps on UDP 127.0.0.1:162 as "community variable-bindings" lines. */
    private static Snmp receiver(final Vector traps) throws Exception
    {
        // Port 162 is the standard trap port, and the listener must be open before any alert is
        // sent.
        Snmp receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/162")));
        receiver.addCommandResponder(new CommandResponder()
        {
            public void processPdu(CommandResponderEvent event)
            {
                // For SNMP v1 and v2c the security name carries the community, so each line starts
                // with it; the Vector is shared with the listener's thread.
                traps.add(new String(event.getSecurityName()) + " " + event.getPDU().getVariableBindings());
            }
        });
        receiver.listen();
        return receiver;
    }

    private static String firstTrap(final Vector traps) throws Exception
    {
        // Returns the first trap text once one has arrived; later traps are left for the size
        // checks.
        return Gui.waitFor(new Callable<String>()
        {
            public String call()
            {
                return traps.size() > 0 ? (String)traps.get(0) : null;
            }
        });
    }

    @Test
    void validateSendsOneTrapToTheDestination() throws Exception
    {
        Vector traps = new Vector();
        Snmp receiver = receiver(traps);
        try
        {
            ScreenFixture f = new ScreenFixture(m_Dir, EmailTabTest.DATA_STORE);
            AlertUISNMPPanel panel = snmpPanel(f.alerts("Finance"));
            Gui.setText(panel.m_SNMPCommunityTextField, "ops");
            Gui.type(panel.m_SNMPDestinationTextField, "localhost", KeyEvent.VK_T);
            Gui.click(panel.m_SNMPValidateButton);
            Gui.answer(SalsaResource.getString("ALERT_VALIDATION_STARTED_TITLE"),
                SalsaResource.getString("ALERT_VALIDATION_OK_SNMP"), "OK");
            String trap = firstTrap(traps);
            assertTrue(trap.startsWith("ops "), trap);
            assertTrue(trap.contains("Finance"), trap);
            assertTrue(trap.contains(SalsaResource.getString("ALERT_TEST_MESSAGE")), trap);
            // Exactly one: Validate sends a single trap.
            assertEquals(1, traps.size());
        }
        finally
        {
            receiver.close();
        }
    }

    @Test
    void anArraysEventGoesAsATrapToEachDistinctDestinationWithoutAMailServer() throws Exception
    {
        Vector traps = new Vector();
        Snmp receiver = receiver(traps);
        try
        {
            // The array's own destination cannot be resolved and the domain's repeats the host's.
            ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED
                + "alerts.array.60080E50001.snmp.0=ops,no-such-host.invalid\nalerts.domain.snmp.0=public,127.0.0.1\n");
            AlertUIDialog dialog = f.alerts("dbserver");
            AlertUISNMPPanel panel = snmpPanel(dialog);
            Gui.setText(panel.m_SNMPCommunityTextField, "evtcomm");
            Gui.type(panel.m_SNMPDestinationTextField, "127.0.0.1", KeyEvent.VK_ENTER);
            Gui.click(Gui.button(dialog, SalsaResource.getString("BUTTON_OK")));
            // With no mail server set, OK brings a notice that must be answered before the dialog
            // closes.
            Gui.answer(SalsaResource.getString("ALERT_NO_GLOBAL_INPUT_TITLE"), "OK");
            Gui.waitClosed(dialog);

            // An event line appended to the devices file is what the next refresh of the array
            // picks up.
            ScreenFixture.write(f.m_Devices, "event 60080E50001 Drive failure in tray 1\n", true);
            f.select("Finance");
            f.choose("MENU_REFRESH");
            Gui.answer(SalsaResource.getString("TITLE_REFRESH_CONFIRM"), "Yes");
            String trap = firstTrap(traps);
            assertTrue(trap.startsWith("evtcomm "), trap);
            assertTrue(trap.contains("Finance"), trap);
            assertTrue(trap.contains("Drive failure in tray 1"), trap);
            f.waitStatus("GUI_REFRESH_COMPLETED");
            // A short wait lets any second trap arrive before counting: the unresolvable and the
            // repeated destinations must add none.
            Thread.sleep(300);
            assertEquals(1, traps.size());
        }
        finally
        {
            receiver.close();
        }
    }

    @Test
    void validateReportsAnEmptyDestinationAndAnUnknownHost() throws Exception
    {
        ScreenFixture f = new ScreenFixture(m_Dir, EmailTabTest.DATA_STORE);
        AlertUISNMPPanel panel = snmpPanel(f.alerts("Finance"));
        // No destination is typed, so Validate reports the missing entry.
        Gui.type(panel.m_SNMPCommunityTextField, "ops", KeyEvent.VK_S);
        Gui.click(panel.m_SNMPValidateButton);
        Gui.answer(SalsaResource.getString("ALERT_ADDRENTRY_ERROR_TITLE"), "OK");

        // A .invalid name never resolves, which gives the unknown-host message.
        Gui.type(panel.m_SNMPDestinationTextField, "no-such-host.invalid", KeyEvent.VK_D);
        Gui.click(panel.m_SNMPValidateButton);
        Gui.answer(SalsaResource.getString("OPERATION_ALERT_VALIDATION"),
            SalsaResource.getString("SNMP_UNKNOWNHOST_VALIDATION"), "OK");
    }
}
