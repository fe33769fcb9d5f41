/*
 * Sits between a viewer's selection provider and its own listeners. Each selection change from the
 * wrapped provider is rewritten so every element is wrapped in a VFSAdaptableWrapper, then cached
 * and re-fired with this object as the source. Non-structured selections become an empty
 * structured selection.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.util.Logbook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * The class represent wrapper for ISelectionProvider passed in the constructor.
 * It filters events from original provider and changes selection to
 * ISelection objects containing source objects wrapped into VFSAdaptableWrapper.
 */
public class VFSAdaptableSelectionProvider implements ISelectionProvider, ISelectionChangedListener {

    /**
     * Listener set guarded by this object's lock; adding the same listener twice registers it
     * once, and delivery order is unspecified.
     */
    private Collection myListeners = new HashSet();

    /**
     * Last rewritten selection; null until the first change arrives while at least one listener is
     * registered.
     */
    private ISelection mySelection;

    public VFSAdaptableSelectionProvider(final ISelectionProvider original) {

        // Registers with the original provider at construction; no reference to the original is
        // kept.
        original.addSelectionChangedListener(this);
    }

    public synchronized void addSelectionChangedListener(final ISelectionChangedListener listener) {
        if (listener != null) {
            myListeners.add(listener);
        }
    }

    public ISelection getSelection() {
        return mySelection;
    }

    public synchronized void removeSelectionChangedListener(final ISelectionChangedListener listener) {
        if (listener != null) {
            myListeners.remove(listener);
        }
    }

    public void setSelection(final ISelection selection) {
        Logbook.getErrorChapter().println("setSelection() method was called from VFSAdaptableSelectionProvider "
                                          + "this is an exceptional situation - this method is not implemented.");
    }

    public void selectionChanged(final SelectionChangedEvent event) {
        // With no listeners the change is dropped entirely, so getSelection keeps returning the
        // previous value.
        if (myListeners.isEmpty()) {
            return;
        }
        if (event.getSelection() instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Collection selectedElements = new ArrayList();

            Iterator iter = selection.iterator();
            while (iter.hasNext()) {
                // A selection of F then D becomes two wrappers whose getSource returns F and D, in
                // the same order.
                selectedElements.add(new VFSAdaptableWrapper(iter.next()));
            }

            mySelection = new StructuredSelection(selectedElements.toArray());
        } else {
            mySelection = new StructuredSelection(new Object[0]);
        }
        fireSelectionChangedEvent(new SelectionChangedEvent(this, mySelection));
    }

    private void fireSelectionChangedEvent(final SelectionChangedEvent event) {
        ISelectionChangedListener[] listeners;
        // The set is copied under the lock and listeners are called outside it, so a listener may
        // add or remove listeners without affecting this round.
        synchronized (this) {
            listeners = (ISelectionChangedListener[]) myListeners
                                                                 .toArray(new ISelectionChangedListener[myListeners.size()]);
        }
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].selectionChanged(event);
        }
    }
}
