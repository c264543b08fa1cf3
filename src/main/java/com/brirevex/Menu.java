package com.brirevex;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu read from a menu file: its command items fire the listener with the item's name as
 * action command; its items of type "Menu" become sub-menus.
 */
public class Menu extends MenuBase {
	ActionListener listener = null;

	public JMenu jMenu = null;
	public Boolean enabled = true;

	public Menu(MenuManager a_manager, String a_name, ActionListener a_listener, Document a_config) {
		manager = a_manager;
		listener = a_listener;
		name = a_name;

		for (XmlElement item : a_config.getElements("Item")) {
			MenuCommand menuItem = new MenuCommand(item.toDocument(a_config));
			items.add(menuItem);
			itemMap.put(menuItem.name, menuItem);
		}

		initialize();
	}

	public void buildMenu() {
		jMenu = new JMenu(name);

		for (MenuCommand item : items) {
			if (item.type.compareToIgnoreCase("Menu") == 0) {
				Menu subMenu = manager.getMenu(item.subMenu != null ? item.subMenu : item.name);
				if (subMenu != null) {
					if (subMenu.jMenu == null)
						subMenu.buildMenu();
					jMenu.add(subMenu.jMenu);
				}
			} else {
				JMenuItem menuItem = new JMenuItem(item.displayName);
				menuItem.setActionCommand(item.name);
				if (item.tip.length() > 0)
					menuItem.setToolTipText(item.tip);
				menuItem.addActionListener(listener);
				jMenu.add(menuItem);
			}
		}
	}
}
