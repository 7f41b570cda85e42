package zaltevo.dmv;

/**
 * An SNMP trap destination: the community and the host that receives the traps.
 */
public class SNMPDestination
{
	/**
	 * Both fields are set once in the constructor and never change in this class.
	 */
	private String m_Community;
	private String m_TrapDestination;

	public SNMPDestination(String community, String trapDestination)
	{
		m_Community = community;
		m_TrapDestination = trapDestination;
	}

	public String getCommunity()
	{
		return m_Community;
	}

	public String getTrapDestination()
	{
		return m_TrapDestination;
	}
}
