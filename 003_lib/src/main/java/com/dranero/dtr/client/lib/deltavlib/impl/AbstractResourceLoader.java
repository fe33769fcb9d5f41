/*
 * Sends a request built by a subclass that asks for the properties configured as cached for the
 * meta class's resource type, then walks the multistatus response one resource element at a time.
 * loadResources calls execute, then creates one resource per element and calls initialize(this).
 * During that call the loader acts as the property provider for the element just fetched by
 * getNextResource. Three fields hold the shared state: the response iterator, the current element
 * and the resource count. execute must run before any iteration, and getResource falls back to the
 * first element when none is current yet.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.ICachedPropertyManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Loads resources with their cached properties and provides the properties
 * of the current resource as an IProtocolPropertyProvider.
 */
public abstract class AbstractResourceLoader implements IProtocolPropertyProvider
{
   private Iterator          loadedResources;
   private ResourceElement   resource;

   /**
    * The number of resources in the last response, used to size the array loadResources returns.
    */
   private int size = 0;

   /**
    * Set once by the constructor, which rejects null.
    */
   protected ResourceMetaClass resourceMetaClass;

   public AbstractResourceLoader(ResourceMetaClass resourceMeta)
   {
      if(resourceMeta == null)
         throw new NullPointerException();
      
      resourceMetaClass = resourceMeta;
   }
   
   /**
    * Called by execute before getRequest, so the request includes each name, plus its namespace
    * whenever PropertyUtil finds one.
    */
   protected void setupPropertiesToLoad()
   {
      IPropertyNameIterator propNames = getPropertiesToLoad();

      String nextName = null;
      String namespaceUri = null;
      
      while(propNames.hasNext()) 
      {
         nextName = propNames.next();
         namespaceUri = PropertyUtil.getNamespaceURI(nextName);

         if(namespaceUri != null)
            addPropertyNS(PropertyUtil.getNamespacePrefix(nextName), namespaceUri);
         addPropertyToLoad(nextName);
      }
   }

   protected abstract void addPropertyToLoad(String propName);
   
   protected abstract void addPropertyNS(String prefix, String uri);
   
   protected abstract IRequest getRequest();
   
   protected void setSize(int num)
   {
      size = num;
   }
   
   /**
    * Updates size from the entity and returns its iterator without storing it in loadedResources.
    */
   protected Iterator setResponseResources(MultiStatusEntity entity)
   {
      size = entity.countResources();
      return entity.getResources();
   }
   
   protected IPropertyNameIterator getPropertiesToLoad()
   {
      ICachedPropertyManager settings = DefaultCachedPropertyManager.getInstance();
      // The names come from the DefaultCachedPropertyManager instance, keyed by resource type;
      // null gives an empty iterator, so no properties are requested.
      String[] propNames = settings.getResourceCachedProperties_(resourceMetaClass.resourceType());
      if(propNames == null)
         return PropertyNameIterator.EMPTY_ITERATOR;

      return new PropertyNameIterator(propNames);
   }
   
    protected void execute(IConnectionIdentifier connectionID) throws VcmFailure
    {
        setupPropertiesToLoad();
        IResponse response = DeltavCommand.execute(connectionID, getRequest());
        // Only status 207 is accepted; any other status, including other 2xx codes, throws
        // VcmFailure.
        if(response.getStatus() == 207 /* MultiStatus */)
        {
            // The entity is used only when the response reports its type as "MultiStatusEntity".
            MultiStatusEntity entity = 
                ("MultiStatusEntity".equals(response.getEntityType()) ? 
                    (MultiStatusEntity)response.getEntity() : null); 

            if(entity != null)
            {
                size             = 
                                           entity.countResources();
                // The current element is cleared so that getResource starts again at the first
                // element.
                resource         = null;
                loadedResources  = entity.getResources();

            }
            else
            {
                // State is cleared before throwing, so an iterator from an earlier call is not
                // reused.
                size = 0;
                resource = null;
                loadedResources = null;
               
                throw new VcmFailure("Received invalid response entity");
            }
        }
        else
        {
            throw new VcmFailure("Invalid response entity: multistatus expected");
        }

    }
    public IResource[] loadResources(IConnectionIdentifier connectionID) throws VcmFailure
    {
        execute(connectionID);

        // The length equals countResources, and the loop fills slots until the iterator runs out.
        IResource[] resources = 
            (IResource[])Array.newInstance(resourceMetaClass.resourceType(), size);

        if(resources.length > 0)
        {
            int i = 0;
            while(hasMoreResources())
            {
                ResourceElement nextResource = getNextResource();
                BaseResource resourceBase = 
                    resourceMetaClass.newInstance(connectionID, nextResource.getPath());

                // The element just fetched is current, so the resource reads that element's
                // properties through this loader.
                resourceBase.initialize(this);
                resources[i] = resourceBase;

                ++i;
            }
            return resources;
        }
        return resources;
    }

   /**
    * Returns the current element; when none is current yet, it advances to the first, and throws
    * NoSuchElementException if there is none.
    */
   public ResourceElement getResource()
   {
       //no current resource yet: take the first loaded one
       if (resource == null) {
           if (hasMoreResources()) {
               resource = (ResourceElement)loadedResources.next();
           }
           else {
               throw new NoSuchElementException();
           }
       }

      return resource;
   }

   public int size()
   {
      return size;
   }

    public ResourceElement getNextResource()
    {
        if (loadedResources != null) {
            // Advances and makes the next element current; by the Iterator contract, next throws
            // NoSuchElementException once the elements run out.
            resource = (ResourceElement)loadedResources.next();
            return resource;
        }
        else {
            throw new NoSuchElementException();
        }
    }

    public boolean hasMoreResources()
    {
       // False before execute has run or after it failed.
       return loadedResources == null ? false : loadedResources.hasNext();
    }
   
   public IProtocolPropertyProvider getAsProvider()
   {
      return this;
   }
   
   /**
    * Properties of the current element, taking the first one when none has been fetched yet.
    */
   public Iterator getProperties()
   {
      return getResource().getProperties();
   }
}
