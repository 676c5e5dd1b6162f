/*
 * Injects a small loader script into HTML responses, serves the livereload.js resource, and tracks
 * which keys have been loaded since the last reload. reload clears that set and broadcasts a
 * reload command for path "/" to every connection registered with the shared ConnectionManager.
 */
package mineno.livereload;

import mineno.livereload.util.MessageUtils;
import mineno.util.FilenameUtils;
import mineno.util.Logger;
import mineno.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

public class LiveReload
{
    protected static final HashSet<String> INJECTION_TARGET_EXTENSIONS =
        new HashSet<String>(Arrays.asList("html", "htm"));

    /**
     * The loader runs once per page through the window.livereload flag and writes a script tag for
     * /livereload.js on the page's own host and port, leaving the port out when there is none.
     */
    protected static final String INJECTION_CODE =
        "<script>\n" +
            "if ( ! window.livereload ) {\n" +
                "livereload = true;\n" +
                "var port = ( location.port || location.host.split( ':' )[1] );\n" +
                "var portStr = ( !port || port.length == 0 ) ?'':( ':' + port );\n" +
                "var code = '<script src=\"http://'\n" +
                    " + ( location.host || 'localhost' ).split( ':' )[0]\n" +
                    " + portStr  + '/livereload.js\"><\\/script>';\n" +
                "document.write( code );\n" +
            "}\n" +
        "</script>";

    /**
     * Encoded with the platform default charset.
     */
    protected static final byte[] INJECTION_CODE_AS_BYTES = INJECTION_CODE.getBytes();

    /**
     * Loaded lazily and shared by all instances; volatile makes the double-checked locking in
     * getLiveReloadScript publish the fully read array.
     */
    protected static volatile byte[] javascript;

    protected final Logger logger;
    protected final HashSet<String> loaded;
    protected final ConnectionManager webSocketManager;

    public LiveReload(final ConnectionManager webSocketManager)
    {
        logger = Logger.getLogger(getClass());
        loaded = new HashSet<String>();
        this.webSocketManager = webSocketManager;
    }

    public boolean mustInject(final String path)
    {
        // Matching is case-sensitive against whatever extension FilenameUtils returns, so only
        // exactly html or htm qualify.
        return INJECTION_TARGET_EXTENSIONS.contains(FilenameUtils.getExtension(path));
    }

    public byte[] getInjectionCode()
    {
        return INJECTION_CODE_AS_BYTES;
    }

    public String getInjectionCodeAsString()
    {
        return INJECTION_CODE;
    }

    public byte[] getLiveReloadScript() throws IOException
    {
        if (null == javascript) {
            synchronized (LiveReload.class) {
                if (null == javascript) {
                    // For this package this gives "mineno/livereload/livereload.js".
                    String path = LiveReload.class.getPackage().getName().replace('.', '/')
                        + "/livereload.js";
                    InputStream in = LiveReload.class.getClassLoader().getResourceAsStream(path);
                    try {
                        javascript = StreamUtils.getBytes(in);
                    } finally {
                        StreamUtils.tryClose(in);
                    }
                }
            }
        }
        return javascript;
    }

    public void load(String key)
    {
        // Keys stay in loaded until reload clears them; repeated load calls keep one entry.
        loaded.add(key);
    }

    public boolean isLoaded(String file)
    {
        logger.trace("File: {0}", file);
        boolean bLoaded = loaded.contains(file);
        if (!bLoaded) {
            logger.debug("Loaded: {0}", loaded);
        }
        logger.info("{0} is loaded: {1}", file, bLoaded);
        return bLoaded;
    }

    public void reload() throws IOException
    {
        // Cleared before broadcasting so every file counts as not loaded afterwards; a send
        // failure during the broadcast propagates as IOException.
        loaded.clear();
        Message msg = new Message();
        msg.setCommand("reload");
        msg.setPath("/");
        webSocketManager.broadcast(MessageUtils.write(msg));
    }
}
