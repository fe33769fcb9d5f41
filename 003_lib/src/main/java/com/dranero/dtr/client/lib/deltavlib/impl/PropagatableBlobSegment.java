/*
 * Holds the path, number and length of one blob segment and moves its contents over HTTP:
 * getContents sends a GET and setContents a PUT, each through a RequestHandler subclass. The GET
 * handler acquires a pooled connection itself and keeps it, so the body stream returned to the
 * caller is paired with the connection it is read from; if the GET fails, getContents releases
 * that connection closed. For the PUT only status 201 counts as success.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.requests.http.GetRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.io.InputStream;

public class PropagatableBlobSegment implements IPropagatableBlobSegment {
    
  private String remotePath;
  private int segmentNumber;
  private int segmentLength;
    
  private class GetRequestHandler extends RequestHandler {
    private IConnection connection;
      
    private IConnection getConnection() {
      return connection;
    }

    public GetRequestHandler(IRequest request, String errorBase) {
      super(request, errorBase);
    }

    /**
     * Acquires the connection from the pool itself and stores it in the field, so the caller can
     * pass it on with the body stream or release it after a failure.
     */
    protected IResponse sendRequest(IConnectionIdentifier connectionIdentifier) throws VcmFailure {

      IResponse response;
      IConnection iConnection;
      try {
        iConnection = connectionIdentifier.getConnectionPool().acquireConnection(
                                                                                 connectionIdentifier.getConnectionTemplateId(),
                                                                                 connectionIdentifier.getConnectionPrincipal());
      }
      catch (Exception ex) {       
	throw new VcmFailure(errorBase, ex);
      }

      // Only the concrete Connection type is accepted; any other IConnection ends in a VcmFailure
      // naming its class.
      if (iConnection instanceof Connection) {
        // Stored before send, so the connection is known to getContents even when send throws.
        connection = (Connection) iConnection;
        try {
          response = connection.send(request);
        }
        catch (Exception ex) {
          throw new VcmFailure(errorBase, ex);
        }
      }
      else {
        throw new VcmFailure(errorBase + ". IConnection is of type " + iConnection.getClass() + " (expected: Connection)");
      }
      return response;
    } // sendRequest
  } // class GetRequestHandler
   
  private class PutRequestHandler extends RequestHandler {
        
    PutRequestHandler(IRequest request, String errorBase) {
      super(request, errorBase);
    }
        
    /**
     * Any other status, including other 2xx codes, fails this check.
     */
    protected boolean isResponseOk(IResponse response) {
      // 201 Created
      return response.getStatus() == 201;
    }
  } // class PutRequestHandler

    
  PropagatableBlobSegment(String remotePath, int segmentNumber, int segmentLength) {
    this.remotePath = remotePath;
    this.segmentNumber = segmentNumber;
    this.segmentLength = segmentLength;
  }
    
  public String getPath() {
    return remotePath;
  }

  public int getSegmentNumber() {
    return segmentNumber;
  }

  public int getSegmentLength() {
    return segmentLength;
  }

  public InputStream getContents(IConnectionIdentifier connectionIdentifier) throws VcmFailure { 

    GetRequest request = new GetRequest(remotePath);
    // Execute Get
    GetRequestHandler getRequestHandler = new GetRequestHandler(
  	request, 
	"Unable to GET propagatable segment contents");
    IResponse response;
    try {
      response = getRequestHandler.execute(connectionIdentifier);
    }
    catch (VcmFailure ex) {
      // A failed send or an error status leaves no stream to take the connection over, so it goes
      // back to the pool here, closed.
      if (getRequestHandler.getConnection() != null) {
        connectionIdentifier.getConnectionPool().releaseConnection(getRequestHandler.getConnection(), true, connectionIdentifier.getConnectionPrincipal());
      }
      throw ex;
    }

    // The connection is not released here: it travels with the response stream, whose body is
    // still read from it.
    return new PropagatableBlobStream(getRequestHandler.getConnection(), response.getStream());

  }

  public void setContents(IConnectionIdentifier connectionIdentifier, InputStream contents, int segmentLength) throws VcmFailure {

    final String exceptionMessage = "Could not upload propagatable segment contents";   
    final String propagatbleBlobSegmentURL = getPath();

    // Init Remote Blob
    StreamEntity entity = new StreamEntity(contents, "application/octet-stream"); //$NON-NLS-1$
    // The content length comes from the parameter, which shadows the field of the same name, so
    // the header may differ from the length this object was built with.
    entity.setContentLength(segmentLength);

    PutRequestHandler putRequestHandler = new PutRequestHandler(
  	new PutRequest(propagatbleBlobSegmentURL, entity), 
  	exceptionMessage);

    putRequestHandler.execute(connectionIdentifier);

  }

}
