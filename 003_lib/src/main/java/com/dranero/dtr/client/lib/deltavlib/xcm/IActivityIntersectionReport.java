package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * This check can report where the history of an activity meets a given workspace, i.e. when and how a
 * given workspace is affected by an activity.
 * The selectForPropagation verb returns a subset of the given activity set, a subset that contains those activities
 * whose history introduces more versions into the source workspace than they already share with the target workspace.
 * With this verb it is possible to omit those activities from a propagation that do not bring any versions into the
 * target workspace.
 * The selectForIntegration verb returns a subset of the given activity set, a subset that contains those activities
 * whose versions do not exist in the workspace. With this verb it is possible to omit those activities from an
 * integration that can never cause any version to be integrated. Notice, however, that even these activities may involve
 * versions that are present in the workspace with a newer successor so that the selected activities' versions are not
 * integrated into the workspace.
 */
public interface IActivityIntersectionReport
{
  /**
   * Returns only those activities from the given list that actually introduce versions into the target workspace.
   * @param	targetWorkspace	the target workspace for the propagation. must not be null.
   * @param	activities	the activities to consider for propagation. must not be null.
   * @return	the activities that actually introduce versions into the workspace (NOT a deep copy!).
   * @throws	VcmFailure
   */
  public IActivity[] selectForPropagation(IWorkspace targetWorkspace, IActivity[] activities)
                      throws VcmFailure;
  /**
   * Returns only those activities from the given list that bear a chance to introduce versions into the target workspace.
   * This should always be checked before the activities are passed to the MASTER dispatcher or the integrate verb.
   * @param	sourceWorkspace the source workspace of the integration operation. must not be null.
   * @param	targetWorkspace the target workspace for the integration operation. must not be null.
   * @param	activities	the activities to consider for integration. must not be null.
   * @return	the activities that actually introduce versions into the workspace (NOT a deep copy!).
   * @throws	VcmFailure
   */
  public IActivity[] selectForIntegration(IWorkspace sourceWorkspace,  IWorkspace targetWorkspace, IActivity[] activities)
                      throws VcmFailure;

  /**
   * Given a set of versions, this verb computes a set of versions which are predecessors of the given ones and which
   * currently are either not in the target workspace, or introduced to the source workspace by a
   * pending activity (i.e. an activity which was opened but not yet closed).
   * @param	versions the versions whose predecessors should be calculated
   * @param	sourceWorkspace	the source workspace. must not be null.
   * @param	targetWorkspace the target workspace.
   * @return the versions which are predecessors of the given ones and either not present in targetWorkspace yet, or
   * pending.
   * @throws  VcmFailure
   */
  public IVersionSet[] getPendingPredecessors(
    IVersionSet[] versions, IWorkspace sourceWorkspace,  IWorkspace targetWorkspace)
                       throws VcmFailure;

  /**
   * Given a set of versions, this verb computes a set of versions which are predecessors of the given ones and which
   * currently are pending in the workspace. This method is an analogy to the method with the same name but two workspaces.
   * @param	versions the versions whose predecessors should be calculated
   * @param	workspace the workspace. must not be null.
   * @return the versions which are pending predecessors in the given workspace
   * @throws  VcmFailure
   */
  public IVersionSet[] getPendingPredecessors(
          IVersionSet[] versions, IWorkspace workspace
  )
                       throws VcmFailure;

  /**
   * Sets the maximum graph level to look for.
   * If nothing is set there is no restriction to the level found.
   * @param	maxLevel the maximum level
   */
  public void setMaxLevel(int maxLevel);

  /**
   * Returns the maximum graph level that is taken into account when looking for common ancestors
   * @return  the level
   */
  public int getMaxLevel();

}
