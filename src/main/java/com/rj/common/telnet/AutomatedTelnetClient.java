package com.rj.common.telnet;

import com.brirevex.AuthException;
import com.brirevex.StringUtils;

import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

public class AutomatedTelnetClient {


    private TelnetClient client = new TelnetClient();
    private InputStream input;  //From Terminal To This Process.
    private PrintStream output; //From This Process To Terminal.
    private StringBuffer transcript = new StringBuffer();
    String host;
    Integer port;


    /**
     *  This is the only constructor. It requires the address (a host name or an
     *  IP) and the port it should connect to. For telnet services, the default
     *  port number is 23.
     * @param host
     * @param port
     */
    public AutomatedTelnetClient( String host, Integer port ) {
        this.host = host;
        this.port = port;
        try {
            client.connect(host, port);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
        input = client.getInputStream();
        output = new PrintStream( client.getOutputStream() );
    } // AutomatedTelnetClient()

    /**
     * Waits for the specified text, or a match of the regex, to be read from the
     * remote server. If neither is read before the timeout (seconds without new
     * input) or before the connection ends, and failOnTimeout is set, an
     * AuthException is thrown.
     * @param prompt
     * @param regexPrompt The regex string to detect the prompt
     */
    public void waitFor( String prompt, String regexPrompt, Integer timeoutSeconds, Boolean failOnTimeout ) {
      try {
        StringBuffer buffer = new StringBuffer();
        Integer lastActivity = (int)(System.currentTimeMillis() / 1000);  // Secs
        Boolean timedOut = false;
        Boolean found = false;

        while( !timedOut && !found ) {
            if(client.isConnected()){
              while( input.available() > 0 ) {
                  lastActivity = (int)(System.currentTimeMillis() / 1000);
                  char ch = (char) input.read();
                  System.out.print(ch);
                  transcript.append(ch);
                  buffer.append(ch);

              } // while( input.available() > 0 )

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
                if( (int)(System.currentTimeMillis() / 1000) - lastActivity > timeoutSeconds ) {
                  timedOut = true;
                }
                else {  // Prevent Strangling The Host With Continuous String Matches
                  Thread.sleep(100);  // Snore For A While
                }
              } // if !found
            }else{
            	break;
            }
        } // while not timed out and not found

        if (failOnTimeout && !found){
          throw new AuthException( "Timeout occured while waiting for String prompt:" + prompt + " and Regex prompt:" + regexPrompt );
        }
      }
      catch (Throwable e) {
        throw rethrow(e);
      }

    } // waitfor()

    /**
     * Sends the specified string to the server.
     * @param what
     */

    public void sendLine( String what ) {
        try {
            output.println( what );
            output.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        try {
            client.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the prompt, then sends the specified command if one is given.
     * @param command The command to execute.
     * @param prompt The prompt
     * @param regexPrompt The regex string to detect the prompt
     */
    public void processCommand( String command, String prompt, String regexPrompt, Integer timeoutSeconds, Boolean failOnTimeout ) {
        System.out.println("Telnet::ProcessCommand:Wait for prompt:" + prompt + ".");
        waitFor( prompt, regexPrompt, timeoutSeconds, failOnTimeout );
	if (command != null ){
          System.out.println("Telnet::ProcessCommand:Send Command:" + command + ".");
          sendLine( command );
        }
    } // processCommand

    public String getTranscript(){
      return transcript.toString();
    }

    public void clearTranscript(){
      transcript = new StringBuffer();
    }


    /**
     * A main function for test purposes.
     */
    public static void main( String[] args) {
        try {
            AutomatedTelnetClient telnet =
                new AutomatedTelnetClient( "127.0.0.1", 23);
            telnet.sendLine( "ps -ef " );
            telnet.disconnect();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

    } // main

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

} // class AutomatedTelnetClient
