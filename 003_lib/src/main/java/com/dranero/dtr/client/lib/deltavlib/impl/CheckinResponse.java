/*
 * Reads the server answer to a checkin command. A 201 status means the checkin worked, and the new
 * version URL is taken from the request. A 207 multistatus means collisions: the new version paths
 * are copied from the request, and the response is kept for later parsing. Versions and collisions
 * are built on first access and cached, and the raw response is dropped once the collisions have
 * been read.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Collision;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CheckinResponse
  extends AbstractCommandResponse
  implements ICheckinResponse {

  /**
   * Serves as the failure text and as the marker that getCollisions compares by content to
   * recognise a collision failure.
   */
  private final String  collisionFailureMessage = "checkin collisions occured";
  private       String  newVersionPath          = null;
  private       LinkedList newVersionPaths      = null;
  private       LinkedList newVersions          = null;
  private       ICheckinCollision[] checkinCollisions = null;
  private       IVersion  newVersion            = null;

  // server response, kept only until the collisions have been read
  protected     IResponse      response         = null;


  public CheckinResponse(
    CheckinCommand command, IResponse response, IConnectionIdentifier connId) {


    super(command, response, connId);
    this.response = response;

    // collisions occured (resource is not checked in)
    if (response.getStatus() == 207) { // MULTISTATUS
      if (response.getEntity() != null)
        failureMessage = collisionFailureMessage;
      else
        failureMessage = null;
      newVersionPaths = new LinkedList();
      // The request is read here, before the command drops its reference to it at the end of the
      // constructor. After that only the copied path lists remain.
      CheckinRequest chkinReq = (CheckinRequest) command.getRequest();
      Iterator newVersPaths=chkinReq.getNewVersions();
      while(newVersPaths.hasNext())
       newVersionPaths.add(newVersPaths.next());
    }

    // checkin ok, remember the new Version-URL to build a version from it later
    if (response.getStatus() == 201) { //CREATED
      // Status codes other than 201 and 207 leave both version sources null, so getNewVersion and
      // getNewVersions return null.
      newVersionPath = ((CheckinRequest)((IInternalCommand)getCommand()).getRequest()).getNewVersion();
    }

    // release reference to heavy request/response objects
    command.removeReferenceToHttpRequestAndResponse();
  }

  public ICheckinCollision[] getCollisions() throws VcmFailure {

    // collisions occured ?
    if ((!successful()) && failureMessage.equals(collisionFailureMessage)) {

      // read collisions one time, afterwards return array, to be created only once
      if ((checkinCollisions == null) && (response != null)) {
        // Parsed on the first call only. The response reference is cleared afterwards, so later
        // calls return the cached array, which stays null when the response had no entity.
        MultiStatusEntity checkInResponse = (MultiStatusEntity) response.getEntity();

        if (checkInResponse != null) {
          checkinCollisions = createCheckinCollisions(connectionIdentifier, checkInResponse);

          // An entity that yields no collisions is reported as unreadable, not returned as an
          // empty result.
          if (checkinCollisions == null)
            throw new VcmFailure("Can't read collisions reported by server");
        }
        response = null;
      }
      return checkinCollisions;
    }
    return null;
  }


  private ICheckinCollision[] createCheckinCollisions(IConnectionIdentifier connId,
                                                      MultiStatusEntity checkinResponse)
      throws VcmFailure {

    // A resource element may list several collisions, and all of them are flattened into one
    // array. Each is paired with its element's path as the colliding checked-out resource.
    // Example: two resources with two and one collisions give an array of three. Returns null when
    // the iterator is null or nothing was found.
    ArrayList collisions = new ArrayList(checkinResponse.countResources());
    Iterator chkResources = checkinResponse.getResources();
    if (chkResources != null) {
      ResourceElement chkRes = null;
      Iterator        resCollisions = null;
      Collision       crntColl = null;

      while (chkResources.hasNext()) {
        chkRes = (ResourceElement) chkResources.next();
        resCollisions = chkRes.getCollisions();
        if (resCollisions != null) {
          crntColl = null;
          while (resCollisions.hasNext()) {
            crntColl = (Collision) resCollisions.next();
            collisions.add(new CheckinCollision(connId, crntColl, chkRes.getPath()));
          }
        }
      }

      if (collisions.size()>0) {
        ICheckinCollision[] collArray = new ICheckinCollision[collisions.size()];
        collisions.toArray(collArray);
        return collArray;
      } else
        return null;
    }
    return null;
  }

  public IVersion getNewVersion() throws VcmFailure {

    // build once per path only
    if ((newVersion == null) && newVersionPath != null) {
      // Built on the first call; later calls return the same VersionImpl.
      newVersion = new VersionImpl(connectionIdentifier, newVersionPath);
    }
    return newVersion;
  }


  public IVersion getNewVersion(int index) throws VcmFailure {

    // build new versions only once
    if (newVersions == null)
      getNewVersions();

    // return new version at provided index
    if (newVersions != null)
      return (IVersion) newVersions.get(index);
    else
      return null;
  }

  public Iterator getNewVersions() throws VcmFailure {

    if (newVersions == null) { // build new versions of checkin command once

      // return null if no versions found
      if (newVersionPaths == null)
        return null;

      // Each path becomes a VersionImpl on the first call only. Clearing newVersionPaths
      // afterwards does not affect later calls, because newVersions is then non-null and this
      // branch is skipped.
      newVersions = new LinkedList();
      Iterator vPaths = newVersionPaths.iterator();
      while (vPaths.hasNext())
        newVersions.add(new VersionImpl(connectionIdentifier, (String) vPaths.next()));

      //  help gc after creating versions
      newVersionPaths = null;
    }

    // return an iterator to the freshly created versions
    return newVersions.iterator();
  }
}
