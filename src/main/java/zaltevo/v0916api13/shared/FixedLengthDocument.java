package zaltevo.v0916api13.shared;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that holds at most a fixed number of characters; text past that is refused.
 */
public class FixedLengthDocument extends PlainDocument
{
    private int m_MaxLength;

    public FixedLengthDocument(int max)
    {
        m_MaxLength = max;
    }

    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
    {
        // For example, with a limit of 10 and 8 characters held, pasting "abcd" inserts "ab".
        int room = m_MaxLength - getLength();
        // On a full document the insertion is dropped without any error.
        if (room <= 0)
            return;
        if (text.length() > room)
            text = text.substring(0, room);
        super.insertString(offset, text, attributes);
    }
}
