package com.brirevex;

import com.rj.common.jfreechart.RJFreeChart;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FieldEntry;
import com.rj.common.io.FileUtil;
import com.rj.common.logger.LogUtil;
import com.rj.common.swing.AppWindow;
import com.rj.common.swing.MainWindow;
import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.swing.SwingValues;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jfree.chart.ChartPanel;

public abstract class InputFormActionHandler extends AppWindow {

	Boolean busy = false;

	public InputFormActionHandler(MainWindow aMainWindow) {
		super(aMainWindow);
	}

	/**
	 * Input Form action handles all actions event that occur by a button push
	 * from an input form. This method refreshes the tables from a current
	 * selected form, adding/updating of records, requesting job list, deleting
	 * jobs or record, truncating a table and more. Most of the actions are
	 * server post with a web request: Get, Save, Delete, Refresh, etc... The
	 * action path is a combination from a message command and a data stream. A
	 * message command is a command to be execute. Most of them are
	 * pre-determined for which a web service response is designed for.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {

		try {

			window.setCursor(window.waitCursor);

			//Get Current Form data, key/value pairs to present and modify, this
			//is done for every type of form with required content.
			Controller aController = window.controllers.get(window.currentForm);
			String command = evt.getActionCommand();

			logger.info("Input Form Action item [" + command
					+ "] was pressed.");

			FormItem anAction = null;

			if (aController.formMap != null) {
				anAction = aController.formMap.get(command);
			}

			if (command.compareToIgnoreCase("Login") == 0) {

				aController = window.controllers.get(command);

				String user = SwingValues
						.getValue(aController.model.fieldMap
								.get("strUserName".toUpperCase()));

				if ((user != null) && (user.length() != 0)
						&& (!StringUtils.hasInvalidChars(user))) {

					String server = SwingValues
							.getValue(aController.model.fieldMap.get("strURL"
									.toUpperCase()));

					if ((server != null) && (server.length() != 0)
							&& (!StringUtils.hasInvalidChars(server))) {
						String password = SwingValues
								.getValue(aController.model.fieldMap
										.get("strPassword".toUpperCase()));

						Boolean isSavePassword = BooleanParser
								.parse(SwingValues
										.getValue(aController.model.fieldMap
												.get("strSavePassword"
														.toUpperCase())));

						window.session.username = user;
						window.session.serverUrl = server;
						window.session.encodedPassword = Base64Codec
								.encode(HashUtil.md5(password.getBytes()));

						window.dialog.dispose();
						window.dialog = null;

						window.setLoggedIn(true);

						if (window.loggedIn == true) {

							// Save authorization
							if (isSavePassword == true) {
								window.session.save();
							}
							//Load original main window menu
							window.showMainMenu();
						}

					} else {
						JOptionPane.showMessageDialog(window
								.getContentPane(),
								"No Server URL was given.", command,
								JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(
							window.getContentPane(),
							"No user was given.", command,
							JOptionPane.INFORMATION_MESSAGE);
				}
			}

			if (command.compareToIgnoreCase("Refresh") == 0) {
				if ((aController.formType.compareToIgnoreCase("Report") == 0)||(aController.formType.compareToIgnoreCase("CSVFile") == 0)){
					refreshTable();
				}
				if (aController.formType.compareToIgnoreCase("Graph") == 0) {
					showGraphData();
				}
				if (aController.formType.compareToIgnoreCase("Widgets") == 0) {
					aController.model.refreshCombos();
				}
				window.refreshView();
			}

			if (command.compareToIgnoreCase("Update_in_prop_file") == 0) {
				writePropertiesFromFields();
				window.navigator.showPanel("Logo");
			}

			if ((command.compareToIgnoreCase("SavePropFileData") == 0)
					|| (command.compareToIgnoreCase("SaveProvisioningFileData") == 0)
					|| (command.compareToIgnoreCase("SaveIpIncludeListFileData") == 0)) {

				// Send file data content to the server for save action.
				// Encoded in Base64 and parsed into an Xml stream.
				String data = SwingValues
						.getValue(aController.model.fieldMap
								.get("strFileData".toUpperCase()));
				data = Base64Codec.encode(data.getBytes());
				String requestXml = "<Root>"
						+ "\t<strCommand>"
						+ command
						+ "</strCommand>"
						+ "\t<strData><![CDATA["
						+ data
						+ "]]></strData>"
						+

						"</Root>";

				String url = window.serverUrl
						+ window.servletPath;

				Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
						requestXml, logger);

				if (xmlDoc != null) {

					String response = xmlDoc.getValue("Result",
							(String) null);

					JOptionPane.showMessageDialog(window
							.getContentPane(), response, command,
							JOptionPane.INFORMATION_MESSAGE);

				}

				//Return to Logo Panel
				window.navigator.showPanel("Logo");
			}

			if ((command.compareToIgnoreCase("Add_Record_To_Table") == 0)
					|| (command
							.compareToIgnoreCase("Update_Record_In_Table") == 0)) {

				//Get Data record parameters for saving on server side.
				window.lastCommand = command;

				//goToForm is the name of the Form
				if (anAction != null && anAction.goToForm != null) {

					//Push this form as history, by key
					window.history.add(aController.formKey);

					//Add or Edit Form is to be displayed from this point.
					window.currentForm = anAction.goToForm;

					//Save up the record parameters and transfer to next form
					window.pendingRecord = anAction.parameters;

					FormState anAddForm = (FormState) window.controllers
							.get(window.currentForm);

					if (command.compareToIgnoreCase("Add_Record_To_Table") == 0) {
						//Reset each field of the Add Form to its default value.
						for (FormField aField : anAddForm.model.fields) {
							FormParameter aParameter = (FormParameter) aField;
							SwingValues.setValue(aParameter,
									aParameter.defaultValue);
						}
					}

					FormState aFormState = (FormState) aController;

					//Get the selected record and pass it through the next form.
					if (command
							.compareToIgnoreCase("Update_Record_In_Table") == 0) {
						window.selectedRow = aFormState.resultTable.getSelectedRow();
					} else {
						window.selectedRow = null;
					}
					//Show the Add/Edit Record Form, pass new record parameters for a sub-form selected element.
					window.navigator.showRecordForm(anAction.parameters,
							window.currentForm);
				}
			}

			if (command.compareToIgnoreCase("Save_Record_In_Table") == 0) {
				if (anAction.parameterList.size() > 0) {
					//Save Multiple CSV records sent in parameterList (HashMaps List).
					saveRecordList(window.lastCommand, anAction.parameterList);
				} else {
					if (window.pendingRecord != null) {
						//Save Record Parameters to CSV or Data Record.
						saveRecord(window.pendingRecord);
					}
				}

				//Return from Add Form to the top of the history.
				if (window.history.size() > 0) {
					// Pop Add form key
					window.currentForm = window.history.remove(window.history
							.size() - 1);

					window.navigator.showRecordForm(anAction.parameters,
							window.currentForm);
				} else {
					//Display the Logo Panel
					window.navigator.showPanel("Logo");
				}

				if (window.dialog != null) {
					// Close dialog if it has been displayed.
					window.dialog.dispose();
					window.dialog = null;
				}
			}

			if (command
					.compareToIgnoreCase("Save_Single_Record_In_Table") == 0) {
				saveDbRecord(anAction.parameters);
				window.navigator.showRecordForm(anAction.parameters,
						window.currentForm);
			}

			if ((command
					.compareToIgnoreCase("Delete_Record_From_Table") == 0)
					&& anAction != null && anAction.parameters != null) {

				handleRecords(anAction.parameterList);

				//Refresh the table list.
				refreshTable();
			}

			if (command.compareToIgnoreCase("Truncate_Table") == 0) {
				truncateTable();
			}

			if (command.compareToIgnoreCase("Cancel") == 0) {
				if (window.dialog != null) {
					// Close dialog if its action was canceled.
					window.dialog.dispose();
					window.dialog = null;
					if (window.previousForm != null) {
						window.currentForm = window.previousForm;
						window.previousForm = null;
					}
					if (window.loggedIn == false) {
						System.exit(0);
					}
				} else {
					//If no dialog has been displayed, use internal history
					if (window.history.size() > 0) {
						window.currentForm = window.history.remove(window.history
								.size() - 1);

						//Return to the database tables view
						if (window.currentForm
								.compareToIgnoreCase("DbTablesManagement") == 0) {
							window.navigator.showDbTables();
						} else {
							//Back to current form, re-render current form from history,
							window.navigator.showRecordForm(anAction.parameters,
									window.currentForm);
						}
					} else {
						//Display the Logo Panel
						window.navigator.showPanel("Logo");
					}
				}

			}

			/* Save the properties file form, then reload the server URL and
			 * the verbosity from the properties file.*/
			if ((command.compareToIgnoreCase("Save") == 0)
					&& (aController.formType.compareToIgnoreCase("PropertiesFile") == 0)) {
				aController.model.saveToIni();

				IniConfig config = new IniConfig(window.propertiesPath);
				window.serverUrl = config.getValue("General", "ServerURL");
				String verboseValue = config.getValue("General", "Verbose");
				LogUtil.setLevel(logger, verboseValue);

				JOptionPane.showMessageDialog(window.getContentPane(),
						"Save completed successfuly.", "Save File",
						JOptionPane.INFORMATION_MESSAGE);
				//Display the Logo Panel
				window.navigator.showPanel("Logo");
			}

