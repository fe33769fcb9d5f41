package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Check in a workspace resource into the version base.
 */
public interface ICheckinCommand extends ICommand
{
  /**
   * @return  the decoded link string to the version source to be checked in.
   */
  public String getDecodedPath();


  /**
   * gets the behaviour of the checkin process concerning PRIVATE activities and the workspace resource.
   * @see ECheckinFlags
   * @return flags to be set for checkin, may use symbolic values.
   */
  public int getCheckinFlags();

  /**
   * Gives the source activity of this checkin command.
   *
   * @return the source activity of this checkin command.
   * @exception VcmFailure
   *                        in case of any occuring error
   * @see IActivity
   */
  public IActivity getActivity()
    throws VcmFailure;


  /**
   * Gives the source version of this checkin command.
   *
   * @return the source version of this checkin command.
   * @exception VcmFailure
   *                        in case of any occuring error
   * @see IVersion
   */
  public IVersion getVersion()
    throws VcmFailure;




}
