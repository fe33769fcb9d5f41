/*
 * Supplies a two-level tree for the configuration editor. The input is a
 * ConfigurationWorkingCopyProvider, and its client, logical system and connection template copies
 * become three root group nodes, each an array whose entries are the leaves. getElements caches
 * those arrays, and getParent relies on that cache, so it returns null for leaves until
 * getElements has run.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Internal content provider implementation for the client configuration editor.
 */
class ClientConfigurationContentProvider implements ITreeContentProvider {
    
    private AbstractWorkingCopyClient[]               m_clientCopies;
    private AbstractWorkingCopyLogicalSystem[]        m_systemCopies;
    private AbstractWorkingCopyConnectionTemplate[]   m_templateCopies;

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(final Object element) {
        // Only group arrays have children, and the array itself is returned as the child list;
        // leaves get an empty array.
        if (element instanceof IConfigurationWorkingCopy[]) {
            return (IConfigurationWorkingCopy[]) element;
        } else {
            return new Object[0];
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent(final Object element) {
        // The parent is chosen by the leaf's type and is the cached group array, the same object
        // that getElements returned as a root.
        if (element instanceof AbstractWorkingCopyClient) {
            return m_clientCopies;
        } else if (element instanceof AbstractWorkingCopyLogicalSystem) {
            return m_systemCopies;
        } else if (element instanceof AbstractWorkingCopyConnectionTemplate) {
            return m_templateCopies;
        } else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren(final Object element) {
        if (element instanceof IConfigurationWorkingCopy[]) {
            // An empty group reports no children, so the viewer shows it without an expand marker.
            if (((IConfigurationWorkingCopy[]) element).length > 0) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(final Object inputElement) {
        // Any other input gives an empty tree and leaves the cached arrays unchanged.
        if (inputElement instanceof ConfigurationWorkingCopyProvider) {
            final ConfigurationWorkingCopyProvider workingCopyProvider = (ConfigurationWorkingCopyProvider) inputElement;
            m_clientCopies      = workingCopyProvider.getClientWorkingCopies();
            m_systemCopies      = workingCopyProvider.getLogicalSystemWorkingCopies();
            m_templateCopies    = workingCopyProvider.getConnectionTemplateWorkingCopies();
            return new Object[] { m_clientCopies, m_systemCopies, m_templateCopies };
        } else {
            return new Object[0];
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

}
