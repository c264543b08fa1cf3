package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

/**
 * A query form: query fields and buttons like any form, plus the result table of the query
 * (label, on Report and CSVFile forms), an image (description) or chart (size) view, and the key
 * of the record a sub-report is opened for. document is the QueryType, newLine the CSVFilePath.
 */
public class FormState extends Controller {

	public ResultTable label = null;
	public ImageDisplay description = null;
	public Component size = null;
	// The query type, and the CSV file of a CSVFile form.
	public String document = null;
	public String newLine = null;
	public String keyFieldTrueName = null;
	public String keyFieldNickName = null;
	public String keyFieldType = null;
	public Boolean subreportActive = false;
	// The view shown below the buttons.
	Component view = null;

	public FormState(MainWindow a_owner, Document a_form, ActionListener a_listener, String a_name) {
		super(a_owner, a_form, a_listener, a_name);
		document = a_form.getValue("QueryType", (String) null);
		newLine = a_form.getValue("CSVFilePath", (String) null);
		if (formType.compareToIgnoreCase("Report") == 0 || formType.compareToIgnoreCase("CSVFile") == 0) {
			label = new ResultTable(a_owner);
		}
	}

	/**
	 * Shows the result table, or the chart drawn last, below the buttons. A CSVFile form's file and
	 * key column (CSVFileKeyIndex) become the window's csvSettings.
	 */
	public void show(MainWindow window) {
		if (newLine != null) {
			window.csvSettings.put("CSVFILEPATH", newLine);
			window.csvSettings.put("CSVFILEKEYINDEX", formDocument.getValue("CSVFileKeyIndex", "0"));
		}
		Component shown = label != null ? label : size;
		if (shown != view) {
			if (view != null) {
				layoutPanel.remove(view);
			}
			view = shown;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 100;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			layoutPanel.add(view, c);
		}
		super.show(window);
	}

	/**
	 * The query fields' values as <Field> elements of the query request; a sub-report adds the
	 * key of the record it was opened for.
	 */
	public String buildParameters() {
		String xml = getSelectedValuesXml(model.getValues());
		if (subreportActive) {
			xml += "\t<Field><Name>" + keyFieldTrueName + "</Name><Value>" + Base64Codec.encode(keyFieldNickName)
					+ "</Value><Type>" + keyFieldType + "</Type></Field>\n";
		}
		return xml;
	}
}
