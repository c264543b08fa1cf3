package com.brirevex;

import com.rj.common.swing.GridBagPanel;
import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.JDialog;

/**
 * A form built from a panel file: its fields (model) above its action buttons (formMap, keyed
 * by name in any case), both in layoutPanel. FormType, Title and Dialog (1: shown in a dialog
 * instead of the work area) are read from the form's elements.
 */
public class Controller {

	public MainWindow owner = null;
	Document formDocument = null;
	// The listener of the form's buttons.
	public ActionListener changeListener = null;
	public String formKey = null;
	public String formType = null;
	String title = null;
	Boolean isDialog = false;
	public Boolean inHistory = false;

	public GridBagPanel layoutPanel = new GridBagPanel();
	public FormPanel model = null;
	public TreeMap<String, FormItem> formMap = new TreeMap<String, FormItem>(String.CASE_INSENSITIVE_ORDER);

	public Controller(MainWindow a_owner, Document a_form, ActionListener a_listener, String a_name) {
		owner = a_owner;
		formDocument = a_form;
		changeListener = a_listener;
		formKey = a_name;
		formType = formDocument.getValue("FormType", "InputForm");
		title = formDocument.getValue("Title", formKey);
		isDialog = formDocument.getBoolean("Dialog", false);
	}

	/**
	 * The fields are the fieldTag elements inside fieldsTag, the buttons the actionTag elements
	 * inside actionsTag.
	 */
	public void buildForm(String fieldsTag, String fieldTag, String actionsTag, String actionTag) {
		XmlElement fields = formDocument.getElement(fieldsTag);
		model = new FormPanel(owner, this, fields == null ? null : fields.toDocument(formDocument), changeListener, fieldTag);
		model.build();

		GridBagConstraints c = layoutPanel.getConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		layoutPanel.add(model, c);
		c.gridwidth = 1;
		layoutPanel.nextRow();

		XmlElement actions = formDocument.getElement(actionsTag);
		if (actions != null) {
			for (XmlElement action : actions.getChildren(actionTag)) {
				FormItem item = new FormItem(this, action.toDocument(formDocument), changeListener);
				formMap.put(item.name, item);
			}
		}
	}

	/** Makes this the current form and shows it, in the work area or in a dialog. */
	public void show(MainWindow window) {
		inHistory = window.history.contains(formKey);
		if (model != null) {
			model.refreshCombos();
		}
		if (isDialog) {
			window.previousForm = window.currentForm;
			window.currentForm = formKey;
			window.dialog = new JDialog(window, title);
			window.dialog.getContentPane().add(layoutPanel);
			window.dialog.pack();
			window.dialog.setLocationRelativeTo(window);
			window.dialog.setVisible(true);
		} else {
			window.currentForm = formKey;
			window.statusBar.setText(title);
			window.showContent(layoutPanel);
		}
	}

	/** The form's fields as the inputs of an HTML form, named like the fields, each after its label. */
	public String getInputFieldsHtml() {
		StringBuilder html = new StringBuilder();
		for (FormField field : model.fields) {
			html.append(field.label);
			if (field.type.compareToIgnoreCase("Title") != 0) {
				html.append(" <input type=\"text\" name=\"").append(field.name).append("\" value=\"")
						.append(field.defaultValue).append("\">");
			}
			html.append("\n");
		}
		return html.toString();
	}

	/**
	 * The query fields that have a value in values (field name to value) as the Field elements of a
	 * query request: Name (the column, the field's Key), Value (Base64) and Type (its DataType).
	 */
	public String getSelectedValuesXml(HashMap<String, String> values) {
		StringBuilder xml = new StringBuilder();
		for (FormField field : model.fields) {
			String value = values.get(field.name);
			if (field instanceof FormParameter && value != null && value.length() > 0) {
				FormParameter parameter = (FormParameter) field;
				xml.append("\t<Field><Name>").append(parameter.key).append("</Name><Value>").append(Base64Codec.encode(value))
						.append("</Value><Type>").append(parameter.dataType).append("</Type></Field>\n");
			}
		}
		return xml.toString();
	}
}
