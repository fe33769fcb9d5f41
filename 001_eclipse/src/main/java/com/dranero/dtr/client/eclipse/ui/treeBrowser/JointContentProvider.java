package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider for the repository tree viewer.
 * Delegates the tree content accesses to the registered {@link ITreeContentProvider}s.
 * 
 * @see JointProvider
 */
public class JointContentProvider extends JointProvider implements ITreeContentProvider {

  /**
   * Logger for error logging
   */
  private static final Location LOCATION = Location.getLocation(JointContentProvider.class);

  // ======================================================
  // Members
  // ======================================================

  /**
   * Holds all the {@link IContentProvider}s which have subscribed for input changed events via
   * {@link JointContentProvider#addInputChangeListener(IContentProvider)}
   */
  private Collection/*<IContentProvider>*/myInputChangeListeners = new HashSet();

  // ======================================================
  // ITreeContentProvider implementation
  // ======================================================

  /**
   * {@inheritDoc} Collects the children of all registered providers.
   */
  public Object[] getChildren(final Object parentElement) {
    // Children from every provider are concatenated in the order the providers were registered.
    return getAllChildren(parentElement, false);
  }

  /**
   * {@inheritDoc}. Given an element in the tree, return its parent in the tree by
   * visiting all providers.
   */
  public Object getParent(final Object element) {
    // The offline placeholder is the only root, so it has no parent and providers are not asked.
    if (element instanceof OfflineModeTreeInput) {
      return null;
    }

    /* Parent could be modified inside the implementing anonymous class
     * thats why the array is needed.
     */
    final Object[] parent = new Object[] { null };
    // The first provider that returns a non-null parent wins and ends the visit. A provider that
    // throws is logged, and the next one is asked.
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitTreeContentProvider(final ITreeContentProvider provider) {
        try {
          parent[0] = provider.getParent(element);
          if (parent[0] != null) {
            return false;
          }
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointContentProvider.LOCATION, providerProblem);
        }
        return true;
      }
    });
    return parent[0];
  }

  /**
   * {@inheritDoc}. Answers true, if at least one {@link ITreeContentProvider} has children for the given element.
   */
  public boolean hasChildren(final Object element) {
    // The offline placeholder never has children, so the offline tree shows a single leaf.
    if (element instanceof OfflineModeTreeInput) {
      return false;
    }

    // This iterates directly instead of using a visitor, so it can return at the first true. Label
    // providers are skipped.
    for (Iterator it = this.providers(); it.hasNext();) {
      Object provider = it.next();
      if (provider instanceof ITreeContentProvider) {
        try {
          if (((ITreeContentProvider)provider).hasChildren(element)) {
            return true;
          }
        } catch (Exception e) {
          Logbook.getErrorChapter().println(e.getMessage());
          LogUtil.logException(LOCATION, e);
        }
      }
    }
    return false;
  }

  /**
   * Returns the offline input itself, otherwise the top level elements of all registered providers.
   */
  public Object[] getElements(Object inputElement) {
    // In offline mode the input itself becomes the only top-level element.
    if ( inputElement instanceof OfflineModeTreeInput) {
      return new Object[]{ inputElement };
    }
    return getAllChildren(inputElement, true);
  }

  // ======================================================
  // IContentProvider implementation
  // ======================================================

  /**
   * Disposes all the registered {@link IContentProvider}s and input change listeners.
   */
  public void dispose() {
    // Registered providers are disposed first, then the input change listeners.
    this.forEachProvider(JointProvider.getDisposeVisitor());
    // Dispose listeners
    for (Iterator i = myInputChangeListeners.iterator(); i.hasNext();) {
      IContentProvider nextProvider = (IContentProvider)i.next();
      nextProvider.dispose();
    }
  }

  /**
   * Hands the event to all the {@link IContentProvider}s {@link #inputChanged(Viewer, Object, Object)}.
   */
  public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    // Switching to the offline input is passed to neither providers nor listeners, so they keep
    // the state of the previous input.
    if (newInput instanceof OfflineModeTreeInput) {
      return;
    }

    // Pass to content providers
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitTreeContentProvider(final ITreeContentProvider provider) {
        try {
          provider.inputChanged(viewer, oldInput, newInput);
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointContentProvider.LOCATION, providerProblem);
        }
        return true;
      }
    });

    // Pass to registered input change listeners
    for (Iterator i = myInputChangeListeners.iterator(); i.hasNext();) {
      IContentProvider nextProvider = (IContentProvider)i.next();
      // Listeners are called after all providers, in HashSet order. Unlike the provider calls,
      // these calls are not wrapped in a try block, so an exception ends the loop and reaches the
      // caller.
      nextProvider.inputChanged(viewer, oldInput, newInput);
    }
  }

  // ======================================================
  // Other public methods
  // ======================================================

  /**
   * Adds the given {@link IContentProvider} to the list of listeners that
   * perform actions on an inputChanged event
   * 
   * @param listener The {@link IContentProvider} subscribing for inputChanged events or null
   */
  public void addInputChangeListener(IContentProvider listener) {
    if (listener != null) {
      // The listeners are kept in a set, so adding the same listener twice registers it once. Null
      // is ignored.
      myInputChangeListeners.add(listener);
    }
  }

  /**
   * Removes the given {@link IContentProvider} from the list of listeners that
   * perform actions on an inputChanged event
   * 
   * @param listener The {@link IContentProvider} to be removed or null
   */
  public void removeInputChangeListener(IContentProvider listener) {
    if (listener != null) {
      myInputChangeListeners.remove(listener);
    }
  }

  
  // ======================================================
  // Other protected / private methods
  // ======================================================

  private Object[] getAllChildren(final Object parent, final boolean isTop) {
    // Used to collect all the children
    final Collection allChildren = new ArrayList();

    // Collect all the children
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      // isTop selects getElements for the viewer input and getChildren for a tree node.
      protected boolean visitTreeContentProvider(final ITreeContentProvider provider) {
        try {
          Object[] elements = null;
          if (isTop) {
            elements = provider.getElements(parent);
          } else {
            elements = provider.getChildren(parent);
          }
          // Null and empty results are both dropped, so a provider may return either to mean
          // "nothing".
          if (elements != null && elements.length > 0) {
            allChildren.add(elements);
          }
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointContentProvider.LOCATION, providerProblem);
        }
        return true;
      }
    });

    // Compute the number of elements
    int size = 0;
    // The lengths are summed first so the result is allocated once. For example, arrays of 2 and 3
    // elements give a size of 5 and are copied at offsets 0 and 2.
    for (Iterator it = allChildren.iterator(); it.hasNext();) {
      Object[] nextArray = (Object[])it.next();
      size += nextArray.length;
    }

    // Collect the children
    Object[] result = new Object[size];
    int lastElement = 0;
    for (Iterator it = allChildren.iterator(); it.hasNext();) {
      Object[] nextArray = (Object[])it.next();
      System.arraycopy(nextArray, 0, result, lastElement, nextArray.length);
      lastElement += nextArray.length;
    }
    // With no providers or no children this returns an empty array, never null.
    return result;
  }
  
}
