package com.brirevex;

import com.rj.common.swing.MainWindow;

import javax.swing.tree.TreePath;

/**
 * This class defines functions that can be overridden by anybody who
 * wants to react to tree node changes. They do nothing by default.
 */
public abstract class AbstractTreeListener extends InputFormActionHandler implements NodeChangeListener{

    public AbstractTreeListener(MainWindow context) {
        super(context);
    }

    /**
     * All three callbacks are empty, so a subclass overrides only the variants it needs and the
     * rest stay no-ops.
     */
    public void onNodeChanged(Controller controller, DiscoveryRulesTreeHolder rulesHolder, TreePath rulePath, Boolean forPayload) {
    }
    
    public void onNodeChangedWithFlag(Controller controller, DiscoveryRulesTreeHolder rulesHolder, TreePath rulePath, Boolean forPayload, Boolean withAncestors) {
    }
    
    public void onNodeChangedWithFlags(Controller controller, DiscoveryRulesTreeHolder rulesHolder, TreePath rulePath, Boolean forPayload, Boolean withAncestors, Boolean withDescendants) {
    }

}
