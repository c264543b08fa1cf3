/*
 * Finds panel definitions (Controllers) built from XML files and caches them. The constructor
 * scans the PanelsPath folder, plus a subfolder named by the main window, into a map from base
 * file name to file. getPanel returns a cached panel or calls loadPanel. loadPanel reads the file,
 * picks DisplayMap, InputForm or QueryForm by searching the raw text, builds a Controller or
 * FormState, and caches it under the requested name.
 */
package com.brirevex;

import com.rj.common.io.FileUtil;
import com.rj.common.io.PathUtil;
import com.rj.common.swing.MainWindow;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class PanelLoader
{
    MainWindow frame = null;
    Document config;
    Logger logger;
    String panelsPath = null;
    ActionListener listener;

    /**
     * panels caches built panels by the name callers asked for; panelFiles maps base file names to
     * files.
     */
    public HashMap<String, Controller> panels = new HashMap();
    public HashMap<String, File> panelFiles = new HashMap();

    public PanelLoader(MainWindow mainFrame, ActionListener actionListener, Document appConfig, Logger appLogger) {
        this.frame = mainFrame;
        this.listener = actionListener;
        this.config = appConfig;
        this.logger = appLogger;

        scanPanelFiles();
    }

    // Indexes panel files by name without extension; files in the sub folder override the common ones
    public void scanPanelFiles()
    {
        String fileName = null;
        ArrayList<File> files = null;

        this.panelsPath = this.config.getValue("PanelsPath", null);

        // Reads the folder from the PanelsPath setting on every call, so a rescan picks up a
        // changed setting.
        files = FileUtil.listFiles(this.panelsPath, Boolean.valueOf(false));
        for (File currentFile : files) {
            String[] filePath = StringUtils.split(currentFile.getName(), ".");
            // The key is the first piece of the file name split on ".", so files differing only
            // after the first dot share one key and the later one wins.
            fileName = filePath[0];
            this.panelFiles.put(fileName, currentFile);
        }

        // Subfolder files are added after the common ones, so a file with the same base name
        // replaces the common entry.
        if (this.frame != null && this.frame.subFolder != null) {
            files = FileUtil.listFiles(PathUtil.normalize(this.panelsPath + "/" + this.frame.subFolder), Boolean.valueOf(true));
            for (File currentFile : files) {
                String[] filePath = StringUtils.split(currentFile.getName(), ".");
                fileName = filePath[0];
                this.panelFiles.put(fileName, currentFile);
            }
        }
    }

    public void loadPanel(String panelName) {
        String panelType = "DisplayMap";
        Controller panel = null;
        this.logger.info("InputForms::Loading Panel file:" + panelName);

        File panelFile = this.panelFiles.get(panelName);
        if (panelFile == null) {
            this.logger.info("InputForms::Panel file:" + panelName + " not found!!");
            // An unknown name falls back to the PanelNotFound file, but the result is still cached
            // under the requested name.
            panelFile = this.panelFiles.get("PanelNotFound");
        }
        String fileContent = FileUtil.readFile(panelFile.getAbsolutePath());

        panelType = "InputForm";
        // The type is chosen by plain text search before any parsing, so the DisplayMap tag must
        // appear exactly as written, with no spaces or attributes.
        if (fileContent.indexOf("<FormType>DisplayMap</FormType>") > -1) {
            panelType = "DisplayMap";

            Document xmlDocument = new Document(fileContent);

            // A DisplayMap panel gets the whole document, and buildForm is not called for it.
            panel = new Controller(this.frame, xmlDocument, this.listener, panelName);
        } else {
            panelType = "InputForm";
            if (fileContent.indexOf("<QueryForm>") > -1) {
                panelType = "QueryForm";
            }
            // If the chosen type name does not occur in the text, panel stays null and nothing is
            // cached. getPanel then returns null and tries loading again on the next call.
            if (fileContent.indexOf(panelType) > -1) {
                Document mainDocument = new Document(fileContent);
                // The first element with the type's name becomes the panel's own document.
                Document xmlDocument = mainDocument.getElements(panelType).get(0).toDocument(mainDocument);

                if (panelType.compareToIgnoreCase("InputForm") == 0) {
                    panel = new Controller(this.frame, xmlDocument, this.listener, panelName);
                    panel.buildForm("InputFields", "InputField", "InputActions", "InputAction");
                }

                if (panelType.compareToIgnoreCase("QueryForm") == 0) {
                    // Query forms are built as FormState, which is used here in place of a
                    // Controller.
                    panel = new FormState(this.frame, xmlDocument, this.listener, panelName);
                    panel.buildForm("QueryFields", "QueryField", "QueryActions", "QueryAction");
                }
            }
        }
        if (panel != null) {
            this.panels.put(panelName, panel);
        }
    }

    public Controller getPanel(String panelName)
    {
        Controller activePanel = null;

        // A null name returns null without touching the cache.
        if (panelName != null) {
            activePanel = this.panels.get(panelName);
            if (activePanel == null) {
                loadPanel(panelName);
                activePanel = this.panels.get(panelName);
            }
        }
        return activePanel;
    }
}
