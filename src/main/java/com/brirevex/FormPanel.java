package com.brirevex;

import com.rj.common.swing.SwingHTTPUtilities;
import com.rj.common.swing.SwingValues;
import com.rj.common.swing.MainWindow;
import com.rj.common.swing.GridPositionManager;
import com.rj.common.database.ResultSetParser;
import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

/**
 * A panel that lays out form fields built from an XML template, an INI file or a table line.
 */
public class FormPanel extends JPanel implements GridPositionManager {

    MainWindow			context	= null;
    Controller			controller = null;
    Document			template = null;
    ActionListener		actionListener = null;
    
    public HashMap<String, FormField>		fieldMap	= new HashMap<String, FormField>();
    public ArrayList<FormField>				fields			= new ArrayList<FormField>();
    public Boolean							ready			= false;
    public Integer							column			= 0;
    public Integer							row				= 0;
    String									fieldType		= null;
    IniConfig								iniFile			= null;
    GridBagConstraints						constraints		= new GridBagConstraints();
    String									summary			= "";

	public FormPanel(MainWindow contextIn, Controller controllerIn, Document templateIn, ActionListener actionListenerIn, String fieldTypeIn) {

            // Initialize local fields from parameters.
            context		   = contextIn;
            controller	   = controllerIn;
            template	   = templateIn;
            actionListener = actionListenerIn;
            
            // Create the panel.
            initLayout();
            // This GridBagLayout replaces the GroupLayout set by initLayout; fields are placed
            // with the shared constraints below.
            setLayout(new GridBagLayout());
            // Placement starts at column and row zero; the GridPositionManager methods move these
            // two values.
            constraints.gridx  = column;
            constraints.gridy  = row;
            constraints.fill   = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.insets = new Insets(2, 2, 2, 2);
            
            if (fieldTypeIn == null) {
            	fieldType = "InputField";
            }
            else {
            	fieldType = fieldTypeIn;
            }
	}
	
	/**
	 * Fields are created from every fieldType element of the template; without a template only the
	 * summary step runs.
	 */
	public void build() {

            if (template != null) {
                // Loop through all the input field elements in the template.
                for (XmlElement inputField : template.getElements(fieldType)) {
                    
                    // Zero weights keep the fields at their preferred size.
                    constraints.weightx = 0.0;
                    constraints.weighty = 0.0;
                    
                    // createField returns null for any fieldType other than InputField or
                    // QueryField.
                    FormField formField = createField(this, this, inputField.toDocument(template), actionListener);
                    formField.addTo(this);
                    
                    // Names are keyed in upper case; a repeated name replaces the map entry while
                    // fields keeps both.
                    fieldMap.put(formField.name.toUpperCase(), formField);
                    fields.add(formField);
                }
                
                // The empty label on the following row takes all extra space, which keeps the
                // fields packed together.
                constraints.weightx = 1.0;
                constraints.weighty = 1.0;
                
                constraints.gridy++;
                add(new JLabel(""), constraints);
            }
            
            // summary is only appended to, so a second build adds the text again.
            buildSummary();
	}
	
	/**
	 * This function adds a summary string for the entire form. The summary eases searching the form for fields etc.
	 */
	private void buildSummary() {
		
        // Build a summary string that represents the form values.
        for (FormField formField : fields) {
            summary += formField.getSummaryText();
        }
	}
	
    private FormField createField(GridPositionManager positionManager, JPanel panel, Document inputField, ActionListener actionListener) {
    	
        FormField formField = null;
        
        // Matching ignores case; the two tests exclude each other, so at most one field is
        // created.
        if (fieldType.compareToIgnoreCase("InputField") == 0) {
        	formField = new FormField(context, positionManager, panel, inputField, actionListener);
        }
        
        if (fieldType.compareToIgnoreCase("QueryField") == 0) {
        	formField = new FormParameter(context, positionManager, panel, inputField, actionListener);
        }
        
        return formField;
    }
    
