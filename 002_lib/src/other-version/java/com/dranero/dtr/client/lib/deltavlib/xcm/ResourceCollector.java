/*
 * Gathers the results of a synchronize run by acting as both the callback the run reports into and
 * the result set read afterwards. Each callback appends its argument to one of several lists that
 * are created on first use, so a category with no hits stays null. The getters turn a null list
 * into a zero count or a shared empty array, and otherwise copy the list into a new typed array.
 * Received files and collections are sorted by readResource into five buckets, and file content
 * goes to the overridable readFileContent hook. One instance can be reused for another run after
 * calling clear.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.protocol.IResponseStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Collects all resourcable informations.
 */
public class ResourceCollector implements ISynchronizeResourceCallback, IResourceResultSet {

    /**
     * Zero-length arrays returned when a category has never been filled; one instance is shared by
     * every call, which is harmless because a zero-length array holds nothing that can be changed.
     */
    private static final ICollection[] NO_COLLECTIONS = new ICollection[] {};
    private static final IVersionControlledResource[] NO_VCRS =
        new IVersionControlledResource[] {
    };
    private static final IWorkspace[] NO_WORSPACES = new IWorkspace[] {};
    private static final IFile[] NO_FILES = new IFile[] {};
    private static final IResource[] NO_NOT_FOUNDS = new IResource[] {};
    private static final IResource[] NO_NOT_APPLICABLES = new IResource[] {};
    private static final IResource[] NO_DELETED = new IResource[] {};
    private static final IResource[] NO_MOVED = new IResource[] {};
    private static final String[] NO_INVALID = new String[] {};

    /**
     * Every list below stays null until its first element arrives, and clear sets it back to null,
     * so each reader must treat null as empty; the lists are raw and hold IResource or String
     * elements depending on the category.
     */
    private Collection vcrCollections;
    private Collection vcrFiles;
    private Collection collections;
    private Collection files;
    private Collection workspaces;
    private Collection deletedResources;
    private Collection movedResources;
    private Collection notFoundResources;
    private Collection notApplicableResources;
    private Collection invalidResourcePaths;
    private Collection forbiddenPaths;
    /**
     * Null until currentServerTime is called, and again after clear.
     */
    private Date serverTime;
    /**
     * False until requestCompleted is called; only clear resets it.
     */
    private boolean requestCompleted;

    /**
     * Creates the list on first use, so the caller must store the returned reference back into its
     * field or the new list is lost. Duplicates and null resources are appended as given.
     */
    private static Collection addResource(Collection collection, IResource resource) {
        if (collection == null) {
            collection = new ArrayList();
        }
        collection.add(resource);
        return collection;
    }

    /**
     * A null list counts as zero, which lets the count getters work before any callback has
     * arrived.
     */
    private static int getResourceCount(Collection resourceCollection) {
        if (resourceCollection == null) {
            return 0;
        } else {
            return resourceCollection.size();
        }
    }

    private void addDeleted(IResource resource) {
        deletedResources = addResource(deletedResources, resource);
    }
    private void addMoved(IResource resource) {
        movedResources = addResource(movedResources, resource);
    }
    private void addNotFound(IResource resource) {
        notFoundResources = addResource(notFoundResources, resource);
    }

    private void addNotApplicable(IResource resource) {
        notApplicableResources = addResource(notApplicableResources, resource);
    }

    /**
     * Builds its list inline instead of using addResource, because that helper accepts only
     * IResource and these entries are String paths.
     */
    private void addInvalid(String resourcePath) {
        if (invalidResourcePaths == null) {
            invalidResourcePaths = new ArrayList();
        }
        invalidResourcePaths.add(resourcePath);
    }

    private void addFile(IFile file) {
        files = addResource(files, file);
    }

    private void addCollection(ICollection collection) {
        collections = addResource(collections, collection);
    }

    private void addVcrFile(IVersionControlledResource vcrFile) {
        vcrFiles = addResource(vcrFiles, vcrFile);
    }

    private void addVcrCollection(IVersionControlledResource vcrCollection) {
        vcrCollections = addResource(vcrCollections, vcrCollection);
    }

    private void addWorkspace(IWorkspace workspace) {
        workspaces = addResource(workspaces, workspace);
    }



    /**
     * Sorts a resource into exactly one of five buckets, for example: versioned collection goes to
     * vcrCollections, versioned file to vcrFiles, unversioned workspace collection to workspaces,
     * other unversioned collection to collections, and anything else to files.
     */
    private void readResource(IResource resource) {
        try {
            // The versioned check comes first, so a versioned collection is counted as a VCR
            // collection and never reaches the workspace or plain-collection branch.
            if (resource.isVersioned()) {
                if (resource.isCollection()) {
                    addVcrCollection(resource.getAsVersionControlled());
                } else {
                    addVcrFile(resource.getAsVersionControlled());
                }
            } else {
                if (resource.isCollection()) {
                    ICollection collection = resource.getAsCollection();
                    // A workspace is also a collection, so this test must precede the
                    // plain-collection branch or workspaces would land in collections.
                    if (collection.isWorkspace()) {
                        addWorkspace(collection.getAsWorkspace());
                    } else {
                        addCollection(collection);
                    }
                } else {
                    addFile(resource.getAsFile());
                }
            }
        } catch (VcmFailure e) {
            // this should never happen, because this method is called in callback, where all 
            // properties are initialized.
            throw new IllegalStateException("Should not access not-initialized properties");
        }
    }

