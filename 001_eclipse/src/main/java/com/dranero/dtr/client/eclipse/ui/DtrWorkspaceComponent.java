/*
 * Wraps one VFS folder item so the command output view's model can hand it out and list its
 * children. getChildren first reads the folder's known items and asks the server only when that
 * list is empty; it turns any VfsException into a logged NO_ITEMS result. equals and hashCode both
 * go by the wrapped item. Every other method forwards to it unchanged, exceptions included, and
 * the wrapper keeps no state besides that one item.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsAmbiguousFolder;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.IVfsFolder;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsRootFolder;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspaceFolder;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.util.Calendar;
import java.util.Map;

/**
 * A folder item of the active client (a workspace, a folder in one, or a folder above them) that
 * lists its children with getChildren(). Every folder item method is passed on to the wrapped item, and the wrapper equals
 * the item it wraps, so it can stand for that item in a selection.
 */
class DtrWorkspaceComponent implements IVfsFolderItem {

  /**
   * Used only by getChildren, to log a VfsException it catches.
   */
  private static final Location LOCATION = Location.getLocation(DtrWorkspaceComponent.class);

  /**
   * Set once in the constructor and never replaced. It must be non-null, because every method
   * dereferences it.
   */
  private final IVfsFolderItem m_item;

  /**
   * Takes the item as given: it is neither checked nor copied.
   */
  DtrWorkspaceComponent(IVfsFolderItem item) {
    m_item = item;
  }

  /**
   * Returns the folder items directly below the wrapped item. As in the repository browser, they
   * are fetched from the server when none are known yet. A file has no children; a failure is
   * written to the error chapter and gives no children either.
   */
  IVfsFolderItem[] getChildren() {
    // A null here means the item offers no folder view, so no children are listed and no server
    // call is made.
    IVfsGenericFolder folder = m_item.asGenericFolder();
    if (folder == null)
      return NO_ITEMS;
    try {
      // An empty cached list triggers refreshFolderItems, so a folder that really is empty goes to
      // the server on every call.
      IVfsFolderItem[] items = folder.getFolderItems();
      if (items.length == 0)
        items = folder.refreshFolderItems();
      return items;
    } catch (VfsException x) {
      // The message goes to the error chapter and the full exception to the trace location; the
      // caller then gets NO_ITEMS as for a file.
      Logbook.getErrorChapter().println(x.getMessage());
      LogUtil.logCaughtException(LOCATION, x);
      return NO_ITEMS;
    }
  }

  /**
   * Another wrapper is unwrapped first, so two wrappers over equal items are equal, and a wrapper
   * also equals the bare item it holds.
   */
  public boolean equals(Object other) {
    if (other instanceof DtrWorkspaceComponent)
      other = ((DtrWorkspaceComponent) other).m_item;
    return m_item.equals(other);
  }

  /**
   * Goes by the same item as equals, so a wrapper and its item give the same hash code, as the
   * equals/hashCode contract requires.
   */
  public int hashCode() {
    return m_item.hashCode();
  }

  public String getUrl() throws VfsException {
    return m_item.getUrl();
  }

  public String getAbsoluteRemotePath() {
    return m_item.getAbsoluteRemotePath();
  }

  public String getName() {
    return m_item.getName();
  }

  public String getDisplayName() throws VfsException {
    return m_item.getDisplayName();
  }

  public String getObjectID() throws VfsException {
    return m_item.getObjectID();
  }

  public String getLocalPath() {
    return m_item.getLocalPath();
  }

  public VfsFolderItemLocationState getLocationState() {
    return m_item.getLocationState();
  }

  public VfsActionOnFolderItem[] getActionsForCurrentState() {
    return m_item.getActionsForCurrentState();
  }

  public IVfsGenericFolder getParent() throws VfsException {
    return m_item.getParent();
  }

  /**
   * The sync calls pass straight through; a VfsException reaches the caller as thrown.
   */
  public void sync() throws VfsException {
    m_item.sync();
  }

  public void syncPreview() throws VfsException {
    m_item.syncPreview();
  }

  public void syncForce() throws VfsException {
    m_item.syncForce();
  }

  public void syncToDate(Calendar syncDate) throws VfsException {
    m_item.syncToDate(syncDate);
  }

  public void removeFromClient() throws VfsException {
    m_item.removeFromClient();
  }

  public void refreshState() {
    m_item.refreshState();
  }

  public VfsFolderItemCategory getCategory() {
    return m_item.getCategory();
  }

  /**
   * The as* views come from the wrapped item, so the object they return is never this wrapper.
   */
  public IVfsRootFolder asRoot() {
    return m_item.asRoot();
  }

  public IVfsWorkspaceFolder asWorkspaceFolder() {
    return m_item.asWorkspaceFolder();
  }

  public IVfsWorkspace asWorkspace() {
    return m_item.asWorkspace();
  }

  public IVfsFile asFile() {
    return m_item.asFile();
  }

  public IVfsActivityRecordedFolderItem asActivityRecordedFolderItem() {
    return m_item.asActivityRecordedFolderItem();
  }

  public IVfsGenericFolder asGenericFolder() {
    return m_item.asGenericFolder();
  }

  public IVfsFolder asFolder() {
    return m_item.asFolder();
  }

  public IVfsAmbiguousFolder asAmbiguousFolder() {
    return m_item.asAmbiguousFolder();
  }

  public IVirtualFile getLocalFile() {
    return m_item.getLocalFile();
  }

  public String getBrowsePath() throws VfsException {
    return m_item.getBrowsePath();
  }

  public IVfsContext getContext() {
    return m_item.getContext();
  }

  public IVersionedFileSystemManager getVersionedFileSystemManager() {
    return m_item.getVersionedFileSystemManager();
  }

  public boolean isReleased() {
    return m_item.isReleased();
  }

  public boolean isModifiable() {
    return m_item.isModifiable();
  }

  public IVfsProperty[] getAllProperties() throws VfsException {
    return m_item.getAllProperties();
  }

  public IVfsProperty getProperty(String property) throws VfsException {
    return m_item.getProperty(property);
  }

  public Map getProperties(String requestedProperties[]) throws VfsException {
    return m_item.getProperties(requestedProperties);
  }

  /**
   * Plain forwarding: unlike getChildren, it neither refreshes an empty list nor catches the
   * VfsException.
   */
  public Object[] getChildrenObjects() throws VfsException {
    return m_item.getChildrenObjects();
  }
}
