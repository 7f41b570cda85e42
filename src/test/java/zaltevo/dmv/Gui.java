package zaltevo.dmv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's Swing windows from a test: finds windows and components, presses buttons and
 * waits for the event thread.
 */
final class Gui
{
    /**
     * The limit for each waitFor call, shared by every wait in the tests.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    private Gui()
    {
    }

    static String titleOf(Window window)
    {
        if (window instanceof Dialog)
            return ((Dialog)window).getTitle();
        if (window instanceof Frame)
            return ((Frame)window).getTitle();
        return null;
    }

    /** Waits for a showing window with this title and returns it. */
    static Window waitForWindow(final String title) throws Exception
    {
        return waitForWindow(title, "");
    }

    /** Waits for a showing window with this title whose text holds the fragment. */
    static Window waitForWindow(final String title, final String fragment) throws Exception
    {
        return waitFor(new Callable<Window>()
        {
            public Window call()
            {
                Window[] windows = Window.getWindows();
                // Among several matching windows, the one that comes last in the array is
                // returned.
                for (int i = windows.length - 1; i >= 0; i--)
                {
                    if (windows[i].isShowing() && title.equals(titleOf(windows[i]))
                        && textOf(windows[i]).contains(fragment))
                        return windows[i];
                }
                return null;
            }
        });
    }

    /** Waits until the window is no longer showing. */
    static void waitClosed(final Window window) throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return window.isShowing() ? null : Boolean.TRUE;
            }
        });
    }

    /** Polls the condition until it gives a value other than null, failing after the timeout. */
    static <T> T waitFor(Callable<T> condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end)
        {
            // Events queued by the test's last action are handled before each check.
            flush();
            T value = condition.call();
            // Null means the condition does not hold yet, so a condition cannot give null as its
            // result.
            if (value != null)
                return value;
            // Polls every 50 ms until the deadline.
            Thread.sleep(50);
        }
        // On timeout the error lists the showing windows and their text, to show which dialog was
        // in the way.
        StringBuffer showing = new StringBuffer("timed out waiting; showing:");
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
        {
            if (windows[i].isShowing())
                showing.append("\n[" + titleOf(windows[i]) + "] " + textOf(windows[i]));
        }
        throw new AssertionError(showing.toString());
    }

    /** Lets the event thread handle all that is queued. */
    static void flush() throws Exception
    {
        // invokeAndWait returns only after everything queued before the empty task has run; it
        // throws an Error if called from the event thread.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    static void onEdt(Runnable r) throws Exception
    {
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (InvocationTargetException e)
        {
            // An Exception cause is rethrown as itself; any other cause, such as an
            // AssertionError, stays wrapped.
            throw (Exception)(e.getCause() instanceof Exception ? e.getCause() : e);
        }
    }

    /** The index'th component of the type in the container, depth first. */
    static <T extends Component> T find(Container root, Class<T> type, int index)
    {
        // A one-element array shares the count of matches left across all levels of the recursion.
        int[] left = new int[] {index};
        T found = search(root, type, left);
        if (found == null)
            throw new AssertionError("no " + type.getSimpleName() + " #" + index);
        return found;
    }

    private static <T extends Component> T search(Container root, Class<T> type, int[] left)
    {
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            // The post-decrement makes index 0 return the first match; a matching container is
            // counted before its children.
            if (type.isInstance(children[i]) && left[0]-- == 0)
                return type.cast(children[i]);
            if (children[i] instanceof Container)
            {
                T found = search((Container)children[i], type, left);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The button with this text in the container. */
    static AbstractButton button(Container root, String text)
    {
        // The loop ends either on a match or when find throws AssertionError after the last
        // button.
        for (int i = 0; ; i++)
        {
            AbstractButton b = find(root, AbstractButton.class, i);
            if (text.equals(b.getText()))
                return b;
        }
    }

    /** All text of the labels and text components in the container. */
    static String textOf(Container root)
    {
        StringBuffer text = new StringBuffer();
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            // Labels and text components are also Containers; the else-if keeps their children out
            // of the text.
            if (children[i] instanceof JLabel)
                text.append(((JLabel)children[i]).getText()).append('\n');
            else if (children[i] instanceof JTextComponent)
                text.append(((JTextComponent)children[i]).getText()).append('\n');
            else if (children[i] instanceof Container)
                text.append(textOf((Container)children[i]));
        }
        return text.toString();
    }

    /** Types the text into the field as a user does: the field's key listeners see the last key. */
    static void type(final JTextComponent field, final String text, final int lastKey) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                // Listeners get only keyReleased, not keyPressed or keyTyped.
                field.setText(text);
                // Straight to the listeners: a dispatched key event would go to the focus owner.
                KeyEvent key = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    lastKey, KeyEvent.CHAR_UNDEFINED);
                KeyListener[] listeners = field.getKeyListeners();
                for (int i = 0; i < listeners.length; i++)
                    listeners[i].keyReleased(key);
            }
        });
        flush();
    }

    static void click(final AbstractButton button) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                // doClick(0) presses the button with no pause.
                button.doClick(0);
            }
        });
        // Events that the click's action queued are handled before the method returns.
        flush();
    }

    static void setText(final JTextComponent field, final String text) throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                field.setText(text);
            }
        });
    }

    /** Presses the dialog's button of this key and waits for the dialog to close. */
    static void close(Window dialog, String buttonKey) throws Exception
    {
        click(button(dialog, SalsaResource.getString(buttonKey)));
        waitClosed(dialog);
    }

    static void closeAll() throws Exception
    {
        onEdt(new Runnable()
        {
            public void run()
            {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++)
                    windows[i].dispose();
            }
        });
    }

    /** Presses the button with this text in the window with this title. */
    static void answer(String title, String buttonText) throws Exception
    {
        answer(title, "", buttonText);
    }

    /** Presses the button in the window with this title whose text holds the fragment. */
    static void answer(String title, String fragment, String buttonText) throws Exception
    {
        Window w = waitForWindow(title, fragment);
        click(button(w, buttonText));
        waitClosed(w);
    }
}
