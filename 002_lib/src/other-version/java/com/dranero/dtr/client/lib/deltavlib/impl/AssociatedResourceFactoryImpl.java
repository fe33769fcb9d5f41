/*
 * Builds typed arrays of client resources by following a named reference property of a given
 * resource. Each public create method resolves the expected target interface by name, looks up its
 * ResourceMetaClass, and passes the source's encoded path, the property name and that meta class
 * to a PropertyExpander. The expander loads the resources over the source's connection template,
 * and the result is cast to the requested array type. Plain paths come instead from PropFindLoader
 * as href strings. Interface Class objects are resolved on first use and kept in static fields.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public class AssociatedResourceFactoryImpl
  implements IAssociatedResourceFactory
{
  /**
   * The logger's class is resolved through classForName on first use and kept in implClass.
   */
  private static final Location LOC = Location.getLocation(AssociatedResourceFactoryImpl.implClass == null ? (AssociatedResourceFactoryImpl.implClass = classForName("com.dranero.dtr.client.lib.deltavlib.impl.AssociatedResourceFactoryImpl")) : AssociatedResourceFactoryImpl.implClass);
  /**
   * These fields stay null until the first call that needs them. They are not synchronized, so
   * concurrent first calls may each resolve the class and store the same Class object.
   */
  static Class implClass;
  static Class workingResourceClass;
  static Class workspaceClass;
  static Class versionClass;
  static Class activityClass;
  static Class versionControlledResourceClass;

  /**
   * A null lookup means the interface has no registered meta class. It is logged and turned into a
   * generic VcmFailure, so callers see only an internal error.
   */
  private static ResourceMetaClass getResourceMetaClass(Class resourceInterface)
    throws VcmFailure
  {
    ResourceMetaClass metaClass = ResourceMetaClass.getMetaClass(resourceInterface);
    if (metaClass != null) {
      return metaClass;
    }
    LOC.errorT("Unknown resource type");
    throw new VcmFailure("client internal error");
  }

  private static IResource[] expandProperty(IResource resourceFrom, String expandPropName, Class expectedTargetType)
    throws VcmFailure
  {
    // The null checks fail fast with NullPointerException before the meta class is looked up or an
    // expander is built.
    if (resourceFrom == null) {
      throw new NullPointerException("null resource for expanding property ");
    }
    if (expandPropName == null) {
      throw new NullPointerException("null expanded property name");
    }

    // getResourceMetaClass runs before the expander is constructed, so an unknown target type
    // throws VcmFailure without loading anything.
    PropertyExpander expander = new PropertyExpander(resourceFrom.getEncodedPath(), expandPropName, getResourceMetaClass(expectedTargetType));

    return expander.loadResources(resourceFrom.getConnectionTemplID());
  }

  public ICheckedOutResource[] createCoResourcesFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    // The array cast succeeds only if the array the expander returns has a runtime component type
    // compatible with ICheckedOutResource; otherwise it throws ClassCastException.
    return (ICheckedOutResource[])expandProperty(resourceFrom, expandPropName, workingResourceClass == null ? (workingResourceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IWorkingResource")) : workingResourceClass);
  }

  public IWorkspace[] createWorkspacesFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    return (IWorkspace[])expandProperty(resourceFrom, expandPropName, workspaceClass == null ? (workspaceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IWorkspace")) : workspaceClass);
  }

  public ICollection[] createCollectionsFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    return (ICollection[])expandProperty(resourceFrom, expandPropName, workspaceClass == null ? (workspaceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IWorkspace")) : workspaceClass);
  }

  public IVersion[] createVersionsFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    return (IVersion[])expandProperty(resourceFrom, expandPropName, versionClass == null ? (versionClass = classForName("com.dranero.dtr.client.lib.deltavlib.IVersion")) : versionClass);
  }

  public IActivity[] createActivitiesFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    return (IActivity[])expandProperty(resourceFrom, expandPropName, activityClass == null ? (activityClass = classForName("com.dranero.dtr.client.lib.deltavlib.IActivity")) : activityClass);
  }

  public IVersionControlledResource[] createVcrResourcesFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    return (IVersionControlledResource[])expandProperty(resourceFrom, expandPropName, versionControlledResourceClass == null ? (versionControlledResourceClass = classForName("com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource")) : versionControlledResourceClass);
  }

  /**
   * Unlike expandProperty, this method does no null checks, so a null resourceFrom fails with
   * NullPointerException on getConnectionTemplID.
   */
  public String[] createResourcePathsFromReference(IResource resourceFrom, String expandPropName)
    throws VcmFailure
  {
    return PropFindLoader.findHrefProperty(resourceFrom.getConnectionTemplID(), resourceFrom.getEncodedPath(), expandPropName);
  }

  /**
   * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, keeping its message.
   * Because that is an Error, the static initializer and the lazy lookups need no try blocks.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
