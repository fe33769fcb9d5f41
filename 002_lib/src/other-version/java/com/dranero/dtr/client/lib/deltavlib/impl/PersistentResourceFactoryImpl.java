/*
 * Creates new resources on the server and returns local objects for them. Each create method
 * encodes the given path, creates the resource on the server (directly with MKACTIVITY or
 * MKWORKSPACE, or through CollectionImpl.mkCollection and FileImpl.setContent), and only then
 * builds the resource object. It seeds that object's property cache with properties a new resource
 * of that kind is known to have, so reading them needs no further PROPFIND. Whatever the server
 * call throws propagates before any object is built. An InvalidPathException while building the
 * object is wrapped in a VcmFailure.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkWorkspaceRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A factory for creating new persistent resources.
 * 
 */
public class PersistentResourceFactoryImpl implements IPersistentResourceFactory
{

  //property fragments added after MKCOL, PUT or MKACTIVITY to avoid additional PROFPIND
  private final static PropertyElement FILE_RESOURCETYPE;
  /**
   * Built once in the static block and reused for every new resource through localSetProperty. The
   * file variant holds an empty DAV:resourcetype, and the collection variant holds one with a
   * DAV:collection child.
   */
  private final static PropertyElement COLLECTION_RESOURCETYPE;

  static
  {
    //add DAV:resourcetype for "PUT" of file creation
    FILE_RESOURCETYPE = new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");
    // A 200 status marks the property as found, the same test PropFindLoader applies to properties
    // returned by the server.
    FILE_RESOURCETYPE.setStatusCode(200);
    //add DAV:resourcetype.DAV:collection for MKCOL or MKWORKSPACE
    COLLECTION_RESOURCETYPE = new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");
    COLLECTION_RESOURCETYPE.setStatusCode(200);
    ((Element) COLLECTION_RESOURCETYPE).addChild(new PropertyElement("collection", "DAV:"));
  }

  public PersistentResourceFactoryImpl()
  {
  }

  private IResourceFactoryManager factoryManager()
  {
    return ResFactoryMgrImpl.getInstance();
  }

  /**
   * Value written into XCM:version-set-state for a new activity.
   */
  private static final String OPEN_VERSION_SET = "open";
  private static final String CLOSED_VERSION_SET = "closed";

  public IActivity createActivity(int conTemplID, String path)
      throws VcmFailure
  {
    String encodedPath = Encoder.encodePath(path);
    MkActivityRequest mkactivity = new MkActivityRequest(encodedPath);
    // The activity object is built only after the server call returns, so a failed MKACTIVITY
    // leaves no local object.
    DeltavCommand.execute(conTemplID, mkactivity);
    // the new created activity resource has yet no member properties!
    try
    {
      ActivityImpl activity = new ActivityImpl(conTemplID, encodedPath);
      //add XCM:version-set-state:open for MKACTIVITY
      PropertyElement isClosedProp = new PropertyElement(
          XCM.VERSION_SET_STATE.qualifiedName, XCM.NAMESPACE_URI);
      ((Element) isClosedProp).setValue(OPEN_VERSION_SET);
      isClosedProp.setStatusCode(HttpURLConnection.HTTP_OK);
      activity.localSetProperty(isClosedProp);
      return activity;
    }
    catch (InvalidPathException ex)
    {
      // encodedPath already came from Encoder.encodePath, so a path rejected here is reported as a
      // client-side error rather than as bad caller input.
      throw new VcmFailure("client internal error", ex);
    }
  }

  public ICollection createCollection(int conTemplID, String path) throws
      VcmFailure
  {
    String encodedPath = Encoder.encodePath(path);
    CollectionImpl.mkCollection(conTemplID, encodedPath);
    // the new created collection resource has yet no member properties!
    try
    {
      CollectionImpl collection = new CollectionImpl(conTemplID, encodedPath);
      collection.localSetProperty(COLLECTION_RESOURCETYPE);
      return collection;
    }
    catch (InvalidPathException ex)
    {
      throw new VcmFailure("client internal error", ex);
    }
  }

  public IFile createFile(int conTemplID, String path,
      InputStream content, String contentType, long contentLength)
      throws VcmFailure
  {
    String encodedPath = Encoder.encodePath(path);
    FileImpl.setContent(conTemplID, encodedPath, content, contentType,
        contentLength);
    // the new created file resource has yet no member properties!
    try
    {
      // The file object is built only after the content has been stored on the server.
      FileImpl file = new FileImpl(conTemplID, encodedPath);
      file.localSetProperty(FILE_RESOURCETYPE);
      return file;
    }
    catch (InvalidPathException ex)
    {
      throw new VcmFailure("client internal error", ex);
    }
  }

  public IWorkspace createWorkspace(int conTemplID, String path)
      throws VcmFailure
  {
    String encodedPath = Encoder.encodePath(path);
    MkWorkspaceRequest mkwrkspc = new MkWorkspaceRequest(encodedPath);
    DeltavCommand.execute(conTemplID, mkwrkspc);
    try
    {
      WorkspaceImpl ws = new WorkspaceImpl(conTemplID, encodedPath);
      // the new created workspace resource has yet no member properties!
      // add DAV:workspace>DAV:href
      PropertyElement hrefProp = new PropertyElement(DAV.WORKSPACE.qualifiedName,"DAV:");
      ((Element) hrefProp).addChild(new PropertyElement(DAV.HREF.qualifiedName, "DAV:"))
          .setValue(ws.getEncodedPath());
      hrefProp.setStatusCode(HttpURLConnection.HTTP_OK);
      ws.localSetProperty(hrefProp);
      //add DAV:resourcetype.DAV:collection for MKCOL or MKWORKSPACE
      ws.localSetProperty(COLLECTION_RESOURCETYPE);
      return ws;
    }
    catch (InvalidPathException ex)
    {
      throw new VcmFailure("client internal error", ex);
    }
  }
}
