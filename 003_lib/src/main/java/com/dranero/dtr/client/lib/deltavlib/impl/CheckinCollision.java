/*
 * Holds one checkin collision: the version-controlled resource, its workspace version, the
 * checked-out resource that collided, an optional original version and the collision type. It is
 * built in one of two ways. The first takes resource objects that are already resolved, with type
 * and original version filled in later through package-private setters. The second takes a
 * collision element from a server response and turns every path into a resource proxy through the
 * proxy factory. After construction the getters return the stored references.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Collision;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;

public class CheckinCollision implements ICheckinCollision {

  private IVersionControlledResource activeVCR;
  private IVersion workspaceVer;
  private ICheckedOutResource collidingVersion;
  private IVersion originalVersion;
  private CollisionType type;

  /**
   * A null for any of the three required parts throws NullPointerException. The collision type and
   * original version stay null here until setCollisionType and setOriginalVersion are called.
   */
  public CheckinCollision(IVersionControlledResource vcr, IVersion workVer, ICheckedOutResource colliding) {
    if ((vcr == null) || (workVer == null) || (colliding == null))
      throw new NullPointerException();
    workspaceVer = workVer;
    activeVCR = vcr;
    collidingVersion = colliding;
  }


  public CheckinCollision(IConnectionIdentifier connId, Collision collision, String collidingVersionPath)
      throws VcmFailure {

    if (collision == null)
      throw new NullPointerException();
    // The server element must carry the VCR, the workspace version and the type, so a missing one
    // is reported as a VcmFailure and no partial collision is built. Only the original version may
    // be absent.
    if ((collision.getVCR() == null) || (collision.getCollisionType() == null) || (collision.getWorkspaceVersion() == null))
      throw new VcmFailure("Invalid collision element received from server");
    IResourceFactory resFact = ((ResFactoryMgrImpl)ResFactoryMgrImpl.getInstance()).getProxyFactory();
    // Every path from the server is taken as already encoded, and so is the colliding path, which
    // CheckinResponse takes from the multistatus resource element.
    collidingVersion = resFact.createCheckedOutResource(connId,
                                                        collidingVersionPath,
                                                        PathEncodingFlag.ENCODED);
    activeVCR = resFact.createVCR(connId,
                                  collision.getVCR(),
                                  PathEncodingFlag.ENCODED);
    workspaceVer = resFact.createVersion(connId,
                                         collision.getWorkspaceVersion(),
                                         PathEncodingFlag.ENCODED);
    if (collision.getOriginalVersion() != null)
      setOriginalVersion(resFact.createVersion(connId,
                                               collision.getOriginalVersion(),
                                               PathEncodingFlag.ENCODED));
    setCollisionType(CollisionType.getEnumFromName(collision.getCollisionType()));
  }

  void setOriginalVersion(IVersion origVer) {
    originalVersion = origVer;
  }


  void setCollisionType(CollisionType ct) {
    type = ct;
  }


  public ICheckedOutResource getCollidingVersion() {
    return collidingVersion;
  }

  public IVersionControlledResource getVCR() {
    return activeVCR;
  }

  public IVersion getWorkspaceVersion() {
    return workspaceVer;
  }

  public CollisionType getCollisionType() {
    return type;
  }

  public IVersion getOriginalVersion() {
    return originalVersion;
  }
}