    /**
     * This function is responsible for loading the form from an ini file.
     *
     * @param currentIni The configuration file to show.
     */
    public void loadFromIni(IniConfig currentIni) {
        
        // Fields are appended to any already built; the panel is not cleared first.
        iniFile = currentIni;
        
        if (iniFile != null) {

            // Loop through the sections of the configuration file, and create the fields.
            for (String section : iniFile.sectionNames) {

                String sectionXml;
                String keyXml;
                
                HashMap<String, String>	sectionMap = iniFile.sections.get(section);
                
                // A line of dashes as long as the section name, e.g. "Main" gives "----".
                String sectionTitle = StringUtils.repeat(section.length(), "-");
                sectionXml  = "<root>" +
                              "\t<" + fieldType + ">" +
                              "\t\t<Name>" + sectionTitle + "</Name>" +
                              "\t\t<Label>" + sectionTitle + "</Label>" +
                              "\t\t<Type>Title</Type>" +
                              "\t\t<isNewLine>1</isNewLine>" +
                              "\t</" + fieldType + ">" +
                              "</root>";
                
                Document titleElement = new Document(sectionXml);
                createField(this, this, titleElement, actionListener);
                
                // This title's Name is the section name; saveToIni uses it to find the section
                // again.
                sectionXml  = "<root>" +
                              "\t<" + fieldType + ">" +
                              "\t\t<Name>" + StringUtils.escapeXml(section) + "</Name>" +
                              "\t\t<Label>" + StringUtils.escapeXml(section) + "</Label>" +
                              "\t\t<Type>Title</Type>" +
                              "\t\t<isNewLine>1</isNewLine>" +
                              "\t</" + fieldType + ">" +
                              "</root>";
                
                // Create the section title field.
                FormField formField = createField(this, this, new Document(sectionXml), actionListener);
                formField.addTo(this);
                
                fieldMap.put(formField.name.toUpperCase(), formField);
                fields.add(formField);
                
                createField(this, this, titleElement, actionListener);
                
                // Loop through the keys in the section and create a field for each of them.
                for (String key : iniFile.sectionKeys.get(section)) {

                    // One field per key in file order, so a key repeated in the file gives two
                    // fields.
                    keyXml  = "<root>" +
                              "\t<" + fieldType + ">" +
                              "\t\t<Name>" + StringUtils.escapeXml(key) + "</Name>" +
                              "\t\t<Label>" + StringUtils.escapeXml(key) + "</Label>" +
                              "\t\t<Size>500</Size>" +
                              "\t\t<DefaultValue>" + StringUtils.escapeXml(sectionMap.get(key)) + "</DefaultValue>" +
                              "\t\t<Type>String</Type>" +
                              "\t\t<isNewLine>1</isNewLine>" +
                              "\t</" + fieldType + ">" +
                              "</root>";
                    
                    // Create the field.
                    formField = createField(this, this, new Document(keyXml), actionListener);
                    formField.addTo(this);
                    
                    fieldMap.put(formField.name.toUpperCase(), formField);
                    fields.add(formField);
                }
            }
        }
    }
    