			/*Save the contents of the form to local file system; if it is the
			 * properties file, reload its settings*/
			if (command.compareToIgnoreCase("SaveLocalFile") == 0) {
				String fileName = SwingValues
						.getValue(aController.model.fieldMap
								.get("strFileName".toUpperCase()));
				String fileData = SwingValues
						.getValue(aController.model.fieldMap
								.get("strFileData".toUpperCase()));

				FileUtil.writeFile(fileName, fileData);

				//For Properties file save as, Update server path and other properties by loading received content values.
				File aReceivedFile = new File(fileName);
				File aLocalFile = new File(window.propertiesPath);

				if ((aReceivedFile.getAbsolutePath()
						.compareToIgnoreCase(aLocalFile.getAbsolutePath()) == 0)) {

					IniConfig config = new IniConfig(window.propertiesPath);
					window.serverUrl = config.getValue("General", "ServerURL");
					String verboseValue = config.getValue("General", "Verbose");
					LogUtil.setLevel(logger, verboseValue);
				}

				JOptionPane.showMessageDialog(window.getContentPane(),
						"Save completed successfuly.", "Save File",
						JOptionPane.INFORMATION_MESSAGE);
				window.modified = true;
			}

			if (command.compareToIgnoreCase("Print to CSV") == 0) {
				printToCsv();
			}

			if (command.compareToIgnoreCase("Select ALL") == 0) {
				setAllSelected(true);
			}

			if (command.compareToIgnoreCase("Reset Selection") == 0) {
				setAllSelected(false);
			}

			if (command.compareToIgnoreCase("MapGeneratorCancel") == 0) {
				DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder =
						window.treeHolders
						.get("MapGeneratorTreeProperties");
				aDiscoveryRulesTreeHolder.selectedPath = null;
				aDiscoveryRulesTreeHolder.refreshView(window);
			}

			if (command.compareToIgnoreCase("MapGeneratorSave") == 0) {
				DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder =
						window.treeHolders
						.get("MapGeneratorTreeProperties");
				/*Save map in tree on the server, show a confirmation message
                and refresh the tree.*/
				saveMapNode(aController, aDiscoveryRulesTreeHolder,
						aDiscoveryRulesTreeHolder.selectedPath, true, true, true);
			}

			if (command.compareToIgnoreCase("MapGeneratorSaveNoNotify") == 0) {
				DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder =
						window.treeHolders
						.get("MapGeneratorTreeProperties");
				/*Save map in tree on the server without confirmation message,
                then refresh the tree.*/
				saveMapNode(aController, aDiscoveryRulesTreeHolder,
						aDiscoveryRulesTreeHolder.selectedPath, true, false, true);
			}

			if (command.compareToIgnoreCase("Set Event Owner") == 0) {
				setEventsOwner();
			}

			if (command.compareToIgnoreCase("Delete selected Events") == 0) {
				deleteEvents();
			}

			if (command.compareToIgnoreCase("Update_event_severity") == 0) {
				updateEventSeverity();
			}

			if (command.compareToIgnoreCase("Delete selected Event Actions") == 0) {
				deleteEventActions();
			}

			if (command.compareToIgnoreCase("ShowUpdateUserPanel") == 0) {
				FormState aFormState = (FormState) aController;

				if ((aFormState.resultTable != null)
						&& (aFormState.resultTable
								.getSelectedRow() != null)) {

					//Get User name from Users list
					Integer selectedRow = aFormState.resultTable
							.getSelectedRow();
					String userName = (String) aFormState.resultTable.table.getValueAt(
							selectedRow, 0);
					String aRole = (String) aFormState.resultTable.table.getValueAt(
							selectedRow, 1);

					aController = window.controllers
						.get("UpdateUser");

					//Add the Update Panel to the history unless it is already there.
					if (aController.inHistory == false) {
						window.history.add(aController.formKey);
					}

					//Put retrieved record into update panel
					SwingValues.setValue(aController.model.fieldMap
							.get("strUserName".toUpperCase()), userName);
					SwingValues.setValue(aController.model.fieldMap
							.get("strRole".toUpperCase()), aRole);
					SwingValues.setValue(aController.model.fieldMap
							.get("strPassword".toUpperCase()), "nullpassword");
					SwingValues.setValue(aController.model.fieldMap
							.get("strReenterPassword".toUpperCase()), "nullpassword");
					aController.show(window);
				}
			}

