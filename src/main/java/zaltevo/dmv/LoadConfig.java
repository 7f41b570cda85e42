package zaltevo.dmv;

import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.MessageBox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.JFileChooser;

/**
 * Load Configuration: runs a chosen configuration script file on the selected storage array in a
 * script editor (ExecuteScript), which shows the output.
 */
public class LoadConfig
{
    private MainView m_MainView;
    private DeviceModel m_DeviceModel;
    private HashMap m_Engines;

    public LoadConfig(MainView mainView, DeviceModel deviceModel, HashMap engines)
    {
        m_MainView = mainView;
        m_DeviceModel = deviceModel;
        m_Engines = engines;
    }

    /** Asks for the script file and runs it; a file that cannot be read gives an error box. */
    public void startFrame()
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(SalsaResource.getString("TITLE_LOAD_CONFIGURATION"));
        // Cancel or closing the chooser returns without opening an editor.
        if (chooser.showOpenDialog(m_MainView.getContainingWindow()) != JFileChooser.APPROVE_OPTION)
            return;

        File file = chooser.getSelectedFile();
        String script;
        try
        {
            // The bytes are decoded with the platform's default charset.
            script = new String(Files.readAllBytes(file.toPath()));
        }
        catch (IOException e)
        {
            // On a read error, the trace and error box are shown and no editor is opened.
            Trace.printStackTrace(39, e);
            MessageBox mb = new MessageBox(m_MainView.getContainingWindow(),
                SalsaResource.getString("TITLE_LOAD_CONFIGURATION"),
                MessageFormat.format(SalsaResource.getString("MESSAGE_LOAD_CONFIGURATION_READ_ERROR"),
                    new Object[] {file.getPath()}),
                MessageBox.ICON_ERROR, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
            mb.setVisible(true);
            return;
        }

        // The shared engine map makes the file run on the same engine that Execute Script uses for
        // this array.
        ExecuteScript editor = new ExecuteScript(m_MainView, m_DeviceModel, m_Engines);
        editor.startFrame();
        // The text is set after startFrame() because startFrame() creates the area; execute()
        // reads it from there.
        editor.m_ScriptArea.setText(script);
        // The script runs at once, without the user pressing Execute.
        editor.execute();
    }
}
