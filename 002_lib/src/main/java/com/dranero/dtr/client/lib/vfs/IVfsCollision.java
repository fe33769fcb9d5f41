/*
 * Describes a collision by its source, colliding and common-ancestor versions, its category, and
 * its checkin or integrate view.
 */
package com.dranero.dtr.client.lib.vfs;

public interface IVfsCollision {
  
    IVfsVersion getValidSourceVersion();

    IVfsVersion getCollidingVersion();

    IVfsVersion getCommonAncestor();

    VfsCollisionCategory getCollisionCategory();
    
    IVfsCheckinCollision getAsCheckinCollision();
    
    IVfsIntegrateCollision getAsIntegrateCollision();
}
