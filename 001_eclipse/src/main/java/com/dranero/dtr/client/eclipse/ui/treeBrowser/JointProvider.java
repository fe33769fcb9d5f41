package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Contains the registered {@link IContentProvider}s and {@link ILabelProvider}s.
 * Visits these providers to carry out certain operations.
 * <p>
 * This class is used for implementing {@link JointContentProvider} and {@link JointLabelProvider}:
 * </p>
 * <ul>
 * <li><b>{@link JointContentProvider}</b> delegates the {@link ITreeContentProvider} operations to
 * the registered {@link IContentProvider}s</li>
 * <li><b>{@link JointLabelProvider}</b> delegates the {@link ILabelProvider} operations to
 * the registered {@link ILabelProvider}s</li>
 * </ul>
 * 
 * @see JointContentProvider
 * @see JointLabelProvider
 */
public class JointProvider {

  /**
   * Specifies a class that can be visited of the receiver
   */
  public interface ProviderVisitor {

    /**
     * Visits the given provider
     * 
     * @param provider The provider (either a {@link ITreeContentProvider} or a {@link ILabelProvider})
     * @return <code>true</code> if the visitor wants to continue, <code>false</code> otherwise.
     */
    public boolean visitProvider(Object provider);

  }

  /**
   * Implements the visitor interface {@link ProviderVisitor} by dispatching to:
   * <ul>
   * <li>{@link #visitTreeContentProvider(ITreeContentProvider)} if the provider is a {@link ITreeContentProvider}</li>
   * <li>{@link #visitLabelProvider(ILabelProvider)} if the provider is a {@link ILabelProvider}</li>
   * </ul>
   */
  public static class ProviderVisitorAdapter implements ProviderVisitor {

    /**
     * Dispatches to
     * {@link #visitTreeContentProvider(ITreeContentProvider)} or
     * {@link #visitLabelProvider(ILabelProvider)} depending on the type of the
     * provider.
     * 
     * @see ProviderVisitor#visitProvider(Object)
     */
    public boolean visitProvider(final Object provider) {
      // An object implementing both interfaces is visited only as a content provider.
      if (provider instanceof ITreeContentProvider) {
        return visitTreeContentProvider((ITreeContentProvider)provider);
      }
      if (provider instanceof ILabelProvider) {
        return visitLabelProvider((ILabelProvider)provider);
      }
      // An object of neither type returns false, which ends forEachProvider, so providers
      // registered after it are not visited.
      return false;
    }

    /**
     * Visited for each {@link ITreeContentProvider}
     * 
     * @param provider The {@link ITreeContentProvider} visited
     * @return <code>true</code> if the visitor wants to continue, <code>false</code> otherwise. The default
     *         implementation returns <code>true</code>
     */
    protected boolean visitTreeContentProvider(final ITreeContentProvider provider) {
      // The default of true lets a visitor that handles only one kind of provider pass over the
      // other kind.
      return true;
    }

    /**
     * Visited for each {@link ILabelProvider}
     * 
     * @param provider The {@link ILabelProvider} visited
     * @return <code>true</code> if the visitor wants to continue, <code>false</code> otherwise. The default
     *         implementation returns <code>true</code>
     */
    protected boolean visitLabelProvider(final ILabelProvider provider) {
      return true;
    }

  }

  /**
   * Logger for error logging
   */
  private static final Location LOCATION = Location.getLocation(JointProvider.class);

  // ======================================================
  // Members
  // ======================================================

  /**
   * The visitor that delegates dispose calls to the visited
   * content and label providers. It is constructed on demand (see
   * {@link #getDisposeVisitor()}).
   */
  private static ProviderVisitor myDisposeVisitor = null;

  /**
   * Holds all the {@link ITreeContentProvider}s and {@link ILabelProvider}s
   * to which the labels, images and tree content operations are
   * delegated.
   */
  private Collection/*<Object>*/myProviders = new ArrayList();

  // ======================================================
  // Public methods
  // ======================================================

  /**
   * Registers a {@link ITreeContentProvider} or a {@link ILabelProvider}
   * 
   * @param provider The provider to be registered (either a
   *        {@link ITreeContentProvider} or a {@link ILabelProvider}).
   */
  public void registerProvider(Object provider) {
    // Registration order is visit order. There is no type or duplicate check, so a provider
    // registered twice is visited twice.
    myProviders.add(provider);
  }

  /**
   * Visits all the registered providers with the given visitor.
   * 
   * @param visitor The visitor supplied
   */
  public void forEachProvider(ProviderVisitor visitor) {
    // The visit stops at the first visitor call that returns false.
    for (Iterator it = myProviders.iterator(); it.hasNext();) {
      if (!visitor.visitProvider(it.next())) {
        return;
      }
    }
  }

  // ======================================================
  // Protected methods
  // ======================================================

  /**
   * Returns an iterator over the registered providers.
   * 
   * @return An Iterator containing the added providers
   */
  protected Iterator providers() {
    // The iterator runs over the live list, so registering a provider while iterating makes the
    // ArrayList iterator throw ConcurrentModificationException.
    return myProviders.iterator();
  }

  //========================================================================
  // Statics
  //========================================================================

  /**
   * Returns the visitor D with the following properties:
   * <ul>
   * <li> D.visitTreeContentProvider(provider) delegates to provider.dispose();
   * <li> D.visitLabelProvider(provider) delegates to provider.dispose();
   * </ul>
   * 
   * @return ProviderVisitor The above described visitor D
   */
  public static ProviderVisitor getDisposeVisitor() {
    // One stateless visitor is shared by all instances. It always returns true, so every provider
    // is disposed even if one of them throws.
    if (myDisposeVisitor == null) {
      myDisposeVisitor = new ProviderVisitorAdapter() {
        protected boolean visitTreeContentProvider(final ITreeContentProvider provider) {
          try {
            provider.dispose();
          } catch (Exception providerProblem) {
            LogUtil.logException(JointProvider.LOCATION, providerProblem);
          }
          return true;
        }

        protected boolean visitLabelProvider(final ILabelProvider provider) {
          try {
            provider.dispose();
          } catch (Exception providerProblem) {
            LogUtil.logException(JointProvider.LOCATION, providerProblem);
          }
          return true;
        }
      };
    }
    return myDisposeVisitor;
  }

}
