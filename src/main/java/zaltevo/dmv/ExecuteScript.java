/*
 * Builds a frame with an editable script area above a read-only output area and an Execute button.
 * execute() reads the script, disables the button, and on a worker thread gets or creates the
 * array's ScriptEngine in the shared map and runs the script. It then refreshes the array through
 * the provider and, on the event thread, shows the output and re-enables the button. startFrame()
 * must run before execute(), since it sets the array, the areas and the button; LoadConfig relies
 * on that order.
 */
package zaltevo.dmv;

import zaltevo.devices.ScriptEngine;
import zaltevo.dmv.internal.SADeviceNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Execute Script: a script editor for the selected storage array. Execute runs the script through
 * the array's script engine (kept in the engine map by array id) and shows the output.
 */
public class ExecuteScript
{
    private MainView m_MainView;
    private DeviceModel m_DeviceModel;
    /**
     * The engine map is shared with LoadConfig's editors, keyed by array id, and is guarded here
     * by synchronizing on it.
     */
    private HashMap m_Engines;
    private SADeviceNode m_Array;
    private JButton m_ExecuteButton;
    /** The script; LoadConfig fills it with the chosen file. */
    JTextArea m_ScriptArea;
    private JTextArea m_OutputArea;

    public ExecuteScript(MainView mainView, DeviceModel deviceModel, HashMap engines)
    {
        m_MainView = mainView;
        m_DeviceModel = deviceModel;
        m_Engines = engines;
    }

    /** Opens the script editor for the selected array. */
    public void startFrame()
    {
        // The array is taken from the first selected node; the menu enables this command only when
        // exactly one array node is selected.
        m_Array = (SADeviceNode)m_MainView.getDeviceView().getSelectedNodes()[0].getDomainNode();

        m_ScriptArea = new JTextArea();
        JScrollPane scriptPane = new JScrollPane(m_ScriptArea);
        scriptPane.setBorder(BorderFactory.createTitledBorder(SalsaResource.getString("LABEL_SCRIPT")));
        m_OutputArea = new JTextArea();
        m_OutputArea.setEditable(false);
        JScrollPane outputPane = new JScrollPane(m_OutputArea);
        outputPane.setBorder(BorderFactory.createTitledBorder(SalsaResource.getString("LABEL_SCRIPT_OUTPUT")));
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scriptPane, outputPane);
        splitPane.setResizeWeight(0.5);

        m_ExecuteButton = new JButton(SalsaResource.getString("BUTTON_EXECUTE"));
        m_ExecuteButton.setMnemonic(SalsaResource.getChar("BUTTON_EXECUTE_MNEMONIC"));
        m_ExecuteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                execute();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(m_ExecuteButton);

        JFrame frame = new JFrame(MessageFormat.format(SalsaResource.getString("TITLE_SCRIPT_EDITOR"),
            new Object[] {m_Array.getName()}));
        // Closing disposes only this frame and leaves the main window open.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(splitPane, BorderLayout.CENTER);
        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        frame.setSize(550, 450);
        frame.setLocationRelativeTo(m_MainView.getContainingWindow());
        frame.setVisible(true);
    }

    /**
     * Runs the script on a background thread through the array's engine, then refreshes the
     * array (a rename shows in the tree) and shows the output.
     */
    void execute()
    {
        final String script = m_ScriptArea.getText();
        // The button stays disabled until the output is shown, so one editor never starts two runs
        // at once.
        m_ExecuteButton.setEnabled(false);
        new Thread(getClass().getName())
        {
            public void run()
            {
                ScriptEngine engine;
                // The lock makes the lookup and the insert one step, so two editors on the same
                // array end up sharing one engine rather than creating two.
                synchronized (m_Engines)
                {
                    engine = (ScriptEngine)m_Engines.get(m_Array.getId());
                    if (engine == null)
                    {
                        engine = new ScriptEngine(m_Array.getId());
                        m_Engines.put(m_Array.getId(), engine);
                    }
                }
                final String output = engine.execute(script);
                // The refresh runs before the output is shown, so a change the script made, such
                // as a rename, appears in the tree.
                m_DeviceModel.getNodeProvider().refreshArray(m_Array);
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        m_OutputArea.setText(output);
                        m_ExecuteButton.setEnabled(true);
                    }
                });
            }
        }.start();
    }
}