			if ((command.compareToIgnoreCase("AddUser") == 0)
					|| (command.compareToIgnoreCase("UpdateUser") == 0)) {

				//Get User data from the form
				aController = window.controllers.get(command);

				String user = SwingValues
						.getValue(aController.model.fieldMap
								.get("strUserName".toUpperCase()));

				if ((user != null) && (user.length() != 0)
						&& (!StringUtils.hasInvalidChars(user))) {

					String aRole = SwingValues
							.getValue(aController.model.fieldMap
									.get("strRole".toUpperCase()));

					if ((aRole != null) && (aRole.length() != 0)
							&& (!StringUtils.hasInvalidChars(aRole))) {

						String password = SwingValues
								.getValue(aController.model.fieldMap
										.get("strPassword".toUpperCase()));

						String reenteredPassword = SwingValues
								.getValue(aController.model.fieldMap
										.get("strReenterPassword".toUpperCase()));

						if ((password != null) && (reenteredPassword != null)
								&& (password.compareTo(reenteredPassword) == 0)) {

							//Send the user data to the server.
							String data = "<Data>"
									+ "\t<strUserName>"
									+ user
									+ "</strUserName>";

							//Hash the password before sending it
							data += "\t<strPassword>"
									+ Base64Codec.encode(HashUtil.md5(password
											.getBytes())) + "</strPassword>";

							data += "\t<strRole>" + aRole + "</strRole>";

							data += "</Data>";

							String requestXml = "<Root>"
									+ "\t<strCommand>"
									+ command
									+ "</strCommand>"
									+ "\t<strData><![CDATA["
									+ data
									+ "]]></strData>"
									+

									"</Root>";

							String url = window.serverUrl
									+ window.servletPath;

							Document xmlDoc = SwingHTTPUtilities
									.sendRequest(window, url, requestXml,
											logger);

							if (xmlDoc != null) {

								String response = xmlDoc
										.getValue("Result", (String) null);

								JOptionPane.showMessageDialog(window
										.getContentPane(), response, command,
										JOptionPane.INFORMATION_MESSAGE);
								if ((response.indexOf("User Added") != -1)
									||
								(response.indexOf("User Updated") != - 1)) {
									//Close Dialog on success.
									window.dialog.dispose();
									window.dialog = null;

									//Refresh List
									ActionEvent events =
											new ActionEvent(this, 0,
													"Users management");
									window.navigator.actionPerformed(events);
								}
							}
						} else {
							JOptionPane.showMessageDialog(window
									.getContentPane(),
									"No Password given"
											+ " or Mismatch between password values."
											+ "",
									command, JOptionPane.INFORMATION_MESSAGE);
						}

					} else {
						JOptionPane.showMessageDialog(window
								.getContentPane(),
								"No Role was given.", command,
								JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(window
							.getContentPane(),
							"No user was given.", command,
							JOptionPane.INFORMATION_MESSAGE);
				}
			}

			if ((command.compareToIgnoreCase("Delete selected") == 0) ||
                (command.compareToIgnoreCase("Kill selected") == 0)) {
				String groupId = SwingValues.getValue(aController.formMap
                        .get("KillDeleteType").inputControl);
                if (groupId.compareToIgnoreCase("Selected") == 0) {
                    if (command.compareToIgnoreCase("Delete selected") == 0) {
                        runJobRequest("DeleteJobList");
                    } else {
                        runJobRequest("KillJobList");
                    }
                } else {
                    deleteJobGroup(command, groupId);
                }
			}

			if (command.compareToIgnoreCase("Restart selected") == 0) {
				restartJobs();
			}

            if (command.toUpperCase().indexOf("SHOW INPUT PANEL") == 0) {

				aController = window.controllers.get(anAction.goToForm);

				//Update history only once
				if (aController.inHistory == false) {
					window.history.add(aController.formKey);
				}

				//Load selected form status and show it.
				aController.show(window);
            }

			if (command.toUpperCase().indexOf("SHOW SUBREPORT") == 0) {

				//Push this form as history, by key
				window.history.add(aController.formKey);

				FormState aFormState = (FormState) aController;
				//Send KeyFieldNickName parameter for subquery
				if ((aFormState.resultTable != null)
						&& (aFormState.resultTable.getSelectedRow() != null)
						&& (anAction != null)
						&& (anAction.goToForm != null)) {

					FormState aSubState = (FormState) window.controllers
							.get(anAction.goToForm);

					if (aSubState != null) {

						aSubState.keyFieldTrueName = anAction.parameters
								.get("KeyFieldTrueName".toUpperCase());

						aSubState.keyFieldValue = (String) aFormState.resultTable
								.getColumnValues(anAction.parameters
										.get("KeyFieldNickName".toUpperCase()))[0];

						aSubState.keyFieldType = anAction.parameters
								.get("KeyFieldType".toUpperCase());

						aSubState.subreportActive = true;
					}

					//Display the Sub-Report form
					window.navigator
							.showRecordForm(anAction.parameters,
									anAction.goToForm,
									anAction.parameters
											.get("Query".toUpperCase()));

					aSubState.subreportActive = false;
				}
			}

			if (command.compareToIgnoreCase("Selected Record Details") == 0) {

				FormState aFormState = (FormState) aController;

				if ((aFormState.resultTable != null)
						&& (aFormState.resultTable.getSelectedRow() != null)) {

					if ((anAction != null) && (anAction.goToForm != null)) {

						//Push this form as history, by key
						window.history.add(aController.formKey);

						//Detail Form is to be displayed from this point.
						window.currentForm = anAction.goToForm;

						//Load the details of a single item
						showRecordDetails(
								anAction.parameters
										.get("Query".toUpperCase()),
								anAction.parameters
										.get("KeyFieldTrueName"
												.toUpperCase()),
								(String) aFormState.resultTable
										.getColumnValues(anAction.parameters
												.get("KeyFieldNickName"
														.toUpperCase()))[0],
								anAction.parameters
										.get("KeyFieldType".toUpperCase()));
					}
				} else {
					JOptionPane.showMessageDialog(window
							.getContentPane(),
							"No Record was selected", command,
							JOptionPane.INFORMATION_MESSAGE);
				}
			}

			if (command.compareToIgnoreCase("ToMappingRulesTree") == 0) {

				DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder =
						window.treeHolders
						.get("MapGeneratorTreeProperties");

				FormState aFormState = (FormState) aController;

				if ((aFormState.resultTable != null)
						&& (aFormState.resultTable.getSelectedRow() != null)) {

					String aName = (String) aFormState.resultTable.
							getColumnValues("NAME")[0];
                    //Collapse all tree nodes to allow path find
					aDiscoveryRulesTreeHolder.setSubtreeExpanded(aDiscoveryRulesTreeHolder.tree.
							getNextMatch("Root",0, null), false);

					//Expand current path for updating
					TreePath aPathExpand = aDiscoveryRulesTreeHolder.buildTreePath(aName,
							"View", (DefaultMutableTreeNode) null,
							(TreePath) null);

					aDiscoveryRulesTreeHolder.tree.setSelectionPath(aPathExpand);
					aDiscoveryRulesTreeHolder.selectedPath = aPathExpand;
					aDiscoveryRulesTreeHolder.loadNode(aPathExpand, true);

					window.navigator.showTree("MapGeneratorTreeProperties",
							aDiscoveryRulesTreeHolder.tree.getNextMatch("Root",0, null));
				} else {
					JOptionPane.showMessageDialog(window
							.getContentPane(),
							"No Record was selected", command,
							JOptionPane.INFORMATION_MESSAGE);
				}
			}

			if (command.compareToIgnoreCase("ToMappingTree") == 0) {

				DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder =
						window.treeHolders
						.get("MapsTreeDisplay");

				FormState aFormState = (FormState) aController;

				if ((aFormState.resultTable != null)
						&& (aFormState.resultTable.getSelectedRow() != null)) {

					String aName = (String) aFormState.resultTable.
							getColumnValues("UUID")[0];

                    //Collapse all tree nodes to allow path find
					aDiscoveryRulesTreeHolder.setSubtreeExpanded(aDiscoveryRulesTreeHolder.tree.
							getNextMatch("Root",0, null), false);

                    //Expand current path for updating
					TreePath aPathExpand = aDiscoveryRulesTreeHolder.buildTreePath(aName,
                            (String) null,
							(DefaultMutableTreeNode) null,
							(TreePath) null);

					aDiscoveryRulesTreeHolder.tree.setSelectionPath(aPathExpand);
					aDiscoveryRulesTreeHolder.selectedPath = aPathExpand;
					aDiscoveryRulesTreeHolder.loadNode(aPathExpand, true);

					window.navigator.showTree("MapsTreeDisplay",
							aDiscoveryRulesTreeHolder.tree.getNextMatch("Root",0, null));
					window.currentForm = "MapDisplay";
				} else {
					JOptionPane.showMessageDialog(window
							.getContentPane(),
							"No Record was selected", command,
							JOptionPane.INFORMATION_MESSAGE);
				}
			}

			handleOwnAction(evt);
			if (window.modified == true) {
			}
			window.modified = false;

			window.repaint();
			window.setVisible(true);

		} catch (Exception e) {
			ExceptionFormatter.logException(e, logger);
		}
		window.setCursor(window.defaultCursor);
	}

