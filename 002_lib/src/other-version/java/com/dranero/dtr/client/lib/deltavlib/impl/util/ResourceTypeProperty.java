/*
 * Maps a DAV resourcetype property element to one of a fixed set of shared resource-type objects,
 * built once when the class loads. Each TYPE_ constant holds a resourcetype value with one DAV
 * child element, named by the matching string constant. TYPE_FILE has no child, and
 * TYPE_COLLECTION_PRINCIPAL holds both principal and collection. getResourceType reads the
 * element's children and returns one of these same instances, so callers can compare results by
 * identity.
 */
package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

public abstract class ResourceTypeProperty extends CacheablePropertyProvider {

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
     * Has no child element. getResourceType returns it for an empty DAV resourcetype, the case of
     * a plain non-collection resource.
     */
    public static final IConvertableCachedObj TYPE_FILE = createCacheableObject("DAV", DAV.RESOURCETYPE.localName, null, null);
    public static final IConvertableCachedObj TYPE_WORKING_RESOURCE = createTypeProperty(WORKING_RESOURCE);
    public static final IConvertableCachedObj TYPE_WORKING_COLLECTION = createTypeProperty(WORKING_COLLECTION);
    public static final IConvertableCachedObj TYPE_WORKSPACE = createTypeProperty(WORKSPACE);
    
    // Combination of collection and principal
    public static final IConvertableCachedObj TYPE_COLLECTION_PRINCIPAL = createPrincipalCollectionTypeProperty();

    
    /**
     * Only the "DAV:" namespace is read, and any other namespace returns null. When several
     * children appear, the last recognised one wins, except that collection and principal
     * together, in either order, give TYPE_COLLECTION_PRINCIPAL. Example: for the children
     * principal then collection, principal sets TYPE_PRINCIPAL, and collection sees that and
     * yields the combination. Unknown names leave the result unchanged, so children with only
     * unknown names return null.
     */
    public static IConvertableCachedObj getResourceType(PropertyElement element) {
        IConvertableCachedObj resourceType = null;
        
        if ("DAV:".equals(element.getNamespaceURI())) {
            Element child = element.firstChild();
            if (child == null) {
                return TYPE_FILE;
            }
            while (child != null) {
                String propName = child.getName();
                
                if (propName.equals(COLLECTION)) {
                    resourceType = (resourceType == TYPE_PRINCIPAL ? TYPE_COLLECTION_PRINCIPAL : TYPE_COLLECTION);
                }
                else if (propName.equals(WORKING_RESOURCE)) {
                    resourceType = TYPE_WORKING_RESOURCE;
                }
                else if (propName.equals(WORKING_COLLECTION)) {
                    resourceType = TYPE_WORKING_COLLECTION;
                }
                else if (propName.equals(WORKSPACE)) {
                    resourceType = TYPE_WORKSPACE;
                }
                else if (propName.equals(ACTIVITY)) {
                    resourceType = TYPE_ACTIVITY;
                }
                else if (propName.equals(VERSION_HISTORY)) {
                    resourceType = TYPE_VERSION_HISTORY;
                }
                else if (propName.equals(BASELINE)) {
                    resourceType = TYPE_BASELINE;
                }
                else if (propName.equals(PRINCIPAL)) {
                    // Mirrors the check in the collection branch, so the combination is found
                    // whichever of the two names comes first.
                    resourceType = (resourceType == TYPE_COLLECTION ? TYPE_COLLECTION_PRINCIPAL : TYPE_PRINCIPAL);
                }
                
                child = child.next();
            }
        }
        return resourceType;
    }
    

    /**
     * Wraps a single DAV child element named typeElementName as the value of the DAV resourcetype
     * property.
     */
    private static IConvertableCachedObj createTypeProperty(String typeElementName) {
        return createCacheableObject("DAV", DAV.RESOURCETYPE.localName, 
                                     PropertyFactoryImpl.getInstance().createDavElement(typeElementName), null);
    }

    
    private static IConvertableCachedObj createPrincipalCollectionTypeProperty() {
        IMutableElement children = PropertyFactoryImpl.getInstance().createDavElement(PRINCIPAL);
        // Attaches a collection element after principal, so the one value carries both types in
        // that order.
        children.addNextChild(PropertyFactoryImpl.getInstance().createDavElement(COLLECTION));
        
        IConvertableCachedObj resourceType = createCacheableObject("DAV", DAV.RESOURCETYPE.localName, 
                                                                  children, null);
        return resourceType;
    }
}
