package com.brirevex;

import com.rj.common.io.FileUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * A tool bar read from a tool bar file: one button per Item (Name, Icon, Tip, AltText, fHide,
 * as in the menu files). A button fires the listener with the item's name as action command, so
 * it does what the menu item of that name does. Without an Icon the button shows the name.
 */
public class ToolBar {
	ActionListener listener = null;
	Document document = null;

	public JToolBar toolBarPanel = null;

	public ToolBar(ToolBarManager a_manager, String a_path, ActionListener a_listener, Document a_document) {
		listener = a_listener;
		document = a_document;
	}

	public void build() {
		toolBarPanel = new JToolBar();
		toolBarPanel.setFloatable(false);

		for (XmlElement element : document.getElements("Item")) {
			MenuItemInfo item = new MenuItemInfo(element.toDocument(document));
			if (item.hidden == 0) {
				JButton button = new JButton();
				if (item.icon != null)
					button.setIcon(new ImageIcon(FileUtil.getResource(item.icon), item.displayName));
				else
					button.setText(item.displayName);
				button.setToolTipText(item.tip.length() > 0 ? item.tip : item.displayName);
				button.setActionCommand(item.name);
				button.addActionListener(listener);
				toolBarPanel.add(button);
			}
		}
	}
}
