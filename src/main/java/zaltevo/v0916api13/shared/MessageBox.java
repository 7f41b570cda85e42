package zaltevo.v0916api13.shared;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A message with a row of buttons. Pressing a button (other than Help) sets the response and
 * closes the box; closing it by the title bar answers Cancel, or No when the buttons are Yes and No.
 * Callers read getResponse() in a windowClosed listener.
 */
public class MessageBox extends ParentModalDialog
{
    /** Icons. */
    public static final int ICON_WARNING = 2, ICON_INFORMATION = 3, ICON_ERROR = 18;
    /** Button sets. */
    public static final int BUTTONS_OK = 4, BUTTONS_OK_HELP = 5, BUTTONS_YES_NO = 7, BUTTONS_OK_CANCEL = 8,
                            BUTTONS_CANCEL = 20, BUTTONS_OK_CANCEL_HELP = 23;
    /** Default buttons. */
    public static final int DEFAULT_FIRST = 10, DEFAULT_SECOND = 11;
    /** Responses. */
    public static final int RESPONSE_YES = 13, RESPONSE_OK = 14, RESPONSE_NO = 15, RESPONSE_CANCEL = 16;

    /**
     * These are widths in pixels for the message text.
     */
    private static final int MIN_TEXT_WIDTH = 250, MAX_TEXT_WIDTH = 400;

    private int m_Response;
    private JButton m_HelpButton = null;
    private JButton m_DefaultButton = null;

    public MessageBox(Window owner, String title, String message, int icon, int buttons, int defaultButton)
    {
        // An icon value the box does not know gives no icon at all.
        this(owner, title, message, iconFor(icon), buttons, defaultButton);
    }

    public MessageBox(Window owner, String title, String message, Icon icon, int buttons, int defaultButton)
    {
        super(owner);
        setTitle(title);
        setResizable(false);
        // This is the answer when the box is closed by its title bar. Even a box with only OK
        // answers Cancel (16) that way.
        m_Response = (buttons == BUTTONS_YES_NO) ? RESPONSE_NO : RESPONSE_CANCEL;

        JPanel mainPanel = new JPanel(new BorderLayout(15, 15));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        if (icon != null)
        {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(JLabel.TOP);
            mainPanel.add(iconLabel, BorderLayout.WEST);
        }
        mainPanel.add(createText(message, mainPanel), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 0));
        // buttons must be one of the BUTTONS_ values. Any other value adds no buttons, and
        // getComponent(0) below then throws.
        switch (buttons)
        {
            case BUTTONS_OK:
                addButton(buttonPanel, "BUTTON_OK", RESPONSE_OK);
                break;
            case BUTTONS_OK_HELP:
                addButton(buttonPanel, "BUTTON_OK", RESPONSE_OK);
                // A response of 0 means the Help button gets no closing listener; setHelpID
                // attaches its action.
                m_HelpButton = addButton(buttonPanel, "BUTTON_HELP", 0);
                break;
            case BUTTONS_YES_NO:
                addButton(buttonPanel, "BUTTON_YES", RESPONSE_YES);
                addButton(buttonPanel, "BUTTON_NO", RESPONSE_NO);
                break;
            case BUTTONS_OK_CANCEL:
                addButton(buttonPanel, "BUTTON_OK", RESPONSE_OK);
                addButton(buttonPanel, "BUTTON_CANCEL", RESPONSE_CANCEL);
                break;
            case BUTTONS_CANCEL:
                addButton(buttonPanel, "BUTTON_CANCEL", RESPONSE_CANCEL);
                break;
            case BUTTONS_OK_CANCEL_HELP:
                addButton(buttonPanel, "BUTTON_OK", RESPONSE_OK);
                addButton(buttonPanel, "BUTTON_CANCEL", RESPONSE_CANCEL);
                m_HelpButton = addButton(buttonPanel, "BUTTON_HELP", 0);
                break;
        }
        // The second button is the default only when there is one; otherwise the first is.
        int defaultIndex = (defaultButton == DEFAULT_SECOND && buttonPanel.getComponentCount() > 1) ? 1 : 0;
        // With BUTTONS_OK_HELP and DEFAULT_SECOND, Help is the default, so Enter opens help
        // instead of answering.
        m_DefaultButton = (JButton)buttonPanel.getComponent(defaultIndex);
        getRootPane().setDefaultButton(m_DefaultButton);

        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        southPanel.add(buttonPanel);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        pack();

        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                // Focus is asked for only once the window is open, because a request made before
                // it shows has no effect.
                m_DefaultButton.requestFocusInWindow();
            }
        });
    }

    /** The answer: 13 Yes, 14 OK, 15 No, 16 Cancel. */
    public int getResponse()
    {
        return m_Response;
    }

    /** Makes the Help button show this topic. */
    public void setHelpID(HelpBroker broker, String topic)
    {
        if (broker != null && m_HelpButton != null)
            broker.enableHelpOnButton(m_HelpButton, topic, null);
    }

    private static Icon iconFor(int icon)
    {
        switch (icon)
        {
            case ICON_WARNING:
                return UIManager.getIcon("OptionPane.warningIcon");
            case ICON_INFORMATION:
                return UIManager.getIcon("OptionPane.informationIcon");
            case ICON_ERROR:
                return UIManager.getIcon("OptionPane.errorIcon");
            default:
                return null;
        }
    }

    /** The message as wrapped text, as wide as its longest line within the limits. */
    private TextAreaNoFocus createText(String message, JPanel background)
    {
        TextAreaNoFocus text = new TextAreaNoFocus(message);
        text.setBackground(background.getBackground());
        FontMetrics metrics = text.getFontMetrics(text.getFont());
        // The width is the longest line plus 5 pixels, kept between 250 and 400. A 320-pixel line
        // gives 325, a 100-pixel line gives 250, and a 600-pixel line gives 400 and wraps.
        int width = MIN_TEXT_WIDTH;
        // A null message is measured as empty. Empty lines produce no token and are not measured.
        StringTokenizer lines = new StringTokenizer(message == null ? "" : message, "\n");
        while (lines.hasMoreTokens())
            width = Math.max(width, metrics.stringWidth(lines.nextToken()) + 5);
        width = Math.min(width, MAX_TEXT_WIDTH);
        // A wrapped text area reports the height its text needs at its current width.
        text.setSize(width, Short.MAX_VALUE);
        // The preferred height is read after setSize, so it is the height of the text wrapped at
        // the chosen width.
        text.setPreferredSize(new Dimension(width, text.getPreferredSize().height));
        return text;
    }

    /** Adds a button with the text of the key; a press other than Help answers and closes the box. */
    private JButton addButton(JPanel panel, String key, final int response)
    {
        JButton button = new JButton(SharedResource.getString(key));
        if (response != 0)
        {
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The response is set before closing, so windowClosed listeners read the new
                    // value.
                    m_Response = response;
                    // closeWindow() disposes the box, which is what makes windowClosed fire.
                    closeWindow();
                }
            });
        }
        panel.add(button);
        return button;
    }
}
