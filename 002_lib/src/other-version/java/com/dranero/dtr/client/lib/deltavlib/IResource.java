package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;

import java.util.Date;

/**
 * Base interface for every resource. getPath, getEncodedPath and getDecodedPath return the path
 * given to the factory, not the canonical one, and getCanonicalPath may differ from all three.
 * Identifier, path, name, URL, isInitialized, cache-control and lock-manager getters declare no
 * VcmFailure; most other operations do. refresh may change what isInitialized reports.
 * getAsCollection, getAsFile and getAsVersionControlled return new objects, so changes made
 * through one object are not reflected in fields of the other. getSize here is the content length
 * of a file, whereas ICollection overrides its meaning to a recursive total. getPropertyNames and
 * getQPropertyNames list the same properties as plain strings and as QualifiedName objects
 * respectively.
 */
public interface IResource {

	/**
	 * @return <code>int</code> template identifier of the connection used to create this resource
	 */
	public int getConnectionTemplID();

	/**
     * This operation is used by the cache only and should be prefferably not used 
     * @return <code>String</code> the canonical path of the resource
     */
	public String getCanonicalPath() throws VcmFailure;

	/**
     * This operation is used by the cache only and should be prefferably not used by
     * @return <code>String</code>  name of the resource to addressed by the canonical path
     */
    public String getCanonicalName() throws VcmFailure;

	/**
     * Gets the path of the resource passed to its factory method, not the canonical one
     * @return <code>String</code>  the name of the resource (should be the first one in the chain
     * of supplied aliases)
     */
    public String getPath();

	/**
     * Gets the encoded path of the resource passed to its factory method, not the canonical one
     * @return <code>String</code>  the encoded name of the resource (should be the first one in the chain
     * of supplied aliases)
     */
    public String getEncodedPath();
    
    /**
     * Gets the decoded path of the resource passed to its factory method, not the canonical one
     * @return <code>String</code>  the decoded name of the resource (should be the first one in the chain
     * of supplied aliases)
     */
    public String getDecodedPath();
    
	/**
     * @return <code>String</code>  the full url of of the resource
     */
    public String getPersistentURL();
    
	/**
     * Gets the name of this resource, not of the canonical one
     * @return <code>String</code>  the name of the resource 
     */
    public String getName();

	/**
	 * Refreshes the state of this resource object, according to latest data of the resource on the server
	 * If resource object not yet initialized this method possibly will change it's _initialized flag
	 */
	public void refresh() throws VcmFailure;

	/**
	 * @return <code>boolean</code> if the resource is in the initialized (is not a fake instance) state
	 */
	public boolean isInitialized();

	/**
	 * Paired with setDisplayName. Both declare VcmFailure like the other property accessors.
	 */
	public String getDisplayName() throws VcmFailure;

	/**
	 * Counterpart of getDisplayName.
	 */
	public void setDisplayName(String displayName) throws VcmFailure;
	/**
	 * Removes a resource to the server
	 * For non-versioned resources means the same as performing the HTTP's DELETE
	 * For versioned resources is either performs a target selection change or a remove from working collection
	 */
	public void remove() throws VcmFailure;

	/**
	 *Renames the resource
	 * @param  targetRelativePath  name of the resource to be renamed including the prefixing path
	 */
	public void rename(String targetRelativePath) throws VcmFailure;

	/**
	 * Gets the resource's comment, if null is retrieved then no comment property is set
	 * @return <code>String</code>  the associated comment
	 */
	public String getComment() throws VcmFailure;

	/**
	 * Sets the resource's comment
	 * @param  comment <code>String</code>  the new comment
	 */
	public void setComment(String comment) throws VcmFailure;

	/**
     * @return <code>String</code>  the author
     */
	public String getAuthor() throws VcmFailure;

	/**
	 * Sets the author
	 * @param  auth <code>String</code>  the new author
	 */
	public void setAuthor(String auth) throws VcmFailure;

	/**
     * May return null if such a property is not supported. The DAV spec is ambiguous here
     * @return <code>Date</code>  the content creation date
     */
	public Date created() throws VcmFailure;

	/**
     * Gets the content length for an existing file
     * @return <code>long</code> the size in bytes
     */
	public long getSize() throws VcmFailure;

