/*
 * Represents a propagation list resource and reads its data from properties handled by the base
 * resource. The version set is resolved through the association factory, while the integration set
 * needs a separate expand-property request built with PropertyExpander. Scalar values such as the
 * state, the element counts and the request ID are read as property strings, and the counts are
 * parsed to int. getInitialPropertyNames tells the base class which cached properties apply to
 * this type, looking them up by the interface's Class object.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class PropagationListImpl extends BaseResource implements IPropagationList
{
  /**
   * Cached Class object for the propagation list interface, filled on first use by
   * getInitialPropertyNames.
   */
  static Class iPropagationListClass;
  
  public PropagationListImpl(int conTemplID, String path) throws InvalidPathException
  {
    super(conTemplID,path); 
  }

	@Override
	public IFile getAsFile() throws VcmFailure
	{
		return null;
	}

	@Override
	public ICollection getAsCollection() throws VcmFailure
	{
	    return null;
	}

	@Override
	public IVersionControlledResource getAsVersionControlled() throws VcmFailure
	{
		return null;
	}

	@Override
	protected IPropertyNameIterator getInitialPropertyNames()
  {
    // The class is loaded once and kept in the static field, and later calls reuse it. A null
    // lookup result is replaced by the empty iterator, so callers never receive null.
    IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(iPropagationListClass == null 
                                  ? (iPropagationListClass = loadClass("com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList")) 
                                  : iPropagationListClass);
    if(propNameIt == null)
      return PropertyNameIterator.EMPTY_ITERATOR;                              
    return propNameIt;
  }

	public IVersion[] getVersionSet() throws VcmFailure
	{
		return getResourceFactoryManager().getAssocFactory().createVersionsFromReference(this,XCM.VERSION_SET.localName);
	}

	public String[] getVersionsPaths() throws VcmFailure 
	{
		String[] hrefs = getPropertyHrefSetValue(XCM.VERSION_SET.qualifiedName);
		// Returns null when the href set property is absent; otherwise returns the hrefs decoded
		// as paths.
		return hrefs != null? PathUtil.decodePathSet(hrefs) : null;
	}

	public boolean isClosed() throws VcmFailure 
	{
		String propListState = getPropertyStringValue(XCM.VERSION_SET_STATE.qualifiedName);
		// Any state other than the exact string closed, including null, is reported as not closed.
		return "closed".equals(propListState);
	}

	public IIntegration[] getIntegrationSet() throws VcmFailure
	{
		PropertyExpander expander = new PropertyExpander(getEncodedPath(),
														  XCM.INTEGRATION_SET.qualifiedName,
														  IntegrationImpl.METACLASS);
		// The integrations are loaded with a new request over this resource's connection template.
		// The cast requires the loader to return an IIntegration array at runtime.
		return (IIntegration[])expander.loadResources(getConnectionTemplID());
	}

	public int getVersionSetElementCount() throws VcmFailure
	{
		String vsetCount = getPropertyStringValue(XCM.VSET_ELEMENT_COUNT.qualifiedName);
		try
		{
			// Integer.parseInt also throws NumberFormatException for a null string, so both a
			// missing count and a non-numeric count end up as a VcmFailure.
			return Integer.parseInt(vsetCount);
		}
		catch(NumberFormatException e)
		{
			throw new VcmFailure(e.getMessage());
		}
	}

	public int getNonImportedVersionCount() throws VcmFailure
	{
		String nonImportedCount = getPropertyStringValue(XCM.VSET_NON_IMPORTED_VERSION_COUNT.qualifiedName);
		try
		{
			return Integer.parseInt(nonImportedCount);
		}
		catch(NumberFormatException e)
		{
			throw new VcmFailure(e.getMessage());
		}
	}

	public String getPropagationRequestID() throws VcmFailure
	{
		return getPropertyStringValue(XCM.VSET_PROPAGATION_REQ_ID.qualifiedName);
	}
	
	static Class loadClass(String className)
	{
	  try
	  {
	    return Class.forName(className);
	  }
	  catch(ClassNotFoundException e)
	  {
	    // Turning the checked exception into NoClassDefFoundError lets callers such as
	    // getInitialPropertyNames use this method without a throws clause or a try block.
	    throw new NoClassDefFoundError(e.getMessage());
	  }
	}

}
