package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IInitializedResourceCallback;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Represents an <code>IActivity</code> DTR-specific resource.
 */
public interface IActivity extends IVersionSet
{
	/**
	 * Gets all <code>IVersion</code>s assigned
	 * to this activity.
	 * @return all <code>IVersion</code>s assigned
	 * to this activity.
	 * @throws VcmFailure generic library exception.
	 */
	public IVersion[] getVersions() throws VcmFailure;

	/**
	 * Gets urls of all <code>IVersion</code>s assigned
	 * to this activity.
	 * @return all <code>IVersion</code> urls assigned
	 * to this activity.
	 * @throws VcmFailure generic library exception.
	 */
	public String[] getVersionsPaths() throws VcmFailure;
	
	/**
	 * Get all assigned version path as they occur in the deltav xml content. No url decoding of path is done.
	 * @return all assigned version path. 
	 * @throws VcmFailure 
	 */
	public String[] getVersionsEncodedPaths() throws VcmFailure;
	/**
	 * Get all assigned version path decoded for canonical representaion
	 * @return all assigned version path decoded for canonical representaion
	 * @throws VcmFailure 
	 */
	public String[] getVersionsDecodedPaths() throws VcmFailure;
	
	
	/**
	 * Gets all <code>ICheckedOutResource</code>s checked out to
	 * this activity.
	 * @return all <code>ICheckedOutResource</code>s checked out to
	 * this activity.
	 * @throws VcmFailure generic library exception.
	 */
	public ICheckedOutResource[] getCheckoutSet() throws VcmFailure;
	
	/**
	 * Gets urls all <code>ICheckedOutResource</code>s checked out to
	 * this activity.
	 * @return all <code>ICheckedOutResource</code>s urls checked out to
	 * this activity.
	 * @throws VcmFailure generic library exception.
	 */
	public String[] getCheckoutSetPaths() throws VcmFailure;
	
	/**
	 * Gets encoded checked out urls as they occur in the deltav xml.no url decoding is done.
	 * @return all <code>ICheckedOutResource</code>s urls checked out to
	 * this activity.
	 * @throws VcmFailure generic library exception.
	 */
	public String[] getCheckoutSetEncodedPaths() throws VcmFailure;
	/**
	 * Get decoded checked out urls for canonical representaion
	 * @throws VcmFailure
	 */
	public String[] getCheckoutSetDecodedPaths() throws VcmFailure;
	
	
	/**
	 * Gets all <code>IActivity</code>s assigned to this
	 * activity.
	 * @return all <code>IActivity</code>s assigned to this
	 * activity.
	 * @throws VcmFailure generic library exception.
	 */
	public IActivity[] getSubactivitySet() throws VcmFailure;
	
	/**
	 * Sets subactivities of this activity.
	 */
	public void setSubactivitySet(IActivity[] subActivities) throws VcmFailure;
	
	/**
	 * Get all current workspaces for this activity.
	 * @return all current workspaces for this activity.
	 * @throws VcmFailure generic library exception.
	 */
	public IWorkspace[] getCurrentWorkspaceSet() throws VcmFailure;

	/**
	 * Get urls of all current workspaces for this activity
	 * @return all current workspaces for this activity
	 * @throws VcmFailure generic library exception
	 */
	public String[] getCurrentWorkspaceSetPaths() throws VcmFailure;
	
	/**
	 * get encoded url of all current workspaces for this activity as they appear in the dtrxml. no decoding of urls is done.
	 * @return all current workspaces for this activity
	 * @throws VcmFailure generic library exception
	 */
	public String[] getCurrentWorkspaceSetEncodedPaths() throws VcmFailure;
	/**
	 * Counterpart of getCurrentWorkspaceSetEncodedPaths, following the same pattern as
	 * getVersionsDecodedPaths and getCheckoutSetDecodedPaths. It returns the URLs of the current
	 * workspaces of this activity decoded for canonical representation, and throws VcmFailure as a
	 * generic library exception.
	 */
	public String[] getCurrentWorkspaceSetDecodedPaths() throws VcmFailure;	
	
