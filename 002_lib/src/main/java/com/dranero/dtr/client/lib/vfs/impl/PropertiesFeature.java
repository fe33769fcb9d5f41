/*
 * Reads and writes properties of DeltaV resources for folder items, workspaces and workspace
 * folders, and prints version and property listings. For a folder item it first picks the resource
 * holding the current content (new, working, synced or active version, or the VCR resource), then
 * reads through VfsProperty or writes through internalSetProperty. Property names are
 * prefix:localName strings whose prefixes map to namespace URIs in the static NSPrefixToUriMap,
 * which registerNamespace extends and the write path consults. Failures from the DeltaV layer come
 * back as VfsException, and failed writes are also logged through VfsActionRecorder.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.QualifiedName;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsContext;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsRemoteLocator;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class PropertiesFeature {

    private static final Location LOCATION = Location.getLocation(PropertiesFeature.class);

    /**
     * Turns a VcmFailure from the resource into a VfsException that keeps the original as its
     * cause.
     */
    String[] getPropertyNames(IResource dvResource) throws VfsException {
	try {
	    return dvResource.getPropertyNames();
	} catch (VcmFailure ex) {
	    throw new VfsException("Could not get property names", ex);
	}
    }

    IVfsProperty getProperty(IResource asResource, String propertyName) throws VfsException {
	return VfsProperty.getProperty(asResource, propertyName);
    }

    /**
     * Returns the item's resource id, read as the value of the first child of the RESOURCE_ID
     * property, or "?" when no resource can be chosen or the property has no children.
     */
    public String toString(IVfsActivityRecordedFolderItem synchItem, boolean fromVcr) throws VfsException {
	VfsActivityRecordedFolderItem id = (VfsActivityRecordedFolderItem) synchItem;
	IResource dvResource;
	if (fromVcr) {
	    dvResource = id.getVcrResource();
	} else {
	    // A checked-out item uses its local state: the new resource when it exists only locally,
	    // else the working resource; an item not checked out falls back from synced version to
	    // active version.
	    if (synchItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
		// use the locally changed version as the resource:
		if (synchItem.getLocationState() == VfsFolderItemLocationState.LOCAL_ONLY) {
		    dvResource = id.getDvNewResource();
		} else {
		    dvResource = id.getDvWorkingResource();
		}
	    } else {
		if (synchItem.getSyncedVersion() != null) {
		    dvResource = ((VfsVersion) id.getSyncedVersion()).getDvVersion();
		} else {
		    if (synchItem.getActiveVersion() != null) {
			dvResource = ((VfsVersion) id.getActiveVersion()).getDvVersion();
		    } else {
			return "?";
		    }
		}
	    }
	}
	IVfsProperty propertyRet = getProperty(dvResource, VfsXcmProperty.RESOURCE_ID.getCompletePropertyName());
	if (propertyRet != null && propertyRet.hasChildren()) {
	    return propertyRet.getChildren()[0].getValue();
	}
	return "?";
    }

    public IVfsProperty[] getAllVcrProperties(IVfsActivityRecordedFolderItem synchItem) throws VfsException {
	VfsActivityRecordedFolderItem id = (VfsActivityRecordedFolderItem) synchItem;
	IResource dvResource = id.getVcrResource();
	return getAllProperties(dvResource);
    }

    /**
     * Picks the resource as toString does with fromVcr false, except that the new resource is
     * chosen by the CHECKED_OUT_FOR_CREATE activity state instead of the LOCAL_ONLY location
     * state; with no synced or active version it returns an empty array.
     */
    public IVfsProperty[] getAllVersionProperties(IVfsActivityRecordedFolderItem synchItem) throws VfsException {
	VfsActivityRecordedFolderItem id = (VfsActivityRecordedFolderItem) synchItem;
	IResource dvResource;
	if (synchItem.getActivityState() != VfsFolderItemActivityState.NOT_CHECKED_OUT) {
	    if (synchItem.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
		dvResource = id.getDvNewResource();
	    } else {
		dvResource = id.getDvWorkingResource();
	    }
	} else {
	    if (synchItem.getSyncedVersion() != null) {
		dvResource = ((VfsVersion) id.getSyncedVersion()).getDvVersion();
	    } else {
		if (synchItem.getActiveVersion() != null) {
		    dvResource = ((VfsVersion) id.getActiveVersion()).getDvVersion();
		} else {
		    return new IVfsProperty[]{};
		}
	    }
	}
	return getAllProperties(dvResource);
    }

    /**
     * Null gives an empty array. Each qualified name becomes prefix:localName, with the prefix
     * taken from NSPrefixToUriMap for its URI, and all values are then fetched by one
     * VfsProperty.getProperties call; the result order is the iteration order of the returned map.
     */
    public IVfsProperty[] getAllProperties(IResource dvResource) throws VfsException {
	if (dvResource == null) {
	    return new IVfsProperty[]{};
	}
	VfsXcmClientProperty.NAMESPACE_URI.toString();
	QualifiedName[] qnames = new QualifiedName[]{};
	try {
	    // The cache is cleared before the names are read, so earlier cached entries are not reused
	    // for this listing.
	    dvResource.getPropertyCacheControl().clearAll();
	    qnames = dvResource.getQPropertyNames();
	} catch (VcmFailure ex) {
	    throw new VfsException("Getting property names failed (" + ex.getMessage() + ").", ex);
	}
	ArrayList strs = new ArrayList(qnames.length);
	for (int i = 0; i < qnames.length; i++) {
	    QualifiedName qName = qnames[i];
	    String prefix = NSPrefixToUriMap.getOrGeneratePrefixForUri(qName.namespaceUri);
	    strs.add(prefix + ':' + qName.localName);
	}
	String[] strArray = (String[]) strs.toArray(new String[strs.size()]);
	Map mapAll = VfsProperty.getProperties(dvResource, strArray);
	Iterator iter = mapAll.values().iterator();
	IVfsProperty[] vfsProps = new IVfsProperty[mapAll.values().size()];
	for (int i = 0; i < vfsProps.length; i++) {
	    vfsProps[i] = (IVfsProperty) iter.next();
	}
	return vfsProps;
    }

    Map getProperties(IResource dvResource, String[] names) throws VfsException {
	return VfsProperty.getProperties(dvResource, names);
    }

    void refreshAllProperties(VfsFolderItem item) throws VfsException {
	try {
	    // Refreshes only the newest DeltaV resource of the item, turning a VcmFailure into a
	    // VfsException with the same message.
	    item.getNewestDeltaVResource().refresh();
	} catch (VcmFailure ex) {
	    throw new VfsException(ex.getMessage(), ex);
	}
    }

    boolean isPropertyModifiable(VfsFolderItem item, String propertyName) {
	// Returns false for every item and name.
	return false;
    }

    String[] getModifiablePropertyNames(VfsFolderItem item) {
	throw new UnsupportedOperationException("Not yet implemented.");
    }

    /**
     * The name is split at its last colon: "p:q:r" gives prefix "p:q" and local name "r", and a
     * name without a colon skips both namespace checks. A prefix equal to the client namespace URI
     * or "XCM_CLIENT" is refused, and any other prefix must already be bound in NSPrefixToUriMap;
     * each refusal is logged before it is thrown.
     */
    void internalSetProperty(IResource dvResource, String name, String value) throws VfsException {
	String namespace = null;
	String localName = name;
	int index = localName.lastIndexOf(":");
	if (index >= 0) {
	    namespace = localName.substring(0, index);
	    localName = localName.substring(index + 1);
	}
	if (namespace != null) {
	    if (namespace.equals(VfsXcmClientProperty.NAMESPACE_URI)
		    || namespace.equals("XCM_CLIENT")) {
		String msg = "Setting property failed ( " + "name '" + name + "', " + "value '" + value + "' ), "
			+ "because properties with namespace/prefix '" + namespace + "' are protected";
		VfsException vfsEx = new VfsException(msg);
		VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, dvResource, vfsEx.getMessage());
		throw vfsEx;
	    }
	    // the prefix must be bound to a namespace
	    String uri = NSPrefixToUriMap.getUriForPrefix(namespace);
	    if (uri == null) {
		String msg = "Setting property failed ( " + "name '" + name + "', " + "value '" + value + "' ), "
			+ "because namespace prefix '" + namespace + "' is not registered";
		VfsException vfsEx = new VfsException(msg);
		VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, dvResource, vfsEx.getMessage());
		throw vfsEx;
	    }
	}

	try {
	    // An existing mutable property is reused and given the new value; otherwise a new property
	    // is built from the split prefix and local name.
	    IProperty prop = dvResource.getProperty(name);
	    IMutableProperty mutableProp;
	    if (prop != null && prop instanceof IMutableProperty) {
		mutableProp = (IMutableProperty) prop;
	    } else {
		mutableProp = PropertyFactoryAccess.getFactory().createProperty(namespace, localName);
	    }
	    mutableProp.setValue(value);
	    try {
		dvResource.setProperties(new IProperty[]{mutableProp});
	    } catch (VcmFailure ex) {
		String msg;
		// Status 404 and 403 get readable messages, and any other status keeps the failure's own
		// message; the message is logged, then thrown.
		if (ex.getStatusCode() == 404) {
		    msg = "Property ( " + "name '" + name + "', " + "value '" + value + "' ) was not found";
		} else if (ex.getStatusCode() == 403) {
		    msg = "Not allowed to change/add the property ( " + "name '" + name + "', " + "value '" + value
			    + "' )";
		} else {
		    msg = ex.getMessage();
		}
		VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, dvResource, msg);
		throw new VfsException(msg, ex);
	    }
	} catch (VcmFailure ex) {
	    // Reached when a step before setProperties fails with a VcmFailure, such as reading the
	    // existing property or building the new one.
	    VfsException vfsEx = new VfsException("Setting property '" + name + "' to value '" + value + "' "
		    + "failed.", ex);
	    VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, dvResource, vfsEx.getMessage());
	    throw vfsEx;
	}
    }

    void setProperty(VfsActivityRecordedFolderItem synchItem, String name, String value, IVfsActivity activity) throws VfsException {
	// Checkout runs before the resource is fetched, so the newest resource for the activity is
	// read after the item has been checked out.
	synchItem.ensureCheckoutForPropertyHandling(activity);
	IResource dvResource = synchItem.getNewestDeltaVResource((VfsActivity) activity);
	internalSetProperty(dvResource, name, value);
    }

    void setProperty(VfsWorkspace workspace, String name, String value) throws VfsException {
	// Workspace properties are written on the workspace resource itself.
	IResource dvResource = workspace.getDvWorkspace();
	internalSetProperty(dvResource, name, value);
    }

    void setProperty(VfsWorkspaceFolder workspaceFolder, String name, String value) throws VfsException {
	// Workspace folder properties go to the folder's VCR resource.
	IResource vcrResource = workspaceFolder.getVcrResource();
	internalSetProperty(vcrResource, name, value);
    }

    String getPrefixForNamespaceUri(String namespaceUri) {
	return NSPrefixToUriMap.getPrefixForUri(namespaceUri);
    }

    /**
     * Binds the prefix in the shared static map, so later writes using it pass the registration
     * check in internalSetProperty; a binding failure becomes a VfsException.
     */
    void registerNamespace(String prefix, String uri) throws VfsException {
	try {
	    NSPrefixToUriMap.bindPrefixToNamespace(prefix, uri);
	} catch (NSPrefixBindingException ex) {
	    throw new VfsException("Register namespace failed: prefix '" + prefix + "', uri '" + uri + "'", ex);
	}
    }

    /**
     * Prints the version of the client and, for each root remote locator of the given context, the version
     * information of the server.
     */
    public void printInfoProperties(IVfsContext vc) {
	Logbook.getPlainChapter().println("");
	Logbook.getPlainChapter().println("DTR Client ");
	Logbook.getPlainChapter().println("    Version: " + VersionedFileSystemManager.CLIENT_VERSION);
	// With no context only the client part and its leading blank line are printed, without the
	// closing blank line.
	if (vc == null) {
	    return;
	}
	IVfsRemoteLocator[] rootVrls = vc.getRootRemoteLocators();
	for (int i = 0; i < rootVrls.length; i++) {
	    IVfsRemoteLocator vrl = rootVrls[i];
	    try {
		// For each root locator a proxy resource is built from its connection template and path,
		// and its version property set is indexed by qualified name; a failure for one locator is
		// logged and the loop goes on with the next.
		IResource dvResource = ResourceFactoryManager.getInstance().getProxyFactory().createResource(vrl.getConnectionTemplateId(), vrl.getAbsoluteRemotePath());
		IProperty[] props = dvResource.getPropertySet(VfsXcmClientProperty.VERSION_PROPERTIES);
		HashMap qnmCollection = new HashMap();
		for (int j = 0; j < props.length; j++) {
		    IProperty prop = props[j];
		    qnmCollection.put(prop.getQualifiedName(), prop.getValue());
		}
		Logbook.getPlainChapter().println("DTR Server " + dvResource.getPersistentURL());
		printIfAvailable("    Version: ",
			(String) qnmCollection.get(VfsXcmProperty.SERVER_VERSION.getCompletePropertyName()));
		if ((String) qnmCollection.get(VfsXcmClientProperty.MIN_CLIENT_VERSION.getCompletePropertyName()) != "") {
		    printIfAvailable(
			    "    Minimum accepted client version: ",
			    (String) qnmCollection.get(VfsXcmClientProperty.MIN_CLIENT_VERSION.getCompletePropertyName())
			    );
		}
		// The maximum line is left out when the value is exactly "~".
		if (!"~".equals(qnmCollection.get(VfsXcmClientProperty.MAX_CLIENT_VERSION.getCompletePropertyName()))) {
		    printIfAvailable(
			    "    Maximum accepted client version: ",
			    (String) qnmCollection.get(VfsXcmClientProperty.MAX_CLIENT_VERSION.getCompletePropertyName())
			    );
		}
		printIfAvailable(
			"    Excluded client version(s): ",
			(String) qnmCollection.get(VfsXcmClientProperty.EXCLUDED_CLIENT_VERSIONS.getCompletePropertyName())
			);
		printIfAvailable(
			"    Included client version(s): ",
			(String) qnmCollection.get(VfsXcmClientProperty.INCLUDED_CLIENT_VERSIONS.getCompletePropertyName())
			);
	    } catch (VcmFailure vex) {
		LogUtil.logException(LOCATION, vex);
	    }
	}
	Logbook.getPlainChapter().println("");
    }

    /**
     * Null or blank values print nothing. Line breaks in the value become comma separators, e.g.
     * "1.0\n2.0" prints "1.0, 2.0"; StringTokenizer drops empty lines, and the trailing ", " is
     * cut off.
     */
    private static void printIfAvailable(String description, String value) {
	if (value == null || value.trim().length() <= 0) {
	    return;
	}
	StringTokenizer strTok = new StringTokenizer(value, "\n");
	StringBuffer strBuffAll = new StringBuffer();
	while (strTok.hasMoreTokens()) {
	    strBuffAll.append(strTok.nextToken());
	    strBuffAll.append(", ");
	}
	if (strBuffAll.length() >= 2) {
	    strBuffAll.setLength(strBuffAll.length() - 2);
	}
	Logbook.getPlainChapter().println(description + strBuffAll.toString());
    }

    public void printAllProperties(IResource dvResource) throws VfsException {
	IVfsProperty[] props = getAllProperties(dvResource);
	printProperties(props, "");
    }

    /**
     * Sorts the given array in place, then prints each property followed by its children indented
     * four more spaces, recursing to any depth.
     */
    private static void printProperties(IVfsProperty[] props, String indentChars) {
	Arrays.sort(props);
	for (int i = 0; i < props.length; i++) {
	    IVfsProperty prop = props[i];
	    printProperty(prop, indentChars);
	}
    }

    private static void printProperty(IVfsProperty prop, String indentChars) {
	String value = prop.getValue();
	// The " = value" part is appended only for a non-empty value.
	Logbook.getInfoChapter().println(
		indentChars + prop + ((value != null && value.length() > 0) ? (" = " + prop.getValue()) : ""));
	printProperties(prop.getChildren(), indentChars + "    ");
    }

    /**
     * Reads the cached state of the name first; if it is not 1, fetches the property, ignoring a
     * 404 and wrapping any other failure. The result depends only on that first state: false when
     * it was 2, true otherwise, whatever the fetch found.
     */
    static boolean isPropertyDefinedForDvResource(String propName, IResource dvResource) throws VfsException {
	int state = dvResource.getPropertyCacheControl().getPropertyState(propName);
	if (state != 1) {
	    try {
		dvResource.getProperty(propName);
	    } catch (VcmFailure ex) {
		if (ex.getStatusCode() != 404) {
		    throw new VfsException("Accessing property " + propName + " of DeltaV resource failed( "
			    + ex.getMessage() + " ):" + dvResource.getDecodedPath(), ex);
		}
	    }
	}
	if (state == 2) {
	    return false;
	}
	return true;
    }

    /**
     * Returns the members when the resource is a collection; a non-collection or a failed listing
     * gives an empty array.
     */
    public Object[] getChildrenObjects(IResource dvResource) {
	try {
	    ICollection coll = dvResource.getAsCollection();
	    if (coll != null) {
		return coll.listMembers();
	    }
	} catch (VcmFailure ex) {
	    // members cannot be listed: return no children
	}
	return new String[]{};
    }

}
