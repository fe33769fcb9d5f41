package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Used to display elements in the tree. Delegates the label and image provision to the registered
 * {@link ILabelProvider}s.
 * <p>
 * For all the labels the {@link ILabelProvider}s are visited until one answers with a non-null label or image.
 * If all the {@link ILabelProvider}s return <code>null</code> a default label provider is used.
 * </p>
 * 
 * @see JointProvider
 */
public class JointLabelProvider extends JointProvider implements ILabelProvider {

  /**
   * Logger for error logging
   */
  private static final Location LOCATION = Location.getLocation(JointLabelProvider.class);

  // ======================================================
  // Members
  // ======================================================

  /**
   * Default label provider used if no other label provider can provide a label
   */
  private static ILabelProvider myDefaultLabelProvider = null;

  // ======================================================
  // ILabelProvider implementation
  // ======================================================
  
  public Image getImage(final Object element) {
    // The offline placeholder carries its own image, so the providers are not asked.
    if (element instanceof OfflineModeTreeInput) {
      return ((OfflineModeTreeInput)element).image;
    }

    /* image could be modified inside the implementing anonymous class
     * thats why the array is needed.
     */
    final Image[] image = new Image[] { null };
    // The first non-null image wins and ends the visit. A provider that throws is logged, and the
    // next one is asked.
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitLabelProvider(final ILabelProvider provider) {
        try {
          image[0] = provider.getImage(element);
          if (image[0] != null) {
            return false;
          }
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointLabelProvider.LOCATION, providerProblem);
        }
        return true;
      }

    });
    // When no provider supplies an image, the shared JFace LabelProvider is asked, and it returns
    // null.
    return (image[0] != null) ? image[0] : getDefaultLabelProvider().getImage(element);
  }

  public String getText(final Object element) {
    if (element instanceof OfflineModeTreeInput) {
      OfflineModeTreeInput input = (OfflineModeTreeInput)element;
      // This fixed text matches the text field of OfflineModeTreeInput.
      return "OFFLINE";
    }

    /* text could be modified inside the implementing anonymous class
     * thats why the array is needed.
     */
    final String[] text = new String[] { null };
    // Providers are asked in registration order until one returns non-null text.
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitLabelProvider(final ILabelProvider provider) {
        try {
          text[0] = provider.getText(element);
          if (text[0] != null) {
            return false;
          }
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointLabelProvider.LOCATION, providerProblem);
        }
        return true;
      }
    });
    // The fallback LabelProvider returns the element's toString(), so unknown elements still get a
    // label.
    return (text[0] != null) ? text[0] : getDefaultLabelProvider().getText(element);
  }

  /**
   * The listener is added to every label provider. Content providers are passed over by the
   * adapter's default.
   */
  public void addListener(final ILabelProviderListener listener) {
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitLabelProvider(final ILabelProvider provider) {
        try {
          provider.addListener(listener);
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointLabelProvider.LOCATION, providerProblem);
        }
        return true;
      }
    });
  }

  // ======================================================
  // IBaseLabelProvider implementation
  // ======================================================

  /**
   * Disposes all the registered {@link ILabelProvider}s {@link #dispose()}.
   */
  public void dispose() {
    // The shared dispose visitor also disposes any content provider registered here.
    this.forEachProvider(JointProvider.getDisposeVisitor());
  }

  /**
   * Asks the registered {@link ILabelProvider}s {@link #isLabelProperty(Object, String)}.
   * The registered {@link ILabelProvider}s are asked until one answers with <code>true</code>.
   */
  public boolean isLabelProperty(final Object element, final String property) {
    // The visit stops at the first provider that answers true. A provider that throws counts as
    // false, and the visit continues.
    final boolean[] affected = new boolean[] { false };
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitLabelProvider(final ILabelProvider provider) {
        try {
          affected[0] = provider.isLabelProperty(element, property);
          return !affected[0];
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointLabelProvider.LOCATION, providerProblem);
        }
        return true;
      }

    });
    return affected[0];
  }

  /**
   * Removes the listener from all the registered {@link ILabelProvider}s.
   */
  public void removeListener(final ILabelProviderListener listener) {
    this.forEachProvider(new JointProvider.ProviderVisitorAdapter() {
      public boolean visitLabelProvider(final ILabelProvider provider) {
        try {
          provider.removeListener(listener);
        } catch (Exception providerProblem) {
          Logbook.getErrorChapter().println(providerProblem.getMessage());
          LogUtil.logException(JointLabelProvider.LOCATION, providerProblem);
        }
        return true;
      }
    });
  }

  // ======================================================
  // Private methods
  // ======================================================

  /**
   * Return the default label provider, lazy load of myDefaultLabelProvider
   * 
   * @return myDefaultLabelProvider or newly created LabelProvider
   */
  private static ILabelProvider getDefaultLabelProvider() {
    // The default is static and shared by all instances; it is created on the first fallback.
    if (myDefaultLabelProvider == null) {
      myDefaultLabelProvider = new LabelProvider();
    }
    return myDefaultLabelProvider;
  }

}
