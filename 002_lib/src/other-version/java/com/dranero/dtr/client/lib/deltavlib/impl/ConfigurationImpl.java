/*
 * Acts as a client-side proxy for a configuration resource identified by a connection template ID
 * and a path. Property reads and writes go through helpers inherited from VersionControlledImpl,
 * and the baseline controlled collection href is turned into a collection proxy by the resource
 * factory.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutConfiguration;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

/**
 * This class is a client-side proxy for a Configuration on the server.
 *
 * @see IConfiguration
 * @see ICheckedOutConfiguration
 */
public class ConfigurationImpl extends VersionControlledImpl implements IConfiguration, ICheckedOutConfiguration {

    protected IPropertyNameIterator getInitialPropertyNames() {
        // The interface Class is looked up by name once and cached in the static field; when the
        // property manager has no cached names for it, an empty iterator is returned instead of
        // null.
        IPropertyNameIterator propNameIt = AbstractResource.PROPERTY_MANAGER.getResourceCachedProperties(iConfigurationClass == null ? (iConfigurationClass = classForName("com.dranero.dtr.client.lib.deltavlib.IConfiguration")) : iConfigurationClass);
        if (propNameIt == null) {
            propNameIt = new PropertyNameIterator(new String[0]);
        }
        return propNameIt;
    }

    static Class iConfigurationClass;

    public ConfigurationImpl(int conTemplID, String resoucePath) throws InvalidPathException {
        super(conTemplID, resoucePath);
    }

    // interface methods


    public ICollection getBaselineControlledCollection() throws VcmFailure {
        String bccHref = getPropertyHrefValue(DAV.BASELINE_CONTROLLED_COLLECTION_SET.qualifiedName);
        if (bccHref != null) {
            IResourceFactory proxyFactory = getResourceFactoryManager().getProxyFactory();
            // The href is passed as already encoded; a missing property yields null instead of a
            // collection.
            return proxyFactory.createCollection(getConnectionTemplID(), bccHref, PathEncodingFlag.ENCODED);
        }
        return null;
    }

    public IBaseline[] getSubbaselineSet() throws VcmFailure {
        throw new UnsupportedOperationException("not implemented");
    }

    public void setSubbaselineSet(IBaseline[] subbaselines) throws VcmFailure {
        // The baselines are written as href values of the subbaseline set property.
        setHrefProperty(DAV.SUBBASELINE_SET.qualifiedName, subbaselines);
    }
    

    /*
     * Converts all ClassNotFoundExceptions to NoClassDefFoundErrors.
     */
    static Class classForName(String nme) {
        try {
            // ClassNotFoundException is checked, so it is rethrown as the unchecked
            // NoClassDefFoundError with the same message, which lets the lookup sit inside an
            // expression.
            return Class.forName(nme);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
