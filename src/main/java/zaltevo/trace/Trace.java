package zaltevo.trace;

import java.util.StringTokenizer;

/**
 * Diagnostic output by category. The categories that print are named in the system property
 * zaltevo.trace, e.g. -Dzaltevo.trace=43,79, or all of them with -Dzaltevo.trace=all; the output
 * goes to standard error.
 */
public class Trace
{
    /** Whether the category is switched on. */
    public static boolean isTracing(int category)
    {
        // The property is read on every call, so a change at run time takes effect at once. Tokens
        // are split on commas and spaces. "all" matches in any case, but a number must match
        // exactly, so "043" does not turn on 43.
        StringTokenizer tokens = new StringTokenizer(System.getProperty("zaltevo.trace", ""), ", ");
        String wanted = String.valueOf(category);
        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();
            if (token.equalsIgnoreCase("all") || token.equals(wanted))
                return true;
        }
        return false;
    }

    public static void println(int category, String message)
    {
        if (isTracing(category))
            System.err.println(message);
    }

    public static void printf(int category, String format, Object... args)
    {
        if (isTracing(category))
            System.err.printf(format, args);
    }

    public static void printStackTrace(int category, Throwable t)
    {
        if (isTracing(category))
            t.printStackTrace(System.err);
    }
}
