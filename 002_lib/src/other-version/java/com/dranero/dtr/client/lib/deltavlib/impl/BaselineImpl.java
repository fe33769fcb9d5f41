/*
 * Represents a version-control baseline as a special kind of version resource and adds access to
 * its baseline collection. Its initial property names come from the property manager's cache for
 * the baseline interface, whose Class is loaded once by name and kept in a static field. The
 * baseline collection is found by reading an href-valued DAV property and passing it to the proxy
 * factory on the same connection template.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.IBaselineDiff;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

public class BaselineImpl extends VersionImpl implements IBaseline
{
	
	@Override
	protected IPropertyNameIterator getInitialPropertyNames() {
		// The first call loads the interface Class by name and stores it in iBaselineClass, so
		// later calls reuse it.
		IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(iBaselineClass == null 
			? (iBaselineClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IBaseline"))
				: iBaselineClass);

		// With no cached names, the shared empty iterator is returned, so callers never receive
		// null.
		if (propNameIt == null){
			return PropertyNameIterator.EMPTY_ITERATOR;
		}
		return propNameIt;
	}
	
	public BaselineImpl(int conTemplID, String path) throws InvalidPathException {
		super(conTemplID, path);		
	}

	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IBaseline#getBaselineCollection()
	 */
	public ICollection getBaselineCollection() throws VcmFailure 
	{
        // An absent property gives null. Otherwise the server href is passed as ENCODED so the
        // factory does not encode it a second time.
        String href = getPropertyHrefValue(DAV.BASELINE_COLLECTION.qualifiedName);
        if (href == null)
            return null;
        
        IResourceFactory pxyFactory = getResourceFactoryManager().getProxyFactory();
        return pxyFactory.createCollection(getConnectionTemplID(), href, PathEncodingFlag.ENCODED);
    }

	public IBaseline[] getSubbaselineSet() throws VcmFailure{
		// TODO: if needed pls implement
		return null;
	}

	/**
	 * Not supported for baselines.
	 * 
	 * @throws UnsupportedOperationException
	 *             always, as this call is not implemented for a baseline
	 *             object
	 * 
	 */
	public IBaselineDiff[] compareTo(IBaseline baseline) throws VcmFailure 
	{
		throw new UnsupportedOperationException("not implemented");
	}
	
	static Class iBaselineClass;
	/**
	 * A missing class becomes NoClassDefFoundError, which is unchecked, so the lazy lookup in
	 * getInitialPropertyNames needs no checked handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
