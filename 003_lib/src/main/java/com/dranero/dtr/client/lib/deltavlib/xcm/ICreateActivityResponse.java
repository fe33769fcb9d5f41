package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * The response to a create activity command.
 */
public interface ICreateActivityResponse extends ICommandResponse
{
  /**
   * Get the activity created by this createActivity command.
   *
   * @return the activity created by this createActivity command.
   * @exception VcmFailure
   *                        in case of any occuring error
   */
  public IActivity getActivity()
    throws VcmFailure;
}
