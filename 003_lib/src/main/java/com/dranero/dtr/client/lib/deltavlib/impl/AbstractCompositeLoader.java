/*
 * Runs a request whose multistatus response lists composite resources, each with properties that
 * may hold expanded component resources, and turns them into resource objects. execute sends the
 * request, passes the whole entity to onReceivedResponse, then calls onCompositeLoaded for each
 * composite in order. A property with expanded resources becomes an array of component resources,
 * typed through onGetComponentType and handed to onStoreComponent; before that, nested properties
 * holding exactly one expanded resource are stored as second-level components. Plain properties go
 * into the composite's own property cache, and the composite is then passed to onStoreComposite.
 * Subclasses supply the types and storage through the abstract hooks, and describe the property
 * tree with ComponentDef.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Iterator;

abstract class AbstractCompositeLoader
{
   /**
    * An expand-property definition to which named properties are added as child definitions.
    */
   public static class ComponentDef extends ExpandPropertyDef
   {
      public ComponentDef(String name, String namespaceUri)
      {
         super(name, namespaceUri);
      }
      
      public ComponentDef(String name)
      {
         super(name);
      }

      public void addPropertySet(String[] properties)
      {
         // The array is passed to DataUtil before the loop; in the loop, null names are skipped
         // and each child gets the namespace PropertyUtil gives for its name.
         DataUtil.checkArrayForNull(properties);
         for(int i = 0; i < properties.length; ++i)
         {
            String propName = properties[i];
            if(propName != null)
               addChild(new ExpandPropertyDef(propName, PropertyUtil.getNamespaceURI(propName)));
         }
      }
   }
   
   /**
    * Passed to every resource this loader creates.
    */
   private IConnectionIdentifier connectionID;

   protected IConnectionIdentifier getConnectionIdentifier()
   {
      return connectionID;
   }
   
   /**
    * Copies each property element from the iterator into the resource, then returns that same
    * resource.
    */
   protected static BaseResource initializeResource(BaseResource resource, Iterator propertyIt)
   {
      while(propertyIt.hasNext())
      {
         PropertyElement nextProp = (PropertyElement)propertyIt.next();
         resource.localSetProperty(nextProp);
      }
      
      return resource;
   }

   protected void initializeResources(PropertyElement property) throws InvalidPathException
   {
      IResource[]      apiResources = null;
      // The loop is bounded by this count, not by hasNext, so the iterator is expected to yield
      // exactly expandedNum elements.
      int              expandedNum = property.countExpandedResources();
      Iterator         resourceIt = property.getExpandedResources();
      
      for(int i = 0; i < expandedNum; ++i)
      {
         ResourceElement nextResource = (ResourceElement)resourceIt.next();
         
         Iterator resourcePropIt = nextResource.getProperties();
         // Nested properties with exactly one expanded resource are stored as second-level
         // components before the containing array is stored.
         while(resourcePropIt.hasNext())
         {
            PropertyElement nextResourceProp = (PropertyElement)resourcePropIt.next();
            if(nextResourceProp.countExpandedResources() == 1)
               initializeSecondLevelResource(nextResourceProp);
         }
         
         // The type is asked once per resource, based on the containing property; when it is null,
         // that array slot stays null.
         ResourceMetaClass metaClass = onGetComponentType(property);
         if(metaClass != null)
         {
            if(apiResources == null)
               apiResources = (IResource[])Array.newInstance(metaClass.resourceType(), expandedNum);
                
            BaseResource base = metaClass.newInstance(getConnectionIdentifier(), nextResource.getPath());
            // The cache gets all of the element's properties, including those already turned into
            // second-level resources.
            base.initializePropertyCache(nextResource.getProperties());
            apiResources[i] = base;
         }
      }
      
      onStoreComponent(apiResources);
   }
   
   /**
    * Only a property with exactly one expanded resource produces a resource; any other count
    * returns null and stores nothing.
    */
   protected IResource initializeSecondLevelResource(PropertyElement property) throws InvalidPathException
   {
      IResource[] apiResources = null;
      BaseResource base = null;
      
      int expandedNum = property.countExpandedResources();
      if(expandedNum == 1)
      {
         ResourceElement nextResource = (ResourceElement)property.getExpandedResources().next();
         
         ResourceMetaClass metaClass = onGetComponentType(property);
         // With no component type, nothing is stored and null is returned.
         if(metaClass == null)
            return null;
            
         apiResources = (IResource[])Array.newInstance(metaClass.resourceType(), expandedNum);
         base = metaClass.newInstance(getConnectionIdentifier(), nextResource.getPath());
         base.initializePropertyCache(nextResource.getProperties());
         apiResources[0] = base;
         
         onStoreComponent(apiResources);
      }
      
      return base;
   }
   
   protected abstract ResourceMetaClass onGetComponentType(PropertyElement containingProperty);
   
   protected abstract ResourceMetaClass onGetCompositeType();

   protected abstract void onStoreComponent(IResource[] components);
   
   /**
    * Does nothing by default; it is called with the whole multistatus entity before any composite
    * is processed.
    */
   protected void onReceivedResponse(MultiStatusEntity response)
   {
      
   }
   
   protected abstract void onStoreComposite(IResource composite);
   
   protected void onCompositeLoaded(ResourceElement compositeResource) throws VcmFailure
   {
      Iterator      compositePropIt = compositeResource.getProperties();
      BaseResource  compositeBase = onGetCompositeType().newInstance(connectionID, compositeResource.getPath());

      // Used as a flag so the empty cache is set up once, just before the first plain property is
      // stored.
      int notExpandedNum = 0;
      while(compositePropIt.hasNext())
      {
         PropertyElement nextProp = (PropertyElement)compositePropIt.next();
         
         int expandedNum = nextProp.countExpandedResources();
         // Properties with expanded resources become components and are not set on the composite
         // itself.
         if(expandedNum > 0)
            initializeResources(nextProp);
         else
         {
            if(notExpandedNum == 0)
            {
               notExpandedNum++;
               // The cache is set up only when the composite has at least one plain property.
               compositeBase.initializePropertyCache(Collections.EMPTY_LIST.iterator());
            }
            
            compositeBase.localSetProperty(nextProp);
         }
      }

      if(compositeBase != null)
      {
         onStoreComposite(compositeBase);
      }
   }
   
   public AbstractCompositeLoader(IConnectionIdentifier connectionID)
   {
      this.connectionID = connectionID;
   }
   
   public abstract void addComponentDef(ComponentDef componentDef);
   
   public abstract void addSecondLevelComponentDef(ComponentDef secondLevelDef, ComponentDef componentDef);
   
   public void execute(IRequest request) throws VcmFailure
   {
      IResponse response = DeltavCommand.execute(connectionID, request);
      // A response that is not multistatus produces no resources and no error.
      if(response.isMultiStatus())
      {
         MultiStatusEntity entity = (MultiStatusEntity)response.getEntity();
         onReceivedResponse(entity);

         ResourceElement nextComposite = null;
         Iterator compositeResourceIt = entity.getResources();
         // A null iterator means there are no composites to process.
         if(compositeResourceIt == null)
            return;
         while(compositeResourceIt.hasNext())
         {
            nextComposite = (ResourceElement)compositeResourceIt.next();
            onCompositeLoaded(nextComposite);
         }
      }
   }
}
