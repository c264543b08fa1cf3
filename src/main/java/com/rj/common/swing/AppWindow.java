package com.rj.common.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

/**
 * Base of the listeners of a main window's forms. A subclass handles the common form actions in
 * actionPerformed and passes each event on to handleOwnAction, the hook for its own actions.
 */
public abstract class AppWindow implements ActionListener {

	protected MainWindow window;
	protected Logger logger;

	public AppWindow(MainWindow a_window) {
		window = a_window;
		logger = window.logger;
	}

	/** Empty: a subclass overrides it for the actions of its own forms. */
	public void handleOwnAction(ActionEvent e) {
	}
}
