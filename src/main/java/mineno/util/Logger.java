/*
 * Wraps a java.util.logging logger named after a class, mapping trace, debug and info to FINEST,
 * FINE and INFO.
 */
package mineno.util;

import java.util.logging.Level;

/**
 * Logs through java.util.logging; patterns take {0}, {1}, ... placeholders.
 */
public class Logger
{
    protected final java.util.logging.Logger logger;

    /**
     * Protected, so instances come from getLogger, which builds a new wrapper on each call.
     */
    protected Logger(final Class<?> type)
    {
        logger = java.util.logging.Logger.getLogger(type.getName());
    }

    public static Logger getLogger(final Class<?> type)
    {
        return new Logger(type);
    }

    public void trace(final String pattern, final Object... values)
    {
        // The values go through as the parameter array that fills the pattern's placeholders.
        logger.log(Level.FINEST, pattern, values);
    }

    public void debug(final String pattern, final Object... values)
    {
        logger.log(Level.FINE, pattern, values);
    }

    public void info(final String pattern, final Object... values)
    {
        logger.log(Level.INFO, pattern, values);
    }
}
