package com.rj.common.swing;

import com.brirevex.IniConfig;

/**
 * The server and the user a client talks to, kept in the [General] section of the connection
 * INI file: ServerURL, User and Password (the Base64 of the password's MD5, as sent to the
 * server).
 */
public class ServerConnection {

	IniConfig connectionInfo;
	public String serverUrl = null;
	public String username = null;
	public String encodedPassword = null;

	public ServerConnection(IniConfig a_connectionInfo) {
		connectionInfo = a_connectionInfo;
		serverUrl = connectionInfo.getValue("General", "ServerURL");
		username = connectionInfo.getValue("General", "User");
		encodedPassword = connectionInfo.getValue("General", "Password");
	}

	/**
	 * Writes the three values back; as with every IniConfig, only keys the file already has are
	 * written.
	 */
	public void save() {
		connectionInfo.setValue("General", "ServerURL", serverUrl);
		connectionInfo.setValue("General", "User", username);
		connectionInfo.setValue("General", "Password", encodedPassword);
		connectionInfo.save();
	}
}
