/*
 * Lazily builds, for one view id, the content, label and input providers of a tree view from that
 * view's configuration element. Each kind is created on first request. Children named
 * contentProvider or labelProvider are instantiated from their class attribute and registered into
 * a joint provider, while inputProvider children yield at most one TreeInputProvider, with
 * LogicalRootInputProvider as the fallback. Instances that are PluggableProviders are collected as
 * a side effect of that registration, which is why getPluggableProviders first forces both joint
 * providers to be built.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.inputProviders.LogicalRootInputProvider;
import com.dranero.dtr.client.lib.util.Logbook;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The class is a repository keeping track of registered ViewConfigurations and
 * their corresponding Data Providers. It creates corresponding data providers
 * and deliver them as resulting service to client however it stores them as
 * they are requested to avoid faulty initialization of unused providers.
 *
 */
public class TreeProvidersRegistry {

    private static final Location LOCATION = Location.getLocation(TreeProvidersRegistry.class);

    private static final String CONTENT_PROVIDER_ELEMENT = "contentProvider";

    private static final String LABEL_PROVIDER_ELEMENT = "labelProvider";

    private static final String INPUT_PROVIDER_ELEMENT = "inputProvider";

    private static final String CLASS_ATTRIBUTE = "class";

    /**
     * Combines every configured contentProvider entry; it is null until getJointContentProvider
     * first builds it.
     */
    private JointContentProvider myTreeContentProvider = null;

    /**
     * Same lazy pattern for labelProvider entries, built by getLabelProvider.
     */
    private JointLabelProvider myLabelProvider = null;

    /**
     * Either set by the client or resolved once from configuration; after resolution it is never
     * null.
     */
    private TreeInputProvider myInputProvider = null;

    /**
     * PluggableProvider instances met while registering content and label providers, in
     * configuration order.
     */
    private Collection myPluggableProviders = new ArrayList();

    private String myViewId;

    /**
     * Cached view configuration. When the view has none it stays null, and every lookup asks the
     * view configuration registry again.
     */
    private IConfigurationElement myConfig = null;

    /**
     * Creates instance of the registry of Providers extended set for specified view.
     *
     * @param viewId
     */
    public TreeProvidersRegistry(final String viewId) {
        super();
        myViewId = viewId;
    }

    /**
     * It returns tree content provider used by the client.
     *
     * @return implementation of ITreeContentProvider interface which delivers
     *         collection of tree elements given their input object element.
     */
    public ITreeContentProvider getTreeContentProvider() {
        return getJointContentProvider();
    }

    /**
     * It adds new provider to the set of providers which is responsible for
     * content delivery.
     *
     * @param provider
     */
    public void addInputChangeListener(final IContentProvider provider) {
        // Going through getJointContentProvider ensures the configured providers are registered
        // before the listener is added.
        getJointContentProvider().addInputChangeListener(provider);
    }

    /**
     * It removes provider to the set of providers which is responsible for
     * content delivery.
     *
     * @param provider
     */
    public void removeInputChangeListener(final IContentProvider provider) {
        getJointContentProvider().removeInputChangeListener(provider);
    }

    /**
     * It returns label provider used by the client.
     *
     * @return implementation of IBaseLabelProvider delivering basic label representation
     */
    public ILabelProvider getLabelProvider() {
        // Built and filled on the first call only; later calls return the same instance without
        // reading configuration again.
        if (myLabelProvider == null) {
            myLabelProvider = new JointLabelProvider();
            registerAllProviders(myLabelProvider, LABEL_PROVIDER_ELEMENT, ILabelProvider.class);
        }
        return myLabelProvider;
    }

    /**
     * The method allows client to register custom implementation of TreeInputProvider
     * instead of the one specified in the configuration extensions.
     *
     * @param inputProvider
     */
    public void setInputProvider(final TreeInputProvider inputProvider) {
        // A non-null value here short-circuits getInputProvider, so configuration is never read
        // for input. Passing null lets the next getInputProvider call resolve one from
        // configuration.
        myInputProvider = inputProvider;
    }