	/**
	 * Check in all resources assigned to this activity.
	 * @param changedStatusOfCheckedoutResources defines how the changed activity status of checked out
	 * resources should be handled during check in. Set this to <code>IResource.CHANGED_STATUS_DISCARD_PENDING</code> to
	 * allow discarding pending status changes of the same resources. Use <code>IResource.CHANGED_STATUS_FAIL_IF_PENDING</code> to
	 * trigger a failure instead.
	 * @return The result of checkin
	 * @throws VcmFailure if at least one resource could not be checked in
	 */
	public ICheckinCollision[] checkin(int changedStatusOfCheckedoutResources) throws VcmFailure;
	
	
	/**
	 * Checks whether this activity is closed i.e. it
	 * cannot be modified anymore.
	 * @return <code>true</code> if this activity
	 * is closed
	 * @throws VcmFailure
	 */
	public boolean isClosed() throws VcmFailure;
	
	/**
	 * Gets the content of the activity i.e. fully populated
	 * object to execute activity operations.
	 * @return Content of the activity.
	 * @throws VcmFailure generic library exception
	 */
     public IActivityContent getContent() throws VcmFailure;

     /**
	 * Gets the content of the activity i.e. fully populated
	 * object to execute activity operations.
	 * @param populateState Determines if the state
	 * of the checked-out resources should be loaded.
	 * @return Content of the activity.
	 * @throws VcmFailure generic library exception
	 */
     public IActivityContent getContent(boolean populateState) throws VcmFailure;
	
     /**
      * Creates a new activity composite (and the assigned composite activity)
      * @param def the definition of the new activity composite
      * @return the newly created composite
      * @throws VcmFailure
      */
     public IActivityComposite createComposite(ActivityCompositeDef def) throws VcmFailure;

    /**
     * Create a new sub collection
     * @param name the name of the new collection
     * @return the newly created collection
     * @throws VcmFailure in case of any error
     */
    public ICreatedResource addNewCollection(String name) throws VcmFailure;

    /**
     * Creates a new sub fusion
     * @param name the name of the new fusion
     * @return the newly created fusion
     * @throws VcmFailure in case of any error
     */
    public ICreatedResource addNewFusion(String name) throws VcmFailure;

    /**
     * Create a new file for this collection
     * @param name the name of the new file
     * @param content the file content as stream
     * @param mimeType the mime type for the resource
     * @param length the length of the stream
     * @return the newly created file
     * @throws VcmFailure in case of any error
     */
    public ICreatedResource addNewFile(String name, InputStream content, String mimeType, long length) throws VcmFailure;
    
 	/**
	 * Gets the integration set.
	 * @return The integration set of this activity.
	 * @throws VcmFailure in case of communication error
	 */
	public IIntegration[] getIntegrationSet() throws VcmFailure;    
	
  /**
    * This method uses use DeltaV SEARCH request to implement the MassAdd operation for activities
    * Critical issues: 
    *   every checked in resource that is found via the expansion property will be automatically checked out
    *   for the given activity. Resources in the same activity are silently ignored !!
    *   
    * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
    * specified limitation. 
    * General information: the client locations won't be changed. 
    * It throws a VcmFailure in Exceptional cases only.
	* @param activitiesIterator iterator containing all the activities. IActivity.class
	* @param reportProperty the report property which should come with the search report request
	* @param resourceInitializer callback interface for user initialization
	* @throws VcmFailure 
    */
    public void massAdd(Iterator activitiesIterator, IExpandPropertyReport reportProperty, IInitializedResourceCallback resourceInitializer) throws VcmFailure;
    
