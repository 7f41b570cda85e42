package zaltevo.dmv;

import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.BackgroundTask;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Hashtable;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends one SNMPv2c test trap to UDP port 162 of the destination, with the
 * community, node name, time and message of the contents (keys CommunityKey,
 * NodeNameKey, DateTimeKey, MessageKey). AlertManager sends an array's events
 * through sendTrap too.
 */
public class SNMPTestNotifyThread extends BackgroundTask
{
	/** The snmpTrapOID value of an alert trap. */
	public static final String TRAP_OID = "1.3.6.1.4.1.99916.1.0.1";
	/** The node name varbind (OctetString). */
	public static final String NODE_NAME_OID = "1.3.6.1.4.1.99916.1.1.1";
	/** The date and time varbind (OctetString). */
	public static final String DATE_TIME_OID = "1.3.6.1.4.1.99916.1.1.2";
	/** The message varbind (OctetString). */
	public static final String MESSAGE_OID = "1.3.6.1.4.1.99916.1.1.3";

	private String m_Destination;
	private Hashtable m_Contents;

	/** The alert manager is not needed to send a trap. */
	public SNMPTestNotifyThread(String destination, Hashtable contents,
		SNMPTestNotifyComplete complete, AlertManager alertManager)
	{
		super(complete);
		setName("SNMPTestNotifyThread");
		m_Destination = destination;
		m_Contents = contents;
	}

	public void performOp() throws Exception
	{
		sendTrap(m_Destination, m_Contents);
	}

	/** Sends the trap of the contents to the destination's port 162. */
	public static void sendTrap(String destination, Hashtable contents) throws Exception
	{
		// An unresolvable name throws UnknownHostException, which SNMPTestNotifyComplete reports
		// with its own text.
		InetAddress address = InetAddress.getByName(destination);

		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
			new UdpAddress(address, 162),
			new OctetString((String)contents.get("CommunityKey")));
		target.setVersion(SnmpConstants.version2c);

		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		// SNMPv2c traps carry sysUpTime first and snmpTrapOID second. TimeTicks count hundredths
		// of a second and JVM uptime is in ms; for example, 12,340 ms gives 1,234 ticks.
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime,
			new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(TRAP_OID)));
		pdu.add(new VariableBinding(new OID(NODE_NAME_OID),
			new OctetString((String)contents.get("NodeNameKey"))));
		pdu.add(new VariableBinding(new OID(DATE_TIME_OID),
			new OctetString((String)contents.get("DateTimeKey"))));
		pdu.add(new VariableBinding(new OID(MESSAGE_OID),
			new OctetString((String)contents.get("MessageKey"))));

		// Each trap gets its own UDP transport. A trap gets no reply, so a send that succeeds does
		// not prove the trap arrived.
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try
		{
			snmp.send(pdu, target);
			Trace.println(43, "SNMP trap sent to " + address.getHostAddress() + "/162");
		}
		finally
		{
			// The transport is closed even when send throws, so its socket is released.
			snmp.close();
		}
	}
}
