package zaltevo.v0916api13.shared;

import javax.swing.JTextArea;

/**
 * Read-only, word-wrapped text that never takes the keyboard focus.
 */
public class TextAreaNoFocus extends JTextArea
{
    public TextAreaNoFocus()
    {
        this(null);
    }

    public TextAreaNoFocus(String text)
    {
        super(text);
        setEditable(false);
        // The area takes no keyboard focus, so Tab passes over it and a click does not take the
        // focus away from another field.
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}
