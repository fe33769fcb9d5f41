/*
 * Collects the outcome of a synchronize request into separate lists and hands them back as typed
 * arrays. Each callback adds its argument to one list. Received files and collections go through
 * readResource, which sorts them into versioned collections, versioned files, workspaces, plain
 * collections or plain files. Deleted, moved, not-found, not-applicable, invalid and forbidden
 * notices each go to their own list. Lists stay null until their first entry, so counts and
 * getters treat null as empty, and clear() must be called before an instance is reused for a new
 * request, since otherwise the lists keep growing.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.protocol.IResponseStream;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The <code>ResourceCollector</code> class implements a simple {@link ISynchronizeResourceCallback} and
 * {@link IResourceResultSet} which collects all resources of an synchronize-response in separated lists (collections,
 * files, resources). Retrieving only the requested content and properties is preserved.
 */
public class ResourceCollector implements ISynchronizeResourceCallback, IResourceResultSet {

    /**
     * Zero-length arrays returned when a list was never filled; having no elements, they can be
     * handed to every caller without copying.
     */
    private static final ICollection[] NO_COLLECTIONS = new ICollection[0];
    /**
     * Shared by getVcrCollections and getVcrFiles.
     */
    private static final IVersionControlledResource[] NO_VCRS = new IVersionControlledResource[0];
    private static final IWorkspace[] NO_WORSPACES = new IWorkspace[0];
    private static final IFile[] NO_FILES = new IFile[0];
    private static final IResource[] NO_NOT_FOUNDS = new IResource[0];
    private static final IResource[] NO_NOT_APPLICABLES = new IResource[0];
    private static final IResource[] NO_DELETED = new IResource[0];
    private static final IResource[] NO_MOVED = new IResource[0];
    private static final String[] NO_INVALID = new String[0];

    /**
     * Each list below is null until its first entry is added and is set back to null by clear();
     * the add helpers create it lazily.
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
    /**
     * Holds path strings rather than IResource objects, as forbiddenPaths does.
     */
    private Collection invalidResourcePaths;
    private Collection forbiddenPaths;

    /**
     * Last value passed to currentServerTime; null before that call and after clear().
     */
    private Date serverTime;
    private int ISN;

    /**
     * Set by requestCompleted(), reset by clear() and read through getCompleted().
     */
    private boolean requestCompleted;

    /**
     * Returns the list so the caller can store it back into its field, because a fresh ArrayList
     * created for a null argument would otherwise be lost; for example, addFile on a null files
     * field assigns the new one-element list.
     */
    private static Collection addResource(Collection collection, IResource resource) {
        if (collection == null) {
            collection = new ArrayList();
        }
        collection.add(resource);
        return collection;
    }

