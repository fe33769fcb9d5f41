package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * The response for a checkout command, consisting of a status and optionally an output.
 */
public interface ICheckoutResponse extends ICommandResponse
{

  /**
   * Gives the workspace resource created by this checkout command.
   *
   * @return optionally the newly created workspace resource in case the workspace resource flag is set.
   * @exception VcmFailure
   *                        in case of any occuring error
   */
  public IWorkingResource getWorkingResource()
    throws VcmFailure;


  /**
   * Gets the source activity of this checkout command.
   * @return the activity of this checkout command.
   * @exception VcmFailure
   *                        in case of any occuring error
   * @see IActivity
   */
  public IActivity getActivity()
    throws VcmFailure;

};
