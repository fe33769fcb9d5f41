package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Command interface to create a new fusion.
 */
public interface ICreateFusionCommand extends ICommand
{
  /**
   *
   * @return the decoded fusion path to use. Never blank or null.
   */
  public String getDecodedFusionPath();


  /**
   *
   * @return if this is a child of a fusion then this is the fusion request path -- offset to the root
   * container. Otherwise null.
   */
  public String getDecodedFusionRequestPath();

}
