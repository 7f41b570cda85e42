/*
 * Handles the Tools menu actions of the main view: auto discovery, server rescan, array refresh,
 * launching a device's management app, locating a device, and opening script and configuration
 * frames. Long operations first ask for confirmation, then record the task with setCurrentTask and
 * hand the work to a worker thread or a BackgroundTask. The rescan and refresh threads drive the
 * main view's progress label and bar and call back rescanCompleted or refreshCompleted to clear
 * the long-running marker. The management launch passes this handler to a BackgroundTask as its
 * BackgroundTaskComplete, and done and handleException dispatch on the current task. The fields
 * m_Device, m_DeviceType, m_Parent and m_TALPWindow carry state from the launch to those
 * callbacks.
 */
package zaltevo.dmv;

import zaltevo.dmv.internal.DomainChangeEvent;
import zaltevo.dmv.internal.DomainChangeListener;
import zaltevo.dmv.internal.DomainNode;
import zaltevo.dmv.internal.InternalResource;
import zaltevo.dmv.internal.NodeProvider;
import zaltevo.dmv.internal.NodeProviderException;
import zaltevo.dmv.internal.OperationProgressEvent;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.dmv.internal.ServerNode;
import zaltevo.dmv.util.ExceptionHandler;
import zaltevo.shared.AbstractActionMenuHandler;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.BackgroundTask;
import zaltevo.v0916api13.shared.BackgroundTaskComplete;
import zaltevo.v0916api13.shared.BusyWindow;
import zaltevo.v0916api13.shared.MessageBox;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.help.HelpBroker;
import javax.swing.SwingUtilities;

/**
 * Also serves as an ActionListener, but actionPerformed reacts only to the MANAGE_DEVICE command.
 */
public class ToolsMenuHandler extends AbstractActionMenuHandler implements BackgroundTaskComplete, ActionListener
{
    /**
     * Command names, also passed to setCurrentTaskDescription so each running task is labelled
     * with the command that started it.
     */
    public static final String AUTO_DISCOVERY = "autoDiscover";
    public static final String RESCAN = "rescanDevice";
    public static final String MANAGE_DEVICE = "manageDevice";
    public static final String EXECUTE_SCRIPT = "startScriptEngine";
    public static final String LOAD_SA_CONFIG = "loadConfiguration";
    public static final String LOCATE_DEVICE = "locateDevice";
    public static final String REFRESH = "refreshArray";

    /**
     * Task ids passed to setCurrentTask and to setLongRunningOperation; done and handleException
     * switch on the current task to pick the follow-up.
     */
    public static final int TASK_AUTO_DISCOVERY = 1;
    public static final int TASK_RESCAN = 2;
    public static final int TASK_MANAGE_DEVICE = 3;
    public static final int TASK_EXECUTE_SCRIPT = 4;
    public static final int TASK_LOAD_SA_CONFIG = 5;
    public static final int TASK_LOCATE_DEVICE = 6;
    public static final int TASK_REFRESH = 7;

    public static final int OK = 0;
    public static final int ERROR = -1;

    /**
     * Screen offset for each new manager window: it steps by 25 from 25 up to 250 and then wraps,
     * giving ten positions before repeating.
     */
    private static final int STARTING_SAM_XY = 25;
    private static final int ENDING_SAM_XY = 250;
    private static final int SAM_XY_INCREMENT = 25;

    private static final int DEVICE_TYPE_UNKNOWN = 0;
    private static final int DEVICE_TYPE_SA = 1;

    /**
     * Static, so every handler instance shares one offset sequence; it is advanced inside the
     * background task.
     */
    static int m_SamLocation = STARTING_SAM_XY;

    private BusyWindow m_BusyWindow;
    /**
     * Parent of the optional extra window; startApp hides it with that window, a failure shows
     * both again, and success disposes both.
     */
    private Window m_Parent;
    MainView m_MainView;
    DeviceModel m_DeviceModel;
    HashMap m_ScriptEngineMap;
    /**
     * Node being launched; set by startApp and read later by the completion callbacks to build
     * messages.
     */
    DomainNode m_Device;
    /**
     * Set by manageDevice and locateDevice; every message branch below fills its text only when
     * this is DEVICE_TYPE_SA.
     */
    int m_DeviceType = DEVICE_TYPE_UNKNOWN;
    private SADeviceNode m_SADeviceNode;
    Window m_MainFrame;
    HelpBroker m_MainHelpBroker;
    RescanThread m_RescanThread;
    RefreshThread m_RefreshThread;

    /**
     * Optional window handed to manageDevice; when non-null it and m_Parent are hidden during a
     * launch.
     */
    private Window m_TALPWindow;

