/*
 * A toggle that plugs a PluggableProvider into the repository viewer when checked and unplugs it
 * when unchecked. It takes its image and tooltip from the provider.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class PluggableProviderToggleAction extends Action {
    private ImageDescriptor myImageDescriptor;
    private String myTooltip;
    private final RepositoryView view;
    private final PluggableProvider provider;

    PluggableProviderToggleAction(RepositoryView view, PluggableProvider provider) {
        this.view = view;
        this.provider = provider;
        myImageDescriptor = null;
        myTooltip = null;
    }

    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Every call re-plugs the provider and refreshes the whole viewer, even when the state is
        // unchanged.
        provider.plugProvider(isChecked());
        view.m_repositoryViewer.refresh();
    }

    public ImageDescriptor getImageDescriptor() {
        if (myImageDescriptor == null)
        {
            myImageDescriptor = provider.getImageDescriptor();
            // The provider's image wins, otherwise the action's own is used, and the result is
            // cached after the first call.
            if (myImageDescriptor == null)
                myImageDescriptor = super.getImageDescriptor();
        }
        return myImageDescriptor;
    }

    public String getToolTipText() {
        // A null tooltip from the provider is not cached, so the provider is asked again on each
        // call.
        if (myTooltip == null)
            myTooltip = provider.getToolTip();
        return myTooltip;
    }
}
