/*
 * Configuration resource that reads and writes its baseline properties through helpers inherited
 * from VersionControlledImpl. Its initial property names come from the IConfiguration interface.
 * The same class implements both the plain and the checked-out configuration interfaces.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutConfiguration;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;

public class ConfigurationImpl extends VersionControlledImpl implements IConfiguration, ICheckedOutConfiguration {

	protected IPropertyNameIterator getInitialPropertyNames()
	{
		// Delegates to the inherited overload keyed by IConfiguration.class, so the default
		// property set follows that interface rather than this class.
		return getInitialPropertyNames( IConfiguration.class );
	}

	public ConfigurationImpl(IConnectionIdentifier connectionID, String resoucePath) throws InvalidPathException {
		super(connectionID, resoucePath);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IConfiguration#getBaselineControlledCollection()
	 */
	public ICollection getBaselineControlledCollection() throws VcmFailure
	{
		// The property is resolved with MC_COLLECTION, which is what lets the ICollection cast
		// hold.
		return (ICollection)getResource(DAV.BASELINE_CONTROLLED_COLLECTION_SET,
			   							ResourceMetaClass.MC_COLLECTION);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IConfiguration#getSubbaselineSet()
	 */
	public IBaseline[] getSubbaselineSet() throws VcmFailure {
		throw new UnsupportedOperationException("not implemented");
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IConfiguration#setSubbaselineSet(com.dranero.dtr.client.lib.deltavlib.IBaseline[])
	 */
	public void setSubbaselineSet(IBaseline[] subbaselines) throws VcmFailure {
		// Stores the given baselines as an href property under DAV.SUBBASELINE_SET.
		setHrefProperty( DAV.SUBBASELINE_SET, subbaselines );
	}

}
