/*
 * Handles the buttons of the table config editor by action command. Save, CreateTable, UpdateTable
 * and DeleteTable each post an XML request to the owner's server URL plus servlet path and show
 * the returned Result. The three table commands save the editor's file first, so the server works
 * on the current config. Cancel puts the editor's table list back as the window content, and
 * ViewTable opens the SQL query editor on the table named by the editor's file code.
 */
package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Table Config file Editor Actions...
 *
 */
public class DbTableEditorActions implements ActionListener 
{
Logger logger;
MainWindow owner;
DbTableEditor editor;

  public DbTableEditorActions(MainWindow p_owner, DbTableEditor p_editor )
  {
  	owner = p_owner;
  	editor=p_editor;
  	logger = owner.logger;
  }
  /**
   * Each command is tested ignoring case by its own if rather than else-if. Any exception is
   * logged and swallowed, so the cursor set to wait here still goes back to default at the end.
   */
  public void actionPerformed(ActionEvent e) 
  {
			String xmlRequest,strCommand,url,result;
			Document xmlResp;
			GridBagConstraints c;
			
	
			owner.setCursor(owner.waitCursor);
			try
			{	
				strCommand = e.getActionCommand();
				logger.info("Edit Database table Config File form item [" + strCommand + "] was pressed.");
				if(strCommand.compareToIgnoreCase("Cancel")==0)
				{
					c = new GridBagConstraints();
					owner.clearContent();
					
					c.weightx =0.0;
					c.weighty =0.0;
		    	    owner.getContentPane().add(editor.tableList,c);
	
					owner.repaint();
					owner.setVisible(true);
				}
				
				if(strCommand.compareToIgnoreCase("Save")==0)
				{
					// Shows what saveEditorFile returns: the server's Result, or its failure text
					// when no response came back.
					result = saveEditorFile();				
					JOptionPane.showMessageDialog(owner.getContentPane(),result, "Information", JOptionPane.INFORMATION_MESSAGE);
					
				}
				if(strCommand.compareToIgnoreCase("CreateTable")==0)
				{
					//Save the config NOW!!!!
					saveEditorFile();
					
					//Create DbTable
					xmlRequest = "<root>\t<strCommand>createDbTable</strCommand>\t<strData>" + editor.fileCode + "</strData>" + "</root>";
					url = owner.serverUrl + owner.servletPath;
					xmlResp = SwingHTTPUtilities.sendRequest(owner,url, xmlRequest,logger);
										
					// A null response shows nothing, and the result of the save above is never
					// shown for these commands.
					if(xmlResp != null)
					{
						result = xmlResp.getValue("Result",(String)null);	
						JOptionPane.showMessageDialog(owner.getContentPane(),result, "Information", JOptionPane.INFORMATION_MESSAGE);
					}	
				}	
				
				if(strCommand.compareToIgnoreCase("UpdateTable")==0)
				{
					//Save the config NOW!!!!
					saveEditorFile();
					
					//Update DbTable
					xmlRequest = "<root>\t<strCommand>updateDbTable</strCommand>\t<strData>" + editor.fileCode + "</strData>" + "</root>";
					url = owner.serverUrl + owner.servletPath;
					xmlResp = SwingHTTPUtilities.sendRequest(owner,url, xmlRequest,logger);
										
					if(xmlResp != null)
					{
						result = xmlResp.getValue("Result",(String)null);	
						JOptionPane.showMessageDialog(owner.getContentPane(),result, "Information", JOptionPane.INFORMATION_MESSAGE);
					}	
				}
				if(strCommand.compareToIgnoreCase("DeleteTable")==0)
				{
					//Save the config NOW!!!!
					saveEditorFile();
					
					//Delete DbTable
					xmlRequest = "<root>\t<strCommand>deleteDbTable</strCommand>\t<strData>" + editor.fileCode + "</strData>" + "</root>";
					url = owner.serverUrl + owner.servletPath;
					xmlResp = SwingHTTPUtilities.sendRequest(owner,url, xmlRequest,logger);
										
					if(xmlResp != null)
					{
						result = xmlResp.getValue("Result",(String)null);	
						JOptionPane.showMessageDialog(owner.getContentPane(),result, "Information", JOptionPane.INFORMATION_MESSAGE);
					}	
				}	
				
				if(strCommand.compareToIgnoreCase("ViewTable")==0)
				{
					// Opening a table from the list sets the file code to "DbTable:" plus the
					// table name, so "DbTable:Orders" gives "Orders".
					String tableName = StringUtils.replace(editor.fileCode,"DbTable:","");
										
					// Works only if the owner registered a controller under this name; otherwise
					// the command does nothing.
					FormState form = (FormState)owner.controllers.get("SQLQueryEditor");
					if(form!=null)
					{
						String query = form.model.fields.get(0).textField.getText();
						// An existing query is kept; only an empty or blank first field gets a
						// select of the whole table.
						if(query==null || query.length() ==0 || StringUtils.isBlank(query) )
						{	
							form.model.fields.get(0).textField.setText("SELECT * FROM " + tableName);
						}
						owner.navigator.openReport((HashMap)null,"SQLQueryEditor", "SQLQuery Analyzer:" + tableName);
					}	
				}	
			}
			catch(Exception ex)
			{
				ExceptionFormatter.logException(ex,logger);
			}	
					
		owner.setCursor(owner.defaultCursor);
  }
  public void setLogger(Logger p_logger)
  {
  	logger=p_logger;
  }
  /**
   * Returns the server's Result, "Save Operation failed" when no response arrives, or null when
   * the response has no Result. The text is Base64 encoded so markup in it cannot break the
   * request, and the Data element is wrapped in CDATA so it travels as the text of strData.
   */
  private String saveEditorFile()
  {
    	String xmlRequest,url;
    	String strResp = "Save Operation failed";
	Document xmlResp;
	
    	String editorData = this.editor.getFileData();
		//Form the <Data> element from this object
		xmlRequest = "<Data>" +
					"\t<FileCode>"     + this.editor.fileCode     + "</FileCode>" + 
					"\t<FileData>"     + Base64Codec.encode(editorData)     + "</FileData>" + 
					"</Data>";
		
		//Form and Send the save data request..
		xmlRequest = "<root>\t<strCommand>saveFileData</strCommand>\t<strData><![CDATA[" + xmlRequest + "]]></strData>" + "</root>";
		url = owner.serverUrl + owner.servletPath;
		xmlResp = SwingHTTPUtilities.sendRequest(owner,url, xmlRequest,logger);

		//display response	
		if( xmlResp != null)
		{	
			strResp =  xmlResp.getValue("Result",(String)null);
		}
		return strResp;
  }
	
}
