package zaltevo.v0916api13.shared;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * A dialog that blocks only its owner: setVisible(true) returns at once, and the owner is
 * disabled while the dialog shows. Closing it by the title bar or by a WINDOW_CLOSING event goes
 * through closeWindow(), which hides and disposes it, so windowClosed reaches the listeners.
 */
public class ParentModalDialog extends JDialog
{
    /** Whether showing this dialog disabled the owner, which closing it then enables again. */
    private boolean m_OwnerDisabled = false;

    public ParentModalDialog(Window owner)
    {
        super(owner);
        // Closing from the title bar does nothing on its own, so every close goes through
        // closeWindow() and the owner is enabled again.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                closeWindow();
            }
        });
    }

    /** Shows the dialog centred on its owner and disables the owner, or hides it and enables the owner. */
    public void setVisible(boolean visible)
    {
        Window owner = getOwner();
        // Showing an already visible dialog does nothing extra. An owner that is already disabled,
        // for example by another dialog, is left for that dialog to enable.
        if (visible && !isVisible())
        {
            setLocationRelativeTo(owner);
            if (owner != null && owner.isEnabled())
            {
                owner.setEnabled(false);
                m_OwnerDisabled = true;
            }
        }
        else if (!visible && m_OwnerDisabled)
        {
            // The owner is enabled before the dialog hides, so the focus can go back to it.
            owner.setEnabled(true);
            m_OwnerDisabled = false;
        }
        super.setVisible(visible);
    }

    /** Hides and disposes the dialog and enables its owner again. */
    public void closeWindow()
    {
        setVisible(false);
        // dispose() after hiding is what sends windowClosed to the listeners.
        dispose();
    }
}
