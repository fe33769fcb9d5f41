package com.dranero.dtr.client.lib.deltavlib;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.util.List;

/**
 * Object managing configuration settings for the universal
 * repository
 */
public interface IRepositoryOptions {
      /**
       * Get the set of Workspace collections.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @return ICollection[] the array of repository workspace collections
       */
      public ICollection[] getWorskpaceCollectionSet(int connectionTemplateID) throws VcmFailure;

      /**
       * Get the set of Workspace collections.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @return ICollection[] the array of repository workspace collections
       */
      public ICollection[] getWorskpaceCollectionSet(IConnectionIdentifier connectionIdentifier)
            throws VcmFailure;

      /**
       * Get the set of Workspace collections below the given collection.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param path the path of the root collection
       * @return ICollection[] the array of repository workspace collections
       */
      public ICollection[] getWorskpaceCollectionSet(int connectionTemplateID, String path)
            throws VcmFailure;

      /**
       * Get the set of Workspace collections below the given collection.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param path the path of the root collection
       * @return ICollection[] the array of repository workspace collections
       */
      public ICollection[] getWorskpaceCollectionSet(IConnectionIdentifier connectionIdentifier,
            String path) throws VcmFailure;

      /**
       * Get the set of Workspace root collections.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @return ICollection[] the array of repository workspace root collections
       */
      public ICollection[] getWorskpaceRootCollectionSet(int connectionTemplateID)
            throws VcmFailure;

      /**
       * Get the set of Workspace root collections.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @return ICollection[] the array of repository workspace root collections
       */
      public ICollection[] getWorskpaceRootCollectionSet(IConnectionIdentifier connectionIdentifier)
            throws VcmFailure;

      /**
       * Get the set of Activity collections.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @return IActivityCollection[] the array of repository Activity collections
       */
      public IActivityCollection[] getActivityCollectionSet(int connectionTemplateID) throws VcmFailure;

      /**
       * Get the set of Activity collections.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @return IActivityCollection[] the array of repository Activity collections
       */
      public IActivityCollection[] getActivityCollectionSet(IConnectionIdentifier connectionIdentifier)
            throws VcmFailure;

      /**
       * Get the set of ActivityCollection defined starting from the given Activity folder
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param path the path to the Activities collection
       * @return IActivityCollection[] the array of repository ActivityCollections
       */
      public IActivityCollection[] getActivityCollectionSet(int connectionTemplateID, String path)
            throws VcmFailure;

      /**
       * Get the set of ActivityCollection defined starting from the given Activity folder
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param path the path to the Activities collection
       * @return IActivityCollection[] the array of repository ActivityCollections
       */
      public IActivityCollection[] getActivityCollectionSet(IConnectionIdentifier connectionIdentifier,
            String path) throws VcmFailure;

      /**
       * Get the set of Propagation List collections.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @return IPropagationListCollection[] the array of PropagationListCollection's 
       */
      public IPropagationListCollection[] getPropagationListCollectionSet(int connectionTemplateID) throws VcmFailure;

      /**
       * Get the set of Propagation List collections.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @return IPropagationListCollection[] the array of PropagationListCollection's 
       */
      public IPropagationListCollection[] getPropagationListCollectionSet(IConnectionIdentifier connectionIdentifier)
            throws VcmFailure;

      /**
       * Get the set of PropagationListCollection defined starting from the given folder
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param path the path to the Propagation List collection
       * @return IPropagationListCollection[] the array of PropagationListCollection's
       */
      public IPropagationListCollection[] getPropagationListCollectionSet(int connectionTemplateID, String path)
            throws VcmFailure;

      /**
       * Get the set of PropagationListCollection defined starting from the given folder
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param path the path to the Propagation List collection
       * @return IPropagationListCollection[] the array of PropagationListCollection's 
       */
      public IPropagationListCollection[] getPropagationListCollectionSet(IConnectionIdentifier connectionIdentifier,
            String path) throws VcmFailure;

      /**
       * Gets the set of version history collections where versions histories are stored.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @return ICollection[] the array of ICollections 
       */
      public ICollection[] getVersionHistoryCollectionSet(int connectionTemplateID) throws VcmFailure;
      
