/*
 * Builds proxy objects for the resources that another resource points to through an href-valued
 * property. Each create method reads the named property with getPropertyHrefs, a depth-0 PROPFIND
 * on the source's encoded path. It then asks the shared proxy factory for one object per href, on
 * the source's connection template and marked as encoded. When getPropertyHrefs returns null, each
 * method returns an empty array of its own type. createResourcePathsFromReference instead passes
 * the lookup to PropFindLoader and returns the paths themselves.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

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
import com.dranero.dtr.client.lib.deltavlib.impl.util.EmptyArray;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;

import java.util.Iterator;

public class ResourceByRefFactoryImpl implements IAssociatedResourceFactory {

	
	/**
	 * Returns the text of each child of the first property in the response, in order. No resource
	 * in the response gives EmptyArray.STRING_ARRAY; no property list, no property, or a property
	 * without children gives null. Example: a property with two href children yields a two-element
	 * array.
	 */
	private String[] getPropertyHrefs( IResource source, String propertyName ) throws VcmFailure {
        
		PropfindRequest pfind = new PropfindRequest(source.getEncodedPath());
        pfind.setDepth(Depth.DEPTH_0);
        // Names that PropertyUtil maps to a namespace are requested in that namespace; all others
        // are requested by name alone.
        final String namespaceURI = PropertyUtil.getNamespaceURI(propertyName);
        if( namespaceURI == null ) {
            pfind.addPropertyGet( propertyName );
        } else {
            pfind.addPropertyGet( propertyName, namespaceURI );
        }
        DeltavCommand.execute(source.getConnectionTemplID(), pfind);

        ResourceElement res = null;
        final Iterator resources = pfind.getResources();
        if( resources != null && resources.hasNext() ) {
            res = (ResourceElement) resources.next();
        } 
        if( res == null ) { // no resource returned
            return EmptyArray.STRING_ARRAY;
        }

        final Iterator props = res.getProperties();
        if( props == null ) {
            return null;
        }
        String[] hrefs = null;
        // Only the first property is read, since the request asks for exactly one.
        if( props.hasNext() ) {
            PropertyElement nextProp = (PropertyElement) props.next();
            // The array is sized from countChildren and filled by walking the sibling chain, so
            // the two must agree.
            int size = nextProp.countChildren(); 
            if( size > 0 ) {
                hrefs = new String[size];
                Element child = nextProp.firstChild();
                int i = 0;
                while( child != null ) {
                    hrefs[i] = child.getValue();
                    child = child.next();
                    i++;
                }
                return hrefs;
            }
        }
        return hrefs;
	}
	
	
	/**
	 * Each href becomes a checked-out resource proxy; a null href list yields
	 * EmptyArray.CHECKOUT_SET.
	 */
	public ICheckedOutResource[] createCoResourcesFromReference(IResource source, String referenceName) throws VcmFailure {
        final String[] hrefs = getPropertyHrefs(source, referenceName);
        if( hrefs != null ) {
            final ICheckedOutResource[] coResources = new ICheckedOutResource[hrefs.length];
            final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();
            for( int i = 0; i < hrefs.length; ++i ) {
                coResources[i] = pxyFactory.createCheckedOutResource( source.getConnectionTemplID(), hrefs[i], PathEncodingFlag.ENCODED);
            }
            return coResources;
        } 
        return EmptyArray.CHECKOUT_SET;
	}

	
	/**
	 * Same pattern, producing workspace proxies; a null href list yields a fresh zero-length
	 * array.
	 */
	public IWorkspace[] createWorkspacesFromReference(IResource source, String referenceName) throws VcmFailure {
        final String[] hrefs = getPropertyHrefs(source, referenceName);
        if( hrefs != null ) {
            IWorkspace[] wrksps = new IWorkspace[ hrefs.length ];
			final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();
            for( int i = 0; i < hrefs.length; ++i ) {
                wrksps[i] = pxyFactory.createWorkspace(source.getConnectionTemplID(), hrefs[i], PathEncodingFlag.ENCODED); 
            }
            return wrksps;
        } else {
            return new IWorkspace[0];
        }
	}

	
	/**
	 * Same pattern, producing version proxies; a null href list yields EmptyArray.VERSION_SET.
	 */
	public IVersion[] createVersionsFromReference(IResource source, String referenceName) throws VcmFailure {
        final String[] hrefs = getPropertyHrefs(source, referenceName);
        if( hrefs != null ) {
            final IVersion[] versions = new IVersion[hrefs.length];
            final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();
            for( int i = 0; i < hrefs.length; ++i ) {
                versions[i] = pxyFactory.createVersion( source.getConnectionTemplID(), hrefs[i], PathEncodingFlag.ENCODED);
            }
            return versions;
        } else {
            return EmptyArray.VERSION_SET;
        }
	}

	
	/**
	 * Same pattern, producing activity proxies; a null href list yields EmptyArray.ACTIVITY_SET.
	 */
	public IActivity[] createActivitiesFromReference(IResource source, String referenceName) throws VcmFailure {
        final String[] hrefs = getPropertyHrefs(source, referenceName);
        if( hrefs != null ) {
            final IActivity[] activities = new IActivity[hrefs.length];
            final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory(); 
            for( int i = 0; i < hrefs.length; ++i ) {
                activities[i] = pxyFactory.createActivity(source.getConnectionTemplID(), hrefs[i], PathEncodingFlag.ENCODED);
            }
            return activities;
        } else {
            return EmptyArray.ACTIVITY_SET;
        }
	}

	
	/**
	 * Same pattern, producing version-controlled resource proxies through createVCR; a null href
	 * list yields a fresh zero-length array.
	 */
	public IVersionControlledResource[] createVcrResourcesFromReference(IResource source, String referenceName) throws VcmFailure {
        final String[] hrefs = getPropertyHrefs(source, referenceName);
        if( hrefs != null ) {
            final IVersionControlledResource[] vcrs = new IVersionControlledResource[hrefs.length];
            final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory(); 
            for( int i = 0; i < hrefs.length; ++i ) {
                vcrs[i] = pxyFactory.createVCR(source.getConnectionTemplID(), hrefs[i], PathEncodingFlag.ENCODED);
            }
            return vcrs;
        } else {
            return new IVersionControlledResource[0];
        }
	}
    

	/**
	 * Same pattern, producing collection proxies; a null href list yields a fresh zero-length
	 * array.
	 */
	public ICollection[] createCollectionsFromReference(IResource source, String referenceName) throws VcmFailure {
        final String[] hrefs = getPropertyHrefs(source, referenceName);
        if( hrefs != null ) {
            final ICollection[] collections = new ICollection[hrefs.length];
            final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory(); 
            for( int i = 0; i < hrefs.length; ++i ) {
                collections[i] = pxyFactory.createCollection( source.getConnectionTemplID(), hrefs[i], PathEncodingFlag.ENCODED);
            }
            return collections;
        } else {
            return new ICollection[0];
        }
	}

    /**
     * Skips the proxy step and returns the paths PropFindLoader finds for the property at the
     * source's encoded path, on the same connection template.
     */
    public String[] createResourcePathsFromReference(IResource source, String referenceName) throws VcmFailure {
        return PropFindLoader.findHrefProperty(source.getConnectionTemplID(), source.getEncodedPath(), referenceName);
    }

}
