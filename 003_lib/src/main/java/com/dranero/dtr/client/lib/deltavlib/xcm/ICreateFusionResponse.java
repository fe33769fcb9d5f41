package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * The response on the create resource executed.
 *
 */

public interface ICreateFusionResponse extends ICommandResponse
{

  /**
   * Gets the newly created fusion.
   *
   * @return the newly created fusion.
   * @exception VcmFailure in case of any occuring error.
   * @see IFusion
   */
  public IFusion getFusion()  throws VcmFailure;


  /**
   * Gives the newly created fusion resource.
   *
   * @return the newly created fusion resource.
   * @exception VcmFailure in case of any occuring error.
   * @see ICreatedResource
   */
  public ICreatedResource getCreatedResource()
    throws VcmFailure;

}