    /**
     * Creates a field for each column of the table, filled with the selected line's value.
     */
    public void buildFieldsFromTable() {
    	
    	Integer selectedLine = 0;
    	
        // Get the selected line, and invalidate the selection.
        selectedLine = context.selectedRow;
        // The selection is cleared so it is used once.
        context.selectedRow = null;
        
        Integer columnIndex = 0;
        if (context.tableRows != null && context.tableRows.size()>0) {
            // Loop through the column headers in the table.
            for (String columnName : context.tableRows.get(0)) {

                // Find the value for the column.
                String defaultValue = "";
                // Row 0 of tableRows holds the column names, so line n is at n+1; with no valid
                // selection each field starts empty.
                if (selectedLine != null && context.tableRows.size() > selectedLine + 1)
                	defaultValue = context.tableRows.get(selectedLine+1).get(columnIndex);
                
                // A property such as "PRICE_field_type" sets the field type; String otherwise.
                String type = context.properties.get(columnName + "_field_type");
                if (type == null)
                	type = "String";
                
                String keyXml  = "<root>" +
                                 "\t<" + fieldType + ">" +
                                 "\t\t<Name>" + StringUtils.escapeXml(columnName) + "</Name>" +
                                 "\t\t<Label>" + StringUtils.escapeXml(columnName) + "</Label>" +
                                 "\t\t<Size>500</Size>" +
                                 "\t\t<DefaultValue>" + StringUtils.escapeXml(defaultValue) + "</DefaultValue>" +
                                 "\t\t<Type>" + type + "</Type>" +
                                 "\t\t<isNewLine>1</isNewLine>" +
                                 "\t</" + fieldType + ">" +
                                 "</root>";
                
                // Add the field to the form.
            	FormField formField = createField(this, this, new Document(keyXml), actionListener);
            	formField.addTo(this);
                
                fieldMap.put(formField.name.toUpperCase(), formField);
                fields.add(formField);
                
                // Slide to the next column.
                columnIndex ++;
            }
        }
    }
    
    
    /**
     * Fetches one row for the selected line from the server and sets the form fields from it.
     * If parameterToFields has QUERYKEY and KEYFIELD, the row is fetched by the id found in the
     * selected table line; if it has QUERYFIELDS and UNIQUEFIELDS, it is fetched by keys;
     * otherwise a null id is sent. Nothing is done when no line is selected.
     *
     * @param parameterToFields
     *            The request parameters, keyed in upper case.
     * @param queryParam
     *            The query type.
     */
    public void fetchQueryResult(HashMap<String, String> parameterToFields, String queryParam) {
    
        Integer rowToFetch = 0;
                
        // Build the inner part of the command information.
        rowToFetch = context.selectedRow;
        // The selection is consumed even if the request later fails or returns nothing.
        context.selectedRow = null;
        
        String innerXml = "<Data>" +
                          "<LinesLimit>1</LinesLimit>";
        innerXml += "<QueryType>" + queryParam + "</QueryType>";

        // The text "null" is sent as the id when neither parameter pair is present.
        String idValue 	   = "null";
        String queryWhere  = "";
        
        if (rowToFetch != null) {

            String command;

            if (parameterToFields != null &&
                parameterToFields.containsKey("QueryKey".toUpperCase()) &&
                parameterToFields.containsKey("KeyField".toUpperCase())) {
                
                String queryIdName = parameterToFields.get("QueryKey".toUpperCase());
                String queryIdField = parameterToFields.get("KeyField".toUpperCase());
                
                Integer columnIndex = ColumnLookup.find(context.tableRows.get(0), queryIdName);
                
                // The +1 skips the header row.
                idValue = context.tableRows.get(rowToFetch+1).get(columnIndex);
                
                innerXml += "<Id>" + StringUtils.escapeXml(idValue) + "</Id>";
                
                innerXml += "</Data>";
                
                // Now, that we re done building the data XML, create the command.
                command = "<Root>" +
                          "\t<strCommand>getQueryById</strCommand>" +
                          "\t<strData><![CDATA[" + innerXml + "]]></strData>" +
                          "</Root>";
            }
            else if (parameterToFields != null &&
                parameterToFields.containsKey("QueryFields".toUpperCase()) && 
                parameterToFields.containsKey("UniqueFields".toUpperCase())) {
                
                // Get the fields of the last opened form as XML.
                String queryFieldsData = ((FormState) context.controllers.get(context.history.get(context.history.size()-1))).resultTable.getDataXml();
                
                // Get the parameters in an XML string.
                parameterToFields.put("QUERY".toUpperCase(), queryParam);
                // queryFieldsData comes from the form on top of history, the last one opened;
                // the QUERY entry put into the caller's map stays there after the call.
                String mapsXml = "<strParameters>" + ParameterMaps.toXml(parameterToFields) + "</strParameters>";
                
                // We want to build a XML with the following parameters:
                // 1. Query Fields.
                // 2. Parameters.
                innerXml += queryFieldsData;
                
                innerXml += mapsXml;
                
                innerXml += "</Data>";
                
                // Now, that we re done building the data XML, create the command.
                command = "<Root>" +
                          "\t<strCommand>getQueryForKeys</strCommand>" +
                          "\t<strData><![CDATA[" + innerXml + "]]></strData>" +
                          "</Root>";
            }
            else {
                innerXml += "<Id>" + idValue + "</Id>";
                innerXml += "</Data>";
                    
                // Now, that we re done building the data XML, create the command.
                command = "<Root>" +
                          "\t<strCommand>getQueryById</strCommand>" +
                          "\t<strData><![CDATA[" + innerXml + "]]></strData>" +
                          "</Root>";
            }
                
            String path = context.serverUrl + context.servletPath;
            
            // Send the command to the server.
            Document xmlReader = SwingHTTPUtilities.sendRequest(context, path, command, context.logger);
            if (xmlReader != null) {
            
                String rawResult = xmlReader.getValue("Result", (String) null);
                if (rawResult != null && rawResult.length()>0)
                {
                    // new String uses the platform default charset for the decoded bytes.
                    String xmlResult = new String(Base64Codec.decodeBytes(rawResult));
                    
                    // Create a mapping between the field names and the values returned from the server.
                    ArrayList<ArrayList<String>> table = ResultSetParser.parseRows(xmlResult);
                    
                    HashMap<String, String>	fieldValues = new HashMap<String, String>();
                    // Needs the header plus at least one row; only the first row is used.
                    if (table.size()>1) {
                                                
                        Integer columnId = 0;
                        
                        // names is the same list as the header row, so the $DOT$ replacement below
                        // also changes names.
                        ArrayList<String>	names = table.get(0);
                        
                        // Replace $DOT$ with '.' in the column names.
                        for (columnId=0; columnId< table.get(0).size(); columnId++)
                        {
                            String cell = table.get(0).get(columnId);
                            cell = StringUtils.replace(cell, "$DOT$", ".");
                            
                            table.get(0).set(columnId, cell);
                        }
                        
                        ArrayList<String>	values = table.get(1);
                        
                        for (columnId=0; columnId<names.size(); columnId++) {
                            fieldValues.put(names.get(columnId), values.get(columnId));
                        }
                        
                        // Now, go over all the fields in the form, and set their values.
                        for (FormField formField : fields) {                            
                            // Set the value from the server to the field.
                            String fieldValue = fieldValues.get(formField.name.toUpperCase());
                            // Fields are looked up by upper-cased name, so a column matches only
                            // if the server sends it in upper case; fields with no column are set
                            // to "".
                            if (fieldValue == null)
                                fieldValue = "";
                          
                            SwingValues.setValue(formField, fieldValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the fields from their source file or query, and refreshes all the combo boxes in the form.
     */
    public void refreshCombos() {

        for (FormField formField : fields) {
            // A field with both a file and a query ends with the query text, set last.
            if (formField.file != null && (formField.optionsArea != null || formField.optionsField != null)) {
                String fileText = FileUtil.readFile(formField.file);
                if (formField.optionsArea != null) {
                    formField.optionsArea.setText(fileText);
                }
                    
                if (formField.optionsField != null) {
                    formField.optionsField.setText(fileText);
                }
            }
            
            if (formField.query != null && (formField.optionsArea != null || formField.optionsField != null)) {
            
                String queryText = SwingValues.fetchQueryText(context, formField.query);
                if (formField.optionsArea != null) {
                    formField.optionsArea.setText(queryText);
                }
                    
                if (formField.optionsField != null) {
                    formField.optionsField.setText(queryText);
                }
            }
        }
        
        // Each pass runs over every combo before the next begins: all are cleared, then all
        // loaded, then all added again.
        for (FormField formField : fields) {
            if (formField.type.compareToIgnoreCase("Combo") == 0)
                formField.clearOptions();
        }
        
        for (FormField formField : fields) {
            if (formField.type.compareToIgnoreCase("Combo") == 0)
                formField.loadOptions(context);
        }

        for (FormField formField : fields) {
            if (formField.type.compareToIgnoreCase("Combo") == 0)
                formField.addTo(this);
        }
    }
    

    /**
     * This function copies the values of the panel fields back to the ini file it was loaded from.
     */
    public void saveToIni() {
        // Save the current values back to the ini file.
        HashMap<String, String>	sectionMap	= null;
        String					section	= null;

        // Relies on the order from loadFromIni: a Title field named after its section comes before
        // that section's keys.
        if (iniFile != null) {

            // Loop through the entries of the form and copy them to the ini file.
            for (FormField formField : fields) {
                if (formField.type.compareToIgnoreCase("Title") == 0) {
                    // A title naming no section sets sectionMap to null, so the keys after it are
                    // skipped.
                    sectionMap = iniFile.sections.get(formField.name);
                    section = formField.name;
                }
                else {
                    // Only keys that already hold a value in the section are written back.
                    if (sectionMap != null && sectionMap.get(formField.name) != null) {
                        // Non-title fields are read as text fields, as loadFromIni creates them.
                        JTextField textField = (JTextField) formField.component;

                        sectionMap.put(formField.name, textField.getText());
                        iniFile.setValue(section, formField.name, sectionMap.get(formField.name));
                    }
                }
            }

            // Save all the changes to the ini file.
            iniFile.save();
        }
    }

    @Override
    public GridBagConstraints getConstraints() {
        return constraints;
    }
    
    @Override
    public Integer getColumn() {
        return column;
    }
    
    @Override
    public Integer nextColumn() {
        // gridx is updated with column so the next added component lands in the new column.
        column ++;
        constraints.gridx = column;
        return column;
    }
    
    @Override
    public void setColumn(Integer newColumn) {
        column = newColumn;
        constraints.gridx = column;
    }
    
    @Override
    public Integer getRow() {
        return row;
    }
    
    @Override
    public Integer nextRow() {
        // gridy follows row the same way.
        row ++;
        constraints.gridy = row;
        return row;
    }
    
    @Override
    public void setRow(Integer newRow) {
        row = newRow;
        constraints.gridy = row;
    }
    
    private void initLayout() {
        // Default sizes 400 by 300 with no upper bound; the constructor replaces this layout right
        // after.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).
                add(0, 400, Short.MAX_VALUE)
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).
                add(0, 300, Short.MAX_VALUE)
                );
    }

    
    public HashMap<String, String> getValues() {

    	// Keys are the field names as given, not upper-cased; null values become "". Duplicate
    	// names keep the last field's value.
    	HashMap<String, String> fieldToValueMap = new HashMap<String, String>();
    	
    	for (FormField field : this.fields) {
    		String value = SwingValues.getValue(field);
    		
    		if (value == null) {
    			value = "";
    		}
    		
    		fieldToValueMap.put(field.name, value);
    	}
    	
    	return fieldToValueMap;
    }
    
    public String getSummary() {
    	return summary;
    }
}
