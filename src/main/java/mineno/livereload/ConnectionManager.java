/*
 * Keeps the set of live connections and fans a string message out to each of them.
 */
package mineno.livereload;

import java.io.IOException;
import java.util.HashSet;

public class ConnectionManager
{
    protected final HashSet<Connection> handlers;

    public ConnectionManager()
    {
        handlers = new HashSet<Connection>();
    }

    public void add(Connection handler)
    {
        handlers.add(handler);
    }

    public void remove(Connection handler)
    {
        handlers.remove(handler);
    }

    public void broadcast(String message) throws IOException
    {
        // If one send throws, the remaining connections are skipped.
        for (Connection handler : handlers) {
            handler.send(message);
        }
    }
}
