package com.dranero.dtr.client.lib.deltavlib;

/**
 * This interface provides factory methods for various resource type. Factory methods should be the fastest way to 
 * create the different types of resource objects if used for creating more than one instance of the resource at once. The 
 * parameters of the factory methods should be computed already url-decoded and stripped from spaces.
 */
public interface IAssociatedResourceFactory {

	/**
	 * Creates an IVersion resource or a set of such
	 * @param baseResource the resource, available in the context of which the new resources should be created
	 * @param refPropertyName the name of the reference property holding the value(s) of resource paths
	 *        to be used for the creating a versions resource or set of them 
	 * @return an array of versions s
	 */
	public abstract IVersion[] createVersionsFromReference(IResource baseResource, String refPropertyName) throws VcmFailure;
	
    /**
     * Creates activity resources 
     * @param baseResource the resource, available in the context of which the new resources should be created
     * @param refPropertyName the name of the reference property holding the value(s) or resource paths
     *        to be used for the creationg of resource/resources 
     * @return an array of versioned resources objects which should be created for that property
     */
    public abstract IActivity[] createActivitiesFromReference(IResource baseResource, String refPropertyName) throws VcmFailure;

    /**
     * Creates workspace resources 
     * @param baseResource the resource, available in the context of which the new resources should be created
     * @param refPropertyName the name of the reference property holding the value(s) or resource paths
     *        to be used for the creationg of resource/resources 
     * @return an array of versioned resources objects which should be created for that property
     */
    public abstract IWorkspace[] createWorkspacesFromReference(IResource baseResource, String refPropertyName) throws VcmFailure;

	/**
	 * Creates version controlled resources 
	 * @param baseResource the resource, available in the context of which the new resources should be created
	 * @param refPropertyName the name of the reference property holding the value(s) or resource paths
	 *        to be used for the creationg of resource/resources 
	 * @return an array of versioned resources objects which should be created for that property
	 */
	public abstract IVersionControlledResource[] createVcrResourcesFromReference(IResource baseResource, String refPropertyName)
		throws VcmFailure;

	/**
	 * Creates checked-out resources 
	 * @param baseResource the resource, available in the context of which the new resources should be created
	 * @param refPropertyName the name of the reference property holding the value(s) or resource paths
	 *        to be used for the creationg of resource/resources 
	 * @return an array of versioned resources objects which should be created for that property
	 */
	public abstract ICheckedOutResource[] createCoResourcesFromReference(IResource baseResource, String refPropertyName)
		throws VcmFailure;

	/**
	 * Creates collection resources 
	 * @param baseResource the resource, available in the context of which the new resources should be created
	 * @param refPropertyName the name of the reference property holding the value(s) or resource paths
	 *        to be used for the creationg of resource/resources 
	 * @return an array of versioned resources objects which should be created for that property
	 */
	public abstract ICollection[] createCollectionsFromReference(IResource baseResource, String refPropertyName) throws VcmFailure;

	/**
	 * Extracts the path(s) for various type of resources for creating resource/resources later on 
	 * @param baseResource the resource, available in the context of which the new resources should be created
	 * @param refPropertyName the reference property holding the value(s) or resource paths
	 * to be used for the creationg of resource/resources 
	 * @return a set of paths from which a resources can be created
	 */
	public abstract String[] createResourcePathsFromReference(IResource baseResource, String refPropertyName) throws VcmFailure;
    
	
}
