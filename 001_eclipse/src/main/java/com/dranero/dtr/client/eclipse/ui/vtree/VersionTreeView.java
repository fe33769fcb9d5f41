package com.dranero.dtr.client.eclipse.ui.vtree;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.LegendDialog;
import com.dranero.dtr.client.eclipse.ui.actions.SelectionUtil;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.VFSAdaptableSelectionProvider;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.dnd.VfsResourceTransfer;
import com.dranero.dtr.client.eclipse.util.ILegend;
import com.dranero.dtr.client.eclipse.util.LegendElement;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IConfiguration;
import com.dranero.dtr.client.lib.vfs.config.IConfigurationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;

/**
 *
 * The control layer for Version graph shown in the View.
 */

public class VersionTreeView extends ViewPart implements ISetSelectionTarget, IConfigurationListener, VersionSelectionListener {

    /**
     * Plain logger for this class.
     */
    static final Location LOCATION = Location.getLocation(VersionTreeView.class);

    //Various action names
    private static final String REFRESH_ACTION_TEXT = "Refresh";
    private static final String REFRESH_ACTION_ICON = "refresh.gif";

    private static final String SHOW_EDITMERGE_ARROWS = "ShowEditMergeArrows";
    private static final String SHOW_EDITMERGE_ACTION_TEXT = "Show Edit Merge Arrows";
    private static final String SHOW_EDITMERGE_ACTION_ICON = "showEditMerge.gif";

    private static final String SHOW_BRANCH_SEQ_NUMBERS = "ShowBranchSeqNumbers";
    private static final String SHOW_BRANCH_SEQ_NUM_ACTION_TEXT = "Show Branch Sequence Numbers";
    private static final String SHOW_BRANCH_SEQ_NUM_ACTION_ICON = "showbranchseqnumbers.gif";

    private static final String SHOW_BOTTOM_TOP = "ShowBottomTop";
    private static final String SHOW_BOTTOM_TOP_ACTION_TEXT = "Show Graph from Bottom to Top";
    private static final String SHOW_BOTTOM_TOP_ACTION_ICON = "showgraphbottomtop.gif";

    private static final String SHOW_ACTIVE_VERSION = "ShowActiveVersion";
    private static final String SHOW_ACTIVE_VERSION_ACTION_TEXT = "Show Active Version in Selected Workspace";
    private static final String SHOW_ACTIVE_VERSION_ACTION_ICON = "showactiveversion.gif";

    private static final String SHOW_LEGEND_ACTION_TEXT = "Display Legend";

    static final ImageDescriptor IMAGE_DESCRIPTOR_LEGEND = BluebirdPlugin.getDefault().createImageDescriptor("showlegend.gif");

    //Different permitted values for the user preferences.
    private static final String SHOW = "Show";
    private static final String DO_NOT_SHOW = "DoNotShow";

    private static final String ACTIVE_WORKSPACE_TOOLTIP = "Selected Workspace: ";
    private static final boolean DEBUG = false;

    /**
     * The viewer.
     */
    VersionTreeViewer m_vTreeViewer;

    /**
     * The control for this viewer. This represents the actual version graph control
     * which gets shown in the view.
     */
    VersionTreeControl m_versionTreeControl;

    //Various actions that are used cross the entire class

    /**
     * Action to refresh the current view.
     */
    private Action m_refreshViewAction;

    /**
     * Action to show the Edit-Merge Arrows in the Version Graph.
     */
    private Action m_showEditMergeArrowAction;

    /**
     * Action to show the Branch Sequence Numbers in the Version Graph.
     */
    private Action m_showBranchSequenceNumbersAction;

    /**
     * Action to show the REAL TOP of the graph at the bottom and root at the top.
     */
    private Action m_showBottomTopAction;

    /**
     * Action to show the Active version marker and Its implication arrows.
     */
    private Action m_showActiveVersionAction;

    /**
     * Action to show the Legend for the currently shown version graph.
     */
    private Action m_showLegendAction;

    /**
     * Set of "show version history" actions.
     * These are all kept in this HashMap to keep track of the actions that
     * are to be shown in the "Version History" part of the view.
     */
    HashMap m_loadedResources;

    /**
     * The workspaces shown in the current version tree, keyed by their remote path.
     * The value is null where only the path of the workspace is known.
     */
    HashMap m_workspacesInCurrentTree;

    /**
     * Set of actions, one for each workspace.These actions show up in the
     * "Selected Workspace" part of the view.
     */
    HashMap m_workspaceActions;

    /**
     * The item in the Tool Bar which gives the list of all version graphs loaded.
     * IS controlled to prevent duplicate addition.
     */
    private boolean m_HistoryToolItemAdded;

    /**
     * The item in the Tool Bar which gives the list of all workspaces shown in current version graph.
     * IS controlled to prevent duplicate addition.
     */
    private boolean m_workspaceToolItemAdded;

    /**
     * Variable to track the state of the Action to show Edit-Merge Arrows in the graph.
     */
    boolean m_showEditMergeArrows;

    /**
     * Variable to track the state of the Action to show Branch Sequence Numbers in the graph.
     */
    boolean m_showBranchSequenceNumbers;

    /**
     * Variable to track the state of the Action to show Active Version.
     */
    boolean m_showActiveVersion;

    /**
     * Variable to track the state of the Action to display the graph from bottom to top.
     */
    boolean m_showBottomTop;

    /**
     * The Main parent or the Container Composite within which the graph control lies.
     */
    private Composite m_parentComposite;

    /**
     * The Tool bar item listing the workspaces in the current graph.
     */
    IAction m_workspaceToolItemAction;

    /**
     * The workspace set from outside through setWorkspaceSelection(). If set, it overrides
     * the workspace taken from the selection on the next call of selectReveal().
     */
    private IVfsWorkspace m_workspaceSelectedInGraphToShow;

