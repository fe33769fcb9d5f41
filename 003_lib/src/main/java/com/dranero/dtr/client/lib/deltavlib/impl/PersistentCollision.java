/*
 * Represents a collision that has been stored in a workspace. It wraps an integrate collision and
 * adds the workspace, the active version and the collision state. Most getters delegate to the
 * wrapped collision; the three added values are held directly. A static property-name list
 * combines the three persistent-specific names with the integrate collision's defaults. That list
 * is built once at class load and is offered through getDefaultProperties for loading collision
 * resources.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The VCM-representation of a persistent collision.
 */
public class PersistentCollision implements IPersistentCollision {

	/**
	 * Supplies the colliding, original and workspace versions, the VCR and the collision resource.
	 */
	private IIntegrateCollision iCollision;
	private CollisionState      state;
	private IWorkspace	        workspace;
    private IVersion            activeVersion;
    
	/**
	 * Properties only a persistent collision needs; they come first in the combined list.
	 */
	private static final String[] PERSISTENT_EXT_PROP_SET = new String[] { 
		XCM.ACTIVE_VERSION.qualifiedName, 
		XCM.COLLISION_STATE.qualifiedName,
		DAV.WORKSPACE.qualifiedName
	};

	private static String[]       PERSISTENT_COLLISION_PROP_SET;

	static {

			// Copied into an ArrayList because Arrays.asList returns a fixed-size list, which the
			// adds below could not grow.
			ArrayList propList = new ArrayList(Arrays.asList(PERSISTENT_EXT_PROP_SET));

		  IPropertyNameIterator propertyNameIterator = IntegrateCollision.getDefaultProperties();
		  while (propertyNameIterator.hasNext()) {
		  	propList.add(propertyNameIterator.next());
		  }
	    
			// Result: the three names above, followed by every default name of the integrate
			// collision, in iterator order.
			PERSISTENT_COLLISION_PROP_SET = (String[]) propList.toArray(new String[propList.size()]);
	}

	public static IPropertyNameIterator getDefaultProperties() {
		// Each call returns a fresh iterator over the same shared array.
		return new PropertyNameIterator(PERSISTENT_COLLISION_PROP_SET);
	}

  /*
   * Constructor from the collision parts.
   */
	public PersistentCollision(IIntegrateCollision collision, IWorkspace workspace, IVersion activeVersion, CollisionState state) {
    iCollision       = collision;
    this.state       = state;
    this.workspace   = workspace;
    this.activeVersion = activeVersion;
	}
	
  /*
   * Constructor.
   */
  public PersistentCollision(ICollisionResource resource) throws VcmFailure {
     // Reads the workspace, active version and state from the resource and builds the integrate
     // collision from it; any of these reads may throw VcmFailure.
     this (new IntegrateCollision(resource), 
           resource.getWorkspace(), 
           resource.getActiveVersion(), 
           resource.getCollisionState());
	}

/*
 * (non-Javadoc)
 * 
 * @see com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision#getActiveVersion()
 */
public IVersion getActiveVersion() {
	return activeVersion;
}
	
/*-------------------------------------------------------------------------
 * Access to collision data
 *-------------------------------------------------------------------------*/
  public IVersion getCollidingVersion() {
    return iCollision.getCollidingVersion();
  }
  
  public IVersionControlledResource getVCR() {
    return iCollision.getVCR();
  }
  
  public CollisionType getCollisionType() {
    return iCollision.getCollisionType();
  }
    
  public IVersion getOriginalVersion() {
    return iCollision.getOriginalVersion();
  }

  public String getCollisionResourcePath() {
    // Gives the collision resource's decoded path, taken from the wrapped collision.
    return iCollision.getCollisionResource().getDecodedPath();
  }

  public CollisionState getCollisionState() {
    return state;
  }

  public IWorkspace getWorkspace() {
    return workspace;
  }

  public ICollisionResource getCollisionResource() {
    return iCollision.getCollisionResource();
  }
	
  public IVersionControlledResource getInactiveVCR() {
    return iCollision.getInactiveVCR();
  }

  public IVersion getWorkspaceVersion() {
    return iCollision.getWorkspaceVersion();
  }

}
