package com.dranero.dtr.client.eclipse.ui.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.DAVTeamProvider;
import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;
import com.dranero.dtr.client.eclipse.workspaceMonitor.WorkspaceMonitor;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.team.core.Team;

/**
 * Helper class for "enabled" computing and execution of actions for {@link VfsObjectSelectionAction}s.
 * In its current implementation acts as singleton.
 */
public final class SelectionUtil {

  /**
   * Singleton holding the last selection and caches derived from it. Each cache lives until
   * clearCaches runs, normally when a new selection arrives.
   */
  private static final Location LOCATION = Location.getLocation(SelectionUtil.class);

  /**
   * Singleton instance
   */
  private static SelectionUtil m_instance;

  /**
   * The current selection.
   */
  private IStructuredSelection m_currentSelection;

  /**
   * The current selection as set, used to compute if a selection is really different.
   */
  private Set m_setOfCurrentSelection;

  /**
   * The current converted selection.
   */
  private IStructuredSelection m_convertedSelection;

  /**
   * Convertion failed flag.
   */
  private boolean m_convertionFailed;

  /**
   * Buffer for allowed actions.
   */
  private Map m_mapVfsObjectAndAllowedActions = new HashMap();

  /**
   * Buffer for results of selection comparing.
   */
  private Map m_mapSelectionCompareResults = new HashMap();

  /**
   * Buffer for pair project and its excluded resources.
   */
  private Map m_mapProjectAndExcludedResources = new HashMap();

  /**
   * Buffer for flag is_selection_from_same_workspace.
   */
  private Boolean m_isSelectionFromSameWorkspace;

  /**
   * Returns the singleton instance.
   * 
   * @return singleton instance
   */
  public static synchronized SelectionUtil getInstance() {
    // Created lazily on the first call; later calls return the same instance.
    if (m_instance == null) {
      m_instance = new SelectionUtil();
    }
    return m_instance;
  }

  /**
   * Private constructor to avoid creating of new instances.
   */
  private SelectionUtil() {
    // Do Nothing.
  }

  /**
   * Delegate for {@link VfsObjectSelectionAction#selectionChanged(IStructuredSelection)}.
   * 
   * @throws VfsException
   */
  public void checkSelection(IStructuredSelection selection) throws VfsException {
    // A null selection resets state only when something was selected before, so repeated null
    // selections do no work.
    if (selection == null && m_currentSelection != null) {
      resetSelection(selection);
      resetCaches(selection);
    } else if (selection != null && !selection.equals(m_currentSelection)) {
      boolean different = isReallyDifferentSelection(selection);
      resetSelection(selection);
      if (different) {
        resetCaches(selection);
      }
    }
  }

  /**
   * Reset selection and all related buffers.
   */
  private void resetSelection(IStructuredSelection selection) {
    m_currentSelection = selection;
    m_setOfCurrentSelection = null;
  }

  /**
   * Reset all references to all related buffers and set <code>m_convertedSelection</code> depending on passed
   * parameter.
   * 
   * @throws VfsException
   */
  private void resetCaches(IStructuredSelection selection) throws VfsException {
    // The caches and the failure flag are cleared before converting, so both reflect only this
    // selection.
    clearCaches();
    m_convertionFailed = false;
    m_convertedSelection = convertAdaptableObjectSelection(selection);
  }

  /**
   * Reset all references to all related buffers.
   */
  void clearCaches() {
    m_mapSelectionCompareResults.clear();
    m_mapVfsObjectAndAllowedActions.clear();
    m_mapProjectAndExcludedResources.clear();
    m_isSelectionFromSameWorkspace = null;
  }

