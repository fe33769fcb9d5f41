/*
 * Builds a checkin request for a resource path, an activity or a version, and turns the server's
 * answer into a CheckinResponse. Every constructor ends in the path-and-flags constructor, which
 * encodes the decoded path and maps the flag bits onto the request. The activity and version
 * variants then remember the object they came from. execute marks a checked-in activity as closed,
 * and checkedExecute turns plain failures into exceptions but returns failures that report
 * collisions.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class CheckinCommand
  extends AbstractCommand
  implements ICheckinCommand {

  /**
   * activity and version stay null unless their own constructor is used. checkinFlags defaults to
   * 0, which turns off both request options.
   */
  private String decodedPath       =     null;
  private int     checkinFlags     =        0;
  private IActivity activity       =     null;
  private IVersion version         =     null;


  public CheckinCommand(String commandId, String decodedVcrPath) {
    this(commandId, decodedVcrPath, 0);
  }

  public CheckinCommand(String commandId, String decodedVcrPath, int checkinFlags) {
    super(commandId);
    this.decodedPath    = decodedVcrPath;
    this.checkinFlags   = checkinFlags;
    request = createCheckinRequest(decodedVcrPath, checkinFlags);
  }

  public CheckinCommand(String commandId, IActivity activity) {
    this(commandId, activity, 0);
  }

  public CheckinCommand(String commandId, IActivity activity, int checkinFlags) {
    this(commandId, activity.getDecodedPath(), checkinFlags);
    this.activity       = activity;
  }

  public CheckinCommand(String commandId, IVersion version) {
    this(commandId, version, 0);
  }

  public CheckinCommand(String commandId, IVersion version, int checkinFlags) {
    this(commandId, version.getDecodedPath(), checkinFlags);
    this.version        = version;
  }


  // flag 2: allow forks, flag 1: keep checked out
  private IRequest createCheckinRequest(String decodedVcrPath, int checkinFlags) {
    // Example: flags 3 sets both allow-forks and keep-checked-out, flags 2 only allows forks, and
    // flags 0 leaves both false. Other bits are ignored.
    CheckinRequest req = new CheckinRequest(Encoder.encodePath(decodedVcrPath));
    req.setAllowForks    (((checkinFlags & 2) != 0));
    req.setKeepCheckedOut(((checkinFlags & 1) != 0));
    return req;
  }

  protected ICommandResponse getCommandResponse(IResponse httpResponse, IConnectionIdentifier connId) {
    // Each HTTP response for this command is wrapped in a CheckinResponse, and the cast to
    // ICheckinResponse in checkedExecute depends on that.
    return new CheckinResponse(this, httpResponse, connId);
  }



  public String getDecodedPath() {
    return decodedPath;
  }

  public int getCheckinFlags() {
    return checkinFlags;
  }

  public IActivity getActivity() {
    return activity;
  }

  public IVersion getVersion() {
    return version;
  }


  public ICommandResponse execute(IConnectionIdentifier connId) throws VcmFailure {
    ICommandResponse response=super.execute(connId);
    // if checkin for activity was successful, set activity state to 'closed'
    if(response.successful() && activity!=null)
      ((AbstractResource) activity).setPropertyStringValue(XCM.VERSION_SET_STATE, "closed");
    return response;
  }



  public ICommandResponse checkedExecute(IConnectionIdentifier connId) throws VcmFailure {
    ICheckinResponse chkinResponse = (ICheckinResponse) execute(connId);
    // A failed checkin becomes a VcmFailure only when it carries no collisions. A collision
    // failure is returned so the caller can inspect getCollisions, and the call to getCollisions
    // here already parses and caches them.
    if (!chkinResponse.successful() && (chkinResponse.getCollisions() == null))

      throw new VcmFailure(chkinResponse.getStatusMessage(),
                          chkinResponse.getStatusCode(),
                          chkinResponse.getFailureMessage());
    return chkinResponse;
  }
}
