package zaltevo.dmv.util;

import zaltevo.dmv.SalsaResource;
import zaltevo.dmv.internal.SADeviceNode;
import zaltevo.trace.Trace;
import zaltevo.v0916api13.shared.MessageBox;

import java.awt.Window;
import java.text.MessageFormat;

import javax.help.HelpBroker;

/**
 * Shows a failed operation in an error box titled with the operation: the message, then the
 * exception, and in the long form the storage array and a Help button.
 */
public class ExceptionHandler
{
    public static void showDialog(Window owner, Exception e, String message, String operation)
    {
        // The trace goes out under category 79 before the box is shown.
        Trace.printStackTrace(79, e);
        // The box blocks only its owner, so this returns before the user answers.
        MessageBox box = new MessageBox(owner, operation, message + "\n\n" + details(e), MessageBox.ICON_ERROR, MessageBox.BUTTONS_OK, MessageBox.DEFAULT_FIRST);
        box.setVisible(true);
    }

    public static void showDialog(Window owner, Exception e, String message, String operation,
        String helpTopic, HelpBroker broker, SADeviceNode array)
    {
        Trace.printStackTrace(79, e);
        // The array must not be null, because its name goes into the text.
        String text = message + "\n\n" + details(e) + "\n"
            + MessageFormat.format(SalsaResource.getString("EXCEPTION_STORAGE_ARRAY"), new Object[] {array.getName()});
        MessageBox box = new MessageBox(owner, operation, text, MessageBox.ICON_ERROR, MessageBox.BUTTONS_OK_HELP, MessageBox.DEFAULT_FIRST);
        // With a null broker the Help button is still shown, but it does nothing.
        box.setHelpID(broker, helpTopic);
        box.setVisible(true);
    }

    private static String details(Exception e)
    {
        return MessageFormat.format(SalsaResource.getString("EXCEPTION_DETAILS"), new Object[] {e.toString()});
    }
}
