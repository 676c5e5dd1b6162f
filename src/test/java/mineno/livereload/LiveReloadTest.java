/*
 * Exercises LiveReload and AbstractConnection without a network, using a Browser that records each
 * text it is sent. The tests cover which paths get the injected script, the client script's
 * protocol URL, the hello handshake and its failure on bad JSON, keep-alive timing, and reload
 * fan-out to registered connections only. They also check that MessageUtils reads string fields
 * only.
 */
package mineno.livereload;

import static org.junit.Assert.*;

import mineno.livereload.util.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveReloadTest
{
    /** Stands for a browser: keeps what it was sent. */
    static class Browser extends AbstractConnection
    {
        final List<String> sent = new ArrayList<String>();

        @Override
        public void send(String message)
        {
            sent.add(message);
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty manager.
     */
    final ConnectionManager manager = new ConnectionManager();
    final LiveReload liveReload = new LiveReload(manager);

    @Test
    public void injectsIntoHtmlPagesOnly()
    {
        assertTrue(liveReload.mustInject("/docs/index.html"));
        assertTrue(liveReload.mustInject("/page.htm"));
        assertFalse(liveReload.mustInject("/style.css"));
        // The extension match is case-sensitive.
        assertFalse(liveReload.mustInject("/INDEX.HTML"));
        // Only the extension of the last path segment counts, so ".html" inside a directory name
        // does not.
        assertFalse(liveReload.mustInject("/v1.html/page"));
        assertTrue(new String(liveReload.getInjectionCode()).contains("/livereload.js"));
    }

    @Test
    public void servesClientScript() throws IOException
    {
        String script = new String(liveReload.getLiveReloadScript());
        assertTrue(script.contains("http://livereload.com/protocols/official-7"));
    }

    @Test
    public void answersHelloOnly() throws IOException
    {
        Browser browser = new Browser();
        browser.onConnect(manager);
        assertTrue(manager.handlers.contains(browser));
        browser.onText("{\"command\":\"hello\"}");
        browser.onText("{\"command\":\"info\"}");
        // The info message gets no reply; only hello is answered.
        assertEquals(1, browser.sent.size());
        Message reply = MessageUtils.read(browser.sent.get(0));
        assertEquals("hello", reply.getCommand());
        assertEquals(List.of("http://livereload.com/protocols/official-7"), reply.getProtocols());
        assertEquals("mineno-pic", reply.getServerName());
        try {
            // Malformed JSON makes onText throw IOException to its caller.
            browser.onText("not json");
            fail();
        } catch (IOException e) {
            // expected
        }
        browser.onClose();
        assertFalse(manager.handlers.contains(browser));
    }

    @Test
    public void keepsAliveOnlyWhenIdle()
    {
        Browser browser = new Browser();
        browser.run();
        assertTrue(browser.sent.isEmpty());
        // A fresh connection sends nothing. Moving last back by the timeout minus the check period
        // makes the next run treat it as idle, so it sends one keep-alive.
        browser.last -= AbstractConnection.WEBSOKET_TIMEOUT - AbstractConnection.CHECK_PERIOD;
        browser.run();
        assertEquals(1, browser.sent.size());
    }

    @Test
    public void reloadsConnectedBrowsers() throws IOException
    {
        Browser open = new Browser();
        Browser closed = new Browser();
        open.onConnect(manager);
        closed.onConnect(manager);
        // Closing removes the connection from the manager, so the reload below skips it.
        closed.onClose();
        liveReload.load("/index.html");
        assertTrue(liveReload.isLoaded("/index.html"));
        assertFalse(liveReload.isLoaded("/other.html"));
        liveReload.reload();
        assertEquals(1, open.sent.size());
        assertEquals("reload", MessageUtils.readValueFrom(open.sent.get(0), "command"));
        assertEquals("/", MessageUtils.readValueFrom(open.sent.get(0), "path"));
        assertTrue(closed.sent.isEmpty());
        // reload clears the set of loaded paths.
        assertFalse(liveReload.isLoaded("/index.html"));
        open.onClose();
    }

    @Test
    public void readsOnlyStringFields() throws IOException
    {
        String json = "{\"command\":\"hello\",\"port\":35729}";
        assertEquals("hello", MessageUtils.readValueFrom(json, "command"));
        assertNull(MessageUtils.readValueFrom(json, "path"));
        // A numeric field reads as null, like an absent one.
        assertNull(MessageUtils.readValueFrom(json, "port"));
    }
}
