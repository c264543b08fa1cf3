package com.rj.common.swing;

import com.brirevex.ExceptionFormatter;
import com.rj.common.apache.abstraction.HttpRequestClient;
import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Sends a request XML (<Root><strCommand/><strData/></Root>) to a servlet as the form field
 * RequestXML and reads its reply (<root><ReturnCode/><Result/></root>).
 */
public class SwingHTTPUtilities {

	/**
	 * Sends with the user and password of the window's session; a failure is shown in a
	 * message box.
	 */
	public static Document sendRequest(MainWindow window, String url, String requestXml, Logger logger) {
		return sendRequest(url, window.session.username, window.session.encodedPassword, requestXml, logger, true);
	}

	/**
	 * The credentials go in a <Credentials> element before the closing root tag. Returns the
	 * reply, or null when the request failed or the reply's ReturnCode is not 0; the failure is
	 * logged, and also shown when showErrors is set.
	 */
	public static Document sendRequest(String url, String user, String encodedPassword, String requestXml,
			Logger logger, boolean showErrors) {
		Document reply = null;
		String error = null;
		int rootEnd = requestXml.toLowerCase().lastIndexOf("</root>");
		String request = requestXml.substring(0, rootEnd)
				+ "<Credentials><User>" + user + "</User><Password>" + encodedPassword + "</Password></Credentials>"
				+ requestXml.substring(rootEnd);
		try {
			reply = new Document(new HttpRequestClient().post(url, "RequestXML", request));
			if (reply.getValue("ReturnCode", "-1").trim().compareTo("0") != 0) {
				error = reply.getValue("Result", "");
				reply = null;
			}
		} catch (Exception e) {
			ExceptionFormatter.logException(e, logger);
			error = ExceptionFormatter.summarize(e);
		}
		if (error != null) {
			logger.warning("Request to " + url + " failed: " + error);
			if (showErrors) {
				JOptionPane.showMessageDialog(null, error, "Server request", JOptionPane.ERROR_MESSAGE);
			}
		}
		return reply;
	}
}