    /**
     * The help broker is fetched once here and reused for every help-enabled dialog.
     */
    public ToolsMenuHandler(MainView mainView, DeviceModel deviceModel, HashMap scriptEngineMap)
    {
        m_MainView = mainView;
        m_MainHelpBroker = m_MainView.getHelpBroker();
        m_DeviceModel = deviceModel;
        m_ScriptEngineMap = scriptEngineMap;
    }

    public void autoDiscover()
    {
        // Let user confirm they want to initiate an auto discovery.
        MessageBox mb;

        // The box is built on the containing window with Yes as the first, default button.
        mb = new MessageBox(m_MainView.getContainingWindow(),
            SalsaResource.getString("TITLE_AUTO_DISCOVER_CONFIRM"),
            SalsaResource.getString("MESSAGE_AUTO_DISCOVER_CONFIRM"),
            SalsaResource.getIcon(getClass(), "ICON_AUTO_DISCOVER_CONFIRM"),
            MessageBox.BUTTONS_YES_NO, MessageBox.DEFAULT_FIRST);

	mb.setVisible(true);

        // The listener acts only on windowClosed and starts discovery only when the answer is Yes.
        mb.addWindowListener(new WindowAdapter() {
			    public void windowClosed(WindowEvent wnd_evt) {
				// The event source is the closed MessageBox itself, so its stored response tells
				// which button was pressed.
				if (((MessageBox)wnd_evt.getSource()).getResponse() == MessageBox.RESPONSE_YES) {
				    setCurrentTask(ToolsMenuHandler.TASK_AUTO_DISCOVERY);
				    setCurrentTaskDescription(AUTO_DISCOVERY);
				    initiateAutoDiscovery();
				}
			    }
			});
    }

    /**
     * Starts discovery without asking and without setting the current task, which autoDiscover's
     * listener does beforehand.
     */
    public void initiateAutoDiscovery()
    {
        // Their answer was Yes.
        // Set up progress indicator and start thread to perform autodiscovery.
        ((MainScreen)m_MainView).setLongRunningOperation(ToolsMenuHandler.TASK_AUTO_DISCOVERY);
        ((MainScreen)m_MainView).m_EditMenu.enableKeyboardCommands();
        new AutoDiscoveryThread(m_MainView, m_DeviceModel).start();
    }

    /**
     * Same confirmation pattern as autoDiscover, but the work is done by a RescanThread that
     * reports back to this handler.
     */
    public void rescanDevice()
    {
        // Let user confirm they want to initiate a rescan.
        MessageBox mb;

        mb = new MessageBox(m_MainView.getContainingWindow(),
            SalsaResource.getString("TITLE_RESCAN_CONFIRM"),
            SalsaResource.getString("MESSAGE_RESCAN_CONFIRM"),
            SalsaResource.getIcon(getClass(), "ICON_RESCAN_CONFIRM"),
            MessageBox.BUTTONS_YES_NO, MessageBox.DEFAULT_FIRST);

	mb.setVisible(true);
	mb.addWindowListener(new WindowAdapter() {
		public void windowClosed(WindowEvent wnd_evt) {
		    if (((MessageBox)wnd_evt.getSource()).getResponse() == MessageBox.RESPONSE_YES) {
			// Their answer was Yes.
			// Set up progress indicator and start thread to perform rescan.
			setCurrentTask(ToolsMenuHandler.TASK_RESCAN);
			setCurrentTaskDescription(RESCAN);
			((MainScreen)m_MainView).setLongRunningOperation(ToolsMenuHandler.TASK_RESCAN);

			((MainScreen)m_MainView).m_EditMenu.enableKeyboardCommands();
			// The selection is read when the dialog closes, and the first selected node must wrap
			// a ServerNode for this cast to succeed.
			m_RescanThread = new RescanThread(
							  ToolsMenuHandler.this,
							  (ServerNode)m_MainView.getDeviceView().getSelectedNodes()[0].getDomainNode()
							  );
			m_RescanThread.start();
		    }
		}
	    });
    }

    /**
     * Called from RescanThread's finally block, so it runs on the worker thread after success or
     * failure alike.
     */
    private void rescanCompleted()
    {
        ((MainScreen)m_MainView).setLongRunningOperation(-1);
    }

