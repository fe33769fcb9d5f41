package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Get the newly created collection instance.
 */
public interface ICreateCollectionResponse extends ICommandResponse
{
  /**
   * @return the configuration newly created
   * @exception VcmFailure on error
   */
  public ICollection getCollection()
    throws VcmFailure;


  /**
   * Gives the newly created collection resource (including background path know-how).
   *
   * @return the newly created collection resource.
   * @exception VcmFailure in case of any occuring error.
   * @see ICollection
   */
  public ICreatedResource getCreatedResource()
    throws VcmFailure;

}
