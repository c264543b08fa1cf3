/*
 * Runs FTP field items as the engine runs them, against an Apache FtpServer bound to loopback on a
 * free port. The server has one user whose home is a temporary folder with two log files. Each
 * test builds a single FTP field through LineItems.run, then checks the value it returned and
 * which files are still there. The last test also copies the field and checks that saving keeps a
 * port parameter and an escaped password.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rj.common.xmlparser.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTP field items run as the engine runs them, against an Apache FtpServer on 127.0.0.1 serving a temp folder. */
class FtpDiscoveryTest {

    @TempDir
    Path home;
    FtpServer server;
    int port;

    @BeforeEach
    void startServer() throws Exception {
        Files.createDirectories(home.resolve("logs"));
        // The search pattern "error" occurs only in this file's name, not in its text, so the
        // returned value is this file's contents.
        Files.writeString(home.resolve("logs/backup-error.log"), "disk full on /var");
        Files.writeString(home.resolve("logs/backup-ok.log"), "backup done");

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a port; the real port is read back once the server has
        // started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission is what allows DeleteMatched to remove a file on the server.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Only the password and the delete method change between tests. The item searches the logs
     * folder for the text "error".
     */
    String fieldItem(String password, String deleteMethod) {
        return "<FieldItem><strMethod>FTP</strMethod><strTableField>strLog</strTableField><strFieldType>String</strFieldType>"
                + "<strHostName>127.0.0.1</strHostName><nPort>" + port + "</nPort><strUser>tester</strUser><strPassword>"
                + password + "</strPassword><strstrDirectory>logs</strstrDirectory><strSearchPattern>error</strSearchPattern>"
                + "<strSearchType>Text</strSearchType><strDeleteMethod>" + deleteMethod + "</strDeleteMethod></FieldItem>";
    }

    @Test
    void returnsTheMatchingFileAndDeleteMatchedRemovesIt(@TempDir Path root) throws Exception {
        LineDiscovery item = LineItems.run(root, fieldItem("secret", "DeleteMatched"));

        assertEquals("disk full on /var", item.fieldItems.get(0).value);
        // The matched file was deleted, while the file that did not match remains.
        assertFalse(Files.exists(home.resolve("logs/backup-error.log")));
        assertTrue(Files.exists(home.resolve("logs/backup-ok.log")));
    }

    @Test
    void aWrongPasswordFetchesAndDeletesNothing(@TempDir Path root) throws Exception {
        LineDiscovery item = LineItems.run(root, fieldItem("wrong", "DeleteMatched"));

        // A failed login leaves the value null, and the matching file is not deleted.
        assertNull(item.fieldItems.get(0).value);
        assertTrue(Files.exists(home.resolve("logs/backup-error.log")));
    }

    @Test
    void aCopyFetchesLikeTheOriginalAndSavingKeepsAPortParameterAndMarkup(@TempDir Path root) throws Exception {
        // DeleteNone leaves the file in place, so the copy can fetch it again.
        LineDiscovery item = LineItems.run(root, fieldItem("secret", "DeleteNone"));
        DiscoveryFieldItem copy = item.fieldItems.get(0).copy();
        copy.process(new HashMap<String, String>());
        assertEquals("disk full on /var", copy.value);

        // The password is given escaped and decodes to s<&>. The port is replaced by the parameter
        // @FTPPORT@.
        FtpDiscovery saved = new FtpDiscovery(new Document(fieldItem("s&lt;&amp;&gt;", "DeleteNone")
                .replace("<nPort>" + port + "<", "<nPort>@FTPPORT@<")), item);
        saved.loadFromXml();
        // Both the item and its copy must save the port parameter unresolved and the password
        // escaped, so reading the XML back gives the same values.
        for (String xml : List.of(saved.toXml(), saved.copy().toXml())) {
            Document reloaded = new Document("<FieldItem>" + xml + "</FieldItem>");
            assertEquals(List.of("@FTPPORT@", "s<&>"), List.of(reloaded.getValue("nPort"), reloaded.getValue("strPassword")));
        }
    }
}
