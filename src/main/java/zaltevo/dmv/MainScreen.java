/*
 * Builds the main window around one NodeProvider, which the AlertManager and DeviceModel share:
 * the device tree, a status bar with a progress label and bar, Edit and Tools menus whose actions
 * go to EditMenuHandler and ToolsMenuHandler, and a help broker. The handlers get this object as
 * their MainView and report long tasks back through setLongRunningOperation, which then refreshes
 * the menus on the event thread. Once the window is shown, a daemon thread refreshes every array
 * on a timer. main prepares the data directory and builds the window on the event thread.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.shared.AbstractActionMenuHandler;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.BusyWindow;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * The main window: the device tree, the status bar and the Edit and Tools menus, and the
 * background poll of the arrays. Closing the window ends the program.
 */
public class MainScreen implements MainView
{
    NodeProvider m_NodeProvider;
    AlertManager m_AlertManager;
    DeviceModel m_DeviceModel;
    DeviceView m_DeviceView;
    ToolsMenuHandler m_ToolsMenuHandler;
    EditMenuHandler m_EditMenuHandler;
    JFrame m_Frame;
    DMVMenu m_EditMenu;
    DMVMenu m_ToolsMenu;

    private HelpBroker m_HelpBroker;
    private DMVProgressLabel m_ProgressLabel = new DMVProgressLabel();
    private DMVProgressBar m_ProgressBar = new DMVProgressBar();
    private BusyWindow m_BusyWindow;
    /** The ToolsMenuHandler task running, -1 none. */
    private volatile int m_LongRunningOperation = -1;

