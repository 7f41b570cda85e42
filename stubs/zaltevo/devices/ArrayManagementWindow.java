// Stand-in for the array management program (the storage array manager) that the station launches
// for one storage array: the station loads the class named by the array's mgmt= in the devices
// file and makes it with (String arrayId, String arrayName). This one is a small window titled
// with the array's name that shows its id and its profile.
package zaltevo.devices;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The management window of one storage array.
 */
public class ArrayManagementWindow extends JFrame
{
    public ArrayManagementWindow(String arrayId, String arrayName)
    {
        super(arrayName);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        String profile;
        try
        {
            profile = StorageNetwork.getProfile(arrayId);
        }
        catch (IOException e)
        {
            profile = e.getMessage();
        }
        JTextArea text = new JTextArea("Storage array " + arrayId + "\n\n" + profile);
        text.setEditable(false);
        getContentPane().add(new JScrollPane(text));
        setSize(450, 300);
    }
}
