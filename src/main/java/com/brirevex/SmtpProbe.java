package com.brirevex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes the SMTP port (25) of one host in its own thread: reads the greeting, then asks whether
 * the host takes mail for email (HELO, MAIL FROM, RCPT TO) and measures how long that took.
 */
public class SmtpProbe extends Thread {

    public String host;
    String email;
    int timeoutMs;
    /** Time of the whole exchange in ms; set only when the host accepted the recipient. */
    public Long elapsedMs = null;

    public SmtpProbe(String host, String email, int timeoutMs) {
        this.host = host;
        this.email = email;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 25), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            if (!reply(in).startsWith("220"))
                return;
            out.print("HELO " + InetAddress.getLocalHost().getHostName() + "\r\n");
            out.flush();
            if (!reply(in).startsWith("250"))
                return;
            out.print("MAIL FROM:<>\r\n");
            out.flush();
            if (!reply(in).startsWith("250"))
                return;
            out.print("RCPT TO:<" + email + ">\r\n");
            out.flush();
            String rcpt = reply(in);
            out.print("QUIT\r\n");
            out.flush();
            if (rcpt.startsWith("250") || rcpt.startsWith("251"))
                elapsedMs = System.currentTimeMillis() - start;
        } catch (Exception e) {
            // An unreachable or silent host is simply not a result.
        }
    }

    // The last line of a possibly multi-line reply ("250-..." lines come before "250 ...").
    private static String reply(BufferedReader in) throws java.io.IOException {
        String line = in.readLine();
        while (line != null && line.length() > 3 && line.charAt(3) == '-')
            line = in.readLine();
        return line == null ? "" : line;
    }
}
