/*
 * Supplies one fixed user name and password to JavaMail whenever a session asks for SMTP login
 * credentials.
 */
package com.rj.common.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SmtpAuthenticator extends Authenticator {

	private PasswordAuthentication credentials = 
		new PasswordAuthentication("mailer@mail.example", "<password>");
	
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return credentials;
	}

}
