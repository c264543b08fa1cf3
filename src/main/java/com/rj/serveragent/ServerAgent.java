package com.rj.serveragent;

import com.brirevex.ConfigLoader;
import com.brirevex.ExceptionFormatter;
import com.rj.common.logger.LogUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Base of the daemons and agents: loads the config and the logger, then runs a poll loop that
 * calls processIncoming until a Stop control message arrives.
 * Config: LoggerName (names the logger and its section), Verbose, PollInterval (milliseconds
 * between polls, default 100) and ControlPort (TCP port for control messages, one per line;
 * no listener without it). The message &lt;Stop/&gt; ends the loop.
 */
public abstract class ServerAgent
{
    public Document config = null;
    public Logger logger = Logger.getLogger(getClass().getName());
    Integer pollInterval = 100;
    ServerSocket controlSocket = null;
    volatile Boolean running = true;
    // Messages read by the control thread, handed to onMessage by the loop's own thread.
    final ConcurrentLinkedQueue<Map.Entry<ReturnPoint, String>> messages = new ConcurrentLinkedQueue<>();

    public void loadConfig(String configFile)
    {
        config = ConfigLoader.load(configFile);
        String logName = config.getValue("LoggerName");
        XmlElement loggerSection = config.getElements(logName).get(0);
        new LogUtil(loggerSection.toDocument(config));
        logger = Logger.getLogger(logName);
        LogUtil.setLevel(logger, config.getValue("Verbose", "FINEST"));
    }

    public void prepare() throws IOException
    {
        initialize();
    }

    public abstract void initialize() throws IOException;

    public abstract void processIncoming() throws IOException;

    public abstract void shutdown() throws Exception;

    public abstract void onMessage(ReturnPoint retPoint, String message);

    public void initializeServer() throws IOException
    {
        pollInterval = config.getInteger("PollInterval", 100);
        Integer controlPort = config.getInteger("ControlPort");
        if(controlPort == null)
            return;
        controlSocket = new ServerSocket(controlPort);
        Thread listener = new Thread(this::readControlMessages, "ControlPort " + controlPort);
        listener.setDaemon(true);
        listener.start();
    }

    // Serves one control connection at a time until the control socket is closed.
    void readControlMessages()
    {
        try
        {
            while(true)
            {
                try(Socket socket = controlSocket.accept())
                {
                    ReturnPoint retPoint = new ReturnPoint(socket);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line;
                    while((line = reader.readLine()) != null)
                        messages.add(new AbstractMap.SimpleEntry<>(retPoint, line));
                }
            }
        }
        catch(IOException e)
        {
            if(!controlSocket.isClosed())
                ExceptionFormatter.logException(e, logger);
        }
    }

    public void runLoop() throws Exception
    {
        try
        {
            while(running)
            {
                Map.Entry<ReturnPoint, String> message;
                while((message = messages.poll()) != null)
                {
                    // A message that cannot be read is logged; the loop goes on.
                    try
                    {
                        onMessage(message.getKey(), message.getValue());
                    }
                    catch(RuntimeException e)
                    {
                        ExceptionFormatter.logException(e, logger);
                    }
                }
                processIncoming();
                Thread.sleep(pollInterval);
            }
        }
        finally
        {
            if(controlSocket != null)
                controlSocket.close();
            shutdown();
        }
    }

    /** Control messages every agent understands: &lt;Stop/&gt; ends runLoop. */
    public void handleDocument(ReturnPoint retPoint, Document doc)
    {
        if(doc.getName().equalsIgnoreCase("Stop"))
        {
            running = false;
            retPoint.send("OK");
        }
        else
        {
            retPoint.send("Unknown command:" + doc.getName());
        }
    }
}
