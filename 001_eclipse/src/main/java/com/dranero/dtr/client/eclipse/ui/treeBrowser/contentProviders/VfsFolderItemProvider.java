package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.RefreshLogic;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Provides all sub folder items of a given folder
 */

public class VfsFolderItemProvider extends EmptyTreeContentProvider
  implements IExecutableExtension
{

  /**
   * Location to write trace and log information so that an 
   * administrator can analyze this information to locate
   * problems.
   */
  private static final Location LOCATION = Location.getLocation(VfsFolderItemProvider.class);

  /**
   * Attributes defined in plugin.xml files.
   */
  private static final String ATTRIBUTE_ONLY_MOUNTED = "provideOnlyMountedItem";
  private static final String ATTRIBUTE_ONLY_FOLDER = "provideOnlyGenericFolder";

  /**
   * Set with plugin.xml configuration file. Do accept an item only if mounted.
   * Default is false (show all accepted values).
   */
  private boolean onlyMountedItemProvided = false;

  /**
   Set with plugin.xml configuration file. Do accept an item only if a generic folder.
   Default is false (show all accepted values).
   */
  private boolean onlyGenericFolderProvided = false;

  public Object getParent(Object element) {
    
    Object result = null;

    if (element instanceof IVfsFolderItem) {
      IVfsFolderItem item = (IVfsFolderItem) element;
      // Released items report no parent. A failure while reading the parent is logged, and null is
      // returned.
      if (!item.isReleased()) {
        try {
          result = item.getParent();
        } catch (VfsException e) {
          LogUtil.logCaughtException(LOCATION, e);
        }
      }
    }
 
    return result;
  }

  protected boolean isChildrenApplicable(Object element) {
    return element instanceof IVfsGenericFolder;
  }

  /**
   * Returns the sub items of a generic folder, filtered and sorted. The cached items are reloaded
   * when the refresh logic asks for it or when the cache is empty, so an empty folder is refreshed
   * on every call. A VfsException is logged and yields empty children.
   */
  protected Object[] getMyChildren(Object parent) {

    IVfsGenericFolder folder = (IVfsGenericFolder)parent;
    
    try {
      IVfsFolderItem[] items = folder.getFolderItems();
      
      if (RefreshLogic.doRefresh() || items.length == 0) {
        folder.refreshFolderItems();	
        items = folder.getFolderItems();
      }

      // Filtering happens before sorting, so sortItems only sees accepted items.
      items = getFilteredFolderItems(items);
 
      return VfsUtil.sortItems(items);

    } catch (VfsException x) {
      Logbook.getErrorChapter().println(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
      return getEmptyChildren();
    }
  }

  /**
   * Apply filter to given array if defined
   */
  private IVfsFolderItem[] getFilteredFolderItems(IVfsFolderItem[] items) {
    // Null input returns null. With neither flag set, the same array is returned unfiltered.
    if (items == null) {
      return null;
    }
    if (!onlyMountedItemProvided && !onlyGenericFolderProvided) {
      return items;
    }
    List resultItems = new ArrayList();

    for (int i = 0; i < items.length; i++) {
      // filter out non generic folder items
      IVfsFolderItem afterFolderFilterItem = items[i];
      if (onlyGenericFolderProvided) {
        // The item is replaced by its generic-folder view. A null result drops it from the output.
        afterFolderFilterItem = items[i].asGenericFolder();
      }
      // filter out not mounted items
      if (afterFolderFilterItem != null && onlyMountedItemProvided) {
        // Not-mounted items are dropped unless they lie above a mountpoint, so ancestors of
        // mounted paths stay in the tree.
        if (afterFolderFilterItem.getLocationState() == VfsFolderItemLocationState.NOT_MOUNTED) {
          // keep not mounted items that lie above a mountpoint
          IVfsContext.MountpointRelation relation = afterFolderFilterItem.getContext()
              .getMountpointRelation(afterFolderFilterItem.getAbsoluteRemotePath());
          if (relation != IVfsContext.MountpointRelation.ABOVE_MOUNTPOINT) {
            afterFolderFilterItem = null;
          }
        }
      }
      // folder item wants to be part of the result set. 
      if (afterFolderFilterItem != null) {
        resultItems.add(afterFolderFilterItem);
      }
    }
    return (IVfsFolderItem[]) resultItems.toArray(new IVfsFolderItem[resultItems.size()]);
  }

  public void setInitializationData(IConfigurationElement configuration, String propertyName, Object data) throws CoreException {
    // Both flags need the exact string "true"; any other value, or a missing attribute, leaves
    // them false.
    onlyMountedItemProvided = Boolean.TRUE.toString().equals(configuration.getAttribute(ATTRIBUTE_ONLY_MOUNTED));
    onlyGenericFolderProvided = Boolean.TRUE.toString().equals(configuration.getAttribute(ATTRIBUTE_ONLY_FOLDER));
  }
}
