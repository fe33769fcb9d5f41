package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.search.Constraint;
import com.dranero.dtr.client.lib.deltavlib.search.SearchContext;
import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;

import java.io.InputStream;

/**
 * Collection resource. find, createFile and createSubCollection return an existing direct child of
 * that name before creating one, so calling them twice with the same name does not create
 * duplicates. Note that find creates a file, not a collection, when nothing matches. getSize has
 * the same signature as IResource.getSize, but here it sums all members recursively and may issue
 * many requests. copy and move have overloads without behavior and overwrite, which leave those
 * choices to the implementation. createNameServerConfiguration and isRootCollection declare no
 * VcmFailure, unlike the other operations.
 */
public interface ICollection extends IResource {
	
	/**
	 * @return <code>IResource[]</code> list the direct collection members
	 */
	public IResource[] listMembers() throws VcmFailure;

	/**
	 * @return <code>String[]</code> the names of the direct collection members
	 */
	public String[] listMemberNames() throws VcmFailure;

	/**
	 * @return <code>IMemberIterator</code> list all the collection members
	 */
	public IMemberIterator getAllMembersHiearchy() throws VcmFailure;

	/**
	 * @param constraint a set of match constraints to use 
	 *  @param recurse the server may ignore this attribute, for example it may be ignored for child transitive constraints
	 * @return <code>IResource[]</code> list all the collection members matching the match constraints
	 */
	public IResource[] search(Constraint constraint, boolean recurse) throws VcmFailure;

	/**
	 * Performs a search using an advanced search context.
	 * The server may ignore members of the <i>searchContext</i> not supported.
	 * 
	 * @param constraint a set of match constraints to use 
	 * @param searchContext an advanced set of search context parameters
	 * @return <code>IResource[]</code> array of resources which have passed the search
	 */
	public IResource[] search(final Constraint constraint,final SearchContext searchContext) throws VcmFailure;

	/**
	 * Looks in the collection's direct children list for a resource named as indicated in 
	 * the input parameter. If not found creates a file resource of that name.
	 * 
	 * @param targetName <code>String</code> the name of the created file
	 * @return <code>IFile</code> a created and initialized file resource implementing IFile interface
	 */
	public IResource find(String targetName) throws VcmFailure;

	/**
	 * Looks in the collection's direct children list for a resource named as indicated in 
     * the input parameter. If not found creates a file resource of that name.
     * 
     * @param fileName <code>String</code> the name of the created file
     * @return <code>IFile</code> a created and initialized file resource implementing IFile interface
     */
	public IFile createFile(String fileName, InputStream content, String contentType,long contentLength) throws VcmFailure;

	/**
	 * Looks in the collection's direct children list for a resource named as indicated in 
	 * the input parameter. If not found creates a collection resource of that name.
	 * 
	 * @param name <code>String</code> the name of the created collection
	 * @return <code>ICollection</code> created resource implementing ICollection
	 */
	public ICollection createSubCollection(String name) throws VcmFailure;

	/**
	 * Makes a copy of the receiving resource and adds it to the collection named
	 * by the target resource 
	 *
	 * @param target the target resource of the copy operation
	 */
	public void copy(IResource target) throws VcmFailure;

	/** 
	 * Makes a copy of the receiving resource and adds it to the collection named
	 * by the target resource
	 * 
	 * @param target the target resource of the copy operation
	 * @param behavior the server behavior with regard to protected properties
	 * @param overwrite will the operation overwrite an existing resource
	 */
	public void copy(IResource target, PropertyBehavior behavior, boolean overwrite) throws VcmFailure;

	/**
	 * Makes a move of the receiving resource and adds it to the collection named
	 * by the target resource
	 * 
	 * @param target the target resource of the move operation
	 */
	public void move(IResource target) throws VcmFailure;

	/**
	 * Makes a move of the receiving resource and adds it to the collection named
	 * by the target resource 
	 * 
	 * @param target the target resource of the move operation
	 * @param behavior the server behavior with regard to protected properties
	 * @param overwrite will the operation overwrite an existing resource
	 */
	public void move(IResource target, PropertyBehavior behavior, boolean overwrite) throws VcmFailure;

	/**
	 * Gets the size of all members in this collection recursively. This is a potentialy expensive operation
	 */
	public long getSize() throws VcmFailure;

	/**
	 * Puts this collection under baseline control
	 */
	public void putUnderBaselineControl() throws VcmFailure;

	/**
	 * Puts this collection under baseline control
	 * @param baseline <code>IBaseline</code> specifies the baseline to which this collection
	 * should be attached
	 */
	public void putUnderBaselineControl(IBaseline baseline) throws VcmFailure;

    /**
     * Determines whether the resource is a workspace 
     * @return <code>boolean</code> true if the resource is a workspace
     */
	public boolean isWorkspace() throws VcmFailure;

	/**
	 * Returns the resource as workspace if it is a workspace resource
	 */
	public IWorkspace getAsWorkspace() throws VcmFailure;

	/**
	 * Sets a set of name server configurations to the current collection
	 */
	public void setNameServerConfigurations(INameServerConfig[] configs) throws VcmFailure;

	/**
	 * Creates a name server configuration for use in a set-namespace-config header for setting NCS on a collection
	 */
	public INameServerConfig createNameServerConfiguration(String personality, String resource, String nameSpacePath,
			String typeAttr, String inclusionPath);
	
	/**
	 * Determines whether the current collection is the root collection
	 */
	public boolean isRootCollection();

}
