package com.rj.serveragent;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * The reply channel of a control message: the control connection the message came in on.
 */
public class ReturnPoint
{
    Socket socket = null;
    PrintWriter writer = null;

    public ReturnPoint(Socket socket) throws IOException
    {
        this.socket = socket;
        writer = new PrintWriter(socket.getOutputStream(), true);
    }

    // Sends one reply line to the sender of the message.
    public void send(String reply)
    {
        writer.println(reply);
    }

    public String getRemoteAddress()
    {
        return socket.getInetAddress().getHostAddress();
    }
}
