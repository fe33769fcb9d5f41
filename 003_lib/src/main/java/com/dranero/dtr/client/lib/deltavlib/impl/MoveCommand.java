/*
 * Builds a WebDAV MOVE request from either a pair of decoded paths or a pair of resources.
 * Overwrite is off unless setOverwrite is called. The getters give a resource's decoded path when
 * the command was built from resources, and otherwise the stored paths. getSource and getTarget
 * return null for commands built from paths. The base command sends the request and passes the
 * reply to getCommandResponse, which wraps it in a MoveResponse.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.dav.MoveRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMoveCommand;

//Implementation class for the XCM Command "move". 
public class MoveCommand extends AbstractCommand implements IMoveCommand {
  private String     decodedSourceResourcePath = null;
  private String     decodedTargetResourcePath = null;
  private IResource  source                    = null;
  private IResource  target                    = null;

  /**
   * Constructor: Constructs a Move command, specifying the decoded source and target paths. 
   */
  public MoveCommand(String commandID, String sourceResourcePath, String targetResourcePath) {
    super(commandID);
    // The request field is inherited; it must be assigned before setOverwrite, which casts and
    // uses it.
    request = new MoveRequest(Encoder.encodePath(sourceResourcePath), 
                              Encoder.encodePath(targetResourcePath));
    // The target is not replaced by default; callers must opt in by calling setOverwrite(true).
    setOverwrite(false);
    decodedSourceResourcePath = sourceResourcePath;
    decodedTargetResourcePath = targetResourcePath;
  }

  /**
   * Constructor: Constructs a Move command, specifying the source and target resources. 
   */
  public MoveCommand(String commandID, IResource source, IResource target) {
    super(commandID);
    // Resources already carry encoded paths, so no further encoding is done here.
    request = new MoveRequest(source.getEncodedPath(), target.getEncodedPath());
    setOverwrite(false);
    this.source = source;
    this.target = target;
  }

  public void setOverwrite(boolean overwriteTargetNode) {
    ((MoveRequest)request).setOverwrite(overwriteTargetNode);
  }

  public String getDecodedSourceResourcePath() {
    // A resource, when present, takes precedence over the stored path, and its current decoded
    // path is the one returned.
    if(source!=null) {
      return source.getDecodedPath();
    } else {
      return decodedSourceResourcePath;
    }
  }

  public IResource getSource() throws VcmFailure {
    return source;
  }

  public String getDecodedTargetResourcePath() {
    if(target!=null) {
      return target.getDecodedPath();
    } else {
      return decodedTargetResourcePath;
    }
  }

  public IResource getTarget() throws VcmFailure {
    return target;
  }

  /*
   * (non-Javadoc)
   * @see
   * com.dranero.dtr.client.lib.deltavlib.impl.AbstractCommand#getCommandResponse(com.sap.dtr.client.
   * lib.protocol.IResponse,
   * com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier)
   */
  protected ICommandResponse getCommandResponse(IResponse response,
      IConnectionIdentifier connectionIdentifier) {
    // The response keeps a back reference to this command, which it uses to answer target-path
    // queries.
    return new MoveResponse(this, response, connectionIdentifier);
  }



}
