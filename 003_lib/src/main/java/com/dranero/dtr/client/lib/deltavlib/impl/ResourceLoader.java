package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IBaseReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

/**
 * @exclude
 */
public class ResourceLoader extends AbstractResourceLoader
{
	// attributes ==================================================================================

	private IBaseReport baseReport;
	private IExpandPropertyReport expandPropertyReport;

	// constructors ================================================================================

	/**
	 * Constructs a new ResourceLoader for loading Resources,
	 * based on the server response to a given basereport and using a given metaclass.
	 * 
	 * @param baseReport trigger/filter for loading
	 * @param resourceMetaClass metaclass for creation
	 */
	public ResourceLoader(IBaseReport baseReport, ResourceMetaClass resourceMetaClass)
	{
	  this(baseReport, resourceMetaClass, null);
	}

  /**
   * Constructs a new ResourceLoader for loading Resources,
   * based on the server response to a given basereport and using a given metaclass.
   * 
   * @param baseReport trigger/filter for loading
   * @param resourceMetaClass metaclass for creation
   * @param expandPropertyReport trigger for expanding properties
   */
  public ResourceLoader(IBaseReport baseReport, ResourceMetaClass resourceMetaClass, IExpandPropertyReport expandPropertyReport)
  {
    super(resourceMetaClass);
		// A null base report is rejected at once. A null expand report is replaced below by a new
		// one from the XCM report factory.
		if (baseReport == null)
			throw new NullPointerException();
		if (expandPropertyReport == null)
		  expandPropertyReport = XCMFactoryManager.getXCMInstance().getReportFactory().createExpandPropertyReport();
		this.baseReport = baseReport;
		// add the cached properties of the resource type as expands
		expandPropertyReport.add(DefaultCachedPropertyManager.getInstance().getResourceCachedProperties_(resourceMetaClass.resourceType()));
		// The cached properties for the resource type were added to this same report object above.
		// A report supplied by the caller is therefore altered before it is stored.
		this.expandPropertyReport = expandPropertyReport;
	}

	// methods =====================================================================================

	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResourceLoader#addPropertyToLoad(String)
	 */
	protected void addPropertyToLoad(String qualifiedName)
	{
		// Selected properties go into the base report, which is the request that is actually sent.
		baseReport.addSelectProperty(qualifiedName);
	}

	/**
	 * @see AbstractResourceLoader#addPropertyNS(String, String)
	 */
	protected void addPropertyNS(String nsPrefix, String nsUri)
	{
		baseReport.addNamespace(nsPrefix, nsUri);
	}

	/**
	 * @see AbstractResourceLoader#getRequest()
	 */
	protected IRequest getRequest()
	{
		// The base report is itself the request, so everything added through addPropertyToLoad,
		// addPropertyNS and setupPropertiesToLoad travels with it.
		return baseReport;
	}
	
	@Override
	protected void setupPropertiesToLoad()
	{
		// This cast requires the concrete ExpandPropertyReport. Any other IExpandPropertyReport
		// implementation fails here with a ClassCastException.
		ExpandPropertyDef[] expandPropertyDefs = ((ExpandPropertyReport)expandPropertyReport).getTopLevelExpandPropertyDefs();
		for (int i = 0; i < expandPropertyDefs.length; i++) {
			// Only the top-level definitions are copied into the base report. Nested expansions
			// travel inside each definition.
			baseReport.addPropertyExpand(expandPropertyDefs[i], null);
		}
	}
}
