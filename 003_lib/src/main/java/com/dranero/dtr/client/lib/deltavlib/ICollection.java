package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.search.Constraint;
import com.dranero.dtr.client.lib.deltavlib.search.SearchContext;
import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;

import java.io.InputStream;

/**
 * Represents a collection in DTR.
 *
 * @see IResource
 */
public interface ICollection extends IResource
{
	/**
	 * Gets all members of this collection.
	 * @return Members of this collection.
	 * @throws VcmFailure in case of a communication error.
	 */
	public IResource[] listMembers() throws VcmFailure;
	
	/**
	 * Gets the member names of the resources, e.g file, folder names
	 * @return member names of this collection.
	 * @throws VcmFailure in case of a communication error.
	 */
	public String[] listMemberNames() throws VcmFailure;	

	/**
	 * Returns an Iterator for iterating over all collection members
	 * of this collection recursively.
	 * @return An Iterator for iterating over all collection members
	 * of this collection recursively.
	 * @throws VcmFailure in case of a communication error.
	 */
	public IMemberIterator getAllMembersHiearchy() throws VcmFailure;

	/**
	 * Performs a search on a collection.
	 * @param search The search criterion.
	 * @param recursive If search should be recursively
	 * performed (i.e. also for all sub-collections).
	 * @return All found resources.
	 * @throws VcmFailure in case of a communication error.
	 */
	public IResource[] search(Constraint search, boolean recursive) throws VcmFailure;

	/**
	 * Performs a search on a collection with an extended search context parameter.
	 * @param search The search criterion.
	 * @param ctx The search context, controls the "depth" of the search.
	 * @return All found resources.
	 * @throws VcmFailure in case of a communication error.
	 */
	public IResource[] search(Constraint search, SearchContext ctx) throws VcmFailure;
    
    /**
     * Finds a member of this collection by its name.
     * @param name Name of the member collection
     * @return Member of this collection with the given name.
     * @throws VcmFailure in case of a communication error.
     */
    public IResource find(String name) throws VcmFailure;

	/**
	 * Creates a new member of this collection.
	 * @param member Name of the newly added file
	 * @param content Content of the new file
	 * @param mimeType Mime type of the content.
	 * @param length Length in bytes of the content.
	 * @return The newly created file.
	 * @throws VcmFailure in case of a communication error.
	 */
	public IFile createFile(String member, InputStream content, String mimeType, long length) throws VcmFailure;

	/**
	 * Creates a new sub collection within this collection.
	 * @param name The name of the newly created sub collection.
	 * @return The newly created sub collection.
	 * @throws VcmFailure in case of a communication error.
	 */
	public ICollection createSubCollection(String name) throws VcmFailure;

    /**
     * Creates a new sub fusion within this collection.
     * @param name The name of the newly created fusion.
     * @return The newly created fusion.
     * @throws VcmFailure in case of a communication error.
     */
    public IFusion createFusion(String name) throws VcmFailure;

	/**
	 * Copies this collection to the given path with <code>PropertyBehavior.DAV</code> and <code>overwrite=false</code>
     * All isns will be preserved. File contents will not be copied, just the references(=isns).
     * Therefore this is only a virtual lightweight copy (works recursively).
	 * @param target Path where this resource should
	 * be copied
     * @see #copy(IResource, PropertyBehavior, boolean)
	 * @throws VcmFailure in case of a communication error.
	 */
    public void copy(IResource target) throws VcmFailure;

	/**
	 * Copies this collection to the given path. All isns will be preserved. File contents 
     * will not be copied, just the references (=isns). Therefore this is only a virtual 
     * lightweight copy (works recursively).
	 * @param target Path where this resource should be copied
	 * @param propertyBehavior defines how properties will be handled by copy command see <code>PropertyBehavior</code>.
	 * @param overwrite         true: overwrite the destination
	 *                          false: fails if the destination already exists
	 * @see PropertyBehavior
	 * @throws VcmFailure in case of a communication error.
	 */
    public void copy(IResource target, PropertyBehavior propertyBehavior, boolean overwrite) throws VcmFailure;

	/**
	 * Moves this collection to the given path with <code>PropertyBehavior.DAV</code> and <code>overwrite=false</code>
	 * @param target Path where this resource should
	 * be moved
	 * @see #move(IResource, PropertyBehavior, boolean) 
	 * @throws VcmFailure in case of a communication error.
	 */
    public void move(IResource target) throws VcmFailure;

