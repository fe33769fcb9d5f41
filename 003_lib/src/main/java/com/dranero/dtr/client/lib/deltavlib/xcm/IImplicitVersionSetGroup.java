package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Implicit version set groups can be used to store implicit sets of
 * IVersionSets. The represented IVersionSets are specified by a minimum
 * integration sequence number (ISN) and a maximum ISN. Each ISN given by
 * the user represents the ISN of an Integration, whereby the set of the
 * performed integrations is regarded as an ordered set of Integrations.
 * Using the integrations corresponding to a given ISN-interval, the group's
 * set of versionsets is given implicitly.<br/>
 * Whenever an IVersionSet is added to or removed from this group,
 * <code>ClientChangeEvent</code>-Objects have to be sent to local
 * <code>DMClientChangeEventListener</code>s, which will notify all 
 * <code>VersionSetListeners</code> of that IVersionSet.
 * 
 *
 */
public interface IImplicitVersionSetGroup extends IVersionSetGroup {

  /**
   * Returns the ISN representing the lower border of the ISN-interval using in
   * the implicit description of versionsets. Freshly created implicit groups
   * have a predefined direct-deduction-flag-dependent value. 
   * 
   * @return the minimum ISN this implicit versionsetgroup embraces
   */
  public int getMinISN() throws VcmFailure;
  
  /**
   * Changes the ISN representing the lower border of the ISN-interval using in
   * the implicit description of versionsets. Automatically updates the group.
   * 
   * @param min the minimum ISN to embrace the new versionsets, has to be less
   *            or equal to maxISN and not negative
   * @throws VcmFailure
   */
  public void setMinISN(int min) throws VcmFailure;
  
  /**
   * Returns the ISN representing the upper border of the ISN-interval using in
   * the implicit description of versionsets. Freshly created implicit groups
   * have a predefined direct-deduction-flag-dependent value.
   * 
   * @return the maximum ISN this implicit versionsetgroup embraces
   */
  public int getMaxISN() throws VcmFailure;
  
  /**
   * Changes the ISN representing the upper border of the ISN-interval using in
   * the implicit description of versionsets. Automatically updates the group.
   * 
   * @param max the maximum ISN to embrace the new versionsets, has to be less
   *            or equal to current maxISN
   * @throws VcmFailure
   */
  public void setMaxISN(int max) throws VcmFailure;
}