    /**
     * Builds a confirmation text that depends on the type of the first selected node, then
     * refreshes every array under the selection.
     */
    public void refreshArray()
    {
        // This array is captured by the listener below and passed unchanged to the RefreshThread.
        DeviceNode selectedNodes[] = m_MainView.getDeviceView().getSelectedNodes();
        String message = new String();
        Object msgargs[] = new Object[1];
        // We have to have a selected node
        if (selectedNodes[0] == null ) {
            return;
        }
        // set up message to add confirmation info.
        if (selectedNodes[0].getType() == 2) {
            // selected arrays
            if ( selectedNodes.length > 1 ) {
                message = SalsaResource.getString("MESSAGE_REFRESH_CONFIRM_SELECTED_ARRAYS");
            }
            // selected one array
            else {
                // With exactly one type 2 node selected, its display name alone becomes the detail
                // text.
                message = selectedNodes[0].getDisplayName();
            }
        }
        else if (selectedNodes[0].getType() == 0) {
            // all arrays
            message = SalsaResource.getString("MESSAGE_REFRESH_CONFIRM_ALL_ARRAY");
        }
        else if (selectedNodes[0].getType() == 6) {
            // all in-band arrays
            message = SalsaResource.getString("MESSAGE_REFRESH_CONFIRM_ALL_INBAND_ARRAYS");
        }
        else if (selectedNodes[0].getType() == 5) {
            // all out-of-band arrays
            message = SalsaResource.getString("MESSAGE_REFRESH_CONFIRM_ALL_OUTOFBAND_ARRAYS");
        }
        else if (selectedNodes[0].getType() == 1) {
            // all arrays seen on this host.
            msgargs[0] = selectedNodes[0].getDisplayName();
            // For a host node the display name fills the host template, and the resulting sentence
            // is then itself an argument below.
            message = MessageFormat.format(SalsaResource.getString("MESSAGE_REFRESH_CONFIRM_ARRAYS_FOR_HOST"), msgargs);
        }
        // Whatever detail text was chosen, including the empty string created above for a type not
        // handled, becomes argument {0} of the general refresh template.
        msgargs[0] = message;
        message = MessageFormat.format(SalsaResource.getString("MESSAGE_REFRESH_CONFIRM"), msgargs);
        // Let user confirm they want to initiate a refresh.
        MessageBox mb = new MessageBox(m_MainView.getContainingWindow(),
            SalsaResource.getString("TITLE_REFRESH_CONFIRM"),
            message,
            SalsaResource.getIcon(getClass(), "ICON_RESCAN_CONFIRM"),
            MessageBox.BUTTONS_YES_NO, MessageBox.DEFAULT_FIRST);

	mb.setVisible(true);

	mb.addWindowListener(new WindowAdapter() {
		public void windowClosed(WindowEvent wnd_evt) {
		    if (((MessageBox)wnd_evt.getSource()).getResponse() == MessageBox.RESPONSE_YES) {
			// Their answer was Yes.
			// Set up progress indicator and start thread to perform refresh.
			setCurrentTask(ToolsMenuHandler.TASK_REFRESH);
			setCurrentTaskDescription(REFRESH);
			((MainScreen)m_MainView).setLongRunningOperation(ToolsMenuHandler.TASK_REFRESH);
			// Unlike rescan, this path does not call enableKeyboardCommands before starting the
			// thread.
			m_RefreshThread = new RefreshThread(
							    ToolsMenuHandler.this,
							    selectedNodes
							    );
			m_RefreshThread.start();
		    }
		}
	    });
    }

    private void refreshCompleted()
    {
        ((MainScreen)m_MainView).setLongRunningOperation(-1);
    }

    public void actionPerformed(ActionEvent evt)
    {
        // only manage a device when exactly one node is selected
        if (evt.getActionCommand().equals(MANAGE_DEVICE) && m_MainView.getDeviceView().getSelectedNodes().length == 1)
        {
            manageDevice();
        }
    }

    public void manageDevice()
    {
        // Uses the first selected node and passes no extra window, so startApp hides nothing and
        // the callbacks skip window handling.
        manageDevice(m_MainView.getDeviceView().getSelectedNodes()[0].getDomainNode(),
                     m_MainView.getContainingWindow(), null);
    }

    public void manageDevice(DomainNode selectedNode, Window parent, Window confWin)
    {
	// The task is recorded before the null and type checks, so an early return still leaves
	// TASK_MANAGE_DEVICE as the current task.
	setCurrentTask(TASK_MANAGE_DEVICE);
	setCurrentTaskDescription(MANAGE_DEVICE);
	((MainScreen)m_MainView).m_ToolsMenu.enableKeyboardCommands();

        if (selectedNode == null ) {
            return;
        }

        m_Parent = parent;
        m_TALPWindow = confWin;

        // Node types 2 and 7 are treated as storage arrays; any other type sets
        // DEVICE_TYPE_UNKNOWN and returns without launching.
        if ((selectedNode.getNodeType() == 2) ||
	    (selectedNode.getNodeType() == 7)) {
            m_DeviceType = DEVICE_TYPE_SA;
        }
        else { /* skip everything */
            m_DeviceType = DEVICE_TYPE_UNKNOWN;
        }

        if (m_DeviceType == DEVICE_TYPE_UNKNOWN) {
            return;
        }

        launchMgrWindow(selectedNode);
    }

