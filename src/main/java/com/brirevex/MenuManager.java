/*
 * Loads menu definitions from .menu XML files under the configured MenusPath, preferring a copy in
 * the current skin's folder, and caches them by name as root menus (menu bars) or plain menus.
 * getRootMenu and getMenu load a menu on its first request. findMenuItem searches a menu's items
 * and then recurses into its submenus.
 */
package com.brirevex;

import com.rj.common.io.PathUtil;
import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class MenuManager {
	Document config = null;
	MainWindow owner = null;
	String menusPath = null;
	Logger log;
	ActionListener listener = null;

	public HashMap<String, Menu> menus = new HashMap<String, Menu>();
	public HashMap<String, RootMenu> rootMenus = new HashMap<String, RootMenu>();

	public MenuManager() {

	}

	public MenuManager(MainWindow a_owner, ActionListener a_listener, Document a_config, Logger a_log) {
		owner = a_owner;
		config = a_config;
		log = a_log;
		listener = a_listener;

		menusPath = config.getValue("MenusPath", (String) null);
		// loadMenu joins menusPath and the file name with no separator in between, so this path is
		// expected to end in one.
		menusPath = PathUtil.normalize(menusPath + "/");
	}

	public MenuBase loadMenu(String a_menuName, ActionListener a_listener) {
		String menuPath = null;

		if (owner.skin != null) {
			menuPath = PathUtil.normalize(menusPath + "/" + owner.skin + "/" + a_menuName + ".menu");

			// If the skin does not have a specific menu file,
			// load the site default menu file.
			if (new File(menuPath).exists() == false)
				menuPath = menusPath + a_menuName + ".menu";
		} else
			menuPath = menusPath + a_menuName + ".menu";

		log.info("Menus:Processing Menu file:" + a_menuName);

		Document menuDoc = new Document(new File(menuPath));
		MenuBase menuBase = null;
		// IsRoot decides which cache receives the menu. Each menu is stored in its map before it
		// is built.
		Boolean isRoot = menuDoc.getBoolean("IsRoot", false);
		if (isRoot == true) {
			RootMenu rootMenu = new RootMenu(this, a_listener, menuDoc);
			rootMenus.put(a_menuName, rootMenu);
			rootMenu.buildMenuBar();
			menuBase = rootMenu;
		} else {
			Menu menu = new Menu(this, a_menuName, a_listener, menuDoc);
			menus.put(a_menuName, menu);
			menu.buildMenu();
			menuBase = menu;
		}

		return menuBase;
	}

	// A null parent menu means the item is searched in the root menu.
	public MenuCommand findMenuItem(String a_rootMenu, String a_parentMenu, String a_itemName) {
		MenuCommand menuItem = null;
		Boolean found = false;
		MenuBase menu = null;

		// Only menus already in the caches are searched, since this looks them up directly instead
		// of through getMenu. An unknown name gives null.
		if (a_parentMenu == null)
			menu = rootMenus.get(a_rootMenu);
		else
			menu = menus.get(a_parentMenu);

		if (menu != null) {
			if (found == false) {
				menuItem = menu.itemMap.get(a_itemName);
				if (menuItem != null)
					found = true;
				else {
					// Submenus are reached through items of type "Menu", compared
					// case-insensitively, by their subMenu name (or their own name without one).
					for (MenuCommand item : menu.itemMap.values()) {
						if ((found == false)
								&& (item.type.compareToIgnoreCase("Menu") == 0)) {
							// The search goes depth-first and stops at the first submenu that
							// returns a match.
							menuItem = findMenuItem(a_rootMenu, item.subMenu != null ? item.subMenu : item.name, a_itemName);
							if (menuItem != null)
								found = true;
						}
					}
				}
			}
		}

		return menuItem;
	}

	public RootMenu getRootMenu(String a_name) {
		RootMenu menu = rootMenus.get(a_name);
		if (menu == null) {
			// The menu is loaded with the listener given to the constructor.
			loadMenu(a_name, listener);
			// If the file loaded but is not marked IsRoot, it lands in menus and this still
			// returns null.
			menu = rootMenus.get(a_name);
		}

		return menu;
	}

	public Menu getMenu(String a_name) {
		Menu menu = menus.get(a_name);
		if (menu == null) {
			loadMenu(a_name, listener);
			// A file marked IsRoot lands in rootMenus instead, so this returns null for it.
			menu = menus.get(a_name);
		}

		return menu;
	}

}
