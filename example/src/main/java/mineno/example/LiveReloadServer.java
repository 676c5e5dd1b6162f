/*
 * Runs a Jetty server that serves the files of one folder, hands out the LiveReload client script
 * and accepts browser WebSockets at /livereload. Each served file is recorded with load, and if
 * HTML it gets the injection code appended. A watch loop on the folder calls reload when a created
 * or modified file's path was loaded. One static LiveReload and ConnectionManager are shared by
 * Jetty's threads and the watch loop, so every call into them goes through locked.
 */
package mineno.example;

import mineno.livereload.AbstractConnection;
import mineno.livereload.ConnectionManager;
import mineno.livereload.LiveReload;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Serves FOLDER with LiveReload on one port (8080 by default): arguments FOLDER [PORT].
 */
public class LiveReloadServer
{
    /**
     * Shared by all Browser connections, the HTTP handler and the watch loop.
     */
    protected static final ConnectionManager manager = new ConnectionManager();
    protected static final LiveReload liveReload = new LiveReload(manager);

    /**
     * Lets locked take lambdas that throw IOException.
     */
    interface Call
    {
        void run() throws IOException;
    }

    /**
     * The library's sets are not synchronized, so every call into it holds one lock.
     */
    protected static void locked(final Call call)
    {
        // Locks on the shared LiveReload instance. Exceptions are printed and swallowed, so a
        // failing call neither breaks the Jetty callback nor ends the watch loop.
        synchronized (liveReload) {
            try {
                call.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One per browser WebSocket.
     */
    public static class Browser extends AbstractConnection implements WebSocketListener
    {
        /**
         * Set in onWebSocketConnect, so send needs the connect callback to have run first.
         */
        protected Session session;

        @Override
        public void send(String message) throws IOException
        {
            session.getRemote().sendString(message);
        }

        @Override
        public void onWebSocketConnect(Session session)
        {
            this.session = session;
            // Registers this connection with the shared manager so later reloads reach it.
            locked(() -> onConnect(LiveReloadServer.manager));
        }

        @Override
        public void onWebSocketText(String message)
        {
            locked(() -> onText(message));
        }

        @Override
        public void onWebSocketClose(int status, String reason)
        {
            // Removes this connection from the manager, as the test checks through
            // manager.handlers.
            locked(() -> onClose());
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int length)
        {
        }

        @Override
        public void onWebSocketError(Throwable cause)
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        Path folder = Paths.get(args[0]);
        // The second argument, if given, is parsed as the port; a non-number makes parseInt throw
        // before the server starts.
        Server server = new Server((args.length > 1) ? Integer.parseInt(args[1]) : 8080);
        WebSocketHandler webSocket = new WebSocketHandler()
        {
            @Override
            public void configure(WebSocketServletFactory factory)
            {
                // A null result creates no WebSocket, so only upgrades on /livereload get a
                // Browser.
                factory.setCreator((req, res) ->
                    "/livereload".equals(req.getRequestURI().getPath()) ? new Browser() : null);
            }
        };
        // Plain HTTP requests that are not WebSocket upgrades reach this inner handler.
        webSocket.setHandler(new AbstractHandler()
        {
            @Override
            public void handle(String target, Request base, HttpServletRequest req,
                HttpServletResponse res) throws IOException
            {
                base.setHandled(true);
                OutputStream out = res.getOutputStream();
                if ("/livereload.js".equals(target)) {
                    res.setContentType("text/javascript");
                    out.write(liveReload.getLiveReloadScript());
                    return;
                }
                // "/" maps to "/index.html", and the leading slash is stripped before resolving.
                // For example, "/css/a.css" becomes folder/css/a.css.
                String path = "/".equals(target) ? "/index.html" : target;
                Path file = folder.resolve(path.substring(1));
                if (!Files.isRegularFile(file)) {
                    res.sendError(404);
                    return;
                }
                // The content type comes from the extension of the request path, not from the file
                // contents.
                res.setContentType(MimeTypes.getDefaultMimeByExtension(path));
                out.write(Files.readAllBytes(file));
                // The script tag goes after the whole file, and only for paths mustInject accepts
                // (lowercase .html or .htm).
                if (liveReload.mustInject(path)) {
                    out.write(liveReload.getInjectionCode());
                }
                // Records the path so a later change to that file triggers a reload.
                locked(() -> liveReload.load(path));
            }
        });
        server.setHandler(webSocket);
        server.start();

        WatchService watcher = FileSystems.getDefault().newWatchService();
        // Only the folder itself is registered, for creation and modification events.
        folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY);
        while (true) {
            WatchKey key = watcher.take();
            for (WatchEvent<?> event : key.pollEvents()) {
                // The event context is the file name relative to the folder, so a leading slash
                // puts it in the same form as served paths. A change to index.html gives
                // "/index.html", which matches a request for "/".
                String path = "/" + event.context();
                locked(() -> {
                    // reload clears the loaded set, as the test shows, so further changes reload
                    // again only after a page is served again.
                    if (liveReload.isLoaded(path)) {
                        liveReload.reload();
                    }
                });
            }
            // Without reset the key stays signalled-off and take never returns events for the
            // folder again.
            key.reset();
        }
    }
}
