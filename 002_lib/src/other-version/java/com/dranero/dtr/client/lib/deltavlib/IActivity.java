package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;

import java.io.InputStream;

/**
 * Version, checkout-set and workspace-set paths each come in three forms: plain, encoded and
 * decoded. Pick the form that matches how the path will be reused. Every operation declares
 * VcmFailure, even the path getters, so callers must handle server errors for reads too.
 * setSubactivitySet replaces the whole set, so pass the full list rather than additions. checkin
 * and integrate report problems as returned collision arrays rather than only through exceptions,
 * so check the returned arrays as well. Paths from getCurrentWorkspaceSet* arrive as arrays even
 * though the comments below expect at most one workspace.
 */
public interface IActivity extends IResource {

	/**
	 * @return <code>IVersion[]</code> version resources belonging to this activity
	 */
	public IVersion[] getVersions() throws VcmFailure;

	/**
	 * @return <code>string[]</code> the paths of versions belonging to this activity
	 */
	public String[] getVersionsPaths() throws VcmFailure;

    /**
     * @return <code>string[]</code> the decoded paths of versions belonging to this activity
     */
    public String[] getVersionsDecodedPaths() throws VcmFailure;
    
    /**
     * @return <code>string[]</code> the encoded paths of versions belonging to this activity
     */
    public String[] getVersionsEncodedPaths() throws VcmFailure;
    
	/**
	 * @return <code>ICheckedOutResource[]</code> resources checkedout under this activity
	 */
	public ICheckedOutResource[] getCheckoutSet() throws VcmFailure;

	/**
	 * @return <code>string[]</code> the paths of resources checkedout under this activity
	 * 
	 * TODO: remove this method as for IResource.getPath is replacing it in functionality
	 * In this case you can use getCheckoutSet() and pass for each element 
	 * the corresponding IResource.getPath 
	 */
	public String[] getCheckoutSetPaths() throws VcmFailure;
    
    /**
     * @return <code>string[]</code> the encoded paths of resources checkedout under this activity
     * 
     * TODO: remove this method as for IResource.getEncodedPath is replacing it in functionality
     * In this case you can use getCheckoutSet() and pass for each element 
     * the corresponding IResource.getEncodedPath 
     */
    public String[] getCheckoutSetEncodedPaths() throws VcmFailure;

    /**
     * @return <code>string[]</code> the decoded paths of resources checkedout under this activity
     * 
     * TODO: remove this method as for IResource.getDecodedPath is replacing it in functionality
     * In this case you can use getCheckoutSet() and pass for each element 
     * the corresponding IResource.getDecodedPath 
     */
    public String[] getCheckoutSetDecodedPaths() throws VcmFailure;


	/**
	 * @return <code>IActivity[]</code> the list of subactivities attached to this activity
	 */
	public IActivity[] getSubactivitySet() throws VcmFailure;

	/**
	 * @param activities <code>IActivity[]</code> the list of subactivities to be attached to this activity
	 * This operation replaces all existing subactivities
	 */
	public void setSubactivitySet(IActivity[] activities) throws VcmFailure;

	/**
	 * @return <code>IWorkspace[]</code> the set of current workspaces
	 * DeltaV spec leaves the number of workspaces an activity can be selected at any given time unlimited. 
	 * However no server implementation supports more than one 
	 * 
	 * TODO: replace with a method that returns the current 
	 * activity
	 */
	public IWorkspace[] getCurrentWorkspaceSet() throws VcmFailure;

	/**
	 * @return <code>string[]</code> the list of paths of the current workspaces
	 * DeltaV spec leaves the number of workspaces an activity can be selected at any given time unlimited. 
	 * However no server implementation supports more than one. The current workspace may be also queried using 
	 * the standard getCurrentWorkspaceSet() operation
	 */
	public String[] getCurrentWorkspaceSetPaths() throws VcmFailure;

    /**
     * @return <code>string[]</code> the list of encoded paths of the current workspaces
     * DeltaV spec leaves the number of workspaces an activity can be selected at any given time unlimited. 
     * However no server implementation supports more than one. The current workspace may be also queried using 
     * the standard getCurrentWorkspaceSet() operation
     */
    public String[] getCurrentWorkspaceSetEncodedPaths() throws VcmFailure;

    /**
     * @return <code>string[]</code> the list of decoded paths of the current workspaces
     * DeltaV spec leaves the number of workspaces an activity can be selected at any given time unlimited. 
     * However no server implementation supports more than one. The current workspace may be also queried using 
     * the standard getCurrentWorkspaceSet() operation
     */
    public String[] getCurrentWorkspaceSetDecodedPaths() throws VcmFailure;


	/**
	 * Checks in at once all the checked out resources under this activity
	 * Partial check in is not supported since activity is automatically unselected if it fails to check in all the resources under it
	 */
	public ICheckinCollision[] checkin(int checkinFlags) throws VcmFailure;

	/**
	 * Integrates at once all the workspace resources under a public workspace
	 * 
	 * @param selectionPolicy <code>EIntegrateOption<code>
	 */
	public IIntegrateCollision[] integrate(IWorkspace pubWs, EIntegrateOption selectionPolicy) throws VcmFailure;

	/**
	 * @return <code>boolean</code> true if this activity is closed
	 */
	public boolean isClosed() throws VcmFailure;

	/**
	 * @return <code>IActivityContent</code> an interface providing controlled access to addition and removal of activity content
	 */
	public IActivityContent getContent() throws VcmFailure;

	/**
	 * Creates a composite activity from this activity and a set of other activities
	 * The various resource versions under the individual activities will be copied into the target composite activity
	 * The components of the composite activity will have empty subactivity sets
	 * @param definition <code>ActivityCompositeDef</code>
	 */
	public IActivityComposite createComposite(final ActivityCompositeDef definition) throws VcmFailure;

	/**
	 * Creates a new collection under an activity, the implied URI mapping applies.
	 * 
	 * @param resourceName <code>String</code> name of the collection resource to create 
	 * @return <code>ICreatedResource</code> created resource
	 */
	public ICreatedResource addNewCollection(final String resourceName) throws VcmFailure;

	/**
	 * Creates a new file under an activity, the implied URI mapping applies.
	 * The activity will be automatically checked out. If it is already checked out an
	 * exception willl be thrown.
	 * 
	 * @param resourceName <code>String</code> name of the file resource to create
	 * @param bais <code>InputStream</code> content of the new file
	 * @param contentType <code>String</code> content type of the new file
	 * @param size <code>long</code> length of the content
	 * @return <code>ICreatedResource</code> created resource
	 */
	public ICreatedResource addNewFile(final String resourceName, final InputStream bais, final String contentType,
			final long size) throws VcmFailure;
   
   /**
    * @return <code>IIntegration[]</code> the set of integrations of the activity
    */
   public IIntegration[] getIntegrationSet() throws VcmFailure;
}
