package com.dranero.dtr.client.eclipse.ui.automerge;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies the messages of the automerge log engine, in the order they were logged, to the
 * console table of the automerge dialog.
 */
class AutomergeLogContentProvider implements IStructuredContentProvider {

    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof AutomergeLogEngine) {
            return ((AutomergeLogEngine) inputElement).getMessages();
        }
        return new Object[0];
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
