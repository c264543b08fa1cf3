/*
 * Runs POP3 field items against GreenMail POP3 and POP3S servers on loopback, for one user holding
 * two messages. Because the client uses the JVM's default SSL context, setup replaces that context
 * with one that trusts any certificate, and teardown puts the saved one back. Each test searches
 * subjects with a regex and checks the value returned and how many messages remain.
 */
package com.rj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import com.rj.common.xmlparser.Document;

import java.nio.file.Path;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** POP3 field items run as the engine runs them, against GreenMail POP3 and POP3S on 127.0.0.1. */
class Pop3DiscoveryTest {

    GreenMail mail;
    SSLContext systemDefault;

    @BeforeEach
    void startServer() throws Exception {
        // GreenMail's certificate is self-signed; the client uses the default SSL socket factory.
        systemDefault = SSLContext.getDefault();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new DummyTrustManager() }, null);
        SSLContext.setDefault(trustAll);

        // Two servers on loopback, plain and SSL, each on a port chosen at start.
        mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3S).dynamicPort() });
        mail.start();
        // The field items log in with the name ops.
        GreenMailUser user = mail.setUser("ops@local.test", "ops", "secret");
        // Delivers two messages; only the first subject begins with "disk".
        user.deliver(GreenMailUtil.createTextEmail("ops@local.test", "mon@local.test", "disk alert", "disk 97% full",
                mail.getPop3().getServerSetup()));
        user.deliver(GreenMailUtil.createTextEmail("ops@local.test", "mon@local.test", "cpu report", "cpu 10%",
                mail.getPop3().getServerSetup()));
    }

    @AfterEach
    void stopServer() {
        mail.stop();
        SSLContext.setDefault(systemDefault);
    }

    /**
     * The returned part also names the table field, for example Subject becomes strSubject.
     */
    static String fieldItem(int port, String mode, String pattern, String returned, String deleteMethod) {
        return "<FieldItem><strMethod>POP3</strMethod><strTableField>str" + returned + "</strTableField>"
                + "<strFieldType>String</strFieldType><strHostName>127.0.0.1</strHostName><nPort>" + port + "</nPort>"
                + "<strSecureConnectionMode>" + mode + "</strSecureConnectionMode><strUser>ops</strUser>"
                + "<strPassword>secret</strPassword><strSearchPattern>" + pattern + "</strSearchPattern>"
                + "<strSearchType>Regex</strSearchType><strSearchMessagePart>Subject</strSearchMessagePart>"
                + "<strReturnedMessagePart>" + returned + "</strReturnedMessagePart><strDeleteMethod>" + deleteMethod
                + "</strDeleteMethod></FieldItem>";
    }

    @Test
    void plainPop3ReturnsTheMatchingSubjectAndDeleteMatchedRemovesIt(@TempDir Path root) throws Exception {
        int port = mail.getPop3().getPort();
        LineDiscovery item = LineItems.run(root, fieldItem(port, "None", "^disk", "Subject", "DeleteMatched"));

        assertEquals("disk alert ", item.fieldItems.get(0).value);
        // DeleteMatched removed the matching message, leaving only the cpu report.
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("cpu report", mail.getReceivedMessages()[0].getSubject());
    }

    @Test
    void sslPop3ReturnsTheMatchingBodyAndLeavesTheMailbox(@TempDir Path root) throws Exception {
        int port = mail.getPop3s().getPort();
        // SSL mode is used against the POP3S port.
        LineDiscovery item = LineItems.run(root, fieldItem(port, "SSL", "^cpu", "Body", "DeleteNone"));

        assertEquals("cpu 10%", item.fieldItems.get(0).value.trim());
        // With DeleteNone, both messages remain on the server.
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    void aCopyReadsLikeTheOriginalAndSavingKeepsMarkup(@TempDir Path root) throws Exception {
        // The pattern adds an escaped alternative that decodes to <&>, while ^disk still matches.
        LineDiscovery item = LineItems.run(root, fieldItem(mail.getPop3().getPort(), "None", "^disk|&lt;&amp;&gt;", "Subject", "DeleteNone"));
        DiscoveryFieldItem copy = item.fieldItems.get(0).copy();
        copy.process(new HashMap<String, String>());

        assertEquals("disk alert ", copy.value);
        // The saved pattern reads back decoded, markup included.
        assertEquals("^disk|<&>", new Document("<FieldItem>" + copy.toXml() + "</FieldItem>").getValue("strSearchPattern"));
    }
}