  /**
   * Returns if provided selection really differs from current selection or not.
   * 
   * @param newSelection
   *          selection which should be compared
   * @return <code>true</code> if selection which should be compared really differs from current selection
   */
  private boolean isReallyDifferentSelection(IStructuredSelection newSelection) {
    // Results are cached per selection object until clearCaches, so an equal selection is compared
    // only once.
    if (!m_mapSelectionCompareResults.containsKey(newSelection)) {
      if (m_currentSelection == null || m_currentSelection.size() != newSelection.size()) {
        m_mapSelectionCompareResults.put(newSelection, Boolean.TRUE);
      } else {
        if (m_setOfCurrentSelection == null) {
          m_setOfCurrentSelection = new HashSet(m_currentSelection.toList());
        }
        Set setOfNewSelection = new HashSet(newSelection.toList());
        m_setOfCurrentSelection.retainAll(setOfNewSelection);
        m_mapSelectionCompareResults.put(newSelection,
          new Boolean(m_setOfCurrentSelection.size() != m_currentSelection.size()));
      }
    }
    return ((Boolean) m_mapSelectionCompareResults.get(newSelection)).booleanValue();
  }

  /**
   * Trying to convert selection for case when selected objects are adaptable to <i>IResource</i> into a
   * selection of <i>IVfsFolderItem</i>s.
   * 
   * @param selection
   *          current selection
   * @throws VfsException
   *           if something went wrong
   */
  private IStructuredSelection convertAdaptableObjectSelection(IStructuredSelection selection)
    throws VfsException {
    if (selection != null) {
      // Only the first element decides whether the selection is converted. Elements whose adapter
      // is not an IResource are skipped without failing.
      if (selection.getFirstElement() instanceof IAdaptable) {
        Set folderItems = new HashSet();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
          Object adapter = ((IAdaptable) iter.next()).getAdapter(IResource.class);
          if (adapter instanceof IResource) {
            IResource resource = (IResource) adapter;

            // Any missing path, provider, manager or folder item sets the failure flag and returns
            // null, dropping items already collected.
            IPath path = resource.getLocation();
            if (path == null) {
              m_convertionFailed = true;
              LOCATION.warningT("No eclipse resource path");
              return null;
            }
            String resourcePath = path.toOSString();

            DAVTeamProvider provider = BluebirdPlugin.getDAVTeamProvider(resource);
            if (provider == null) {
              m_convertionFailed = true;
              LOCATION.warningT("No team provider for resouce \"" + resourcePath + "\"");
              return null;
            }
            IVersionedFileSystemManager manager = provider.getVFSManager();
            if (manager == null) {
              m_convertionFailed = true;
              LOCATION.warningT("No VFS manager" + "for resouce \"" + resourcePath + "\"");
              return null;
            }

            IVfsFolderItem item = manager.getFolderItem(resourcePath);
            if (item != null) {
              folderItems.add(item);
            } else {
              m_convertionFailed = true;
              LOCATION.warningT("No folder item resouce \"" + resourcePath + "\"");
              return null;
            }
          }
        }
        // Collecting into a HashSet merges resources mapping to the same folder item and does not
        // keep selection order.
        return new StructuredSelection(folderItems.toArray());
      }
      // Selections of non-adaptable objects pass through unchanged.
      return selection;
    }
    return null;
  }

  /**
   * Getter of converted selection.
   * 
   * @return converted selection if convertion was successful or <code>null</code> otherwise
   * @see SelectionUtil#convertAdaptableObjectSelection(IStructuredSelection)
   */
  public IStructuredSelection getConvertedSelection() {
    return m_convertedSelection;
  }

  /**
   * Getter for flag is convertion failed.
   * 
   * @return is convertion failed flag
   */
  boolean isConvertionFailed() {
    return m_convertionFailed;
  }

  /**
   * Getter for all allowed actions for provided <code>IVfsFolderItem</code>.
   * 
   * @param folderItem
   *          folder item for which allowed actions should be returned
   * @return actions allowed for folder item or <code>null</code> if folder item is <code>null</code>
   */
  VfsActionOnFolderItem[] getAllowedActions(IVfsFolderItem folderItem) {
    if (folderItem == null) {
      return null;
    }
    // containsKey is used instead of a null check, so a null action list is also cached and not
    // requested again.
    if (!m_mapVfsObjectAndAllowedActions.containsKey(folderItem)) {
      m_mapVfsObjectAndAllowedActions.put(folderItem, folderItem.getActionsForCurrentState());
    }
    return (VfsActionOnFolderItem[]) m_mapVfsObjectAndAllowedActions.get(folderItem);
  }

  /**
   * Getter for all allowed actions for provided <code>IVfsActivity</code>.
   * 
   * @param activity
   *          activity for which allowed actions should be returned
   * @return actions allowed for activity or <code>null</code> if activity is <code>null</code>
   */
  VfsActionOnActivity[] getAllowedActions(IVfsActivity activity) throws VfsException {
    if (activity == null) {
      return null;
    }
    if (!m_mapVfsObjectAndAllowedActions.containsKey(activity)) {
      // store null first, so a failing lookup is not repeated on the next call
      m_mapVfsObjectAndAllowedActions.put(activity, null);
      m_mapVfsObjectAndAllowedActions.put(activity, activity.getActionsForCurrentState());
    }
    return (VfsActionOnActivity[]) m_mapVfsObjectAndAllowedActions.get(activity);
  }

  /**
   * Getter for flag is selection from same workspace.
   * 
   * @param selection
   *          selection which should be checked
   * @return is selection from same wrokspace flag
   */
  boolean comeSelectionsFromSameWorkspace(IStructuredSelection selection) {
    // Computed once per cache lifetime; later calls return the stored flag whatever selection they
    // pass until clearCaches runs.
    if (m_isSelectionFromSameWorkspace == null) {
      m_isSelectionFromSameWorkspace = Boolean.TRUE;
      // Null, empty and single-item selections count as coming from the same workspace. Any item
      // that is not an IVfsActivityRecordedFolderItem makes the result false.
      if (selection != null && selection.size() > 1) {
        IVfsWorkspace firstWS = null;
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
          Object item = iter.next();
          if (!(item instanceof IVfsActivityRecordedFolderItem)) {
            m_isSelectionFromSameWorkspace = Boolean.FALSE;
            break;
          }
          IVfsWorkspace workspace = ((IVfsActivityRecordedFolderItem) item).getWorkspace();
          if (firstWS == null) {
            firstWS = workspace;
          } else if (!firstWS.equals(workspace)) {
            m_isSelectionFromSameWorkspace = Boolean.FALSE;
            break;
          }
        }
      }
    }

    return m_isSelectionFromSameWorkspace.booleanValue();
  }

  /**
   * Checks whether resource are excluded for adding/committing.
   * 
   * @param resource
   *          resouce to be checked
   */
  boolean isIgnoredForAdding(IResource resource) {
    // A null resource is reported as not ignored. A resource without a location, a team-ignored
    // hint or a project counts as ignored.
    if (resource != null) {
      IPath path = resource.getLocation();
      if (path == null) {
        return true;
      }

      if (Team.isIgnoredHint(resource)) {
        return true;
      }

      IProject project = checkExcludedProjectResources(resource);
      if (project == null) {
        return true;
      }

      IResource[] ignoredResources = (IResource[]) m_mapProjectAndExcludedResources.get(project);
      if (ignoredResources != null) {
        for (int i = 0; i < ignoredResources.length; i++) {
          // Only excluded folders are matched; excluded files never make a resource ignored here.
          if (ignoredResources[i].getType() == IResource.FOLDER) {
            IPath ignoredFolderPath = ignoredResources[i].getLocation();
            // An excluded folder without a location makes every resource of that project count as
            // ignored.
            if (ignoredFolderPath == null) {
              return true;
            }
            // The prefix test matches the folder itself and everything below it. For example, an
            // excluded folder at /p/bin covers /p/bin/a/B.class.
            if (ignoredFolderPath.isPrefixOf(path)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Gets all excluded resources of project of current resource and its excluded resources and update buffer. Note:
   * result can be <code>null</code>.
   * 
   * @param resource
   *          resource which should be checked
   * @return project of current resource or <code>null</code> if method can't compute one
   */
  private IProject checkExcludedProjectResources(IResource resource) {
    if (resource != null) {
      IProject project = resource.getProject();
      if (project != null) {
        // Excluded resources are fetched once per project per cache lifetime; a null result is
        // cached too.
        if (!m_mapProjectAndExcludedResources.containsKey(project)) {
          IResource[] resources =
            WorkspaceMonitor.getInstance().getExcludedResources(project, MonitorType.ADD);
          m_mapProjectAndExcludedResources.put(project, resources);
        }
        return project;
      }
    }
    return null;
  }

}
