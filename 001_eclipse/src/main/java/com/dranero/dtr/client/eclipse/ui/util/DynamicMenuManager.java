package com.dranero.dtr.client.eclipse.ui.util;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;

/**
 * Dynamic menu manager just marks every action that gets added as dynamic.
 * This little trick makes Eclipse re-calculate all enabled states each time
 * a context menu is built that contains this menu.
 *
 */
public class DynamicMenuManager extends MenuManager
{

    public DynamicMenuManager()
    {
    }

    public DynamicMenuManager(String text)
    {
        super(text);
    }

    public DynamicMenuManager(String text, String id)
    {
        super(text, id);
    }

    /**
     * @see org.eclipse.jface.action.ContributionManager#add(org.eclipse.jface.action.IAction)
     */
    public void add(IAction action)
    {
        // Every action added this way is wrapped, so its enabled state is recomputed whenever the
        // menu is built. Contribution items added directly are not wrapped.
        add(new DynamicContributionItem(this, action));
    }

    /**
     * Contribution item that always returns true when asked for 'isDynamic'
     */
    static class DynamicContributionItem extends ActionContributionItem
    {
        private final DynamicMenuManager manager;

        public DynamicContributionItem(DynamicMenuManager manager, IAction action)
        {
            super(action);

            this.manager = manager;
        }

        /**
         *
         * @see org.eclipse.jface.action.ActionContributionItem#isDynamic()
         */
        public boolean isDynamic()
        {
            // Reported dynamic regardless of the action, which forces the rebuild.
            return true;
        }
    }
}
