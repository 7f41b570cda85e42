package zaltevo.dmv.internal;

import zaltevo.devices.StorageNetwork;
import zaltevo.dmv.SalsaResource;
import zaltevo.trace.Trace;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A storage array (node type 2): its id in the devices file, its comment, and the state last
 * read from the device.
 */
public class SADeviceNode extends DomainNode
{
    private String m_Id;
    private String m_Description;
    private String m_FWVersion;
    private String m_AppVersion;
    private String m_ManagementClassName;
    private boolean m_IncompletePath = false;
    private boolean m_AllowsSupportBundle = false;
    /** E-mail address -> Long seconds of the last e-mail with the requested information. */
    private Hashtable m_EmailAttachmentTimeStamps = new Hashtable();
    /** The management program's window, once launched. */
    private Window m_ManagementWindow;

    SADeviceNode(String id, String label, String description)
    {
        super(label, 2);
        m_Id = id;
        m_Description = description;
        // Each array adds itself to the inherited m_Arrays while it is being constructed, so every
        // array made this way is in it.
        m_Arrays.add(this);
    }

    /** @return the array's id in the devices file */
    public String getId()
    {
        return m_Id;
    }

    /** @return the array's label, or the unnamed text when it has none */
    public String getName()
    {
        // A device that reports no label gives a null name, shown as the unnamed text.
        if (m_Name == null)
            return SalsaResource.getString("NODE_UNNAMED_NAME");
        return m_Name;
    }

    /** @return the comment, null when none */
    public String getDescription()
    {
        return m_Description;
    }

    public void setDescription(String description)
    {
        m_Description = description;
    }

    public String getFWVersion()
    {
        return m_FWVersion;
    }

    public String getAppVersion()
    {
        return m_AppVersion;
    }

    /** @return the management class's name, null when the device names none */
    public String getManagementClassName()
    {
        return m_ManagementClassName;
    }

    public boolean isManageable()
    {
        return m_ManagementClassName != null;
    }

    /** @return whether the management program's window is open */
    public boolean isManagementAppRunning()
    {
        return m_ManagementWindow != null && m_ManagementWindow.isDisplayable();
    }

    /**
     * Brings the running management program's window to front, or loads the management class,
     * makes its window through the (String arrayId, String arrayName) constructor and shows it
     * at x,y on the event thread.
     * @throws NodeProviderException 10 when the class is not found, 5 when it cannot be made
     */
    public void invokeManagementApp(final int x, final int y) throws NodeProviderException
    {
        if (isManagementAppRunning())
        {
            // The window is copied into a final local for the inner class, so a later change of
            // the field does not change which window is raised.
            final Window running = m_ManagementWindow;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    running.toFront();
                }
            });
            return;
        }

        Class managementClass;
        try
        {
            // The name is the one taken in the last setState; a name that cannot be found gives
            // code 10.
            managementClass = Class.forName(m_ManagementClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new NodeProviderException(10, e.toString());
        }

        final Window window;
        try
        {
            // The class needs a public (String, String) constructor. A missing constructor, a
            // failure while constructing, or a class that is not a Window (the cast is inside this
            // try) all give code 5.
            window = (Window)managementClass.getConstructor(new Class[] {String.class, String.class})
                .newInstance(new Object[] {m_Id, getName()});
        }
        catch (Exception e)
        {
            // The stack trace is printed under category 40 only; the caller gets just the text of
            // the exception.
            if (Trace.isTracing(40))
                Trace.printStackTrace(40, e);
            throw new NodeProviderException(5, e.toString());
        }
        // The window is kept so later calls bring it to front while it is displayable. Once it is
        // disposed, the next call makes a new one.
        m_ManagementWindow = window;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The location is set and the window shown on the event thread, after this method
                // has returned.
                window.setLocation(x, y);
                window.setVisible(true);
            }
        });
    }

    /** Turns the array's indicator lights on; IOException when it does not answer. */
    public void startLocate() throws IOException
    {
        StorageNetwork.startLocate(m_Id);
    }

    /** Turns the array's indicator lights off; IOException when it does not answer. */
    public void stopLocate() throws IOException
    {
        StorageNetwork.stopLocate(m_Id);
    }

    /** Sets the array's label on the device, then its name here. */
    public void setLabel(String label) throws IOException
    {
        // The device is set first. If it throws, the local name keeps its old value.
        StorageNetwork.setLabel(m_Id, label);
        m_Name = label;
    }

    public boolean hasIncompletePath()
    {
        return m_IncompletePath;
    }

    public boolean allowsSupportBundleCollection()
    {
        return m_AllowsSupportBundle;
    }

    /**
     * Writes the array's support bundle (a zip) to the file.
     * @return 0 when written, -1 on failure
     */
    public int createSupportBundle(File file)
    {
        // Only an IOException is turned into -1. It is traced under category 43.
        try
        {
            StorageNetwork.writeSupportBundle(m_Id, file);
            return 0;
        }
        catch (IOException e)
        {
            if (Trace.isTracing(43))
                Trace.println(43, "Support bundle of " + m_Id + " failed: " + e);
            return -1;
        }
    }

    /** @return the profile text from the device, null when it does not answer */
    public String getProfile()
    {
        try
        {
            return StorageNetwork.getProfile(m_Id);
        }
        catch (IOException e)
        {
            if (Trace.isTracing(43))
                Trace.println(43, "Profile of " + m_Id + " failed: " + e);
            return null;
        }
    }

    /** @return the map from e-mail address to Long seconds; callers lock on it */
    public Map getEmailAttachmentTimeStamps()
    {
        // This is the live table, not a copy, so changes made through it show here.
        return m_EmailAttachmentTimeStamps;
    }

    /** Records the time for each setting's destination. */
    public void updateTimestamps(Vector settings, long seconds)
    {
        // The lock is on the same object callers lock on, so no reader sees a half-done update.
        synchronized (m_EmailAttachmentTimeStamps)
        {
            // Every element must be an AlertSetting. An empty vector changes nothing. A
            // destination that repeats gets the same time again. A null destination throws
            // NullPointerException, because Hashtable takes no null keys.
            for (int i = 0; i < settings.size(); i++)
                m_EmailAttachmentTimeStamps.put(((AlertSetting)settings.get(i)).getDestination(), Long.valueOf(seconds));
        }
    }

    /** Takes the state read from the device. */
    void setState(StorageNetwork.ArrayState state)
    {
        m_Name = state.m_Label;
        // "attention" gives 1, "unresponsive" gives 4, and anything else, including null, gives 0.
        // The comparisons are written literal-first, so a null status does not throw.
        m_Status = "attention".equals(state.m_Status) ? 1 : "unresponsive".equals(state.m_Status) ? 4 : 0;
        m_FWVersion = state.m_FWVersion;
        m_AppVersion = state.m_AppVersion;
        m_ManagementClassName = state.m_ManagementClassName;
        m_AllowsSupportBundle = state.m_BundleAllowed;
        // The device reports whether the path is complete; the flag here is the reverse of that.
        m_IncompletePath = !state.m_PathComplete;
    }
}
