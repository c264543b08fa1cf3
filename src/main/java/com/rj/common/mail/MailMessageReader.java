/*
 * Wraps one javax.mail Message and turns its headers and content into plain text. toSummary
 * renders the subject, first sender, recipients and content type. extractText gathers the parts
 * selected by a name, and matchesFilter tests that text against a substring or a regular
 * expression. Body text is read from String or InputStream content, and multipart content is
 * flattened recursively by getMultipartText. markDeleted only sets the DELETED flag on the
 * message.
 */
package com.rj.common.mail;

import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;

import lombok.SneakyThrows;

public class MailMessageReader {
  /**
   * The wrapped message; every method except getBodyText, getAllText and getMultipartText reads it
   * rather than a parameter.
   */
  Message message;


  public MailMessageReader(Message m) {
    message = m;
  }

  @SneakyThrows
  public String toSummary() {
    Date sentDate = message.getSentDate();
    Address[] from = message.getFrom();
    Address[] recipients = getRecipients();
    String subject = message.getSubject();
    String contentType = message.getContentType();

    StringBuffer summary = new StringBuffer();
    summary.append("Message:Subject:" + subject + "\n");
    // Only the first From address is shown, even when the message has several.
    summary.append("From:" + from[0].toString() + "\n");
    summary.append("Recipients:\n");
    for (Address address : recipients) {
      summary.append("\t" + address.toString() + "\n");
    }
    summary.append("ContentType:" + contentType + "\n");
    return (summary.toString());
  }

  @SneakyThrows
  public String extractText(String messagePart) {
    String text = "";

    // Part names are compared ignoring case, and "All" enters every branch, so it concatenates
    // subject, sender, recipients, body and multipart text in that order, each followed by a
    // space; an unknown name returns an empty string.
    if (messagePart.compareToIgnoreCase("Subject") == 0 || messagePart.compareToIgnoreCase("All") == 0) {
      text += message.getSubject() + " ";
    }
    if (messagePart.compareToIgnoreCase("Sender") == 0 || messagePart.compareToIgnoreCase("All") == 0) {
      Address[] from = message.getFrom();
      text += from[0].toString() + " ";
    }
    if (messagePart.compareToIgnoreCase("Recipients") == 0 || messagePart.compareToIgnoreCase("All") == 0) {
      Address[] recipients = getRecipients();
      for (Address address : recipients) {
        text += address.toString() + " ";
      }
    }
    if (messagePart.compareToIgnoreCase("Body") == 0 || messagePart.compareToIgnoreCase("All") == 0) {
      text += getBodyText(message) + " ";
    }
    if (messagePart.compareToIgnoreCase("TextMultiParts") == 0 || messagePart.compareToIgnoreCase("All") == 0) {
      // Under "All" the body text appears twice when the content is a String or stream, because
      // getAllText begins with getBodyText.
      text += getAllText(message) + " ";
    }
    return (text);
  }

  public Boolean matchesFilter(String filterPattern, String filterType, String filterPart) {
    Boolean match = false;
    String text = extractText(filterPart);
    // Every call prints the message summary to standard output as a side effect.
    System.out.println(toSummary());
    // "Text" is a case-sensitive substring test, so "invoice" does not match the subject "Invoice
    // 42"; "Regex" uses find, so the pattern may match anywhere; any other type returns false.
    if (filterType.compareToIgnoreCase("Text") == 0) {
      if (text.indexOf(filterPattern) > -1) {
        match = true;
      }
    }
    if (filterType.compareToIgnoreCase("Regex") == 0) {
      Pattern filter = Pattern.compile(filterPattern);
      Matcher m = filter.matcher(text);
      match = m.find();
    }
    return (match);
  }


  @SneakyThrows
  public String getBodyText(Message m) {
    String text = "";
    // Only String and InputStream content yield text here; multipart content gives an empty string
    // and is read by getAllText instead.
    Object mail = m.getContent();
    if (mail instanceof String) {
      text = (String) mail;
    } else if (mail instanceof InputStream) {
      InputStream m_in = (InputStream) mail;
      // The stream is read once, into a buffer sized by what available() reports, and decoded with
      // the platform charset.
      if (m_in.available() > 0) {
        byte[] buf = new byte[m_in.available()];
        m_in.read(buf);
        text = new String(buf);
      }
    }
    return (text);
  }

  @SneakyThrows
  public String getAllText(Message m) {
    StringBuffer b = new StringBuffer();
    b.append(getBodyText(m));
    Object mail = m.getContent();
    // Multipart text is appended after the plain body text, with no separator between them.
    if (mail instanceof Multipart) {
      b.append(getMultipartText((Multipart) mail));
    }
    return (b.toString());
  }

  /** The recipients; none for a message without To, Cc and Bcc headers. */
  @SneakyThrows
  Address[] getRecipients() {
    Address[] recipients = message.getAllRecipients();
    return recipients != null ? recipients : new Address[0];
  }

  @SneakyThrows
  public void markDeleted() {
    message.setFlag(Flags.Flag.DELETED, true);
  }

  @SneakyThrows
  public String getMultipartText(Multipart mail) {
    StringBuffer b = new StringBuffer();
    int count = mail.getCount();
    int i;
    // Each body part is handled by its content type: strings are appended, nested multiparts are
    // recursed into, and streams are read as in getBodyText. Other content objects are skipped,
    // and the parts are joined with no separator.
    for (i = 0; i < count; i++) {
      Object part = mail.getBodyPart(i).getContent();
      if (part instanceof String) {
        b.append((String) part);
      }
      if (part instanceof Multipart) {
        b.append(getMultipartText((Multipart) part));
      }
      if (part instanceof InputStream) {
        InputStream p_in = (InputStream) part;
        if (p_in.available() > 0) {
          byte[] buf = new byte[p_in.available()];
          p_in.read(buf);
          b.append(new String(buf));
        }
      }
    }
    return (b.toString());

  }


}
