/*
 * Gives each node of the configuration tree an icon and a text. Group arrays get fixed labels and
 * group icons. Leaves are labeled by their id, prefixed with "*" while their working copy is
 * dirty. Clients also get a decorated root folder icon and, when active, a suffix.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.eclipse.ui.DAVDecorator;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Internal label provider implementation for the client configuration editor.
 */
class ClientConfigurationLabelProvider extends LabelProvider {

    private static final String NODE_LABEL_CLIENTS               = "Clients"; // TODO NLS
    private static final String NODE_LABEL_SYSTEMS               = "Logical Systems"; // TODO NLS
    private static final String NODE_LABEL_SERVERS               = "Servers"; // TODO NLS
    private static final String DIRTY_MARK                       = "*"; // TODO NLS
    private static final String LABEL_EXT_ACTIVE_CLIENT          = "active"; // TODO NLS

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    public Image getImage(final Object element) {
        // The array checks come before the single-element checks. Image names are resolved under
        // the config image folder by ClientConfigurationUtil.getConfigImage.
        if (element instanceof AbstractWorkingCopyClient[]) {
            return ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_CLIENTS);
        } else if (element instanceof AbstractWorkingCopyLogicalSystem[]) {
            return ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_LOGICAL_SYSTEMS);
        } else if (element instanceof AbstractWorkingCopyConnectionTemplate[]) {
            return ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_SERVERS);
        } else if (element instanceof AbstractWorkingCopyClient) {
            // Clients use a root folder image decorated by DAVDecorator instead of a config image.
            return DAVDecorator.decorateFolderItem(null, false, VfsFolderItemCategory.ROOT, null, null, null, null);
        } else if (element instanceof AbstractWorkingCopyLogicalSystem) {
            return ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_LOGICAL_SYSTEM);
        } else if  (element instanceof AbstractWorkingCopyConnectionTemplate) {
            return ClientConfigurationUtil.getConfigImage(ClientConfigurationUtil.CONFIG_IMAGE_SERVER);
        } else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
     */
    public String getText(final Object element) {
        if (element instanceof AbstractWorkingCopyClient[]) {
            return NODE_LABEL_CLIENTS;
        } else if (element instanceof AbstractWorkingCopyLogicalSystem[]) {
            return NODE_LABEL_SYSTEMS;
        } else if (element instanceof AbstractWorkingCopyConnectionTemplate[]) {
            return NODE_LABEL_SERVERS;
        } else if (element instanceof AbstractWorkingCopyClient) {
            // This branch must precede the general IConfigurationWorkingCopy branch, or clients
            // would lose the active suffix. Example: a dirty, active client "dev" gives "*dev
            // <active>".
            String label = ((AbstractWorkingCopyClient) element).getId();
            if (((AbstractWorkingCopyClient) element).isDirty()) {
                label = DIRTY_MARK + label;
            }
            if (Boolean.valueOf(((AbstractWorkingCopyClient) element).isActive()).booleanValue()) {
                label = label + " <" + LABEL_EXT_ACTIVE_CLIENT + ">";
            }
            return label;
        } else if (element instanceof IConfigurationWorkingCopy) {
            String label = ((IConfigurationWorkingCopy) element).getId();
            if (((IConfigurationWorkingCopy) element).isDirty()) {
                label = DIRTY_MARK + label;
            }
            return label;
        } else {
            return null;
        }
    }

}