    /**
      * This method uses use DeltaV SEARCH request to implement the MassAdd operation for activities
      * Critical issues: 
      *   every checked in resource that is found via the expansion property will be automatically checked out
      *   for the given activity. Resources in the same activity are silently ignored !!
      *   
      * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
      * specified limitation. 
      * General information: the client locations won't be changed. 
      * It throws a VcmFailure in Exceptional cases only.
  	* @param activitiesIterator iterator containing all the activities. IActivity.class
  	* @param reportProperty the report property which should come with the search report request
  	* @param resourceInitializer callback interface for user initialization
  	* @param maxSearchResources maximal number of resources expected as return by the SEARCH method
  	* @throws VcmFailure 
      */
    public void massAdd(Iterator activitiesIterator, IExpandPropertyReport reportProperty, IInitializedResourceCallback resourceInitializer,  int maxSearchResources) throws VcmFailure;
    
   /**
     * This method uses use DeltaV SEARCH request to implement the MassAdd operation for activities
     * Critical issues: 
     *   every checked in resource that is found via the expansion property will be automatically checked out
     *   for the given activity. Resources in the same activity are silently ignored !!
     *   
     * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
     * specified limitation. 
     * General information: the client locations won't be changed. 
     * It throws a VcmFailure in Exceptional cases only.
 	* @param activitiesIterator iterator containing all the activities. IActivity.class
 	* @param resourceInitializer callback interface for user initialization
 	* @param maxSearchResources maximal number of resources expected as return by the SEARCH method
 	* @throws VcmFailure 
     */
   public void massAdd(Iterator activitiesIterator,  IInitializedResourceCallback resourceInitializer, int maxSearchResources ) throws VcmFailure;
   
   
   /**
     * This method uses use DeltaV SEARCH request to implement the MassAdd operation for activities
     * Critical issues: 
     *   every checked in resource that is found via the expansion property will be automatically checked out
     *   for the given activity. Resources in the same activity are silently ignored !!
     *   
     * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
     * specified limitation. 
     * General information: the client locations won't be changed. 
     * It throws a VcmFailure in Exceptional cases only.
 	* @param activitiesIterator iterator containing all the activities. IActivity.class
 	* @param resourceInitializer callback interface for user initialization
 	* @throws VcmFailure 
     */
   public void massAdd(Iterator activitiesIterator, IInitializedResourceCallback resourceInitializer) throws VcmFailure;
   
   /**
    * This method uses use DeltaV SEARCH request to implement the MassAdd operation for activities
    * Critical issues: 
    *   every checked in resource that is found via the expansion property will be automatically checked out
    *   for the given activity. Resources in the same activity are silently ignored !!
    *   
    * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
    * specified limitation. 
    * General information: the client locations won't be changed. 
    * It throws a VcmFailure in Exceptional cases only.
	* @param activitiesIterator iterator containing all the activities. IActivity.class
	* @throws VcmFailure 
   */
    public void massAdd(Iterator activitiesIterator) throws VcmFailure;

    /**
     * This method uses use DeltaV SEARCH request to implement the MassAdd operation for activities
     * Critical issues: 
     *   every checked in resource that is found via the expansion property will be automatically checked out
     *   for the given activity. Resources in the same activity are silently ignored !!
     *   
     * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
     * specified limitation. 
     * General information: the client locations won't be changed. 
     * It throws a VcmFailure in Exceptional cases only.
 	* @param activitiesIterator iterator containing all the activities. IActivity.class
 	* @param siteDepth 
 	* @throws VcmFailure 
     */
   public void massAdd(Iterator activitiesIterator, int siteDepth) throws VcmFailure;

   /**
     * This method uses use DeltaV SEARCH request to implement the MassCheckout operation 
     * Critical issues: 
     *   every checked in resource that is found via the expansion property will be automatically checked out
     *   for the given activity. Resources in the same activity are silently ignored !!
     *   
     * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
     * specified limitation. 
     * General information: the client locations won't be changed. 
     * It throws a VcmFailure in Exceptional cases only.
 	* @param resourceIterator iterator containing all the resources. IResource.class
 	* @param reportProperty the report property which should come with the search report request
 	* @param resourceInitializer callback interface for user initialization
 	* @throws VcmFailure 
     */
   public void massCheckout(Iterator resourceIterator, IExpandPropertyReport reportProperty, IInitializedResourceCallback resourceInitializer) throws VcmFailure;