    private void launchMgrWindow(DomainNode selectedNode)
    {
        // Final copy so the anonymous dialog listeners below can pass the node to startApp.
        final DomainNode node = selectedNode;
        String captionMsg = null, displayMsg= null;
        boolean isCondition = false;
        MessageBox mb;

        // launchMgrWindow is reached only after manageDevice set DEVICE_TYPE_SA, so caption and
        // message are always filled here before the warning is shown.
        if (!selectedNode.isManageable()) {
            if (m_DeviceType == DEVICE_TYPE_SA) {
                captionMsg = SalsaResource.getString("TITLE_INVOKE_MANAGEMENT_CLASS_FAILED");
                displayMsg = SalsaResource.getString("MESSAGE_INVOKE_MANAGEMENT_CLASS_FAILED")+selectedNode.getName();
            }
            mb = new MessageBox(m_MainView.getContainingWindow(), captionMsg,
                                displayMsg, MessageBox.ICON_WARNING, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);

	    mb.setVisible(true);

            return;
        }

        // When the app is not yet running, an incomplete path or status 4 each asks the user first
        // and launches only on OK. If both conditions hold, two boxes appear and each can
        // start the app.
        if (!selectedNode.isManagementAppRunning()) {
            // check if partial managed
            if (m_DeviceType == DEVICE_TYPE_SA) {
                // This cast requires the node to be an SADeviceNode.
                if (((SADeviceNode)selectedNode).hasIncompletePath()) {
                    isCondition = true;
                    // open a message box asking user if he wants to proceed
                    captionMsg = SalsaResource.getString("TITLE_PARTIALLY_MANAGED_NOTICE");
                    displayMsg = SalsaResource.getString("LABEL_PARTIALLY_MANAGED_NOTICE");
                    mb = new MessageBox(m_MainView.getContainingWindow(), captionMsg,
                                        displayMsg, MessageBox.ICON_INFORMATION, MessageBox.BUTTONS_OK_CANCEL_HELP, MessageBox.DEFAULT_FIRST);
                    mb.setHelpID(m_MainHelpBroker, "incomplete_path");
		    mb.setVisible(true);
                    mb.addWindowListener(new WindowAdapter() {
			    public void windowClosed(WindowEvent wnd_evt) {
				if (((MessageBox)wnd_evt.getSource()).getResponse() != MessageBox.RESPONSE_OK)
				    return;
				startApp(node);
			    }
			});
                }
            }

            // check if unresponsive
            if (selectedNode.getStatus() == 4) {
                isCondition = true;
                if (m_DeviceType == DEVICE_TYPE_SA) {
                    captionMsg = SalsaResource.getString("TITLE_UNRESPONSIVE_STORAGE_ARRAY");
                    displayMsg = SalsaResource.getString("LABEL_SAM_UNRESPONSIVE_STORAGE_ARRAY");
                }
                mb = new MessageBox(m_MainView.getContainingWindow(), captionMsg,
                                    displayMsg, MessageBox.ICON_INFORMATION, MessageBox.BUTTONS_OK_CANCEL_HELP, MessageBox.DEFAULT_FIRST);
                mb.setHelpID(m_MainHelpBroker, "recover_unresp_SA");
		mb.setVisible(true);
                mb.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent wnd_evt) {
			    if (((MessageBox)wnd_evt.getSource()).getResponse() != MessageBox.RESPONSE_OK)
				return;
			    startApp(node);
			}
		    });
            }

        }
        // isCondition is true only when a dialog was shown, and then the launch waits for that
        // dialog's OK; an already running app skips both checks and launches at once.
        if (!isCondition) {
            startApp(selectedNode);
        }
    }

    /**
     * Shows progress only when the app is not yet running, hides the extra windows, then runs the
     * launch off the calling thread.
     */
    final void startApp(DomainNode selectedNode)
    {
        Object msgargs[] = new Object[5];
        String progresslabel = null;

        // Stored for the completion callbacks, which have no other way to know the device.
        m_Device = selectedNode;
        if (!selectedNode.isManagementAppRunning()) {
            m_MainView.getProgressLabel().setProgressing(true);
            msgargs[0] = selectedNode.getName();

            if (m_DeviceType == DEVICE_TYPE_SA) {
                progresslabel = MessageFormat.format(SalsaResource.getString("MESSAGE_SAM_LOADING"),msgargs);
            }

            m_MainView.getProgressLabel().setMessage(progresslabel);
            m_MainView.displayBusyWindow(true);
        }

        // Only m_TALPWindow is tested, so m_Parent must be non-null whenever an extra window was
        // given.
        if (m_TALPWindow != null) {
            m_TALPWindow.setVisible(false);
            m_Parent.setVisible(false);
        }

        BackgroundTask tsk = new BackgroundTask(this) {
                public void performOp() throws Exception {
                    // each launched manager window is offset from the previous one
                    final int loc = m_SamLocation;
                    m_SamLocation += SAM_XY_INCREMENT;
                    if (m_SamLocation > ENDING_SAM_XY) {
                        m_SamLocation = STARTING_SAM_XY;
                    }
                    try {

                        if (m_DeviceType == DEVICE_TYPE_SA) {
                            ((SADeviceNode)m_Device).invokeManagementApp(loc, loc);
                        }
                    } catch (Throwable e) {
                        if (e instanceof Exception) {
			    Exception t = (Exception)e;
                            // NodeProviderException codes 10 and 5 are rethrown unchanged so
                            // handleManageDeviceException can show their specific dialogs.
                            if (t instanceof NodeProviderException) {
                                if (((NodeProviderException)t).getErrorCode() == 10) {
                                    throw t;
                                }
                                if (((NodeProviderException)t).getErrorCode() == 5) {
                                    throw t;
                                }
                            }
                            if( Trace.isTracing(40) )
                            {
                                Trace.printStackTrace( 40, t ) ;
                            }
                            // Every other failure is traced at level 40 and replaced by a plain
                            // Exception whose message is the class name; a NullPointerException,
                            // for example, reaches the handler with message
                            // "java.lang.NullPointerException" and takes its generic branch.
                            throw new Exception(t.getClass().getName());
                        } else {
                            // Throwables that are not Exceptions, such as Errors, are wrapped the
                            // same way so performOp throws only Exception.
                            if( Trace.isTracing(40) )
                            {
                                Trace.printStackTrace( 40, e) ;
                            }
                            throw new Exception(e.getClass().getName());
                        }
                    }
                }
            };
        tsk.start();
    }

    /**
     * Handle any exception thrown while launching SAM.
     */
    public void handleManageDeviceException(Exception exception) {
        // Restores the windows hidden by startApp, shows a dialog chosen by the exception's kind
        // and code, then leaves a launch-error line in the progress label.
        String progresslabel = null;
        String captionMsg = null;
        String displayMsg = null;
        Object msgargs[] = new Object[5];


        // Undoes startApp's hiding so the user is back where the launch began.
        if (m_TALPWindow != null)
        {
            m_TALPWindow.setVisible(true);
            m_Parent.setVisible(true);
        }
        m_MainView.displayBusyWindow(false);
        // Both window references are cleared so a later launch does not reuse them.
        m_Parent = null;
        m_TALPWindow = null;

        // exception reported by the node provider while launching SAM
        if (exception instanceof NodeProviderException)
        {

            final int errorCode = ((NodeProviderException)exception).getErrorCode();

            // Code 10 shows a plain OK warning filled with version and class details; code 5 and
            // other codes show OK plus help with different help ids.
            if (errorCode == 10) {
                if (m_DeviceType == DEVICE_TYPE_SA) {
                    captionMsg = SalsaResource.getString("TITLE_START_APP_FAILED");
                    // Five template arguments in order: the program's version, device name,
                    // firmware version, app version and management class name.
                    msgargs[0] = VersionStamp.getVersion();
                    msgargs[1] = m_Device.getName();
                    msgargs[2] = ((SADeviceNode)m_Device).getFWVersion();
                    msgargs[3] = ((SADeviceNode)m_Device).getAppVersion();
                    msgargs[4] = ((SADeviceNode)m_Device).getManagementClassName();
                    displayMsg = MessageFormat.format(InternalResource.getString("MANAGEMENT_CLASS_NOT_FOUND"),msgargs);
                }
                MessageBox mb = new MessageBox(m_MainView.getContainingWindow(), captionMsg,
                                               displayMsg, MessageBox.ICON_WARNING, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
		mb.setVisible(true);
            }
            else if (errorCode == 5) {
                MessageBox mb;
                msgargs[0] = m_Device.getName();
                if (m_DeviceType == DEVICE_TYPE_SA) {
                    displayMsg = MessageFormat.format(InternalResource.getString("CLASS_INSTANTIATION_EXCEPTION"),msgargs);
                    captionMsg = SalsaResource.getString("TITLE_START_APP_FAILED");
                }
                mb = new MessageBox(m_MainView.getContainingWindow(),
                                    captionMsg,
                                    displayMsg,
                                    MessageBox.ICON_WARNING, MessageBox.BUTTONS_OK_HELP,
                                    MessageBox.DEFAULT_FIRST);
                mb.setHelpID(m_MainHelpBroker, "recover_unresp_SA");
		mb.setVisible(true);
            }
            else {
                MessageBox mb;
                // Any other code puts the exception message in {0} and the device name in {1} of
                // the unknown-error template.
                msgargs[0] = ((NodeProviderException)exception).getMessage();
                msgargs[1] = m_Device.getName();
                if (m_DeviceType == DEVICE_TYPE_SA) {
                    captionMsg = SalsaResource.getString("TITLE_START_APP_FAILED");
                    displayMsg = SalsaResource.getString("MESSAGE_SAM_UNKNOWN_ERROR");
                    displayMsg = MessageFormat.format(displayMsg,msgargs);
                }
                mb = new MessageBox(m_MainView.getContainingWindow(),
                                    captionMsg,
                                    displayMsg,
                                    MessageBox.ICON_WARNING, MessageBox.BUTTONS_OK_HELP,
                                    MessageBox.DEFAULT_FIRST);
                mb.setHelpID(m_MainHelpBroker, "dmw.start_error");
		mb.setVisible(true);
            }
        }
        else {
            // Non-provider exceptions go to ExceptionHandler with the same two arguments, the help
            // id and the device; nothing is shown here unless the type is SA.
            msgargs[0] = exception.getMessage();
            msgargs[1] = m_Device.getName();
            if (m_DeviceType == DEVICE_TYPE_SA) {
                displayMsg = SalsaResource.getString("MESSAGE_SAM_UNKNOWN_ERROR");
                displayMsg = MessageFormat.format(displayMsg,msgargs);
                String description = SalsaResource.getString("OPERATION_START_APP");
		ExceptionHandler.showDialog(m_MainView.getContainingWindow(), exception,
					    displayMsg, description, "recover_unresp_SA", m_MainHelpBroker, (SADeviceNode)m_Device);
            }
        }
	// Slot 0 is overwritten with the device name for the launch-error label, whatever the branch
	// above stored there.
	msgargs[0] = m_Device.getName();
	if (m_DeviceType == DEVICE_TYPE_SA)
	    progresslabel = MessageFormat.format(SalsaResource.getString("MESSAGE_SAM_LAUNCH_ERROR"),
				 msgargs);

	m_MainView.getProgressLabel().setMessage(progresslabel);
        m_MainView.getProgressLabel().setProgressing(false);
    }


    /**
     * Perform follow-up work after running the SAM.
     */
    public void manageDeviceDone() {

        // Disposes the extra window and its parent after a launch, since they were only hidden
        // before.
        String progressLabel = null;

        Object msgargs[] = new Object[2];

        // dispose of the TALP window and show that SAM has been launched
        if (m_TALPWindow != null)
        {
            // On success the windows are disposed, whereas the failure path shows them again.
            m_Parent.dispose();
            m_TALPWindow.dispose();
            m_TALPWindow = null;
        }
        m_MainView.displayBusyWindow(false);
        m_Parent = null;
        msgargs[0] = m_Device.getName();
        if (m_DeviceType == DEVICE_TYPE_SA)
            progressLabel = MessageFormat.format(SalsaResource.getString("MESSAGE_SAM_LAUNCHED"),msgargs);

        m_MainView.getProgressLabel().setMessage(progressLabel);
        m_MainView.getProgressLabel().setProgressing(false);
    }

    public void startScriptEngine()
    {
        // Each call builds a new frame object from the same model and script engine map.
        new ExecuteScript(m_MainView, m_DeviceModel, m_ScriptEngineMap).startFrame();
    }

    public void loadConfiguration()
    {
        new LoadConfig(m_MainView, m_DeviceModel, m_ScriptEngineMap).startFrame();
    }

    public void locateDevice()
    {
        // Uses the first selected node and the main window as parent.
        locateDevice(m_MainView.getDeviceView().getSelectedNodes()[0].getDomainNode(),
                     m_MainView.getContainingWindow());
    }

    /**
     * Unlike manageDevice, only node type 2 proceeds here; type 7 returns without locating.
     */
    public void locateDevice(DomainNode selectedNode, Window parent)
    {
	setCurrentTask(TASK_LOCATE_DEVICE);
	setCurrentTaskDescription(LOCATE_DEVICE);
	((MainScreen)m_MainView).m_ToolsMenu.enableKeyboardCommands();
        // m_Parent is assigned before the null check, so it changes even when nothing is located.
        m_Parent = parent;

        if (selectedNode == null ) {
            return;
        }

        if (selectedNode.getNodeType() != 2) {
            return;
        }

        // Overwrites the shared device type that a launch in progress also reads.
        m_DeviceType = DEVICE_TYPE_SA;
        m_SADeviceNode = (SADeviceNode)selectedNode;

        startLocateDevice(m_SADeviceNode, parent);

    }

    private void startLocateDevice(SADeviceNode node, Window parent) {
        TALPLocate loc = new TALPLocate(parent, node);
        loc.locateStorageArray();
    }

    /** handle when operation is complete */
    public void done() {
        // Only TASK_MANAGE_DEVICE has follow-up work; for any other current task this just hides
        // the busy window.
        hideBusyWindow();
	switch (getCurrentTask()) {
	case ToolsMenuHandler.TASK_MANAGE_DEVICE:
	    manageDeviceDone();
	    break;
        }
    }

    /** handle any exception that occurred during background op */
    public void handleException(Exception e) {
        // Exceptions for tasks other than TASK_MANAGE_DEVICE get no dialog and are only
        // acknowledged by hiding the busy window.
        hideBusyWindow();
	switch (getCurrentTask()) {
	case ToolsMenuHandler.TASK_MANAGE_DEVICE:
	    handleManageDeviceException(e);
	    break;
        }
    }

    /**
     * The null check lets this run when no busy window was ever set on this handler.
     */
    private void hideBusyWindow() {
        if (m_BusyWindow != null) {
            m_BusyWindow.setVisible(false);
        }
    }

    /**
     * Non-static inner class so it can reach m_MainView; RescanThread creates it with owner.new.
     */
    private class RescanDomainChangeListener implements DomainChangeListener
    {
        /**
         * Invoked when the domain changes as its model is updated.
         * @param evt The resulting domain change event.
         */
        public void domainChanged(DomainChangeEvent evt)
        {
            // Only event types 4 and 6 change the label; all other events are ignored.
            switch (evt.getEventType())
            {
                case 4:
                    m_MainView.getProgressLabel().setMessage(
                        SalsaResource.getString("GUI_DISCOVERY_NO_NEW_DEVICES_FOUND"));
                    break;

                case 6:
                    m_MainView.getProgressLabel().setMessage(
                        SalsaResource.getString("GUI_DISCOVERY_RESCAN_COMPLETED"));
                    break;
            }
        }
    }

    /**
     * Static nested thread that keeps its handler in owner and runs one node refresh for a single
     * server.
     */
    static class RescanThread extends Thread
    {
        final ToolsMenuHandler owner;
        private NodeProvider m_NodeProvider;
        private ServerNode m_Server;

        public RescanThread(final ToolsMenuHandler owner, ServerNode server)
        {
            this.owner = owner;
            m_Server = server;
            // The provider is fetched at construction and used for both the refresh and listener
            // registration.
            m_NodeProvider = owner.m_DeviceModel.getNodeProvider();
            setName(getClass().getName());
        }

        public void run()
        {
            DMVProgressLabel progressLabel;
            DMVProgressBar progressBar;
            RescanDomainChangeListener domainChangeListener;
            GUIOperationProgressListener progressListener;

            Object arguments[] = new Object[2];
            String message = null;

            progressLabel = owner.m_MainView.getProgressLabel();
            progressBar = owner.m_MainView.getProgressBar();

            // Listeners are made per run so each rescan registers and removes its own.
            domainChangeListener = owner.new RescanDomainChangeListener();
	    progressListener = new GUIOperationProgressListener(progressBar);
            progressLabel.setProgressing(true);
            arguments[0] = m_Server.getName();
            message = MessageFormat.format(
                SalsaResource.getString("GUI_DISCOVERY_PERFORMING_RESCAN_FMT"), arguments);
            progressLabel.setMessage(message);
            // The bar starts at 10 before the provider's progress events move it.
            progressBar.setProgressValue(10);


            // Registered before refreshNode so its change and progress events reach the label and
            // bar; the finally block removes both.
            m_NodeProvider.addDomainChangeListener(domainChangeListener);
            m_NodeProvider.addOperationProgressListener(progressListener);

            try {
                m_NodeProvider.refreshNode(m_Server);
            }
            catch (final Exception e) {

		if( Trace.isTracing(39) )
		{
		    Trace.printf( 39, "Rescan np.refreshNode produced exception: %s\n", e.toString() ) ;
		}

                // Run on the Swing event thread because this code runs on the worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ExceptionHandler.showDialog(owner.m_MainView.getContainingWindow(),
							e,
							SalsaResource.getString("GUI_MESSAGE_EXCEPTION_REFRESH_NODE"),
							SalsaResource.getString("OPERATION_REFRESH_NODE"));
                        }
                    });
                progressLabel.setMessage(SalsaResource.getString("GUI_MESSAGE_EXCEPTION_REFRESH_NODE_LABEL"));
                progressBar.clearBar();
                // Returning here still runs the finally block, so cleanup and rescanCompleted
                // happen on failure too.
                return;
            }
            finally {
                try {
                    // Brief 50 ms pause before the label and bar are reset; an interrupt just ends
                    // the pause early.
                    sleep(50);
                }
                catch (InterruptedException ignore) {
                }
                progressLabel.setProgressing(false);
                m_NodeProvider.removeDomainChangeListener(domainChangeListener);
                m_NodeProvider.removeOperationProgressListener(progressListener);
                owner.rescanCompleted();
                progressBar.clearBar();
            }

        }


    }

    /**
     * Worker that turns the selection into a list of distinct arrays, refreshes each in turn and
     * reports progress through the provider's event channel.
     */
    static class RefreshThread extends Thread {
        private DeviceNode m_SelectedNodes[];
        final ToolsMenuHandler owner;
        private NodeProvider m_NodeProvider;

        public RefreshThread(ToolsMenuHandler p_owner, DeviceNode selectedNodes[]) {
            owner = p_owner;
            m_SelectedNodes = selectedNodes;
            m_NodeProvider = owner.m_DeviceModel.getNodeProvider();
            setName(getClass().getName());
        }
        // Refresh performs as needed based on selected node.
        public void run() {
            DMVProgressLabel progressLabel;
            DMVProgressBar progressBar;
            GUIOperationProgressListener progressListener;

            Object msgargs[] = new Object[1];
            String progresslabel = null;
            // Have to convert to list of arrays if they selected controllers, host or category
            // to prevent doing duplicate work.
            Vector arrays = new Vector();
            SADeviceNode array = null;
            float progressPercent = 0;
            float stepIncrement = 0;

            // A null first node ends the thread before any progress or listener is set up.
            if (m_SelectedNodes[0] == null ) {
                return;
            }

            progressPercent = 10;
            progressLabel = owner.m_MainView.getProgressLabel();
            progressBar = owner.m_MainView.getProgressBar();
            progressListener = new GUIOperationProgressListener(progressBar);
            progressLabel.setProgressing(true);
            progressLabel.setMessage(SalsaResource.getString("GUI_PERFORMING_REFRESH"));
            progressBar.setProgressValue(Math.round(progressPercent));
            m_NodeProvider.addOperationProgressListener(progressListener);

            // Collect a list of unique arrays from the selected nodes.
            for (int dx=0;dx < m_SelectedNodes.length; dx++) {
                // A type 2 node not yet listed is added directly; any other node, or an array
                // already present, has its subtree walked depth-first and each type 2 domain node
                // not yet listed is added. Selecting array A and its host H with arrays A and B
                // yields [A, B].
                if ((m_SelectedNodes[dx].getType() != 2) || arrays.contains(
                        m_SelectedNodes[dx].getDomainNode())) {
                    // Not an array, or an array already listed, so traverse it to find arrays.
                    for (Enumeration en = m_SelectedNodes[dx].depthFirstEnumeration(); en.hasMoreElements();) {
                        DeviceNode node = (DeviceNode)en.nextElement();

                        if ((node != null) && (node.getType() == 2) && !arrays.contains(node.getDomainNode())) {
                            arrays.add(node.getDomainNode());
                        }

                    }
                }
                else {
                    arrays.add(m_SelectedNodes[dx].getDomainNode());
                }
            }

            // Integer division: 90 / arrays.size() is computed in int before widening to float, so
            // with 7 arrays each step is 12 and the bar reaches 10 + 84 = 94 before the final
            // event sets 100. An empty list has no steps.
            stepIncrement = arrays.isEmpty() ? 0 : 90 / arrays.size();


            for (Iterator itr = arrays.iterator();itr.hasNext();) {
                // Each listed domain node must be an SADeviceNode for this cast to succeed.
                array = (SADeviceNode)itr.next();

                // Update for each array processed.
                msgargs[0] = array.getName();
                progressLabel.setMessage(MessageFormat.format(SalsaResource.getString("GUI_PERFORMING_REFRESH_OF"), msgargs));
                // Arrays are refreshed one after another; the progress event carries the new
                // running total with code 1, so 3 arrays give steps of 30 and totals 40, 70 and
                // 100.
                m_NodeProvider.refreshArray(array);
                progressPercent += stepIncrement;
                OperationProgressEvent evt =  new OperationProgressEvent(array,
                    Math.round(progressPercent), 1);

                m_NodeProvider.fireOperationProgressEvent(evt);
            }

            // A closing event with 100 and code 2 uses the last array; with an empty list it
            // carries the initial null value.
            OperationProgressEvent evt = new OperationProgressEvent(array, 100, 2);

            m_NodeProvider.fireOperationProgressEvent(evt);
            progressLabel.setMessage(SalsaResource.getString("GUI_REFRESH_COMPLETED"));
            // Cleanup here is not in a finally block, so it runs only when every refresh returns
            // normally.
            try {
                // Lets the completion message stay visible for 500 ms before the label and bar are
                // reset.
                sleep(500);
            }
            catch (InterruptedException ignore) {}
            progressLabel.setProgressing(false);
            m_NodeProvider.removeOperationProgressListener(progressListener);
            owner.refreshCompleted();
            progressBar.clearBar();
        }
    }
}
