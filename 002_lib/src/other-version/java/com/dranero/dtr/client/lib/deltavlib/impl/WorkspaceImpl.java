/*
 * Represents a workspace collection. It always reports itself as a collection and a workspace and
 * never as a file, so no property read is needed for those answers. The current activity set, the
 * baseline-controlled collection set and the checkout set are all href-valued properties that the
 * association factory resolves into resource objects. Only the activity set can be written back,
 * as hrefs. The cached property names are looked up by the IWorkspace interface class, which is
 * resolved once through classForName.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

class WorkspaceImpl 
  extends CollectionImpl
  implements IWorkspace {
  
  /**
   * Filled lazily by getInitialPropertyNames and reused afterwards.
   */
  static Class iWorkspaceClass;

  protected IPropertyNameIterator getInitialPropertyNames() {
    IPropertyNameIterator propNameIt = 
      PROPERTY_MANAGER.getResourceCachedProperties( iWorkspaceClass == null ? (iWorkspaceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IWorkspace")) : iWorkspaceClass);

    // A registry miss becomes the empty iterator instead of null.
    if (propNameIt == null)
      return PropertyNameIterator.EMPTY_ITERATOR;

    return propNameIt;
  }

public WorkspaceImpl(int conTemplID, String path) throws InvalidPathException {
  super(conTemplID, path);
}

/* protected */ WorkspaceImpl(BaseResource resource) {
  super(resource);
}
  
public IActivity[] getCurrentActivitySet() 
  throws VcmFailure {
  // The factory is obtained from the ResFactoryMgrImpl singleton, while the other getters use
  // resourceFactoryManager().
  IAssociatedResourceFactory factory = ResFactoryMgrImpl.getInstance().getAssocFactory();
  return factory.createActivitiesFromReference(this, DAV.CURRENT_ACTIVITY_SET.qualifiedName);
}

public void setCurrentActivitySet(IActivity[] activities) throws VcmFailure {
  // Overwrites the current activity set with the hrefs of the given activities.
  setHrefProperty(DAV.CURRENT_ACTIVITY_SET.qualifiedName, activities);
}
  
public ICollection[] getBaselineControlledCollectionSet() 
  throws VcmFailure {
  IAssociatedResourceFactory factory = resourceFactoryManager().getAssocFactory();
  return factory.createCollectionsFromReference(this, DAV.BASELINE_CONTROLLED_COLLECTION_SET.qualifiedName);
}
  
public ICheckedOutResource[] getCheckoutSet() 
  throws VcmFailure {
  IAssociatedResourceFactory factory = resourceFactoryManager().getAssocFactory();
  // Each href in the workspace checkout-set property becomes a checked-out resource object.
  return factory.createCoResourcesFromReference(this, DAV.WORKSPACE_CHECKOUT_SET.qualifiedName);
}
/**
 * Fixed answers that do not depend on any server property.
 */
public boolean isFile() {
  return false;
}
  
public boolean isCollection() {
  return true;
}
  
public boolean isWorkspace() throws VcmFailure {
  return true;
}
  
public IWorkspace getAsWorkspace() throws VcmFailure {
  return this;
}

/**
 * Converts ClassNotFoundException into NoClassDefFoundError, so the lazy lookup of IWorkspace
 * needs no throws clause.
 */
static Class classForName(String name) {
       try {
                       return Class.forName(name);
       } catch (ClassNotFoundException e){
                       throw new NoClassDefFoundError(e.getMessage());
       }

  }

}
