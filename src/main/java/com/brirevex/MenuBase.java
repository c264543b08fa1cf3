package com.brirevex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The items of a menu file, in file order and by name.
 */
public class MenuBase {
	public MenuManager manager = null;
	public String name = null;
	public ArrayList<MenuCommand> items = new ArrayList<MenuCommand>();
	public HashMap<String, MenuCommand> itemMap = new HashMap<String, MenuCommand>();

	/**
	 * Items marked fHide are left off the menu; itemMap keeps them, so their commands are still
	 * found by name (from a tool bar button, for example).
	 */
	public void initialize() {
		ArrayList<MenuCommand> shown = new ArrayList<MenuCommand>();
		for (MenuCommand item : items) {
			if (item.hidden == 0)
				shown.add(item);
		}
		items = shown;
	}
}
