package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

/**
 * A query form: query fields and buttons like any form, plus the result table of the query
 * (on Report and CSVFile forms), an image or chart view, and the key of the record a sub-report
 * is opened for.
 */
public class FormState extends Controller {

	public ResultTable resultTable = null;
	public ImageDisplay imageView = null;
	public Component chartView = null;
	public String queryType = null;
	public String csvFilePath = null;
	public String keyFieldTrueName = null;
	public String keyFieldValue = null;
	public String keyFieldType = null;
	public Boolean subreportActive = false;
	// The view shown below the buttons.
	Component view = null;

	public FormState(MainWindow a_owner, Document a_form, ActionListener a_listener, String a_name) {
		super(a_owner, a_form, a_listener, a_name);
		queryType = a_form.getValue("QueryType", (String) null);
		csvFilePath = a_form.getValue("CSVFilePath", (String) null);
		if (formType.compareToIgnoreCase("Report") == 0 || formType.compareToIgnoreCase("CSVFile") == 0) {
			resultTable = new ResultTable(a_owner);
		}
	}

	/**
	 * Shows the result table, or the chart drawn last, below the buttons. A CSVFile form's file and
	 * key column (CSVFileKeyIndex) become the window's csvSettings.
	 */
	public void show(MainWindow window) {
		if (csvFilePath != null) {
			window.csvSettings.put("CSVFILEPATH", csvFilePath);
			window.csvSettings.put("CSVFILEKEYINDEX", formDocument.getValue("CSVFileKeyIndex", "0"));
		}
		Component shown = resultTable != null ? resultTable : chartView;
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
			xml += "\t<Field><Name>" + keyFieldTrueName + "</Name><Value>" + Base64Codec.encode(keyFieldValue)
					+ "</Value><Type>" + keyFieldType + "</Type></Field>\n";
		}
		return xml;
	}
}