    /** Builds and shows the main window; call on the event thread. */
    public MainScreen() throws Exception
    {
        m_NodeProvider = new NodeProvider();
        m_AlertManager = new AlertManager(m_NodeProvider);
        ClassLoader loader = getClass().getClassLoader();
        // The help set is found through this class's loader; any exception here leaves the
        // constructor, and main then reports it and exits with status 1.
        m_HelpBroker = new HelpSet(loader, HelpSet.findHelpSet(loader, "help/dmv.hs")).createHelpBroker();
        m_DeviceModel = new DeviceModel(m_NodeProvider);
        m_DeviceView = new DeviceView(m_DeviceModel);

        m_Frame = new JFrame(MessageFormat.format(SalsaResource.getString("TITLE_MAIN_WINDOW"), VersionStamp.getVersion()));
        // Closing the window ends the JVM; the poll thread is a daemon, so it never keeps the
        // process alive.
        m_Frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        m_Frame.getContentPane().add(new JScrollPane(m_DeviceView), BorderLayout.CENTER);
        JPanel statusBar = new JPanel(new BorderLayout(10, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(m_ProgressLabel, BorderLayout.CENTER);
        statusBar.add(m_ProgressBar, BorderLayout.EAST);
        m_Frame.getContentPane().add(statusBar, BorderLayout.SOUTH);

        m_ToolsMenuHandler = new ToolsMenuHandler(this, m_DeviceModel, new HashMap());
        m_EditMenuHandler = new EditMenuHandler(this, m_AlertManager);
        m_EditMenu = new DMVMenu(SalsaResource.getString("MENU_EDIT"), SalsaResource.getChar("MENU_EDIT_MNEMONIC"), this);
        addItem(m_EditMenu, m_EditMenuHandler, EditMenuHandler.CONFIGURE_ALERTS, "MENU_CONFIGURE_ALERTS");
        addItem(m_EditMenu, m_EditMenuHandler, EditMenuHandler.RENAME_ARRAYS, "MENU_RENAME_ARRAYS");
        m_ToolsMenu = new DMVMenu(SalsaResource.getString("MENU_TOOLS"), SalsaResource.getChar("MENU_TOOLS_MNEMONIC"), this);
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.AUTO_DISCOVERY, "MENU_AUTO_DISCOVERY");
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.RESCAN, "MENU_RESCAN");
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.REFRESH, "MENU_REFRESH");
        m_ToolsMenu.addSeparator();
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.MANAGE_DEVICE, "MENU_MANAGE");
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.LOCATE_DEVICE, "MENU_LOCATE");
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.EXECUTE_SCRIPT, "MENU_EXECUTE_SCRIPT");
        addItem(m_ToolsMenu, m_ToolsMenuHandler, ToolsMenuHandler.LOAD_SA_CONFIG, "MENU_LOAD_CONFIGURATION");
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(m_EditMenu);
        menuBar.add(m_ToolsMenu);
        m_Frame.setJMenuBar(menuBar);

        // Each change of selection re-runs enableKeyboardCommands, so the menu state follows the
        // selected node.
        m_DeviceView.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                enableKeyboardCommands();
            }
        });
        m_DeviceView.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // getPathForLocation gives null when the click misses every row, so null is tested
                // before the cast. Only a double click on a node whose getType() is 2 sends
                // MANAGE_DEVICE to the handler, as if it were chosen from the menu, with the tree
                // as the source.
                TreePath path = m_DeviceView.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null && ((DeviceNode)path.getLastPathComponent()).getType() == 2)
                    m_ToolsMenuHandler.actionPerformed(new ActionEvent(m_DeviceView, ActionEvent.ACTION_PERFORMED, ToolsMenuHandler.MANAGE_DEVICE));
            }
        });
        // Runs once before any selection, so the menus start in their no-selection state.
        enableKeyboardCommands();

        m_Frame.setSize(600, 450);
        m_Frame.setLocationRelativeTo(null);
        m_Frame.setVisible(true);
        // displayBusyWindow uses this field, so it must not be called before the constructor
        // reaches this line.
        m_BusyWindow = new BusyWindow(m_Frame);
        startPoll();
    }

    public HelpBroker getHelpBroker()
    {
        return m_HelpBroker;
    }

    public Window getContainingWindow()
    {
        return m_Frame;
    }

    public DeviceView getDeviceView()
    {
        return m_DeviceView;
    }

    public DMVProgressLabel getProgressLabel()
    {
        return m_ProgressLabel;
    }

    public DMVProgressBar getProgressBar()
    {
        return m_ProgressBar;
    }

    public void displayBusyWindow(boolean show)
    {
        // The busy window is centred again on each call, because the frame may have moved since it
        // was last shown.
        m_BusyWindow.setLocationRelativeTo(m_Frame);
        m_BusyWindow.setVisible(show);
    }

    /** Records the running ToolsMenuHandler task (-1 none) and enables the menus for it. */
    void setLongRunningOperation(int task)
    {
        // The field is written before the menus are refreshed; because it is volatile, the event
        // thread reads the new value even when the caller runs on another thread.
        m_LongRunningOperation = task;
        onEventThread(new Runnable()
        {
            public void run()
            {
                enableKeyboardCommands();
            }
        });
    }

    int getLongRunningOperation()
    {
        return m_LongRunningOperation;
    }

    /** Runs the code now when on the event thread, else later on it. */
    static void onEventThread(Runnable code)
    {
        // On the event thread the code runs at once, so its effect is done before this returns;
        // from any other thread it is only queued.
        if (SwingUtilities.isEventDispatchThread())
            code.run();
        else
            SwingUtilities.invokeLater(code);
    }

    private void enableKeyboardCommands()
    {
        m_EditMenu.enableKeyboardCommands();
        m_ToolsMenu.enableKeyboardCommands();
    }

    private static void addItem(DMVMenu menu, AbstractActionMenuHandler handler, String command, String key)
    {
        // The mnemonic key is the text key plus _MNEMONIC; for example, "MENU_RESCAN" uses the
        // first character of "MENU_RESCAN_MNEMONIC".
        menu.add(handler.createAction(command, SalsaResource.getString(key))).setMnemonic(SalsaResource.getChar(key + "_MNEMONIC"));
    }

    /**
     * Every zaltevo.pollSeconds (default 60) seconds, while the window is open, re-reads each
     * array, so its status shows and its critical events are mailed.
     */
    private void startPoll()
    {
        // A missing or non-integer property gives 60. The multiply by 1000L is done in long
        // arithmetic, so large values do not overflow int; for example, 30 gives 30000 ms.
        final long millis = Integer.getInteger("zaltevo.pollSeconds", 60).intValue() * 1000L;
        Thread poll = new Thread("DMV poll")
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        // The thread sleeps before the first refresh, so the first one comes a
                        // full period after startup. Once the frame is disposed, the next wake-up
                        // ends the thread.
                        sleep(millis);
                        if (!m_Frame.isDisplayable())
                            return;
                        // The array list is fetched anew each round, and each array in it is
                        // refreshed in turn.
                        Vector arrays = m_NodeProvider.getArrays();
                        for (int i = 0; i < arrays.size(); i++)
                            m_NodeProvider.refreshArray((SADeviceNode)arrays.get(i));
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt stops the polling for good; the thread only logs it and ends.
                    Trace.println(79, "Poll interrupted");
                }
            }
        };
        poll.setDaemon(true);
        poll.start();
    }

    /**
     * Starts the program: the data directory (zaltevo.datadir) defaults to .zaltevo-dmv in the
     * user's home.
     */
    public static void main(String[] args)
    {
        // Applies only when the property is not already set; for example, a home of /home/u gives
        // /home/u/.zaltevo-dmv.
        if (System.getProperty("zaltevo.datadir") == null)
            System.setProperty("zaltevo.datadir", new File(System.getProperty("user.home"), ".zaltevo-dmv").getAbsolutePath());
        new File(System.getProperty("zaltevo.datadir")).mkdirs();
        // The window is built on the event thread, which the constructor requires.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    new MainScreen();
                }
                catch (Exception e)
                {
                    // The exception's text is put into the MESSAGE_START_FAILED pattern, and the
                    // process exits with status 1 because there is no window to go on with.
                    System.err.println(MessageFormat.format(SalsaResource.getString("MESSAGE_START_FAILED"), e.toString()));
                    Trace.printStackTrace(79, e);
                    System.exit(1);
                }
            }
        });
    }
}
