/*
 * Holds one current selection and pushes each new one to its listeners: the constructor seeds a
 * structured selection of the given elements, getSelection returns whatever was set last, and
 * setSelection replaces it and then notifies every registered listener.
 */
package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A selection provider that holds a selection set on it and tells its listeners when it changes.
 */
class SimpleSelectionProvider implements ISelectionProvider {

  private ISelection fSelection;

  private ListenerList fListeners = new ListenerList();

  /**
   * Starts with a structured selection of the given elements.
   */
  public SimpleSelectionProvider(Object[] elements) {
    fSelection = new StructuredSelection(elements);
  }

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    fListeners.add(listener);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    fListeners.remove(listener);
  }

  public ISelection getSelection() {
    return fSelection;
  }

  public void setSelection(ISelection selection) {
    // Stored before any listener is called, so a listener that reads getSelection during
    // notification already sees the new value.
    fSelection = selection;
    SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
    // Every call notifies all listeners, even when the new selection equals the old one.
    Object[] listeners = fListeners.getListeners();
    for (int i = 0; i < listeners.length; i++) {
      ((ISelectionChangedListener) listeners[i]).selectionChanged(event);
    }
  }
}
