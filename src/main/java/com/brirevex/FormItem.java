/*
 * Builds one form element (a button or an input field) from its XML description and places it in
 * the owning Controller's grid layout. The constructor first calls readFields, which pulls name,
 * type, label, size, icon, target form and parameter maps from the document, and creates a
 * FormField for the "InputField" and "Combo" types. It then starts a new grid row if asked. A
 * button is added followed by a spacer label, each in its own column. An "InputField" is placed by
 * its FormField.
 */
package com.brirevex;

import com.rj.common.io.FileUtil;
import com.rj.common.swing.GridBagPanel;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class FormItem
{
    Document document = null;
    String name = null;
    String type = null;
    String label = null;
    String description = null;
    Integer size = null;
    Boolean newLine = Boolean.valueOf(false);
    String icon = null;
    public String goToForm = null;

    /**
     * panel is the Controller that owns this item; inputControl is only set for the "InputField"
     * and "Combo" types.
     */
    Controller panel = null;public FormField inputControl = null;
    JLabel spacer = null;
    Component control = null;

    ActionListener listener = null;

    /**
     * parameters holds the map read last; parameterList gets one map per Parameters element, in
     * document order.
     */
    public HashMap<String, String> parameters = null;
    public ArrayList<HashMap<String, String>> parameterList = new ArrayList();

    public FormItem(Controller activePanel, Document xmlDocument, ActionListener formActionListener)
    {
        this.panel = activePanel;
        this.document = xmlDocument;

        this.listener = formActionListener;

        // Must run first, because type, name, label, newLine and size are all read below.
        readFields();

        GridBagPanel layout = activePanel.layoutPanel;

        // With isNewLine, the grid moves to the next row and back to column 0 before this item's
        // cells are added.
        if (newLine.booleanValue()) {
            layout.nextRow();
            layout.setColumn(0);
        }

        spacer = new JLabel(" ");

        if (type.compareToIgnoreCase("Button") == 0)
        {

            JButton button = new JButton();
            // In the focused button's input map, ENTER is bound to an action key equal to the item
            // name, so the action map entry below can be found.
            button.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), this.name);

            // ENTER on the focused button fires the form listener with the button name as command
            button.getActionMap().put(this.name, new AbstractAction(this.name)
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // "Name" is the Action.NAME property, which the AbstractAction constructor set
                    // to this.name, so the command string is the item name and the source is the
                    // action itself.
                    ActionEvent anEvent = new ActionEvent(this, 0, getValue("Name").toString());
                    FormItem.this.listener.actionPerformed(anEvent);
                }
            });

            // With an icon, the button is fixed to the icon size plus 2 pixels each way (a 16x16
            // icon gives 18x18), and the label becomes the tooltip.
            if (this.icon != null) {
                ImageIcon icon = new ImageIcon(FileUtil.getResource(this.icon), this.label);

                button.setIcon(icon);
                button.setMinimumSize(new Dimension(icon.getIconWidth() + 2, icon.getIconHeight() + 2));
                button.setPreferredSize(new Dimension(icon.getIconWidth() + 2, icon.getIconHeight() + 2));
                button.setMaximumSize(new Dimension(icon.getIconWidth() + 2, icon.getIconHeight() + 2));
                button.setToolTipText(this.label);
                button.setActionCommand(this.name);
            } else {
                button.setText(this.label);
                button.setMinimumSize(new Dimension(this.size.intValue(), button.getPreferredSize().height));
                button.setPreferredSize(new Dimension(this.size.intValue(), button.getPreferredSize().height));
            }
            // Mouse clicks reach the form listener directly. Without an icon no action command is
            // set, so Swing reports the button text, while ENTER reports the item name.
            button.addActionListener(formActionListener);

            this.control = button;

            // Zero horizontal weight keeps the button and the spacer from taking extra width.
            layout.getConstraints().weightx = 0.0D;
            activePanel.layoutPanel.add(this.control, layout.getConstraints());

            layout.nextColumn();

            layout.getConstraints().weightx = 0.0D;
            activePanel.layoutPanel.add(this.spacer, layout.getConstraints());

            layout.nextColumn();
        }

        if (type.compareToIgnoreCase("InputField") == 0)
        {
            this.inputControl.addTo(layout);
        }
    }

    /**
     * Reads the item attributes from the document: Name, Type and Label (null when absent),
     * isNewLine (false by default), Size (40 by default), Icon and GoToForm. It then turns each
     * Parameters element into an upper-cased key map through ParameterMaps.readParameterMap.
     */
    private void readFields()
    {
        this.name = this.document.getValue("Name", null);
        this.type = this.document.getValue("Type", null);
        this.label = this.document.getValue("Label", null);

        if ((this.type.compareToIgnoreCase("InputField") == 0) ||
                (this.type.compareToIgnoreCase("Combo") == 0))
        {
            // The FormField gets the owner window, the layout panel in two argument positions, and
            // this item's own document.
            this.inputControl = new FormField(this.panel.owner, this.panel.layoutPanel, this.panel.layoutPanel, this.document, null);
        }

        this.newLine = this.document.getBoolean("isNewLine", Boolean.valueOf(false));
        this.size = this.document.getInteger("Size", Integer.valueOf(40));

        this.icon = this.document.getValue("Icon", null);

        this.goToForm = this.document.getValue("GoToForm", null);

        ArrayList<XmlElement> customParameters = this.document.getElements("Parameters");

        if (customParameters.size() > 0)
            for (XmlElement currentElement : customParameters) {
                Document parameterList = currentElement.toDocument(this.document);
                this.parameters = ParameterMaps.readParameterMap(parameterList);
                this.parameterList.add(this.parameters);
            }
    }
}
