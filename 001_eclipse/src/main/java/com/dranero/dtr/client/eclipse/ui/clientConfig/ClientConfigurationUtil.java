/*
 * Static helpers shared by the configuration editor. Connection template calls go to the template
 * provider of the config implementation class. Client listing and activation use the config API's
 * Configuration singleton, named here in full because the two class names clash. Images are loaded
 * from the plugin's config folder and registered in its image registry. The plugin preferences
 * hold the user working directory, and createClientSelector builds a widget that shows the active
 * client or switches it.
 */
package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.pool.IConnectionPool;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.deltavlib.ConnectionPool;
import com.dranero.dtr.client.lib.deltavlib.TemplateProvider;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.impl.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Internal utility class for resources of the client configuration editor.
 */
public final class ClientConfigurationUtil {

    private static final Location LOCATION = Location.getLocation(ClientConfigurationUtil.class);

    /**
     * A shared empty property array, passed with every image that getConfigImage registers.
     */
    private static final Object[] EMPTY_IMAGE_PROPERTY = new Object[] { };
    

    /**
     * Prefix joined to each image file name below; for example, "add.gif" is looked up as
     * "config/add.gif".
     */
    private static final String CONFIG_IMAGE_DIRECTORY                 = "config/";

    // used images
    protected static final String IMAGE_FILE_NAME_VIEW_DETAILS          = "view.gif";
    protected static final String IMAGE_FILE_NAME_ADD                   = "add.gif";
    protected static final String IMAGE_FILE_NAME_EDIT                  = "edit.gif";
    protected static final String IMAGE_FILE_NAME_DELETE                = "delete.gif";
    protected static final String IMAGE_FILE_NAME_PWD                   = "change_pwd.gif";
    protected static final String IMAGE_FILE_NAME_SUGGEST               = "suggestion.gif";

    // configurations
    protected static final String CONFIG_IMAGE_CLIENTS                  = "user.gif";
    protected static final String CONFIG_IMAGE_LOGICAL_SYSTEMS          = "logicsystems.gif";
    protected static final String CONFIG_IMAGE_LOGICAL_SYSTEM           = "logicsystem.gif";
    protected static final String CONFIG_IMAGE_SERVERS                  = "reposervers.gif";
    protected static final String CONFIG_IMAGE_SERVER                   = "reposerver.gif";
    protected static final String CONFIG_IMAGE_MOUNTPOINTS              = "mountPoints.gif";
    protected static final String CONFIG_IMAGE_MOUNTPOINT               = "mountPoint.gif";
    protected static final String CONFIG_IMAGE_FILTERS                  = "filters.gif";
    protected static final String CONFIG_IMAGE_FILTERS_EX               = "filters_ex.gif";
    protected static final String CONFIG_IMAGE_FILTERS_IN               = "filters_in.gif";
    protected static final String CONFIG_IMAGE_FILTERS_RO               = "filters_ro.gif";
    protected static final String CONFIG_IMAGE_SETTINGS                 = "settings.gif";
    protected static final String CONFIG_IMAGE_NEW_LOGICAL_SYSTEM      = "create_logicalsystem.gif";
    protected static final String CONFIG_IMAGE_NEW_SERVER               = "create_server.gif";
    
    protected static final String VALUE_NOT_SPECIFIED                   = "<please specify>";
    
    /**
     * Relative remote root for the default mount points that AbstractWorkingCopyClient creates for
     * new clients.
     */
    protected static final String PATH_DTR_WS                           = "ws";
    protected static final String PATH_SLASH                            = "/";
    protected static final String PATH_BACKSLASH                        = "\\";
    
    
    /**
     * Preference key read by getUserWorkingDirectory and written by setUserWorkingDirectory.
     */
    private static final String PREFER_KEY_USER_WORKING_DIR = "userWorkingDirectory"; // NLS_IGNORE


    private static TemplateProvider getTemplateProvider() {
        return Configuration.getTemplateProvider();
    }
    
    protected static void replaceConnectionTemplate(final IConnectionTemplate newTemplate) {
        final IConnectionPool pool = ConnectionPool.getInstance();
        // The pool type is checked before anything changes, so the template is replaced only when
        // refreshAll is available afterwards; otherwise the IllegalStateException leaves the
        // provider untouched.
        if (!(pool instanceof com.dranero.dtr.client.lib.protocol.pool.ConnectionPool)) {
            throw new IllegalStateException("Unexpected connection pool implementation (" + pool + ")");
        }
        
        // The template is replaced first, so the refresh below runs with the new template already
        // in place.
        getTemplateProvider().replaceConnectionTemplate(newTemplate);
        // invalidate cached connection
        final com.dranero.dtr.client.lib.protocol.pool.ConnectionPool connectionPool = (com.dranero.dtr.client.lib.protocol.pool.ConnectionPool) pool;
        connectionPool.refreshAll();
    }

