package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;
import com.dranero.dtr.client.lib.deltavlib.IActivityCollection;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IPropagationListCollection;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryOptions;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.RepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyFormatException;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RepositoryOptionsImpl implements IRepositoryOptions {
	
	private RepositoryOptionsCache repositoryOptionsCache = new RepositoryOptionsCache(900000);
	
	/** Cache key of the workspace root collection set. */
	public static final int WORKSPACE_ROOT_SET = 0;
	
	/** Returns the values of the child elements, or null if there are none. */
	private String[] getHrefChildren(Element hrefSet) {
		// The array is allocated before the zero check. With no children the method returns null,
		// not an empty array, and callers must treat null as "no hrefs".
		int numOfChild = hrefSet.countChildren();
		String[] hrefs = new String[numOfChild];
		if (numOfChild == 0) {
			return null;
		}

		Element child  = hrefSet.firstChild();
		int    i       = 0;
		// Assumes that walking next() from firstChild() visits exactly countChildren() elements;
		// one extra sibling would overflow the array.
		while (child != null) {
			hrefs[i] = child.getValue();
			child = child.next();
			i++;
		}
		return hrefs;
	}
	
	public ICollection[] getWorskpaceCollectionSet(int connectionTemplateID, String requestUri) throws VcmFailure {
		// The workspace collection set (flag 1) always bypasses the cache and asks the server on
		// every call.
		return getUncachedOptionsCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null), requestUri, 1);
	}

	public ICollection[] getWorskpaceCollectionSet(IConnectionIdentifier connectionID, String requestURI) throws VcmFailure {
		return getUncachedOptionsCollectionSet(connectionID, requestURI, 1);
	}
	
	public ICollection[] getWorskpaceCollectionSet(int connectionTemplateID) throws VcmFailure {
		return getUncachedOptionsCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null), 1);
	}
	
	public ICollection[] getWorskpaceCollectionSet(IConnectionIdentifier connectionID) throws VcmFailure {
		return getUncachedOptionsCollectionSet(connectionID, 1);
	}
	
	/**
	 * retrieves the value of the XCM:workspace-root-set property from the root collection.
	 * The value contains a list of workspace root collections.
	 * 
	 * @see IRepositoryOptions#getWorskpaceRootCollectionSet(IConnectionIdentifier)
	 */
	public ICollection[] getWorskpaceRootCollectionSet(int connectionTemplateID) throws VcmFailure {
		return getWorskpaceRootCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null));
	}
	
	/**
	 * retrieves the value of the XCM:workspace-root-set property from the root collection.
	 * The value contains a list of workspace root collections.
	 * 
	 * @see IRepositoryOptions#getWorskpaceRootCollectionSet(IConnectionIdentifier)
	 */
	public ICollection[] getWorskpaceRootCollectionSet(IConnectionIdentifier connectionID) throws VcmFailure {
		try {
			// The workspace root set is cached under key WORKSPACE_ROOT_SET (0), in the same key
			// space as the options flags 1, 2, 4, 16 and 32 used below, so that key must stay
			// distinct from every flag.
			ICollection[] workspaceRootCollections = repositoryOptionsCache.getCachedCollectionSet(connectionID, WORKSPACE_ROOT_SET);
			
			// retrieves the value on the root collection from the server
			if(workspaceRootCollections == null) {

				IXcmResourceFactory pxyFactory =
					XCMFactoryManager.getXCMInstance().getXcmProxyFactory();
				// The root collection sits at the connection template's base path. Both it and the
				// hrefs from its property are built as DECODED paths, while children of an options
				// collection set are built as ENCODED.
				ICollection rootCollection = pxyFactory.createCollection(connectionID,
				          connectionID.getConnectionTemplate().getBasePath(),
				          PathEncodingFlag.DECODED);
				
				IProperty workspaceRootSet = rootCollection.getProperty(XCM.WORKSPACE_ROOT_SET);
				            
				if (workspaceRootSet != null) {
					String[] workspaceRootCollectionHrefs = Converter.propertyToHREFSet(workspaceRootSet);
					
					workspaceRootCollections = new ICollection[workspaceRootCollectionHrefs.length];
					
					for (int i=0; i<workspaceRootCollectionHrefs.length; i++) {
						workspaceRootCollections[i] = pxyFactory.createCollection(connectionID,
					          workspaceRootCollectionHrefs[i],
					          PathEncodingFlag.DECODED);
					}
					
					// Only a found property is cached. A missing property throws instead, so the
					// next call asks the server again.
					repositoryOptionsCache.cacheCollectionSet(connectionID, WORKSPACE_ROOT_SET, workspaceRootCollections);
				}
			    else {
			    	throw new VcmFailure("could not retrieve workspace root collection set; reason: [property XCM:workspace-root-set was not found on root collection]");
			    }
			}
			
			return workspaceRootCollections;
		}
		catch (InvalidTemplateIDException e) {
			throw new VcmFailure("could not retrieve workspace root collection set; reason: [could not retrieve connection template]", e);
		}
		catch (PropertyFormatException e) {
			throw new VcmFailure("could not retrieve workspace root collection set; reason: [property XCM:workspace-root-set has an unexpected format]", e);
		}
	}
		
	public IActivityCollection[] getActivityCollectionSet(int connectionTemplateID, String requestUri) throws VcmFailure {
		// This cast works only because the options helper allocates an IActivityCollection[] for
		// flag 4. A server answer without children yields null, which passes the cast.
		return (IActivityCollection[])getOptionsCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null), requestUri, 4);
	}
	
	public IActivityCollection[] getActivityCollectionSet(IConnectionIdentifier connectionID, String requestURI) throws VcmFailure {
		return (IActivityCollection[])getOptionsCollectionSet(connectionID, requestURI, 4);
	}
	
	public IActivityCollection[] getActivityCollectionSet(int connectionTemplateID) throws VcmFailure {
		return (IActivityCollection[])getOptionsCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null), 4);
	}
	
	/** @see IRepositoryOptions#getActivityCollectionSet(IConnectionIdentifier) **/
	public IActivityCollection[] getActivityCollectionSet(IConnectionIdentifier connectionID) throws VcmFailure {
		return (IActivityCollection[])getOptionsCollectionSet(connectionID, 4);
	}
	
	public IPropagationListCollection[] getPropagationListCollectionSet(
		int connectionTemplateID,
		String requestUri) throws VcmFailure {
		return getPropagationListCollectionSet(
			new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null),
			requestUri);
	}
	
	public IPropagationListCollection[] getPropagationListCollectionSet(
			IConnectionIdentifier connectionID,
			String requestURI)
			throws VcmFailure {
		// Flag 32 yields an IPropagationListCollection[]. When the server returns no set, one
		// collection at "/dtr/prop/" is used instead. That fallback is not put into the cache, so
		// it is rebuilt on every such call.
		IPropagationListCollection[] propListCols = (IPropagationListCollection[]) getOptionsCollectionSet(
				connectionID,
				requestURI,
				32);
		if (propListCols == null) {
			propListCols = new IPropagationListCollection[] { XCMFactoryManager.getXCMInstance().getXcmProxyFactory().
			createPropagationListCollection(connectionID, "/dtr/prop/") };
		}		
		return propListCols;
	}
	
	public IPropagationListCollection[] getPropagationListCollectionSet(
		int connectionTemplateID)
		throws VcmFailure {
		return getPropagationListCollectionSet(
			new ConnectionIdentifier(
				connectionTemplateID,
				null,
				null));
	}
	/**
	 *  @see IRepositoryOptions#getPropagationListCollectionSet(IConnectionIdentifier)
	 */
	public IPropagationListCollection[] getPropagationListCollectionSet(IConnectionIdentifier connectionID)
			 throws VcmFailure {
		IPropagationListCollection[] propListCols = (IPropagationListCollection[])getOptionsCollectionSet(
				connectionID, 
				32);
		if (propListCols == null) {
			propListCols = new IPropagationListCollection[] { XCMFactoryManager.getXCMInstance().getXcmProxyFactory().
			createPropagationListCollection(connectionID, "/dtr/prop/") };
		}		
		return propListCols;
	}
	
	public ICollection[] getVersionHistoryCollectionSet(int connectionTemplateID, String requestUri) throws VcmFailure {
		// Flag 2 has no case of its own in the switch, so it gets a plain ICollection[] with
		// ENCODED paths.
		return getOptionsCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null), requestUri, 2);

	}
	
	public ICollection[] getVersionHistoryCollectionSet(IConnectionIdentifier connectionID, String requestURI) throws VcmFailure {
		return getOptionsCollectionSet(connectionID, requestURI, 2);
	}
	
	/**
	 *  @see IRepositoryOptions#getVersionHistoryCollectionSet(int)
	 */
	public ICollection[] getVersionHistoryCollectionSet(int connectionTemplateID) throws VcmFailure {
		return getOptionsCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null), 2);
	}
	
	/**
	 *  @see IRepositoryOptions#getVersionHistoryCollectionSet(IConnectionIdentifier) 
	 */
	public ICollection[] getVersionHistoryCollectionSet(IConnectionIdentifier connectionID) throws VcmFailure {
		return getOptionsCollectionSet(connectionID, 2);
	}
	
	/**
	 * Retrieves the requested collection set from the server options. No caching
	 * of the result is done.
	 * @param connectionID the connection identifier containing the connection 
	 * template to be used
	 * @param optionsFlag the flag of the collection set that is to be retrieved
	 * @return the requested collection set
	 * @throws VcmFailure occurs, if the stated connection template is invalid 
	 * or if problems occurred during the communication with the server
	 */
	private ICollection[] getUncachedOptionsCollectionSet(IConnectionIdentifier connectionID, int optionsFlag) throws VcmFailure {
		try {
			return getUncachedOptionsCollectionSet(
					connectionID,
					connectionID.getConnectionTemplate().getBasePath(),
					optionsFlag);
		}
		catch (InvalidTemplateIDException e) {
			throw new VcmFailure("could not retrieve collection-set from the server options", e);
		}
	}
	
	/**
	 * Retrieves the requested collection set from the server options.
	 * @param connectionID the connection identifier containing the connection
	 * template to be used
	 * @param optionsFlag the flag of the collection set that is to be retrieved
	 * @return the requested collection set
	 * @throws VcmFailure occurs, if the stated connection template is invalid 
	 * or if problems occurred during the communication with the server
	 */
	private ICollection[] getOptionsCollectionSet(IConnectionIdentifier connectionID, int optionsFlag) throws VcmFailure {
		try {
			return getOptionsCollectionSet(
					connectionID,
					connectionID.getConnectionTemplate().getBasePath(),
					optionsFlag);
		}
		catch (InvalidTemplateIDException e) {
			throw new VcmFailure("could not retrieve collection-set from the server options", e);
		}
	}
	
	/**
	 * Retrieves the requested collection set from the server options. No caching
	 * of the result is done.
	 * @param connectionID the connection identifier containing the connection 
	 * template to be used
	 * @param reqestURI the URI of the resource for which the options are asked
	 * @param optionsFlag the flag of the collection set that is to be retrieved
	 * @return the requested collection set, or null if the server returned none
	 * @throws VcmFailure occurs, if problems occurred during the communication
	 * with the server
	 */
	private ICollection[] getUncachedOptionsCollectionSet(IConnectionIdentifier connectionID, String reqestURI, int optionsFlag) throws VcmFailure {
		OptionsRequest options = new OptionsRequest(reqestURI ,optionsFlag);
		DeltavCommand.execute(connectionID,options);
		// Null here means the response held no set for this flag. A set element without children
		// also ends with null, because the array is only created inside the loop.
		Element colSetElement = options.getCollectionSet(optionsFlag);
		if (colSetElement == null) {
			return null;
		}
		// The array is sized once from countChildren() and filled with i++ per child, so both must
		// agree.
		int     size        = colSetElement.countChildren();
		IXcmResourceFactory pxyFactory =
			XCMFactoryManager
				.getXCMInstance()
				.getXcmProxyFactory();		
		int i = 0;
		ICollection[] colset = null;
		// the array type depends on the kind of collection set requested
		for (Element child = colSetElement.firstChild();
			child != null;
			child = child.next()) {
			String path=child.getValue();
			// The runtime array type must match the flag, because callers cast the result to
			// IActivityCollection[], IPrincipalCollection[] or IPropagationListCollection[]. A new
			// flag with its own collection type needs its own case here, or that cast fails with a
			// ClassCastException.
			switch (optionsFlag) {
				case 4:
					if (colset == null) {
						colset = new IActivityCollection[size];
					}
					((IActivityCollection[]) colset)[i++] =
						pxyFactory.createActivityCollection(
							connectionID,
							path);
					break;
								
				case 16:
					if (colset == null) {
						colset = new IPrincipalCollection[size];
					}
					((IPrincipalCollection[]) colset)[i++] =
						pxyFactory.createPrincipalCollection(
							connectionID,
							path);
					break;
							
				case 32:
					if (colset == null) {
						colset = new IPropagationListCollection[size];
					}
					((IPropagationListCollection[]) colset)[i++] =
						pxyFactory.createPropagationListCollection(
							connectionID,
							path);
					break;
				default:
					if (colset == null) {
						colset = new ICollection[size];
					}
					// All other flags get plain collections, built from ENCODED paths, unlike the
					// DECODED hrefs of the workspace root set.
					colset[i++] =
						pxyFactory.createCollection(
							connectionID,
							path,
							PathEncodingFlag.ENCODED);
			}
		}
		return colset;
	}
	
	/**
	 * Retrieves the requested collection set from the server options. Uses a cache
	 * for the result, i.e. if the collection set is cached, the cached version is 
	 * returned. Otherwise the cache is updated.
	 * @param connectionID the connection identifier containing the connection 
	 * template to be used
	 * @param reqestURI the URI of the resource for which the options are asked
	 * @param optionsFlag the flag of the collection set that is to be retrieved
	 * @return the requested collection set
	 * @throws VcmFailure occurs, if problems occurred during the communication
	 * with the server
	 */
	private ICollection[] getOptionsCollectionSet(
		IConnectionIdentifier connectionID,
		String reqestURI,
		int optionsFlag) throws VcmFailure {
		//get cached result
		ICollection[] colset =
			repositoryOptionsCache.getCachedCollectionSet(
				connectionID,
				optionsFlag);
		// Whatever the server returned is written back to the cache, including null when the
		// server sent no set.
		if (colset == null) {
			//get uncached result and cache it
			colset = 
				getUncachedOptionsCollectionSet(
					connectionID,
					reqestURI,
					optionsFlag);
			repositoryOptionsCache.cacheCollectionSet(
				connectionID,
				optionsFlag,
				colset);
		}
		return colset;
	}
	
	public IPrincipalCollection[] getPrincipalCollectionSet(int connectionTemplateID, String requestUri) throws VcmFailure {
		return getPrincipalCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null),requestUri);
	}
	
	public IPrincipalCollection[] getPrincipalCollectionSet(IConnectionIdentifier connectionID, String requestURI) throws VcmFailure {
		// The cache is checked here and again inside getOptionsCollectionSet. A hit here skips
		// both the OPTIONS and the PROPFIND path.
		IPrincipalCollection[] principalCollections = (IPrincipalCollection[])repositoryOptionsCache.getCachedCollectionSet(connectionID, 16);
		if (principalCollections == null) {
			try {
				//Check principal-collection-set in options response first
				principalCollections =
					(IPrincipalCollection[]) getOptionsCollectionSet(
						connectionID,
						requestURI,
						16);				
				// An empty or missing set is turned into a VcmFailure on purpose, so that the
				// catch below falls back to PROPFIND. That catch also absorbs communication
				// failures of the OPTIONS request itself.
				if (principalCollections == null
					|| principalCollections.length == 0)
					throw new VcmFailure(
						"no principal collection"
							+ " was returned by"
							+ " the options request");
			} catch (VcmFailure ex) {	
				String pcolSeTagName = "principal-collection-set";
				//If no options are returned then get by a PROPFIND request on the principal-collection-set properties
				PropfindRequest pfind =
					new PropfindRequest(requestURI, Depth.DEPTH_0);
				pfind.addPropertyGet(pcolSeTagName);
				DeltavCommand.execute(connectionID, pfind);
				String[] hrefs = null;

				Iterator resources = pfind.getResources();
				// Only the first resource in the PROPFIND response is inspected.
				if (resources != null && resources.hasNext()) {
					ResourceElement res = (ResourceElement) resources.next();
					Iterator props = res.getProperties();
					while (props.hasNext()) {
						PropertyElement nextProp =
							(PropertyElement) props.next();
						// A property counts only when both the namespace "DAV:" and the local name
						// match. A property of the same name in another namespace is ignored.
						if (nextProp
							.getNamespaceURI()
							.equals("DAV:")
							&& nextProp.getName().equals(pcolSeTagName)) {
							hrefs = getHrefChildren(nextProp);
							if (hrefs == null) {
								// The property is present but has no href children, so the answer
								// is an empty set rather than null.
								return new IPrincipalCollection[0];
							}
						};
					}
				}
				// The PROPFIND path never returns null. A missing property also gives an empty
				// array, and neither outcome is written to the cache.
				if (hrefs != null) {
					IPrincipalCollection[] pcols =
						new IPrincipalCollection[hrefs.length];
					for (int i = 0; i < hrefs.length; i++) {
						pcols[i] =
							new PrincipalImpl(
								connectionID,
								hrefs[i],
								true);
					}
					principalCollections = pcols;
				}
				else
					principalCollections = new IPrincipalCollection[0];
			}
		}
		return principalCollections;
	}	
		
	/** @see IRepositoryOptions#getPrincipalCollectionSet(int) **/
	public IPrincipalCollection[] getPrincipalCollectionSet(int connectionTemplateID) throws VcmFailure {
		return getPrincipalCollectionSet(new ConnectionIdentifier(connectionTemplateID,null,null));
	}
	
	/** @see IRepositoryOptions#getPrincipalCollectionSet(IConnectionIdentifier) **/
	public IPrincipalCollection[] getPrincipalCollectionSet(IConnectionIdentifier connectionID) throws VcmFailure {
		try {
			return getPrincipalCollectionSet(connectionID, connectionID.getConnectionTemplate().getBasePath());
		}
		catch (InvalidTemplateIDException e) {
			throw new VcmFailure("could not retrieve principal-collection-set from the server options", e);
		}
	}
	
	public IRepositoryFunctionality[] getFunctionalitySet(int connectionTemplateID, List functionalityNames) throws VcmFailure {
		return getFunctionalitySet(new ConnectionIdentifier(connectionTemplateID,null,null), functionalityNames);
	}
	
	public IRepositoryFunctionality[] getFunctionalitySet(IConnectionIdentifier connectionID, List functionalityNames) throws VcmFailure {
		// Each name ends up in exactly one list: either a cache hit or a name that must be
		// requested from the server.
		List cachedFunctionalities = new ArrayList();
		List namesOfTheFunctionalitiesThatMustBeRetrievedFromTheServer = new ArrayList();
		
		//Iterator for the functionality names
		Iterator it = functionalityNames.iterator();				
		
		String functionalityName;
		//loop over the functionality names and retrieve all from the cache which are already cached
		while(it.hasNext()){
			functionalityName = (String) it.next();			
			if(repositoryOptionsCache.isCached(connectionID,functionalityName)){				
				IRepositoryFunctionality repositoryFunctionality = repositoryOptionsCache.getCachedRepositoryFunctionality(connectionID, functionalityName);
				// isCached can be true while the entry is null. Such a name was already asked for
				// and not returned, so it is left out of the result without a new request.
				if(repositoryFunctionality != null){
					cachedFunctionalities.add(repositoryFunctionality);
				}				
			}else{
				namesOfTheFunctionalitiesThatMustBeRetrievedFromTheServer.add(functionalityName);
			}			
		}	
		
		//if all functionalities are retrieved from the cache just return them.
		if( namesOfTheFunctionalitiesThatMustBeRetrievedFromTheServer.size() == 0 ){
			IRepositoryFunctionality[] functionalitySet = new IRepositoryFunctionality[cachedFunctionalities.size()];
			int count = 0;							
			Iterator iter = cachedFunctionalities.iterator();						
			while (iter.hasNext()) {				
				functionalitySet[count++] = (IRepositoryFunctionality)iter.next();								
			}
			return functionalitySet;
		}
		
		//remember not to ask the server again for this functionalities
		for(int i = 0; i < namesOfTheFunctionalitiesThatMustBeRetrievedFromTheServer.size();i++){
			// All requested names are marked before the request is sent. If the server omits one,
			// or the request throws, that name stays recorded without a functionality and is not
			// requested again until the cache is cleared.
			repositoryOptionsCache.cacheRepositoryFunctionality(connectionID, (String) namesOfTheFunctionalitiesThatMustBeRetrievedFromTheServer.get(i));
		}			

		// get the functionality from the server
		OptionsRequest optionsRequest = new OptionsRequest("", namesOfTheFunctionalitiesThatMustBeRetrievedFromTheServer, false);
		DeltavCommand.execute(connectionID, optionsRequest);
		List functionalityNameList = optionsRequest.getFunctionalitySet();
		
		// An empty server answer returns only the cache hits gathered above.
		if(functionalityNameList == null || functionalityNameList.size()==0){			
			return (IRepositoryFunctionality[]) cachedFunctionalities.toArray(new IRepositoryFunctionality[cachedFunctionalities.size()]);
		}
		
		// add the server functionalities
		IRepositoryFunctionality[] functionalitySet = new IRepositoryFunctionality[functionalityNameList.size() + cachedFunctionalities.size()];
		int count = 0;							
		Iterator iter = functionalityNameList.iterator();						
		while (iter.hasNext()) {				
			functionalityName = (String) iter.next();
			List functionalityOptions = optionsRequest.getFunctionality(functionalityName);
			IRepositoryFunctionality repositoryFunctionality = new RepositoryFunctionality(functionalityName, functionalityOptions);
			functionalitySet[count++] = repositoryFunctionality;
			// This replaces the name-only entry written above with the full functionality.
			repositoryOptionsCache.cacheRepositoryFunctionality(connectionID, repositoryFunctionality);								
		}
		 
		// and all from the cache to the result set		
		iter = cachedFunctionalities.iterator();						
		while (iter.hasNext()) {				
			functionalitySet[count++] = (IRepositoryFunctionality)iter.next();								
		}				
		
		return functionalitySet;
	}	
	
	public IRepositoryFunctionality[] getFunctionalitySet(int connectionTemplateID, IRepositoryFunctionality[] repositoryFunctionalities) throws VcmFailure {
		return getFunctionalitySet(new ConnectionIdentifier(connectionTemplateID,null,null), repositoryFunctionalities);
	}
	
	public IRepositoryFunctionality[] getFunctionalitySet(IConnectionIdentifier connectionID, IRepositoryFunctionality[] repositoryFunctionalities) throws VcmFailure {
		LinkedList functionalityNames = new LinkedList();
		for(int i=0;i< repositoryFunctionalities.length; i++){
			functionalityNames.add(repositoryFunctionalities[i].getName());
		}
		return getFunctionalitySet(connectionID, functionalityNames);
	}
	
	public IRepositoryFunctionality getFunctionality(int connectionTemplateID, String functionalityName) throws VcmFailure {
		return getFunctionality(new ConnectionIdentifier(connectionTemplateID,null,null), functionalityName);
	}
	
	public IRepositoryFunctionality getFunctionality(int connectionTemplateID, IRepositoryFunctionality repositoryFunctionality) throws VcmFailure {
		return getFunctionality(new ConnectionIdentifier(connectionTemplateID,null,null), repositoryFunctionality);
	}

	public IRepositoryFunctionality getFunctionality(IConnectionIdentifier connectionID, String functionalityName) throws VcmFailure {
		//Look up first the cache
		if(repositoryOptionsCache.isCached(connectionID,functionalityName)){
			// A name recorded as unavailable gives null here without contacting the server.
			return repositoryOptionsCache.getCachedRepositoryFunctionality(connectionID, functionalityName);
		}				
					
		// if no functionality is available in the cache, ask within the list
		ArrayList functionalityList = new ArrayList();
		functionalityList.add(functionalityName);
		
		// get the functionality from the server
		OptionsRequest optionsRequest = new OptionsRequest("", functionalityList, false);
		DeltavCommand.execute(connectionID, optionsRequest);
		List functionalityNameList = optionsRequest.getFunctionalitySet();
		
		if(functionalityNameList == null || functionalityNameList.size()==0){			
			// A name-only entry remembers that the server has no such functionality, so later
			// calls return null from the cache.
			repositoryOptionsCache.cacheRepositoryFunctionality(connectionID, functionalityName);
			return null;					 
		}		
		
		// Only the first returned name is used, and the result carries the server's name, not the
		// argument.
		IRepositoryFunctionality repositoryFunctionality = new RepositoryFunctionality((String) functionalityNameList.get(0),
									optionsRequest.getFunctionality((String) functionalityNameList.get(0)));
		repositoryOptionsCache.cacheRepositoryFunctionality(connectionID, repositoryFunctionality);
		return repositoryFunctionality;				
	}
	
	public IRepositoryFunctionality getFunctionality(IConnectionIdentifier connectionID, IRepositoryFunctionality repositoryFunctionality) throws VcmFailure {
		return getFunctionality(connectionID, repositoryFunctionality.getName());		
	}

	public void clearCache(){
		// After clearing, every collection set and functionality name, including those recorded as
		// unavailable, is asked from the server again.
		repositoryOptionsCache.clear();
	}

	public void clearCache(IConnectionIdentifier connectionIdentifier){
		repositoryOptionsCache.clear(connectionIdentifier);
		
	}

	public boolean isActivity(String href, IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		return isUnderCollection(href, RepositoryOptionsAccess.getInstance().getActivityCollectionSet(connectionIdentifier));
	}

	public boolean isActivity(IResource resource) throws VcmFailure {
		return isActivity(resource.getEncodedPath(), resource.getConnectionIdentifier());
	}

	public boolean isPropagationList(String href, IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		return isUnderCollection(href, RepositoryOptionsAccess.getInstance().getPropagationListCollectionSet(connectionIdentifier));
	}

	public boolean isPropagationList(IResource resource) throws VcmFailure {
		return isPropagationList(resource.getEncodedPath(), resource.getConnectionIdentifier());
	}

	public boolean isWorkspace(String href, IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		return isUnderCollection(href, RepositoryOptionsAccess.getInstance().getWorskpaceRootCollectionSet(connectionIdentifier));
	}

	public boolean isWorkspace(IResource resource) throws VcmFailure {
		return isWorkspace(resource.getEncodedPath(), resource.getConnectionIdentifier());
	}

	public boolean isVersionHistory(String href, IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		return isUnderCollection(href, RepositoryOptionsAccess.getInstance().getVersionHistoryCollectionSet(connectionIdentifier));
	}

	public boolean isVersionHistory(IResource resource) throws VcmFailure {
		return isVersionHistory(resource.getEncodedPath(), resource.getConnectionIdentifier());
	}
	
	public boolean isPrincipal(String href, IConnectionIdentifier connectionIdentifier) throws VcmFailure {
		return isUnderCollection(href, RepositoryOptionsAccess.getInstance().getPrincipalCollectionSet(connectionIdentifier));
	}

	public boolean isPrincipal(IResource resource) throws VcmFailure {
		return isPrincipal(resource.getEncodedPath(), resource.getConnectionIdentifier());
	}	

	/**
	 * The first collection whose decoded path is a prefix of href gives true. A null or empty set
	 * counts as no match.
	 */
	private boolean isUnderCollection(String href, ICollection[] collectionSet) throws VcmFailure {
		if(collectionSet != null ){
			for(int i=0;i < collectionSet.length; i++){
				if(href.startsWith(collectionSet[i].getDecodedPath())){
					return true;
				};
			}
			return false;
		}else{
			return false;
		}
		
	}

}
