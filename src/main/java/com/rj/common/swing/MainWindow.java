package com.rj.common.swing;

import com.brirevex.ActionHandler;
import com.brirevex.ConfigLoader;
import com.brirevex.Controller;
import com.brirevex.IniConfig;
import com.brirevex.InputFormActionHandler;
import com.brirevex.MenuManager;
import com.brirevex.PanelLoader;
import com.brirevex.ToolBarManager;
import com.brirevex.TreePanel;
import com.brirevex.TreeSelectionHandler;
import com.rj.common.logger.LogUtil;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The main window of a GUI program: the Login dialog first, then the main menu bar, the tool bar,
 * a work area that shows one form at a time and a status bar. Menus, tool bars and forms are read
 * from the files the GUI config names; every request goes to serverUrl + servletPath.
 */
public class MainWindow extends JFrame {

	public Document config = null;
	public Logger logger = null;
	public Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public Cursor defaultCursor = Cursor.getDefaultCursor();

	// The connection INI file and the server and user read from it.
	public String propertiesPath = null;
	public ServerConnection session = null;
	public String serverUrl = null;
	public String servletPath = null;
	public Boolean loggedIn = false;

	public String skin = null;
	public String subFolder = null;
	public String currentMenu = null;
	public MenuManager menuRegistry = null;
	ToolBarManager toolBars = null;
	PanelLoader panelLoader = null;
	// Handles the menu and tool bar commands and opens the forms.
	public ActionHandler navigator = null;

	/** The forms by name; a form is loaded from its panel file the first time it is asked for. */
	public HashMap<String, Controller> controllers = new HashMap<String, Controller>() {
		@Override
		public Controller get(Object name) {
			return panelLoader.getPanel((String) name);
		}
	};
	public HashMap<String, TreePanel> treeHolders = new HashMap<String, TreePanel>();
	// The popup menu shown last on a tree, and another handler of the trees' clicks (none here).
	public String popupMenuName = null;
	public Object treeHandler = null;

	// The form shown and the forms to go back to.
	public String currentForm = null;
	public String previousForm = null;
	public ArrayList<String> history = new ArrayList<String>();
	public JDialog dialog = null;
	public JLabel statusBar = new JLabel(" ");

	// The rows of the result table shown last (row 0 the column names) and the record being edited.
	public ArrayList<ArrayList<String>> tableRows = null;
	public Integer selectedRow = null;
	public HashMap<String, String> pendingRecord = null;
	public String lastCommand = null;
	public HashMap<String, String> csvSettings = new HashMap<String, String>();
	public HashMap<String, String> properties = new HashMap<String, String>();
	public Boolean modified = false;

	public MainWindow() {
	}

	public MainWindow(String configFile) {
		config = ConfigLoader.load(configFile);

		String logName = config.getValue("LogName", "gui.log");
		XmlElement logSection = config.getElement(logName);
		if (logSection != null) {
			new LogUtil(logSection.toDocument(config));
		}
		logger = Logger.getLogger(logName);
		LogUtil.setLevel(logger, config.getValue("Verbose", "INFO"));

		propertiesPath = config.getValue("ConnectionInfoPath", null);
		session = new ServerConnection(new IniConfig(propertiesPath));
		serverUrl = session.serverUrl;

		skin = config.getValue("Skin", null);
		subFolder = config.getValue("SubFolder", null);
		currentMenu = config.getValue("MainMenu", null);

		loadServletPath();

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(900, 650);
		getContentPane().setLayout(new GridBagLayout());
	}

	/** A program whose servlet has a path of its own reads it here instead. */
	public void loadServletPath() {
		servletPath = config.getValue("ServletPath", null);
	}

	/**
	 * Wires the menus and the tool bars to menuHandler and the forms to formListener, then opens
	 * the window with the Login dialog.
	 */
	public void setup(ActionHandler menuHandler, InputFormActionHandler formListener, TreeSelectionHandler labeler) {
		navigator = menuHandler;
		menuRegistry = new MenuManager(this, menuHandler, config, logger);
		toolBars = new ToolBarManager(this, menuHandler, config, logger);
		panelLoader = new PanelLoader(this, formListener, config, logger);
		for (XmlElement tree : config.getElements("Tree")) {
			treeHolders.put(tree.getText(config, "Name", null), new TreePanel(this, tree.toDocument(config), labeler));
		}

		setVisible(true);
		showLogin();
	}

	/** The Login form, with the user and the server of the connection file filled in. */
	public void showLogin() {
		Controller login = controllers.get("Login");
		SwingValues.setValue(login.model.fieldMap.get("STRUSERNAME"), session.username);
		SwingValues.setValue(login.model.fieldMap.get("STRURL"), serverUrl);
		login.show(this);
	}

	/**
	 * Logging in asks the server to accept the session's user and password; when it refuses, the
	 * Login dialog is shown again.
	 */
	public void setLoggedIn(Boolean value) {
		loggedIn = false;
		if (value) {
			serverUrl = session.serverUrl;
			Document reply = SwingHTTPUtilities.sendRequest(this, serverUrl + servletPath,
					"<Root>\t<strCommand>Login</strCommand>\t<strData></strData></Root>", logger);
			loggedIn = (reply != null);
			if (!loggedIn) {
				showLogin();
			}
		}
	}

	public void showMainMenu() {
		setJMenuBar(menuRegistry.getRootMenu(currentMenu).menuBar);
		navigator.showPanel("Logo");
	}

	/** Shows content in the work area, between the tool bar and the status bar. */
	public void showContent(Component content) {
		clearContent();
		toolBars.showToolBar(null);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		getContentPane().add(content, c);

		c.gridy = 2;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(statusBar, c);

		refreshView();
	}

	public void clearContent() {
		getContentPane().removeAll();
	}

	public void refreshView() {
		validate();
		repaint();
	}
}
