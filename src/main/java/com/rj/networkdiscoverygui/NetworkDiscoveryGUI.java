/*
 * Main window of the network discovery GUI. main takes a config file path and builds the window.
 * It wires in the action handler, tree listener and path labeler through setup, then sets the
 * title. Any error during startup is logged.
 */
package com.rj.networkdiscoverygui;

import com.brirevex.ExceptionFormatter;
import com.rj.common.swing.MainWindow;

import java.util.logging.Logger;

public class NetworkDiscoveryGUI extends MainWindow 
{
	public NetworkDiscoveryGUI()
	{
		super();
	}
	public NetworkDiscoveryGUI(String strConfigFile)
	{
		super(strConfigFile);
	}
	@Override
	public void loadServletPath()
	{
		// Null when the config key is absent.
		this.servletPath=config.getValue("NetworkDiscoveryServletPath",null);
	}
	public static void main(String[] args)
	{
		  
		// Without a config file argument only the usage line is printed.
		if (args.length<1)
		{
			System.out.println("Format:NetworkDiscoveryGUI  ConfigGUI.xml  ");
		}
		else
		{
			 
			Logger logger=Logger.getLogger("gui.log");
			try
			{
				String strConfigFile=args[0];
				NetworkDiscoveryGUI gui=new NetworkDiscoveryGUI(strConfigFile);
				 
				gui.setup(new DiscoveryActionHandler(gui),new DiscoveryRulesListener(gui),new DiscoveryPathLabeler(gui));
				gui.setTitle("Acme Inventory, Network Discovery & Provisioning GUI");
				// From here the window's logger is used; failures before this point are logged to
				// the "gui.log" logger.
				logger=gui.logger;
				logger.info("network.discovery.gui:: completed successfully");
			}
			catch (Throwable ex)
			{
				ExceptionFormatter.logException(ex, logger);
			}
		}
	  }
}
