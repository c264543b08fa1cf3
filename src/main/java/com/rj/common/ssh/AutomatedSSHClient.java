package com.rj.common.ssh;

import com.brirevex.AuthException;
import com.brirevex.StringUtils;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

/**
 * SSH counterpart of AutomatedTelnetClient: logs in, opens an interactive shell and runs commands
 * one by one, each followed by a wait for the prompt.
 */
public class AutomatedSSHClient {

    private JSch jsch = new JSch();
    private Session session;
    private ChannelShell channel;
    private InputStream input;  //From Terminal To This Process.
    private PrintStream output; //From This Process To Terminal.
    private StringBuffer transcript = new StringBuffer();
    String host;
    Integer port;

    public AutomatedSSHClient( String host, Integer port ) {
        this.host = host;
        this.port = port;
    }

    /**
     * Logs in and opens the shell. A null, empty or "Password" authMethod authenticates with the
     * password; any other method with the private key in pemFile. The host key is not checked.
     */
    public void login( String authMethod, String user, String password, String pemFile, Logger logger ) {
        try {
            session = jsch.getSession(user, host, port);
            if (authMethod == null || StringUtils.isBlank(authMethod) || authMethod.compareToIgnoreCase("Password") == 0) {
                session.setPassword(password);
            } else {
                jsch.addIdentity(pemFile);
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();

            channel = (ChannelShell) session.openChannel("shell");
            input = channel.getInputStream();
            output = new PrintStream( channel.getOutputStream() );
            channel.connect();
            if (logger != null) logger.info("SSH:Logged in to " + host + ":" + port + " as " + user);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Waits for the specified text, or a match of the regex, to be read from the
     * remote server. If neither is read before the timeout (seconds without new
     * input) or before the shell ends, and failOnTimeout is set, an
     * AuthException is thrown.
     */
    public void waitFor( String prompt, String regexPrompt, Integer timeoutSeconds, Boolean failOnTimeout ) {
      try {
        StringBuffer buffer = new StringBuffer();
        Integer lastActivity = (int)(System.currentTimeMillis() / 1000);  // Secs
        Boolean timedOut = false;
        Boolean found = false;

        while( !timedOut && !found ) {
            while( input.available() > 0 ) {
                lastActivity = (int)(System.currentTimeMillis() / 1000);
                char ch = (char) input.read();
                System.out.print(ch);
                transcript.append(ch);
                buffer.append(ch);
            }

            if (prompt != null && prompt.length()>0){
              if( buffer.toString().indexOf( prompt ) > -1 ) {
                found = true;
              }
            }
            if (!found && ( regexPrompt != null && regexPrompt.length()>0)  ){
              if( StringUtils.indexOfRegex( buffer.toString(), regexPrompt, 1, true, true)>-1 ) {
                found = true;
              }
            }

            if ( !found ) {
              if ( channel.isClosed() ) {
                break;
              }
              if( (int)(System.currentTimeMillis() / 1000) - lastActivity > timeoutSeconds ) {
                timedOut = true;
              }
              else {
                Thread.sleep(100);
              }
            }
        }

        if (failOnTimeout && !found){
          throw new AuthException( "Timeout occured while waiting for String prompt:" + prompt + " and Regex prompt:" + regexPrompt );
        }
      }
      catch (Throwable e) {
        throw rethrow(e);
      }
    }

    public void sendLine( String what ) {
        output.print( what + "\n" );
        output.flush();
    }

    /**
     * Sends the command if one is given, then waits for the prompt (the opposite order of the
     * telnet client: a null command only waits, e.g. for the first prompt).
     */
    public void processCommand( String command, String prompt, String regexPrompt, Integer timeoutSeconds, Boolean failOnTimeout ) {
        if (command != null ){
          System.out.println("SSH::ProcessCommand:Send Command:" + command + ".");
          sendLine( command );
        }
        System.out.println("SSH::ProcessCommand:Wait for prompt:" + prompt + ".");
        waitFor( prompt, regexPrompt, timeoutSeconds, failOnTimeout );
    }

    public String getTranscript(){
      return transcript.toString();
    }

    public void disconnect() {
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