      /**
       * Gets the set of version history collections where versions histories are stored.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @return ICollection[] the array of ICollections
       */
      public ICollection[] getVersionHistoryCollectionSet(IConnectionIdentifier connectionIdentifier) throws VcmFailure;
      
      /**
       * Gets the set of version history collections where versions histories are stored.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param vhFolderPath the vhFolderPath
       * @return ICollection[] the array of ICollections 
       */
      public ICollection[] getVersionHistoryCollectionSet(int connectionTemplateID, String vhFolderPath) throws VcmFailure;
      
      /**
       * Gets the set of version history collections where versions histories are stored.
       * @param connectionIdentifier connectionIdentifier
       * @param vhFolderPath the vhFolderPath
       * @return ICollection[] the array of ICollections 
       */
      public ICollection[] getVersionHistoryCollectionSet(IConnectionIdentifier connectionIdentifier, String vhFolderPath) throws VcmFailure;

      /**
       * Get the set of PrincipalCollection below the given path
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param path the path to the Principal collection
       * @return IPrincipalCollection[] the array of Principal Collections 
       */
      public IPrincipalCollection[] getPrincipalCollectionSet(int connectionTemplateID, String path)
      throws VcmFailure;

      /**
       * Get the set of PrincipalCollection below the given path
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param path the path to the Principal collection
       * @return IPrincipalCollection[] the array of Principal Collections 
       */
      public IPrincipalCollection[] getPrincipalCollectionSet(IConnectionIdentifier connectionIdentifier,
            String path) throws VcmFailure;

      /**
       * Get the set of PrincipalCollection based on the Default Principals folder
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @return IPrincipalCollection[] the array of Principal Collections 
       */
      public IPrincipalCollection[] getPrincipalCollectionSet(int connectionTemplateID)
      throws VcmFailure;

      /**
       * Get the set of PrincipalCollection based on the Default Principals folder
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @return IPrincipalCollection[] the array of Principal Collections
       * @throws VcmFailure
       */
      public IPrincipalCollection[] getPrincipalCollectionSet(IConnectionIdentifier connectionIdentifier)
      throws VcmFailure;

      /**
       * Get the functionality set from the server. Some functionality resources are supported by
       * current repository only, the others are available locally only.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param functionality the requested functionality
       * @return IRepositoryFunctionality[] the array of repository functionality resources 
       */
      public IRepositoryFunctionality[] getFunctionalitySet(int connectionTemplateID, List functionality)
      throws VcmFailure;

      /**
       * Get the functionality set from the server. Some functionality resources are supported by current repository
       * only, the others are available locally only.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param functionality the requested functionality
       * @return IRepositoryFunctionality[] the array of repository functionality resources 
       */
      public IRepositoryFunctionality[] getFunctionalitySet(IConnectionIdentifier connectionIdentifier,
            List functionality) throws VcmFailure;

      /**
       * Get the functionality set from server and local repository options.
       * This method will show if a given functionalities are supported
       * locally, on server side, or at all.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param functionelitySet the array of requested repository functionality resources 
       * @return IRepositoryFunctionality[] IRepositoryFunctionality set which contains information about repository functionality
       */
      public IRepositoryFunctionality[] getFunctionalitySet(int connectionTemplateID, IRepositoryFunctionality[] functionelitySet)
      throws VcmFailure;

      /**
       * Get the functionality set from server and local repository options.
       * This method will show if a given functionalities are supported
       * locally, on server side, or at all.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param functionalitySet the array of requested repository functionality resources 
       * @return IRepositoryFunctionality[] IRepositoryFunctionality set which contains information about repository functionality
       */
      public IRepositoryFunctionality[] getFunctionalitySet(IConnectionIdentifier connectionIdentifier,
            IRepositoryFunctionality[] functionalitySet) throws VcmFailure;

      /**
       * Get the named functionality from the server. Some functionality resources are supported by
       * current repository only, the others are available locally only.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param functionalityName the unqualified name of functionality resource to be retrieved
       * @return IRepositoryFunctionality the repository functionality resource 
       */
      public IRepositoryFunctionality getFunctionality(int connectionTemplateID, String functionalityName)
      throws VcmFailure;

