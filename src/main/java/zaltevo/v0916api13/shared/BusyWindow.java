package zaltevo.v0916api13.shared;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A small window with a please-wait message, centred over its owner; shown and hidden with
 * setVisible.
 */
public class BusyWindow extends JWindow
{
    public BusyWindow(Window owner)
    {
        super(owner);
        JLabel label = new JLabel(SharedResource.getString("BUSY_WINDOW_TEXT"));
        label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
            BorderFactory.createEmptyBorder(20, 30, 20, 30)));
        getContentPane().add(label);
        // The window is packed before it is placed, so the centring uses its final size.
        pack();
        setLocationRelativeTo(owner);
    }
}
