/*
 * Returns the engine's collisions when the viewer input is an AutomergeEngine, and an empty array
 * for any other input, null included.
 */
package com.dranero.dtr.client.eclipse.ui.automerge;

import com.dranero.dtr.client.eclipse.automerge.AutomergeEngine;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies the collisions registered in the automerge engine to the collision table.
 */
class AutomergeTableContentProvider implements IStructuredContentProvider {

    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof AutomergeEngine) {
            return ((AutomergeEngine) inputElement).getCollisions();
        }
        return new Object[0];
    }

    /**
     * No state is kept, so dispose and inputChanged have nothing to do.
     */
    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
