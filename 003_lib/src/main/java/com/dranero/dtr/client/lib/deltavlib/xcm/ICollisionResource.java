package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Date;

/**
 * Collision resources represent collisions. You can use this interface to
 * browse through the set of collisions, retrieve relevant information about a
 * collision and resolve the collision is applicable.
 */
public interface ICollisionResource extends IResource
{

  /**
   * Returns the version owned by the user in the task retained workspace
   * @return IVersion
   * @exception VcmFailure
   *              if a VCM problem occured
   */
  public IVersion getWorkspaceVersion() throws VcmFailure;

  /**
   * Returns the conflicting version from the integrated activity.
   * @return IVersion or null.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IVersion getCollidingVersion() throws VcmFailure;

  /**
   * Returns the type of the collision.
   *
   * @return collision type.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public CollisionType getCollisionType() throws VcmFailure;

  /**
   * Returns the current state of the collision, OPEN, LOCKED or CLOSED.
   *
   * @return collision state.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public CollisionState getCollisionState() throws VcmFailure;

  /**
   * Gives you an instance of the VCR owner by this collision.
   * @return IVCRObject or null.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IVersionControlledResource getVCR() throws VcmFailure;

  /**
   * Gives you this colliding VCR within a specific workspace.
   *
   * @return IVCRObject.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IVersionControlledResource getInactiveVCR() throws VcmFailure;

  /**
   * Gives you an instance of the VCR Version.
   *
   * @return the IVCRVersion, or null.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IVersion getOriginalVersion() throws VcmFailure;

  /**
   * Gives you an instance of the active VCR Version.
   *
   * @return the IVCRVersion, or null.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IVersion getActiveVersion() throws VcmFailure;

  /**
   * Returns the activity which is just integrated and collides with a given
   * version in a workspace.
   *
   * @return the IActivity or null.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IActivity getIntegratedActivity() throws VcmFailure;

  /**
   * Returns the ISN of the just integrated activity
   *
   * @return the ISN of the integrated activity or null
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public String getISN() throws VcmFailure;

  /**
   * Returns the name of the user who resolved the collision
   *
   * @return the name of the user who resolved the collision
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public String getResolvedBy() throws VcmFailure;

  /**
   * Returns the date of the resolved collision.
   *
   * @return the date the collsion got resolved
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public Date getResolutionDate() throws VcmFailure;

  /**
   * Gives you the activity used to resolve a collision.
   *
   * @return the activity used to resolve the collision or null
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IActivity getResolvingActivity() throws VcmFailure;

  /**
   * Returns the ISN of the activity which was used to resolve a collision.
   *
   * @return the ISN of the resolving activity or null if none present
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public String getResolvingISN() throws VcmFailure;

  /**
   * Gives you an instance of the activity which lock the VCR. In case a
   * Predecessor-Successor collison. The lock entity can differ from the
   * integrated activity.
   *
   * @return the lockiung IActivity.
   * @exception VcmFailure
   *              if a VCM problem occured.
   */
  public IActivity getLockingActivity() throws VcmFailure;

}
