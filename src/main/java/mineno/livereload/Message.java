/*
 * Holds one LiveReload protocol message as a bean that MessageUtils reads from JSON. command names
 * the message kind; protocols and serverName fill the hello reply, and path names what a reload
 * targets.
 */
package mineno.livereload;

import java.util.List;

/**
 * A LiveReload protocol message; Jackson writes each property under its own name.
 */
public class Message
{
    protected String command;
    /**
     * Protocol URLs in a hello reply; the test expects one entry.
     */
    protected List<String> protocols;
    protected String serverName;
    /**
     * Target of a reload message; the tests read "/" in one.
     */
    protected String path;

    public String getCommand()
    {
        return command;
    }

    public void setCommand(final String command)
    {
        this.command = command;
    }

    public List<String> getProtocols()
    {
        return protocols;
    }

    public void setProtocols(final List<String> protocols)
    {
        this.protocols = protocols;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(final String serverName)
    {
        this.serverName = serverName;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(final String path)
    {
        this.path = path;
    }
}
