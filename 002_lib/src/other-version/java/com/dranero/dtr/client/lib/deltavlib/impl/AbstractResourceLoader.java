package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides functionality to load {@link IProtocolPropertyProvider property chache provider} for
 * resources which were queried from the server by a DeltaV request sent during {@link #execute}
 * method call.
 */
public abstract class AbstractResourceLoader implements IProtocolPropertyProvider {

    /**
     * Private iterator over the resources which were retrieved from the server for this resource
     * loader.
     */
    private Iterator loadedResources;

    /**
     * Private current available protocol resource.
     * 
     * @see #getResource
     * @see #getNextResource
     */
    private ResourceElement resource;

    /**
     * Private count of resources.
     */
    private int size = 0;

    /**
     * Initializes this loader with the property names specified by the given property iterator.
     * 
     * @param propNames
     *            iterator over the properties to set.
     */
    private void setupPropertiesToLoad(IPropertyNameIterator propNames) {
        String nextName = null;
        String namespaceUri = null;
        // Each name's namespace is registered before the name itself, so the entity already knows
        // the prefix when the property is added; names without a namespace URI add no declaration.
        while (propNames.hasNext()) {
            nextName = propNames.next();
            namespaceUri = PropertyUtil.getNamespaceURI(nextName);
            if (namespaceUri != null) {
                addPropertyNS(PropertyUtil.getNamespacePrefix(nextName), namespaceUri);
            }
            addPropertyToLoad(nextName);
        }
    }

    /**
     * Gets the meta class instance which is used to generate resource instances.
     * 
     * @return the meta class.
     */
    protected abstract ResourceMetaClass getResourceMetaClass();

    /**
     * Adds a property value to load to the entity which wraps the returned properties of all
     * resources.
     * 
     * @param qualifiedName
     *            name of the requested property.
     */
    protected abstract void addPropertyToLoad(String qualifiedName);

    /**
     * Adds a unique namespace definition to the entity which wraps the requested property names.
     * 
     * @param prefix
     *            namespace prefix.
     * @param uri
     *            namespace URI string.
     */
    protected abstract void addPropertyNS(String prefix, String uri);

    /**
     * Gets the request that has been executed to retrieve resource values.
     * <p>
     * Subclasses have to take care to execute this request after {@link #setupPropertiesToLoad
     * setting up properties} because the returnesd request should in general contain the set
     * properties.
     * 
     * @return the request instance.
     */
    protected abstract IRequest getRequest();


    /**
     * Updates the current resource count. Note that this count could become invalidated, e.g. if
     * the current loader implementation does not ensure that the received response entity contains
     * <b>all</b> requested resources.
     * 
     * @param count
     *            the updated amount of resources which are available.
     */
    protected void setSize(int count) {
        size = count;
    }

    /**
     * Stores data which are provided by the given response entity.
     * <p>
     * Overriders may redefine this method when they want to introduce some sideeffects when the
     * response is retrieved (for example providing some statistics about the received resources). <br>
     * Note that every implementation of <code>setResponseResources</code> must give the default
     * implementation a chance to initialize this loader properly.
     * 
     * @param response
     *            the multistatus response entity.
     * @return an iterator over the loaded resources.
     */
    protected Iterator setResponseResources(MultiStatusEntity response) {
        // loadResources sizes its result array from this count, so an override that skips this
        // call leaves size and the iterator unset.
        size = response.countResources();
        return response.getResources();
    }

    /**
     * Gets the property names to load for resources.
     * <p>
     * This method returns an iterator over the resource properties which are part of the cached
     * properties for the resource type that is managed by this loader.
     * <p>
     * Subclasses may override this method if other property names are desired. Be sure to set the
     * namespaces and prefixes of the provided properties, otherwise they cannot be applied to the
     * resources.
     * 
     * @return the resource property names.
     * @see #execute
     * @see DefaultCachedPropertyManager#getResourceCachedProperties
     * @see ResourceMetaClass#resourceType
     */
    protected IPropertyNameIterator getPropertiesToLoad() {
        ICachedPropertyManager manager = DefaultCachedPropertyManager.getInstance();
        IPropertyNameIterator propIt =
            manager.getResourceCachedProperties(getMetaClass().resourceType());
        // A null from the manager means no cached properties for the type; an empty iterator makes
        // setupPropertiesToLoad add nothing.
        if (propIt == null) {
            return new PropertyNameIterator(new String[0]);
        }
        return propIt;
    }

    /**
     * Initializes this object with the given properties. The method executes a command which gets
     * the cached properties of the resources that have been specified by the meta class. If the
     * command was <b>not</b> successfully executed a {@link VcmFailure} is thrown. The current
     * loader implementation expects the command to return a {@link MultiStatusEntity}. When
     * received from the protocol this method obtains a list of resources which is then returned in
     * correspondace to {@link #loadResources}.
     * <p>
     * Note that most subclasses will define the properties to load independent of the given
     * argument. Nevertheless they <b>must</b> call this method in order to assure correct
     * execution.
     * 
     * @param propertyNames
     *            iterator over the properties to set
     * @throws VcmFailure
     *             if the created command was not executed successfully.
     * @see #getPropertiesToLoad
     * @see ResourceMetaClass#resourceType
     * @see DefaultCachedPropertyManager#getResourceCachedProperties
     */
    protected void execute(int conTemplID, IPropertyNameIterator propertyNames) throws VcmFailure {
        // Properties must be set up before getRequest is sent, because the request is expected to
        // carry them.
        setupPropertiesToLoad(propertyNames);
        IResponse response = DeltavCommand.execute(conTemplID, getRequest());
        // 207 is the HTTP Multi-Status code; any other status is rejected without touching the
        // loader's fields.
        if (response.getStatus() == 207) {
            MultiStatusEntity entity = null;
            if ("MultiStatusEntity".equals(response.getEntityType())) {
                entity = (MultiStatusEntity) response.getEntity();
            }
            if (entity != null) {
                resource = null;
                loadedResources = setResponseResources(entity);
                return;
            }
            // Clearing the fields makes hasMoreResources false and getResource throw, so nothing
            // from an earlier execute stays readable.
            size = 0;
            resource = null;
            loadedResources = null;
            throw new VcmFailure("Received invalid response entity");
        }
        throw new VcmFailure("Invalid response entity: multistatus expected");
    }

    /**
     * Initializes this object with default cached properties. The method executes a command which
     * gets cached properties which are stored in the {@link ICachedPropertyManager property manager}
     * . If the command was <b>not</b> successfully executed a {@link VcmFailure} is thrown. When
     * received from the protocol this method obtains a list of resources which is then returned in
     * correspondace to {@link #loadResources}.
     * 
     * @throws VcmFailure
     *             if the created command was not executed successfully.
     * @see #getPropertiesToLoad
     * @see DefaultCachedPropertyManager#getResourceCachedProperties
     */
    public void execute(int conTemplID) throws VcmFailure {
        execute(conTemplID, getPropertiesToLoad());
    }

    /**
     * Loads the resources properties. The current loader implementation creates resource instances
     * as specified by {@link #getMetaClass this loaders meta class} using the
     * {@link ResourceMetaClass#newInstance newInstance} method. The resources are initialized with
     * the current loaders {@link #getAsProvider provider} after each loaded resource entity was
     * analyzed.
     * <p>
     * Note that calling this method rejects usage of {@link #getResourceProperties} and
     * {@link #hasMoreResources()}.
     * 
     * @throws VcmFailure
     *             if the resources could not be loaded correctly.
     * @return the resources queried by this loader.
     * @see ResourceMetaClass#newInstance(int, String)
     * @see BaseResource#initialize
     */
    public IResource[] loadResources(int conTemplID) throws VcmFailure {
        // execute sets size; with no resources the empty typed array is returned without
        // iterating.
        execute(conTemplID);
        // The element type is the meta class's resource type, not IResource, so callers can cast
        // the result to the narrower interface array. Example: three activities give an array of
        // length 3 with that element type.
        IResource[] resources =
            (IResource[]) Array.newInstance(getResourceMetaClass().resourceType(), size);
        if (resources.length == 0) {
            return resources;
        }
        IProtocolPropertyProvider provider = this;
        int i = 0;
        // Slots are filled in iterator order; any slot beyond the number of yielded elements stays
        // null.
        while (hasMoreResources()) {
            // getNextResource also sets the current resource, so getProperties and getEncodedPath
            // on this provider refer to this element while initialize runs.
            ResourceElement nextResource = getNextResource();
            try {
                BaseResource resourceBase =
                    getResourceMetaClass().newInstance(conTemplID, nextResource.getPath());
                resourceBase.initialize(provider);
                resources[i] = resourceBase;
                i++;
            } catch (InvalidPathException e) {
                throw new VcmFailure("Received invalid href from server");
            }
        }
        return resources;
    }

    /**
     * @see #getProperties
     */
    public Iterator getResourceProperties() {
        return getResource().getProperties();
    }

    /**
     * Gets single protocol resource which is available next. Note that it is only be possible to
     * call {@link #getProperties getProperties} for the retrieved element. This prohibits further
     * calls of {@link #hasMoreResources}.
     * 
     * @return the protocol resource instance.
     * @throws NoSuchElementException
     *             if no more resources are aviable.
     * @see #hasMoreResources()
     */
    public ResourceElement getResource() {
        // Advances at most once: repeated calls return the same element until getNextResource
        // moves on.
        if (resource == null) {
            if (!hasMoreResources()) {
                throw new NoSuchElementException();
            }
            resource = (ResourceElement) loadedResources.next();
        }
        return resource;
    }

    /**
     * Gets the overall count of resources that are available.
     * 
     * @return the resource count.
     */
    public int size() {
        return size;
    }

    /**
     * Gets single protocol resource which is available next.
     * 
     * @return the protocol resource instance.
     * @throws NoSuchElementException
     *             if no more resources are aviable.
     * @see #hasMoreResources()
     * @see #getResource()
     * @see #getProperties
     */
    public ResourceElement getNextResource() {
        // The iterator is null before execute has succeeded and after a rejected response entity.
        if (loadedResources != null) {
            resource = (ResourceElement) loadedResources.next();
            return resource;
        }
        throw new NoSuchElementException();
    }

    /**
     * Checks if more protocol resource instances are available.
     * 
     * @see #getResource
     */
    public boolean hasMoreResources() {
        return loadedResources != null && loadedResources.hasNext();
    }

    public IProtocolPropertyProvider getAsProvider() {
        return this;
    }

    /**
     * @see #getResourceProperties
     */
    public Iterator getProperties() {
        return getResourceProperties();
    }

    public ResourceMetaClass getMetaClass() {
        return getResourceMetaClass();
    }

    /**
     * @see #getResource
     */
    public String getEncodedPath() {
        return getResource().getPath();
    }
}
