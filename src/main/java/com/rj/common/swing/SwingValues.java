package com.rj.common.swing;

import com.brirevex.Base64Codec;
import com.brirevex.BooleanParser;
import com.brirevex.Controller;
import com.brirevex.FormField;
import com.brirevex.ParameterMaps;
import com.rj.common.database.ResultSetParser;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Reads and writes the value of a form field whatever its component: the text of a text
 * component, the selected entry of a combo box, "1" or "0" for a check box.
 */
public class SwingValues {

	/** Null for a missing field and for a field without a value (a title). */
	public static String getValue(FormField field) {
		String value = null;
		if (field != null) {
			if (field.textField != null) {
				value = field.textField.getText();
			} else if (field.component instanceof JComboBox) {
				Object selected = ((JComboBox<?>) field.component).getSelectedItem();
				value = selected == null ? null : selected.toString();
			} else if (field.component instanceof JCheckBox) {
				value = ((JCheckBox) field.component).isSelected() ? "1" : "0";
			}
		}
		return value;
	}

	public static void setValue(FormField field, String value) {
		if (field.textField != null) {
			field.textField.setText(value);
		} else if (field.component instanceof JComboBox) {
			((JComboBox<?>) field.component).setSelectedItem(value);
		} else if (field.component instanceof JCheckBox) {
			((JCheckBox) field.component).setSelected(BooleanParser.parse(value));
		}
	}

	/**
	 * The values of the form's fields as <Parameter><Key/><Value/></Parameter> elements; null when
	 * there is no form.
	 */
	public static String collectValues(MainWindow window, Controller controller) {
		if (controller == null || controller.model == null) {
			return null;
		}
		return ParameterMaps.toXml(controller.model.getValues());
	}

	/**
	 * Runs the named query on the server and returns the first column of its rows, one a line:
	 * the options of a combo box.
	 */
	public static String fetchQueryText(MainWindow window, String query) {
		StringBuilder text = new StringBuilder();
		String request = "<Root>"
				+ "\t<strCommand>getQuery</strCommand>"
				+ "\t<strData><![CDATA[<Data><LinesLimit>1000</LinesLimit><QueryType>" + query
				+ "</QueryType></Data>]]></strData>"
				+ "</Root>";
		Document reply = SwingHTTPUtilities.sendRequest(window, window.serverUrl + window.servletPath, request, window.logger);
		if (reply != null) {
			String result = reply.getValue("Result", "");
			if (result.length() > 0) {
				ArrayList<ArrayList<String>> rows = ResultSetParser.parseRows(Base64Codec.decode(result));
				// Row 0 holds the column names.
				for (int i = 1; i < rows.size(); i++) {
					text.append(rows.get(i).get(0)).append("\n");
				}
			}
		}
		return text.toString();
	}
}
