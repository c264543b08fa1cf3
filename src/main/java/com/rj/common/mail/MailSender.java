/*
 * Sends plain and multipart mail over SMTP through JavaMail and picks mail hosts for a domain.
 * Both send methods check required fields and build Session properties from a host or host:port
 * string. They then parse comma-separated lists into To, Cc and Bcc recipients and call
 * Transport.send. sendMail logs in with SmtpAuthenticator's credentials, while
 * sendMailWithAttachments uses no authenticator and adds each listed file as a part. lookupMxHosts
 * reads MX records through JNDI DNS, and findFastestSmtpServer probes those hosts in parallel and
 * returns the first result.
 */
package com.rj.common.mail;

import com.brirevex.AuthException;
import com.brirevex.ParallelProbeRunner;
import com.brirevex.SmtpProbe;
import com.brirevex.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class MailSender {

	public static void sendMail(String mailServer, String from, String to, String cc, String bcc, 
			String subject, String body) throws MessagingException {
		Boolean valid;
		String missing;

		valid = true;
		missing = "";
		if ((mailServer == null) || (StringUtils.isBlank(mailServer))) {
			valid = false;
			missing = "MailServer";
		}
		
		if ((from == null) || (StringUtils.isBlank(from))) {
			valid = false;
			missing = "From MailAddress";
		}
		
		if ((to == null) || (StringUtils.isBlank(to))) {
			valid = false;
			missing = "To MailAddress";
		}
		
		// Checks run in order and each overwrites missing, so the error names only the last blank
		// field: with both from and to blank it says To MailAddress.
		if (!valid)
			throw new AuthException("sendMail", 1, "No " + missing + " supplied.");

		// Create some properties and get the default Session
	    Properties props = new Properties(System.getProperties());
	    // props fall back on the JVM system properties, but these settings last for this send only.
	    String[] results = StringUtils.split(mailServer, ":");
	    
	    // Only two-part results set a port: "smtp.host:587" gives host and port 587. A value
	    // without a colon, or with more than one, leaves the port to the system properties or
	    // JavaMail's default.
	    props.put("mail.smtp.host", results[0]);
	    if (results.length == 2)
	    	props.put("mail.smtp.port", results[1]);
	    
	    props.put("mail.smtp.auth", "true");
        SmtpAuthenticator auth = new SmtpAuthenticator();
        
        // The submitter is the user name of the same authenticator the Session uses to log in.
        props.put("mail.smtp.submitter", auth.getPasswordAuthentication().getUserName());
        // getInstance builds a new Session from these properties rather than the shared default
        // one.
        Session session = Session.getInstance(props, auth);
	    
	    // Construct the message
	    Message msg = new MimeMessage(session);
	    
	    // Set the from address
	    msg.setFrom(new InternetAddress(from));
	    
	    // Parse/Set the to addresses
        InternetAddress[] addr_to = new InternetAddress[StringUtils.split(to, ",").length];
	    // The array is sized from one split of the list and filled from a second split of the same
	    // string, so both give the same count.
	    Integer ix = 0;
	    for (String email_address : StringUtils.split(to, ",")) {
	    	addr_to[ix] = new InternetAddress(email_address);
	        ix++;
	    }
	    msg.setRecipients(Message.RecipientType.TO, addr_to);
	    
	    // Parse/Set the cc addresses
        InternetAddress[] addr_cc = new InternetAddress[StringUtils.split(cc, ",").length];
	    ix = 0;
	    for (String email_address : StringUtils.split(cc, ",")) {
	    	addr_cc[ix] = new InternetAddress(email_address);
	        ix++;
	    }
	    msg.setRecipients(Message.RecipientType.CC, addr_cc);
	    
	    // Parse/Set the bcc addresses
        InternetAddress[] addr_bcc = new InternetAddress[StringUtils.split(bcc, ",").length];
	    ix = 0;
	    for (String email_address : StringUtils.split(bcc, ",")) {
	    	addr_bcc[ix] = new InternetAddress(email_address);
	        ix++;
	    }
	    msg.setRecipients(Message.RecipientType.BCC, addr_bcc);
	     
	    // Set the subject and text
	    msg.setSubject(subject);
	    msg.setContent(body, "text/plain");
	    
	    // Send the message
	    Transport.send(msg);
    }

	public static void sendMailWithAttachments(String mailServer, String from, String to, String cc, String bcc, 
			String subject, String body, ArrayList<String> attachmentList) throws MessagingException {
		Boolean valid;
		String missing;

		valid = true;
		missing = "";
		if ((mailServer == null) || (StringUtils.isBlank(mailServer))) {
			valid = false;
			missing = "MailServer";
		}
		
		if ((from == null) || (StringUtils.isBlank(from))) {
			valid = false;
			missing = "From MailAddress";
		}
		
		if ((to == null) || (StringUtils.isBlank(to))) {
			valid = false;
			missing = "To MailAddress";
		}
		
        // Here subject and body are required too. Body is checked last, so its name is reported
        // when several fields are blank.
        if ((subject == null) || (StringUtils.isBlank(subject))) {
			valid = false;
			missing = "Subject";
		}

        if ((body == null) || (StringUtils.isBlank(body))) {
			valid = false;
			missing = "Body";
		}

		if (!valid)
			throw new AuthException("sendMail", 1, "No " + missing + " supplied.");

		// Create some properties and get the default Session
	    Properties props = new Properties(System.getProperties());
	    String[] results = StringUtils.split(mailServer, ":");
	    
	    // Host and port are set as in sendMail. Without an authenticator, no SMTP login is made.
	    props.put("mail.smtp.host", results[0]);
	    
	    if (results.length == 2)
	    	props.put("mail.smtp.port", results[1]);
	    
        // No authenticator is given here.
        Session session = Session.getInstance(props, null);
	    
	    // Construct the message
	    Message msg = new MimeMessage(session);
	    
	    // Set the from address
	    msg.setFrom(new InternetAddress(from));
	    
	    // Parse/Set the to addresses
        InternetAddress[] addr_to = new InternetAddress[StringUtils.split(to, ",").length];
	    Integer ix = 0;
	    for (String email_address : StringUtils.split(to, ",")) {
	    	addr_to[ix] = new InternetAddress(email_address);
	        ix++;
	    }
	    msg.setRecipients(Message.RecipientType.TO, addr_to);
	    
	    // Parse/Set the cc addresses
        InternetAddress[] addr_cc = new InternetAddress[StringUtils.split(cc, ",").length];
	    ix = 0;
	    for (String email_address : StringUtils.split(cc, ",")) {
	    	addr_cc[ix] = new InternetAddress(email_address);
	        ix++;
	    }
	    msg.setRecipients(Message.RecipientType.CC, addr_cc);
	    
	    // Parse/Set the bcc addresses
        InternetAddress[] addr_bcc = new InternetAddress[StringUtils.split(bcc, ",").length];
	    ix = 0;
	    for (String email_address : StringUtils.split(bcc, ",")) {
	    	addr_bcc[ix] = new InternetAddress(email_address);
	        ix++;
	    }
	    msg.setRecipients(Message.RecipientType.BCC, addr_bcc);
	     
	    // Set the subject
	    msg.setSubject(subject);
	    
	    // Set the text field
	    MimeBodyPart mbp1 = new MimeBodyPart();
	    // The body part is added to the multipart first, before any attachments.
	    mbp1.setText(body);

	    //
	    // Attach the files
	    //
        Multipart mp = new MimeMultipart();
	    mp.addBodyPart(mbp1);

	    // Each path is both the file source and the attachment's file name, so the name appears as
	    // given, including any directories.
	    for (String fileName : attachmentList) {
		    MimeBodyPart mbp2 = new MimeBodyPart();
		    FileDataSource fds = new FileDataSource(fileName);
		    mbp2.setDataHandler(new DataHandler(fds));
		    mbp2.setFileName(fileName);
		    mp.addBodyPart(mbp2);
	    }
	    

	    //
	    // Set Multipart as the message's content
	    //
        msg.setContent(mp);
	    
	    // Send the message
	    Transport.send(msg);
    }
	
	//Get DNS MX Records
	public static ArrayList<String> lookupMxHosts(String domain) throws NamingException {
		ArrayList<String> hosts = new ArrayList<String>();

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		InitialDirContext ictx = new InitialDirContext(env);
		// Uses the JDK's JNDI DNS provider; a failed lookup throws NamingException to the caller.
		Attributes attrs = ictx.getAttributes(domain, new String[] { "MX" });
		
		Attribute attr = attrs.get("MX");
		
		// The list always starts with smtp.<domain>, even when the domain has no MX record.
		hosts.add("smtp." + domain);
		if (attr == null)
			return hosts;
		for (Integer ix = 0; ix < attr.size(); ix++) {
		    String mx = (String) attr.get(ix);
		    
			// Records read "<preference> <host>."
			String[] results = StringUtils.split(mx, " ");
		    // For a record "10 mx1.example.net." the host part is taken and its trailing dot
		    // dropped, giving mx1.example.net. A record of any other shape is kept whole.
		    if (results.length == 2) {
		    	mx = results[1];
		    	if ((mx.length() > 0) && (mx.substring(mx.length() - 1, mx.length()).compareToIgnoreCase(".") == 0))
		    		mx = mx.substring(0, mx.length() - 1);
		    }
		    
		    // A record equal to smtp.<domain> is skipped, so it is not listed twice. Once more
		    // than 50 hosts are held, ix is set to attr.size(), and the loop ends after the next
		    // increment.
		    if (mx.compareToIgnoreCase("smtp." + domain) != 0) {
			    hosts.add(mx);
			    if (hosts.size() > 50)
			    	ix = attr.size();
		    }
		}
		
		return hosts;
	}
	
	public static String findFastestSmtpServer(String email_address, String domain) throws IOException, NamingException {
		String fastest = null;
		ArrayList<SmtpProbe> probes = new ArrayList<SmtpProbe>();
		ArrayList<String> mxHosts = lookupMxHosts(domain);
	    
		// lookupMxHosts always returns at least smtp.<domain>, so this branch runs whenever the
		// lookup returns.
		if (mxHosts.size() > 0) {
			for (String mailhost : mxHosts) {
			    // Each probe gets the address and the same fixed limit of 5000, and is started
			    // before the runner gets it. The runner's pool size equals the probe count.
			    SmtpProbe prober = new SmtpProbe(mailhost, email_address, 5000);
			    prober.start();
			    probes.add(prober);
			}
			
		    ParallelProbeRunner runner = new ParallelProbeRunner(probes, probes.size());
		    runner.run();
		    
		    ArrayList<String> fastestSmtps = runner.getResults();
		    // The runner's result order decides which host counts as fastest, and only its first
		    // entry is returned; with no results the method returns null.
		    if (fastestSmtps.size() > 0)
		    	fastest = fastestSmtps.get(0);
		}
	    
	    return fastest;
	}
}
