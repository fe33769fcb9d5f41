package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;

/**
 * This an interface for a report to process properties on activities in the XCM Object Model.
 */
public interface IActivitySequenceNumReport
{

  /**
   * This method takes a list of activities and retrieves their minToIsn and maxToIsns in the given workspace.
   * This is done for the given activities only! If an activity does not exist in the target workspace, the
   * corresponding IActivityIsnMapping object will not be returned.
   * @param workspace the workspace for which to select the sequence numbers
   * @param activities the activities for which the sequence numbers should be determined. These activities must
   * have been received from a call to IActivityIntersectionReport#selectForPropagation with exactly the same parameters
   * as workspace and activities in this call. Otherwise this function might return erroneous data, in particular
   * on older systems.
   * @return The array of activity isn mapping objects. If this array is null, it means that no maxIsn could be
   * determined for the given activities.
   */
  public IActivityIsnMapping[] selectMappings(
                                              IWorkspace workspace,
                                              IActivity[] activities
                                              )
         throws VcmFailure;



  /**
   * This method takes a list of activities and retrieves their minToIsn and maxToIsns in the given
   * source workspace. This is done for the given activities only! If an activity does not exist in the target workspace,
   * the corresponding IActivityIsnMapping object will not be returned.
   * @param workspace the workspace for which to select the sequence numbers
   * @param activityPaths the activities for which the sequence numbers should be determined.
   * @return The array of activity isn mapping objects. If this array is null, it means that no maxIsn could be
   * determined for the given activities.
   */
  public IActivityIsnMapping[] selectMappings(
                                              IWorkspace workspace,
                                              String[] activityPaths
                                              )
         throws VcmFailure;

  /**
   * This method takes a list of properties together with their respective values and retrieves a list of
   * activities, the minToIsn and maxToIsn, and the property values from the source workspace.
   * The source workspace is supposed to be connected to the given connection. The search is restricted to activities
   * with a sequence number in a given range and with properties values matching the given one. It is possible to
   * specify "null" for the property constraints, i.e. it is allowed to search for activities with any property value.
   * @param workspace the workspace for which to select the sequence numbers
   * @param fromIsn the lower limit for the fromIsn of the selected activities
   * @param toIsn the upper limit for toIsn
   * @param propertyName the name of the property to consider for the search
   * @param propertyValue the value of the property to consider for the search
   * @return the array of activity isn mapping objects. If this array is null, it means that no maxIsn could be
   * determined for the given activities.
   */
  public IActivityIsnMapping[] selectMappings(
                                              IWorkspace workspace,
                                              int fromIsn,
                                              int toIsn,
                                              PropertyNameDef propertyName,
                                              String propertyValue
                                              )
         throws VcmFailure;


}
