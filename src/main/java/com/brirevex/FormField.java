package com.brirevex;

import com.rj.common.swing.GridPositionManager;
import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * One field of a form, read from its element: Name, Label, Type (String, Password, TextArea,
 * Combo, CheckBox or Title), Size (width in pixels), DefaultValue, isNewLine; the options of a
 * combo box come from Options, or from File or Query; PropertiesPath and SettingKey
 * ("Section.Key") name the INI entry the field edits.
 */
public class FormField {

	public String name = null;
	public String label = null;
	public String type = null;
	public String defaultValue = null;
	public String file = null;
	public String query = null;
	public String propertiesPath = null;
	public String settingKey = null;
	Integer size = null;
	Boolean newLine = false;

	public Component component = null;
	public JTextComponent textField = null;
	public JTextArea optionsArea = null;
	public JTextField optionsField = null;
	JLabel title = null;
	GridBagConstraints titleCell = null;
	GridBagConstraints componentCell = null;

	public FormField(MainWindow owner, GridPositionManager position, JPanel panel, Document field, ActionListener listener) {
		name = field.getValue("Name", (String) null);
		label = field.getValue("Label", name);
		type = field.getValue("Type", "String");
		size = field.getInteger("Size", 150);
		newLine = field.getBoolean("isNewLine", false);
		defaultValue = field.getValue("DefaultValue", "");
		file = field.getValue("File", (String) null);
		query = field.getValue("Query", (String) null);
		propertiesPath = field.getValue("PropertiesPath", (String) null);
		settingKey = field.getValue("SettingKey", (String) null);

		title = new JLabel(label);
		if (type.compareToIgnoreCase("Title") == 0) {
			component = title;
		} else if (type.compareToIgnoreCase("CheckBox") == 0) {
			component = new JCheckBox("", BooleanParser.parse(defaultValue));
		} else if (type.compareToIgnoreCase("Combo") == 0) {
			JComboBox<String> comboBox = new JComboBox<String>();
			comboBox.setEditable(true);
			comboBox.setSelectedItem(defaultValue);
			optionsField = new JTextField(field.getValue("Options", ""));
			component = comboBox;
		} else if (type.compareToIgnoreCase("TextArea") == 0) {
			optionsArea = new JTextArea(defaultValue);
			textField = optionsArea;
			component = new JScrollPane(optionsArea);
			component.setPreferredSize(new Dimension(size, 200));
		} else {
			if (type.compareToIgnoreCase("Password") == 0) {
				textField = new JPasswordField(defaultValue);
			} else {
				textField = new JTextField(defaultValue);
			}
			component = textField;
			component.setPreferredSize(new Dimension(size, component.getPreferredSize().height));
		}
	}

	/**
	 * Places the label and the component in the next two cells of the form, or of a form's
	 * actions panel, on a new row when isNewLine is set; added again, they keep their cells.
	 */
	public <P extends JPanel & GridPositionManager> void addTo(P form) {
		if (componentCell == null) {
			if (newLine) {
				form.nextRow();
				form.setColumn(0);
			}
			titleCell = (GridBagConstraints) form.getConstraints().clone();
			form.nextColumn();
			componentCell = (GridBagConstraints) form.getConstraints().clone();
			form.nextColumn();
		}
		if (component == title) {
			form.add(title, titleCell);
		} else {
			form.add(title, titleCell);
			form.add(component, componentCell);
		}
	}

	public String getSummaryText() {
		return name + " " + label + " ";
	}

	public void clearOptions() {
		((JComboBox<?>) component).removeAllItems();
	}

	/** The options are the lines, or the comma separated values, of optionsField. */
	public void loadOptions(MainWindow owner) {
		JComboBox<String> comboBox = (JComboBox<String>) component;
		for (String option : optionsField.getText().split("[,\r\n]+")) {
			if (option.length() > 0) {
				comboBox.addItem(option);
			}
		}
		comboBox.setSelectedItem(defaultValue);
	}
}
