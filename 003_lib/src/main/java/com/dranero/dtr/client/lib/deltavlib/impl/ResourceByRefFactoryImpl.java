/*
 * Turns a reference-valued property of a resource into client objects. getPropertyHrefs sends a
 * Depth 0 PROPFIND for the requested properties on the source's encoded path. From the first
 * returned resource it reads the first property and collects the values of that property's child
 * elements as hrefs. Each create...FromReference method then asks the shared proxy factory for one
 * object per href, on the source's connection, marking each href as already encoded. A null href
 * result becomes an empty array of the matching type.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;

import java.util.Iterator;

/**
 * @exclude
 */
public class ResourceByRefFactoryImpl implements IAssociatedResourceFactory
{
	// methods =====================================================================================

	private String[] getPropertyHrefs(IResource source, String[] propertyNames) throws VcmFailure
	{
		PropfindRequest pfind = new PropfindRequest(source.getEncodedPath());

		// Depth 0 limits the answer to the source itself, without its members.
		pfind.setDepth(Depth.DEPTH_0);

		for (int i = 0; i < propertyNames.length; i++)
		{
			// A name for which PropertyUtil finds a namespace is requested with that namespace.
			// Otherwise the bare name is sent.
			String namespaceURI = PropertyUtil.getNamespaceURI(propertyNames[i]);

			if (namespaceURI == null)
			{
				pfind.addPropertyGet(propertyNames[i]);
			} else
			{
				pfind.addPropertyGet(propertyNames[i], namespaceURI);
			}
		}

		IConnectionIdentifier connectionIdentifier = source.getConnectionIdentifier();

		DeltavCommand.execute(connectionIdentifier, pfind);

		// Results are read back from pfind itself, so this must follow DeltavCommand.execute.
		Iterator resources = pfind.getResources();

		ResourceElement res =
			((resources != null) && resources.hasNext()) ? (ResourceElement)resources.next() : null;

		// With no resource in the answer, an empty non-null array is returned, which callers map
		// to zero-length results.
		if (res == null)
		{
			return EmptyArray.STRING_ARRAY;
		}

		Iterator props = res.getProperties();

		// A null here reaches callers as null, and they replace it with their empty default array.
		if (props == null)
		{
			return null;
		}

		String hrefs[] = null;

		// Only the first property is read, even when several names were requested. The wrappers
		// below always pass a single name.
		if (props.hasNext())
		{
			PropertyElement nextProp = (PropertyElement)props.next();
			// The child count sizes the array, and the loop follows the sibling chain. For
			// example, two href children "/a" and "/b" give ["/a","/b"]. A property with no
			// children leaves hrefs null.
			int size = nextProp.countChildren();

			if (size > 0)
			{
				hrefs = new String[size];

				Element child = nextProp.firstChild();

				for (int i = 0; child != null; i++)
				{
					hrefs[i] = child.getValue();
					child = child.next();
				}
			}

		}

		return hrefs;
	}

	private String[] getPropertyHrefs(IResource source, String propertyName) throws VcmFailure
	{
		// Wraps the single name so both overloads share the same request logic.
		return getPropertyHrefs(source, new String[] { propertyName });
	}

	public ICheckedOutResource[] createCoResourcesFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		String[] hrefs = getPropertyHrefs(source, referenceName);

		// An empty array from getPropertyHrefs still passes this test and produces a zero-length
		// array. Only null falls through to EmptyArray.CHECKOUT_SET.
		if (hrefs != null)
		{
			ICheckedOutResource[] coResources = new ICheckedOutResource[hrefs.length];
			IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			for (int i = 0; i < hrefs.length; i++)
			{
				// Hrefs come straight from the server response, so they are passed with
				// PathEncodingFlag.ENCODED and not encoded again.
				coResources[i] = pxyFactory.createCheckedOutResource(source.getConnectionIdentifier(), hrefs[i], PathEncodingFlag.ENCODED);
			}
			return coResources;
		}

		return EmptyArray.CHECKOUT_SET;
	}


	public IWorkspace[] createWorkspacesFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		String[] hrefs = getPropertyHrefs(source, referenceName);

		if (hrefs != null)
		{
			IWorkspace[] wrksps = new IWorkspace[hrefs.length];
			IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			for (int i = 0; i < hrefs.length; i++)
			{
				wrksps[i] = pxyFactory.createWorkspace(source.getConnectionIdentifier(), hrefs[i], PathEncodingFlag.ENCODED);
			}
			return wrksps;
		}

		// Unlike the checked-out case, a fresh zero-length array is built here instead of a shared
		// EmptyArray constant.
		return new IWorkspace[0];
	}

	public IVersion[] createVersionsFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		String[] hrefs = getPropertyHrefs(source, referenceName);

		if (hrefs != null)
		{
			IVersion[] versions = new IVersion[hrefs.length];
			IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			for (int i = 0; i < hrefs.length; i++)
			{
				versions[i] = pxyFactory.createVersion(source.getConnectionIdentifier(), hrefs[i], PathEncodingFlag.ENCODED);
			}
			return versions;
		}
		return EmptyArray.VERSION_SET;
	}

	public IActivity[] createActivitiesFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		String[] hrefs = getPropertyHrefs(source, referenceName);

		if (hrefs != null)
		{
			IActivity[] activities = new IActivity[hrefs.length];
			IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			for (int i = 0; i < hrefs.length; i++)
			{
				activities[i] = pxyFactory.createActivity(source.getConnectionIdentifier(), hrefs[i], PathEncodingFlag.ENCODED);
			}
			return activities;
		}
		return EmptyArray.ACTIVITY_SET  ;
	}

	public IVersionControlledResource[] createVcrResourcesFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		String[] hrefs = getPropertyHrefs(source, referenceName);

		if (hrefs != null)
		{
			IVersionControlledResource[] vcrs = new IVersionControlledResource[hrefs.length];
			IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			for (int i = 0; i < hrefs.length; i++)
			{
				vcrs[i] = pxyFactory.createVCR(source.getConnectionIdentifier(), hrefs[i], PathEncodingFlag.ENCODED);
			}
			return vcrs;
		}
		return new IVersionControlledResource[0] ;
	}

	public ICollection[] createCollectionsFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		String[] hrefs = getPropertyHrefs(source, referenceName);

		if (hrefs != null)
		{
			ICollection[] collections = new ICollection[hrefs.length];
			IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			for (int i = 0; i < hrefs.length; i++)
			{
				collections[i] = pxyFactory.createCollection(source.getConnectionIdentifier(), hrefs[i], PathEncodingFlag.ENCODED);
			}
			return collections;
		}
		return new ICollection[0] ;
	}

	public String[] createResourcePathsFromReference(IResource source, String referenceName)
		throws VcmFailure
	{
		// Paths are fetched through PropFindLoader.findHrefProperty, not through getPropertyHrefs,
		// and are returned without building any resource objects.
		return PropFindLoader.findHrefProperty(source.getConnectionIdentifier(), source.getEncodedPath(), referenceName);
	}
}
