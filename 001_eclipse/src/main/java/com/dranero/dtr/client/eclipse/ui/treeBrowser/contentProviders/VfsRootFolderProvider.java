/*
 * Supplies a tree's top level: for a file system manager input, a single element holding its root
 * folder, and an empty array for any other input; getParent maps an unreleased root folder back to
 * its manager.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;

/**
 * Provides the root folder from a given versioned file system.
 */

public class VfsRootFolderProvider extends EmptyTreeContentProvider
{

  public Object getParent(Object element) {

    // Released root folders, and any other element, get no parent.
    if (element instanceof IVfsRootFolder && !((IVfsRootFolder)element).isReleased()) {
      return ((IVfsRootFolder)element).getVersionedFileSystemManager();
    } else {
      return null;
    }
  }

  public Object[] getElements(Object inputElement) {
    Object[] elements;

    if (inputElement instanceof IVersionedFileSystemManager) {
      elements = new Object[1];
      // Vfs manages one root folder only
      elements[0] = ((IVersionedFileSystemManager)inputElement).getRootFolder();
    } else {
      elements = getEmptyChildren();
    }

    return elements;
  }
}
