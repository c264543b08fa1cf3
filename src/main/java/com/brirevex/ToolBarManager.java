/*
 * Loads toolbars from XML files under the ToolBarPath folder, caches them by path and places one
 * in the main window. getToolBar with a null path uses the default from ToolBarDefault; on a cache
 * miss it calls loadToolBar, which parses the file, builds the ToolBar and stores it under that
 * path. showToolBar then adds the toolbar panel to the frame's content pane.
 */
package com.brirevex;

import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.logging.Logger;

public class ToolBarManager
{
    MainWindow frame;
    Document config;
    Logger logger;
    String toolBarPath = null;
    public String defaultToolBar;
    ActionListener listener = null;

    public HashMap<String, ToolBar> toolBars = new HashMap();

    public ToolBarManager(MainWindow mainFrame, ActionListener actionListener, Document appConfig, Logger appLogger) {
        this.frame = mainFrame;
        this.config = appConfig;
        this.logger = appLogger;
        this.listener = actionListener;

        this.toolBarPath = this.config.getValue("ToolBarPath", null);
        // A trailing "/" is added and the path normalized, so a default name can be appended
        // directly below.
        this.toolBarPath = PathUtil.normalize(this.toolBarPath + "/");

        this.defaultToolBar = this.config.getValue("ToolBarDefault", null);
        // The default is stored as a full path, matching the keys loadToolBar uses for the cache.
        if (this.defaultToolBar != null)
            this.defaultToolBar = (this.toolBarPath + this.defaultToolBar);
    }

    public ToolBar loadToolBar(String path, ActionListener secondaryActionlistener)
    {
        ToolBar toolBar = null;
        this.logger.info("ToolBars:Processing ToolBar file:" + path);

        String fileContent = FileUtil.readFile(path);

        Document xmlDocument = new Document(fileContent);
        toolBar = new ToolBar(this, path, secondaryActionlistener, xmlDocument);
        toolBar.build();

        // The cache key is the path exactly as passed, so two spellings of the same file load two
        // toolbars.
        this.toolBars.put(path, toolBar);

        return toolBar;
    }

    public ToolBar getToolBar(String path)
    {
        ToolBar toolBar = null;

        if (path == null) {
            toolBar = this.toolBars.get(this.defaultToolBar);
        } else {
            toolBar = this.toolBars.get(path);
        }

        if (toolBar == null) {
            // On a cache miss the manager's own listener becomes the toolbar's secondary listener.
            toolBar = loadToolBar(path == null ? this.defaultToolBar : path, this.listener);
        }

        return toolBar;
    }

    public void showToolBar(String path) {
        ToolBar toolBar = getToolBar(path);

        GridBagConstraints gbc = new GridBagConstraints();

        // Places the toolbar at grid cell 0,0, anchored top-left and filling its cell, with zero
        // weights so it takes no extra space. Each call adds the panel to the content pane again.
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 0.0D;

        this.frame.getContentPane().add(toolBar.toolBarPanel, gbc);
    }
}
