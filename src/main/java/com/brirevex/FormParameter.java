package com.brirevex;

import com.rj.common.swing.GridPositionManager;
import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A field of a query form: Key is the column it filters (the Name when absent), DataType the
 * column's type.
 */
public class FormParameter extends FormField {

	public String key = null;
	public String dataType = null;

	public FormParameter(MainWindow owner, GridPositionManager position, JPanel panel, Document field, ActionListener listener) {
		super(owner, position, panel, field, listener);
		key = field.getValue("Key", name);
		dataType = field.getValue("DataType", "String");
	}
}