    /**
     * Constructor.
     */
    public VersionTreeView() {
        // listen for configuration changes
        Configuration.getConfiguration().addConfigurationListener(this);
    }

    /**
     * @see IWorkbenchPart#dispose()
     */
    public void dispose() {
        // Undoes the listener registration made in the constructor. Without it the configuration
        // would keep calling a disposed view on client changes.
        Configuration.getConfiguration().removeConfigurationListener(this);
        // The toggle states are written to the preference store while the fields still hold this
        // session's values, before the part is torn down.
        persistUserPreferences();
        super.dispose();
    }


    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        // Any failure while building the part is only logged. The view can then be left half
        // initialized, for example with no actions if initializeViewer throws.
        try{
            m_parentComposite = parent;

            //Initialize the "Has Tool" Items been added yet FLAGs
            m_HistoryToolItemAdded = false;
            m_workspaceToolItemAdded = false;

            //Initialize all the action states; they are restored from the Preferences below.
            m_showEditMergeArrows = false;
            // These resets matter because restoreUserPreferences only ever switches a flag to
            // true. It never writes false.
            m_showBranchSequenceNumbers = false;
            m_showBottomTop = false;
            m_showActiveVersion = false;

            //Initialize the Map which keeps track of all version histories  in the current session
            m_loadedResources = new HashMap();

            //Initialize the Map which keeps track of the workspaces in the currently shown version graph.
            m_workspacesInCurrentTree = new HashMap();

            //Initialize the Map which keeps track of all the workspace Actions.
            m_workspaceActions = new HashMap();

            // The viewer must exist before the actions and menus are built, because
            // createContextMenu attaches the menu to its control.
            initializeViewer();

            //Restore user preferences for the various Boolean state actions.
            restoreUserPreferences();

            //Creates various actions including the context menus.
            createActions();
            // createActions runs after restoreUserPreferences so that each toggle action is
            // created already checked according to the restored flag.
            createToolbar();
            createMenu();
            createContextMenu();
        }
        catch(Exception e){
            LogUtil.logException(LOCATION, e);
        }
    }

    /**
     * This method creates the inner viewer and initializes it. It also initializes
     * the DnD support for this viewer.
     */
    private void initializeViewer() {

        // create the version tree viewer
        m_vTreeViewer = new VersionTreeViewer(m_parentComposite);
        m_versionTreeControl = (VersionTreeControl)m_vTreeViewer.getControl();
        m_versionTreeControl.addVersionSelectionListener(this);

        // set selection provider
        getSite().setSelectionProvider(m_vTreeViewer);
        // The second call replaces the first, so the wrapping VFSAdaptableSelectionProvider is the
        // provider the site actually uses.
        getSite().setSelectionProvider(new VFSAdaptableSelectionProvider(m_vTreeViewer));

        initDragAndDrop();
    }

    /**
     * Initialize Drag And Drop.
     */
    private void initDragAndDrop() {
        initDrop();
    }

    /**
     * Initialize the drop locations.
     * Resources can be dropped onto the parent composite only.
     */
    private void initDrop() {
        // Both VFS resources and workbench resources are accepted. Either way only Object[]
        // payloads are acted on in the drop listener.
        Transfer[] types = new Transfer[] { VfsResourceTransfer.getInstance(), ResourceTransfer.getInstance() };

        if (m_vTreeViewer != null) {
            // The drop target sits on the parent composite, not on the viewer control, and allows
            // copy drops only.
            DropTarget dropTarget = new DropTarget(m_parentComposite, DND.DROP_COPY);
            dropTarget.setTransfer(types);
            dropTarget.addDropListener(new DropTargetAdapter() {
                public void drop(DropTargetEvent event) {
                    // show the version graph of the dropped resources
                    if (event.data instanceof Object[]) {
                        // The dropped items are handled exactly like an external selectReveal, so
                        // only the first dropped element is shown. Workspace resources are first
                        // mapped to their folder items, as for the actions.
                        try {
                            SelectionUtil.getInstance().checkSelection(new StructuredSelection((Object[]) event.data));
                            selectReveal(SelectionUtil.getInstance().getConvertedSelection());
                        } catch (VfsException x) {
                            LogUtil.logCaughtException(LOCATION, x);
                        }
                    }
                }
            });
        }
    }

    //---------Methods overridden from various places------

    /**
     * @see ISetSelectionTarget#selectReveal(ISelection)
     */
    public void selectReveal(ISelection selection) {

        if (! (selection instanceof IStructuredSelection)) {
            return;
        }

        IVfsVersion version = null;
        IVfsVersionHistory versionHistory;
        // Only the first element of a multi-selection is used. The rest are ignored.
        Object selected = ((IStructuredSelection) selection).getFirstElement();
        IVfsWorkspace workspace = null;

        if(selected instanceof IVfsFile) {
            IVfsFile versionFile = (IVfsFile)selected;
            // The workspace is read from the file before the refresh. If the refresh then fails,
            // the method still returns before anything is shown.
            workspace = versionFile.getWorkspace();
            //Here we perform a refresh and then get the version on which the file is present.
            try{
                // An exception here is only logged, with no dialog. A null result is logged and
                // also reported to the user.
                version = versionFile.refreshAndGetVersion();
                if(version == null){
                    Logbook.getErrorChapter().println("Unable to retrieve version from file.");
                    MessageDialog.openError(m_parentComposite.getShell(), "Show Version Graph", "Unable to load Version Graph. See log for details.");
                    return;
                }
            }
            catch(Exception x){
                LogUtil.logException(LOCATION, x);
                return;
            }
        }
        else if(selected instanceof IVfsIntegrateCollision){
            IVfsIntegrateCollision selectedCollision = (IVfsIntegrateCollision)selected;
            // For a collision the graph is built around the collision's active version, and shown
            // in the collision's own workspace.
            version = selectedCollision.getActiveVersion();
            workspace = selectedCollision.getWorkspace();
        }
        else if (selected instanceof IVfsVersion) {
            version = (IVfsVersion)selected;
            // A version selected directly is shown in the workspace that created it.
            workspace = version.getCreatorWorkspace();
        }
        else if(selected instanceof IVfsActivityElement){
            version = ((IVfsActivityElement)selected).getAsVersion();
            if(version != null){
                workspace = version.getCreatorWorkspace();
            }
            else{
               // When the activity element is not a version, the work is delegated to a nested
               // selectReveal on its folder item. That nested call shows the graph and consumes
               // any workspace override.
               IVfsActivityRecordedFolderItem folderItem = ((IVfsActivityElement)selected).getAsActivityRecordedFolderItem();
               //Here we shall forward the search to the FILE present for this folder item.
               selectReveal(new StructuredSelection(folderItem));
            }
        }
        else{
            Logbook.getErrorChapter().println("Invalid selection. Unable to display version graph");
            return;
        }

        //Get the version history of the version, refreshed.
        if (version != null) {
            // The history is fetched with a refresh, so a graph shown again reflects the current
            // repository state.
            versionHistory = version.getVersionHistoryWithRefresh();
            if(versionHistory == null){
                Logbook.getErrorChapter().println("Unable to retrieve version history.");
                MessageDialog.openError(m_parentComposite.getShell(), "Show Version Graph", "Unable to load Version Graph. See log for details.");
                return;
            }
        }
        else {
            return;
        }

        //The workspace set from outside will always override the workspace on which this version exists.
        if(m_workspaceSelectedInGraphToShow != null){
            // The override wins even when the selection supplied a workspace of its own.
            workspace = m_workspaceSelectedInGraphToShow;
        }

        if(workspace == null){
            Logbook.getErrorChapter().println("Unable to retrieve workspace context for version history");
            MessageDialog.openError(m_parentComposite.getShell(), "Show Version Graph", "Unable to load Version Graph. See log for details.");
            return;
        }

        // The title argument is passed but not used by showVersionTree. The title comes from the
        // history text instead.
        showVersionTree(versionHistory, workspace, version.toString());

        // The override is cleared only after a graph was shown. On any early return it stays set
        // and applies to the next selectReveal.
        m_workspaceSelectedInGraphToShow = null;
    }

    /**
     * Shows the version tree of a history, including all relations (derivations and integration)
     * of all versions, and with respect to the selected workspace @param currentWorkspace.
     */
    private void showVersionTree(IVfsVersionHistory versionHistory, IVfsWorkspace currentWorkspace, String title) {

        // The viewer receives a two-element array: slot 0 is the history and slot 1 is the
        // workspace.
        Object[] inputCollection = new Object[2];
        inputCollection[0] = versionHistory;
        inputCollection[1] = currentWorkspace;

        //Set the properties for the initial Synchronous loading of the history.
        m_versionTreeControl.setProperties(m_showEditMergeArrows,m_showBranchSequenceNumbers, m_showBottomTop, m_showActiveVersion);

        //Set the Input for the displaying of the Tree
        m_vTreeViewer.setInput(inputCollection);

        // The workspace tool item must exist before refreshWorkspaceActions. addWorkspaceAction
        // writes the tooltip of m_workspaceToolItemAction when it meets the active workspace.
        if(m_workspaceToolItemAdded == false){
            addWorkspaceToolItem();
        }

        // The history tool item is added once, on the first graph shown, after the workspace item
        // and a separator.
        if(m_HistoryToolItemAdded == false){
            addHistoryToolItem();
        }

        // The history key decides identity. Showing the same history again re-checks its existing
        // entry instead of adding a second one.
        addNewAction(getHistoryActionText(versionHistory), m_versionTreeControl.getVersionHistoryKey(versionHistory));

        //the workspace combo is populated with the workspaces in the current tree
        refreshWorkspaceActions();

        //Switch the title and the status bar to the shown history.
        setTitleAndStatusBar(getHistoryActionText(versionHistory));

        // give focus to versionTree control
        setFocus();
    }

    /**
     * Sets the title of the view and the status bar message to the given name.
     */
    private void setTitleAndStatusBar(String name) {
        setTitle("Version Graph - "+ name);
        // The status line shows the same text as the title. updateActionBars makes the change
        // visible at once.
        getViewSite().getActionBars().getStatusLineManager().setMessage("Version Graph - "+name);
        getViewSite().getActionBars().updateActionBars();
    }

    /**
     * This method returns the appropriate text to be shown for the various history actions
     * currently present in the Menu "Version History".
     */
    private String getHistoryActionText(IVfsVersionHistory versionHistory){
        StringBuffer actionText = new StringBuffer();
        // Example: a root version named "Foo.java" on client "Main" gives "Foo.java [Main] ", with
        // a trailing space. The title then reads "Version Graph - Foo.java [Main] ".
        actionText.append(versionHistory.getRootVersion().getDisplayName());
        actionText.append(" [");
        actionText.append(versionHistory.getVersionedFileSystemManager().getClientName());
        actionText.append("] ");

        return actionText.toString();
    }

    /**
     * Adds a new action to the loadedResources if it is not present; otherwise, marks the respective
     * History action for viewing as checked.
     *
     */
    private void addNewAction(String name, String identifier){

        if(m_loadedResources.containsKey(identifier) == false){
            // A radio action for each loaded history. Its id holds the history key and its text
            // holds the label, and run() passes both to showVersionHistory.
            Action thisAction = new Action(name, IAction.AS_RADIO_BUTTON){
                public void run(){
                    VersionTreeView.this.showVersionHistory(this.getId(), this.getText());
                    // The history is reloaded first. Only then is this entry made the single
                    // checked one.
                    uncheckAllActions(m_loadedResources);
                    this.setChecked(true);
                }
            };
            //Set the ID of the history
            thisAction.setId(identifier);
            // Unchecking before the new action is put keeps exactly one history entry checked.
            uncheckAllActions(m_loadedResources);
            thisAction.setChecked(true);
            m_loadedResources.put(identifier, thisAction);
        }
        else{
            uncheckAllActions(m_loadedResources);
            ((IAction)m_loadedResources.get(identifier)).setChecked(true);
        }
    }

    /**
     * Call this method to pick up all workspaces and create actions for them.
     *
     */
    final void refreshWorkspaceActions(){

        // Both maps are emptied first. addWorkspaceAction skips any path already in
        // m_workspacesInCurrentTree, so stale entries would block rebuilding.
        removeExistingWorkspaceActions();

        // Each entry is either an IVfsWorkspace or a String remote path taken from a relation.
        Object[] workspaces = m_versionTreeControl.m_currentVersionTree.getAllWorkspaces();
        boolean actionAdded = false;

        for(int i=0; i< workspaces.length; i++){
            if(workspaces[i] instanceof IVfsWorkspace){
                // If a path shows up twice, for instance once as a workspace object and once as a
                // string, only the first occurrence is kept. When the string comes first the map
                // holds null for that path.
                actionAdded = addWorkspaceAction(((IVfsWorkspace)workspaces[i]).getAbsoluteRemotePath());

                if(actionAdded){
                    m_workspacesInCurrentTree.put(((IVfsWorkspace)workspaces[i]).getAbsoluteRemotePath(), (IVfsWorkspace)workspaces[i]);
                }
            }
            else{//This string is the workspacePath from the relation.
                actionAdded = addWorkspaceAction((String)workspaces[i]);

                if(actionAdded){
                    m_workspacesInCurrentTree.put(workspaces[i],null);
                }
            }
        }
    }

    /**
     * This method adds a new action to the list of workspace Actions.
     *
     * @param workspaceRemotePath
     * @return true if an action was added, false if the workspace is already known
     */
    private boolean addWorkspaceAction(final String workspaceRemotePath){

        // Identity here is an exact, case-sensitive match on the path, while the active-workspace
        // test below ignores case.
        if(m_workspacesInCurrentTree.containsKey(workspaceRemotePath) == false){
            Action thisAction = new Action(workspaceRemotePath, IAction.AS_RADIO_BUTTON){
                public void run(){
                    /*Refresh the Properties of the Tree Control itself*/
                    m_versionTreeControl.workspaceSelected((IVfsWorkspace)m_workspacesInCurrentTree.get(workspaceRemotePath));
                }
            };

            m_workspaceActions.put(workspaceRemotePath, thisAction);

            //The action of the Active Workspace is checked
            if(workspaceRemotePath.equalsIgnoreCase(m_versionTreeControl.m_currentVersionTree.getActiveWorkspacePath())){
                thisAction.setChecked(true);
                /*
                 * We update the TOOLTIP to denote the ACTIVE WORKSPACE as well.
                 */
                m_workspaceToolItemAction.setToolTipText(ACTIVE_WORKSPACE_TOOLTIP+thisAction.getText());
            }

            return true;
        }
        return false;
    }

    /**
     * This method makes sure that we have no workspace action existing within the Combo
     * before we can add new actions to it.
     *
     */
    private void removeExistingWorkspaceActions(){

        if(m_workspaceActions != null){
            // Only the action map is emptied here. The actions already handed to the drop-down
            // menus are not disposed.
            Iterator iter = m_workspaceActions.values().iterator();
            while (iter.hasNext()) {
                Action workspaceAction = (Action)iter.next();

                //this action will no longer be pointing to Object in the Combo.
                workspaceAction = null;
                iter.remove();
            }
        }

        if(m_workspacesInCurrentTree != null){
            // Clearing this map is what lets the same paths be added again by
            // refreshWorkspaceActions.
            m_workspacesInCurrentTree.clear();
        }
    }

    /**
     * This method when called with a Map containing actions,
     * UNSELECTS (marks them as uncheck) All the actions in the map.
     *
     * @param actionsMap
     */
    void uncheckAllActions(HashMap actionsMap){
        // Radio-style behaviour is achieved by hand: callers clear every check and then check one
        // action.
        Iterator it = actionsMap.values().iterator();
        while(it.hasNext()){
            ((IAction)it.next()).setChecked(false);
        }
    }

    /**
     * @see IWorkbenchPart#setFocus()
     */

    public void setFocus() {
        // A shown graph always leaves keyboard focus on the graph control.
        m_versionTreeControl.setFocus();
    }

    /**
     * @see IViewPart#init(IViewSite)
     */

    public void init(IViewSite site) throws PartInitException {
        super.init(site);
    }

    /*
     * Methods implementing different Actions for this view.
     *
     */

    /**
     * Here we shall create the list of all actions present in this VERSION GRAPH VIEW.
     * Besides global actions, we shall create some action below that are specific to the
     * graph too. Like the ones which show or hide the Edit Merge Arrows.
     *
     */
    public void createActions() {

        // a refresh action
        createRefreshAction();
        // a Show Edit Merge Arrows Action
        createShowEditMergeArrowAction();
        //Create an action to show or hide Branch Sequence Numbers.
        createShowBranchSeqNumAction();
        //Create an action to flip the graph from bottom to top.
        createShowBottomTopAction();
        //Create an action to show the active version.
        createShowActiveVersionAction();
        // The Show Legend Action
        createShowLegendAction();
    }

    /**
     * Create the refresh action for this view.
     *
     */
    private void createRefreshAction() {
        String imagePath = REFRESH_ACTION_ICON;
        ImageDescriptor refreshImage = BluebirdPlugin.getDefault().createImageDescriptor(imagePath);
        m_refreshViewAction = new Action(REFRESH_ACTION_TEXT, refreshImage) {

            public void run() {
                // Refresh only re-runs the viewer on its current input. It does not re-fetch the
                // history the way selectReveal does.
                m_vTreeViewer.refresh();
            }

            public String getToolTipText() {
                return REFRESH_ACTION_TEXT;
            }
        };
    }

    /**
     * Create the Show Edit-Merge arrows action for this view.
     */
    private void createShowEditMergeArrowAction() {
        ImageDescriptor showEditMergeImage = BluebirdPlugin.getDefault().createImageDescriptor(SHOW_EDITMERGE_ACTION_ICON);
        m_showEditMergeArrowAction = new Action(SHOW_EDITMERGE_ACTION_TEXT, showEditMergeImage) {

            public void run() {

                //Toggle the state and refresh the graph accordingly.
                m_showEditMergeArrows = !m_showEditMergeArrows;
                // The flag and the control are kept in step by toggling the field first and then
                // passing the matching setting constant to refresh.
                int showEditMergeLineSetting = m_showEditMergeArrows?VersionTreeUtil.SHOW_EDIT_MERGE_ARROWS:VersionTreeUtil.HIDE_EDIT_MERGE_ARROWS;
                m_versionTreeControl.refresh(showEditMergeLineSetting);
            }

            public String getToolTipText() {
                return SHOW_EDITMERGE_ACTION_TEXT;
            }
        };
        // Reflects the state restored from preferences, since createActions runs after
        // restoreUserPreferences.
        m_showEditMergeArrowAction.setChecked(m_showEditMergeArrows);
    }

    /**
     * Create the Show Branch Sequence Numbers action.
     */
    private void createShowBranchSeqNumAction() {
        ImageDescriptor showBranchSeqNumImage = BluebirdPlugin.getDefault().createImageDescriptor(SHOW_BRANCH_SEQ_NUM_ACTION_ICON);
        m_showBranchSequenceNumbersAction = new Action(SHOW_BRANCH_SEQ_NUM_ACTION_TEXT, showBranchSeqNumImage) {

            public void run() {

                //Toggle the state and refresh the graph accordingly.
                m_showBranchSequenceNumbers = !m_showBranchSequenceNumbers;
                int showBranchSeqSetting = m_showBranchSequenceNumbers?VersionTreeUtil.SHOW_BRANCH_SEQUENCE_NUM:VersionTreeUtil.HIDE_BRANCH_SEQUENCE_NUM;
                m_versionTreeControl.refresh(showBranchSeqSetting);
            }

            public String getToolTipText() {
                return SHOW_BRANCH_SEQ_NUM_ACTION_TEXT;
            }
        };
        m_showBranchSequenceNumbersAction.setChecked(m_showBranchSequenceNumbers);
    }

    /**
     * Create the Show Active Version Action.
     */
    private void createShowActiveVersionAction() {
        ImageDescriptor showActiveVersionImage = BluebirdPlugin.getDefault().createImageDescriptor(SHOW_ACTIVE_VERSION_ACTION_ICON);
        m_showActiveVersionAction = new Action(SHOW_ACTIVE_VERSION_ACTION_TEXT, showActiveVersionImage) {

            public void run() {

                //Toggle the state and refresh the graph accordingly.
                m_showActiveVersion = !m_showActiveVersion;
                int showActiveVersionSetting = m_showActiveVersion?VersionTreeUtil.SHOW_ACTIVE_VERSAION:VersionTreeUtil.HIDE_ACTIVE_VERSAION;
                m_versionTreeControl.refresh(showActiveVersionSetting);
            }

            public String getToolTipText() {
                return SHOW_ACTIVE_VERSION_ACTION_TEXT;
            }
        };
        m_showActiveVersionAction.setChecked(m_showActiveVersion);
    }

    /**
     * Create the Show Legend Action.
     */
    private void createShowLegendAction() {
        m_showLegendAction = new Action(SHOW_LEGEND_ACTION_TEXT) {
            /**
             * Calls the <code>showVersionLegends()</code> to show the Version graph Legends.
             */
            public void run() {

                showVersionLegends();
            }
        };
    }

    /**
     * Create the Show Bottom from Top Action.
     */
    private void createShowBottomTopAction() {
        ImageDescriptor flipGraphDirectionImage = BluebirdPlugin.getDefault().createImageDescriptor(SHOW_BOTTOM_TOP_ACTION_ICON);
        m_showBottomTopAction = new Action(SHOW_BOTTOM_TOP_ACTION_TEXT, flipGraphDirectionImage) {

            public void run() {

                //Toggle the state and refresh the graph accordingly.
                m_showBottomTop = !m_showBottomTop;
                int showBottomTopSetting = m_showBottomTop?VersionTreeUtil.SHOW_BOTTOM_TOP:VersionTreeUtil.HIDE_BOTTOM_TOP;
                m_versionTreeControl.refresh(showBottomTopSetting);
            }

            public String getToolTipText() {
                return SHOW_BOTTOM_TOP_ACTION_TEXT;
            }
        };
        m_showBottomTopAction.setChecked(m_showBottomTop);
    }

    /**
     * This Method shows the Version Graph Specific LEGENDS for the Version Graph.
     */

    final void showVersionLegends(){
        // The array length must match indexes 0 to 12. Adding a legend entry means growing it,
        // otherwise an index error is thrown.
        ILegend[] legends = new ILegend[13];

        // A new SWT image is created for each entry every time the legend is opened.
        legends[0] = new LegendElement(getImageDescriptor("/versiongraph/openversion.gif").createImage(true),"Open Version (Represents a Checked-Out file). " +
                "The black border indicates that it was created in the workspace currently selected in Version Graph.");

        legends[1] = new LegendElement(getImageDescriptor("/versiongraph/inactiveopenversion.gif").createImage(true),"Open Version (Represents a Checked-Out file). " +
                "The gray border indicates that it was not created in the Workspace currently selected in Version Graph.");

        legends[2] = new LegendElement(getImageDescriptor("/versiongraph/closedversion.gif").createImage(true),"Closed Version (Represents a Checked-In file). " +
                "The black border indicates that it was active at some point of time in the Workspace currently selected in Version Graph.");

        legends[3] = new LegendElement(getImageDescriptor("/versiongraph/inactiveversion.gif").createImage(true),"Closed Version (Represents a Checked-In file). " +
                "The gray border indicates that it was never active in the Workspace currently selected in Version Graph.");


        legends[4] = new LegendElement(getImageDescriptor("/versiongraph/syncdversionmarker.gif").createImage(true),"Points to a Version synced locally in " +
                "the Workspace currently selected in Version Graph.");

        legends[5] = new LegendElement(getImageDescriptor("/versiongraph/activeversionmarker.gif").createImage(true),"Points to the Active Version in " +
                "the Workspace currently selected in the Version Graph.");

        legends[6] = new LegendElement(getImageDescriptor("/versiongraph/deletedversionmarker.gif").createImage(true), "Points to a deleted Version.");

        legends[7] = new LegendElement(getImageDescriptor("/versiongraph/pseudopredecessor.gif").createImage(true), "Pseudo predecessor-successor arrow." +
                " The source Version of this arrow is not the real predecessor of the target Version. (The real predecessor can be found at the source of " +
                "a Copy Merge arrow to the target Version).");

        legends[8] = new LegendElement(getImageDescriptor("/versiongraph/copymerge.gif").createImage(true), "Copy Merge arrow. Indicates that the source of this arrow is the " +
                "Version whose contents were copied to the target Version when it was created.");

        legends[9] = new LegendElement(getImageDescriptor("/versiongraph/merge.gif").createImage(true), "Merge arrow. Created when an Integration Conflict is resolved by a Merge.");

        legends[10] = new LegendElement(getImageDescriptor("/versiongraph/discardmerge.gif").createImage(true), "Discard arrow. Created when an Integration Conflict is resolved by a Discard.");

        legends[11] = new LegendElement(getImageDescriptor("/versiongraph/integrateconflict.gif").createImage(true), "Integration Conflict in Workspace currently selected in Version Graph." +
                " Created when a version is integrated from another workspace.");

        legends[12] = new LegendElement(getImageDescriptor("/versiongraph/equals.gif").createImage(true), "Equals relation. Created when an Integration Conflict is resolved automatically. " +
                "Automatic resolution occurs for conflicts where both participating versions are either deleted or have the same content.");

        LegendDialog legendDialog = new LegendDialog(m_parentComposite.getShell(),"Version Graph",
                IMAGE_DESCRIPTOR_LEGEND.createImage(true),legends);
        legendDialog.open();
    }

    /**
     * Adds the tool item for the drop down menu showing the workspaces for selection
     *
     */
    void addWorkspaceToolItem(){
        m_workspaceToolItemAdded = true;

        // This action exists only to carry the drop-down menu creator, tooltip and icon. It has no
        // run behaviour of its own.
        m_workspaceToolItemAction = new Action("Dummy"){};
        // The cast assumes the view's action bars return a ToolBarManager. Any other
        // IToolBarManager implementation would fail here.
        ToolBarManager toolMgr = (ToolBarManager)(getViewSite().getActionBars().getToolBarManager());

        m_workspaceToolItemAction.setToolTipText("Workspaces in Graph");
        // The tooltip starts generic and is changed to "Selected Workspace: " plus a path once a
        // workspace is active or selected.
        m_workspaceToolItemAction.setImageDescriptor(getImageDescriptor("browserIcons/WORKSPACE.gif"));

        m_workspaceToolItemAction.setMenuCreator(new IMenuCreator() {

            private Menu menu;

            // Every opening rebuilds the menu from the current m_workspaceActions, disposing the
            // previous Menu first. Items follow HashMap iteration order.
            public Menu getMenu(Menu parent) {
                if (menu != null)
                    menu.dispose();
                menu = new Menu(parent);
                Iterator iterator = m_workspaceActions.values().iterator();
                while(iterator.hasNext()){
                    ActionContributionItem item = new ActionContributionItem((IAction)iterator.next());
                    item.fill(menu, 0);
                }
                return menu;
            }

            public void dispose() {
                //do nothing.
            }

            // Same rebuild as the Menu-parent variant, for when the drop-down is attached to a
            // control.
            public Menu getMenu(Control parent) {
                if (menu != null)
                    menu.dispose();
                menu = new Menu(parent);
                Iterator iterator = m_workspaceActions.values().iterator();
                while(iterator.hasNext()){
                    ActionContributionItem item = new ActionContributionItem((IAction)iterator.next());
                    item.fill(menu, 0);
                }
                return menu;
            }
        });
        toolMgr.add(new ActionContributionItem(m_workspaceToolItemAction));
    }

    /**
    * Method which fills up the drop down menu associated with this TAB, showing all workspaces
    * in the currently shown version history.
    */
    void fillWorkspaceDropDownMenu(IMenuManager mgr){
        /*
         * The following lines order the actions according to the text of the actions.
         */
        ArrayList listOfWorkspaceActions = new ArrayList(m_workspaceActions.values());

        // Orders the actions by their text, which is the remote path. String.compareTo is
        // case-sensitive, so "B" sorts before "a".
        Collections.sort(listOfWorkspaceActions, new Comparator(){

            public int compare(Object o1, Object o2) {
                IAction action1 = (IAction)o1;
                IAction action2 = (IAction)o2;
                return action1.getText().compareTo(action2.getText());
            }
        });

        Iterator it = listOfWorkspaceActions.iterator();
        while(it.hasNext()){
            mgr.add((IAction)it.next());
        }
    }

    /**
     * Adds the Tool Item for the Drop Down Menu showing the list of Version Histories
     * loaded in this application.
     */
    void addHistoryToolItem(){
        // The flag is set first, so showVersionTree never adds a second history tool item.
        // onActiveClientChanged does not reset it.
        m_HistoryToolItemAdded = true;
        Action thisAction = new Action("Dummy"){};
        ToolBarManager toolMgr = (ToolBarManager)(getViewSite().getActionBars().getToolBarManager());

        thisAction.setToolTipText("Previous Version Graphs");
        thisAction.setImageDescriptor(getImageDescriptor("vtree.gif"));
        thisAction.setMenuCreator(new IMenuCreator() {
            private Menu menu;

            // Rebuilt on every opening from m_loadedResources, so histories loaded since the last
            // opening appear.
            public Menu getMenu(Menu parent) {
                if (menu != null)
                    menu.dispose();
                menu = new Menu(parent);
                Iterator iterator = m_loadedResources.values().iterator();
                while(iterator.hasNext()){
                    ActionContributionItem item = new ActionContributionItem((IAction)iterator.next());
                    item.fill(menu, 0);
                }
                return menu;
            }
            public void dispose() {
                //do nothing.
            }
            public Menu getMenu(Control parent) {
                if (menu != null)
                    menu.dispose();
                menu = new Menu(parent);
                Iterator iterator = m_loadedResources.values().iterator();
                while(iterator.hasNext()){
                    ActionContributionItem item = new ActionContributionItem((IAction)iterator.next());
                    item.fill(menu, 0);
                }
                return menu;
            }
        });
        // The separator sets the history drop-down apart from the refresh and workspace items
        // added before it.
        toolMgr.add(new Separator());
        toolMgr.add(new ActionContributionItem(thisAction));
    }

    /**
     * Method which fills up the drop down menu associated with this TAB, showing all history
     * views for which trees are shown.
     */
    void fillHistoryDropDownMenu(IMenuManager mgr){
        Iterator it = m_loadedResources.values().iterator();
        while(it.hasNext()){
            mgr.add((IAction)it.next());
        }
    }

    /**
     * This method handles the change of History in the current view, and sets the status message accordingly.
     * @param versionHistoryId
     * @param resourceName
     */
    void showVersionHistory(String versionHistoryId, String resourceName){
        // Loads by the key stored as the action id, which is the key from getVersionHistoryKey
        // used in addNewAction.
        m_vTreeViewer.loadExistingHistory(versionHistoryId);

        setTitleAndStatusBar(resourceName);
    }

    /**
    * Method which fills up menu associated with this TAB (View).
    */
    private void createMenu() {
        IMenuManager mgr = getViewSite().getActionBars().getMenuManager();
        mgr.add(m_showEditMergeArrowAction);
        mgr.add(m_showBranchSequenceNumbersAction);
        mgr.add(m_showBottomTopAction);
        mgr.add(m_showActiveVersionAction);
        mgr.add(new Separator());
        mgr.add(m_showLegendAction);
    }

    /**
     * Create the tool bar for this view.
     */
    private void createToolbar() {
        IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
        // Refresh is the only item added at part creation. The workspace and history items follow
        // on the first graph shown.
        toolbarManager.add(m_refreshViewAction);
    }

    /**
     * Create the contextual menu for this view.
     */
    private void createContextMenu() {
        // create menu manager
        MenuManager menuMgr = new MenuManager();
        // The menu is emptied before each show, so fillContextMenu recreates the group skeleton
        // every time.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager mgr) {
                fillContextMenu(mgr);
            }
        });

        // create menu
        Menu menu = menuMgr.createContextMenu(m_vTreeViewer.getControl());
        m_vTreeViewer.getControl().setMenu(menu);

        // register menu for extension
        getSite().registerContextMenu(menuMgr, m_vTreeViewer);
    }


    /**
     * Fill the context menu.
     *
     * @param manager
     */
    private void fillContextMenu(IMenuManager manager) {
        // Group order sets where contributed items appear. Each "-end" marker closes the group
        // opened by the separator of the same name.
        manager.add(new Separator("dtr.dynamic"));
        manager.add(new GroupMarker("dtr.dynamic-end"));
        manager.add(new Separator("dtr.comfort"));
        manager.add(new GroupMarker("dtr.comfort-end"));
        manager.add(new Separator("dtr.main1"));
        manager.add(new GroupMarker("dtr.main1-end"));
        manager.add(new Separator("dtr.main2"));
        manager.add(new GroupMarker("dtr.main2-end"));
        manager.add(new Separator("dtr.change"));
        manager.add(new GroupMarker("dtr.change-end"));
        manager.add(new Separator("dtr.content"));
        manager.add(new GroupMarker("dtr.content-end"));
        manager.add(new Separator("dtr.navigation"));
        manager.add(new GroupMarker("dtr.navigation-end"));
        manager.add(new Separator("dtr.additions1"));
        manager.add(new GroupMarker("dtr.additions1-end"));
        manager.add(new Separator("dtr.additions2"));
        manager.add(new GroupMarker("dtr.additions2-end"));
        // Plugins connect here
        manager.add(new Separator("additions"));
        manager.add(new Separator("dtr.properties"));
        manager.add(new GroupMarker("dtr.properties-end"));
    }

    /**
     * Get an image descriptor for the location specified by the
     * plugin-relative file path.
     *
     * @param relativePath the plugin relative file path of the image
     * @return the image descriptor
     */
    private ImageDescriptor getImageDescriptor(String relativePath) {
        return BluebirdPlugin.getDefault().createImageDescriptor(relativePath);
    }

    /**
     * @see IConfigurationListener#onActiveClientChanged(IClient, IClient)
     */
    public void onActiveClientChanged(IClient newClient, IClient oldClient) {
        /*
         * Since the active client itself has been changed now, we reset the view.
         */
        if(m_loadedResources != null){
            // Changing the active client drops all loaded histories. The tool items stay in place
            // because their added flags are not reset.
            m_loadedResources.clear();
        }
        removeExistingWorkspaceActions();
        if(m_workspaceToolItemAction != null){
            m_workspaceToolItemAction.setToolTipText("Workspaces in Graph");
        }
        if(m_vTreeViewer != null){
            // The graph is cleared so that nothing from the old client stays visible.
            m_vTreeViewer.removeInput();
        }
        // The title is reset to the plain view name until the next graph is shown.
        setTitle("Version Graph "); // name of TAB
    }

    /**
     * @see IConfigurationListener#onConfigurationChanged(IConfiguration)
     */
    public void onConfigurationChanged(IConfiguration configuration) {
        // do nothing
    }

    /**
     * This functional call to the TreeControl retrieves the currently active workspace of the tree.
     */
    public IVfsWorkspace getActiveWorkspace(){
        // Reads straight from the control's current tree, so a version tree must already be
        // loaded.
        return m_versionTreeControl.m_currentVersionTree.getActiveWorkspace();
    }

    /**
     * This functional call to the TreeControl retrieves the currently active workspace's path.
     */
    public String getActiveWorkspacePath(){
        return m_versionTreeControl.m_currentVersionTree.getActiveWorkspacePath();
    }

    /**
     * Implementing VersionSelectionListener interface
     */
    public void versionsSelected(VersionTreeControl vTreeControl, IVfsVersion[] versions) {
        //do nothing.
        ;
    }

    /**
     * Implementing VersionSelectionListener interface
     */
    public void versionRelationSelected(VersionTreeControl vTreeControl, IVfsVersionRelation versionRelationType) {

        //Do nothing
        ;
    }

    /**
     * Implementing VersionSelectionListener interface
     */
    public void workspaceSelected(VersionTreeControl vTreeControl, String workspaceRemotePath) {
        // Clears every check, then checks the action for the selected path. The path is expected
        // to be a key in m_workspaceActions.
        uncheckAllActions(m_workspaceActions);
        IAction thisWorkspaceAction = (IAction)m_workspaceActions.get(workspaceRemotePath);
        thisWorkspaceAction.setChecked(true);

        // The tooltip always names the workspace most recently selected in the graph.
        m_workspaceToolItemAction.setToolTipText(ACTIVE_WORKSPACE_TOOLTIP+ thisWorkspaceAction.getText());
    }

    /**
     * This method is responsible for storing explicit user preferences selected in the Version Graph.
     */
    private void persistUserPreferences() {
        // Stored as the strings "Show" or "DoNotShow" rather than as booleans.
        getPreferenceStore().setValue(SHOW_EDITMERGE_ARROWS, (m_showEditMergeArrows ? SHOW : DO_NOT_SHOW));
        getPreferenceStore().setValue(SHOW_BRANCH_SEQ_NUMBERS, (m_showBranchSequenceNumbers ? SHOW : DO_NOT_SHOW));
        getPreferenceStore().setValue(SHOW_BOTTOM_TOP, (m_showBottomTop? SHOW : DO_NOT_SHOW));
        getPreferenceStore().setValue(SHOW_ACTIVE_VERSION, (m_showActiveVersion ? SHOW : DO_NOT_SHOW));
    }

    /*
     * This method returns the Plugin Preference Store to be used in storing preferences.
     */
    private IPreferenceStore getPreferenceStore(){
        return BluebirdPlugin.getDefault().getPreferenceStore();
    }

    /**
     * This method is called to retrieve the user preferences saved in one of the previous sessions of Eclipse
     * for the Version Graph.
     */
    private void restoreUserPreferences() {
        IPreferenceStore prefStore = getPreferenceStore();

        // Only a value equal to "Show", ignoring case, turns a flag on. Any other value, including
        // an unset key, leaves it false.
        if(SHOW.equalsIgnoreCase(prefStore.getString(SHOW_EDITMERGE_ARROWS))){
            m_showEditMergeArrows = true;
        }
        if(SHOW.equalsIgnoreCase(prefStore.getString(SHOW_BRANCH_SEQ_NUMBERS))){
            m_showBranchSequenceNumbers = true;
        }
        if(SHOW.equalsIgnoreCase(prefStore.getString(SHOW_BOTTOM_TOP))){
            m_showBottomTop = true;
        }
        if(SHOW.equalsIgnoreCase(prefStore.getString(SHOW_ACTIVE_VERSION))){
            m_showActiveVersion = true;
        }
    }

    /**
     * This method is used to explicitly set the workspace to be used when the next version graph is shown.
     * Called from OUTSIDE the VTree Control.
     *
     * @param workspaceToBeSelected
     */
    public void setWorkspaceSelection(IVfsWorkspace workspaceToBeSelected){
        // A one-shot override. It is applied and cleared by the next selectReveal that actually
        // shows a graph.
        m_workspaceSelectedInGraphToShow = workspaceToBeSelected;
    }
}
