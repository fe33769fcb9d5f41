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
		// The Class object is looked up by name on the first call and kept in iConfigurationClass.
		// Later calls reuse it.
		return getInitialPropertyNames( iConfigurationClass == null ?
										(iConfigurationClass =  classForName( "com.dranero.dtr.client.lib.deltavlib.IConfiguration" )) :
										iConfigurationClass
		);
	}

	static Class iConfigurationClass;

	public ConfigurationImpl(IConnectionIdentifier connectionID, String resoucePath) throws InvalidPathException {
		super(connectionID, resoucePath);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IConfiguration#getBaselineControlledCollection()
	 */
	public ICollection getBaselineControlledCollection() throws VcmFailure
	{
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
		// Stored as an href property listing the given baselines.
		setHrefProperty( DAV.SUBBASELINE_SET, subbaselines );
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked error, so
	 * callers need not declare or catch it.
	 */
	static Class classForName( String name ) {
		try { return Class.forName( name ); } catch( ClassNotFoundException e ) {
	      throw new NoClassDefFoundError( e.getMessage() );
	   }
	}

}
