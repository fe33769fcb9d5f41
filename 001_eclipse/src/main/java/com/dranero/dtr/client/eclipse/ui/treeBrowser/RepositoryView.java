/*
 * Shows a configurable tree of versioned repository content for the active client, using a
 * RepositoryTreeViewer inside an Eclipse view. setInitializationData reads the view's "type" and
 * "id" attributes and builds the viewer before createPartControl creates its control, listeners,
 * toolbar, view menu and title. The view-menu actions store user, date, workspace and sort choices
 * in the plugin preference store under keys prefixed with the view id, then refresh the tree. The
 * title text and title image are rebuilt from those same keys. Configuration, manager and login
 * callbacks switch the tree input between a file system manager and an OfflineModeTreeInput.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.internal.IIDELoginListener;
import com.dranero.dtr.client.eclipse.internal.RepositoryViewLegendManager;
import com.dranero.dtr.client.eclipse.ui.util.ConcreteCompositeImageDescriptor;
import com.dranero.dtr.client.eclipse.ui.util.ImageDescriptorSingletone;
import com.dranero.dtr.client.eclipse.ui.util.RepositoryBrowseFavorite;
import com.dranero.dtr.client.eclipse.vfs.ClosedActivityWrapper;
import com.dranero.dtr.client.eclipse.vfs.VfsManagerProvider;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsManagerListener;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VersionedFileSystemFactory;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IConfigurationListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.part.ViewPart;

public class RepositoryView extends ViewPart
implements IShowInTarget, IVfsManagerListener, IConfigurationListener, IIDELoginListener {

    /**
     * Shared by every trace message and caught-exception log in this class.
     */
    static final Location LOCATION = Location.getLocation(RepositoryView.class) ;

    /**
     * These are attribute names on the view's configuration element, and createToolbar reads them.
     * A missing or empty value falls back to the defaults declared next.
     */
    private static final String REFRESH_ACTION_ICON_ATTRIBUTE = "refreshButtonIcon", REFRESH_ACTION_TOOLTIP_ATTRIBUTE = "refreshButtonTooltip";

    private static final String REFRESH_ACTION_TOOLTIP_DEFAULT = "Refresh", REFRESH_ACTION_ICON_DEFAULT = "refresh.gif";

    private static final String VIEW_ID_KEY = "id";

    /**
     * Separates the category from the name in status-line messages, and the client name from the
     * rest of the title. updateViewTitle also cuts an old title at its first " - " before
     * rebuilding it.
     */
    private static final String TITLE_SEPARATOR_MINUS = " - ";
    /**
     * The bracket pair encloses the user filter in the title, as in "Repository [All Users] - C1".
     */
    private static final String VIEW_TITLE_SEPARATOR_USER_BEGIN = " [";
    private static final String VIEW_TITLE_SEPARATOR_USER_END = "]";
    private static final String VIEW_TITLE_PART_ALL_USERS = "All Users";

    private static final String MENU_LABEL_ADD_FAVORITE = "Add Favorite...";
    private static final String MENU_LABEL_GOTO_FAVORITE = "Go to Favorite";
    private static final String MENU_LABEL_DELETE_FAVORITE = "Delete Favorite";
    private static final String MENU_LABEL_FIND_BY_PATH = "Navigate by Path...";
    private static final String MENU_LABEL_VIEW_FOR_ANOTHER_USER = "Another User...";
    private static final String MENU_LABEL_SET_WORKSPACE_FILTER = "Workspace Filter...";
    private static final String MENU_LABEL_SORT_ASCENDING = "Ascending";
    private static final String MENU_LABEL_SORT_DESCENDING = "Descending";
    private static final String MENU_LABEL_SHOW_LEGEND = "Display Legend";

    private static final String IMAGE_NAME_FAVORITE = "favorite.gif";
    private static final String IMAGE_NAME_SEARCH = "search.gif";
    private static final String IMAGE_NAME_WSFILTER = "ws_filters.gif";
    private static final String IMAGE_NAME_LEGEND = "showlegend.gif";

    private static final String DIALOG_TITLE_WORKSPACE_FILTER = "Workspace Filter";
    private static final String DIALOG_MESSAGE_WORKSPACE_FILTER = "Select the workspaces to view";

    /**
     * updateViewTitleImage draws these decorators over the default title image to show active user
     * and date filters.
     */
    private static final ImageDescriptorSingletone DECORATOR_ALL_USERS = new ImageDescriptorSingletone("allusers.gif");
    private static final ImageDescriptorSingletone DECORATOR_OTHER_USER = new ImageDescriptorSingletone("otheruser.gif");
    private static final ImageDescriptorSingletone DECORATOR_DATE_RANGE = new ImageDescriptorSingletone("daterange.gif");

    /**
     * Set in setInitializationData and never empty after it. Every preference key this view reads
     * or writes starts with it, so views with different ids keep separate filters and sort orders.
     */
    String m_viewId;

    /**
     * The "type" attribute, trimmed and upper-cased. createMenu compares it exactly with
     * FOLDER_ITEM, ACTIVITY_CLOSED, ACTIVITY_OPEN and VERSION.
     */
    private String m_viewType;

    /**
     * Created in setInitializationData, so it already exists when createPartControl and the
     * listeners use it.
     */
    RepositoryTreeViewer m_repositoryViewer;

    Composite m_parent;

    /**
     * The undecorated title image captured in createPartControl; every decorated title image is
     * composed from it.
     */
    private Image m_defaultViewTitleImage;

    IAction m_refreshAction;

    /**
     * Tri-state caches: null means the configuration attribute has not been read yet. Each is
     * filled once by its isXxxMenuVisible method and never reset, so later configuration changes
     * are not picked up.
     */
    private Boolean m_favoritesMenuVisible = null, m_userMenuVisible = null,
    m_dateMenuVisible = null, m_sortMenuVisible = null, m_wsFilterMenuVisible = null,
    m_legendMenuVisible = null;

    private RepositoryViewLegendManager m_legendManager;

    /**
     * Name of the client whose manager lookup failed with the parallel-thread category.
     * onVfsManagerReleased sets it; created reads and clears it. Both accesses hold this view's
     * monitor because created can be called from another thread.
     */
    private String m_clientName_gettingVfsManagerFailedBecauseOfThreadingProblem;

    /**
     * Kept so that dispose can unregister exactly this listener from the preference store.
     */
    private IPropertyChangeListener m_prefListener;

    /**
     * The composed title image this view created and must dispose; it is null while the title
     * shows the default image.
     */
    private Image m_decoratedTitleImage;

    public RepositoryView() {
        super();

        // The listener reacts only to the "showProjectDecorator" preference, refreshing the tree
        // so labels pick up the new decorator setting. dispose removes it again.
        IPreferenceStore prefStore = BluebirdPlugin.getDefault().getPreferenceStore();
        if (prefStore != null) {
            prefStore.addPropertyChangeListener(m_prefListener = new IPropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    if ("showProjectDecorator".equals(event.getProperty())) {
                        getRepositoryTreeViewer().refresh();
                    }
                }
            });
        }
    }

    /**
     * Order matters: the viewer control must exist before listeners, menus and the selection
     * provider refer to its tree. The default title image must be captured before
     * updateViewTitleImage, which does nothing while that image is null.
     */
    public void createPartControl(Composite parent) {
        m_parent = parent;
        Composite component = createNewPanel(parent);

        m_repositoryViewer.createControl(component);

        m_repositoryViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                if (selection instanceof IStructuredSelection) {
                    RepositoryView.this.onSelectionChanged((IStructuredSelection) selection);
                }
            }
        });

        addKeyListener();

        // Registering the viewer's menu manager with the site lets other plugins contribute to the
        // tree's context menu.
        RepositoryView.this.getSite().registerContextMenu(m_repositoryViewer.getMenuManager(), m_repositoryViewer.getTreeViewer());
        // The site publishes the tree selection through VFSAdaptableSelectionProvider rather than
        // the bare tree viewer.
        getSite().setSelectionProvider(new VFSAdaptableSelectionProvider(m_repositoryViewer.getTreeViewer()));

        createToolbar();
        createMenu();
        setDefaultViewTitleImage(getTitleImage());
        updateViewTitle();
        updateViewTitleImage();

        // Listeners are registered last, so no change event reaches a view whose viewer, menus or
        // title are not yet set up.
        registerListeners();
    }

    /**
     * Subscribes to three event sources; dispose unsubscribes from the same ones. The login
     * listener is added only when IDE login is available, and dispose applies the same check
     * before removing it.
     */
    private void registerListeners() {
        Configuration.getConfiguration().addConfigurationListener(this);
        VersionedFileSystemFactory.addVfsManagerListener(this);

        if (VfsManagerProvider.getInstance().isSapIDELoginAvailable()) {
            VfsManagerProvider.getInstance().addIDELoginListener(this);
        }
    }

    public void setFocus() {
        Composite component = getRepositoryTreeViewer().getTreeViewer().getTree();
        component.setFocus();
    }

    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
        super.setInitializationData(cfig, propertyName, data);

        // Upper-casing lets configurations write the type in any case; createMenu relies on the
        // exact upper-case strings.
        m_viewType = cfig.getAttribute("type").trim().toUpperCase();
        m_viewId = cfig.getAttribute(VIEW_ID_KEY);
        // A missing or empty id aborts view creation, because the viewer, configuration lookup and
        // preference keys all depend on it.
        if (m_viewId == null || m_viewId.equals("")) {
            throw new RuntimeException("No \"" + VIEW_ID_KEY + "\" attribute specified in view configuration.");
        }

        // The viewer is built here, before createPartControl, so it is ready when the part control
        // is created.
        m_repositoryViewer = new RepositoryTreeViewer(m_viewId, getConfigurationElement());
    }

    /**
     * Besides unregistering listeners, dispose resets the user and date-range preferences to "",
     * the "Current User" and "Last 2 Weeks" choices. A reopened view therefore starts unfiltered
     * by those menus. The decorated title image is disposed last, after the part has released its
     * title.
     */
    public void dispose() {
        Configuration.getConfiguration().removeConfigurationListener(this);
        VersionedFileSystemFactory.removeVfsManagerListener(this);
        if (m_prefListener != null) {
            getPreferenceStore().removePropertyChangeListener(m_prefListener);
        }
        if (VfsManagerProvider.getInstance().isSapIDELoginAvailable()) {
            VfsManagerProvider.getInstance().removeIDELoginListener(this);
        }

        if (isUserMenuVisible()) {
            getPreferenceStore().setValue(getViewID() + "_viewForUser", "");
        }
        if (isDateRangeMenuVisible()) {
            getPreferenceStore().setValue(getViewID() + "_dateRange", "");
        }

        super.dispose();
        if (m_decoratedTitleImage != null) {
            m_decoratedTitleImage.dispose();
        }
    }

    public RepositoryTreeViewer getRepositoryTreeViewer() {
        return m_repositoryViewer;
    }


    /**
     * Only the first selected element is examined. For files and folders, state problems are
     * checked first: name clash, then manual write access, then missing mount point. The first
     * problem found is shown as an error and ends the method without the normal message. Any other
     * element type leaves the cleared status line empty.
     */
    private void onSelectionChanged(IStructuredSelection selection) {
        clearStatusLine();

        String userMessage = null;
        Object firstResource = selection.getFirstElement();
        if (firstResource instanceof IVfsFolderItem) {
            IVfsFile file = ((IVfsFolderItem) firstResource).asFile();
            IVfsFolder folder = ((IVfsFolderItem) firstResource).asFolder();
            if (file != null) {
                if (file.hasLocalRemoteNameClash()) {
                    // A checked-out file must be reverted before the local file can be renamed or
                    // deleted, so that case gets the longer instruction.
                    if (file.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
                        showErrorMessage("\"" + file.getName() + "\" has a name clash between local existing file "
                        + "and resource in repository! " + "Revert file and rename or delete local file.");
                    } else {
                        showErrorMessage("\"" + file.getName() + "\" has a name clash between local existing file "
                        + "and resource in repository! " + "Rename or delete local file.");
                    }
                    return;
                }
                if (file.wasManuallySetWritable()) {
                    showErrorMessage("\"" + file.getName() + "\" has been manually set to writable. "
                    + "Save changed content, reset file to read-only, remove it and sync again.");
                    return;
                }
                if (file.isInconsistent()) {
                    showErrorMessage("\"" + file.getName() + "\" No MountPoint for checked-out file. "
                    + "Please create a MountPoint for the remote resource.");
                    return;
                }
            } else {
                // Folders are checked only for a missing mount point, and only when the item is
                // not a file.
                if (folder != null && folder.isInconsistent()) {
                    showErrorMessage("\"" + folder.getName() + "\" No MountPoint for checked-out folder. "
                    + "Please create a MountPoint for the remote resource.");
                    return;
                }
            }

            // Normal message: "<category> - <name>", with the byte length added for files.
            userMessage = ((IVfsFolderItem) firstResource).getCategory().toString();
            userMessage += (TITLE_SEPARATOR_MINUS + ((IVfsFolderItem) firstResource).getName());
            if (firstResource instanceof IVfsFile) {
                try {
                    long numberOfBytes = ((IVfsFile) firstResource).getLength();
                    // Only values above 1 take the plural. A 2-byte file shows "(2 bytes)", while
                    // 1 and 0 both show "byte", as in "(0 byte)".
                    String suffix = (numberOfBytes > 1 ? "bytes" : "byte");
                    userMessage += " (" + numberOfBytes + " " + suffix + ")";
                } catch (VfsException x) {
                    showErrorMessage(x.getMessage());
                    LogUtil.logCaughtException(LOCATION, x);
                    return;
                }
            }
        }
        else if (firstResource instanceof IVfsActivity) {
            userMessage = "ACTIVITY";
            try {
                userMessage += TITLE_SEPARATOR_MINUS + ((IVfsActivity) firstResource).getDisplayName();
            } catch (VfsException x) {
                showErrorMessage(x.getMessage());
                LogUtil.logCaughtException(LOCATION, x);
                return;
            }
        }
        else if (firstResource instanceof ClosedActivityWrapper) {
            userMessage = "ACTIVITY";
            try {
                // A closed activity is wrapped, so its display name is read through the wrapped
                // activity.
                userMessage += TITLE_SEPARATOR_MINUS + ((ClosedActivityWrapper) firstResource).activity.getDisplayName();
            } catch (VfsException x) {
                showErrorMessage(x.getMessage());
                LogUtil.logCaughtException(LOCATION, x);
                return;
            }
        }
        else if (firstResource instanceof IVfsVersion) {
            userMessage = "VERSION" + TITLE_SEPARATOR_MINUS + ((IVfsVersion) firstResource).getDisplayName();
        } else if (firstResource instanceof IVfsIntegrateCollision) {
            // Integration conflicts are shown with a warning image rather than as a plain message.
            // The early return skips the plain setMessage at the end.
            userMessage = "INTEGRATION CONFLICT on " + ((IVfsIntegrateCollision) firstResource).getActiveVersion().getDisplayName();
            getViewSite().getActionBars().getStatusLineManager().setMessage(Dialog.getImage("dialog_messasge_warning_image"), userMessage);
            return;
        } else if (firstResource instanceof IVfsActivityElement) {
            userMessage = ((IVfsActivityElement) firstResource).getAsVersion().getDisplayName();
            // A name clash on a discard target is reported as an error instead of the version
            // message.
            if (((IVfsActivityElement) firstResource).hasLocalRemoteNameClash()) {
                showErrorMessage("\"" + userMessage + "\" has a name clash between the discard target version and " 
                + "resource in repository! " + "Delete the resource in repository or revert the discard target version.");
                return;
            }
            userMessage = "(Discard Target) VERSION" + TITLE_SEPARATOR_MINUS + userMessage;
        }
        // A null userMessage means the selection was none of the handled types, so the status line
        // stays cleared.
        if (userMessage != null) {
            getViewSite().getActionBars().getStatusLineManager().setMessage(userMessage);
        }
    }

    /**
     * Adds one toggle per pluggable provider, each initially checked, followed by the refresh
     * action.
     */
    private void createToolbar() {
        IToolBarManager toolBarMgr = getViewSite().getActionBars().getToolBarManager();

        PluggableProvider[] providers = m_repositoryViewer.getPluggableProviders();
        for (int i = 0; i < providers.length; i++) {
            PluggableProvider pluggableProvider = providers[i];
            IAction nextAction = new PluggableItemAction(pluggableProvider);
            nextAction.setChecked(true);
            toolBarMgr.add(nextAction);
        }

        IConfigurationElement config = BluebirdPlugin.getViewConfigurationRegistry().getViewConfiguration(m_viewId);
        // With no configuration the tooltip starts as "" and the icon as the default name. Missing
        // or empty attributes then fall back to the defaults in both cases.
        String refreshTooltip = config != null ? config.getAttribute(REFRESH_ACTION_TOOLTIP_ATTRIBUTE) : "";
        if (refreshTooltip == null || "".equals(refreshTooltip)) {
            refreshTooltip = REFRESH_ACTION_TOOLTIP_DEFAULT;
        }
        String refreshIconDescriptor = config != null ? config.getAttribute(REFRESH_ACTION_ICON_ATTRIBUTE) : REFRESH_ACTION_ICON_DEFAULT;
        if (refreshIconDescriptor == null || "".equals(refreshIconDescriptor)) {
            refreshIconDescriptor = REFRESH_ACTION_ICON_DEFAULT;
        }
        ImageDescriptor refreshImageDescriptor = BluebirdPlugin.getDefault().createImageDescriptor(refreshIconDescriptor);
        // The "[F5]" hint matches the key listener, which runs this same action on F5 release.
        refreshTooltip += "   [F5]";
        // The refresh action is a soft refresh: it passes false, so existing labels are not
        // forcibly updated.
        m_refreshAction = new XAction(refreshImageDescriptor, refreshTooltip) {
            public void run() {
                BusyIndicator.showWhile(getSite().getShell().getDisplay(), new Runnable() {
                    public void run() {
                        updateRepositoryTree(false);
                    }
                });
            }
        };
        toolBarMgr.add(m_refreshAction);
    }

    /**
     * Only the text "true", in any case, enables the menu. A missing attribute gives null, which
     * equalsIgnoreCase rejects, so the menu stays hidden.
     */
    private boolean isFavoriteMenuVisible() {
        if (m_favoritesMenuVisible == null) {
            IConfigurationElement config = getViewConfiguration();
            if (config == null) {
                m_favoritesMenuVisible = Boolean.FALSE;
            } else {
                m_favoritesMenuVisible = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(config.getAttribute("showFavoriteMenu")));
            }
        }
        return m_favoritesMenuVisible.booleanValue();
    }

    /**
     * Read from "showSwitchUserMenu". The cached value also decides whether dispose resets the
     * stored user and whether the title image shows a user decorator.
     */
    private boolean isUserMenuVisible() {
        if (m_userMenuVisible == null) {
            IConfigurationElement config = getViewConfiguration();
            if (config == null) {
                m_userMenuVisible = Boolean.FALSE;
            } else {
                m_userMenuVisible = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(config.getAttribute("showSwitchUserMenu")));
            }
        }
        return m_userMenuVisible.booleanValue();
    }

    /**
     * Read from "showSetDateRangeMenu". It also gates the date decorator in updateViewTitleImage
     * and the reset in dispose.
     */
    private boolean isDateRangeMenuVisible() {
        if (m_dateMenuVisible == null) {
            IConfigurationElement config = getViewConfiguration();
            if (config == null) {
                m_dateMenuVisible = Boolean.FALSE;
            } else {
                m_dateMenuVisible = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(config.getAttribute("showSetDateRangeMenu")));
            }
        }
        return m_dateMenuVisible.booleanValue();
    }

    private boolean isFilterWorkspaceMenuVisible() {
        if (m_wsFilterMenuVisible == null) {
            IConfigurationElement config = getViewConfiguration();
            if (config == null) {
                m_wsFilterMenuVisible = Boolean.FALSE;
            } else {
                m_wsFilterMenuVisible = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(config.getAttribute("showWorkspaceFilterMenu")));
            }
        }
        return m_wsFilterMenuVisible.booleanValue();
    }

    private boolean isSortMenuVisible() {
        if (m_sortMenuVisible == null) {
            IConfigurationElement config = getViewConfiguration();
            if (config == null) {
                m_sortMenuVisible = Boolean.FALSE;
            } else {
                m_sortMenuVisible = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(config.getAttribute("showSortMenu")));
            }
        }
        return m_sortMenuVisible.booleanValue();
    }

    /**
     * Besides "showLegendMenu" being true, a legend manager must actually be created; otherwise
     * the cache stores false. This guarantees createShowLegendMenu's action always finds a
     * manager.
     */
    private boolean isShowLegendMenuVisible() {
        if (m_legendMenuVisible == null) {
            IConfigurationElement config = getViewConfiguration();
            if (config == null) {
                m_legendMenuVisible = Boolean.FALSE;
            } else {
                m_legendMenuVisible = new Boolean(Boolean.TRUE.toString().equalsIgnoreCase(config.getAttribute("showLegendMenu")));
                if (m_legendMenuVisible && getLegendManager() == null) {
                    m_legendMenuVisible = new Boolean(false);
                }
            }
        }
        return m_legendMenuVisible.booleanValue();
    }

    /**
     * Creates the "legendManager" executable extension on first use. A result of another type is
     * ignored; a CoreException is logged. In both cases the field stays null, so the next call
     * tries again.
     */
    final RepositoryViewLegendManager getLegendManager() {
        if (m_legendManager == null) {
            try {
                IConfigurationElement config = getViewConfiguration();
                if (config != null) {
                    Object rawManager = config.createExecutableExtension("legendManager");
                    if (rawManager instanceof RepositoryViewLegendManager) {
                        m_legendManager = (RepositoryViewLegendManager) rawManager;
                    }
                }
            } catch (CoreException x) {
                LogUtil.logException(LOCATION, x);
            }
        }
        return m_legendManager;
    }

    /**
     * Looked up again on every call; the result is null when the registry has no configuration for
     * this view id.
     */
    private IConfigurationElement getViewConfiguration() {
        return BluebirdPlugin.getViewConfigurationRegistry().getViewConfiguration(m_viewId);
    }

    /**
     * Which menus appear depends on the view type. FOLDER_ITEM gets favorites. ACTIVITY_CLOSED
     * gets user, date and workspace filters. Both activity types get sorting. VERSION gets the
     * two-choice user filter and the workspace filter. Any type may get the legend entry.
     */
    private void createMenu() {
        IMenuManager popupMgr = getViewSite().getActionBars().getMenuManager();

        if (m_viewType != null && m_viewType.equals("FOLDER_ITEM") && isFavoriteMenuVisible()) {
            createFavoriteMenus(popupMgr);
        }

        if (m_viewType != null && m_viewType.equals("ACTIVITY_CLOSED")) {
            if (isUserMenuVisible()) {
                createUserMenu(popupMgr);
            }
            if (isDateRangeMenuVisible()) {
                createDateRangeMenu(popupMgr);
            }
            if (isFilterWorkspaceMenuVisible()) {
                createFilterWorkspaceMenu(popupMgr);
            }
        }

        if (m_viewType != null && (m_viewType.equals("ACTIVITY_OPEN") || m_viewType.equals("ACTIVITY_CLOSED"))
        && isSortMenuVisible()) {
            // A separator is added only when earlier entries exist, so the menu never starts with
            // one.
            if (popupMgr.getItems() != null && popupMgr.getItems().length > 0) {
                popupMgr.add(new Separator());
            }
            createSortMenus(popupMgr);
        }

        if (m_viewType != null && m_viewType.equals("VERSION")) {
            if (isUserMenuVisible()) {
                createUserMenuForCollisionView(popupMgr);
            }
            if (isFilterWorkspaceMenuVisible()) {
                createFilterWorkspaceMenu(popupMgr);
            }
        }

        if (isShowLegendMenuVisible()) {
            createShowLegendMenu(popupMgr);
        }
    }

    /**
     * Offers only "Current User" (stored as "") and "All Users" (stored as "*"). The menu listener
     * re-checks both entries every time the submenu opens, so the marks follow the stored value
     * even after it changed elsewhere.
     */
    private void createUserMenuForCollisionView(IMenuManager popupMgr) {
        IMenuManager userMgr = new MenuManager("User Filter");
        popupMgr.add(userMgr);

        IAction actViewMy = new XAction("Current User") {
            public void run() {
                // The preference is written first, so updateViewTitle and updateViewTitleImage
                // read the new value before the tree refresh.
                getPreferenceStore().setValue(getViewID() + "_viewForUser", "");
                updateViewHeaderForUserFilterChanged("");
                updateRepositoryTree(false);
            }
        };
        actViewMy.setChecked(false);

        IAction actViewAll = new XAction("All Users") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_viewForUser", "*");
                updateViewHeaderForUserFilterChanged("*");
                updateRepositoryTree(false);
            }
        };
        actViewAll.setChecked(false);

        userMgr.add(actViewMy);
        userMgr.add(actViewAll);

        userMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // IPreferenceStore.getString returns "" for an unset key, so equals can be called
                // without a null check.
                String userName = getUserFromPreferenceStrore();
                actViewMy.setChecked(userName.equals(""));
                actViewAll.setChecked(userName.equals("*"));
            }
        });
    }

    /**
     * The goto and delete submenus start empty and are rebuilt from the stored favorites each time
     * the view menu opens.
     */
    private void createFavoriteMenus(IMenuManager popupMgr) {
        IAction addFavoriteAction = new XAction(MENU_LABEL_ADD_FAVORITE) {
            public void run() {
                getRepositoryTreeViewer().storeFavorite();
            }
        };
        popupMgr.add(addFavoriteAction);

        IMenuManager gotoMgr = new MenuManager(MENU_LABEL_GOTO_FAVORITE);

        IMenuManager deleteMgr = new MenuManager(MENU_LABEL_DELETE_FAVORITE);
        popupMgr.add(gotoMgr);
        popupMgr.add(deleteMgr);

        popupMgr.add(new Separator());

        IAction findAction = new XAction(MENU_LABEL_FIND_BY_PATH) {
            public void run() {
                getRepositoryTreeViewer().findByPath();
            }
        };
        popupMgr.add(findAction);

        // The listener is attached to the whole view menu. Without a manager as tree input
        // (offline), adding and finding are disabled and the favorite submenus keep their last
        // contents.
        popupMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager menuManager) {
                IVersionedFileSystemManager vfsManager = getCurrentVfsManager();
                if (vfsManager != null) {
                    ISelection selection = getRepositoryTreeViewer().getTreeViewer().getSelection();
                    boolean isValidSelection = false;
                    if (selection instanceof IStructuredSelection) {
                        // Adding a favorite needs exactly one selected element; none or several
                        // disable it.
                        isValidSelection = (((IStructuredSelection) selection).size() == 1);
                    }
                    addFavoriteAction.setEnabled(isValidSelection);

                    // Clearing first keeps entries from piling up across openings.
                    gotoMgr.removeAll();
                    deleteMgr.removeAll();
                    // Favorites are looked up per active client name; being a TreeMap, they are
                    // listed in sorted key order.
                    TreeMap list = RepositoryBrowseFavorite.getFavoritesForClientdef(getActiveClientName());
                    if (list.size() > 0) {
                        createGotoDeleteFavoritesMenus(gotoMgr, deleteMgr, list);
                    }
                    findAction.setEnabled(true);
                } else {
                    addFavoriteAction.setEnabled(false);
                    findAction.setEnabled(false);
                }
            }
        });
    }

    /**
     * Favorite keys carry the client name plus one separator character before the path, and that
     * prefix is cut off. For a key such as "C1/src/a" with client "C1", favoritePath becomes
     * "src/a", and goto or delete use "/src/a". The map values serve as menu labels.
     */
    private void createGotoDeleteFavoritesMenus(IMenuManager gotoMgr, IMenuManager deleteMgr, Map gotoFavorites) {
        Iterator it = gotoFavorites.keySet().iterator();
        String clientName = getActiveClientName();
        while (it.hasNext()) {
            String key = (String) it.next();
            String favoriteLabel = (String) gotoFavorites.get(key);
            String favoritePath = key.substring(clientName.length() + 1);
            IAction gotoAction = new XAction(favoriteLabel) {
                public void run() {
                    getRepositoryTreeViewer().gotoFavorite(clientName, "/" + favoritePath);
                }
            };
            gotoMgr.add(gotoAction);

            IAction deleteAction = new XAction(favoriteLabel) {
                public void run() {
                    getRepositoryTreeViewer().deleteFavoritePath(clientName, "/" + favoritePath);
                }
            };
            deleteMgr.add(deleteAction);
        }
    }

    /**
     * Offers three choices: current user (""), all users ("*"), or one named user stored as its
     * internal name. While a named user is stored, the middle entry shows that name instead of
     * "Another User...".
     */
    private void createUserMenu(IMenuManager popupMgr) {
        IMenuManager userMgr = new MenuManager("User Filter");
        popupMgr.add(userMgr);

        IAction actViewMy = new XAction("Current User") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_viewForUser", "");
                updateViewHeaderForUserFilterChanged("");
                updateRepositoryTree(false);
            }
        };
        actViewMy.setChecked(false);

        String userName = getUserFromPreferenceStrore();
        String text = MENU_LABEL_VIEW_FOR_ANOTHER_USER;
        if (!userName.equals("") && !userName.equals("*")) {
            text = userName;
        }

        final IAction actViewAnother = new XAction(text) {
            public void run() {
                String userName = getUserFromPreferenceStrore();
                // With the generic label, a specific stored name is not used to prefill the
                // dialog; "" and "*" are prefilled unchanged.
                if (MENU_LABEL_VIEW_FOR_ANOTHER_USER.equals(getText())) {
                    if (!userName.equals("") && !userName.equals("*")) {
                        userName = "";
                    }
                }
                InputDialog dlg = new InputDialog(getViewSite().getShell(), "User Filter", "Name of user", userName, null);
                if (dlg.open() == InputDialog.OK) {
                    String nameWasInputByUser = dlg.getValue();
                    IVersionedFileSystemManager vfsManager = getCurrentVfsManager();
                    // A manager is needed to translate the entered name; without one, the input is
                    // dropped and nothing is stored.
                    if (vfsManager == null) {
                        return;
                    }
                    try {
                        // The entered name is stored in its internal form as returned by the
                        // manager. If translation throws, the preference, title and tree stay
                        // unchanged.
                        String newUser = nameWasInputByUser != null ? vfsManager.translateToInternalUserName(nameWasInputByUser) : "";
                        getPreferenceStore().setValue(getViewID() + "_viewForUser", newUser);
                        updateViewHeaderForUserFilterChanged(newUser);
                        updateRepositoryTree(false);
                    } catch (VfsException x) {
                        showErrorMessage(x.getMessage());
                        LogUtil.logCaughtException(LOCATION, x);
                    }
                }
            }
        };
        actViewAnother.setChecked(false);

        IAction actViewAll = new XAction("All Users") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_viewForUser", "*");
                updateViewHeaderForUserFilterChanged("*");
                updateRepositoryTree(false);
            }
        };
        actViewAll.setChecked(false);

        userMgr.add(actViewMy);
        userMgr.add(actViewAnother);
        userMgr.add(actViewAll);

        // Relabels and re-checks the three entries from the stored value on every opening.
        // "Another user" is enabled only while the tree has a manager as input.
        userMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                String userName = getUserFromPreferenceStrore();
                if (!userName.equals("") && !userName.equals("*")) {
                    actViewAnother.setText(userName);
                } else {
                    actViewAnother.setText(MENU_LABEL_VIEW_FOR_ANOTHER_USER);
                }

                actViewMy.setChecked(userName.equals(""));
                actViewAnother.setEnabled(getCurrentVfsManager() != null);
                actViewAnother.setChecked(!userName.equals("") && !userName.equals("*"));
                actViewAll.setChecked(userName.equals("*"));
            }
        });
    }

    /**
     * Stores "" for the last two weeks and "*" for unlimited. Only the title image is updated,
     * because the date range appears in the image but not in the title text.
     */
    private void createDateRangeMenu(IMenuManager popupMgr) {
        IMenuManager dateMgr = new MenuManager("Date Filter");
        popupMgr.add(dateMgr);

        IAction actLastTwoWeeks = new XAction("Last 2 Weeks") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_dateRange", "");
                updateViewTitleImage();
                updateRepositoryTree(false);
            }
        };
        actLastTwoWeeks.setChecked(false);

        IAction actUnlimited = new XAction("Unlimited") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_dateRange", "*");
                updateViewTitleImage();
                updateRepositoryTree(false);
            }
        };
        actUnlimited.setChecked(false);

        dateMgr.add(actLastTwoWeeks);
        dateMgr.add(actUnlimited);

        dateMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                String dateRange = getDateRangeFromPreferenceStrore();
                boolean isAllSelected = (dateRange.equals("*"));
                actLastTwoWeeks.setChecked(!isAllSelected);
                actUnlimited.setChecked(isAllSelected);
            }
        });
    }

    /**
     * Preselects the workspaces stored for this view and the active client. Each is resolved from
     * its stored URL through the manager's workspace context, and the dialog result is written
     * back only on OK.
     */
    private void createFilterWorkspaceMenu(IMenuManager popupMgr) {
        final IAction setWsFilterAction = new XAction(MENU_LABEL_SET_WORKSPACE_FILTER) {
            public void run() {
                IVersionedFileSystemManager vfsManager = getCurrentVfsManager();
                if (vfsManager != null) {
                    try {
                        IVfsWorkspace[] wsList = vfsManager.getWorkspaces();

                        // The key includes the client name, so each client keeps its own workspace
                        // filter for this view.
                        String preselectedWorkspaces = getPreferenceStore().getString(getViewID() + "_selectedWorkspaces-" + getActiveClientName());
                        String[] selectedWorkspaces = BluebirdUtility.splitString(preselectedWorkspaces, '\n');

                        List preselectedList = new ArrayList();
                        if (selectedWorkspaces != null) {
                            for (int i = 0; i < selectedWorkspaces.length; i++) {
                                String workspaceName = selectedWorkspaces[i];
                                if (workspaceName != null) {
                                    preselectedList.add(vfsManager.getWorkspaceContext().getItemByUrl(workspaceName));
                                }
                            }
                            selectedWorkspaces = null;
                        }
                        preselectedWorkspaces = null;

                        VfsListSelectionDialog dlg = new VfsListSelectionDialog(getViewSite().getShell());
                        dlg.setContentProvider(new ArrayContentProvider());
                        dlg.setLabelProvider(new FolderItemLabelProvider());
                        dlg.setResource(vfsManager);
                        dlg.setAllowMultipleSelection(true);

                        Object[] preselection = preselectedList.toArray(new IVfsWorkspace[preselectedList.size()]);
                        preselectedList.clear();
                        preselectedList = null;

                        dlg.setInitialSelections(preselection);
                        dlg.setExecutableFileResources(wsList);
                        dlg.setTitle(DIALOG_TITLE_WORKSPACE_FILTER);
                        dlg.setMessage(DIALOG_MESSAGE_WORKSPACE_FILTER);
                        preselection = null;
                        // Cancelling leaves the stored filter unchanged.
                        if (dlg.open() == Window.OK) {
                            storeWorkspaceFilter((IVfsWorkspace[]) dlg.getResult());
                        }
                    }

                    catch (VfsException x) {
                        showErrorMessage(x.getMessage());
                        LogUtil.logCaughtException(LOCATION, x);
                    }
                }
            }
        };
        popupMgr.add(setWsFilterAction);

        // The filter action is enabled only while the tree input is a manager, because the action
        // needs one to list workspaces.
        popupMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                setWsFilterAction.setEnabled(getCurrentVfsManager() != null);
            }
        });
    }

    /**
     * Stores each workspace URL followed by a newline; URLs "u1" and "u2" give "u1\nu2\n", and an
     * empty array stores "". A workspace whose URL cannot be read is reported and skipped, and the
     * rest are still stored.
     */
    final void storeWorkspaceFilter(IVfsWorkspace[] wsList) {
        StringBuffer selectedWorkspaces = new StringBuffer();
        for (int i = 0; i < wsList.length; i++) {
            try {
                String itemUrl = wsList[i].getUrl();
                selectedWorkspaces.append(itemUrl);
                selectedWorkspaces.append("\n");
            }
            catch (VfsException x) {
                showErrorMessage(x.getMessage());
                LogUtil.logCaughtException(LOCATION, x);
            }
        }

        getPreferenceStore().setValue(getViewID() + "_selectedWorkspaces-" + getActiveClientName(), 
        selectedWorkspaces.toString());
    }

    /**
     * Builds two submenus, each with a key choice and a direction. Activities store a by-name flag
     * and an ascending flag; elements store a by-name flag and a descending flag. Unset booleans
     * read false, so the defaults are activities by date, descending, and elements by path,
     * ascending.
     */
    private void createSortMenus(IMenuManager popupMgr) {
        IMenuManager sortActivityMgr = new MenuManager("Sort Activities");
        popupMgr.add(sortActivityMgr);

        // Open activities sort by creation date; closed ones by check-in date.
        final String sortLabelByDate = m_viewType.equals("ACTIVITY_OPEN") ? "by Creation Date" : "by Checkin Date";
        IAction actSortActivityByDate = new XAction(sortLabelByDate) {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortActivityByName", false);
                updateRepositoryTree(false);
            }
        };
        actSortActivityByDate.setChecked(false);

        IAction actSortActivityByName = new XAction("by Name") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortActivityByName", true);
                updateRepositoryTree(false);
            }
        };
        actSortActivityByName.setChecked(false);

        IAction actSortActivityAscending = new XAction(MENU_LABEL_SORT_ASCENDING) {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortActivityAscending", true);
                updateRepositoryTree(false);
            }
        };
        actSortActivityAscending.setChecked(false);

        IAction actSortActivityDescending = new XAction(MENU_LABEL_SORT_DESCENDING) {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortActivityAscending", false);
                updateRepositoryTree(false);
            }
        };
        actSortActivityDescending.setChecked(false);

        sortActivityMgr.add(actSortActivityByDate);
        sortActivityMgr.add(actSortActivityByName);
        sortActivityMgr.add(new Separator());
        sortActivityMgr.add(actSortActivityAscending);
        sortActivityMgr.add(actSortActivityDescending);

        sortActivityMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                boolean sortByName = isActivitySortedByName();
                boolean ascendingSorted = isActivityAscendingSorted();
                actSortActivityByDate.setChecked(!sortByName);
                actSortActivityByName.setChecked(sortByName);
                actSortActivityAscending.setChecked(ascendingSorted);
                actSortActivityDescending.setChecked(!ascendingSorted);
            }
        });

        IMenuManager sortElementMgr = new MenuManager("Sort Activity Elements");
        popupMgr.add(sortElementMgr);

        IAction actSortElementByPath = new XAction("by Path") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortElementByName", false);
                updateRepositoryTree(false);
            }
        };
        actSortElementByPath.setChecked(false);

        IAction actSortElementByName = new XAction("by Name") {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortElementByName", true);
                updateRepositoryTree(false);
            }
        };
        actSortElementByName.setChecked(false);

        IAction actSortElementAscending = new XAction(MENU_LABEL_SORT_ASCENDING) {
            public void run() {
                // For elements the stored flag is "descending", so the Ascending entry writes
                // false.
                getPreferenceStore().setValue(getViewID() + "_sortElementDescending", false);
                updateRepositoryTree(false);
            }
        };
        actSortElementAscending.setChecked(false);

        IAction actSortElementDescending = new XAction(MENU_LABEL_SORT_DESCENDING) {
            public void run() {
                getPreferenceStore().setValue(getViewID() + "_sortElementDescending", true);
                updateRepositoryTree(false);
            }
        };
        actSortElementDescending.setChecked(false);

        sortElementMgr.add(actSortElementByPath);
        sortElementMgr.add(actSortElementByName);
        sortElementMgr.add(new Separator());
        sortElementMgr.add(actSortElementAscending);
        sortElementMgr.add(actSortElementDescending);

        sortElementMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                boolean sortByName = isElementSortedByName();
                boolean descendingSorted = isElementDescendingSorted();
                actSortElementByPath.setChecked(!sortByName);
                actSortElementByName.setChecked(sortByName);
                actSortElementAscending.setChecked(!descendingSorted);
                actSortElementDescending.setChecked(descendingSorted);
            }
        });
    }

    /**
     * As in createMenu, a separator is added only when it would follow existing entries.
     */
    private void createShowLegendMenu(IMenuManager popupMgr) {
        if (popupMgr.getItems() != null && popupMgr.getItems().length > 0) {
            popupMgr.add(new Separator());
        }

        IAction actShowLegend = new XAction(MENU_LABEL_SHOW_LEGEND) {
            public void run() {
                // The menu exists only when isShowLegendMenuVisible confirmed a legend manager,
                // which stays cached, so this call is not null.
                getLegendManager().showOrRefreshLegend();
            }
        };
        popupMgr.add(actShowLegend);
    }

    /**
     * Returns "" for the current user, "*" for all users, and any other value as a user name.
     */
    final String getUserFromPreferenceStrore() {
        return getPreferenceStore().getString(getViewID() + "_viewForUser");
    }

    protected String getDateRangeFromPreferenceStrore() {
        return getPreferenceStore().getString(getViewID() + "_dateRange");
    }
    
    protected String getToDateFromPreferenceStrore() {
        return getPreferenceStore().getString(getViewID() + "_toDate");
    }

    /**
     * These flags read false when unset, which selects date order, descending activities, path
     * order and ascending elements.
     */
    private boolean isActivitySortedByName() {
        return getPreferenceStore().getBoolean(getViewID() + "_sortActivityByName");
    }

    private boolean isActivityAscendingSorted() {
        return getPreferenceStore().getBoolean(getViewID() + "_sortActivityAscending");
    }

    private boolean isElementSortedByName() {
        return getPreferenceStore().getBoolean(getViewID() + "_sortElementByName");
    }

    private boolean isElementDescendingSorted() {
        return getPreferenceStore().getBoolean(getViewID() + "_sortElementDescending");
    }

    /**
     * The flag goes to the JFace TreeViewer refresh as its update-labels argument. Every caller in
     * this class passes false.
     */
    final void updateRepositoryTree(final boolean hardRefresh) {
        clearStatusLine();

        BusyIndicator.showWhile(getSite().getShell().getDisplay(), new Runnable() {
            public void run() {
                getRepositoryTreeViewer().getTreeViewer().refresh(hardRefresh);
            }
        });
    }

    /**
     * Clears both the message and the error text, which are kept separately on the status line.
     */
    final void clearStatusLine() {
        getViewSite().getActionBars().getStatusLineManager().setMessage(null);
        getViewSite().getActionBars().getStatusLineManager().setErrorMessage(null);
    }

    /**
     * Returns null when the configuration reports no active client.
     */
    final String getActiveClientName() {
        IClient activeClient = Configuration.getConfiguration().getActiveClient();
        return activeClient != null ? activeClient.getName() : null;
    }

    /**
     * The tree input is either a manager or an OfflineModeTreeInput. This returns null for the
     * latter, and the menus use that as their online check.
     */
    final IVersionedFileSystemManager getCurrentVfsManager() {
        Object input = getRepositoryTreeViewer().getTreeViewer().getInput();
        if (!(input instanceof IVersionedFileSystemManager)) {
            return null;
        }
        return (IVersionedFileSystemManager) input;
    }

    /**
     * Returns null for a null client or a failed lookup; a failed lookup is also reported on the
     * status line and logged.
     */
    final IVersionedFileSystemManager getVfsManager(IClient client) {
        if (client != null) {
            try {
                return VfsManagerProvider.getInstance().getVersionedFileSystemManager(client.getContext());
            } catch (VfsException x) {
                showErrorMessage(x.getMessage());
                LogUtil.logCaughtException(LOCATION, x);
                return null;
            }
        }
        return null;
    }


    public void onActiveClientChanged(final IClient newClient, final IClient oldClient) {
        // No active client puts the tree in offline mode with the client name removed from the
        // title.
        if (newClient == null) {
            RepositoryView.this.getRepositoryTreeViewer().getTreeViewer().setInput(new OfflineModeTreeInput());
            // The name is not read through getActiveClient(): with no active client that would make
            // one active and notify the listeners again from within this notification.
            updateViewTitle(null);
            return;
        }

        // A notification for the same client changes nothing. Otherwise the new client's manager
        // becomes the input, or offline mode if none is available, and the title is rebuilt.
        if (!newClient.equals(oldClient)) {
            RepositoryView.this.clearStatusLine();

            BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
                public void run() {
                    if (getVfsManager(newClient) != null) {
                        RepositoryView.this.getRepositoryTreeViewer()
                        .setInput(getVfsManager(newClient));
                    } else {
                        RepositoryView.this.getRepositoryTreeViewer().getTreeViewer().setInput(new OfflineModeTreeInput());
                    }

                    updateViewTitle();
                }
            });
        }
    }

    /**
     * When the tree shows a manager, this releases it and sets no new input here. Only when no
     * manager is shown does it look one up for the active client. A failure is reported and
     * logged, and the trace message is written in that branch only.
     */
    public void onConfigurationChanged(IConfiguration configuration) {
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            public void run() {
                if (RepositoryView.this.getCurrentVfsManager() != null) {
                    VersionedFileSystemFactory.releaseVersionedFileSystemManager(RepositoryView.this.getCurrentVfsManager());
                } else {
                    IClient newClient = Configuration.getConfiguration().getActiveClient();
                    if (newClient != null) {
                        try {
                            IVersionedFileSystemManager vfsManager = VersionedFileSystemFactory.getVersionedFileSystemManager(newClient.getContext());
                            RepositoryView.this.m_repositoryViewer.setInput(vfsManager);
                        } catch (VfsException x) {
                            RepositoryView.this.showErrorMessage(x.getMessage());
                            LogUtil.logCaughtException(LOCATION, x);
                        }
                    }
                    LOCATION.pathT("RepositoryView reacted to configuration-changed event.");
                }
            }
        });
    }


    /**
     * The handling is always posted with asyncExec to the default display, so it runs on the UI
     * thread after the current event, whichever thread calls this.
     */
    public void released(final IVersionedFileSystemManager vfsManager) {
        Display display = Display.getDefault();
        // Falls back to handling the release directly on the calling thread when no default
        // display is returned.
        if (display == null) {
            onVfsManagerReleased(vfsManager);
        } else
        {
            display.asyncExec(new Runnable() {
                public void run() {
                    BusyIndicator.showWhile(display, new Runnable() {
                        public void run() {
                            onVfsManagerReleased(vfsManager);
                        }
                    });
                }
            });
        }
    }

    /**
     * Acts only when the released manager is the current tree input. It tries to replace it with a
     * fresh manager for the active client and ends in offline mode if that fails or there is no
     * active client.
     */
    private void onVfsManagerReleased(IVersionedFileSystemManager vfsManager) {
        if (vfsManager != null && vfsManager.equals(getRepositoryTreeViewer().getTreeViewer().getInput())) {
            LOCATION.pathT("RepositoryView reacted to VFS-manager-released event.");
            IClient client = Configuration.getConfiguration().getActiveClient();
            if (client != null) {
                try {
                    IVersionedFileSystemManager newManager = VersionedFileSystemFactory.getVersionedFileSystemManager(client.getContext());
                    m_repositoryViewer.setInput(newManager);
                    return;
                } catch ( VfsException x) {
                    showErrorMessage(x.getMessage());
                    LogUtil.logCaughtException(LOCATION, x);
                    // A failure caused by parallel initialization records the client name, so
                    // created can set the input once that manager exists.
                    if (x.getCategory().equals(VfsExceptionCategory.PARALLEL_THREAD_ACCESS_DURING_INITIALIZATION_OF_VFS_MANAGER)) {
                        synchronized (this) {
                            m_clientName_gettingVfsManagerFailedBecauseOfThreadingProblem = client.getName();
                        }
                    }
                }
            }

            m_repositoryViewer.getTreeViewer().setInput(new OfflineModeTreeInput());
        }
    }

    /**
     * Synchronized to pair with the write in onVfsManagerReleased. Only a manager for the recorded
     * client is used, and the marker is cleared at once, before the asynchronous setInput runs, so
     * any later creation for that client is ignored.
     */
    public synchronized void created(final IVersionedFileSystemManager vfsManager) {
        if (m_clientName_gettingVfsManagerFailedBecauseOfThreadingProblem != null
        && m_clientName_gettingVfsManagerFailedBecauseOfThreadingProblem.equals(vfsManager.getClientName())) {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                        public void run() {
                            m_repositoryViewer.setInput(vfsManager);
                        }
                    });
                }
            });
            m_clientName_gettingVfsManagerFailedBecauseOfThreadingProblem = null;
        }
    }

    private Composite createNewPanel(Composite parent) {
        // FillLayout lets the single tree control fill the whole view.
        Composite newPanel = new Composite(parent, SWT.NULL);
        newPanel.setLayout(new FillLayout());
        return newPanel;
    }

    public String getViewID() {
        return m_viewId;
    }


    /**
     * Clearing first removes any earlier normal message, so only the error with its error image
     * remains.
     */
    final void showErrorMessage(String errorText) {
        clearStatusLine();
        getViewSite().getActionBars().getStatusLineManager().setErrorMessage(Dialog.getImage("dialog_message_error_image"), errorText);
    }

    private void updateViewTitle() {
        updateViewTitle(getActiveClientName());
    }

    /**
     * Strips the old user and client parts, cutting at " [" if present, otherwise at " - ". For
     * example, with title "Repository - C1", stored user "*" and client "C2", the base is
     * "Repository" and the result is "Repository [All Users] - C2". A base title that itself
     * contains either separator would be shortened.
     */
    private void updateViewTitle(String clientName) {
        String newTitle = "";

        String user = getUserFromPreferenceStrore();
        if (user.equals("*")) {
            newTitle = VIEW_TITLE_PART_ALL_USERS;
        } else if (!user.equals("")) {
            newTitle = user;
        }

        String title = getTitle();

        if (title.indexOf(VIEW_TITLE_SEPARATOR_USER_BEGIN) != -1) {
            title = title.substring(0, title.indexOf(VIEW_TITLE_SEPARATOR_USER_BEGIN));
        } else if (title.indexOf(TITLE_SEPARATOR_MINUS) != -1) {
            title = title.substring(0, title.indexOf(TITLE_SEPARATOR_MINUS));
        }

        if (!newTitle.equals("")) {
            newTitle = title + VIEW_TITLE_SEPARATOR_USER_BEGIN + newTitle + VIEW_TITLE_SEPARATOR_USER_END;
        } else {
            newTitle = title;
        }

        if (clientName != null) {
            newTitle += TITLE_SEPARATOR_MINUS + clientName;
        }

        setTitle(newTitle);

    }

    /**
     * Stacks up to two decorators on the default image: the date one unless the range is "*", then
     * the all-users or other-user one. The offsets used for the user decorator depend on whether
     * the date decorator was drawn first.
     */
    final void updateViewTitleImage() {
        if (getDefaultViewTitleImage() == null) {
            return;
        }
        
        Image currTitleImg = getDefaultViewTitleImage(); 
        
        boolean isFirst = true;
        ConcreteCompositeImageDescriptor compositeDesc;
        if (isDateRangeMenuVisible()) {
            String filterDate = getDateRangeFromPreferenceStrore();
            if (!filterDate.equals("*")) {
                compositeDesc = new ConcreteCompositeImageDescriptor(currTitleImg,
                        5,
                        DECORATOR_DATE_RANGE.getImageDescriptor(),
                        10);
                currTitleImg = compositeDesc.createImage();
                isFirst = false;
            }
        } 
        
        // Remembers the date-decorated image, which becomes an unneeded intermediate once a user
        // decorator is drawn over it.
        Image dateImg = isFirst ? null : currTitleImg;
        if (isUserMenuVisible()) {
            String userFilter = getUserFromPreferenceStrore();
            if (userFilter.equals("*")) {
                compositeDesc = new ConcreteCompositeImageDescriptor(currTitleImg,
                        (isFirst ? 5 : 0),
                        DECORATOR_ALL_USERS.getImageDescriptor(),
                        0);
                currTitleImg = compositeDesc.createImage();
            } else if (!userFilter.equals("")) {
                compositeDesc = new ConcreteCompositeImageDescriptor(currTitleImg,
                        (isFirst ? 5 : 0),
                        DECORATOR_OTHER_USER.getImageDescriptor(),
                        0);
                currTitleImg = compositeDesc.createImage();
            }
        }
        
        // With date range "" and user "*", image A (date) is composed, then B (user over A). A is
        // disposed here and B becomes the title image.
        if (dateImg != null && dateImg != currTitleImg) {
            dateImg.dispose();
        }
        setTitleImage(currTitleImg);
        // The previous decorated image is disposed only after the new one is set, so the title
        // never refers to a disposed image.
        if (m_decoratedTitleImage != null && m_decoratedTitleImage != currTitleImg) {
            m_decoratedTitleImage.dispose();
        }
        // Only images created here are owned; the default image is never disposed by this view.
        m_decoratedTitleImage = (currTitleImg != getDefaultViewTitleImage()) ? currTitleImg : null;
    }


    /**
     * A null target is ignored. Otherwise the title text and image are rebuilt from the preference
     * store, which callers have already updated.
     */
    final void updateViewHeaderForUserFilterChanged(String targetUser) {
        if (targetUser == null) {
            return;
        }


        updateViewTitle();
        updateViewTitleImage();
    }


    /**
     * Looks up the manager for the active client after login and uses it as input, or offline mode
     * if none is available, then adds the client to the title.
     */
    public void onUserLoggedIn(String[] usernameAndPassword, KeyStore[] clientAndServerCert) {
        clearStatusLine();

        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            public void run() {
                IClient client = Configuration.getConfiguration().getActiveClient();
                IVersionedFileSystemManager inputVfsManager = getVfsManager(client);
                if (inputVfsManager != null) {
                    RepositoryView.this.m_repositoryViewer.setInput(inputVfsManager);
                } else {
                    RepositoryView.this.m_repositoryViewer.getTreeViewer().setInput(new OfflineModeTreeInput());
                }
            }
        });

        updateViewTitle();
    }

    public void onUserLoggedOut() {
        // Logout only switches to offline mode; the title keeps the client name.
        getRepositoryTreeViewer().getTreeViewer().setInput(new OfflineModeTreeInput());
    }
    
    /**
     * Includes the view id to tell apart several instances of this class.
     */
    public String toString() {
        return getClass().getName() + "[" + m_viewId + "]" ;
    }

    /**
     * One store for the whole plugin, shared by all views; the view id in each key keeps their
     * settings apart.
     */
    final IPreferenceStore getPreferenceStore() {
        return BluebirdPlugin.getDefault().getPreferenceStore();
    }


    private Image getDefaultViewTitleImage() {
        return m_defaultViewTitleImage;
    }

    private void setDefaultViewTitleImage(Image image) {
        m_defaultViewTitleImage = image;
    }

    /**
     * Refresh fires on key release, not key press; DEL deletes the selected objects on key press
     * (TreeShortcutKeyAdapter). m_refreshAction is assigned in createPartControl before any key event
     * can arrive.
     */
    private void addKeyListener() {
        Tree tree = getRepositoryTreeViewer().getTreeViewer().getTree();
        tree.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent e) {
                // F5 triggers the refresh action
                if (e.keyCode == SWT.F5) {
                    m_refreshAction.run();
                }
            }

            public void keyPressed(KeyEvent e) {
                // DEL is matched on the typed character rather than the key code, and a new
                // adapter handles each press.
                if (e.character == SWT.DEL) {
                    new TreeShortcutKeyAdapter(RepositoryView.this).keyPressed(e);
                }
            }
        });
    }

    public boolean show(ShowInContext context) {
        // Always returns false, so Show In requests targeting this view are declined.
        return false;
    }

    /**
     * The toolbar toggle of one pluggable provider (PluggableProviderToggleAction) for this view.
     */
    class PluggableItemAction extends PluggableProviderToggleAction {
        PluggableItemAction(PluggableProvider provider) {
            super(RepositoryView.this, provider);
        }
    }

}
