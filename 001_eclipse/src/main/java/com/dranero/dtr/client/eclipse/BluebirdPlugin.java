/*
 * Plug-in activator that ties the DTR client into the Eclipse workbench. The constructor publishes
 * the singleton and hooks a window listener that makes sure the logger view is created once. start
 * reads an images directory from the configuration extension, applies an optional logging
 * properties file and then calls startup. startup registers the VFS action listener, the adapter
 * factory for tree-browser wrappers and the workspace monitor; shutdown, called from stop, undoes
 * the listener and the monitor. Static helpers map resources and files to the team provider and to
 * workspace resources, and the registries and managers are created lazily on first request.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.PropertiesConfigurator;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.ViewConfigurationRegistry;
import com.dranero.dtr.client.eclipse.ui.util.PluginImageRegistry;
import com.dranero.dtr.client.eclipse.ui.view.VfsElementAdapterFactory;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.eclipse.workspaceMonitor.WorkspaceMonitor;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionListener;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Singleton activator: getDefault returns the instance stored by the constructor and is null
 * before one exists.
 */
public class BluebirdPlugin extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.dranero.dtr.client.eclipse";
    public static final String PROVIDER_ID = PLUGIN_ID + ".DAVTeamProvider";

    private static BluebirdPlugin plugin;
    private static ViewConfigurationRegistry myViewConfigurationRegistry = null;
    private static final String CONFIGURATION_EXTENSION_POINT = PLUGIN_ID + ".configuration";
    private static final String IMAGES_DIRECTORY_ELEMENT = "images";
    private static final String PATH_ATTTRIBUTE = "path";
    /**
     * Default image folder relative to the bundle root; start may replace it, always keeping a
     * trailing slash so file names can simply be appended.
     */
    private String myImagesDirectory = "icons/";
    static {
        // initializes the VFS manager provider when the plugin class is loaded
        @SuppressWarnings("unused") final VfsManagerProvider vfsManagerProvider = VfsManagerProvider.getInstance();
    }
    private DtrPreferenceManager fManager;
    private ConfigurationManager myCfgManager;

    /**
     * Shared with the listener and runnables of this package for debug tracing.
     */
    static final Location LOCATION = Location.getLocation(BluebirdPlugin.class);

    /**
     * Added to the VFS action manager in startup and removed in shutdown; both calls use this one
     * instance, so the removal finds what was added.
     */
    IVfsActionListener _actionListener = new BluebirdActionListener(this);

    private PluginImageRegistry _pluginImageRegistry;

    public BluebirdPlugin() {
        plugin = this;
        // Runs in the constructor, so the listener is in place before any workbench window opens
        // afterwards.
        initLoggerView();
    }

    /**
     * Reads this plug-in's own configuration extension (by its full id) and the logging
     * configuration once the bundle is set, then runs startup().
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Looks up an extension whose id equals the configuration extension point id; if none is
        // contributed, the default icons directory stays.
        IExtension ext = Platform.getExtensionRegistry().getExtension(CONFIGURATION_EXTENSION_POINT);
        if (ext != null) {
            IConfigurationElement[] elements = ext.getConfigurationElements();
            for (int i = 0; i < elements.length; i++) {
                String attributeName = elements[i].getName();
                // Only images elements count, and each one with a non-empty path replaces the
                // directory, so the last one wins. Example: path "img" becomes "img/", and
                // createImageDescriptor("a.gif") then resolves img/a.gif against the bundle root.
                if (IMAGES_DIRECTORY_ELEMENT.equals(attributeName)) {
                    String imagesDirectory = elements[i].getAttribute(PATH_ATTTRIBUTE);
                    if (imagesDirectory == null || "".equals(imagesDirectory)) {
                        continue;
                    }
                    myImagesDirectory = imagesDirectory;
                    if (!myImagesDirectory.endsWith("/")) {
                        myImagesDirectory = myImagesDirectory + "/";
                    }
                }
            }
        }
        // The dtr.logging system property names a properties file for the logging configurator; if
        // it is unset or empty, no configuration is applied.
        String loggingConfigFileName = System.getProperty("dtr.logging", "");
        if (loggingConfigFileName.length() > 0) {
            File loggingConfigFile = new File(loggingConfigFileName);
            PropertiesConfigurator configurator = new PropertiesConfigurator(loggingConfigFile);
            configurator.configure();
        }
        // startup is reached only through start and shutdown only through stop, so listener
        // registration and the workspace monitor follow the bundle's lifetime.
        startup();
    }

    public void stop(BundleContext context) throws Exception {
        // Shutdown runs before super.stop, while the bundle is still active.
        shutdown();
        super.stop(context);
    }

    private void initLoggerView() {
        final IWorkbench workbench = this.getWorkbench();
        workbench.addWindowListener(new IWindowListener() {
            public void windowOpened(IWorkbenchWindow window) {
                final IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
                final IWorkbenchPage page = activeWindow == null ? null : activeWindow.getActivePage();
                // With no active page, the listener stays registered and tries again when the next
                // window opens.
                if (page != null) {
                    try {
                        IViewPart viewPart = page.findView("com.dranero.dtr.client.eclipse.ui.loggerview");
                        // showView followed by hideView creates the logger view part once without
                        // leaving it open; if the view already exists, nothing is shown.
                        if (viewPart == null) {
                            viewPart = page.showView("com.dranero.dtr.client.eclipse.ui.loggerview");
                            page.hideView(viewPart);
                        }
                        // The listener is removed only after success, so a PartInitException
                        // leaves it in place for the next window that opens.
                        workbench.removeWindowListener(this);
                    }
                    catch (PartInitException x) {
                        LogUtil.logException(LOCATION, x);
                    }
                }
            }

            public void windowActivated(IWorkbenchWindow window) {
            }

            public void windowClosed(IWorkbenchWindow window) {
            }

            public void windowDeactivated(IWorkbenchWindow window) {
            }
        });
    }

    public static BluebirdPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns null for the workspace root, which has no project, and for projects that are
     * unmapped or mapped to another provider.
     */
    public static DAVTeamProvider getDAVTeamProvider(IResource resource) {
        if (resource.getType() == IResource.ROOT) {
            return null;
        }
        RepositoryProvider teamProvider = RepositoryProvider.getProvider(resource.getProject());
        if (teamProvider instanceof DAVTeamProvider) {
            return (DAVTeamProvider)teamProvider;
        }
        return null;
    }

    public void startup() throws CoreException {
        VfsActionManager.getInstance().addActionListener(_actionListener);
        super.startup();
        IAdapterFactory factory = new VfsElementAdapterFactory();
        // Lets platform code adapt VFSAdaptableWrapper objects through VfsElementAdapterFactory.
        Platform.getAdapterManager().registerAdapters(factory, com.dranero.dtr.client.eclipse.ui.treeBrowser.VFSAdaptableWrapper.class);
        WorkspaceMonitor.getInstance().startupMonitor();
    }

    public void shutdown() throws CoreException {
        VfsActionManager.getInstance().removeActionListener(_actionListener);
        super.shutdown();
        WorkspaceMonitor.getInstance().shutdownMonitor();
    }

    public PluginImageRegistry getPluginImageRegistry() {
        if (_pluginImageRegistry == null) {
            _pluginImageRegistry = new PluginImageRegistry(this);
        }
        return _pluginImageRegistry;
    }

    /**
     * Looks the key up in the bundle's resource bundle; a missing key is logged and gives null.
     */
    public String getValueFromPluginDotProperties(String key) {
        try {
            return Platform.getResourceBundle(getBundle()).getString(key);
        } catch (MissingResourceException e) {
            LogUtil.logException(LOCATION, e);
        }
        return null;
    }

    public ImageDescriptor createImageDescriptor(String filename) {
        // Resolves against the bundle's root entry; a malformed URL yields null without logging,
        // unlike getUrl.
        URL installURL = getBundle().getEntry("/");
        try {
            URL imageURL = new URL(installURL, myImagesDirectory + filename);
            return ImageDescriptor.createFromURL(imageURL);
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    public URL getUrl(String pluginRelativeFilename) {
        if (pluginRelativeFilename == null) {
            return null;
        }
        URL installURL = getBundle().getEntry("/");
        try {
            return new URL(installURL, pluginRelativeFilename);
        }
        catch (MalformedURLException ignore) {
            LogUtil.logException(LOCATION, ignore);
            return null;
        }
    }

    public static ViewConfigurationRegistry getViewConfigurationRegistry() {
        if (myViewConfigurationRegistry == null) {
            myViewConfigurationRegistry = new ViewConfigurationRegistry();
        }
        return myViewConfigurationRegistry;
    }

    /**
     * Maps a file-system file to a workspace resource through the first project whose location is
     * a prefix of the file's absolute path. Example: project at /ws/p and file /ws/p/src/A.java
     * share 2 segments, so src/A.java is looked up in that project. Returns null for a null file,
     * a missing workspace, no matching project or a member that does not exist.
     */
    public static IResource getResource(File file) {
        if (file == null) {
            return null;
        }
        IPath resourcePath = new Path(file.getAbsolutePath());
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        if (workspace == null) {
            return null;
        }
        IProject[] projects = workspace.getRoot().getProjects();
        for (int i = 0; i < projects.length; i++) {
            IPath projectPath = projects[i].getLocation();
            // Projects are checked in the order getProjects returns them, and the first prefix
            // match is used even if a later project matches more deeply.
            if (projectPath.isPrefixOf(resourcePath)) {
                int segm = resourcePath.matchingFirstSegments(projectPath);
                IPath relativePath = resourcePath.removeFirstSegments(segm);
                return projects[i].findMember(relativePath);
            }
        }
        return null;
    }

    public boolean associateProjectWithDTR(IProject project, String clientDefName) {
        try {
            // The session property must be set before map, because mapping calls
            // DAVTeamProvider.configureProject, which reads the client definition name from it.
            project.setSessionProperty(DAVTeamProvider.PROJECT_CONFIGURATION_PROPERTIES, clientDefName);
            RepositoryProvider.map(project, BluebirdPlugin.PROVIDER_ID);
            return true;
        } catch (TeamException projectAssociationProblem) {
            // Each failure is written to the error chapter and the trace log, and the method
            // reports false.
            Logbook.getErrorChapter().println("Unable to associate project " + project.getName() +
                                              " with DTR repository (" + projectAssociationProblem.getMessage() + ")");
            LogUtil.logException(LOCATION, projectAssociationProblem);
        } catch (CoreException setPropertyFailed) {
            Logbook.getErrorChapter().println("Unable to set session property for the project: " + project.getName() +
                                              " (" + setPropertyFailed.getMessage() + ")");
            LogUtil.logException(LOCATION, setPropertyFailed);
        }
        return false;
    }

    public DtrPreferenceManager getPreferenceManager() {
        if (fManager == null) {
            // Built on first request around this plug-in's preference store and reused afterwards.
            fManager = new DtrPreferenceManager(getPreferenceStore());
        }
        return fManager;
    }

    public ConfigurationManager getCfgManager() {
        if (myCfgManager == null) {
            myCfgManager = new ConfigurationManager();
        }
        return myCfgManager;
    }
}
