package com.rj.common.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Reads a directory over FTP (or FTPS), returns the contents of the files whose names match the
 * search pattern, and deletes files according to deleteMethod, like POP3MailClient does with mail.
 */
public class FTPClientHandler {

	String host;
	Integer port;
	String protocol;
	String user;
	String password;
	String directory;
	String searchPattern, searchType, deleteMethod;

	FTPClient client;

	public FTPClientHandler(String host, Integer port, String protocol, String user, String password,
			String directory, String searchPattern, String searchType, String deleteMethod) {
		this.host = host;
		this.port = port;
		this.protocol = protocol;
		this.user = user;
		this.password = password;
		this.directory = directory;
		this.searchPattern = searchPattern;
		this.searchType = searchType;
		this.deleteMethod = deleteMethod;
	}

	public void connect() throws IOException {
		// "FTPS" in any case uses explicit TLS, any other protocol plain FTP.
		if (protocol != null && protocol.compareToIgnoreCase("FTPS") == 0)
			client = new FTPSClient();
		else
			client = new FTPClient();

		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
			throw new IOException("FTP server refused connection: " + client.getReplyString());
		if (!client.login(user, password))
			throw new IOException("FTP login failed: " + client.getReplyString());
		if (client instanceof FTPSClient) {
			((FTPSClient) client).execPBSZ(0);
			((FTPSClient) client).execPROT("P");
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		if (directory != null && directory.length() > 0 && !client.changeWorkingDirectory(directory))
			throw new IOException("FTP directory not found: " + directory);
	}

	public void disconnect() {
		if (client != null) {
			try {
				if (client.isConnected()) {
					client.logout();
					client.disconnect();
				}
			} catch (IOException e) {
			}
			client = null;
		}
	}

	/**
	 * "Text" is a case-sensitive substring test, "Regex" uses find(); any other type matches
	 * nothing.
	 */
	Boolean matches(String name) {
		if (searchType.compareToIgnoreCase("Text") == 0)
			return name.indexOf(searchPattern) > -1;
		if (searchType.compareToIgnoreCase("Regex") == 0)
			return Pattern.compile(searchPattern).matcher(name).find();
		return false;
	}

	/**
	 * Contents of the matching files of the directory, at most limit of them (a negative limit
	 * means all). Matched, unmatched or all examined files are deleted as deleteMethod tells.
	 */
	public ArrayList<String> fetchMatchingFiles(Integer limit) throws IOException {
		ArrayList<String> contents = new ArrayList<String>();

		for (FTPFile file : client.listFiles()) {
			if (!file.isFile())
				continue;
			String name = file.getName();
			Boolean matched = matches(name);
			if (matched) {
				if (limit > -1 && contents.size() >= limit)
					break;
				contents.add(retrieve(name));
			}
			if (deleteMethod.compareToIgnoreCase("DeleteALL") == 0
					|| (matched && deleteMethod.compareToIgnoreCase("DeleteMatched") == 0)
					|| (!matched && deleteMethod.compareToIgnoreCase("DeleteUnmatched") == 0))
				delete(name);
		}

		return contents;
	}

	String retrieve(String name) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (!client.retrieveFile(name, content))
			throw new IOException("FTP retrieve failed for " + name + ": " + client.getReplyString());
		return content.toString();
	}

	void delete(String name) throws IOException {
		if (!client.deleteFile(name))
			throw new IOException("FTP delete failed for " + name + ": " + client.getReplyString());
	}
}