    /**
     * Lets every count method report 0 for a list that was never created.
     */
    private static int getResourceCount(Collection collection) {
        return (collection == null) ? 0 : collection.size();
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
     * Mirrors addResource for String entries, creating the list on the first invalid path.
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

    private void addVcrFile(IVersionControlledResource vcr) {
        vcrFiles = addResource(vcrFiles, vcr);
    }

    private void addVcrCollection(IVersionControlledResource vcr) {
        vcrCollections = addResource(vcrCollections, vcr);
    }

    private void addWorkspace(IWorkspace ws) {
        workspaces = addResource(workspaces, ws);
    }

    /**
     * Sorts one received resource into exactly one list. Versioned resources are split only by
     * whether they are collections, while unversioned collections are also checked for being a
     * workspace. For example, an unversioned collection whose isWorkspace() is true lands in
     * workspaces, not in collections.
     */
    private void readResource(IResource r) {
        try {
            if (r.isVersioned()) {
                if (r.isCollection()) {
                    addVcrCollection(r.getAsVersionControlled());
                } else {
                    addVcrFile(r.getAsVersionControlled());
                }
            } else {
                if (r.isCollection()) {
                    ICollection collection = r.getAsCollection();
                    if (collection.isWorkspace()) {
                        addWorkspace(collection.getAsWorkspace());
                    } else {
                        addCollection(collection);
                    }
                } else {
                    addFile(r.getAsFile());
                }
            }
        } catch (VcmFailure e) {
            throw new IllegalStateException("Should not access not-initialized properties");
        }
    }

    /**
     * Reads the content of a file.
     * 
     * @param path the path of the file.
     * @param s an InputStream for reading the content of a file or <code>null</code> if content is not requested
     */
    protected boolean readFileContent(String path, InputStream s) {
        // Hook for subclasses that want file content; the base class ignores the stream, and both
        // receivedFile methods discard the returned flag.
        return false;
    }

    /**
     * Calling the method clears this object reseting all containers for new result data.
     */
    public void clear() {
        // Every list goes back to null, so the getters again return the empty constants and the
        // counts return 0.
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
     * @see ISynchronizeResourceCallback#currentServerTime(Date)
     */
    public void currentServerTime(Date date) {
        // Overwrites any earlier value, so only the last reported server time is kept.
        this.serverTime = date;
    }

    /**
     * @see ISynchronizeResourceCallback#receivedFile(IResource, InputStream)
     */
    public boolean receivedFile(IResource file, InputStream content) throws IOException {
        // The resource is classified before its content is offered, so an override of
        // readFileContent finds it already in its list.
        readResource(file);
        readFileContent(file.getPath(), content);
        // Like every other boolean callback here, always returns false.
        return false;
    }

    /**
     * @see ISynchronizeResourceCallback#deleted(IResource)
     */
    public boolean deleted(IResource resource) {
        // Deleted, moved and not-found resources are stored as given, without the type checks of
        // readResource, so they never count toward getTotalCount.
        addDeleted(resource);
        return false;
    }

    /**
     * @see ISynchronizeResourceCallback#moved(IResource)
     */
    public boolean moved(IResource resource) {
        addMoved(resource);
        return false;
    }

    /**
     * @see ISynchronizeResourceCallback#notFound(IResource)
     */
    public boolean notFound(IResource resource) {
        addNotFound(resource);
        return false;
    }

    /**
     * @see ISynchronizeResourceCallback#receivedCollection(IResource)
     */
    public boolean receivedCollection(IResource collection) {
        // Collections carry no content, so only the classification step runs.
        readResource(collection);
        return false;
    }

    /**
     * Calculates the total number of synchronized resources (except forbidden and notApplicable ones).
     * 
     * @return Total number of synchronized resources
     */
    public int getTotalCount() {
        // Counts only the five lists filled by readResource and leaves out deleted, moved,
        // not-found, not-applicable, invalid and forbidden entries. For example, 2 files, 1
        // workspace and 3 deleted resources give 3.
        return getFileCount() + getCollectionCount() + getVcrCollectionCount() + getVcrFileCount() + getWorkspaceCount();
    }

    /**
     * @see IResourceResultSet#getServerTime()
     */
    public Date getServerTime() {
        return serverTime;
    }

    /**
     * @see IResourceResultSet#getCollections()
     */
    public ICollection[] getCollections() {
        // The list is raw, so toArray gets a typed array of matching size to give the result the
        // runtime type that the cast expects; each call returns a new array in insertion order.
        if (collections != null)
            return (ICollection[]) collections.toArray(new ICollection[collections.size()]);
        return NO_COLLECTIONS;
    }

    /**
     * @see IResourceResultSet#getCollectionCount()
     */
    public int getCollectionCount() {
        // getResourceCount maps a list that was never created to 0.
        return getResourceCount(collections);
    }

    /**
     * @see IResourceResultSet#getFiles()
     */
    public IFile[] getFiles() {
        if (files != null)
            return (IFile[]) files.toArray(new IFile[files.size()]);
        return NO_FILES;
    }

    /**
     * @see IResourceResultSet#getFileCount()
     */
    public int getFileCount() {
        return getResourceCount(files);
    }

    /**
     * @see IResourceResultSet#getVcrCollectionCount()
     */
    public int getVcrCollectionCount() {
        return getResourceCount(vcrCollections);
    }

    /**
     * @see IResourceResultSet#getVcrCollections()
     */
    public IVersionControlledResource[] getVcrCollections() {
        if (vcrCollections != null)
            return (IVersionControlledResource[]) vcrCollections.toArray(new IVersionControlledResource[vcrCollections.size()]);
        return NO_VCRS;
    }

    /**
     * @see IResourceResultSet#getVcrFileCount()
     */
    public int getVcrFileCount() {
        return getResourceCount(vcrFiles);
    }

    /**
     * @see IResourceResultSet#getVcrFiles()
     */
    public IVersionControlledResource[] getVcrFiles() {
        if (vcrFiles != null)
            return (IVersionControlledResource[]) vcrFiles.toArray(new IVersionControlledResource[vcrFiles.size()]);
        return NO_VCRS;
    }

    /**
     * @see IResourceResultSet#getWorkspaceCount()
     */
    public int getWorkspaceCount() {
        return getResourceCount(workspaces);
    }

    /**
     * @see IResourceResultSet#getWorkspaces()
     */
    public IWorkspace[] getWorkspaces() {
        if (workspaces != null)
            return (IWorkspace[]) workspaces.toArray(new IWorkspace[workspaces.size()]);
        return NO_WORSPACES;
    }

    /**
     * @see IResourceResultSet#getForbiddenResourcesPaths()
     */
    public String[] getForbiddenResourcesPaths() {
        // Unlike the other getters, this falls back to the shared EmptyArray.STRING_ARRAY rather
        // than to a constant of this class.
        if (forbiddenPaths != null) {
            return (String[]) forbiddenPaths.toArray(new String[forbiddenPaths.size()]);
        }
        return EmptyArray.STRING_ARRAY;
    }

    /**
     * @see IResourceResultSet#receivedFile(IResource, IResponseStream)
     */
    public boolean receivedFile(IResource file, IResponseStream content) throws IOException {
        readResource(file);
        // A null response stream is passed on as a null InputStream, which readFileContent takes
        // to mean that content was not requested.
        InputStream is = (content != null ? content.asStream() : null);
        readFileContent(file.getPath(), is);
        return false;
    }

    /**
     * @see IResourceResultSet#forbidden(String)
     */
    public boolean forbidden(String path) {
        // Fills its list directly rather than through an add helper, with the same lazy creation.
        if (forbiddenPaths == null) {
            forbiddenPaths = new ArrayList();
        }
        forbiddenPaths.add(path);
        return false;
    }

    /**
     * @see IResourceResultSet#getNotFoundResources()
     */
    public IResource[] getNotFoundResources() {
        if (notFoundResources != null) {
            return (IResource[]) notFoundResources.toArray(new IResource[notFoundResources.size()]);
        }
        return NO_NOT_FOUNDS;
    }

    /**
     * @see IResourceResultSet#getNotFoundCount()
     */
    public int getNotFoundCount() {
        return getResourceCount(notFoundResources);
    }

    /**
     * @see IResourceResultSet#notApplicable(IResource)
     */
    public boolean notApplicable(IResource resource) {
        addNotApplicable(resource);
        return false;
    }

    /**
     * @see IResourceResultSet#getNotApplicableResources()
     */
    public IResource[] getNotApplicableResources() {
        if (notApplicableResources != null) {
            return (IResource[]) notApplicableResources.toArray(new IResource[notApplicableResources.size()]);
        }
        return NO_NOT_APPLICABLES;
    }

    /**
     * @see IResourceResultSet#getNotApplicableCount()
     */
    public int getNotApplicableCount() {
        return getResourceCount(notApplicableResources);
    }

    /**
     * @see IResourceResultSet#getDeletedResources()
     */
    public IResource[] getDeletedResources() {
        if (deletedResources != null) {
            return (IResource[]) deletedResources.toArray(new IResource[deletedResources.size()]);
        }
        return NO_DELETED;
    }

    /**
     * @see IResourceResultSet#getDeletedCount()
     */
    public int getDeletedCount() {
        return getResourceCount(deletedResources);
    }

    /**
     * @see IResourceResultSet#getMovedResources()
     */
    public IResource[] getMovedResources() {
        if (movedResources != null) {
            return (IResource[]) movedResources.toArray(new IResource[movedResources.size()]);
        }
        return NO_MOVED;
    }

    /**
     * @see IResourceResultSet#getMovedCount()
     */
    public int getMovedCount() {
        return getResourceCount(movedResources);
    }

    /**
     * @see IResourceResultSet#getInvalidResourcePaths()
     */
    public String[] getInvalidResourcePaths() {
        if (invalidResourcePaths != null) {
            return (String[]) invalidResourcePaths.toArray(new String[invalidResourcePaths.size()]);
        }
        return NO_INVALID;
    }

    /**
     * @see IResourceResultSet#getInvalidCount()
     */
    public int getInvalidCount() {
        return getResourceCount(invalidResourcePaths);
    }

    /**
     * @see IResourceResultSet#invalid(String)
     */
    public boolean invalid(String resourcePathElement) {
        addInvalid(resourcePathElement);
        return false;
    }

    /**
     * @see IResourceResultSet#requestCompleted()
     */
    public void requestCompleted() {
        // Only marks completion; data already collected stays in place until clear().
        requestCompleted = true;
    }

    /**
     * @see IResourceResultSet#getCompleted()
     */
    public boolean getCompleted() {
        return requestCompleted;
    }

    public void currentISN(int ISN) {
        this.ISN = ISN;
    }
}
