/*
 * Sends mail through MailSender to an SMTP server that is started on a free port before each test
 * and stopped after it. It checks what arrives: one stored copy per recipient, an attachment as a
 * second body part, and no port setting left in the system properties. Other tests filter a
 * message with MailMessageReader, fetch matching mail from a POP3 server with POP3MailClient, and
 * check that a blank To list is refused before anything is sent.
 */
package com.rj.common.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirevex.AuthException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mail goes to a GreenMail SMTP server on 127.0.0.1 that the test starts. */
class MailSenderTest {

    GreenMail smtp;
    String server;

    @BeforeEach
    void startServer() {
        // dynamicPort lets GreenMail pick a free port, which is read back below to build server.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // the fixed credentials of SmtpAuthenticator
        smtp.setUser("mailer@mail.example", "mailer@mail.example", "<password>");
        server = "127.0.0.1:" + smtp.getSmtp().getPort();
    }

    @AfterEach
    void stopServer() {
        smtp.stop();
    }

    @Test
    void sendMailDeliversToEveryRecipientWithCcEmpty() throws Exception {
        // The To list holds two comma-separated addresses. The two arguments after it are an empty
        // string and null.
        MailSender.sendMail(server, "alerts@local.test", "ops@local.test,admin@local.test", "", null,
                "Node down", "127.0.0.1 stopped answering");

        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail stores one copy per recipient, so two addresses give two messages, and each
        // one lists both To addresses.
        assertEquals(2, received.length);
        assertEquals("Node down", received[0].getSubject());
        assertEquals(2, received[0].getRecipients(Message.RecipientType.TO).length);
        // A plain text body comes back as a String.
        assertTrue(((String) received[0].getContent()).contains("127.0.0.1 stopped answering"));
    }

    @Test
    void sendMailWithAttachmentsCarriesTheFiles(@TempDir Path dir) throws Exception {
        Path report = Files.writeString(dir.resolve("report.txt"), "cpu 93%");
        MailSender.sendMailWithAttachments(server, "alerts@local.test", "ops@local.test", "", "",
                "Daily report", "see attachment", new ArrayList<>(List.of(report.toString())));

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        Multipart parts = (Multipart) received[0].getContent();
        // The multipart message holds the body text first and the attached file second, and the
        // file part's content is the file's text.
        assertEquals(2, parts.getCount());
        assertEquals("see attachment", parts.getBodyPart(0).getContent());
        assertEquals("cpu 93%", parts.getBodyPart(1).getContent());
    }

    @Test
    void aSendLeavesNoSettingsForTheNextOne(@TempDir Path dir) throws Exception {
        // A plain send followed by one with an attachment, so any settings the first leaves would
        // be in place for the second.
        MailSender.sendMail(server, "alerts@local.test", "ops@local.test", "", "", "Node down", "down");
        Path report = Files.writeString(dir.resolve("report.txt"), "cpu 93%");
        MailSender.sendMailWithAttachments(server, "alerts@local.test", "ops@local.test", "", "",
                "Daily report", "see attachment", new ArrayList<>(List.of(report.toString())));

        assertEquals(2, smtp.getReceivedMessages().length);
        // mail.smtp.port is unset after both sends.
        assertNull(System.getProperty("mail.smtp.port"));
    }

    @Test
    void aMessageWithoutRecipientsIsSummarisedAndFiltered() throws Exception {
        // The message has a sender, subject and text but no recipients, in a session with empty
        // properties.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("alerts@local.test"));
        message.setSubject("Node down");
        message.setText("127.0.0.1 stopped answering");
        // With the arguments Node down, Text and All, the filter matches even though there is no
        // recipient to summarise.
        assertTrue(new MailMessageReader(message).matchesFilter("Node down", "Text", "All"));
    }

    @Test
    void aLimitedFetchLeavesTheMatchesItDidNotReturn() throws Exception {
        // A POP3 server of its own on a free port, stopped in the finally block even when an
        // assertion fails.
        GreenMail pop3 = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort());
        pop3.start();
        try {
            // Two messages whose subjects both contain "disk" go into the ops mailbox.
            GreenMailUser user = pop3.setUser("ops@local.test", "ops", "secret");
            for (String subject : List.of("disk alert 1", "disk alert 2"))
                user.deliver(GreenMailUtil.createTextEmail("ops@local.test", "mon@local.test", subject, "disk full",
                        pop3.getPop3().getServerSetup()));
            // The client matches on "disk", and DeleteMatched removes from the server the messages
            // it hands back.
            POP3MailClient client = new POP3MailClient("127.0.0.1", pop3.getPop3().getPort(), "None", "ops", "secret",
                    "disk", "Text", "Subject", "Subject", "DeleteMatched");
            client.connect();
            // A limit of 1 returns only the first match, whose text is its subject followed by a
            // space.
            assertEquals(List.of("disk alert 1 "), client.fetchMatchingContents(1));
            client.disconnect();
            // After disconnect only the match that was not returned is left, so a limited fetch
            // deletes just what it returned.
            assertEquals(1, pop3.getReceivedMessages().length);
            assertEquals("disk alert 2", pop3.getReceivedMessages()[0].getSubject());
        } finally {
            pop3.stop();
        }
    }

    @Test
    void aMissingRecipientIsRefusedBeforeAnythingIsSent() {
        // A To list of one space counts as missing, and MailSender throws AuthException.
        AuthException refused = assertThrows(AuthException.class,
                () -> MailSender.sendMail(server, "alerts@local.test", " ", "", "", "s", "b"));
        assertTrue(refused.getMessage().contains("No To MailAddress supplied."));
        // The refusal comes before any connection is used, so the server has received nothing.
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
