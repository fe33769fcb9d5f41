package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * This class represents IntegrateCollision resource within a collision container. It provides
 * methods to acces the VCR that represents the active version and the one that represents the
 * workspace version together with meta information for collision resolving.
 */

public class IntegrateCollision implements IIntegrateCollision {

  /**
   * Properties registered in the property cache when a collision is constructed.
   */
  private static final String[] INTEG_COLLISION_DEF_PROPS = {
    XCM.WORKSPACE_VERSION.qualifiedName, XCM.COLLIDING_VERSION.qualifiedName,
    XCM.VCR.qualifiedName, XCM.COLLISION_TYPE.qualifiedName,
    XCM.INACTIVE_VCR.qualifiedName
  };

  private ICollisionResource collisionResource;

  private IVersion collidingVer, workspaceVer, originalVer;

  private IVersionControlledResource inactiveVCR;

  private IVersionControlledResource activeVCR;

  private CollisionType collisionType;

  /**
   * Method to retrieve the list of properties which are used as fix meta data on the collision
   * resource.
   */
  public static IPropertyNameIterator getDefaultProperties() {
    // Each call returns a new iterator over the same fixed names.
    return new PropertyNameIterator(INTEG_COLLISION_DEF_PROPS);
  }

  public IntegrateCollision(ICollisionResource resource) throws VcmFailure {
    collisionResource = resource;
    IPropertyCacheControl ccr = resource.getPropertyCacheControl();
    // add the default properties in cache state 3 or 4 to the property cache
    for (int i = 0; i < INTEG_COLLISION_DEF_PROPS.length; i++) {
      // Only properties whose cache state is 3 or 4 are added; properties in any other state are
      // left unchanged.
      int state = ccr.getPropertyState(INTEG_COLLISION_DEF_PROPS[i]);
      if (state == 3 || state == 4) {
        ccr.addPropertyToCache(INTEG_COLLISION_DEF_PROPS[i]);
      }
    }

    // The properties are registered before these getters run. Only for NAME_CLASH is the inactive
    // VCR fetched; for every other type getInactiveVCR returns null.
    collidingVer = collisionResource.getCollidingVersion();
    workspaceVer = collisionResource.getWorkspaceVersion();
    activeVCR = collisionResource.getVCR();
    collisionType = collisionResource.getCollisionType();
    // retrieve InactiveVCR only when CollisionType = NAME_CLASH
    if (collisionType == CollisionType.NAME_CLASH) {
      inactiveVCR = collisionResource.getInactiveVCR();
    }
  }

  /**
   * Returns a reference to the version that is currently active in the repository and the target in
   * a merge.
   */
  public IVersion getCollidingVersion() {
    return collidingVer;
  }

  /**
   * Return a reference to a destination identified by it's activity, version controlled resource
   * and version. The returned instance only represents the destination in the shared repository.
   * Explicitly, changes to that destination must not happen in a workspace!
   */
  public IVersionControlledResource getVCR() {
    // Returns the VCR read as the collision's VCR property, stored as the active VCR.
    return activeVCR;
  }

  /**
   * Returns a reference to the version of the resource that is in the current workspace and the
   * source in a merge (Always the last version).
   */
  public IVersion getWorkspaceVersion() {
    return workspaceVer;
  }

  /**
   * returns the type of the collision
   */
  public CollisionType getCollisionType() {
    return collisionType;
  }

  /**
   * Returns the original version of the collision. The original version is never assigned in this
   * class, so the result is always null.
   */
  public IVersion getOriginalVersion() {
    return originalVer;
  }

  public ICollisionResource getCollisionResource() {
    return collisionResource;
  }

  public IVersionControlledResource getInactiveVCR() {
    return inactiveVCR;
  }
}
