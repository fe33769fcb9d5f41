/*
 * Enables and runs a diff, a three-way merge, or a conflict view for one selected repository
 * element, choosing the operation from the configured "ActionName" property. isEnabled checks the
 * first selected element's type and state against that name. execute sends it to
 * diffWithOrignalVersion, diffMergeFile, viewConflictDifference, resolveIntegrateCollision or
 * mergeCheckinCollision, mostly inside a BusyIndicator on the shell's display. Each of these
 * either writes temporary copies and starts an external tool on a new thread, bracketed by the
 * progress monitor's onStart and onFinish, or builds a DiffEditorInput for the internal compare
 * editor; a preference decides which. After a merge, queryUserAndAcceptCollidingVersion asks
 * Yes/No, accepts the colliding version or marks the integrate collision resolved, and its result
 * decides whether a listener hears collisionResolved.
 */
package com.dranero.dtr.client.eclipse.ui.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.automerge.ICollisionListener;
import com.dranero.dtr.client.eclipse.ui.conflict.DiffEditorInput;
import com.dranero.dtr.client.eclipse.ui.conflict.ExternalAction;
import com.dranero.dtr.client.eclipse.ui.conflict.IntegrateCollisionUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsMergeVersion;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsCollisionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;
import com.dranero.dtr.client.lib.vfs.actions.IVfsProgressMonitor;
import com.dranero.dtr.client.lib.vfs.impl.VfsXcmProperty;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class DiffMergeSingleSelectionAction extends AbstractDiffMergeAction {

    /**
     * Logging location passed to every LogUtil call in this class, so caught exceptions are
     * recorded under this action.
     */
    private static final Location LOCATION = Location.getLocation(DiffMergeSingleSelectionAction.class);

    /** Constants for attributes */
    private static final String DIALOG_TITLE_ATTRIBUTE = "dialogTitle";
    /**
     * Both attribute keys are looked up with getConfigProperty in
     * queryUserAndAcceptCollidingVersion, so configuration can replace the dialog texts below.
     */
    private static final String DIALOG_MESSAGE_ATTRIBUTE = "dialogMessage";

    /** Constants for default values of attributes */
    private static final String DEFAULT_DIALOG_TITLE = "Conflict resolution";
    /**
     * Used when the collision being resolved is a check-in collision, where the user's local file
     * is what gets accepted.
     */
    private static final String DEFAULT_DIALOG_MESSAGE_CHECKIN = "Do you want to resolve the conflict by accepting your (local) file ?";
    /**
     * Used for every collision that is not a check-in collision, where the merge version is what
     * gets accepted.
     */
    private static final String DEFAULT_DIALOG_MESSAGE_INTEGRATE = "Do you want to resolve the conflict by accepting the merged version ?";
    /**
     * Prefix for the error shown when accepting a check-in collision or marking an integrate
     * collision resolved throws.
     */
    private static final String ERROR_DIALOG_MESSAGE = "Error occured during conflict resolution : ";

    /**
     *  @see com.dranero.dtr.client.eclipse.ui.actions.VfsObjectSelectionAction#allowedMultipleSelection()
     */
    protected boolean allowedMultipleSelection() {
        // Reports that multiple selection is not allowed; every method below reads only the first
        // element of the selection.
        return false;
    }

    /**
     *  Determines, based on the configured action name and the selection,
     *  whether the action can be executed.
     *
     *  @param selection the selection to check
     *  @return <code>true</code> if the action should be enabled, <code>false</code> otherwise
     */
    protected boolean isEnabled(IStructuredSelection selection) {
        
        // Only the first element is examined; its runtime type, together with the action name,
        // picks the branch below.
        Object selected = selection.getFirstElement();

        // No default is given, so the action name must be configured; every branch compares it
        // ignoring case.
        String actionName = getConfigProperty("ActionName", null);
        // MergeIntegrateCollision is enabled only when the active side is reachable locally, the
        // workspace can be modified, no merge or discard arrow is drawn yet, the collision is not
        // a name clash, and it is not resolved.
        if (actionName.equalsIgnoreCase("MergeIntegrateCollision") && selected instanceof IVfsIntegrateCollision) {               
            IVfsIntegrateCollision selectedCollision = (IVfsIntegrateCollision)selected;
            // When the collision already holds its active folder item, only that item's mount
            // state is tested; an unmounted item disables the action.
            if (selectedCollision.getActiveVersionFolderItem() != null) {
                if (selectedCollision.getActiveVersionFolderItem().getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED ) {
                    return false;
                }
            } else {
                // need to find the folderitem from the path relative to the workspace
                IVfsContext context = selectedCollision.getWorkspace().getContext();
                // Without a folder item, the item's remote location is rebuilt from the workspace
                // path plus the active version's XCM path property.
                String wsRemotePath = selectedCollision.getWorkspacePath();
                try {
                    String xcmPath = selectedCollision.getActiveVersion().getProperty(VfsXcmProperty.PATH.getCompletePropertyName()).getValue();
                
                    // The leading separator is removed so that joining it to the workspace path,
                    // which is then made to end in a separator, leaves exactly one separator
                    // between the two parts.
                    xcmPath = xcmPath.startsWith("/") ? xcmPath.substring(1) : xcmPath;
                    wsRemotePath = PathUtilities.assureTrailingSeparator(wsRemotePath, PathUtilities.REMOTE_FILESERVICE);
                    String activeFiRemotePath = wsRemotePath + xcmPath;
                    
                    // The context reports how the rebuilt path relates to the mount points; only a
                    // path strictly below a mount point keeps the action enabled.
                    IVfsContext.MountpointRelation rel = context.getMountpointRelation(activeFiRemotePath);
                    
                    if(rel != IVfsContext.MountpointRelation.BELOW_MOUNTPOINT) {
                        return false;
                    }
                } catch (VfsException e) {
                    // On failure the error is shown and logged, and the action is disabled. This
                    // dialog can appear each time enablement is evaluated.
                    showErrorMessage(e.getMessage());
                    LogUtil.logCaughtException(LOCATION, e);
                    return false;
                }
            }
            
            // workspace must be modifiable
            if (! selectedCollision.getWorkspace().isModifiable() ) {
                return false;
            }
            
            // check internal collision state
            IVfsIntegrateCollision.VfsIntegrateCollisionInternalState collisionState = selectedCollision.getInternalState();
            // A drawn merge arrow or discard arrow means the collision has already been acted on,
            // so merging again is not offered.
            if (collisionState.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.MERGE_ARROW_DRAWN) ||
                collisionState.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.DISCARD_ARROW_DRAWN)) {
                return false;
            }
            if (selectedCollision.getCollisionType() == VfsCollisionType.NAME_CLASH) {
                // name clashes are not supported
                return false;
            }
            // Checked after the name-clash test; both lead to false, so their order does not
            // change the result.
            if (collisionState.equals(IVfsIntegrateCollision.VfsIntegrateCollisionInternalState.RESOLVED)) {
                return false;
            }
            return true;
            
        } else if (actionName.equalsIgnoreCase("ViewConflictDifference")) {
            // Viewing the difference needs no state checks: any integrate collision or activity
            // element enables it.
            if ( selected instanceof IVfsIntegrateCollision || selected instanceof IVfsActivityElement) {
                return true;
            }
            return false ;
        } else if (actionName.equalsIgnoreCase("MergeCheckinCollision")) {
            // Enabled exactly when getCheckinCollision finds a check-in collision for the
            // selection; null means there is nothing to merge.
            IVfsCheckinCollision col = getCheckinCollision(selection);
            if (col != null) {
                return true;
            } else {
                return false;
            }
        } else if (actionName.equalsIgnoreCase("Diff") || actionName.equalsIgnoreCase("Merge")) {
            // Only the Diff name enters the type tests below; each one asks whether there is a
            // file version with something to compare against.
            if (actionName.equalsIgnoreCase("Diff")){
                if (selected instanceof IVfsVersion) {
                    return hasPredecessorsAndIsFile((IVfsVersion)selected);
                } else if (selected instanceof IVfsRevision) {
                    // A revision is judged by the version it wraps.
                    return hasPredecessorsAndIsFile(((IVfsRevision)selected).getVersion());
                } else if (selected instanceof IVfsFile ){
                    return checkEnabled((IVfsFile)selected);
                } else if (selected instanceof IFile) {
                    IFile file = (IFile)selected;
                    // A workspace file that is not managed by the DAV team provider cannot be
                    // mapped to a folder item, so the action is disabled.
                    DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider(file);
                    if (teamProvider == null) {
                        return false;
                    } else {
                        // The file's folder item is viewed as a file; a null result, such as for a
                        // non-file item, disables the action.
                        IVfsFile vfsFile = teamProvider.getFolderItem(file).asFile();
                        if (vfsFile == null) {
                            return false;
                        } else {
                            return checkEnabled(vfsFile);
                        }
                    }
                } else if (selected instanceof IVfsActivityElement) {
                    // An activity element is judged by its version; an element with no version
                    // disables the action.
                    IVfsVersion version = ((IVfsActivityElement ) selected).getAsVersion();
                    if (version != null) {
                        return hasPredecessorsAndIsFile(version);
                    } else {
                        return false;
                    }
                }
            }
          // Reached by the Merge name, and by Diff on a selection of any type not tested above.
          return false;
        } else {
          return false;
        }
        
    }

    /**
     * Returns true for a file version that has something to compare against: directories and
     * versions whose isFile lookup throws are rejected, and so is the first version on its branch
     * when it has no predecessors. Example: sequence number 1 with an empty predecessor set gives
     * false, sequence number 1 with one predecessor gives true, and sequence number 2 gives true
     * whatever its predecessors.
     */
    private boolean hasPredecessorsAndIsFile(IVfsVersion version) {
        try {
            if (!version.isFile()) {
                return false; // we don't support diff with directories...                
            }
        } catch (VfsException e) {
            LogUtil.logCaughtException(LOCATION, e);
            return false;
        }
        if (version.getBranchSequenceNumber() == 1 && version.getPredecessorSet().length == 0) {
            return false;
        }
        return true;
    }
    

    /**
     *  Runs the diff, merge or conflict resolution configured for this action
     *  on the selected element.
     *
     *  @param selection the selection to run the action on
     */
    protected void execute(final IStructuredSelection selection, IAction action, IVfsProgressMonitor workerThreadMonitor) {
        // Every branch below acts on the first element only, matching the single-selection rule.
        Object selected = selection.getFirstElement();

        // Stored before any branch runs, because helpers that start external tools on new threads
        // fetch this monitor through getProgressMonitor.
        setProgressMonitor(workerThreadMonitor);
        final String actionName = getConfigProperty("ActionName", null);
        
        // Handle collision resolution
        if (actionName.equalsIgnoreCase("MergeCheckinCollision")) {
            
            // The collision is looked up again from the selection and merged without a listener;
            // the method returns as soon as the merge call comes back.
            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                mergeCheckinCollision(getCheckinCollision(selection), null);
            }});
            
            return;
            
        } else if (actionName.equalsIgnoreCase("MergeIntegrateCollision") && selected instanceof IVfsIntegrateCollision) {
            // A one-element array lets the anonymous Runnable hand a value back;
            // BusyIndicator.showWhile runs the Runnable on the calling thread and returns only
            // after it ends, so the value is set before it is read.
            final boolean[] revertMergeversion = new boolean[1];
            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                IVfsIntegrateCollision col = (IVfsIntegrateCollision)selected;
                // With no merge version yet, resolveIntegrateCollision will create one here, so it
                // is told to undo that merge if the user cancels without resolving.
                revertMergeversion[0] = col.getMergeVersion() == null;
            }});          
            
            resolveIntegrateCollision((IVfsIntegrateCollision) selected, revertMergeversion[0], null);
        } 
        
        // For ViewConflictDifference, integrate collisions and activity elements each get their
        // own overload; any other selection does nothing.
        if (actionName.equalsIgnoreCase("ViewConflictDifference")){
            if (selected instanceof IVfsIntegrateCollision) {
                BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                public void run() {
                    viewConflictDifference((IVfsIntegrateCollision) selected);
                }});
            }
            else if (selected instanceof IVfsActivityElement){
                BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                public void run() {
                    viewConflictDifference((IVfsActivityElement) selected);
                }});
            }
            return;
        
        // Handle Diff & Merge for Versions, Files and folder items
        } else if (selected instanceof IVfsVersion ) {

            // Directory versions and versions whose isFile lookup throws are skipped without a
            // message; among these names only Diff does anything for a version.
            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                try {
                    if (!((IVfsVersion) selected).isFile()) {
                        return;
                    }
                } catch (VfsException e) {
                    LogUtil.logCaughtException(LOCATION, e);
                    return;
                }
                if (actionName.equalsIgnoreCase("Diff")) {
                    diffWithOrignalVersion((IVfsVersion) selected);                    
                }
            }});
            return;
            
        } else if (selected instanceof IVfsRevision) {

            // A revision is handled like its version, with the same directory check and the same
            // Diff-only rule.
            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                try {
                    if (!((IVfsRevision) selected).getVersion().isFile()) {
                        return;
                    }
                } catch (VfsException e) {
                    LogUtil.logCaughtException(LOCATION, e);
                    return;
                }
                if (actionName.equalsIgnoreCase("Diff")) {
                    diffWithOrignalVersion(((IVfsRevision) selected).getVersion());                    
                }
            }});
            return;            
        } else if ( selected instanceof IVfsFile ||  selected instanceof IFile) {
            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                diffMergeFile(selection);
            }});
        } else if (selected instanceof IVfsActivityElement) {
            // A null version is reported to the user; otherwise only the Diff name runs a
            // comparison.
            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                IVfsVersion version = ((IVfsActivityElement ) selected).getAsVersion();
                if ( version == null) {
                    showErrorMessage("Could not obtain version object.");
                } else if (actionName.equalsIgnoreCase("Diff")) {
                    diffWithOrignalVersion(version);
                }
            }});
            return;  
        }
        
        
        return;
    }
    
    /**
     * Returns the first COPY_MERGE relation in array order, or null when there is none, including
     * for an empty array.
     */
    private IVfsVersionRelation getCopyMergeRelation(IVfsVersionRelation[] relations) {
        
        for (int i = 0 ; i < relations.length ; i++) {
            if ( relations[i].getRelationType() == VfsVersionRelationType.COPY_MERGE ) {
                return relations[i];
            }
        }
        return null;        
    }
    
    
    /**
     * Compares a version with the version it came from: a copy-merge predecessor is preferred,
     * otherwise the first BRANCH or PRED_SUCC predecessor in array order. The left side is the
     * workspace file when the version is open and that file exists, otherwise a temporary copy of
     * the version's content. Any exception in the whole method is shown to the user and logged.
     */
    private void diffWithOrignalVersion(IVfsVersion version) {
        // Diff current version with its original version (BRANCH / PRED_SUCC if exist)        
        try {
            boolean workspaceFileFound = false;
            IVfsVersion originalVersion = null;
            
            // get version to be diffed against - prefer copymerge over normal branch
            IVfsVersionRelation[] predecessorRelations = version.getPredecessorRelationSet();
            // An empty predecessor set skips the search, and the fallback below is used.
            if (predecessorRelations.length > 0 ) {
                IVfsVersionRelation copyMergeRelation = getCopyMergeRelation(predecessorRelations);
                if ( copyMergeRelation == null) {
                    for (int i = 0 ; i < predecessorRelations.length ; i++) {
                        if ( (predecessorRelations[i].getRelationType() == VfsVersionRelationType.BRANCH) ||  
                              (predecessorRelations[i].getRelationType() == VfsVersionRelationType.PRED_SUCC)) {
                            originalVersion = version.getVersionHistory().getVersion(predecessorRelations[i].getSourceVersionId());
                            break;
                        }
                    }                    
                } else {
                    originalVersion = version.getVersionHistory().getVersion(copyMergeRelation.getSourceVersionId());
                }
    
            }
            // With no usable predecessor the version is compared with itself, so the comparison
            // always has a right side.
            if (originalVersion == null) {
                // no pred/branch relation. set orig version to itself.
                originalVersion = version;
            }
            
            if (originalVersion != null) {    
                File localFile;
                // The creator workspace name is passed as the workspace path when looking up the
                // file that represents this version.
                String workspacePath = version.getCreatorWorkspaceName();
                IVfsContext context = version.getVersionedFileSystemManager().getCurrentContext();
                
                // we will diff against the workspace local file if it exists.
                try {
                    // Only an open version is looked up in the workspace; a closed version is
                    // always shown from a temporary copy.
                    if (version.isOpen()) {
                        IVfsFile vfsFile = version.getRepresentingFile(workspacePath, context);
                        // in case a version is checked out of the current workspace, the leftside of the 
                        // diff should be the workspace local file. 
                        if ( vfsFile != null && vfsFile.getLocalFile().exists() ) {
                            workspaceFileFound = true;
                            localFile = new File( vfsFile.getLocalFile().getAbsolutePath() );                    
                        } else {
                            // The copy's name prefix carries the branch sequence number, for
                            // example "Version_3_" for version 3.
                            localFile = ExternalAction.createTmpFile(version, "Version_"+version.getBranchSequenceNumber()+"_");
                        }
                        
                    } else {
                        localFile = ExternalAction.createTmpFile(version, "Version_"+version.getBranchSequenceNumber()+"_");
                    }
                } catch (VfsException e1) {
                    LogUtil.logCaughtException(LOCATION, e1);
                    localFile = ExternalAction.createTmpFile(version, "Version_"+version.getBranchSequenceNumber()+"_");
                }                        
                // The external-diff preference decides between the external tool and the internal
                // compare editor.
                boolean useExternalTool = myPreferenceManager.isUseExternalDiff();
                
                if(useExternalTool) {
                    final IVfsProgressMonitor monitor = getProgressMonitor();                    
                    final IVfsVersion origVersion = originalVersion;
                    final File locFile = localFile;
                    // The external tool runs on its own thread, with the monitor's onStart and
                    // onFinish around it. The original version's copy is written on that thread
                    // and becomes the left file, with the local or temporary file on the right;
                    // the method returns at once.
                    Thread actionThread = new Thread() {
                        public void run() {
                            monitor.onStart();
                            File leftFile = ExternalAction.createTmpFile(origVersion, "Version_" + origVersion.getBranchSequenceNumber() + "_");                        
                            runExternalDiff(leftFile, locFile, true);
                            monitor.onFinish(null);
                        }
                    };
                    actionThread.start();
                    return;
                } else {
        
                    // The left label is the real file path when the workspace file is used, and
                    // the version's location in the graph otherwise.
                    String leftVersionTitle = workspaceFileFound ? localFile.getAbsolutePath() : version.getLocationInGraph(version.getCreatorWorkspaceName());
                    String rightVersionTitle = originalVersion.getLocationInGraph(originalVersion.getCreatorWorkspaceName());
        
                    // The left side is the local or temporary file and the right side is the
                    // original version; no ancestor is given, so this is a two-way comparison.
                    DiffEditorInput input = new DiffEditorInput(localFile, new IVfsVersion[] {originalVersion}, null, false);
                    input.setTitle("/" + version.getWorkspaceRelativePath());
        
                    input.getCompareConfiguration().setLeftLabel(leftVersionTitle);
                    // Each side is editable only when isVersionOpenByCurrentUser holds for the
                    // version shown on that side.
                    input.getCompareConfiguration().setLeftEditable(isVersionOpenByCurrentUser(version));                
                    input.getCompareConfiguration().setRightLabel(rightVersionTitle);
                    input.getCompareConfiguration().setRightEditable(isVersionOpenByCurrentUser(originalVersion));                        
                    // The "Accept enabled" property is set only when the left side can be edited.
                    if (input.getCompareConfiguration().isLeftEditable()) {
                        input.getCompareConfiguration().setProperty("Accept enabled", Boolean.TRUE);
                    }
                 
                    runInternalDiff(input);                
                }
            }
        }catch (Exception e) {
            showErrorMessage("Problem occurred during diff command: " + e.getMessage());
            LogUtil.logException(LOCATION, e);
        }
        

    }
        
    /**
     * Shows the merge of an integrate collision in an external or internal merge tool, then asks
     * whether the merge version should be accepted. If discardAfterCancel is set and the collision
     * ends unresolved, the merge is undone. The listener, which may be null, hears about changed
     * merge content and about resolution.
     */
    public void resolveIntegrateCollision(final IVfsIntegrateCollision collision, final boolean discardAfterCancel, final ICollisionListener listener) {
        boolean resolved = false;
        
        // at UI thread
        final IVfsVersion[] commonAncestor = new IVfsVersion[1];
        // One-element arrays carry the four versions read inside the busy Runnable back to this
        // method.
        final IVfsVersion[] activeVersion = new IVfsVersion[1];
        final IVfsVersion[] collidingVersion = new IVfsVersion[1];
        final IVfsMergeVersion[] mergeVersion  = new IVfsMergeVersion[1];
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
        public void run() {
            commonAncestor[0] = collision.getCommonAncestor();
            activeVersion[0] = collision.getActiveVersion();
            collidingVersion[0] = collision.getCollidingVersion();
            mergeVersion[0] = collision.getMergeVersion();         
        }});
               
        // With no merge version yet, IntegrateCollisionUtil creates one using the shell; if that
        // throws, the error is shown and logged and nothing more happens.
        if (mergeVersion[0] == null) {
            try {
                mergeVersion[0] = IntegrateCollisionUtil.getMergedVersion(collision, getShell());
            } catch (VfsException e1) {
                showErrorMessage("Creating merge version failed: " + e1.getMessage());
                LogUtil.logCaughtException(LOCATION, e1);
                return;                
            }
        }   
        
        // If there is still no merge version, the method returns without a message and nothing is
        // merged.
        if (mergeVersion[0] == null) {
            return;
        }
        // The merge version's local file is the file both tools write the merged result into.
        final File mergeFile = new File( mergeVersion[0].getLocalFile().getAbsolutePath() );   
        
        boolean useExternalTool = myPreferenceManager.isUseExternalMerge();
        if (useExternalTool) {
            final IVfsProgressMonitor monitor = getProgressMonitor();
            Thread actionThread = new Thread() {
                public void run() {
                    monitor.onStart();
                    boolean resolved= false;
                    // Temporary copies are written on the worker thread; for example, a common
                    // ancestor with sequence number 2 gets the prefix "_ancestor_Version_2_".
                    File ancestorFile = ExternalAction.createTmpFile(commonAncestor[0], "_ancestor_Version_"+ commonAncestor[0].getBranchSequenceNumber() + "_");
                    File activeFile = ExternalAction.createTmpFile(activeVersion[0], "_active_Version_"+activeVersion[0].getBranchSequenceNumber() +"_");
                    File collidingFile = ExternalAction.createTmpFile(collidingVersion[0], "_conflicting_Version_"+collidingVersion[0].getBranchSequenceNumber() +"_");                    
                    int result = runExternalMerge(collision, ancestorFile, activeFile, collidingFile, mergeFile, true);
                    // A non-negative result from runExternalMerge counts as a finished merge and
                    // leads to the accept question; a negative result leaves resolved false.
                    if (result >= 0) {
                        resolved = queryUserAndAcceptCollidingVersion(collision);
                    }
                    // The merge is undone only when the caller asked for it and the user did not
                    // accept, so an accepted merge version is kept.
                    if (discardAfterCancel && !resolved) {
                        // A null display makes BusyIndicator use the current thread's display, or
                        // just run the code without feedback when this thread has none, as on this
                        // worker thread.
                        BusyIndicator.showWhile(null, new Runnable() {
                        public void run() {
                            try {
                               IntegrateCollisionUtil.undoMerge(collision);
                            } catch (VfsException e1) {
                                showErrorMessage ("Reverting merge version failed: " + e1.getMessage());
                                LogUtil.logCaughtException(LOCATION, e1);
                            }
                        }});
                    }
                    // onFinish is called before the listener is told, so progress ends even when
                    // no listener is given.
                    monitor.onFinish(null);
                    if (resolved && listener != null) {
                        listener.collisionResolved(collision);
                    }
                }
            };
            actionThread.start();
            return;
        } else {        
            // The internal three-way editor shows the editable merge file on the left, the
            // read-only colliding version on the right, and the common ancestor.
            DiffEditorInput input = new DiffEditorInput(mergeFile, new IVfsVersion[] {collidingVersion[0]}, commonAncestor[0] , true);                
            input.getCompareConfiguration().setLeftLabel("Merge Version : " + mergeVersion[0].getLocationInGraph(mergeVersion[0].getCreatorWorkspaceName()));
            input.getCompareConfiguration().setLeftEditable(true);                
            input.getCompareConfiguration().setRightLabel("Conflicting Version : " + collision.getCollidingVersionDescription());
            input.getCompareConfiguration().setRightEditable(false);
            input.getCompareConfiguration().setAncestorLabel("Common Ancestor : " + commonAncestor[0].getLocationInGraph(commonAncestor[0].getCreatorWorkspaceName()));
            
            input.setTitle("/"+mergeVersion[0].getWorkspaceRelativePath() 
                  + " - "+ "  ( Integrate conflict between: 'Conflicting "+collision.getCollidingVersionDescription()+
                  "' & 'Active "+collision.getActiveVersionDescription()+"' )");
            
            // The field is cleared here so that a value left from an earlier run cannot affect the
            // test below.
            m_indenticalFiles = false;
            // Cancel with files that are not identical ends without acceptance; OK, or cancel when
            // the files were identical, leads to the accept question.
            if ( ( runInternalMerge(input) == Dialog.CANCEL ) && (!m_indenticalFiles) ) {
                // nothing to accept
                if (discardAfterCancel && !input.isContentChanged()) {
                    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                    public void run() {
                        try {
                           IntegrateCollisionUtil.undoMerge(collision);
                        } catch (VfsException e1) {
                            showErrorMessage ("Reverting merge version failed: " + e1.getMessage());
                            LogUtil.logCaughtException(LOCATION, e1);
                        }
                    }});
                }
                resolved = false;
            } else {
                resolved = queryUserAndAcceptCollidingVersion(collision);
            }
            
            // The changed-content notice is sent whether or not the collision was resolved, and
            // before collisionResolved.
            if (listener != null && input.isContentChanged()) {
                listener.mergeFileChanged(collision);
            }
            
            if (resolved && listener != null) {
                listener.collisionResolved(collision);
            }
        }    
    }
    
    
    /**
     * A file qualifies only when it is checked out for edit or for move. For the Merge name it
     * must also be synced to a former version; any other name, including the default "Diff", needs
     * nothing more.
     */
    private boolean checkEnabled(IVfsFile file) {
        if ( file.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT &&
             file.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_MOVE) {                   
            return false;
        } else {
            String name  = getConfigProperty("ActionName", "Diff");
            if (name.equalsIgnoreCase("Merge")) {
                if ( file.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }        
    }
    
    /**
     * Compares or merges a workspace file, found from either a repository file or an Eclipse file,
     * against repository versions, using the Diff or Merge name to decide which. Note that the
     * external-diff preference chooses the tool for both names here.
     */
    private void diffMergeFile(IStructuredSelection selection) {
        File localFile = null;
        IVfsVersion[] versions = new IVfsVersion[0];
        Object selectedItem = selection.getFirstElement();                     
        boolean useExternalTools = myPreferenceManager.isUseExternalDiff();
        
        boolean doDiff = false;
        boolean doMerge = false;
        // The default "Diff" applies when no name is configured; a name that is neither Diff nor
        // Merge sets both flags false.
        String name  = getConfigProperty("ActionName", "Diff");
        if (name.equalsIgnoreCase("Diff")) {
            doDiff = true;
        } else if (name.equalsIgnoreCase("Merge")) {
            doMerge = true;
        }
        
        IVfsFile vfsFile = null;
        if (selectedItem instanceof IVfsFile) {
            vfsFile = (IVfsFile)selectedItem;
        } else if (selectedItem instanceof IFile) {
            // An Eclipse file is mapped to its folder item through its DAV team provider.
            DAVTeamProvider teamProvider = BluebirdPlugin.getDAVTeamProvider((IFile)selectedItem);
            vfsFile = teamProvider.getFolderItem((IFile)selectedItem).asFile();
        } else {
            // should never get to this point
            return;
        }          
        
        // get version to be diffed/merged against (last BRANCH / PRED_SUCC relation wins)
        IVfsVersion ancestor = null;
        // There is no break, so among several BRANCH or PRED_SUCC predecessors of the synced
        // version the last one wins; ancestor stays null when none is found.
        IVfsVersionRelation[] predRelation = vfsFile.getSyncedVersion().getPredecessorRelationSet();
        for (int i = 0 ; i < predRelation.length ; i++) {           
            if ( (predRelation[i].getRelationType() == VfsVersionRelationType.BRANCH) ||  
                 (predRelation[i].getRelationType() == VfsVersionRelationType.PRED_SUCC)) {
                ancestor = vfsFile.getSyncedVersion().getVersionHistory().getVersion(predRelation[i].getSourceVersionId());
            }
        }        
       
        // external tools are run in a separate thread
        final boolean diff = doDiff;
        // The flags are copied into final locals so the worker thread below can read them.
        final boolean merge = doMerge;
        // All temporary files are written on the calling thread, so a failure is reported and the
        // method returns before any thread starts.
        if(useExternalTools) {                    
            final IVfsProgressMonitor monitor = getProgressMonitor();
            File ancestorFile = null;
            File activeFile = null;
            File collidingFile = null;
            File mergedFile = null;
            try {
                // Without a branch or predecessor relation, the synced version's content is used
                // as the ancestor.
                if (ancestor != null) {
                    ancestorFile = ExternalAction.createTmpFile(ancestor, "ancestor_");
                } else {
                    ancestorFile = ExternalAction.createTmpFile(vfsFile.getSyncedVersion(), "ancestor_");
                }
                // The active side is a copy of the freshly refreshed version, with its sequence
                // number in the name prefix; the Diff and Merge branches produce the same file.
                if (diff) {
                    activeFile = ExternalAction.createTmpFile(vfsFile.refreshAndGetVersion(),"Version_"+vfsFile.refreshAndGetVersion().getBranchSequenceNumber() + "_");
                } else {
                    activeFile = ExternalAction.createTmpFile(vfsFile.refreshAndGetVersion(),"Version_"+vfsFile.refreshAndGetVersion().getBranchSequenceNumber() + "_");
                }
                // The third copy holds the file's own content, named "file2_" for a diff and
                // "conflicting_" for a merge.
                if (diff) {
                    collidingFile = ExternalAction.createTmpFile(vfsFile, "file2_");
                } else {
                    collidingFile = ExternalAction.createTmpFile(vfsFile, "conflicting_");
                }
                // The merge result is written straight into the workspace file.
                mergedFile = new File( vfsFile.getLocalFile().getAbsolutePath() );
            } catch (VfsException e) {
                showErrorMessage("Retreiving version for "+ vfsFile +" failed: " + e.getMessage());
                LogUtil.logCaughtException(LOCATION, e);
                return;
            }                
            final File actFile = activeFile;            
            final IVfsFile vfsFil = vfsFile;
            final File ancFile = ancestorFile;
            final File mergFile = mergedFile;
            final File colFile = collidingFile;
            Thread actionThread = new Thread() {
                public void run() {
                    monitor.onStart();
                    // A diff compares the active copy with the workspace file; a merge has no
                    // collision object and writes into the workspace file. If neither flag is set,
                    // the thread only starts and finishes the monitor.
                    if (diff) {
                        runExternalDiff(actFile, new File(vfsFil.getLocalFile().getAbsolutePath()), true);
                    } else if (merge) {
                        runExternalMerge(null, ancFile, actFile, colFile, mergFile, true);
                    }
                    monitor.onFinish(null);
                }
            };
            actionThread.start();
            return;
        } else {
            
            // operation requires workspace file
            localFile = new File(vfsFile.getLocalFile().getAbsolutePath());
        
            // When the version tree is shown, its selected versions are used; otherwise one
            // version is chosen below.
            if (isVersionTreeVisible()) {
                // version tree is visible, can use the selected Versions
                versions = getVersions(vfsFile);
            } else {
                // diff/merge latest version
                try {
                    // A merge uses the check-in collision's valid source version and a diff uses
                    // the freshly refreshed version; if the lookup throws, versions stays empty
                    // and the error below follows.
                    if (doMerge) {
                        // merging latest version                    
                        versions = new IVfsVersion[] {vfsFile.getCheckinCollision().getValidSourceVersion()};
                    } else {
                        // diffing latest version
                        versions = new IVfsVersion[] {vfsFile.refreshAndGetVersion()};
                    }
                } catch (VfsException x) {
                    showErrorMessage("Retreiving version failed: " + x.getMessage());
                    LogUtil.logCaughtException(LOCATION, x);
                }
            }
        }
        
        
        // The editor is opened only for an existing regular local file and at least one version to
        // compare with.
        if (localFile != null && localFile.exists() && !localFile.isDirectory() && versions.length != 0) {
            
            DiffEditorInput input = new DiffEditorInput(localFile, versions, null, isEditable());
                       
            // The version history and the version in the client workspace are needed only for the
            // left label; if either is missing the comparison is abandoned with a message.
            IVfsVersionHistory versionHistory = vfsFile.refreshAndGetVersionHistory();
            
            if (versionHistory == null) {
                showErrorMessage("Unable to perform comparison - could not retrieve version history");
                return;          
            }            
            
            IVfsWorkspace workspace = vfsFile.getWorkspace();
            
            IVfsVersion versionOnClient = versionHistory.getVersionInClientWorkspace(workspace);
            if (versionOnClient == null) {
                showErrorMessage("Unable to perform comparison - could not retrieve version on client workspace");
                return;          
            }
            
            // The left label locates the client's version by the workspace's absolute remote path.
            input.getCompareConfiguration().setLeftLabel("Workspace (Local) " + versionOnClient.getLocationInGraph(workspace.getAbsoluteRemotePath()));
            
            input.getCompareConfiguration().setLeftEditable(true);
            input.getCompareConfiguration().setRightLabel("Repository (Remote) " + versions[0].getLocationInGraph(versions[0].getCreatorWorkspaceName()));
            input.getCompareConfiguration().setRightEditable(false);            
            // Acceptance is always offered here, because the left workspace file is always
            // editable.
            input.getCompareConfiguration().setProperty("Accept enabled", Boolean.TRUE);        
            // The title names the active version's workspace; if that lookup throws, the exception
            // is logged and the diff runs with no title set.
            try {
                input.setTitle("/" + vfsFile.getWorkspaceRelativePath() 
                     + " - "+ "  ( Changes between: 'local file' & 'active version in Workspace: " + vfsFile.getActiveVersion().getCreatorWorkspaceName() + "' )");
            } catch (VfsException e) {
                // no ActiveFolderItem reference
                LogUtil.logCaughtException(LOCATION, e);
            }
            
            runInternalDiff(input);
            
        } else {
            showErrorMessage("Unable to perform comparison - local file does not exist or remote file version history is empty.");
            return;
        }
    }


    /**
     *  Merges the local file of a check-in collision with the active version, using either
     *  the external merge tool or the internal compare editor, and asks the user whether
     *  the local file should be accepted afterwards.
     *
     *  @param collision the check-in collision to merge
     *  @param listener notified when the collision has been resolved, may be <code>null</code>
     */ 
    public void mergeCheckinCollision(IVfsCheckinCollision collision, final ICollisionListener listener) {
        // Remains false unless the internal editor returns OK and the user accepts.
        boolean resolved = false;
        final IVfsVersion commonAncestor = collision.getCommonAncestor();
        // The collision's valid source version is the active, remote side of the merge.
        final IVfsVersion activeVersion = collision.getValidSourceVersion();
        final IVfsFile collidingVfsFile = collision.getFolderItemForCollidingVersion().asFile();
        // The colliding file is also the merge target, so the merged result replaces the user's
        // local file.
        final IVfsFile mergeVfsFile = collidingVfsFile;
        
        boolean useExternalTool = BluebirdPlugin.getDefault().getPreferenceManager().isUseExternalMerge();
        if (useExternalTool) {
            final IVfsProgressMonitor monitor = getProgressMonitor();            
            Thread actionThread = new Thread() {
                public void run() {
                    boolean resolved= false;
                    monitor.onStart();
                    File ancestorFile = ExternalAction.createTmpFile(commonAncestor, "ancestor_Version_"+ commonAncestor.getBranchSequenceNumber() + "_");
                    File activeFile = ExternalAction.createTmpFile(activeVersion, "active_Version_"+activeVersion.getBranchSequenceNumber() +"_");
                    // The local content is labelled one past the synced version; for example,
                    // synced version 4 gives the prefix "conflicting_Version5_".
                    int collidingBranchSequenceNumber = collidingVfsFile.getSyncedVersion().getBranchSequenceNumber() + 1; 
                    File collidingFile = ExternalAction.createTmpFile(collidingVfsFile, "conflicting_Version"+collidingBranchSequenceNumber+"_");                        
                    File mergeFile = new File( mergeVfsFile.getLocalFile().getAbsolutePath() );
                    // As for integrate collisions, only a non-negative merge result leads to the
                    // accept question.
                    if (runExternalMerge(collision, ancestorFile, activeFile, collidingFile, mergeFile, true) >= 0) {
                        resolved = queryUserAndAcceptCollidingVersion(collision);
                    }
                    monitor.onFinish(null);
                    if (resolved && listener != null) {
                        listener.collisionResolved(collision);
                    }
                }
            };
            actionThread.start();
            return;
        } else {          
            
            // Left is the local file, right is the active version, and the common ancestor
            // completes the three-way view.
            DiffEditorInput input = new DiffEditorInput(new File( mergeVfsFile.getLocalFile().getAbsolutePath() ) , new IVfsVersion[] {activeVersion}, commonAncestor, true);                
            IVfsVersionHistory versionHistory = mergeVfsFile.refreshAndGetVersionHistory();
            
            if (versionHistory == null) {
                showErrorMessage("Unable to perform merge - could not retrieve version history");
                return;          
            }            
            
            IVfsWorkspace workspace = mergeVfsFile.getWorkspace();            
            IVfsVersion versionOnClient = versionHistory.getVersionInClientWorkspace(workspace);
            
            if (versionOnClient == null) {
                showErrorMessage("Unable to perform merge - could not retrieve version on client workspace");
                return;
            }
            input.getCompareConfiguration().setLeftLabel("Your (local) " + versionOnClient.getLocationInGraph(versionOnClient.getCreatorWorkspaceName()));
            input.getCompareConfiguration().setLeftEditable(true);
            
            input.getCompareConfiguration().setRightLabel("Active (Remote) " + activeVersion.getLocationInGraph(activeVersion.getCreatorWorkspaceName()));
            input.getCompareConfiguration().setRightEditable(false);
            
            input.getCompareConfiguration().setAncestorLabel("Common Ancestor : " + commonAncestor.getLocationInGraph(commonAncestor.getCreatorWorkspaceName()));
            
            input.setTitle("/"+mergeVfsFile.getWorkspaceRelativePath() 
                  + " - "+ "  ( Checking conflict between: 'Version "+activeVersion.getBranchSequenceNumber()+" in Workspace: "+ activeVersion.getCreatorWorkspaceName() +"' )");        
            
            // Unlike the integrate-collision case, only OK leads to the accept question; any other
            // return means no acceptance.
            if (runInternalMerge(input) == Dialog.OK ) {
                resolved = queryUserAndAcceptCollidingVersion(collision);
            }
            
            try {
                // The Eclipse resource at the local path is refreshed so the workspace sees the
                // merged content; a path outside the workspace gives null and is skipped, and a
                // CoreException is only logged.
                IResource res = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(mergeVfsFile.getLocalPath()));
                if (res!=null) {
                    res.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                }
            } catch (CoreException e) {
                LogUtil.logException(LOCATION, e);
            }
            
            if (resolved && listener != null) {
                listener.collisionResolved(collision);
            }            
        }    
    }    
    
    
    /**
     * Asks the user whether to accept the result and returns true only when Yes was chosen. Title
     * and message come from configuration, with defaults that depend on the collision kind. On
     * Yes, a check-in collision accepts the colliding version and any other collision is cast to
     * an integrate collision and marked resolved; failures are shown and logged, and a
     * confirmation follows.
     */
    final boolean queryUserAndAcceptCollidingVersion(final IVfsCollision collision) {
        boolean accepted = false;
        
        String dialogTitle = getConfigProperty(DIALOG_TITLE_ATTRIBUTE, DEFAULT_DIALOG_TITLE );
        String  dialogMessage = null;
        if (collision instanceof IVfsCheckinCollision) {
            dialogMessage = getConfigProperty(DIALOG_MESSAGE_ATTRIBUTE, DEFAULT_DIALOG_MESSAGE_CHECKIN );
        } else {
            dialogMessage = getConfigProperty(DIALOG_MESSAGE_ATTRIBUTE, DEFAULT_DIALOG_MESSAGE_INTEGRATE);
        }
               
        // Yes is button index 0 and is also the default button.
        MessageDialog message = new MessageDialog(getShell(),
                dialogTitle,
                null,
                dialogMessage, 
                MessageDialog.WARNING, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0 );
        
        message.setBlockOnOpen(true);
        
        // syncExec runs the blocking open on the UI thread and waits for it, so callers on worker
        // threads can use this method and the return code is set before it is read.
        Display.getDefault().syncExec(
                new Runnable(){
                    public void run() {
                        message.open();
                    }
                });
        
        int userResponse = message.getReturnCode();
        
        // OK (0) is the index of the "Yes" button
        if (userResponse == MessageDialog.OK) {
            // The collision kind decides which repository call completes the resolution and which
            // confirmation is shown.
            if (collision instanceof IVfsCheckinCollision) {
                // Run with a null display, so busy feedback appears only when the calling thread
                // has a display.
                BusyIndicator.showWhile(null, new Runnable() {
                public void run() {                
                    try {
                        ((IVfsCheckinCollision) collision).acceptCollidingVersion();
                    } catch (VfsException e) {
                        showErrorMessage( ERROR_DIALOG_MESSAGE + e.getMessage());
                        LogUtil.logCaughtException(LOCATION, e);
                    }   
                }});
                
                // The confirmation is shown through syncExec so it appears on the UI thread even
                // when this runs on a worker thread.
                Display.getDefault().syncExec(
                        new Runnable(){
                            public void run() {
                                showMessage("Your (local) version accepted. Conflict resolved successully.", 1);
                            }
                        });                
            } else {                
                BusyIndicator.showWhile(null, new Runnable() {
                public void run() {                
                    // Marking resolved is only a step; the confirmation tells the user the
                    // activity holding the merge version must still be checked in.
                    try {
                        ((IVfsIntegrateCollision) collision).markAsResolved();
                    } catch (VfsException e1) {
                      showErrorMessage( ERROR_DIALOG_MESSAGE + e1.getMessage());
                      LogUtil.logCaughtException(LOCATION, e1);
                    }
                }});
                
                Display.getDefault().syncExec(
                        new Runnable(){
                            public void run() {
                                showMessage("Conflict has been marked as resolved. To resolve it " +
                                        "fully, check-in the activity containing the merge version.", 1);
                            }
                        });                
            }
            accepted = true;
        }
        return accepted;
    }
   
    
    /**
     * Shows the difference between the conflicting and the active version of an integrate
     * collision, both read-only. The conflicting copy is written on the calling thread; in the
     * external case the active copy is written on the worker thread, which then runs the tool
     * between the monitor's onStart and onFinish.
     */
    private void viewConflictDifference(IVfsIntegrateCollision collision) {
        
        boolean useExternalTool = myPreferenceManager.isUseExternalDiff();        
        final IVfsVersion activeVersion = collision.getActiveVersion();
        final IVfsVersion collidingVersion = collision.getCollidingVersion(); 
        // The prefix carries the conflicting version's sequence number, for example
        // "Conflicting_Version_7_" for version 7.
        final File collidingFile = ExternalAction.createTmpFile(collidingVersion, "Conflicting_Version_" + collidingVersion.getBranchSequenceNumber() + "_");
        
        if (useExternalTool) {
            final IVfsProgressMonitor monitor = getProgressMonitor();            
            Thread actionThread = new Thread() {
                public void run() {
                    File activeFile = ExternalAction.createTmpFile(activeVersion, "Active_Version_" + activeVersion.getBranchSequenceNumber() + "_");                    
                    monitor.onStart();
                    runExternalDiff(collidingFile, activeFile, true);
                    monitor.onFinish(null);
                }
            };
            actionThread.start();
            return;
        } else {    
 
            // Labels name each side's role, sequence number and creator workspace so the two
            // versions can be told apart.
            String leftVersionTitle = "( Conflicting ) version " + String.valueOf(collidingVersion.getBranchSequenceNumber()) + "  in Workspace : " + collidingVersion.getCreatorWorkspaceName();
            String rightVersionTitle = "( Active ) version " + String.valueOf(activeVersion.getBranchSequenceNumber()) + " in Workspace : " + activeVersion.getCreatorWorkspaceName();
            
            // The conflicting copy is the left file and the active version the right, with no
            // ancestor, so the view is two-way.
            DiffEditorInput input = new DiffEditorInput(collidingFile, new IVfsVersion[] {activeVersion}, null, false);       
            
            input.setTitle("/" + activeVersion.getWorkspaceRelativePath() 
                    + " - "+ "  ( Changes between: 'Version "+ collidingVersion.getBranchSequenceNumber() + " in Workspace: "+ collidingVersion.getCreatorWorkspaceName()+
                            "' & 'Version "+ activeVersion.getBranchSequenceNumber() +" in Workspace: "+ activeVersion.getCreatorWorkspaceName() + "' )");
            
            input.getCompareConfiguration().setLeftLabel(leftVersionTitle);
                input.getCompareConfiguration().setLeftEditable(false);             
                input.getCompareConfiguration().setRightLabel(rightVersionTitle);
                input.getCompareConfiguration().setRightEditable(false);
                    
                if (input.getCompareConfiguration().isLeftEditable()) {
                    input.getCompareConfiguration().setProperty("Accept enabled", Boolean.TRUE);
                }                                          
                runInternalDiff(input);
            } 
        }

   /**
    * Compares a discarded version with the version that won in its activity. It needs the
    * element's version and exactly one non-null activity, then asks for the discard source in the
    * element's workspace; the source copy becomes the left side and the winning version the right,
    * both read-only.
    */
   private void viewConflictDifference(IVfsActivityElement activityElement) {
       
       
       IVfsVersion targetVersion = activityElement.getAsVersion();
       if (targetVersion == null) {
           showErrorMessage("Could not obtain version object.");
           return;
       }
       IVfsActivity[] activities = activityElement.getActivities();
       // No activities, several activities, or a null entry ends the method without a message.
       if(activities==null || activities.length!=1 || activities[0]==null){
           return;   
       }  
       final IVfsWorkspace workspace = activityElement.getWorkspace();
       IVfsVersion sourceVersion = null;    
       try {
           // Lookup failures are shown and logged, and no comparison is shown.
           sourceVersion = targetVersion.getDiscardSourceVersion(workspace, activities[0]);
       } catch (VfsException x) {
           showErrorMessage(x.getMessage());
           LogUtil.logCaughtException(LOCATION, x);
           return;
       }    
       if (sourceVersion == null) {
           showErrorMessage("Unable to determine the discard source version.");
           return;
       }
       
       // The discarded version's content is copied on the calling thread, so both the external and
       // the internal paths can use it.
       final File collidingFile = ExternalAction.createTmpFile(sourceVersion, "Discard_Source_Version_" + sourceVersion.getBranchSequenceNumber() + "_");
       final IVfsVersion collideTargetVersion = targetVersion;
       
       if (myPreferenceManager.isUseExternalDiff()) {
                final IVfsProgressMonitor monitor = getProgressMonitor();
                Thread actionThread = new Thread() {
                    public void run() {
                        // The winning version's copy is written on the worker thread before the
                        // monitor's onStart.
                        File targetFile = ExternalAction.createTmpFile(collideTargetVersion, "Discard_Target_Version_" + collideTargetVersion.getBranchSequenceNumber() + "_");
                        monitor.onStart();
                        runExternalDiff(collidingFile, targetFile, true);
                        monitor.onFinish(null);
                    }
                };
                actionThread.start();
                return;
       } else {                
           // Labels give each side's role, sequence number and creator workspace.
           String leftVersionTitle = "Discard source (Discarded) version - BSN: " + sourceVersion.getBranchSequenceNumber() + " in Workspace " + sourceVersion.getCreatorWorkspaceName();
           String rightVersionTitle = "Discard target (Winning) version - BSN " + targetVersion.getBranchSequenceNumber() + " in Workspace " + targetVersion.getCreatorWorkspaceName();            
           DiffEditorInput input = new DiffEditorInput(collidingFile, new IVfsVersion[] {targetVersion}, null, false);                       
           input.setTitle("/" + targetVersion.getWorkspaceRelativePath() + " - Differences between Discard Source and Target Version");                
           input.getCompareConfiguration().setLeftLabel(leftVersionTitle);
           input.getCompareConfiguration().setLeftEditable(false);             
           input.getCompareConfiguration().setRightLabel(rightVersionTitle);
           input.getCompareConfiguration().setRightEditable(false);                
           if (input.getCompareConfiguration().isLeftEditable()) {
                input.getCompareConfiguration().setProperty("Accept enabled", Boolean.TRUE);
           }                                          
            runInternalDiff(input);
       }
   }
    
}
