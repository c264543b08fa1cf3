/*
 * Tests TelnetSSH and IsTelnetSSHResponding field items against a real interactive shell on
 * loopback. SSH is served by Apache SSHD with one fixed user, and telnet by serveShell, which
 * accepts a single connection and pumps bytes both ways between the socket and a shell process.
 * The script's arithmetic and uppercasing make the expected text appear only in command output,
 * not in the echoed commands, so a match shows that the commands actually ran.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.xmlparser.Document;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TelnetSSH field items run as the engine runs them (a Line item's run), against a shell served on
 * 127.0.0.1 by the test: Apache SSHD for SSH, a plain socket for telnet.
 */
class TelnetSshDiscoveryTest {

    // An interactive /bin/sh whose prompt is "sh> " and whose errors go to the same stream.
    static final String[] SHELL = { "/bin/sh", "-c", "PS1='sh> ' /bin/sh -i 2>&1" };

    // Two commands whose output differs from their text; @NAME@ comes from strScriptParameters.
    static final String SCRIPT = "#PROMPT=sh> \n#COMMANDTIMEOUT=10\necho $((6*7)) @NAME@\necho two | tr a-z A-Z";

    /**
     * The table field is named after the method, so two field items in one Line item write to
     * different columns.
     */
    static String fieldItem(String method, String protocol, int port, String userPassword) {
        return "<FieldItem><strMethod>" + method + "</strMethod><strTableField>strOutput" + method
                + "</strTableField><strFieldType>String</strFieldType><strHostName>127.0.0.1</strHostName><nPort>"
                + port + "</nPort><strProtocol>" + protocol + "</strProtocol><strUserPassword>" + userPassword
                + "</strUserPassword><strScriptData>" + SCRIPT + "</strScriptData>"
                + "<strScriptParameters>NAME=world</strScriptParameters><fFailOnTimeout>1</fFailOnTimeout></FieldItem>";
    }

    /**
     * Port 0 picks a free port, read back with getPort. The host key is generated at start, and
     * only tester/secret logs in.
     */
    static SshServer startSsh() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        // The first argument names the command; SHELL supplies the full argument list that is run
        // for each shell session.
        sshd.setShellFactory(new ProcessShellFactory(SHELL[0], SHELL));
        sshd.start();
        return sshd;
    }

    @Test
    void sshRunsTheScriptWithItsParameterAndIsTelnetSshRespondingLogsIn(@TempDir Path root) throws Exception {
        SshServer sshd = startSsh();
        try {
            LineDiscovery item = LineItems.run(root, fieldItem("TelnetSSH", "SSH2", sshd.getPort(), "tester,secret")
                    + fieldItem("IsTelnetSSHResponding", "SSH2", sshd.getPort(), "tester,secret"));

            String transcript = item.fieldItems.get(0).value;
            // The echoed command reads echo $((6*7)) world, so only the shell's output contains 42
            // world; likewise only tr's output contains TWO.
            assertTrue(transcript.contains("42 world"), transcript);
            assertTrue(transcript.contains("TWO"), transcript);
            // the password is left out of the value (and so of temp/telnetssh.out)
            assertEquals("tester,", item.fieldItems.get(1).value);
        } finally {
            // true stops the server immediately instead of waiting for open sessions.
            sshd.stop(true);
        }
    }

    @Test
    void aWrongSshPasswordGivesAnEmptyTranscript(@TempDir Path root) throws Exception {
        SshServer sshd = startSsh();
        try {
            LineDiscovery item = LineItems.run(root, fieldItem("TelnetSSH", "SSH2", sshd.getPort(), "tester,wrong"));
            // A failed login yields an empty string, not null.
            assertEquals("", item.fieldItems.get(0).value);
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void telnetRunsTheScriptWithItsParameter(@TempDir Path root) throws Exception {
        // A backlog of 1 on loopback suffices, because serveShell accepts only one client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread telnetd = new Thread(() -> serveShell(server));
            telnetd.start();

            LineDiscovery item = LineItems.run(root, fieldItem("TelnetSSH", "Telnet", server.getLocalPort(), "tester,secret"));

            String transcript = item.fieldItems.get(0).value;
            assertTrue(transcript.contains("42 world"), transcript);
            assertTrue(transcript.contains("TWO"), transcript);
            // Waits up to 10 s for the one-connection service to finish after the client
            // disconnects.
            telnetd.join(10000);
        }
    }

    @Test
    void aCopyRunsTheScriptFileThatItsParameterNamesAndSavesMarkup(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("conf/scripts/telnetssh"));
        // Script file found by name in conf/scripts/telnetssh; the copy below selects it through
        // @SCRIPT@.
        Files.writeString(root.resolve("conf/scripts/telnetssh/probe"), SCRIPT);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread telnetd = new Thread(() -> serveShell(server));
            telnetd.start();

            // In the XML the password s&lt;&amp;&gt; decodes to s<&>. The inline script is
            // replaced by a script name that is itself a parameter.
            LineDiscovery item = LineItems.run(root, fieldItem("TelnetSSH", "Telnet", server.getLocalPort(), "tester,s&lt;&amp;&gt;")
                    .replace("<strScriptData>" + SCRIPT + "</strScriptData>", "<strScriptName>@SCRIPT@</strScriptName>"));
            DiscoveryFieldItem copy = item.fieldItems.get(0).copy();
            // Only the copy is processed with SCRIPT=probe, so the script file is named only in
            // the copy's run.
            copy.process(new HashMap<String, String>(Map.of("SCRIPT", "probe")));

            assertTrue(copy.value != null && copy.value.contains("42 world"), copy.value);
            // toXml must escape the markup characters again, or this parse would not return s<&>.
            assertEquals("tester,s<&>", new Document("<FieldItem>" + copy.toXml() + "</FieldItem>").getValue("strUserPassword"));
            telnetd.join(10000);
        }
    }

    // A minimal telnet service for one connection: the shell's output goes to the socket, the
    // client's lines (CR dropped) to the shell, which ends when the client disconnects.
    static void serveShell(ServerSocket server) {
        try (Socket client = server.accept()) {
            Process shell = new ProcessBuilder(SHELL).redirectErrorStream(true).start();
            // Shell output goes to the client on its own thread, while this thread feeds client
            // input to the shell.
            Thread toClient = new Thread(() -> pump(shell.getInputStream(), socketOut(client), false));
            toClient.start();
            pump(client.getInputStream(), shell.getOutputStream(), true);
            // Closing the shell's stdin after the client disconnects makes the interactive shell
            // exit, so waitFor returns.
            shell.getOutputStream().close();
            shell.waitFor();
            toClient.join(5000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static OutputStream socketOut(Socket socket) {
        try {
            return socket.getOutputStream();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies one byte at a time and flushes each, so prompts reach the client without waiting for
     * a full buffer. dropCr strips the carriage return of CRLF line endings from the client before
     * they reach the shell.
     */
    static void pump(InputStream in, OutputStream out, boolean dropCr) {
        try {
            for (int b; (b = in.read()) != -1; ) {
                if (!(dropCr && b == '\r')) {
                    out.write(b);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the other side closed
        }
    }
}
