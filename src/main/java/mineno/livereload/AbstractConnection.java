/*
 * Base connection that answers the client's hello handshake and keeps an idle link alive.
 * onConnect registers the instance with a ConnectionManager and schedules the instance itself on
 * its own Timer every CHECK_PERIOD. Each send or received text refreshes last, and run sends an
 * empty Message only after enough idle time. onClose unregisters the connection and cancels the
 * timer, so onConnect must have run first.
 */
package mineno.livereload;

import mineno.livereload.util.MessageUtils;
import mineno.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractConnection extends TimerTask implements Connection
{
    protected static final long WEBSOKET_TIMEOUT = 300000;
    protected static final long CHECK_PERIOD = 60000;

    protected final Logger logger;

    protected ConnectionManager manager;
    protected Timer timer;
    protected long last;

    public AbstractConnection()
    {
        logger = Logger.getLogger(getClass());
        last = System.currentTimeMillis();
    }

    @Override
    public void onConnect(ConnectionManager manager) throws IOException
    {
        this.manager = manager;
        this.manager.add(this);
        timer = new Timer();
        // A TimerTask can be scheduled only once, so calling onConnect twice on one instance
        // throws IllegalStateException.
        timer.schedule(this, 0, CHECK_PERIOD);
    }
    
    public void send(Message message) throws IOException
    {
        last = System.currentTimeMillis();
        send(MessageUtils.write(message));
    }

    @Override
    public void onText(String message) throws IOException
    {
        last = System.currentTimeMillis();

        String command = MessageUtils.readValueFrom(message, "command");
        logger.debug("Command: {0}", command);
        // Any command other than hello is only logged; malformed JSON makes readValueFrom throw.
        if ("hello".equals(command)) {
            Message res = new Message();
            res.setCommand("hello");
            res.setProtocols(Arrays.asList("http://livereload.com/protocols/official-7"));
            res.setServerName("mineno-pic");
            send(res);
        }
    }

    @Override
    public void onClose() throws IOException
    {
        manager.remove(this);
        timer.cancel();
    }

    @Override
    public void run()
    {
        // Send a keep-alive message unless the connection was active recently enough
        if (System.currentTimeMillis() + CHECK_PERIOD < last + WEBSOKET_TIMEOUT) {
            return;
        }
        // Sends once idle for at least 240000 ms: with last at 0, a check at 240000 gives 300000,
        // which is not below 300000, so the keep-alive goes out and send resets last.
        try {
            send(new Message());
        } catch (IOException e) {
            // Unable to send the message
        }
    }
}