    protected static IConnectionTemplate getConnectionTemplate(final String url) {
        return getTemplateProvider().getConnectionTemplate(url);
    }

    protected static Iterator getConnectionTemplates() {
        return getTemplateProvider().iterator();
    }

    protected static void removeConnectionTemplate(final IConnectionTemplate template) {
        getTemplateProvider().removeConnectionTemplate(template);
    }

    /**
     * Helper method to retrieve images located at predefined locations.
     *
     * @param imageFileName
     *            the file name of the image to be retrieved. If null or empty,
     *            the empty image is returned.
     * 
     * @return the icon associated with the given file name
     */
    protected static Image getConfigImage(final String imageFileName) {
        // Besides null or empty names, a name for which no descriptor can be created also falls
        // back to LayoutHelper's empty image.
        if ((imageFileName != null) && !imageFileName.equals("")) { // NLS_IGNORE
            final ImageDescriptor imageDescriptor = BluebirdPlugin.getDefault().createImageDescriptor(CONFIG_IMAGE_DIRECTORY + imageFileName);
            if (imageDescriptor != null) {
                // createImage(true) yields SWT's default image instead of null when the file
                // cannot be loaded; the result is passed to the plugin image registry with the
                // empty property array.
                return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(imageDescriptor.createImage(true), EMPTY_IMAGE_PROPERTY);
            }
        }
        return LayoutHelper.EMPTY_IMAGE.getImage();
    }

    /**
     * Returns the host name of the local host.
     * 
     * @return the host name of the local host.
     */
    protected static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException x) {
            // A lookup failure is logged and a fixed placeholder string is returned instead of
            // throwing.
            LogUtil.logException(LOCATION, x);
            return "<host name>";
        }
    }

    /**
     * Returns the "user working directory" preference property.
     * 
     * @return the "user working directory" preference property.
     */
    protected static String getUserWorkingDirectory() {
        return BluebirdPlugin.getDefault().getPluginPreferences().getString(PREFER_KEY_USER_WORKING_DIR);
    }

    /**
     * Sets the "user working directory" preference property.
     * 
     * @param workingDirectory the new working directory
     */
    protected static void setUserWorkingDirectory(final String workingDirectory) {
        BluebirdPlugin.getDefault().getPluginPreferences()
            .setValue(PREFER_KEY_USER_WORKING_DIR, workingDirectory);
    }

    /**
     * Creates the control to select the current active client if several exist.
     * 
     * @param parent the parent of the new control.
     *
     * @return the new control.
     */
    public static Control createClientSelector(final Composite parent) {
        // The TreeMap keys clients by name, so they are listed in name order and a later client
        // with the same name replaces an earlier one; entries that are not IClient are skipped.
        final Map clients = new TreeMap();
        for (final Iterator iter = com.dranero.dtr.client.lib.vfs.config.Configuration.getConfiguration().clients(); iter.hasNext();) {
            final Object obj = iter.next();
            if (obj instanceof IClient) {
                final IClient client = (IClient) obj;
                clients.put(client.getName(), client);
            }
        }
        final int count = clients.size();
        // With exactly one client, a read-only text field shows its name and carries the client as
        // widget data.
        if (count == 1) {
            final IClient client = (IClient) clients.values().iterator().next();
            final Text text = new Text(parent, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
            text.setText(client.getName());
            text.setData(client);
            return text;
        } else if (count > 1) {
            final Combo combo = new Combo(parent, SWT.READ_ONLY);
            // Items are added in array order, so index i is also the combo item index, which lets
            // select(i) preselect the active client.
            final IClient[] clientArray = (IClient[]) clients.values().toArray(new IClient[clients.size()]);
            final IClient activeClient = com.dranero.dtr.client.lib.vfs.config.Configuration.getConfiguration().getActiveClient();
            for (int i = 0; i < clientArray.length; i++) {
                final String name = clientArray[i].getName();
                combo.add(name);
                // Each name keys its client as combo data, so the listener can find the client
                // from the displayed text.
                combo.setData(name, clientArray[i]);
                if (clientArray[i].equals(activeClient)) {
                    combo.select(i);
                }
            }
            combo.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    final Object data = combo.getData(combo.getText());
                    if (data instanceof IClient) {
                        final IClient client = (IClient) data;
                        // The selected client becomes active only when the VFS manager's filter
                        // check on its context succeeds.
                        if (VfsManagerProvider.getInstance().performClientFilterCheck(client.getContext())) {
                            com.dranero.dtr.client.lib.vfs.config.Configuration.getConfiguration().setActiveClient(client);
                        }
                    }
                }
            });
            return combo;
        } else {
            // With no clients no control is created, so callers must handle null.
            return null;
        }
    }

}
