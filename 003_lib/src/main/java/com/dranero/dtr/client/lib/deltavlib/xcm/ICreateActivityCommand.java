package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Commands to create a new activity. Used for instance during the
 * workspace configurator to create new activities.
 */
public interface ICreateActivityCommand extends ICommand
{
  /**
   * @return decoded URL of the activity (may be null)
   */
  public String getDecodedActivityPath();
}
