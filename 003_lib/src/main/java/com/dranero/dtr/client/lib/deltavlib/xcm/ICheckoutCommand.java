package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Check out one specified configuration entry into an activity.
 * As an option in that activity also an instance of the workspace resource can be created.
 * The activity must be specified in this command together with the source of the checkout.
 */
public interface ICheckoutCommand extends ICommand
{

  /**
   * Adds an activity to use for the checkout.
   * @param   activityPath    the encoded activity path to use for the checkout. It can be null if the create flag is set.
   */
  public void addActivity( String activityPath );


  /**
   * Add a set of activitiy paths of activities used for the checkout. One single activity will be taken into account.
   * @param   activityPath    the encoded activity paths to use for the checkout. It can be null if the create flag is set.
   */
  public void addActivitySet( String[] activityPath );

  /**
   * Adds an activity to use for the checkout.
   * @param   activity    the activity to use for the checkout. It can be null if the create flag is set.
   */
  public void addActivity( IActivity activity );


  /**
   * Adds a set of activities to use for the checkout.
   * @param   activities    the activities to use for the checkout. It can be null if the create flag is set.
   */

  public void addActivitySet( IActivity[] activities );






  /**
   * Sets whether a new activity is to be created for the checked out version.
   *
   * @param create the flag indicating if the system has to create a new activity for this version for the
   *               current user.
   */
  public void setCreateNewActivity( boolean create );



  /**
   * Sets whether forking is allowed for this checkout.
   *
   * @param allow  the flag indicating if forks are allowed.
   */
  public void setAllowForks ( boolean allow );

  /**
   * Sets whether the checkout applies to the version given as version to check out.
   *
   * @param apply the apply-to-version flag.
   */
  public void setApplyToVersion ( boolean apply );

  /**
   * Check out in unreserved mode.
   *
   * @param unreserved the checkout flag.
   */
  public void setCheckoutUnreserved( boolean unreserved );

  /**
   * Check out in exclusive mode. If the version control lock is already acquired by another
   * checkout with another activity, the checkout fails.
   *
   * @param exclusive the checkout flag.
   */
  public void setCheckoutExclusive ( boolean exclusive );

  /**
   * A label for the object to be created by this command
   */
   public void setApplyToLabel( String label );

   /**
    * Here it is possible to submit a specific version of a versionable resource or a baseline
    * to check out from.
    * @param versionPath   the encoded version path. In Xml this is an attribute "link:baseline".
    */
   public void setVersionToCheckout( String versionPath );

   /**
    * Here it is possible to submit a specific version of a versionable resource or a baseline
    * to check out from.
    * @param version the version to check out. It can be a baseline too.
    */
   public void setVersionToCheckout( IVersion version );

  /**
   * Returns the working resource variable of this checkout command.
   *
   * @return the working resource variable of this checkout command, never <code>null</code>.
   */
  public ICommandVariable getWorkingResourceVariable();

  /**
   * Returns the checked out version variable of this checkout command.
   *
   * @return the checked out version variable.
   */

  public ICommandVariable getCheckedOutVersionVariable();

  /**
   * The decoded path of the resource or baseline to check out from.
   * @return  the decoded link of the source element to check out from.
   */
  public String getDecodedResourcePath();

  /**
   * Gives the versionable resource of this checkout command.
   *
   * @return the versionable resource
   * @exception VcmFailure
   *                        in case of any occuring error
   * @see IResource
   */

  public IResource getResource()
    throws VcmFailure;

  /**
   * @return  the encoded activity paths to use, can be null.
   */
  public String[] getActivityPaths();

  /**
   * @return  the activities to use, can be null.
   */
  public IActivity[] getActivities() throws VcmFailure;

  /**
   * @return  the decoded link to the version to checkout from as a String, can be null.
   */
   public String getDecodedPathOfVersionToCheckout();

   /**
    * @return  the version to checkout from, it can be null.
    */
   public IVersion getVersionToCheckout() throws VcmFailure;

  /**
   * Gives the checkout flags specification.
   * @see         ICheckoutFlags
   * @return      a bit mask combined out of the flags specified in ICheckoutFlags.
   */
  public int getCheckoutFlags ();

  /**
   * Gets the label for the object to be created by this command
   */
  public String getLabel();

}