    /**
     * This method could be overwritten by subclasses, to read the content of given file.
     * @param path the path of the resource to be read.
	 * @param content the content of the resource, if it was checked out.
	 * Be aware, that this stream will be closed after this method call. 
     * @return true if further processing is necessary.
     */
     protected boolean readFileContent(String path, InputStream content) {
    // The default ignores the stream and returns false; subclasses override this to consume the
    // content, which may be null when the resource was not checked out.
    return false;
    }

    /**
     * Cleanup the contents, if this collector should be reused/reset after retrieval.
     */
    public void clear() {
        // Releases every list and the server time so the next run starts from the same null state
        // as a new instance; forgetting one field here would carry results from the previous run
        // into the next.
        vcrCollections = null;
        vcrFiles = null;
        collections = null;
        files = null;
        workspaces = null;
        deletedResources = null;
        movedResources = null;
        serverTime = null;
        notFoundResources = null;
        notApplicableResources = null;
        invalidResourcePaths = null;
        forbiddenPaths = null;
        requestCompleted = false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#currentServerTime(java.util.Date)
     */
    public void currentServerTime(Date time) {
    // A later call replaces the earlier value; only the most recent time is kept.
    serverTime = time;
    }

    /**
     * Collects the given resource and passes the content to {@link #readFileContent(String, InputStream)},
     * then returns <code>false</code>.
     */
    public boolean receivedFile(IResource resource, InputStream content) throws IOException {
        // This overload takes a plain InputStream, which is passed to the hook unchanged, null
        // included, after the resource has been classified.
        readResource(resource);
        // The hook's return value is not used here; this method returns false whatever the hook
        // decides.
        readFileContent(resource.getPath(), content);
        // Like every boolean callback in this class it returns false, the value the callback
        // interface documents as meaning an outstanding request should be canceled.
        return false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#deleted(com.dranero.dtr.client.lib.deltavlib.IResource)
     */
    public boolean deleted(IResource resource) {
        // Deleted resources are kept only in their own list and are not classified by
        // readResource, so they never count toward getTotalCount.
        addDeleted(resource);
        return false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#moved(com.dranero.dtr.client.lib.deltavlib.IResource)
     */
    public boolean moved(IResource resource) {
        addMoved(resource);
        return false;
    }


    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#notFound(com.dranero.dtr.client.lib.deltavlib.IResource)
     */
    public boolean notFound(IResource resource) {
    addNotFound(resource);    
        return false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#receivedCollection(com.dranero.dtr.client.lib.deltavlib.IResource)
     */
    public boolean receivedCollection(IResource resource) {
        // Collections go through the same classification as files, so a received collection may
        // end up among workspaces or VCR collections instead of plain collections.
        readResource(resource);
        return false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getTotalCount()
     */
    public int getTotalCount() {
        // Adds only the five buckets filled by readResource; deleted, moved, not-found,
        // not-applicable, invalid and forbidden entries are left out. For example, 2 files, 1
        // collection and 3 VCR files give 2 + 1 + 0 + 3 + 0 = 6.
        return getFileCount()
            + getCollectionCount()
            + getVcrCollectionCount()
            + getVcrFileCount()
            + getWorkspaceCount();
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getServerTime()
     */
    public Date getServerTime() {
    return serverTime;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getCollections()
     */
    public ICollection[] getCollections() {
        if (collections != null) {
            // toArray fills a new array sized to the list, so the caller gets its own array and
            // changing it does not alter the collected results.
            return (ICollection[]) collections.toArray(new ICollection[collections.size()]);
        } else {
            return NO_COLLECTIONS;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getCollectionCount()
     */
    public int getCollectionCount() {
        return getResourceCount(collections);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getFileCount()
     */
    public int getFileCount() {
        return getResourceCount(files);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getVcrCollectionCount()
     */
    public int getVcrCollectionCount() {
        return getResourceCount(vcrCollections);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getVcrCollections()
     */
    public IVersionControlledResource[] getVcrCollections() {
        if (vcrCollections != null) {
            return (IVersionControlledResource[]) vcrCollections.toArray(
                new IVersionControlledResource[vcrCollections.size()]);
        } else {
            return NO_VCRS;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getVcrFileCount()
     */
    public int getVcrFileCount() {
        return getResourceCount(vcrFiles);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getVcrFiles()
     */
    public IVersionControlledResource[] getVcrFiles() {
        if (vcrFiles != null) {
            return (IVersionControlledResource[]) vcrFiles.toArray(
                new IVersionControlledResource[vcrFiles.size()]);
        } else {
            return NO_VCRS;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getWorkspaceCount()
     */
    public int getWorkspaceCount() {
        return getResourceCount(workspaces);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getWorkspaces()
     */
    public IWorkspace[] getWorkspaces() {
        if (workspaces != null) {
            return (IWorkspace[]) workspaces.toArray(new IWorkspace[workspaces.size()]);
        } else {
            return NO_WORSPACES;
        }
    }

    /**
     * Returns the decoded paths of the resources for which access was forbidden.
     * @return an array containing the forbidden resource paths
     */
    public String[] getForbiddenResourcesPaths() {
        // Forbidden paths are exposed only through this method, which is outside the result-set
        // interface, and they are stored apart from the invalid paths reported by
        // getInvalidResourcePaths.
        if (forbiddenPaths != null) {
            return (String[]) forbiddenPaths.toArray(new String[forbiddenPaths.size()]);
        } else {
            return EmptyArray.STRING_ARRAY;
        }
    }

        /**
         * This implementation of <code>receivedFile()</code> passes the response
         * stream as <code>InputStream</code> to {@link #readFileContent(String, InputStream)},
         * then returns <code>false</code>.
         * If more specific access to response data is required, provide your own
         * callback.
         *
         */
        public boolean receivedFile(IResource file, IResponseStream content) throws IOException {
            readResource(file);
            // A null response stream becomes a null InputStream, so readFileContent overrides must
            // accept null content.
            InputStream is = (content != null ? content.asStream() : null);
            readFileContent(file.getPath(), is);
            return false;
        }

        /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#forbidden(java.lang.String)
     */
    public boolean forbidden(String decodedResourcePath) {
        // Forbidden paths are kept as decoded strings, so like invalid paths they are built up
        // here instead of through addResource.
        if (forbiddenPaths == null) {
            forbiddenPaths = new ArrayList();
        }
        forbiddenPaths.add(decodedResourcePath);
        return false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getNotFoundResources()
     */
    public IResource[] getNotFoundResources() {
    if(notFoundResources != null){
        return (IResource[]) notFoundResources.toArray(new IResource[notFoundResources.size()]);
    }
    return NO_NOT_FOUNDS;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getNotFoundCount()
     */
    public int getNotFoundCount() {
    return getResourceCount(notFoundResources);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#notApplicable(com.dranero.dtr.client.lib.deltavlib.IResource)
     */
    public boolean notApplicable(IResource resource) {
        addNotApplicable(resource);
        return false;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getNotApplicableResources()
     */
    public IResource[] getNotApplicableResources() {
    if(notApplicableResources != null){
        return (IResource[]) notApplicableResources.toArray(new IResource[notApplicableResources.size()]);
    }
    return NO_NOT_APPLICABLES;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getNotApplicableCount()
     */ 
    public int getNotApplicableCount() {
    return getResourceCount(notApplicableResources);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getDeletedResources()
     */
    public IResource[] getDeletedResources() {
    if(deletedResources != null){
        return (IResource[])deletedResources.toArray(new IResource[deletedResources.size()]);
    }
    return NO_DELETED;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getDeletedCount()
     */ 
    public int getDeletedCount() {
    return getResourceCount(deletedResources);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getMovedResources()
     */
    public IResource[] getMovedResources() {
    if(movedResources != null){
        return (IResource[])movedResources.toArray(new IResource[movedResources.size()]);
    }
    return NO_MOVED;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getMovedCount()
     */ 
    public int getMovedCount() {
    return getResourceCount(movedResources);
    }

    
    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getInvalidResourcePaths()
     */
    public String[] getInvalidResourcePaths() {
        // Returns the paths recorded through invalid in the order they arrived, including any
        // duplicates.
        if (invalidResourcePaths != null) {
            return (String[]) invalidResourcePaths.toArray(
                new String[invalidResourcePaths.size()]);
        } else {
            return NO_INVALID;
        }
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getInvalidCount()
     */
    public int getInvalidCount() {
        return getResourceCount(invalidResourcePaths);
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#invalid(java.lang.String)
     */
    public boolean invalid(String resourcePath) {
        addInvalid(resourcePath);
        return false;
    }

   /**
    * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISynchronizeResourceCallback#requestCompleted()
    */
   public void requestCompleted() {
   // Only sets the flag; collected data is left untouched, so getters may be read before or after
   // this call.
   requestCompleted = true;    
   }

   /**
    * @see com.dranero.dtr.client.lib.deltavlib.xcm.IResourceResultSet#getCompleted()
    */
   public boolean getCompleted() {
   // Stays false if the run ended without the server signalling completion, so callers can tell
   // whether the collected lists cover the whole request.
   return requestCompleted;    
   }

}
