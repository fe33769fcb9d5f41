package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Command to create a new configuration.
 */
public interface ICreateCollectionCommand extends ICommand
{
  /**
   * @return the decoded Path of the new collection. If this is a child of a fusion, then this is a buildup using the
   * fusion root path and the fusion config path.
   */
  public String getDecodedCollectionPath();


  /**
   * @return if this is a child of a fusion then this is the fusion path back link(parent link) -- offset to the root
   * container.
   */
  public String getDecodedCollectionRequestPath();

}