	/**
	  * This method uses use DeltaV SEARCH request to implement the MassCheckout operation 
	  * Critical issues: 
	  *   every checked in resource that is found via the expansion property will be automatically checked out
	  *   for the given activity. Resources in the same activity are silently ignored !!
	  *   
	  * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
	  * specified limitation. 
	  * General information: the client locations won't be changed. 
	  * It throws a VcmFailure in Exceptional cases only.
		* @param resourceIterator iterator containing all the resources. IResource.class
		* @param reportProperty the report property which should come with the search report request
		* @param resourceInitializer callback interface for user initialization
		* @param maxSearchResources maximal number of resources expected as return by the SEARCH method
		* @throws VcmFailure 
	  */
	public void massCheckout(Iterator resourceIterator, IExpandPropertyReport reportProperty, IInitializedResourceCallback resourceInitializer,
			   int maxSearchResources ) throws VcmFailure;
   
		/**
		  * This method uses use DeltaV SEARCH request to implement the MassCheckout operation 
		  * Critical issues: 
		  *   every checked in resource that is found via the expansion property will be automatically checked out
		  *   for the given activity. Resources in the same activity are silently ignored !!
		  *   
		  * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
		  * specified limitation. 
		  * General information: the client locations won't be changed. 
		  * It throws a VcmFailure in Exceptional cases only.
			* @param resourceIterator iterator containing all the resources. IResource.class
			* @param resourceInitializer callback interface for user initialization
			* @param maxSearchResources maximal number of resources expected as return by the SEARCH method
			* @throws VcmFailure 
		  */
		public void massCheckout(Iterator resourceIterator,  IInitializedResourceCallback resourceInitializer,	int maxSearchResources ) throws VcmFailure;

		   
		/**
		  * This method uses use DeltaV SEARCH request to implement the MassCheckout operation 
		  * Critical issues: 
		  *   every checked in resource that is found via the expansion property will be automatically checked out
		  *   for the given activity. Resources in the same activity are silently ignored !!
		  *   
		  * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
		  * specified limitation. 
		  * General information: the client locations won't be changed. 
		  * It throws a VcmFailure in Exceptional cases only.
			* @param resourceIterator iterator containing all the resources. IResource.class
			* @param resourceInitializer callback interface for user initialization
			* @throws VcmFailure 
		  */
		public void massCheckout(Iterator resourceIterator,  IInitializedResourceCallback resourceInitializer) throws VcmFailure;
		   
		/**
		  * This method uses use DeltaV SEARCH request to implement the MassCheckout operation 
		  * Critical issues: 
		  *   every checked in resource that is found via the expansion property will be automatically checked out
		  *   for the given activity. Resources in the same activity are silently ignored !!
		  *   
		  * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
		  * specified limitation. 
		  * General information: the client locations won't be changed. 
		  * It throws a VcmFailure in Exceptional cases only.
			* @param resourceIterator iterator containing all the resources. IResource.class
			* @throws VcmFailure 
		  */
		public void massCheckout(Iterator resourceIterator) throws VcmFailure;
		   
		   /**
		     * This method uses use DeltaV SEARCH request to implement the MassCheckout operation
		     * Critical issues: 
		     *   every checked in resource that is found via the expansion property will be automatically checked out
		     *   for the given activity. Resources in the same activity are silently ignored !!
		     *   
		     * This operation supports also batching of SEARCH request in cases when number of resources in a collection exceed
		     * specified limitation. 
		     * General information: the client locations won't be changed. 
		     * It throws a VcmFailure in Exceptional cases only.
		 	* @param resourceIterator iterator containing all the resources. IResource.class
		 	* @param siteDepth 
		 	* @throws VcmFailure 
		     */
		   public void massCheckout(Iterator resourceIterator, int siteDepth) throws VcmFailure;

   
}
