package zaltevo.shared;

import zaltevo.trace.Trace;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A menu handler whose commands are the names of its public no-argument methods; it also keeps
 * the task it is running.
 */
public abstract class AbstractActionMenuHandler
{
    /**
     * The value is -1 until setCurrentTask is first called.
     */
    private int m_CurrentTask = -1;
    private String m_CurrentTaskDescription;

    /**
     * @return an action with the given text (and the command as its action command) that calls
     *         this handler's public no-argument method named by the command
     */
    public Action createAction(final String command, String text)
    {
        Action action = new AbstractAction(text)
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // getMethod finds only public methods, inherited ones included. A command with
                    // no such method is only traced under category 79, and the menu item then does
                    // nothing.
                    AbstractActionMenuHandler.this.getClass().getMethod(command).invoke(AbstractActionMenuHandler.this);
                }
                catch (InvocationTargetException ex)
                {
                    // The command's own exception goes on to the event thread, as from a plain
                    // action listener; the commands declare no checked exceptions.
                    if (ex.getCause() instanceof Error)
                        throw (Error)ex.getCause();
                    throw (RuntimeException)ex.getCause();
                }
                catch (Exception ex)
                {
                    Trace.println(79, "Menu command " + command + " failed:");
                    Trace.printStackTrace(79, ex);
                }
            }
        };
        // The command is also set as the action command, so listeners can tell the actions apart
        // by it.
        action.putValue(Action.ACTION_COMMAND_KEY, command);
        return action;
    }

    public int getCurrentTask()
    {
        return m_CurrentTask;
    }

    public void setCurrentTask(int task)
    {
        m_CurrentTask = task;
    }

    public void setCurrentTaskDescription(String description)
    {
        m_CurrentTaskDescription = description;
    }
}
