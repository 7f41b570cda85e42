package zaltevo.dmv;

import java.util.EventListener;

/**
 * Told of each DMVLogEvent the AlertManager fires.
 */
public interface DMVLogListener extends EventListener
{
	/**
	 * Called synchronously on the thread that fired the event, which need not be the event thread.
	 */
	void logEventOccurred(DMVLogEvent event);
}
