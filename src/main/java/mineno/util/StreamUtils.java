package mineno.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{
    public static byte[] getBytes(final InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    /**
     * Closes without throwing; null is ignored.
     */
    public static void tryClose(final Closeable closeable)
    {
        if (null == closeable) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing more can be done
        }
    }
}
