/*
 * Answers repository capability queries for a connection template by sending OPTIONS or PROPFIND
 * requests through DeltavCommand and turning the responses into library objects. Workspace,
 * version-history and activity collection sets share getOptionsCollectionSet, which picks the set
 * by an integer flag and builds proxies with ResFactoryMgrImpl's proxy factory. The principal
 * collection set comes from a depth-0 PROPFIND. Functionality queries wrap each returned name and
 * its option list in RepositoryFunctionalityImpl.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RepositoryOptionsImpl implements IRepositoryOptions {

    /**
     * Returns the text of each child in order, or null when there are none; the array is sized by
     * countChildren, so the loop relies on that count matching the sibling chain from firstChild.
     */
    private String[] getHrefChildren( Element hrefSet ) {
        int numOfChild = hrefSet.countChildren();
        String[] hrefs = new String[numOfChild];
        
        if( numOfChild == 0 ) 
            return null;
        Element child = hrefSet.firstChild();
        for( int i = 0; child != null; ++i ) {
            hrefs[i] = child.getValue();
            child = child.next();
            
        }
        return hrefs;
    }
    
	/**
	 * Flag 1 takes the default branch, which builds an ICollection array; null comes back when the
	 * server reports no set or an empty one.
	 */
	public ICollection[] getWorskpaceCollectionSet(int conTemplID, String requestUri) throws VcmFailure {
		return (ICollection[]) getOptionsCollectionSet(conTemplID, requestUri, 1);			
	}

	
	/**
	 * Flag 4 makes getOptionsCollectionSet allocate an IActivityCollection array, so this downcast
	 * of the returned array succeeds at run time.
	 */
	public IActivityCollection[] getActivityCollectionSet(int conTemplID, String requestUri) throws VcmFailure {
		return (IActivityCollection[]) getOptionsCollectionSet(conTemplID, requestUri, 4);
	}

	
	public ICollection[] getVersionHistoryCollectionSet(int conTemplID, String requestUri) throws VcmFailure {
		return getOptionsCollectionSet(conTemplID, requestUri, 2);
	}


	/**
	 * Returns an empty array both when the property is absent and when it has no children;
	 * otherwise one PrincipalImpl per href, in response order.
	 */
	public IPrincipalCollection[] getPrincipalCollectionSet(int conTemplID, String requestUri) throws VcmFailure { 

	    final String pcolSeTagName = "principal-collection-set";
        
	    final PropfindRequest pfind = new PropfindRequest(requestUri, Depth.DEPTH_0);	    
	    pfind.addPropertyGet( pcolSeTagName );
	    DeltavCommand.execute( conTemplID, pfind );

	    String[] hrefs = null;
        final Iterator resources = pfind.getResources();
        // Depth 0 means only the requested resource is expected, so only the first resource is
        // read.
        if( resources != null && resources.hasNext() ) {
            ResourceElement res = (ResourceElement) resources.next();
            final Iterator props = res.getProperties();
            while( props.hasNext() ) {
                PropertyElement nextProp = (PropertyElement) props.next();
                if( nextProp.getNamespaceURI().equals("DAV:") ) {
                    if( nextProp.getName().equals( pcolSeTagName ) ) {
                        hrefs = getHrefChildren( nextProp );
                        if( hrefs == null ) { // principal-collection-set property is empty
                            return new IPrincipalCollection[0]; 
                        }
                    }
                }
            }
        }
        if( hrefs == null ) { // principal-collection-set property not found
            return new IPrincipalCollection[0];
        }
        IPrincipalCollection[] pcols = new IPrincipalCollection[hrefs.length];
        for( int i = 0; i < hrefs.length; ++i ) {
            // InvalidPathException from PrincipalImpl is rethrown as VcmFailure, so callers see
            // only VcmFailure.
            try {
                pcols[i] = new PrincipalImpl(conTemplID, hrefs[i]);
            } catch( InvalidPathException e) {
                throw new VcmFailure( "client internal error", e);
            }
        }
		return pcols;
	}
	
	
	
	/**
	 * Sends OPTIONS for the set chosen by optionsFlag. The result is null when the response has no
	 * such element, and also when the element has no children, because the array is only allocated
	 * inside the loop. Example: three href children with flag 4 give an IActivityCollection[3]
	 * filled in order.
	 */
	private ICollection[] getOptionsCollectionSet( final int conTemplID, final String reqestURI, final int optionsFlag ) throws VcmFailure {

		OptionsRequest options = new OptionsRequest( reqestURI, optionsFlag );
		DeltavCommand.execute(conTemplID, options);
		Element colSetElement = options.getCollectionSet(optionsFlag);
		if( colSetElement == null )
			return null;
		ICollection[] colset = null;
		// size fixes the array length; i advances once per child to fill it.
		final int size = colSetElement.countChildren();
		int i = 0;
		final IResourceFactory pxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

		for( Element child = colSetElement.firstChild(); child != null; child = child.next() ) {
		    final String path = child.getValue();
		    
		    // activity collection sets yield activity collections, all others plain collections
	        switch( optionsFlag ) {
	        	case 4:
	        		if( colset == null ) {
	        			colset = new IActivityCollection[size];
	        		}
	        		colset[i++] = pxyFactory.createActivityCollection(conTemplID, path);
	        		break;
	        	
	        	default:
	        		if( colset == null ) {
	        			colset = new ICollection[size];
	        		}
	        		// Paths from the server are passed on as already encoded.
	        		colset[i++] = pxyFactory.createCollection(conTemplID, path, PathEncodingFlag.ENCODED);
	        }
		}	
		return colset;
	}

	
	/**
	 * Uses an empty request URI. Returns an empty array when no names come back, otherwise one
	 * entry per returned name with that name's options, in list order.
	 */
	public IRepositoryFunctionality[] getFunctionalitySet(int conTemplID, List functionalityNames) throws VcmFailure {

		OptionsRequest optionsRequest = new OptionsRequest("", functionalityNames, false);
		DeltavCommand.execute(conTemplID, optionsRequest);
		List functionalityNameList = optionsRequest.getFunctionalitySet();

		if (functionalityNameList == null || functionalityNameList.size()==0)
			return new IRepositoryFunctionality[0];

		IRepositoryFunctionality[] functionalitySet = new IRepositoryFunctionality[functionalityNameList.size()];
		int count = 0;
		for (Iterator iter = functionalityNameList.iterator(); iter.hasNext();) {
			String functionalityName = (String) iter.next();
			List functionalityOptions = optionsRequest.getFunctionality(functionalityName);
			functionalitySet[count++] = 
				new RepositoryFunctionalityImpl(functionalityName, functionalityOptions);
		}
		return functionalitySet;
	}

	
	/**
	 * Wraps the single name in a list and sends the same kind of OPTIONS request; only the first
	 * returned name is used, and null means none was returned.
	 */
	public IRepositoryFunctionality getFunctionality(int conTemplID, String functionalityName) throws VcmFailure { 
        ArrayList functionalityList = new ArrayList();
        functionalityList.add(functionalityName);
	    OptionsRequest optionsRequest = new OptionsRequest("", functionalityList, false);
		DeltavCommand.execute(conTemplID, optionsRequest);
		List functionalityNameList = optionsRequest.getFunctionalitySet();
		
		if (functionalityNameList == null || functionalityNameList.size()==0)
			return null;
		
		return new RepositoryFunctionalityImpl((String)functionalityNameList.get(0), 
			optionsRequest.getFunctionality((String)functionalityNameList.get(0)));
	}
	
	///////////////////////////////////////////////////////////////////////////
	//	innerClass
	///////////////////////////////////////////////////////////////////////////

	static class RepositoryFunctionalityImpl implements IRepositoryFunctionality {

		private String m_name;
		/**
		 * Maps each option to itself, so duplicates collapse into one entry and containsOption is
		 * a plain key lookup.
		 */
		private HashMap m_options;
		
		public RepositoryFunctionalityImpl( String name, List options ) {
			m_name = name;
			m_options = new HashMap();
			
			if (options == null || options.size()==0)
				return ;

			for (Iterator iter = options.iterator(); iter.hasNext();) {
				String element = (String) iter.next();
				m_options.put(element, element);
			}
		}
		
		
		public String getName() {
			return m_name;
		}

		
		/**
		 * The order follows HashMap iteration, not the order the server sent.
		 */
		public String[] getOptions() {
			return (String[]) m_options.values().toArray(new String[m_options.size()]);
		}

		
		public boolean containsOption( String optionName ) {
			return m_options.get(optionName) != null;
		}
	}
	
}
