/*
 * Builds an expand-property report for one resource path, asking the server to expand a single
 * property of that resource, then reads the resources listed inside that property from the
 * multistatus reply. The constructor adds the root expand entry, and addPropertyToLoad hangs each
 * requested property beneath it. getRequest hands the report to the inherited loading logic, and
 * setResponseResources picks the expanded resources out of the response. The static expandProperty
 * helper builds a separate two-level definition tree of the same shape.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;

import java.util.Iterator;

/**
 * Loads the resources referenced by a set-valued property of a root resource
 * by means of an expand-property report.
 */

public class PropertyExpander extends AbstractResourceLoader 
{
  private ExpandPropertyReport report;
  private ResourceMetaClass metaClass;
  private ExpandPropertyDef rootProp;
  
  public static ExpandPropertyDef expandProperty(String expandedPropertyName, String[] selectProperties)
  {
    // The parent is named by the expanded property, and each select property becomes one direct
    // child; an empty array yields a parent with no children.
    ExpandPropertyDef parent = new ExpandPropertyDef(expandedPropertyName,PropertyUtil.getNamespaceURI(expandedPropertyName));
    String qualifiedName;
    for(int i=0;i<selectProperties.length;i++)
    {
      qualifiedName = selectProperties[i];
      parent.addChild(new ExpandPropertyDef(qualifiedName,PropertyUtil.getNamespaceURI(qualifiedName)));
    }
    return parent;
  }
  
  public PropertyExpander(String path, String propToExpand, ResourceMetaClass metaClass)
  {
    super(metaClass);
    if(path == null || propToExpand == null || metaClass == null)
      throw new NullPointerException();
    
    this.report = new ExpandPropertyReport(path);
    // The root entry has no parent entry. Every property added later through addPropertyToLoad is
    // attached beneath it, so it has to exist before any property is added.
    rootProp = report.addPropertyExpand(propToExpand,PropertyUtil.getNamespaceURI(propToExpand),null);
    this.metaClass = metaClass;
  }
  
	protected void addPropertyNS(String nsPrefix, String nsUri)
	{
		//do nothing;
	}

	protected void addPropertyToLoad(String qualifiedName)
	{
		// A name without a colon is added unchanged; a name with a colon is split by PropertyUtil
		// into a local name and a namespace URI.
		int pos = qualifiedName.indexOf(':');
		if(pos < 0)
		  report.addPropertyExpand(qualifiedName,rootProp);
		else
		  report.addPropertyExpand(PropertyUtil.getLocalName(qualifiedName),PropertyUtil.getNamespaceURI(qualifiedName),rootProp);
	}

	protected IRequest getRequest()
	{
		return report;
	}

	protected Iterator setResponseResources(MultiStatusEntity responseEntity)
	{
	  // Only the first resource of the reply and that resource's first property are read, and that
	  // property holds the expanded resources. When either one is missing, the method returns null
	  // without calling setSize.
	  ResourceElement rootResource = responseEntity.getResource(0);
	  if(rootResource == null)
	    return null;
    Iterator props = rootResource.getProperties();
    PropertyElement expandedProp = props != null && props.hasNext() ? (PropertyElement) props.next() : null;
    if(expandedProp != null)
    {
      setSize(expandedProp.countExpandedResources());
      // An empty expansion returns null rather than an empty iterator.
      return size() > 0 ? expandedProp.getExpandedResources() : null;
    }
    else
      return null;
	}

}