      /**
       * Get the named functionality from the server. Some functionality resources are supported by current repository
       * only, the others are available locally only.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param functionalityName the unqualified name of functionality resource to be retrieved
       * @return IRepositoryFunctionality the repository functionality resource 
       */
      public IRepositoryFunctionality getFunctionality(IConnectionIdentifier connectionIdentifier,
            String functionalityName) throws VcmFailure;

      /**
       * Get the functionality from server and local repository options.
       * This method will show if a given functionality is supported
       * locally, on server side, or at all.
       * 
       * @param connectionTemplateID the connectionTemplateID
       * @param functionelity the requested repository functionality resource
       * @return IRepositoryFunctionality the repository functionality resource 
       */
      public IRepositoryFunctionality getFunctionality(int connectionTemplateID, IRepositoryFunctionality functionelity)
      throws VcmFailure;

      /**
       * Get the functionality from server and local repository options.
       * This method will show if a given functionality is supported
       * locally, on server side, or at all.
       * 
       * @param connectionIdentifier the connectionIdentifier
       * @param functionelity the requested repository functionality resource 
       * @return IRepositoryFunctionality the repository functionality resource 
       */
      public IRepositoryFunctionality getFunctionality(IConnectionIdentifier connectionIdentifier,
            IRepositoryFunctionality functionelity) throws VcmFailure;

      /**
       * Clear the cache of Repository resources kept in this repository options object.
       */
      public void clearCache();

      /**
       * Clear the cache of Repository resources kept in this repository options object for given connection.
       */
      public void clearCache(IConnectionIdentifier connectionIdentifier);

      /**
       * Checks whether the path denotes an activity
       * @param path the path to check
       * @param cid the connection identifier
       * 
       * @return boolean true in the positive case
       */
      public boolean isActivity(String path, IConnectionIdentifier cid) throws VcmFailure;

      /**
       * Checks whether the resource is an activity
       * @param resource the resource to check
       * 
       * @return boolean true in the positive case
       */
      public boolean isActivity(IResource resource) throws VcmFailure;

      /**
       * Checks whether the path denotes a propagation list
       * @param path the path to check
       * @param cid the connection identifier
       * 
       * @return boolean true in the positive case
       */   
      public boolean isPropagationList(String path, IConnectionIdentifier cid) throws VcmFailure;

      /**
       * Checks whether the resource is a propagation list
       * @param resource the resource to check
       * 
       * @return boolean true in the positive case
       */   
      public boolean isPropagationList(IResource resource) throws VcmFailure;

      /**
       * Checks whether the path denotes a workspace
       * @param path the path to check
       * @param cid the connection identifier
       * 
       * @return boolean true in the positive case
       */   
      public boolean isWorkspace(String path, IConnectionIdentifier cid) throws VcmFailure;

      /**
       * Checks whether the resource is a workspace
       * @param resource the resource to check
       * 
       * @return boolean true in the positive case
       */   
      public boolean isWorkspace(IResource resource) throws VcmFailure;

      /**
       * Checks whether the path denotes a version history
       * @param path the path to check
       * @param cid the connection identifier
       * 
       * @return boolean true in the positive case
       */   
      public boolean isVersionHistory(String path, IConnectionIdentifier cid) throws VcmFailure;

      /**
       * Checks whether the resource is a version history
       * @param resource the resource to check
       * 
       * @return boolean true in the positive case
       */   
      public boolean isVersionHistory(IResource resource) throws VcmFailure;

      /**
       * Checks whether the path denotes a principal
       * @param path the path to check
       * @param cid the connection identifier
       * 
       * @return boolean true in the positive case
       */   
      public boolean isPrincipal(String path, IConnectionIdentifier cid) throws VcmFailure;

      /**
       * Checks whether the resource is a principal
       * @param resource the resource to check
       * 
       * @return boolean true in the positive case
       */   
      public boolean isPrincipal(IResource resource) throws VcmFailure;
}
