/*
 * Polls a TCP port until connecting to it stops succeeding or a time limit in seconds passes, and
 * main prints whether the port was still open. Each attempt uses a fresh non-blocking channel and
 * selector and closes both afterwards.
 */
package com.rj.common.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class WaitForSocketStop {
    
    String host = null;
    Integer port = null;
    Integer timeout = null;
    
    /**
     * ctor
     * 
     * @param host
     * @param port
     * @param timeout 
     */
    public WaitForSocketStop(String host, Integer port, Integer timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }
    
    public Boolean waitUntilStopped() throws IOException, InterruptedException {
        Boolean isOpen = true;
        Long start = System.currentTimeMillis();
        while (isOpen) {
            SocketChannel socketChannel = SocketChannel.open();
            Selector socketSelector = Selector.open();
            socketChannel.configureBlocking(false);
            InetAddress inetAddress = InetAddress.getByName(host);
            socketChannel.connect(new InetSocketAddress(inetAddress, port));
            socketChannel.register(socketSelector, SelectionKey.OP_CONNECT, socketChannel);
            // The timeout is converted to milliseconds, and a timeout of 0 lets select wait
            // without limit.
            Integer selectResult = socketSelector.select(timeout * 1000);
            // An attempt counts as closed unless finishConnect succeeds, so a refused connect or a
            // select that times out with no key both end the wait.
            isOpen = false;
            if (selectResult > 0) {
                Set selectedKeys = socketSelector.selectedKeys();
                Iterator it = selectedKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey s = (SelectionKey) it.next();
                    if (s.isConnectable()) {
                        try {
                            isOpen = socketChannel.finishConnect();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            socketChannel.socket().close();
            socketChannel.close();
            socketSelector.close();
            // A port that is still accepting is retried every 10 seconds; once elapsed time
            // reaches the timeout, the method returns true.
            if (isOpen) {
                Long now = System.currentTimeMillis();
                if (now - start >= timeout * 1000) {
                    break;
                }
                Thread.sleep(10000);
            }
        }
        return isOpen;
    }


    /**
     * main
     * 
     * @param args 
     */
    public static void main(String[] args) {
        try {
            if (args.length != 3) {
                System.out.println("usage: WaitForSocketStop host_name port timeout_in_sec");
                return;
            }
            String host = args[0];
            Integer port = Integer.parseInt(args[1]);
            Integer timeout = Integer.parseInt(args[2]);
            // Prints false once the port stopped accepting, and true if it was still open at the
            // deadline.
            Boolean result = new WaitForSocketStop(host, port, timeout).waitUntilStopped();
            System.out.println(result);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

}
