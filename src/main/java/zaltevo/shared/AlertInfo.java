package zaltevo.shared;

/**
 * One critical event a storage array raised: the event's description, the time it was received
 * and the array's profile report at that time.
 */
public class AlertInfo
{
    private String m_Description;
    private long m_Time;
    private String m_Profile;

    /**
     * @param description the event's description
     * @param timeSeconds the time of the event, in seconds since the epoch
     * @param profile the array's profile report, or null when it did not answer
     */
    public AlertInfo(String description, long timeSeconds, String profile)
    {
        m_Description = description;
        // The time is in seconds, not milliseconds. For java.util.Date, multiply by 1000:
        // 1700000000 becomes 1700000000000.
        m_Time = timeSeconds;
        m_Profile = profile;
    }

    public String getDescription()
    {
        return m_Description;
    }

    /** @return the time of the event, in seconds since the epoch */
    public long getTime()
    {
        return m_Time;
    }

    public String getProfile()
    {
        return m_Profile;
    }
}
