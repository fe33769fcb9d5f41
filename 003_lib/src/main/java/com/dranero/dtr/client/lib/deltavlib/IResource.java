package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.lock.IResourceLockManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;

import java.util.Date;

/**
 * Object representing the resource.
 *
 */
public interface IResource {
    /**
     * Numeric connection template id. The factory and options interfaces take either this id or
     * the identifier from getConnectionIdentifier, with one overload for each.
     */
    public int getConnectionTemplID();
    
    /**
     * Unlike most accessors here, this declares no VcmFailure, so callers need no failure handler
     * to get the connection.
     */
    public IConnectionIdentifier getConnectionIdentifier();
    
    /**
     * This declares VcmFailure while getPath, getEncodedPath and getDecodedPath do not, so only
     * the canonical form obliges the caller to handle a failure.
     */
    public String getCanonicalPath() throws VcmFailure;

    /**
     * @return the canonical name of the resource
     * @throws VcmFailure
     */
    public String getCanonicalName() throws VcmFailure;

    /**
     * Path encoded for URL.
     * 
     * @return resource path in URL format.
     */
    public String getPath();
    
    /**
     * Path encoded for URL.
     * 
     * @return resource path in URL format.
     */
    public String getEncodedPath();

    /**
     * Path decoded (not encoded for URL).
     * 
     * @return resource path, decoded.
     */
    public String getDecodedPath();
    
    /**
     * Get path that can be stored on disk or in database.
     * getPath() will probably be more suitable for navigation
     * 
     * @return full path to resource for persisting
     */
    public String getPersistentURL();

    /**
     * Get resource name
     * @return resource name, without folder path
     */
    public String getName();

    /**
     * Cause the resource to refresh itself after it has been changed.
     *
     * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public void refresh() throws VcmFailure;

    /**
     * Reports state without declaring VcmFailure, so it can be queried before calling the
     * accessors that can fail.
     */
    public boolean isInitialized();
 
    /**
     * Get displayname property value
     * @return displayname 
     * @throws VcmFailure
    */
    public String getDisplayName() throws VcmFailure;

    /**
     * Set displayname property value
     * @param name the display name
     * @throws VcmFailure
     */
    public void setDisplayName(String name) throws VcmFailure;
    
    /**
     * Remove resource from repository
     *
     * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public void remove() throws VcmFailure;

    /**
     * Takes no arguments, so it always acts on this resource alone. Like remove, a failure
     * surfaces as VcmFailure.
     */
    public void revert() throws VcmFailure;

    /**
     * Rename (move to different location) this resource in the current workspace. 
     * 
     * @param path the new absolute path of the resource (in current Workspace)
     */
    public void rename(String path) throws VcmFailure;

    /**
     * @return the comment of the resource
     */
    public String getComment() throws VcmFailure;

    /**
     * @param comment comment to be set
     */
    public void setComment(String comment) throws VcmFailure;

    /**
     * The author is read through a call that declares VcmFailure, so reading it can fail just like
     * writing it.
     */
    public String getAuthor() throws VcmFailure;

    /**
     * Counterpart of getAuthor; both declare VcmFailure.
     */
    public void setAuthor(String author) throws VcmFailure;

    /**
     * @return resource creation date
     * @throws VcmFailure
     */
    
    public Date created() throws VcmFailure;
    
    /**
     * @return resource size
     */
    public long getSize() throws VcmFailure;
    
    /**
     * @return resource Content Type
     */
    public String getContentType() throws VcmFailure;
    
    /**
     * If the Entity Tag changes, the resource has changed.
     * @return resource Entity Tag
     */
    public String getEntityTag() throws VcmFailure;
    
    /**
     * Counterpart of getContentType above; both declare VcmFailure.
     */
    public void setContentType(String contentType) throws VcmFailure;

    /**
     * Pairs with created(); both return a Date and declare VcmFailure.
     */
    public Date lastModified() throws VcmFailure;

    /**
     * @return whether this is collection or not
     * @throws VcmFailure
     */
    public boolean isCollection() throws VcmFailure;
    
    /**
     * 
     * @return whether this is a fusion
     * @throws VcmFailure
     */
    public boolean isFusion() throws VcmFailure;

    /**
     * Test this before getAsVersionSetGroup, which throws VcmFailure when the resource is not
     * recognized as an IVersionSetGroup.
     */
    public boolean isVersionSetGroup() throws VcmFailure;

    /**
     * Test this before getAsVersionSetGroupElement, which throws VcmFailure when the resource is
     * not recognized as that type.
     */
    public boolean isVersionSetGroupElement() throws VcmFailure;

    /**
     * @return whether this is a FusionMember
     * @throws VcmFailure
     */
        
    public boolean isFusionMember() throws VcmFailure;
    
    /**
     * A VcmFailure thrown here means the query itself failed; a plain "not versioned" answer comes
     * back as false.
     */
    public boolean isVersioned() throws VcmFailure;

    /**
     * Put this resource under version control
     *
     * @exception  com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public void putUnderVersionControl() throws VcmFailure;

    /**
    * @return if it is a file
    * @throws VcmFailure
    */
    
    public boolean isFile() throws VcmFailure;

    /**
     * @return whether this is a configuration member
     * @throws VcmFailure
     */
    public boolean isMemberOfConfiguration() throws VcmFailure;
    