	/**
     * Obtains the resource content mime type. This information may be stored as a property or may be introspected from the actual content.
     * @return <code>String</code> the content mime type
     */
	public String getContentType() throws VcmFailure;

	/**
     * @return <code>String</code> an entity tag
     */
	public String getEntityTag() throws VcmFailure;

	/**
	 * Sets the content mime type. This information may be stored as a property or response header.
	 * 
	 * @param mimeType	<code>String</code> mime type
	 */
	public void setContentType(String mimeType) throws VcmFailure;

	/**
	 * Gets when This resource was modified for the last time. If you wish to set the last modified property use setProperty
	 * @return <code>Date</code> the modification time stamp
	 * May return null if such a property is not supported. The DAV spec is ambiguous here
	 */
	public Date lastModified() throws VcmFailure;

	/**
	 * @return <code>boolean</code> <b>true</b> if the underlying resource is a collection rather than a file
	 */
	public boolean isCollection() throws VcmFailure;

	/**
	 * @return <code>boolean</code> true in the case this resource is a version-controlled resource
	 */
	public boolean isVersioned() throws VcmFailure;

	/**
	 * Puts the resource (collection or file) under version control.
	 * It adds the resource to the default activity associated to the session. 
	 */
	public void putUnderVersionControl() throws VcmFailure;

	/**
	 * @return <code>boolean</code> <b>true</b> if the underlying resource is a versioned file
	 */
	public boolean isFile() throws VcmFailure;

	/**
	 * @return <code>boolean</code> <b>true</b> if the underlying resource belongs to a versionable configuration
	 */
	public boolean isMemberOfConfiguration() throws VcmFailure;

	/**
	 * @return <code>IConfiguration</code> the configuration to which the underlying resource belongs
	 */
	public IConfiguration getVersionControlledConfiguration() throws VcmFailure;

	/**
	 * @return <code>IWorkspace</code> returns the workspace associated with this resource
	 */
	public IWorkspace getWorkspace() throws VcmFailure;

	/**
	 * Converts the this resource to a collection
	 * @return <code>ICollection</code> the ICollection resource interface. A completely different resource object will be returned- i.e. the becomeCollection(...) operation is not in place
	 */
	public ICollection getAsCollection() throws VcmFailure;

	/**
     * Converts the this resource to a file
     * @return <code>IFile</code> the IFile resource interface. A completely different resource object will be returned- i.e. the becomeFile(...) operation is not in place
     */
	public IFile getAsFile() throws VcmFailure;

	/**
     * Converts the this resource to a version-controlled resource
     * @return <code>IVersionControlledResource</code> the IVersionControlledResource resource interface. A completely different resource object will be returned- i.e. the becomeVC(...) operation is not in place
     */
	public IVersionControlledResource getAsVersionControlled()
		throws VcmFailure;

	/**
	 * Sets the resource properties
	 * @param properties  properties
	 */
	public void setProperties(IProperty[] properties) throws VcmFailure;

	/**
	 * Removes the named properties
	 * @param properties <code>String[]</code>  the names of the properties to remove
	 */
	public void removeProperties(String[] properties) throws VcmFailure;

	/**
     * @return <code>String[]</code> names of the actual resource properties properties
     */
	public String[] getPropertyNames() throws VcmFailure;

	/**
     * @return <code>QualifiedName[]</code> qualified names of the resource names
     */
	public QualifiedName[] getQPropertyNames() throws VcmFailure;

	/**
     * Gets the named properties
     * @param names <code>String[]</code>  the names the resource properties
     */
	public IProperty[] getPropertySet(String[] names) throws VcmFailure;

	/**
	 * Gets a resource property.
	 * The XML representation of the complex value is returned in the case of 
	 * complex properties
	 * 
	 * @param  name <code>String</code>  the names the resource properties
	 */
	public IProperty getProperty(String name) throws VcmFailure;

	/**
     * @return <code>String</code> the XCM object id of the resource or null
     */
    public String getXCMObjectId() throws VcmFailure;

    /**
     * Gets the property cache control which reflects the cache settings- i.e. what properties to be queried for and whether to enforce queries for the properties
     * or the session specified defaults to use 
     */
    public IPropertyCacheControl getPropertyCacheControl();
    
    /**
     * Declares no VcmFailure, unlike most resource operations.
     */
    public IResourceLockManager getLockManager();
}
