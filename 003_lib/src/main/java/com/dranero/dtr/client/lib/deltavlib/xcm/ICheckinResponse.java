package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Checkin response containing the new version base instance and resource instance.
 * In case there was a collision or the checkin failed this information can be found in the status flag and message
 * in the command response instance.
 */
public interface ICheckinResponse extends ICommandResponse
{
  /**
   * @return array of Collision instances of possible collisions that occurred.
   */
  public ICheckinCollision[] getCollisions() throws VcmFailure;
}
