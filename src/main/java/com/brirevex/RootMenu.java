/*
 * Builds a Swing menu bar from a root menu document. Its Item elements become MenuCommands. Each
 * item of type "Menu" is fetched through the manager by its subMenu name, or by its own name when
 * it has none, and that menu's JMenu is added to the bar.
 */
package com.brirevex;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionListener;

import javax.swing.JMenuBar;

public class RootMenu extends MenuBase {
	ActionListener listener = null;

	public JMenuBar menuBar = null;

	public RootMenu() {

	}

	public RootMenu(MenuManager a_manager, ActionListener a_listener, Document a_config) {
		manager = a_manager;
		listener = a_listener;

		// Reads the name of the menu.
		name = a_config.getValue("Name", (String) null);

		// Loops through the "Item" structures inside this
		// menu configuration file.
		for (XmlElement item : a_config.getElements("Item")) {
			MenuCommand menuItem = new MenuCommand(item.toDocument(a_config));
			items.add(menuItem);
			// Items with duplicate names all stay in items, but itemMap keeps only the last one.
			itemMap.put(menuItem.name, menuItem);
		}

		initialize();
	}

	public void buildMenuBar() {
		menuBar = new JMenuBar();

		for (MenuCommand menuItem : items) {
			// Is it a Menu item wiht children.
			if (menuItem.type.compareToIgnoreCase("Menu") == 0) {
				String menuName = menuItem.name;
				if (menuItem.subMenu != null)
					menuName = menuItem.subMenu;

				Menu menu = manager.getMenu(menuName);

				if (menu != null) {
					// Menus not yet built get their JMenu built here. Items of other types are not
					// put on the bar.
					if (menu.jMenu == null)
						menu.buildMenu();

					menuBar.add(menu.jMenu);
					if (menu.enabled) {
					}
				}
			}
		}

	}

}
