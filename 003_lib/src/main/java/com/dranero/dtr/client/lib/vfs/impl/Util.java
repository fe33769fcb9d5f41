package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

/**
* <P> Helper class for VFS implementation. </P>
*
*/
public class Util {
  private static final Location LOCATION = Location.getLocation(Util.class);
  
  /**
   * Appends the separator only when it is missing, so the result ends with exactly one copy of it.
   * Path must not be null.
   */
  public static String assureTrailingFileSeparator(String path, String fileSeparator) {
    return (path.endsWith(fileSeparator) ? path :  path + fileSeparator);
  }

  public static String preventTrailingFileSeparator(String path, String fileSeparator) {
    // Removes one trailing character when the path ends with the separator, e.g. "a/b/" with "/"
    // gives "a/b"; a path without it is returned unchanged.
    return (path.endsWith(fileSeparator) ? path.substring(0, path.length() -1) : path );
  }

  public static String assureTrailingSlash(String path) {
    return  PathUtilities.assureTrailingSeparator(path,PathUtilities.REMOTE_FILESERVICE);
  }
  
    
  /**
   * If the given String starts with a "/", this "/" is removed.
   * @param string
   */
  public static String preventLeadingSlash(String string){
	  return (string.startsWith("/") ? string.substring(1) : string);
  }
  
  /**
   * Returns the given Line without a trailing colon
   * @param line
   * @return
   */
  public static String preventTrailingColon(String line){
	  if (line.endsWith(":")){
		  return line.substring(0, line.length()-1);
	  }else {
		  return line;
	  }
  }
  
  /**
   * Create new IResource object (with ProxyFactory) for this RemoteLocator
   *
   * @param  locator 
   *
   * @return IResource object, null if no ProxyResource could be created
   **/
  static IResource createDvResourceProxy(IVfsRemoteLocator locator){
    // Returns null instead of throwing when the proxy factory reports a VcmFailure; the failure is
    // only logged, so callers must check for null.
    IResourceFactory factory = ResourceFactoryManager.getInstance().getProxyFactory();
    try{
      return factory.createResource(locator.getConnectionTemplateId(), locator.getAbsoluteRemotePath(), PathEncodingFlag.DECODED);
    }catch (VcmFailure vcmFailure){
      LogUtil.logException(LOCATION, vcmFailure);
      return null;
    }    
  }
  
  /**
   * Create new IResource object (with ProxyFactory) for this Workspace and a local root folder path (or file)
   *
   * @param  workspace 
   * @param  absoluteLocalPath 
   *
   * @return IResource object, null if no ProxyResource could be created for RemoteLocator
   * @throws VfsException if the path is not mounted or not related to the workspace
   **/
  static IResource createDvResourceProxy(IVfsWorkspace workspace, String absoluteLocalPath) throws VfsException{
    IVfsContext context = workspace.getContext();
    IVfsRemoteLocator locator = context.getRemoteLocator(absoluteLocalPath);
    // A null locator means the local path lies under no mount of this context. The failure is
    // recorded in the action recorder before the exception is thrown.
    if (locator == null){
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, 
        absoluteLocalPath, "Internal error");
      throw new VfsException("Internal error: factory method call with not mounted local file");
    }
    // The locator found for the path must belong to the same connection template as the workspace;
    // otherwise the proxy would address a different remote.
    if (locator.getConnectionTemplateId() != ((VfsWorkspace)workspace).m_dvVcr.getConnectionTemplID()){
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, 
        absoluteLocalPath, "Internal error");
      throw new VfsException("Internal error: factory method call with workspace not related to folder item");
    }
    return createDvResourceProxy(locator);
  }
  
  
  /**
   * Create new IResource object (with ProxyFactory) for this Workspace and local path. If the object actually exists,
   * then the proxy is returned. In the other case a NullDeltaVResource object is returned.
   *
   * @param  workspace 
   * @param  absoluteLocalPath 
   *
   * @return IResource proxy or NullDeltaVResource object
   **/
  static IResource createInitializedDvResource(IVfsWorkspace workspace, String absoluteLocalPath) throws VfsException{
    IResource dvResource = createDvResourceProxy(workspace, absoluteLocalPath); 
    // A resource that does not exist remotely is replaced by the shared NULL_DELTAV_RESOURCE, so
    // callers get an object rather than a proxy for a missing item.
    if (!VersionedFileSystemManager.exists(dvResource)){
      // if this remote folder does not exists at all, then create an NullDeltaVResource
      dvResource = VfsFolderItem.NULL_DELTAV_RESOURCE;
    }
    return dvResource;
  }

  /**
   * Returns the file denoted by the path of a VfsLocalFolderItem (using optional arguments if available).
   * 
   *  @param context
   *    the valid VFS-Context object 
   *  @param parentFolder
   *    the virtual file of the parent, but may be null
   *  @param child
   *    the name of the remote file system equivalent
   *  @param parentConnectionTemplateId
   *    the connection-template-ID of the parent, used if parentFolder is null
   *  @param parentAbsoluteRemotePath
   *    the absolute path of the parent on the remote file system, used if parentFolder is null
   *  @return the local file, or null if the remote path is not mapped to a local path
   */ 
  static IVirtualFile getLocalFile(IVfsContext context, IVirtualFile parentFolder, String child,
  	int parentConnectionTemplateId, String parentAbsoluteRemotePath) {
  	
    // With a parent virtual file, the template id and remote path arguments are ignored.
    if (parentFolder != null) {	// fastest way on how to create the path we are looking for
      return context.getFileService().constructFile(parentFolder, child);
    }
    
    // we have to explicitly create the remote path first as we do not have the parent virtual file
    String remotePath = parentAbsoluteRemotePath;
    // Joins parent and child with exactly one slash: "/a" with "b" gives "/a/b", and "/a/" with
    // "b" also gives "/a/b".
    if (!remotePath.endsWith("/")) {
      remotePath = remotePath +  "/" + child;
    } else {
      remotePath = remotePath + child;
    }

    // now do the "mapping" via the context

    String localPath = context.getAbsoluteLocalPath(parentConnectionTemplateId, remotePath);
    // Null when the context maps the remote path to no local path.
    return (localPath != null) ? context.getFileService().constructFile(localPath) : null;
  }
}