    /**
     * Move this collection to the given path
     * @param target Path where this resource should be moved
     * @param propertyBehavior defines how properties will be handled by copy command see <code>PropertyBehavior</code>.
     * @param overwrite false: if the destination already exist the move fails
     *                  true: overwrite the detsination
     * @see PropertyBehavior
     * @throws VcmFailure in case of a communication error.
     */
    public void move(IResource target, PropertyBehavior propertyBehavior, boolean overwrite) throws VcmFailure;

	/**
	 * Gets the total size of all files in a collection.
	 * @return The resource size.
	 * @throws VcmFailure in case of a communication error.
	 */
	public long getSize() throws VcmFailure;
	
	/**
	 * Places this collection under baseline control. Calling this
	 * method will lead to the creation of a versionable resource. 
	 * The creation of a baseline is not performed, no active
	 * activity will be created.
	 * @throws VcmFailure in case of a communication error.
	 */
	public void putUnderBaselineControl() throws VcmFailure;
	

	/**
	 * Places this collection under baseline control. Calling this
	 * method will lead to the creation of a versionable resource, a
   * working resource and an active activity. The newly created
   * activity is assigned to the supplied workspace.
	 * @throws VcmFailure in case of a communication error.
	 */
	public void putUnderBaselineControl(IBaseline workspace) throws VcmFailure;

	/**
	 * Checks whether this collection is a workspace
	 * @return <code>boolean</code> whether this collection is a workspace.
	 * @throws VcmFailure in case of a communication error.
	 */
	public boolean isWorkspace() throws VcmFailure;

	/**
	 * Returns an <tt>IWorkspace</tt> representing this collection or <tt>null</tt>
	 * if it's not a workspace
	 * @return <tt>IWorkspace</tt> representing this collection, or <tt>null</tt>.
	 * @throws VcmFailure in case of a communication error.
	 */
	public IWorkspace getAsWorkspace() throws VcmFailure;
	
	
   /**
    * Sets the name server configurations of this collection.
    * This functionality requires a repository supporting the 
    * <code>ERepositoryFunctionality.NAME_SERVER_CONFIG</code>
    * feature.
    * @param configurations An array containing <code>INameServerConfig</code> instances.
    * @throws VcmFailure In case of a communication error or if the name server
    * configuration fails. The reason can be obtained by calling 
    * <code>VcmFailure.getDetails()</code>.
    */
   public void setNameServerConfigurations(INameServerConfig[] configurations) throws VcmFailure;

   /**
    *  Create a name server configuration object for 
    *  this collection.
    *  There is no guarantee that the collection belongs to a name server or landscape
    *  repository. It's the client duties to connect to an 
    *  appropriate collection. This method takes the current connectionTemplate id
    *  constructs the connection from the url. 
    *  The query part is parsed for <tt>INameServerConfig.KEY_PROTOCOL</tt> and <tt>INameServerConfig.KEY_ALIAS</tt>
    *  the values of these keys are used if the respective parameter was set
    *  to <tt>null</tt>.
    *  @param protocol the protocol to be used optional can be <tt>null</tt>. Following values 
    *                  are allowed : <tt>INameServerConfig.PROTOCOL_AUTO, INameServerConfig.PROTOCOL_HTTP and INameServerConfig.PROTOCOL_HTTPS</tt>. 
    *                  If <tt>null</tt> is set the query will be searched for <tt>INameServerConfig.PROTOCOL_KEY</tt>. If not found <tt>INameServerConfig.PROTOCOL_AUTO</tt>
    *                  is taken,
    *  @return a <tt>INameServerConfig</tt> representing the current collection
   */  
   public INameServerConfig createNameServerConfiguration(String landscapeName, String alias, String vhost, String protocol, String port);

	/**
	 * Returns if this collection is an implicit collection required for path resolution.
	 */
	public boolean isRootCollection();

	/**
         * Reverts the whole hierarchy provided the workspace is activity based
	 */
	public void revertHierarchy() throws VcmFailure;

	/**
     	 * Converts the resource of this Collection to a Fusion by converting the resource
     	 * using STORE removing the type collection, adding the type fusion and writing the config.
     	 *
     	 * @return The converted fusion.
     	 */
	public IFusion convertToFusion() throws VcmFailure;
}