    public TreeInputProvider getInputProvider() {
        if (myInputProvider == null) {
            // Example: children [X, A, B], where X is not a TreeInputProvider and A and B are,
            // resolve to A. X is logged as the wrong type and B as a surplus provider. A child
            // whose class fails to load arrives as null and is logged the same way as X.
            IConfigurationElement myConfig = getConfigurationElement();
            if (myConfig != null) {
                IConfigurationElement[] providerConfig = myConfig.getChildren(INPUT_PROVIDER_ELEMENT);
                for (int i = 0; i < providerConfig.length; i++) {
                    Object nextProvider = createExtension(providerConfig[i], myConfig);
                    if (nextProvider instanceof TreeInputProvider) {
                        if (myInputProvider == null) {
                            myInputProvider = (TreeInputProvider) nextProvider;
                        } else {
                            Logbook.getErrorChapter().println("Only one input provider allowed in the configuration of view ("
                                                              + myViewId + "). First one will be used.");
                        }
                    } else {
                        Logbook.getErrorChapter().println(
                                                          "Input provider: (" + (nextProvider == null ? null : nextProvider.getClass())
                                                                  + "), specified in the configuration of: " + myViewId
                                                                  + " extension point is not instance of "
                                                                  + "TreeInputProvider interface.");
                    }
                }
                if (myInputProvider == null) {
                    Logbook.getErrorChapter().println("There is no TreeInputProviders specified in the configuration of " + myViewId
                                                      + " view. Default one will be used.");
                }
            } else {
                Logbook.getErrorChapter().println("There is no configuration found for " + myViewId
                                                  + " view. Empty TreeInput provider will be used.");
            }
            // Reached both when the view has no configuration and when no child qualified, so this
            // method never returns null.
            if (myInputProvider == null) {
                myInputProvider = new LogicalRootInputProvider();
            }
        }
        return myInputProvider;
    }

    public PluggableProvider[] getPluggableProviders() {
        // Called only for their side effect: building the joint providers is what collects the
        // pluggable providers.
        getTreeContentProvider();
        getLabelProvider();

        // Returns a new array, so callers cannot alter the stored collection through it.
        return ((PluggableProvider[]) myPluggableProviders.toArray(new PluggableProvider[myPluggableProviders
                                                                                       .size()]));
    }

    private JointContentProvider getJointContentProvider() {
        if (myTreeContentProvider == null) {
            myTreeContentProvider = new JointContentProvider();
            registerAllProviders(myTreeContentProvider,
                                 CONTENT_PROVIDER_ELEMENT,
                                 ITreeContentProvider.class);
        }
        return myTreeContentProvider;
    }

    /**
     * Instantiates every child element named providerName and registers those that are
     * providerClass instances in the joint provider. Without a view configuration the joint
     * provider stays empty.
     */
    private void registerAllProviders(final JointProvider jointProvider,
                                      final String providerName, final Class providerClass ) {
        IConfigurationElement myConfig = getConfigurationElement();
        if (myConfig == null) { // view configuration is not found.
            return;
        }
        IConfigurationElement[] providerConfig = myConfig.getChildren(providerName);
        for (int i = 0; i < providerConfig.length; i++) {
            Object nextProvider = createExtension(providerConfig[i], myConfig);
            // The pluggable check comes before the type check, so a PluggableProvider of the wrong
            // type is still collected even though it is not registered.
            if (nextProvider instanceof PluggableProvider) {
                addPluggableProvider((PluggableProvider) nextProvider);
            }
            // A null from a failed creation fails isInstance and is logged with class null.
            if (!providerClass.isInstance(nextProvider)) {
                Logbook.getErrorChapter().println("Provider " + providerName + " (" + (nextProvider == null ? null : nextProvider.getClass())
                                                  + "), specified in the configuration of: " + myViewId
                                                  + " extension point is not instance of "
                                                  + providerClass.getName() + ".");
            } else {
                jointProvider.registerProvider(nextProvider);
            }
        }
    }

    private void addPluggableProvider(final PluggableProvider provider) {
        myPluggableProviders.add(provider);
    }

    private Object createExtension(final IConfigurationElement configuration,
                                   final IConfigurationElement parentConfig) {
        Object result;
        try {
            // Creates the object named by the element's class attribute. IExecutableExtension
            // instances then receive the enclosing view element as their initialization data.
            result = configuration.createExecutableExtension(CLASS_ATTRIBUTE);

            if (result instanceof IExecutableExtension) {
                ((IExecutableExtension) result).setInitializationData(configuration, CLASS_ATTRIBUTE,
                                                                      parentConfig);
            }
        } catch (CoreException x) {
            // A creation failure is written to the error log and logged with its exception, then
            // turned into null, which callers report as a provider of the wrong type.
            Logbook.getErrorChapter().println("Unable to instantiate specified extension: "
                                              + configuration.getAttribute(CLASS_ATTRIBUTE));
            LogUtil.logException(LOCATION, x);
            result = null;
        }
        return result;
    }

    private IConfigurationElement getConfigurationElement() {
        if (myConfig == null) {
            myConfig = BluebirdPlugin.getViewConfigurationRegistry().getViewConfiguration(myViewId);
        }
        return myConfig;
    }

}
