package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Command to create a new propagation list. (Receiving the activity list from the source task in response
 * when being sent in the request).
 */
public interface ICreatePropagationListCommand extends ICommand, IPopulatePropagationListActionEntry
{
  /**
   * @return the decoded link string to the propagation list to be created.
   */
  public String getDecodedPropagationListPath();

}
