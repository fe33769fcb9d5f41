package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

/** Internal utility methods. */
public class Util {
  private static final Location LOCATION = Location.getLocation(Util.class);
  
  /**
  * Makes sure there is a trailing file separator.
  */
  public static String assureTrailingFileSeparator(String string, String separator) {
    // Appends the separator only when it is missing. For example, ("a", "/") gives "a/", and "a/"
    // is returned unchanged.
    if (! string.endsWith(separator)) {
      return string + separator;
    } else {
      return string;
    }
  }
  
  /**
  * Makes sure there is no trailing file separator.
  */
  public static String preventTrailingFileSeparator(String string, String separator) {
    if (string.endsWith(separator)) {
      // Exactly one character is cut off, which removes the separator only when it is a single
      // character.
      return string.substring(0, string.length() - 1);
    } else {
      return string;
    }
  }
  
  public static String assureTrailingSlash(String string) {
    return PathUtilities.assureTrailingSeparator(string, PathUtilities.REMOTE_FILESERVICE);
  }
  
  /** Ensures a leading slash is omitted. */
  public static String preventLeadingSlash(String string) {
    // Only one leading slash goes: "//a" becomes "/a".
    return string.startsWith("/") ? string.substring(1) : string;
  }
  
  /** Ensures a trailing colon is omitted. */
  public static String preventTrailingColon(String string) {
    return string.endsWith(":") ? string.substring(0, string.length() - 1) : string;
  }
  
  // Note: caller must ensure the locator is valid
  static IResource createDvResourceProxy(IVfsRemoteLocator locator) {
    // Returns null when the factory fails; the failure is logged, not thrown.
    IResourceFactory resourceFactory = ResourceFactoryManager.getInstance().getProxyFactory();
    IResource result = null;
    try {
      result = resourceFactory.createResource(locator.getConnectionTemplateId(), locator.getAbsoluteRemotePath(), PathEncodingFlag.DECODED);
    } catch (VcmFailure ex) {
      LogUtil.logException(LOCATION, ex);
    }
    return result;
  }
  
  // throws an exception, if the local path is not mounted or belongs to another workspace
  static IResource createDvResourceProxy(IVfsWorkspace theWorkspace, String absoluteLocalPath) throws VfsException {
    IVfsContext context = theWorkspace.getContext();
    IVfsRemoteLocator locator = context.getRemoteLocator(absoluteLocalPath);
    
    // check: is this a mounted local path?
    if (locator == null) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, "Internal error");
      throw new VfsException("Internal error: factory method call with not mounted local file");
    }
    // check: is the working workspace instance related with this locator?
    if (locator.getConnectionTemplateId() != ((VfsWorkspace) theWorkspace).m_dvVcr.getConnectionTemplID()) {
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, absoluteLocalPath, "Internal error");
      throw new VfsException("Internal error: factory method call with workspace not related to folder item");
    }
    
    return createDvResourceProxy(locator);
  }
  
  static IResource createInitializedDvResource(IVfsWorkspace theWorkspace, String absoluteLocalPath) throws VfsException {
    IResource result = createDvResourceProxy(theWorkspace, absoluteLocalPath);
    // A resource that does not exist is replaced by the shared NULL_DELTAV_RESOURCE.
    if (! VersionedFileSystemManager.exists(result)) {
      result = VfsFolderItem.NULL_DELTAV_RESOURCE;
    }
    return result;
  }
  
  /**
   * With a local parent, the file is built from it and the name. Otherwise the local path is
   * derived from the parent's remote path, and null is returned when that path maps to no local
   * path.
   */
  static IVirtualFile getLocalFile(
        IVfsContext context, 
        IVirtualFile localParent, 
        String name, 
        int connectionTemplId, 
        String absoluteRemotePathOfParent) {
    IVirtualFile localFile = null;
    if (localParent != null) {
      localFile = context.getFileService().constructFile(localParent, name); 
    } else {
      // construct remote path relative from parent
      String remotePath = absoluteRemotePathOfParent;
      // Parent and name are joined with exactly one slash: "/p" or "/p/" plus "x" gives "/p/x".
      if (! remotePath.endsWith("/")) {
        remotePath += "/" + name;
      } else {
        remotePath += name;
      }
      String localPath = context.getAbsoluteLocalPath(connectionTemplId, remotePath);
      if (localPath != null) {
        localFile = context.getFileService().constructFile(localPath);
      }
    }
    return localFile;
  }
}
