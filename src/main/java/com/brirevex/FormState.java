package com.brirevex;

import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * A query form: query fields and buttons like any form, plus the result table of the query
 * (label), an image (description) or chart (size) view, and the key of the record a sub-report
 * is opened for.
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

	public FormState(MainWindow a_owner, Document a_form, ActionListener a_listener, String a_name) {
		super(a_owner, a_form, a_listener, a_name);
	}

	/** The query fields' values as <Field> elements of the query request. */
	public String buildParameters() {
		throw new UnsupportedOperationException("The query parameters are not available.");
	}
}
