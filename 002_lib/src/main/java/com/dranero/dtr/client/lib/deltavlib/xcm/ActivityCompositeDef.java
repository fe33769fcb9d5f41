package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Used for activity composite selections to specify which properties of an activity are retrieved.
 * Result contains the complete activity set of an workspace - as well as some further properties of
 * each activity.
 */
public class ActivityCompositeDef {

  public String[] activityProperties;
  public String[] subActivityProperties;
  public String[] currentWorkspaceSetProperties;
  public String[] versionSetProperties;
  public String[] checkedOutSetProperties;
  public String[] activityContentProperties;
  /**
   * Applies to the entries returned by IActivityComposite.getVcrSet.
   */
  public String[] vcrProperties;

}