	/**
	 * Write present edited field to property file.
	 */
	private void writePropertiesFromFields() {

		Controller aController = window.controllers
				.get(window.currentForm);

		for (FormField aField : aController.model.fieldMap.values()) {

			IniConfig config = new IniConfig(
					aField.propertiesPath);

			String[] propertyKeys = StringUtils.split(
					aField.settingKey, ".");

			config.setValue(propertyKeys[0], propertyKeys[1],
					SwingValues.getValue(aField));

			config.save();

		}
	}

	/**
	 * Sends each selected records based on given parameters to server.
	 *
	 * @param records
	 */
	public void handleRecords(ArrayList<HashMap<String, String>> records) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		for (HashMap<String, String> parameters : records) {

			if (aState.formType.compareToIgnoreCase("CSVFile") == 0) {
				/*Handle CSV records based on given parameters.*/
				handleCsvRecord(parameters);
			} else {
				sendRecordCommand(parameters);
			}
		}
	}

	/**
	 * Handle Commands on CSV records based on given parameters.
	 *
	 * @param parameters
	 */
	public void handleCsvRecord(HashMap<String, String> parameters) {
		String resultMessage = "Operation completed.";
		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		String aFilePath = window.csvSettings.get("CSVFilePath".toUpperCase());

		String csvKeyIndex = window.csvSettings.get("CSVFileKeyIndex"
				.toUpperCase());

		Integer keyIndex = 0;
		if (csvKeyIndex != null) {
			keyIndex = Integer.parseInt(csvKeyIndex);
		}

		String command = parameters.get("Command".toUpperCase());

		//Read current content of file
		ArrayList<ArrayList<String>> content = FileUtil.readCsv(aFilePath, ",",
				0);
		Boolean isPresent;
		int rowIndex;
		Integer i;

		//Records currently held by the form
		String xml = aState.resultTable.getDataXml();

		Document inXml = new Document(xml);
		ArrayList<XmlElement> records = inXml.getElements("Record");
		for (XmlElement record : records) {

			ArrayList<String> row = ParameterMaps
					.readParameterValues(record.toDocument(inXml));

			/*Find current CSV content based on primary key*/
			isPresent = false;
			rowIndex = 0;
			i = 0;
			for (ArrayList<String> values : content) {
				if (values.get(keyIndex).compareToIgnoreCase(row.get(keyIndex)) == 0) {
					rowIndex = i;
					isPresent = true;
				}
				i++;
			}

			if ((command != null)
					&& (command
					.compareToIgnoreCase("Delete_Record_From_Table") == 0)) {
				if (isPresent) {
					//Remove values at given index.
					content.remove(rowIndex);
					FileUtil.writeCsv(aFilePath, ",", content);
				}
			}

		}

		JOptionPane.showMessageDialog(window.getContentPane(),
				resultMessage, command, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Sends a single record with its given parameters to server.
	 *
	 * @param parameters
	 */
	public void sendRecordCommand(HashMap<String, String> parameters) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		String command = parameters.get("Command".toUpperCase());

		if (command != null) {

			String data = aState.resultTable.getDataXml();

			String requestXml = "<Root>" + "\t<strCommand>"
					+ command + "</strCommand>" + "\t<strData><![CDATA["
					+ data + "]]></strData>" +

					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;

			SwingHTTPUtilities.sendRequest(window, url, requestXml,
					logger);

		} else {
			String data = aState.resultTable.getDataXml();

			data += "<strParameters>" + ParameterMaps.toXml(parameters)
					+ "</strParameters>";

			String requestXml = "<Root>"
					+ "\t<strCommand>Delete_Record_From_Table</strCommand>"
					+ "\t<strData>" + "<Data>"
					+ data + "</Data></strData>"
					+ "</Root>";

			String url = window.serverUrl
					+ window.servletPath;

			SwingHTTPUtilities.sendRequest(window, url, requestXml,
					logger);

		}
	}

	/**
	 * Get the form contents and send it to the server for truncation.
	 */
	public void truncateTable() {

		Controller aController = window.controllers
				.get(window.currentForm);

		String tableName = ((FormState) aController).resultTable.getDataXml();
		String command = "TruncateTable";

		String requestXml = "<Root>" + "\t<strCommand>"
				+ command + "</strCommand>" + "\t<strData><![CDATA["
				+ tableName + "]]></strData>" +

				"</Root>";

		String url = window.serverUrl + window.servletPath;
		Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
				requestXml, logger);

		if (xmlDoc != null) {
			String response = xmlDoc.getValue("Result", (String) null);
			JOptionPane.showMessageDialog(window.getContentPane(), response,
					"Truncate Table", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Method to check whether a ParentId should be numeric or string based on a
	 * data type.
	 *
	 * @param parentIdClause
	 * @param parentId
	 * @param parentIdType
	 *
	 * @return the parent id condition
	 */
	public String buildParentIdClause(String parentIdClause,
			String parentId, String parentIdType) {

		parentIdClause = "nParentObjectId = ";

		if ((parentIdType != null)
				&& (parentIdType.compareToIgnoreCase("Integer") == 0)) {
			parentIdClause += parentId;
		} else {
			parentIdClause += "'" + parentId + "'";
		}
		return parentIdClause;
	}

	/**
	 * Load a single element by using a nick name of the key field and its
	 * value. Loads only a single record from the server.
	 *
	 * @param aQuery
	 * @param aKeyFieldTrueName
	 * @param aKeyFieldValue
	 * @param aKeyFieldType
	 */

	public void showRecordDetails(String aQuery, String aKeyFieldTrueName,
			String aKeyFieldValue, String aKeyFieldType) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		String data = "<Data>"
				+ "<LinesLimit>1</LinesLimit>";

		data += "<QueryType>"
				+ aQuery + "</QueryType>";

		String value = "";
		if ((aKeyFieldValue != null) && (aKeyFieldValue.length() > 0)) {
			value = Base64Codec.encode(aKeyFieldValue
					.getBytes());
		}

		data += "\t<Field>"
				+ "\t\t<Name>"
				+ aKeyFieldTrueName
				+ "</Name>"
				+ "\t\t<Value>"
				+ value
				+ "</Value>"
				+ "\t\t<Condition>"
				+ "="
				+ "</Condition>"
				+ "\t\t<Type>"
				+ aKeyFieldType
				+ "</Type>"
				+ "\t</Field>";

		data += "</Data>";

		String requestXml = "<Root>"
				+ "\t<strCommand>getQuery</strCommand>"
				+ "\t<strData><![CDATA["
				+ data + "]]></strData>" + "</Root>";

		String url = window.serverUrl
				+ window.servletPath;
		Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
				requestXml, logger);

		if (xmlDoc != null) {
			String response = xmlDoc.getValue("Result", (String) null);
			if (response != null) {
				//Present column names and values, each value a row.
				ArrayList<ArrayList<String>> rows = ResultSetParser
						.parseRows(new String(Base64Codec
								.decodeBytes(response)));

				ArrayList<ArrayList<String>> newRows = new ArrayList<>();

				ArrayList<String> columns = new ArrayList<>();
				columns.add("Field Name");
				columns.add("Value");
				newRows.add(columns);

				ArrayList<String> columnNames = rows.get(0);
				ArrayList<String> columnValues = rows.get(1);
				String fieldValue = "null";

				for (Integer i = 0; i < columnNames.size(); i++) {
					columns = new ArrayList<>();
					columns.add(columnNames.get(i));
					fieldValue = "null";
					if (columnNames.get(i).toUpperCase().indexOf("_TIME") > 0) {

						//Handle time fields with string conversion.
						fieldValue = columnValues
								.get(i);

						if ((fieldValue != null)
								&& (fieldValue
								.compareToIgnoreCase("null") != 0)
								&& (fieldValue.compareTo("-1") != 0)) {
							Integer timeIntValue = Integer
									.parseInt(fieldValue);

							fieldValue = new Date(timeIntValue * 1000L)
									.toString();
						}
						columns.add(fieldValue);
					} else {
						columns.add(columnValues.get(i));
					}

					newRows.add(columns);
				}

				aState.resultTable.setRows(newRows);
			}
		}

		//Display the Record Details Form
		aState.show(window);
	}

	/**
	 * Save a record to the CSV file or to the server table, depending on the
	 * type of the form shown before this one.
	 *
	 * @param parameters
	 */
	public void saveRecord(HashMap<String, String> parameters) {

		/*The form that was shown before this one, does modify CSV file or database.
		Use previous history key to find it*/
		FormState previousFormState = (FormState) window.controllers
				.get(window.history.get(window.history.size() - 1));

		if (previousFormState.formType.compareToIgnoreCase("CSVFile") == 0) {
			saveCsvRecord(parameters);
		} else {
			saveDbRecord(parameters);
		}
	}

	/**
	 * Save a single CSV record based on given parameters.
	 *
	 * @param parameters
	 */
	public void saveCsvRecord(HashMap<String, String> parameters) {
		String resultMessage = "Operation completed.";
		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		String aFilePath = window.csvSettings.get("CSVFilePath".toUpperCase());

		String csvKeyIndex = window.csvSettings.get("CSVFileKeyIndex".toUpperCase());

		Integer keyIndex = 0;
		if (csvKeyIndex != null) {
			keyIndex = Integer.parseInt(csvKeyIndex);
		}

		//Read current content of file
		ArrayList<ArrayList<String>> content = FileUtil.readCsv(aFilePath, ",",
				0);

		String csvLine = "";
		ArrayList<String> csvLineValues = new ArrayList<>();
		for (FormField aField : aState.model.fields) {
			String aValue = SwingValues.getValue(aField);
			csvLineValues.add(aValue);
			csvLine += aValue + ",";
		}

		csvLine = StringUtils.trimTrailingComma(csvLine) + "\n";

		/*Check if Key exists on CSV */
		Boolean isPresent = false;
		int rowIndex = 0;
		Integer i = 0;
		for (ArrayList<String> values : content) {
			if (values.get(keyIndex).compareToIgnoreCase(
					csvLineValues.get(keyIndex)) == 0) {
				rowIndex = i;
				isPresent = true;
			}
			i++;
		}

		String command = parameters.get("Command".toUpperCase());

		if ((command != null)
				&& (command
				.compareToIgnoreCase("Add_Record_To_Table") == 0)) {
			if (!isPresent) {
				//Add new tuple at the end of the file
				String current = FileUtil.readFile(aFilePath);
				FileUtil.writeFile(aFilePath, StringUtils
						.trimTrailingNewline(current) + "\n" + csvLine);
			} else {
				resultMessage = "Operation failed. Record already exists.";
			}
		}

		if ((command != null)
				&& (command
				.compareToIgnoreCase("Update_Record_In_Table") == 0)) {
			if (isPresent) {
				//Remove values at given index and add new added values.
				content.remove(rowIndex);
				content.add(rowIndex, csvLineValues);
				FileUtil.writeCsv(aFilePath, ",", content);
			} else {
				resultMessage = "Operation failed. Record was not found";
			}
		}

		JOptionPane.showMessageDialog(window.getContentPane(),
				resultMessage, command, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Save DB record based on given parameters.
	 *
	 * @param parameters
	 */
	public void saveDbRecord(HashMap<String, String> parameters) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		String command = parameters.get("Command".toUpperCase());

		Document xmlDoc = null;

		if (command != null) {

			String data = "<Data>";
			for (FormField aField : aState.model.fields) {
				FormParameter aParameter = (FormParameter) aField;

				data += "\t<Parameter>"
						+ "\t\t<Key>"
						+ aParameter.key
						+ "</Key>"
						+ "\t\t<Value><![CDATA["
						+ SwingValues
								.getValue(aParameter)
						+ "]]></Value>" + "\t</Parameter>";
			}
			data += "</Data>";

			String requestXml = "<Root>"
					+ "\t<strCommand>"
					+ command
					+ "</strCommand>"
					+ "\t<strData>"
					+ data
					+ "</strData>" +
					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;

			xmlDoc = SwingHTTPUtilities.sendRequest(window, url, requestXml,
					logger);

			if (xmlDoc != null) {

				String response = xmlDoc.getValue("Result", (String) null);

				JOptionPane.showMessageDialog(window.getContentPane(),
						response, command, JOptionPane.INFORMATION_MESSAGE);
			}
		}

	}

	/**
	 * Loop a CSV Records list of parameters and save each record.
	 *
	 * @param command
	 * @param records
	 */
	public void saveRecordList(String command,
			ArrayList<HashMap<String, String>> records) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		for (HashMap<String, String> parameters : records) {

			String data = "<Record>";
			for (FormField aField : aState.model.fields) {
				FormParameter aParameter = (FormParameter) aField;

				data += "\t<Parameter>"
						+ "\t\t<Key>"
						+ aParameter.key
						+ "</Key>"
						+ "\t\t<Value><![CDATA["
						+ SwingValues
								.getValue(aParameter)
						+ "]]></Value>" + "\t</Parameter>";
			}
			data += "</Record>";
			data += "<LastCommand>" + command + "</LastCommand>";
			data += "<strParameters>"
					+ ParameterMaps
							.toXml(parameters) + "</strParameters>";

			String requestXml = "<Root>"
					+ "\t<strCommand>Save_Record_In_Table</strCommand>"
					+ "\t<strData>"
					+ "<Data>"
					+ data + "</Data>" + "</strData>" + "</Root>";

			String url = window.serverUrl
					+ window.servletPath;

			SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);
		}
	}

	/**
	 * Print Table content to a user selected file path, Overwrite if path
	 * exist, give confirmation if an Overwrite is necessary.
	 */
	public void printToCsv() {

		Controller aController = window.controllers
				.get(window.currentForm);
		String aText = ((FormState) aController).resultTable.getCsvText();

		if ((aText == null) || (aText.length() == 0)) {
			JOptionPane.showMessageDialog(window.getContentPane(),
					"No data to print.", "Print to CSV",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			final JFileChooser fc = new JFileChooser();
			int returnVal = fc.showSaveDialog(window.getContentPane());
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();

				Integer isOverwrite = JOptionPane.YES_OPTION;
				if (file.exists()) {
					isOverwrite = JOptionPane.showConfirmDialog(
							window.getContentPane(),
							"File Exists. \nOverwrite?", "Print to CSV",
							JOptionPane.YES_NO_OPTION);
				}

				if (isOverwrite == JOptionPane.YES_OPTION) {
					FileUtil.writeFile(
							file.getAbsolutePath(), aText);

					JOptionPane.showMessageDialog(
							window.getContentPane(),
							"File saved.", "Print to CSV",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Send data fields to the server, then waits and displays the returned
	 * image in the form.
	 */
	public void showGraph() {
		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		Integer imageWidth = 200;
		Integer imageHeight = 200;

		try {
			String anImageSize = SwingValues
					.getValue(aState.model.fieldMap
							.get("ImageSize".toUpperCase()));

			String[] values = anImageSize.split(",");

			imageWidth = Integer.parseInt(values[0]);
			imageHeight = Integer.parseInt(values[1]);

		} catch (Exception e) {

		}

		String data = "<Data>"
				+ "<GraphType>"
				+ window.currentForm
				+ "</GraphType>";

		data += aState.buildParameters();

		data += "</Data>";

		String requestXml = "<Root>"
				+ "\t<strCommand>RRDGraph</strCommand>"
				+ "\t<strData><![CDATA[" + data
				+ "]]></strData>" + "</Root>";

		String url = window.serverUrl
				+ window.servletPath;
		Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
				requestXml, logger);

		if (xmlDoc != null) {

			String aBase64Image = xmlDoc.getValue("Result", (String) null);
			if (aBase64Image.indexOf("Error") == -1) {
				//Valid Image if no exception was found.
				byte[] anImageData = Base64Codec
						.decodeBytes(aBase64Image);

				if (anImageData == null) {
					JOptionPane.showMessageDialog(window.getContentPane(),
							"No data to display."
									+ aBase64Image,
							"Graphs", JOptionPane.INFORMATION_MESSAGE);
				} else {

					aState.imageView.setImage(anImageData,
							imageWidth, imageHeight);
				}
			}
		}
	}

	/**
	 * Call server to load extracted graph data, build and view the graph with
	 * JFreeChart.
	 */
	public void showGraphData() {
		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		Integer imageHeight = 200;
		Integer imageWidth = 200;

		try {
			imageHeight = Integer.parseInt(SwingValues
					.getValue(aState.model.fieldMap
							.get("ImageSize".toUpperCase())));

		} catch (Exception e) {

		}

		String data = "<Data>"
				+ "<GraphType>"
				+ window.currentForm
				+ "</GraphType>";

		data += aState.buildParameters();

		data += "</Data>";

		String requestXml = "<Root>"
				+ "\t<strCommand>RRDGraphData</strCommand>"
				+ "\t<strData><![CDATA[" + data
				+ "]]></strData>" + "</Root>";

		String url = window.serverUrl
				+ window.servletPath;
		Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
				requestXml, logger);

		if (xmlDoc != null) {

			RJFreeChart jfc = new RJFreeChart(xmlDoc, logger);
			jfc.datasetBuilder.buildDataset();
			jfc.createChart();
			ChartPanel chartPanel = new ChartPanel(jfc.chart, false);
			chartPanel.setPreferredSize(new Dimension(imageWidth,
					imageHeight));
			chartPanel.setMaximumSize(new Dimension(imageWidth, imageHeight));
			chartPanel.setDisplayToolTips(true);

			aState.chartView = chartPanel;
			aState.show(window);
		}

	}

	/**
	 * Call server to run job request on job list, job list is centered on user
	 * list selection of jobs.
	 *
	 * @param command
	 */
	public void runJobRequest(String command) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		Object values[] = aState.resultTable
				.getColumnValues("Job_Id");

		if (values.length > 0) {

			//Job ids are separated with a comma.
			String jobIds = "";

			for (Object value : values) {
				jobIds += (String) value + ",";
			}

			if (jobIds.length() > 0) {
				/*Remove the trailing comma*/
				jobIds = StringUtils.trimTrailingComma(jobIds);
			}
			String requestXml = "<Root>"
					+ "\t<strCommand>" + command
					+ "</strCommand>" + "\t<strData><![CDATA["
					+ jobIds + "]]></strData>" +

					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;
			Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);

			if (xmlDoc != null) {
				String response = xmlDoc.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						response, "Job Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}
			//Refresh kill/remove list after job request
			refreshTable();
		}

	}

    /**
     * Send a kill or delete request for a group of jobs.
     *
     * @param requestType
     * @param type
     */
    public void deleteJobGroup(String requestType, String type) {

        String data = "<Data>"
                + "<RequestType>" + requestType + "</RequestType>";
        data += "<KillDeleteType>"
                + type + "</KillDeleteType>";
        data += "</Data>";

        String requestXml = "<Root>"
                + "\t<strCommand>DeleteJobGroup</strCommand>"
                + "\t<strData><![CDATA[" + data
                + "]]></strData>" + "</Root>";

        String url = window.serverUrl
                + window.servletPath;
        Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
                requestXml, logger);

        if (xmlDoc != null) {
            String response = xmlDoc.getValue("Result", (String) null);
            JOptionPane.showMessageDialog(window.getContentPane(),
                    response, "Job Request:",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        //Refresh kill/remove list after job request
        refreshTable();
    }

	/**
	 * Call server to run a re-start job request on retrieved jobs.
	 */
	public void restartJobs() {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		Object values[] = aState.resultTable
				.getColumnValues("Job_Id");

		if (values.length > 0) {

			//Job ids are separated with a comma.
			String jobIds = "";

			for (Object value : values) {
				jobIds += (String) value + ",";
			}

			if (jobIds.length() > 0) {
				/*Remove the trailing comma*/
				jobIds = StringUtils.trimTrailingComma(jobIds);
			}
			String requestXml = "<Root>"
					+ "\t<strCommand>RestartJobList"
					+ "</strCommand>" + "\t<strData><![CDATA["
					+ jobIds + "]]></strData>" +

					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;
			Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);

			if (xmlDoc != null) {
				String response = xmlDoc.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						response, "Job Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}
			//Refresh jobs list after job request
			refreshTable();
		}

	}

	/**
	 * Call server to set owner of selected events.
	 */
	public void setEventsOwner() {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		//Get selected rows array with corresponding uuid rows.
		Integer[] rows = aState.resultTable.getSelectedRows();
		Integer uuidIndex = ColumnLookup.find(window.tableRows.get(0),
				"HIDE_UUID");

		//Loop rows but account for model header.
		ArrayList<Object> uuids = new ArrayList();
		for (Integer aRow : rows) {
			uuids.add(window.tableRows.get(aRow + 1).get(uuidIndex));
		}

		String[] eventUuids = uuids.toArray(new String[0]);
		String aOwner = SwingValues
				.getValue(aState.formMap.get("Owner")
						.inputControl);

		if (eventUuids.length > 0) {

			//UUIDs are sent to the server as a string separated with a comma.
			String objectUuids = "";

			for (String value : eventUuids) {
				objectUuids += value + ",";
			}

			if (objectUuids.length() > 0) {
				/*Remove the trailing comma*/
				objectUuids = StringUtils.trimTrailingComma(objectUuids);
			}
			String data = "<Data>" + "\n"
					+ "\t<EventsUUID>"
					+ objectUuids
					+ "</EventsUUID>"
					+ "\n"
					+ "\t<Owner>"
					+ aOwner
					+ "</Owner>" + "\n" + "</Data>" + "\n";

			String requestXml = "<Root>"
					+ "\t<strCommand>SetEventsOwner"
					+ "</strCommand>" + "\t<strData><![CDATA["
					+ data + "]]></strData>" +
					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;
			Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);

			if (xmlDoc != null) {
				String response = xmlDoc.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						response, "Event Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}

			//Refresh the events list after the request
			refreshTable();
		}
	}

	/**
	 * Call server to update selected events severity.
	 */
	public void updateEventSeverity() {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		//Get selected rows array with corresponding uuid rows.
		Integer[] rows = aState.resultTable.getSelectedRows();
		Integer uuidIndex = ColumnLookup.find(window.tableRows.get(0),
				"HIDE_UUID");

		//Loop rows but account for model header.
		ArrayList<Object> uuids = new ArrayList();
		for (Integer aRow : rows) {
			uuids.add(window.tableRows.get(aRow + 1).get(uuidIndex));
		}

		String[] eventUuids = uuids.toArray(new String[0]);
		String aSeverity = SwingValues
				.getValue(aState.formMap.get("Severity_color".toUpperCase())
						.inputControl);

		if (eventUuids.length > 0) {

			//UUIDs are sent to the server as a string separated with a comma.
			String objectUuids = "";

			for (String value : eventUuids) {
				objectUuids += value + ",";
			}

			if (objectUuids.length() > 0) {
				/*Remove the trailing comma*/
				objectUuids = StringUtils.trimTrailingComma(objectUuids);
			}
			String data = "<Data>" + "\n"
					+ "\t<EventsUUID>"
					+ objectUuids
					+ "</EventsUUID>"
					+ "\n"
					+ "\t<Severity>"
					+ aSeverity
					+ "</Severity>" + "\n" + "</Data>" + "\n";

			String requestXml = "<Root>"
					+ "\t<strCommand>UpdateEventSeverity"
					+ "</strCommand>" + "\t<strData><![CDATA["
					+ data + "]]></strData>" +
					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;
			Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);

			if (xmlDoc != null) {
				String response = xmlDoc.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						response, "Event Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}

			//Refresh the events list after the request
			refreshTable();
		}
	}

	/**
	 * Call server to delete Selected Events based on uuid list of events
	 * selected.
	 */
	public void deleteEvents() {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		//Get selected rows array with corresponding uuid rows.
		Integer[] rows = aState.resultTable.getSelectedRows();
		Integer uuidIndex = ColumnLookup.find(window.tableRows.get(0),
				"HIDE_UUID");

		//Loop rows but account for model header.
		ArrayList<Object> uuids = new ArrayList();
		for (Integer aRow : rows) {
			uuids.add(window.tableRows.get(aRow + 1).get(uuidIndex));
		}

		String[] eventUuids = uuids.toArray(new String[0]);

		if (eventUuids.length > 0) {

			//UUIDs are separated by a comma.
			String objectUuids = "";

			for (String value : eventUuids) {
				objectUuids += value + ",";
			}

			if (objectUuids.length() > 0) {
				/*Remove the trailing comma*/
				objectUuids = StringUtils.trimTrailingComma(objectUuids);
			}
			String data = "<Data>" + "\n"
					+ "\t<EventsUUID>"
					+ objectUuids
					+ "</EventsUUID>"
					+ "\n"
					+ "</Data>" + "\n";

			String requestXml = "<Root>"
					+ "\t<strCommand>DeleteEvents"
					+ "</strCommand>" + "\t<strData><![CDATA["
					+ data + "]]></strData>"
					+
					"</Root>";

			String url = window.serverUrl
					+ window.servletPath;
			Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);

			if (xmlDoc != null) {
				String response = xmlDoc.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						response, "Event Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}
			//Refresh the events list after the request
			refreshTable();
		}
	}

	/**
	 * Call server to delete Selected Event Actions based on the id list of
	 * event actions selected.
	 */
	public void deleteEventActions() {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		//Get selected rows array with corresponding id rows.
		Integer[] rows = aState.resultTable.getSelectedRows();
		Integer actionIdIndex = ColumnLookup.find(window.tableRows.get(0),
				"HIDE_ID");

		//Loop rows but account for model header.
		ArrayList<Object> actionIds = new ArrayList();
		for (Integer aRow : rows) {
			actionIds.add(window.tableRows.get(aRow + 1).get(actionIdIndex));
		}

		String[] objectActionIds = actionIds.toArray(new String[0]);

		if (objectActionIds.length > 0) {

			//Ids are separated by a comma.
			String eventActionIds = "";

			for (String value : objectActionIds) {
				eventActionIds += value + ",";
			}

			if (eventActionIds.length() > 0) {
				/*Remove the trailing comma*/
				eventActionIds = StringUtils.trimTrailingComma(eventActionIds);
			}
			String data = "<Data>" + "\n"
					+ "\t<EventActionsId>"
					+ eventActionIds
					+ "</EventActionsId>"
					+ "\n"
					+ "</Data>" + "\n";

			String requestXml = "<Root>"
					+ "\t<strCommand>DeleteEventActions"
					+ "</strCommand>" + "\t<strData><![CDATA["
					+ data + "]]></strData>"
					+ "</Root>";

			String url = window.serverUrl
					+ window.servletPath;
			Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
					requestXml, logger);

			if (xmlDoc != null) {
				String response = xmlDoc.getValue("Result", (String) null);
				JOptionPane.showMessageDialog(window.getContentPane(),
						response, "Event Action Request:",
						JOptionPane.INFORMATION_MESSAGE);
			}
			//Refresh the event actions list after the request
			refreshTable();
		}
	}

	public void setAllSelected(Boolean isAllSelected) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		aState.resultTable.setAllSelected(isAllSelected);
	}

	public void refreshTable() {
		FormState aState = (FormState) window.controllers
				.get(window.currentForm);
		if (aState.formType.compareToIgnoreCase("CSVFile") == 0) {
			loadCsvTable();
		} else {
			loadDbTable();
		}
	}

	/**
	 * get lines limit and query type from the form to pass to queryTable.
	 */
	public void loadDbTable() {
		FormState aState = (FormState) window.controllers
				.get(window.currentForm);
		String aLimit = SwingValues.getValue(aState.formMap
				.get("LinesLimit").inputControl);
		String queryType = aState.queryType;
		queryTable(aLimit, queryType);
	}

	/**
	 * Send query parameters to server side and load results of a queried table
	 * and place them in the Table object.
	 *
	 * @param aLinesLimit
	 * @param aQueryType
	 */
	public void queryTable(String aLinesLimit, String aQueryType) {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		String data = "<Data>" + "<LinesLimit>"
				+ aLinesLimit + "</LinesLimit>";

		data += "<QueryType>" + aQueryType
				+ "</QueryType>";

		data += aState.buildParameters();

		data += "</Data>";

		String requestXml = "<Root>"
				+ "\t<strCommand>getQuery</strCommand>"
				+ "\t<strData><![CDATA["
				+ data + "]]></strData>" +

				"</Root>";

		String url = window.serverUrl
				+ window.servletPath;
		Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
				requestXml, logger);

		if (xmlDoc != null) {

			String aValue = xmlDoc.getValue("Result", (String) null);

			if (aValue != null && aValue.length() > 0) {
				ArrayList<ArrayList<String>> rows = ResultSetParser.parseRows(new String(
						Base64Codec.decodeBytes(aValue)));
				//Set table rows with Database values
				aState.resultTable.setRows(rows);
			}
		}

	}

	/**
	 * Build a rows list from CSV file and use generic filter to reduce rows to
	 * return.
	 */
	public void loadCsvTable() {

		FormState aState = (FormState) window.controllers
				.get(window.currentForm);

		ArrayList<ArrayList<String>> rows = FileUtil.readCsv(aState.csvFilePath, ",",
				0);

		Integer aLimit = -1;
		String aValue = SwingValues.getValue(aState.formMap
				.get("LinesLimit").inputControl);
		if (aValue != null && StringUtils.isNumeric(aValue)) {
			aLimit = Integer.parseInt(aValue);
		}

		ArrayList<FieldEntry> filters = new ArrayList<>();

		for (FormField aField : aState.model.fieldMap.values()) {
			FormParameter aParameter = (FormParameter) aField;
			filters.add(new FieldEntry(aParameter.key,
					SwingValues.getValue(aParameter),
					aParameter.dataType));
		}
		rows = FileUtil.filterRows(rows, aLimit, filters);

		//Set table rows with File Record values
		aState.resultTable.setRows(rows);
	}

	//Use Default history and navigation for saving properties
	public void saveMapNodeDefault(Controller aController,
			DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder,
			TreePath aPreviousPath,
			Boolean isSaveToServer) {

		saveMapNode(aController, aDiscoveryRulesTreeHolder, aPreviousPath,
				isSaveToServer, true, true);
	}

	//Use Default history and navigation for saving properties
	public void saveMapNodeOptions(Controller aController,
			DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder,
			TreePath aPreviousPath,
			Boolean isSaveToServer, Boolean isOutputConfirmationMessage) {

		saveMapNode(aController, aDiscoveryRulesTreeHolder, aPreviousPath,
				isSaveToServer, isOutputConfirmationMessage, true);
	}

	/**
	 * Get the selected tree item and Save a map's properties through AppWindow
	 * controller, find and expand the selected tree node to display saved data.
	 *
	 * @param aController
	 * @param aDiscoveryRulesTreeHolder
	 * @param aPreviousPath
	 * @param isSaveToServer
	 * @param isOutputConfirmationMessage
	 * @param isAlwaysUpdateTree
	 */
	public void saveMapNode(Controller aController,
			DiscoveryRulesTreeHolder aDiscoveryRulesTreeHolder,
			TreePath aPreviousPath,
			Boolean isSaveToServer,
			Boolean isOutputConfirmationMessage,
			Boolean isAlwaysUpdateTree) {

		if (busy == false) {

			busy = true;
			try {

			DefaultMutableTreeNode previousNode = null;

			if (aPreviousPath != null) {

				previousNode =
						(DefaultMutableTreeNode) aPreviousPath
						.getLastPathComponent();

				if (previousNode.toString().compareToIgnoreCase("Root") != 0) {

					aDiscoveryRulesTreeHolder
							.prepareRemoval(aPreviousPath);

					//Get selected element path
					TreeItem anItem =
							(TreeItem) previousNode.getUserObject();
					String data = "<Data>"
							+ "<ItemName>"
							+ anItem.name
							+ "</ItemName>";

					String save = SwingValues.collectValues(window,
							aController);

					if (save != null) {
						data += save;

						data += "</Data>";

						if (isSaveToServer == true) {
							//Send xml to server for saving.
							String requestXml = "<Root>"
									+ "\t<strCommand>SaveMapGeneratorProperties</strCommand>"
									+ "\t<strData><![CDATA["
									+ data + "]]></strData>" +
									"</Root>";

							String url = window.serverUrl
									+ window.servletPath;

							Document xmlDoc = SwingHTTPUtilities.sendRequest(window, url,
									requestXml, logger);

							if (xmlDoc != null) {

								String response = xmlDoc.getValue("Result", (String) null);

								if ((response != null) && (response.length() > 0) &&
                                        (isOutputConfirmationMessage == true)) {

									JOptionPane.showMessageDialog(window.getContentPane(),
											response, "Save Map Generator", JOptionPane.INFORMATION_MESSAGE);
								}
							}
						}

						//Reset this node or its parent so its children are reloaded.
                        if (isAlwaysUpdateTree) {
                            if (previousNode.isLeaf() == false) {
                                if (aPreviousPath.isDescendant(
                                        aDiscoveryRulesTreeHolder.selectedPath) == false) {
                                    aDiscoveryRulesTreeHolder.tree.
                                            collapsePath(aPreviousPath);

                                    //remove all children and leave a placeholder child
                                    previousNode.removeAllChildren();
                                    previousNode.add(new DefaultMutableTreeNode());
                                }
                            } else {
                                aDiscoveryRulesTreeHolder.tree.
                                        collapsePath(aPreviousPath.getParentPath());

                                DefaultMutableTreeNode parentNode =
                                        (DefaultMutableTreeNode) previousNode.
                                        getParent();

                                if (parentNode != null) {
                                    //remove all children of the parent and leave a placeholder child
                                    parentNode.removeAllChildren();
                                    parentNode.add(new DefaultMutableTreeNode());
                                }
                            }
                        }

						/*Update the properties view if this map node is the
                         * selected one.*/

						if ((aDiscoveryRulesTreeHolder.selectedPath != null) &&
								(aDiscoveryRulesTreeHolder.selectedPath.toString()
								.compareToIgnoreCase(aPreviousPath.toString()) == 0)) {

							if (isAlwaysUpdateTree) {
								aDiscoveryRulesTreeHolder.loadNode(
										aDiscoveryRulesTreeHolder.selectedPath.getParentPath(),
										true);

								/*The reload replaced the selected node, so
                                 * look up its new path.*/
								aDiscoveryRulesTreeHolder.selectedPath =
										findMatchingSiblingPath(
										aDiscoveryRulesTreeHolder.selectedPath);
							}

							aDiscoveryRulesTreeHolder.refreshView(window);

							//update tree changes with selected nodes
							aDiscoveryRulesTreeHolder.tree.updateUI();
						}
					} else {
						//Reset selection path to root.
						aDiscoveryRulesTreeHolder.selectedPath =
								aDiscoveryRulesTreeHolder.rootPath;
						aDiscoveryRulesTreeHolder.tree.setSelectionPath(aDiscoveryRulesTreeHolder.rootPath);
					}
				}
			}
			} finally {
		busy = false;
			}
		}
	}

	/**
	 * Find the child of the selected path's parent whose text matches the
	 * selected node, so the selection can be restored after the parent was
	 * reloaded. Returns the parent path when no matching child is found.
	 *
	 * @param aSelectedPath
	 */
	private TreePath findMatchingSiblingPath(TreePath aSelectedPath) {

		TreePath matchSiblingPath = aSelectedPath.getParentPath();
		Boolean isMatchFound = false;

		DefaultMutableTreeNode aSelectedNode = (DefaultMutableTreeNode) aSelectedPath
				.getLastPathComponent();

		DefaultMutableTreeNode aParentSelectedNode
				= (DefaultMutableTreeNode) matchSiblingPath
				.getLastPathComponent();

		if (aParentSelectedNode != null) {
			for (int i = 0; i < aParentSelectedNode.getChildCount(); i++) {
				if (isMatchFound == false) {
					DefaultMutableTreeNode aSiblingNode
							= (DefaultMutableTreeNode) aParentSelectedNode
							.getChildAt(i);
					if ((aSiblingNode != null)
							&& (aSelectedNode.toString()
							.compareTo(aSiblingNode.toString()) == 0)) {

						isMatchFound = true;
						matchSiblingPath = new TreePath(aSiblingNode
								.getPath());

					}
				}
			}
		}
		return matchSiblingPath;
	}
}
