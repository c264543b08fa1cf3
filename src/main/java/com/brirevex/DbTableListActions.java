/*
 * Handles the buttons of the database table list: Cancel, Refresh, Delete, New, Open and
 * ViewTable, matched ignoring case. Delete, New and Open post XML requests to the owner's server
 * URL plus servlet path. Open loads the chosen table file into a new DbTableEditor wired to
 * DbTableEditorActions and shows it in the owner's window. New hands over to Open in the same call
 * by rewriting the command, so the blocks must keep their order.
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

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * DbTableList Actions...
 *
 */
public class DbTableListActions implements ActionListener 
{
Logger logger;
MainWindow owner;
DbTableList tableList;

  public DbTableListActions(MainWindow p_owner, DbTableList p_tableList )
  {
  	owner = p_owner;
  	tableList=p_tableList;
  	logger = owner.logger;
  }
  /**
   * Commands are checked one after another with separate ifs, so one block may change strCommand
   * for a later one. Exceptions are logged and swallowed, letting the cursor return to default
   * afterwards.
   */
  public void actionPerformed(ActionEvent e) 
  {
			//					          1         2         3         4         5         6         7         8
			//				 012345678901234567890123456789012345678901234567890123456789012345678901234567890
			//      	     <Root>
			//                   <strCommand>xxxx</strCommand>
			//                   <strData>data1</strData>
			//                   <strData>data2</strData>
			//               </Root>
			String xmlRequest,strCommand,strData,result,strFileName,strFileData,url;
			Document xmlResp;
			GridBagConstraints c;
			
	
			owner.setCursor(owner.waitCursor);
			try
			{	
				strCommand = e.getActionCommand();
				logger.info("DbTables Definitions form item [" + strCommand + "] was pressed.");
				if(strCommand.compareToIgnoreCase("Cancel")==0)
				{
					owner.clearContent();
					owner.repaint();
					owner.setVisible(true);
				}	
				if(strCommand.compareToIgnoreCase("Refresh")==0)
				{
					tableList.refresh();
				}
				if(strCommand.compareToIgnoreCase("Delete")==0)
				{
					// The list holds table names as strings; with nothing selected this is null
					// and only a notice is shown.
					strData = (String)tableList.list.getSelectedValue();
					if(strData==null)
					{	
						JOptionPane.showMessageDialog(owner.getContentPane(),"A Table must be selected for this operation.", "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
					}
					else	
					{
						Integer answer = JOptionPane.showConfirmDialog(owner.getContentPane(),"Are you sure want to delete:" + strData + " and its database table ?","Database tables manipulation", JOptionPane.YES_NO_OPTION);
						if(answer==JOptionPane.YES_OPTION)
						{
							//<Root>
							//   <strCommand>deleteDbFile</strCommand>
							//   <strData>Mens suit jacket and pants</strData>
							//</Root>
									
							xmlRequest = "<Root>\t<strCommand>deleteDbFile</strCommand>\t<strData>" + strData + "</strData>" + "</Root>";
							url = owner.serverUrl + owner.servletPath;
							// The list is refreshed only when a response arrives, so a failed
							// request leaves the shown list as it was.
							xmlResp = SwingHTTPUtilities.sendRequest(owner, url, xmlRequest,logger);
									
							if( xmlResp!=null)
							{	
								result =  xmlResp.getValue("Result",(String)null);
								JOptionPane.showMessageDialog(owner.getContentPane(),result, "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
													
								//refresh the tree display..
								tableList.refresh();
							}
						}
					}
				}
				
				if(strCommand.compareToIgnoreCase("New")==0)
				{
					// Null means the dialog was cancelled, and then nothing is sent.
					strData = JOptionPane.showInputDialog(null,"Enter Table File Name (Not full path): ", "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);						
					if(strData!=null)
					{	
						// Names holding "..", "/", "\" or "~" are refused before any request, e.g.
						// "../x" or "a/b"; a name such as "Orders" goes to the server as typed.
						if(strData.indexOf("..")>-1||strData.indexOf("/")>-1||strData.indexOf("\\")>-1||strData.indexOf("~")>-1)
						{
							JOptionPane.showMessageDialog(owner.getContentPane(),"Table name may not conain ..,~,/,\\ letters" , "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							xmlRequest = "<Root>\t<strCommand>createDbFile</strCommand>\t<strData>" + strData + "</strData>" + "</Root>";
							url = owner.serverUrl + owner.servletPath;
							xmlResp = SwingHTTPUtilities.sendRequest(owner, url, xmlRequest,logger);
										
							if(xmlResp != null)
							{
								// Switching the command to Open makes the Open block below run in
								// this same call and open the new table.
								strCommand="Open";
									
								//load the new DbTable
								tableList.refresh();
								// Selecting the new name is what the Open block then reads through
								// getSelectedValue.
								tableList.list.setSelectedValue(strData,true);
							}	
						}				
					}		
				}		
					
				if(strCommand.compareToIgnoreCase("Open")==0)
				{
					strData = (String)tableList.list.getSelectedValue();
					if(strData==null)
					{	
						JOptionPane.showMessageDialog(owner.getContentPane(),"A Table must be selected for this operation.", "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						// The editor and its listener are built before the request; if no response
						// comes back the editor is never shown.
						DbTableEditor editor = new DbTableEditor(owner,tableList,null);
						editor.setActionListener(new DbTableEditorActions(owner,editor));
									
						owner.getSize();
						//Create and fill the DbTable form fields.
						xmlRequest = "<Root>\t<strCommand>getDbFileData</strCommand>\t<strData>" + strData + "</strData>" + "</Root>";
						url = owner.serverUrl + owner.servletPath;
						xmlResp = SwingHTTPUtilities.sendRequest(owner, url, xmlRequest,logger);
									
						if(xmlResp != null)
						{
							strFileName =  xmlResp.getValue("FileName","");
							strFileData =  xmlResp.getValue("FileData","");
								
							// FileData arrives Base64 encoded, matching how DbTableEditorActions
							// encodes it on save; the bytes become text in the platform default
							// charset.
							editor.setFileData(new String(Base64Codec.decodeBytes(strFileData)));
							editor.setFileName(strFileName);
							// The editor's ViewTable strips this "DbTable:" prefix to get the
							// table name back.
							editor.fileCode = "DbTable:" + strData;
									
							c = new GridBagConstraints();
							owner.clearContent();
									
							// The editor has zero weight while the blank labels in column 1 get
							// weight 1, so they take up the spare width and height and the editor
							// keeps its natural size.
							c.weightx =0.0;
							c.weighty =0.0;
				    	    owner.getContentPane().add(editor ,c);
				    	    c.weightx =1.0;
				    	    c.weighty =1.0;
				    	    c.gridx = 1;
				    	    owner.getContentPane().add(new JLabel(" "), c);
				    	    c.gridy = 1;
				    	    owner.getContentPane().add(new JLabel(" "), c);
									
				    	    owner.refreshView();
							owner.repaint();
							owner.setVisible(true);
						}
					}
				}
					
				if(strCommand.compareToIgnoreCase("ViewTable")==0)
				{
					strData = (String)tableList.list.getSelectedValue();
					if(strData==null)
					{	
						JOptionPane.showMessageDialog(owner.getContentPane(),"A Table must be selected for this operation.", "Database tables manipulation", JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						FormState form = (FormState)owner.controllers.get("SQLQueryEditor");
						if(form!=null)
						{
							String query = form.model.fields.get(0).textField.getText();
							// Unlike the editor's ViewTable, an existing query is also replaced
							// when it does not mention the selected table, ignoring case: with
							// "SELECT * FROM Orders" and "Items" selected, the field becomes
							// "SELECT * FROM Items".
							if(query==null || query.length() ==0 || StringUtils.isBlank(query) || query.toUpperCase().indexOf(strData.toUpperCase())==-1)
							{	
								form.model.fields.get(0).textField.setText("SELECT * FROM " + strData);
							}
							owner.navigator.openReport((HashMap)null, "SQLQueryEditor", "SQLQuery Analyzer:" + strData);
						}	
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
	
}