    /**
     * @return the version controlled configuration of this resource (collection)
     * @throws VcmFailure
     */
    
    public IConfiguration getVersionControlledConfiguration() throws VcmFailure; 

   /**
    * @return the workspace that is the parent of this resource
    * @throws VcmFailure
    */
    public IWorkspace getWorkspace() throws VcmFailure;
    
    /**
	 * Get this IResource as ICollection     
	 * 
	 * @return ICollection representation of IResource
	 * @throws VcmFailure in case that IResource is not recognized to be ICollection object 
	 * 
	 * */
        
    public ICollection getAsCollection() throws VcmFailure;
    /**
     * Get this IResource as IFusion  
     * 
     * @return IFusion representation of IResource
     * @throws VcmFailure in case that IResource is not recognized to be IFusion object 
     * 
     * */
    
    public IFusion getAsFusion() throws VcmFailure;
    
    /**
   	 * Get this IResource as IVersionSetGroup
   	 * 
   	 * @return IVersionSetGroup representation of IResource
   	 * @throws VcmFailure in case that IResource is not recognized to be IVersionSetGroup object 
   	 * 
   	 * */
     
     public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure;

     /**
      * Get this IResource as IVersionSetGroupElement
      * 
      * @return IVersionSetGroupElement representation of IResource
      * @throws VcmFailure in case that IResource is not recognized to be IVersionSetGroupElement object 
      * 
      * */
     
     public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure;

    /**
     * Get this IResource as IFile
     * 
     * @return IFile representation of IResource
     * @throws VcmFailure in case that IResource is not recognized to be IFile object 
     * 
     * */
        
    public IFile getAsFile() throws VcmFailure;
    
    /**
     * Get this IResource as IFusionMember     
     * 
     * @return IFusionMember representation of IResource
     * @throws VcmFailure in case that IResource is not recognized to be IFusionMember object 
     * 
     * */
                
    public IFusionMember getAsFusionMember() throws VcmFailure;
    
    /**
     * Get this IResource as IVersionControlledResource     
     * 
     * @return IVersionControlledResource representation of IResource
     * @throws VcmFailure in case that IResource is not recognized to be IVersionControlledResource object 
     * 
     * */
                    
    public IVersionControlledResource getAsVersionControlled() throws VcmFailure;

    /**
     * Takes the whole array in one call. Deleting goes through the two removeProperties overloads
     * below, which accept names as nsName:name or a bare name.
     */
    public void setProperties(IProperty[] properties) throws VcmFailure;

    /**
     * Delete properties by name
     * @param propertyNames property names in format &lt;nsName:name&gt; or &lt;name&gt;
     * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public void removeProperties(String[] propertyNames) throws VcmFailure;

    /**
     * Delete properties by name and namespace
     * @param propNameDefs the property name definitions
     * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public void removeProperties(PropertyNameDef[] propNameDefs) throws VcmFailure;

    /**
     * Plain string names. Use getQPropertyNames when the namespace must be kept apart from the
     * local name.
     */
    public String[] getPropertyNames() throws VcmFailure;
    
    /**
     * Namespace-aware form of getPropertyNames.
     */
    public QualifiedName[] getQPropertyNames() throws VcmFailure;
    
    /**
     * Names follow the same nsName:name or bare-name form as getProperty(String).
     */
    public IProperty[] getPropertySet(String[] propertyNames) throws VcmFailure;
    
    /**
     * Get the properties for the given property name defs
     * @param propNameDefs the property name definitions
     * @return Array of IProperty
     * @throws VcmFailure
     */
    public IProperty[] getPropertySet(PropertyNameDef[] propNameDefs) throws VcmFailure;
    
    /**
     * @param propertyName property name in format &lt;nsName:name&gt; or &lt;name&gt;
     * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public IProperty getProperty(String propertyName) throws VcmFailure;
    
    /**
     * @throws VcmFailure
     */
    public IProperty getProperty(PropertyNameDef propName) throws VcmFailure;
    /**
     * @return XCMObjects object ID (property <code>XCM:objectid</code>)
     */
    public String getXCMObjectId() throws VcmFailure;

    /**
     * @return XCMObjects path (property <code>XCM:path</code>)
     */
    public String getXCMPath() throws VcmFailure;
    
    /**
     * Declares no VcmFailure, so the lock manager can be obtained without a failure handler.
     */
    public IResourceLockManager getLockManager();

    /**
     * Declares no VcmFailure, like getLockManager.
     */
    public IPropertyCacheControl getPropertyCacheControl();
    
    /**
     * Is a checked out resource
     * @return true if object is a checked out resource, otherwise false
     * @exception com.dranero.dtr.client.lib.deltavlib.VcmFailure
     */
    public boolean isCheckedOutResource() throws VcmFailure;
    
    /**
     * Pairs with isCheckedOutResource above; check that before converting.
     */
    public ICheckedOutResource getAsCheckedOutResource() throws VcmFailure;
    
    /**
     * Pairs with getAsCreatedResource below; check this before converting.
     */
    public boolean isCreatedResource() throws VcmFailure;
    
    /**
     * The result type comes from the xcm package, unlike the other getAs conversions in this
     * interface.
     */
    public ICreatedResource getAsCreatedResource() throws VcmFailure;
}
