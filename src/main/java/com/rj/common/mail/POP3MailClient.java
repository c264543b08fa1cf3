/*
 * Reads a POP3 mailbox and collects text from messages that match a filter, optionally marking
 * messages for deletion. connect opens the store, over SSL or in plain text depending on the
 * security setting, and opens INBOX read-write. fetchMatchingContents then walks messages 1..count
 * through MailMessageReader. disconnect closes the folder with expunge, so the marks take effect.
 * The store, session and inbox fields are shared state set by connect and cleared by disconnect,
 * so the other methods work only between those two calls.
 */
package com.rj.common.mail;

import com.sun.mail.pop3.POP3SSLStore;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class POP3MailClient {

	String host;  
	Integer port;
	String security;  
	String username;  
	String password;
	
	/**
	 * Passed unchanged to MailMessageReader for matching and extraction. deleteMode selects
	 * DeleteMatched, DeleteUnmatched or DeleteALL.
	 */
	String searchPattern, searchType, searchMessagePart, contentField, deleteMode;
	
	Store store;  
	Session session;  
	Folder inbox; 
	
	public POP3MailClient(String host, Integer port, String security, String username, String password, String searchPattern, 
			String searchType, String searchMessagePart, String contentField, String deleteMode) {
		this.host = host;
		this.port = port;
		this.security = security;
		this.username = username;
		this.password = password;
		
		this.searchPattern = searchPattern;
		this.searchType = searchType;
		this.searchMessagePart = searchMessagePart;
		this.contentField = contentField;
		this.deleteMode = deleteMode;
	}

	public void connect() throws MessagingException {
	    // Only SSL, in any case, takes this branch, and it logs in with the credentials carried in
	    // the URLName.
	    if (security != null && security.compareToIgnoreCase("SSL") == 0) {
		    String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";  
		    Properties props = new Properties();  
		    props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);  
		    // With fallback false, a failed SSL socket is not retried as a plain socket.
		    props.setProperty("mail.pop3.socketFactory.fallback", "false");  
		    props.setProperty("mail.pop3.port", port.toString());  
		    props.setProperty("mail.pop3.socketFactory.port", port.toString());	    	
		    
		    session = Session.getInstance(props, null); 
		    
		    URLName url = new URLName("pop3", host, port, "", 
		            username, password);  
		    
		    store = new POP3SSLStore(session, url);
	        store.connect();  	    	
	     }
	    
	    // Null, empty or None, in any case, connects in plain text. Any other value opens no new
	    // store here, so INBOX is taken from whatever store is already set.
	    if ((security == null) || (security.compareTo("") == 0) || (security.compareToIgnoreCase("None") == 0)) {
	    	Properties props = new Properties();  
	    	session = Session.getInstance(props);
		    store = session.getStore("pop3");  
		    store.connect(host, port, username, password);  
	    }
	    
	    inbox = store.getFolder("INBOX");  
	    // Read-write mode lets markDeleted set flags on messages.
	    inbox.open(Folder.READ_WRITE); 
	}
	
	public void disconnect() throws MessagingException {
		if (inbox != null) {
			// close(true) expunges, so every message marked deleted in this session is removed
			// now.
			inbox.close(true);
			inbox = null;
		}
		
		if (store != null) {
			store.close();		
			store = null;
		}
	}
	
	public Integer getMessageCount() throws MessagingException {
	    return inbox.getMessageCount();
	}
	
	/**
	 * POP3 message numbers start at 1 and run to getMessageCount().
	 */
	public MailMessageReader fetchMessage(Integer ix) throws MessagingException {
		Message message = inbox.getMessage(ix);
		return new MailMessageReader(message);
	}
	
	public ArrayList<String> fetchMatchingContents(Integer limit) throws MessagingException {
		ArrayList<String> contents = new ArrayList<String>();
	    Integer processed;
	    
    	processed = 0;
	    // The count is read once, before the loop starts.
	    Integer count = getMessageCount();
	    
	    for (Integer ix = 1; ix <= count; ix++) {
	    	MailMessageReader reader = fetchMessage(ix);
			if (reader.matchesFilter(searchPattern, searchType, searchMessagePart)) {
			   	// A negative limit means no limit. Once limit matches are collected, the next
			   	// match sets ix to count, ending the loop after this pass. That message is not
			   	// collected and is left as it is. With limit 0 the loop stops at the first match.
			   	if (limit > -1) {
			        // With limit 2 and matches at messages 3, 5 and 8, messages 3 and 5 are
			        // collected, and 8 ends the loop.
			        if (limit > processed) {
						contents.add(reader.extractText(contentField));
						processed++;
			        } else {
			        	ix = count;
			        	continue;
			        }
			    } else {
			    	contents.add(reader.extractText(contentField));
			    }
			    
			   	// deleteMode is compared ignoring case. DeleteALL marks every examined message,
			   	// matched or not, except a match past the limit, which is left; any other value
			   	// marks none.
			   	if (deleteMode.compareToIgnoreCase("DeleteMatched") == 0)
			   		reader.markDeleted();
			} else {
				if (deleteMode.compareToIgnoreCase("DeleteUnmatched") == 0)
					reader.markDeleted();
			}
			
			if (deleteMode.compareToIgnoreCase("DeleteALL") == 0)
				reader.markDeleted();
	    }
	    
	    // Marked messages are removed when disconnect closes the folder with expunge set.
		return(contents);
	}
	
	/**
	 * Prints a summary of each INBOX message and disconnects. No fetchMatchingContents call runs,
	 * so the DeleteALL mode marks nothing.
	 */
	public static void main(String[] argv) {
	    try {
        	POP3MailClient client = new POP3MailClient("pop.gmail.com", 995, "SSL", "mailuser", "Password", 
        			"", "Text", "Data", "Data", "DeleteALL");
    	    client.connect();	   
    	    
		    int total = client.inbox.getMessageCount();  
		    System.out.println(total + " total messages");  
		    for (int i = 1; i <= total; i++) {  
		    	MailMessageReader reader = client.fetchMessage(i);
		    	System.out.println(reader.toSummary());
		    }
			client.disconnect();
		} catch (Exception e) { 
		    e.printStackTrace();  
		}  
	}

}
