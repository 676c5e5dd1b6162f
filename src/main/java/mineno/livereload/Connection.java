/*
 * Callbacks a client connection receives, plus the raw string send used by ConnectionManager
 * broadcasts.
 */
package mineno.livereload;

import java.io.IOException;

public interface Connection
{
    void onConnect(final ConnectionManager manager) throws IOException;
    void onText(String message) throws IOException;
    void onClose() throws IOException;
    void send(String message) throws IOException;
}
