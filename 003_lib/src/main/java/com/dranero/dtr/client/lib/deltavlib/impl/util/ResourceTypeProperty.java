/*
 * Turns a parsed DAV resourcetype property into one of a fixed set of shared cacheable objects,
 * one per resource type, all built at class load through createCacheableObject. getResourceType
 * walks the child elements and picks the constant for the type it recognises. A collection that is
 * also a principal maps to a combined constant whose value holds both a principal and a collection
 * element.
 */
package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;

/**
 * Converts between protocol and API enums for resource types.
 *
 */
public abstract class ResourceTypeProperty extends CacheablePropertyProvider
{
  public static final String COLLECTION = "collection";
  public static final String ACTIVITY = "activity";
  public static final String BASELINE = "baseline";
  public static final String VERSION_HISTORY = "version-history";
  public static final String PRINCIPAL = "principal";
  public static final String WORKING_RESOURCE = "working-resource";
  public static final String WORKING_COLLECTION = "working-collection";
  public static final String WORKSPACE = "workspace";


  public static final IConvertableCachedObj TYPE_COLLECTION = createTypeProperty(COLLECTION);
  public static final IConvertableCachedObj TYPE_ACTIVITY = createTypeProperty(ACTIVITY);
  public static final IConvertableCachedObj TYPE_BASELINE = createTypeProperty(BASELINE);
  public static final IConvertableCachedObj TYPE_VERSION_HISTORY = createTypeProperty(VERSION_HISTORY);
  public static final IConvertableCachedObj TYPE_PRINCIPAL = createTypeProperty(PRINCIPAL);
  /**
   * File resources are the case with no type element at all, so this object is built with a null
   * child.
   */
  public static final IConvertableCachedObj TYPE_FILE = createCacheableObject("DAV", DAV.RESOURCETYPE.localName, null, null);
  public static final IConvertableCachedObj TYPE_WORKING_RESOURCE = createTypeProperty(WORKING_RESOURCE);
  public static final IConvertableCachedObj TYPE_WORKING_COLLECTION = createTypeProperty(WORKING_COLLECTION);
  public static final IConvertableCachedObj TYPE_WORKSPACE = createTypeProperty(WORKSPACE);

  /**
   * Returned only when both principal and collection appear among the children.
   */
  public static final IConvertableCachedObj TYPE_COLLECTION_PRINCIPAL = createPrincipalCollectionTypeProperty();


    /**
     * Converts the PropertyElement to a cacheable object
     *
     * @param element - property to be converted
     * @return ConvertableCachedObj
     */
    public static IConvertableCachedObj getResourceType(PropertyElement element)
  {
    // Stays null when the namespace is not DAV or when no child has a recognised name.
    IConvertableCachedObj resourceType = null;

     // skip any non DAV namespace properties
    if("DAV:".equals(element.getNamespaceURI())){

      Element child = element.firstChild();
      // an empty resource type is treated as a resource of type file
      if(child == null){
        return TYPE_FILE;
      }

      // a resource can have multiple resource types
      for(; child != null; child = child.next()){
        String propName = child.getName();
        if(propName.equals(COLLECTION)) {
          // The identity checks here and for principal make both orders give the combined type:
          // for collection then principal, the first step sets TYPE_COLLECTION and the second sees
          // it and sets TYPE_COLLECTION_PRINCIPAL. For principal, collection, collection, the
          // third step sees the combined value rather than TYPE_PRINCIPAL and sets
          // TYPE_COLLECTION.
          resourceType = (resourceType == TYPE_PRINCIPAL) ? TYPE_COLLECTION_PRINCIPAL :  TYPE_COLLECTION;
        }
        else if(propName.equals(WORKING_RESOURCE)) {
          resourceType = TYPE_WORKING_RESOURCE;
        }
        else if(propName.equals(WORKING_COLLECTION)) {
          resourceType = TYPE_WORKING_COLLECTION;
        }
        else if(propName.equals(WORKSPACE)) {
          resourceType = TYPE_WORKSPACE;
        }
        else if(propName.equals(ACTIVITY)) {
          resourceType = TYPE_ACTIVITY;
        }
        else if(propName.equals(VERSION_HISTORY)) {
          resourceType = TYPE_VERSION_HISTORY;
        }
        else if(propName.equals(BASELINE)) {
          resourceType = TYPE_BASELINE;
        }
        else if (propName.equals(PRINCIPAL)) {
          resourceType = (resourceType == TYPE_COLLECTION) ? TYPE_COLLECTION_PRINCIPAL :  TYPE_PRINCIPAL;
        }
      }
    }
    return resourceType;
  }

  private static IConvertableCachedObj createTypeProperty(String typeElementName) {
    return createCacheableObject("DAV", DAV.RESOURCETYPE.localName,
             PropertyFactoryImpl.getInstance().createDavElement(typeElementName), null);
  }

  /**
   * Starts from a principal element and adds a collection element to it with addNextChild, so a
   * single cached resourcetype value carries both type names.
   */
  private static IConvertableCachedObj createPrincipalCollectionTypeProperty() {
    IMutableElement children = PropertyFactoryImpl.getInstance().createDavElement(PRINCIPAL);
    children.addNextChild(PropertyFactoryImpl.getInstance().createDavElement(COLLECTION));
    return createCacheableObject("DAV", DAV.RESOURCETYPE.localName, children, null);
  }

}
