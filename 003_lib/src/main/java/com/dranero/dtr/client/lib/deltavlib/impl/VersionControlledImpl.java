package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MergePreviewEntity;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MergePreviewReport;
import com.dranero.dtr.client.lib.protocol.requests.dav.MergeRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UncheckoutRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.UpdateRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.VersionControlRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedInResource;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IMergePreview;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.impl.util.AutoversionProperty;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ForkPolicyProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckoutResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.util.Iterator;
import java.util.Stack;

/**
 * Class for representing the version-controlled resource
 */
class VersionControlledImpl extends FileImpl implements IVersionControlledResource, ICheckedOutResource, ICheckedInResource
{
	/**
	 * Obtain selected properties set used upon the abstract class initialization
	 * @see com.dranero.dtr.client.lib.deltavlib.impl.FileImpl#getInitPropertyNames
	 */
	protected IPropertyNameIterator getInitPropertyNames ( )
	{
		return getInitialPropertyNames ( IVersionControlledResource.class );
	} // End:	getInitPropertyNames

	/**
	 * Retrieves the encoded path to the version to which this resource points.
	 * <p>This is a helper method to identify either 'checked in' or 'checked out' property
	 * <script>createChapter("parameters")</script>
	 * @return String 		- the active version path, or null
	 * @throws VcmFailure
	 */
	protected String getActiveVersionHref ( )
		throws VcmFailure
	{
		// The checked-in version is preferred. The checked-out property is read only when no
		// checked-in href is present.
		String activeVerHref = getPropertyHrefValue ( DAV.CHECKED_IN );

		if ( activeVerHref == null ) // when not checked in, activeVerHref is in 'checkedout' property req
		{
			activeVerHref = getPropertyHrefValue ( DAV.CHECKED_OUT );
		} //: if - not checked-in

		return activeVerHref;

	} // End:	getActiveVersionHref


	protected final void setActiveVersionHref ( String verHref, boolean isCheckin )
	    throws VcmFailure
	{
		// A null href clears both CHECKED_IN and CHECKED_OUT whatever isCheckin is. A non-null
		// href sets only one of them and leaves the other untouched.
		if ( verHref == null )
		{
			IPropertyCacheControl cacheControl = getPropertyCacheControl ( );
			cacheControl.clearProperty ( DAV.CHECKED_IN );
			cacheControl.clearProperty ( DAV.CHECKED_OUT );
		}
		else
		if ( isCheckin )
		{
			setPropertyHrefValue ( DAV.CHECKED_IN, verHref );
		}
		else
		{
			setPropertyHrefValue ( DAV.CHECKED_OUT, verHref );
		}
	} // End:	setActiveVersionHref

	/**
	 * Creates the VersionControlledImpl instance.
	 * <script>createChapter("parameters")</script>
	 * @param connectionID - the connection identifier
	 * @param path - resource path
	 */
	public VersionControlledImpl ( IConnectionIdentifier connectionID, String path )
	    throws InvalidPathException
	{
		super ( connectionID, path );

	} // End:	VersionControlledImpl

	/**
	 * Standard initialization method
	 *
	 * @param base - resource from which the attributes will be inherited
	 */
	public VersionControlledImpl ( FileImpl base )
		throws VcmFailure
	{
		super ( base );

	} // End:	VersionControlledImpl

	/**
	 * @return IConvertableCachedObj
	 * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResource#onSetNonPrimitiveCachedProperty
	 */
	public IConvertableCachedObj onSetNonPrimitiveCachedProperty ( PropertyElement prop )
	{
		// Only the DAV: checkout-fork and checkin-fork properties are turned into cached
		// fork-policy objects. Every other property returns null.
		if ( "DAV:".equals ( prop.getNamespaceURI ( ) ) &&
				( DAV.CHECKOUT_FORK.localName.equals ( prop.getName ( ) ) ||
				DAV.CHECKIN_FORK.localName.equals ( prop.getName ( ) ) ) )
		{
			return ForkPolicyProperty.getCachedForkPolicy ( prop );
		}
		return null;
	} // End:	onSetNonPrimitiveCachedProperty

	/**
	 * Retrieves information on the collection state of the resource
	 * <script>createChapter("returns")</script>
	 * @return ICollection, if this is a collection; null, otherwise
	 * @throws VcmFailure
	 */
	public ICollection getAsCollection ( ) throws VcmFailure
	{
		if ( isCollection ( ) )
		{
			return new CollectionImpl ( this );
		} //: if - is a collection
		else return null;

	} // End:	getAsCollection

	/**
	 * Retrieves the URL reference to the resource's version history.
	 * <script>createChapter("returns")</script>
	 * @return String the version history URL ( decoded )
	 * @throws VcmFailure
	 */
	public String getVersionHistoryPath ( )
	      throws VcmFailure
	{
		String href = getPropertyHrefValue ( DAV.VERSION_HISTORY );
		// This returns the same decoded value as getVersionHistoryDecodedPath.
		return href != null ? Encoder.decodePath ( href ) : null;
	} // End:	getVersionHistoryPath

	/**
	 * Retrieves the URL reference to the resource's version history.
	* <script>createChapter("returns")</script>
	 * @return String  - the version history URL ( decoded )
	 * @throws VcmFailure
	 */
	public String getVersionHistoryDecodedPath ( )
		throws VcmFailure
	{
		String href = getPropertyHrefValue ( DAV.VERSION_HISTORY );
		return href != null ? Encoder.decodePath ( href ) : null;
	} // End:	getVersionHistoryDecodedPath


	/**
	 * Retrieves the URL reference to the resource's version history.
	 * <script>createChapter("returns")</script>
	 * @return String  - the version history URL
	 * @throws VcmFailure
	 */
	public String getVersionHistoryEncodedPath ( )
			 throws VcmFailure
	{
		return getPropertyHrefValue ( DAV.VERSION_HISTORY );
	} // End:		getVersionHistoryEncodedPath

	/**
	 * Retrieves the resource's version history
	 * <script>createChapter("returns")</script>
	 * @return IVersionHistory
	 * @throws VcmFailure
	 */
	public IVersionHistory getVersionHistory ( )
		throws VcmFailure
	{
		return VersionTreeLoader.createHistoryFromVCR ( getConnectionIdentifier ( ), this );

	} // End:	getVersionHistory

	/**
	 * Retrieves the version to which the version-controlled resource is pointing
	 * <script>createChapter("returns")</script>
	 * @return IVersion, or null if there is none
	 * @throws VcmFailure
	 */
	public IVersion getActiveVersion ( )
		throws VcmFailure
	{
		IVersion activeVersion
							= ( IVersion )getResource(DAV.CHECKED_IN, ResourceMetaClass.MC_VERSION );

		if ( activeVersion == null )
		{
			activeVersion = ( IVersion )getResource(DAV.CHECKED_OUT, ResourceMetaClass.MC_VERSION );
		} //: if - not checked-in

		if ( activeVersion != null )
		{
			// The fusion flag of this resource is copied onto the returned version, defaulting to
			// "F" when absent, and the version's FUSION value is reset to null. This assumes
			// getResource hands back a VersionImpl.
			IProperty isFusionProp = getProperty ( XCM.IS_FUSION );
			if ( isFusionProp != null )
			{
				 ( ( VersionImpl )activeVersion ).localSetProperties ( new IProperty[] { isFusionProp } );
			}
			else
			{
				( ( VersionImpl )activeVersion ).localSetProperty ( XCM.IS_FUSION, "F" );
			} //: if - no 'is-fusion' property
			( ( VersionImpl )activeVersion ).localSetProperty ( XCM.FUSION, null );
		} //: if - have active version
		return activeVersion;

	} // End:	getActiveVersion

	/**
	 * Modifies the predecessor set of the resource
	 * <script>createChapter("parameters")</script>
	 * @params predSet versions to set as predecessors
	 * @throws VcmFailure in case of error
	 */
	public void setPredecessorSet ( IVersion [] predSet )
	    throws VcmFailure
	{
		setHrefProperty ( DAV.PREDECESSOR_SET, predSet );

	} // End:	setPredecessorSet

	/**
	 * Retrieves information about the versioning mode of the version-controlled
	 * resource
	 * <script>createChapter("returns")</script>
	 * @return int	- the auto-version type, 0 if the property is not set
	 */
	public int getAutoVersion ( )
	    throws VcmFailure
	{
		// When the property is absent, 0 is returned.
		IProperty autoversion = getProperty ( DAV.AUTO_VERSION.qualifiedName );
		if ( autoversion != null )
		{
			return AutoversionProperty.autoVersionToEnumInt ( autoversion );
		} //: if - valid property found
		else
		{
			// default auto-version type
			return 0;
		} //: if
	} // End:	getAutoVersion

	/**
	 * Modifies the versioning mode of the version-controlled resource.
	 * <script>createChapter("parameters")</script>
	 * @param autoVersionType new auto-versioning type
	 * @throws VcmFailure if the type is invalid or the update fails
	 */
	public void setAutoVersion ( int autoVersionType ) throws VcmFailure
	{
		// An unknown auto-version type produces no property and is rejected.
		IProperty autoVersionProp = AutoversionProperty.getAutoVersionFromEnumInt ( autoVersionType );
		if ( autoVersionProp != null )
		{
			setProperties ( new IProperty[] { autoVersionProp } );
		} //: if - valid enum specified
		else
		{
			throw new VcmFailure ( "Invalid auto-version type" );
		}
	} // End:	setAutoVersion

	/**
	 * Merges the given merge source into this resource.
	 * <script>createChapter("parameters")</script>
	 * @params IResource mergeSource -- the activity or version to merge
	 * @params flags --	Options for merge processing:
	                    bit 2 set: prohibit automatic merge
	                    bit 1 set: prohibit automatic checkout of merge target
	 * @return paths of the resources reported by the merge
	 * @throws VcmFailure in case of error
	 */
	public String [] merge ( IResource mergeSource, int flags )
	    throws VcmFailure
	{
		// Both the source path and this path are required to build the request.
		if ( mergeSource == null )
		{
			throw new NullPointerException ( );
		} // there is no null resource
		MergeRequest merge = new MergeRequest ( getEncodedPath ( ), mergeSource.getEncodedPath ( ) );

		// Flag value 2 prohibits auto-merge. Flag value 1 prohibits auto-checkout. The two can be
		// combined, for example 3.
		if ( ( flags & 2 ) != 0 )
		{
			merge.prohibitAutoMerge ( true );
		}
		if ( ( flags & 1 ) != 0 )
		{
			merge.prohibitAutoCheckout ( true );
		}

		// When the merge source is an activity, the request also asks for the activity to be
		// checked in.
		if ( mergeSource instanceof IActivity )
		{
			merge.checkinActivity ( true );
		} //: if - have activity

		executeRequest ( merge );

		MultiStatusEntity entity = ( MultiStatusEntity )merge.getResponseEntity ( );

		int size = entity.countResources ( );
		// One path is returned per resource in the multistatus response. An empty response gives
		// an empty array, never null.
		if ( size > 0 )
		{
			String [] targetHrefs = new String [ size ];
			Iterator resources = entity.getResources ( );

			int i = 0;
			while ( resources.hasNext ( ) )
			{
				ResourceElement nextRes = ( ResourceElement )resources.next ( );
				targetHrefs [i] = nextRes.getPath ( );
				i++;
			} //: while
			return targetHrefs;
		} //: if - have hrefs
		else
		{
			return new String [0];
		} //: if
	} // End:	merge

	/**
	 * Prepares a merge and returns a preview of its result.
	 * <script>createChapter("parameters")</script>
	 * @params IResource mergeSource -- the activity or version to merge
	 * @return IMergePreview
	 * @throws VcmFailure in case of error
	 */
	public IMergePreview mergePreview ( IResource mergeSource )
	    throws VcmFailure
	{
		if ( mergeSource == null )
		{
			throw new NullPointerException ( );
		} // there is no null resource
		MergePreviewReport mergePrev = new MergePreviewReport ( getEncodedPath ( ), mergeSource.getEncodedPath ( ) );

		executeRequest ( mergePrev );
		return new MergeImpl ( getConnectionIdentifier ( ), ( MergePreviewEntity )mergePrev.getResponseEntity ( ) );

	} // End:	mergePreview

	/**
	 * Retrieves the version to which the version-controlled resource is pointing, if
	 * it is checked out
	 * <script>createChapter("returns")</script>
	 * @return IVersion
	 * @throws VcmFailure
	 */
	public IVersion getCheckedOut ( )
	    throws VcmFailure
	{
		return ( IVersion )getResource(DAV.CHECKED_OUT, ResourceMetaClass.MC_VERSION );

	} // End:	getCheckedOut

	/**
	 * Retrieves the predecessor versions of the resource
	 * <script>createChapter("returns")</script>
	 * @return The <code>IVersion</code> array with the version's predecessors
	 * @throws VcmFailure
	 */
	public IVersion [] getPredecessorSet ( )
		throws VcmFailure
	{
		IExpandPropertyReport expandPropertyReport = XCMFactoryManager.getXCMInstance ( ).getReportFactory ( )
			.createExpandPropertyReport ( );
		expandPropertyReport.expand(DAV.PREDECESSOR_SET,
									DefaultCachedPropertyManager.getInstance().getResourceCachedProperties_(
										ResourceMetaClass.MC_VERSION.resourceType()));
		// The report runs only if it has not yet been initialized for this resource. It asks for
		// the cached version properties of every predecessor, so getResources can build the
		// versions from the cache.
		if ( !expandPropertyReport.isInitialized ( this ) )
		{
			expandPropertyReport.execute ( this );
		}

		return ( IVersion [] )getResources(DAV.PREDECESSOR_SET, ResourceMetaClass.MC_VERSION );

	} // End:	getPredecessorSet

	/**
	 *	Retrieves information about the fork type for a checkin of the resource
	 * <script>createChapter("returns")</script>
	 * @return int	- the fork type, 1 if the property is not set
	 * @throws VcmFailure
	 */
	public int getCheckinFork ( )
	    throws VcmFailure
	{
		IProperty fork = getProperty ( DAV.CHECKIN_FORK.qualifiedName );
		// A missing property or an empty one gives fork type 1. The policy is named by the first
		// child element.
		if ( fork == null || fork.getFirstChild ( ) == null )
		{
			// default fork type
			return 1;
		} //: if - no valid property found
		String forkPolicyName = fork.getFirstChild ( ).getName ( );
		return ForkPolicyProperty.getForkPolicyIntEnumByName ( forkPolicyName );

	} // End:	getCheckinFork

	/**
	 * Modifies the fork type for a future checkin of the resource.
	 * <script>createChapter("parameters")</script>
	 * @param forkType	The fork type
	 * @throws VcmFailure
	 */
	public void setCheckinFork (int forkType) throws VcmFailure
	{
		// An unknown fork type is rejected before any request is built.
		String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum ( forkType );
		if ( forkTypeName == null )
		{
			throw new VcmFailure ( "Invalid checkin fork type" );
		} //:	 if
		IMutableProperty forkTypeProp = AbstractResource.PROPERTY_FACTORY.createProperty ( DAV.CHECKIN_FORK.namespacePrefix, DAV.CHECKIN_FORK.localName );
		forkTypeProp.setValue ( forkTypeName );
		setProperties ( new IProperty[] {forkTypeProp} );

	} // End:	setCheckinFork

	/**
	 * Modifies the fork type for a future checkout of the resource.
	 * <script>createChapter("parameters")</script>
	 * @param forkType - The fork type
	 * @throws VcmFailure
	 */
	public void  setCheckOutFork ( int forkType)
		throws VcmFailure
	{
		String forkTypeName = ForkPolicyProperty.getForkPolicyByIntEnum ( forkType );
		if ( forkTypeName == null )
		{
			throw new VcmFailure ( "Invalid checkout fork type" );
		} //:	 if
		IMutableProperty forkTypeProp = AbstractResource.PROPERTY_FACTORY.createProperty ( DAV.CHECKOUT_FORK.namespacePrefix, DAV.CHECKOUT_FORK.localName );
		forkTypeProp.setValue ( forkTypeName );
		setProperties ( new IProperty[] { forkTypeProp } );
	} // End:	setCheckOutFork

	/**
	 * Retrieves information about the fork type for the next checkout of the resource
	 * <script>createChapter("returns")</script>
	 * @return int - the fork type, 1 if the property is not set
	 * @throws VcmFailure
	 */
	public int getCheckoutFork ( )
		throws VcmFailure
	{
		IProperty fork = getProperty ( DAV.CHECKOUT_FORK.qualifiedName );
		// A missing property or an empty one gives fork type 1, the same default as checkin.
		if ( fork == null || fork.getFirstChild ( ) == null )
		{
			// default fork type
			return 1;
		} //: if - no valid property found
		String forkPolicyName = fork.getFirstChild ( ).getName ( );
		return ForkPolicyProperty.getForkPolicyIntEnumByName ( forkPolicyName );
	} // End:	getCheckoutFork

	/**
	 * Retrieves the merge set (source version) of a merge in progress of a resource.
	 * <script>createChapter("returns")</script>
	 * @return IVersion[]
	 * @throws VcmFailure
	 */
	public IVersion [] getMergeSet ( )
	    throws VcmFailure
	{
		return ( IVersion [] )getResources(DAV.MERGE_SET, ResourceMetaClass.MC_VERSION, true );

	} 	//	End:	getMergeSet

	/**
	 * Retrieves the auto merge set (already merged source versions) of a merge in progress of a resource.
	 * <script>createChapter("returns")</script>
	 * @return IVersion[]
	 * @throws VcmFailure
	 */
	public IVersion [] getAutoMergeSet ( )
		throws VcmFailure
	{
		return ( IVersion [] )getResources(DAV.AUTO_MERGE_SET, ResourceMetaClass.MC_VERSION, true );

	} 	//	End:	getAutoMergeSet

	/**
	 * Confirms the current merge. Currently an unsupported function!
	 * @throws UnsupportedOperationException
	 */
	public void confirmMerge ( )
	{
		throw new UnsupportedOperationException ( "not implemented" );

	} // End:	confirmMerge

	/**
	 * @return activity set
	 * @throws VcmFailure
	 */
	public IActivity [] getActivitySet ( )
		throws VcmFailure
	{
		return ( IActivity [] )getResources ( DAV.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY , true );

	} // End:	getActivitySet

	/**
	 * @see IVersionControlledResource#setUnreserved( boolean )
	 * @throws VcmFailure
	 */
	public void setUnreserved ( boolean unreserved ) throws VcmFailure
	{
		setProperty ( DAV.UNRESERVED, Converter.booleanToString ( unreserved ) );

	} // End:	setUnreserved

	/**
	 * @see IVersionControlledResource#getUnreserved( )
	 * @throws VcmFailure
	 */
	public boolean getUnreserved ( ) throws VcmFailure
	{
		Boolean bool = getPropertyBooleanValue ( DAV.UNRESERVED );
		// A missing or unparsable value reads as false.
		return  bool != null ? bool.booleanValue ( ) : false;

	} // End:	getUnreserved

	/**
	 * Checks in the version controlled resource.
	 * <script>createChapter("parameters")</script>
	 * @param flags	Options for check-in processing
	 *              <br>bit 1 set: keep the resource checked out
	 *              <br>bit 2 set: allow forks
	 * @throws VcmFailure in case of error
	 * @see com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource#checkin(int)
	 */
	public void checkin ( int flags ) throws VcmFailure
	{
		// Flag value 2 allows forks. Flag value 1 keeps the resource checked out.
		CheckinRequest ci = new CheckinRequest ( getEncodedPath ( ) );
		ci.setAllowForks ( ( flags & 2 ) != 0 );
		ci.setKeepCheckedOut ( ( flags & 1 ) != 0 );
		executeRequest ( ci );
		// The new version href is cached as CHECKED_IN, and CHECKED_OUT is then dropped. If the
		// request reports no new version, both are cleared.
		setActiveVersionHref ( ci.getNewVersion ( ), true );
		getPropertyCacheControl().clearProperty( DAV.CHECKED_OUT );

	} // End:	checkin

	/**
	 * @see IVersionControlledResource#uncheckout()
	 * @throws VcmFailure
	 */
	public void uncheckout ( ) throws VcmFailure
	{
		UncheckoutRequest uncheckoutRequest = new UncheckoutRequest ( getEncodedPath ( ) );
		executeRequest ( uncheckoutRequest );
		setActiveVersionHref ( getActiveVersionHref ( ), true );

	} // End:	uncheckout

	/**
	 * Checks out the resource.
	 * <script>createChapter("parameters")</script>
	 * @param activities an array of activities to use for the check-out process
	 * @param flags special checkout flags
	 * @return ICheckedOutResource
	 * @throws VcmFailure in case of error
	 */
	public ICheckedOutResource checkout ( IActivity [] activities, int flags ) throws VcmFailure
	{
		return checkout ( activities, null, flags );
	} // End:	 checkout


	/**
	 * @see IVersionControlledResource#checkout( IActivity[], IVersion, int )
	 * @throws VcmFailure
	 */
	public ICheckedOutResource checkout ( IActivity [] activities, IVersion versionToCheckout, int flags ) throws VcmFailure
	{
		ICheckoutCommand checkoutCommand = CommandFactory.createCheckoutCommand ( this, activities, flags );

		if ( versionToCheckout != null )
		{
			checkoutCommand.setVersionToCheckout ( versionToCheckout );
		}

		ICheckoutResponse checkoutResponse = ( ICheckoutResponse ) checkoutCommand.checkedExecute ( getConnectionIdentifier ( ) );

		// Flag value 2 returns the new working resource. Its DAV and XCM activity sets are filled
		// locally with the given activities, which may be null.
		if ( ( flags & 2 ) != 0 )
		{
			IWorkingResource wr = checkoutResponse.getWorkingResource ( );
			( ( AbstractResource )wr ).localSetResources(DAV.ACTIVITY_SET, activities );
			( ( AbstractResource )wr ).localSetResources(XCM.ACTIVITY_SET, activities );
			return wr;
		} //: if - creating wr
		else
		{
			if ( !isPropertyInitialized( DAV.CHECKED_IN ) )
			{
				setPropertyHrefValue ( DAV.CHECKED_OUT, getEncodedPath() );
			}
			else
			{
				getPropertyCacheControl().clearProperty ( DAV.CHECKED_IN );
			} //: if-else - is initialized
			setActiveVersionHref ( null, true );
			return this;
		} //: if - not creating wr

	} // End:	checkout

	/**
	 * @see IVersionControlledResource#isCheckedOut()
	 * @throws VcmFailure
	 */
	public boolean isCheckedOut ( ) throws VcmFailure
	{
		// A checked-in href takes precedence. CHECKED_IN is consulted only if it is already
		// initialized. Otherwise the answer rests on CHECKED_OUT alone.
		if ( isPropertyInitialized ( DAV.CHECKED_IN ) &&
				getPropertyHrefValue( DAV.CHECKED_IN ) != null )
		{
			return false;
		}
		return getPropertyHrefValue ( DAV.CHECKED_OUT ) != null;

	} // End:	isCheckedOut

	/**
	 * Specifies if an resource is checked in.
	 * <script>createChapter("returns")</script>
	 * @return <code>true</code>, if the resource is a checked-in version controlled resource
	 * @throws VcmFailure
	 * @see ICheckedInResource#isCheckedIn()
	 */
	public boolean isCheckedIn ( ) throws VcmFailure
	{
		return getPropertyHrefValue ( DAV.CHECKED_IN ) != null;

	} // End:	isCheckedIn

	/**
	 * @see IVersionControlledResource#getAsCheckedOut()
	 * @throws VcmFailure
	 */
	public ICheckedOutResource getAsCheckedOut ( ) throws VcmFailure
	{
		return ( isCheckedOut ( ) ) ? this : null;

	} // End:	getAsCheckedOut

	/**
	 * @see IVersionControlledResource#getAsVersionControlled()
	 * @throws VcmFailure
	 */
	public IVersionControlledResource getAsVersionControlled ( ) throws VcmFailure
	{
		return this;

	} // End:	getAsVersionControlled

	/**
	 * @see ICheckedInResource#getCheckedIn()
	 * @throws VcmFailure
	 */
	public IVersion getCheckedIn ( ) throws VcmFailure
	{
		return ( IVersion )getResource(DAV.CHECKED_IN, ResourceMetaClass.MC_VERSION );

	} // End:	getCheckedIn

	/**
	 * @see ICheckedInResource#update(IVersion)
	 * @throws VcmFailure
	 */
	public void update ( IVersion ver )
		throws VcmFailure
	{
		UpdateResponseLoader loader = new UpdateResponseLoader ( new UpdateRequest ( getEncodedPath ( ), ver.getEncodedPath ( ) ) );

		loader.execute ( getConnectionIdentifier( ) );

		// A response carrying no resources counts as a failed update, and the cached state is left
		// unchanged.
		if ( loader.hasMoreResources ( ) )
		{
			initialize ( loader );
		} //: if - got loader with resources
		else
		{
			throw new VcmFailure("Failed to update resource from repository ");
		} //: if - no loader
	} // End:	update

	/**
	 * @see ICheckedInResource#getAsCheckedIn()
	 * @throws VcmFailure
	 */
	public ICheckedInResource getAsCheckedIn ( ) throws VcmFailure
	{
		return ( isCheckedIn ( ) ) ? this : null;

	} // End:	getAsCheckedIn

	/**
	 * Creates a new version controlled resource in the destination workspace from the
	 * selected version, at the same workspace-relative path as this resource. Missing
	 * parent collections are created first.
	 * @see IVersionControlledResource#createNewFromVersionHistory(IWorkspace, IVersion)
	 * <script>createChapter("parameters")</script>
	 * @param destination - workspace in which the resource is created
	 * @param selected 	  - the version from which the version controlled resource is created
	 * @return The created resource object
	 * @throws VcmFailure - if a request fails
	 * @throws NullPointerException - for null parameters
	 */
	public IVersionControlledResource createNewFromVersionHistory ( IWorkspace destination, IVersion selected )
	    throws VcmFailure
	{
		// Both arguments are checked before any request is sent, so nothing is created on the
		// server for null input.
		if ( destination == null || selected == null )
		{
			throw new NullPointerException ( );
		}
		String myWorkspacePath = getWorkspaceHref ( );
		String wsRelPath = getEncodedPath ( );

		// The workspace prefix is cut off when this path starts with it. Otherwise the first
		// segment is assumed to be the workspace. For example, "/ws/dir/f.txt" becomes
		// "/dir/f.txt". With no second slash, the path is kept whole.
		if ( wsRelPath.startsWith ( myWorkspacePath ) )
		{
			wsRelPath = wsRelPath.substring ( myWorkspacePath.length ( ) );
		} //: if - have common sub-part
		else
		{
			// we do not know the workspace name. Take the relative path from
			// the first slash after the leading one
			int pos = wsRelPath.indexOf ( '/', 1 );
			if ( pos > 0 )
			{
				wsRelPath = wsRelPath.substring ( pos, wsRelPath.length ( ) );
			} //: if - position is valid
		} //: if-else for extracting pseudo path on common sub-part

		// Create missing parent collections in the destination workspace
		String parentPath = PathUtil.getParentPath ( wsRelPath );

		// Parent collections are created only below the workspace root.
		if ( ! parentPath.equals ( "/" ) )
		{
			makeCollectionPath ( destination.getEncodedPath ( ), parentPath );
		} //: if - path to resource does not refer to workspace root

		StringBuffer newVcrPathBuf = new StringBuffer ( destination.getEncodedPath ( ) );
		// This requires the destination path to end with '/'. The slash is dropped because the
		// relative path already starts with one. For example, "/dst/" plus "/dir/f.txt" gives
		// "/dst/dir/f.txt".
		newVcrPathBuf.setLength ( newVcrPathBuf.length ( ) - 1 ); // destination path ends with a slash
		newVcrPathBuf.append ( wsRelPath );

		String newVcrPath = newVcrPathBuf.toString ( );
		VersionControlRequest vcrReq = new VersionControlRequest ( newVcrPath, selected.getEncodedPath ( ) );
		executeRequest ( vcrReq );
		setActiveVersionHref ( getActiveVersionHref ( ), false );
		if ( getActiveVersionHref ( ) == null )
		{
			throw new IllegalStateException ( );
		} //: if - no active version

		IResourceFactory proxyFactory = getResourceFactoryManager ( ).getProxyFactory ( );
		// The new resource is addressed by the encoded path built above.
		return proxyFactory.createVCR (
					getConnectionIdentifier ( ), newVcrPath, PathEncodingFlag.ENCODED );

	} // End:	createNewFromVersionHistory

	/**
	 * Creates all required collections
	 * <script>createChapter("parameters")</script>
	 * @param parentPath parent of target path
	 * @param targetPath target path
	 */
	private void makeCollectionPath ( String parentPath, String targetPath )
		throws VcmFailure
	{
		String subPath		= targetPath;
		String localParent		= parentPath;

		// Strip a trailing slash from the parent
		if ( parentPath.endsWith ( "/" ) )
		{
			localParent = parentPath.substring ( 0, parentPath.length ( ) - 1 );
		} //: if - parent of vcr ends with slash

		int endPos = targetPath.length ( ) - 1;
		if ( targetPath.endsWith ( "/" ) )
		{
			endPos--;
		} //: if - target ends with slash

		// An empty target or a bare "/" leaves endPos below zero, and there is nothing to create.
		if ( endPos < 0 )
		{
			return;
		} //: if - nothing to create

		// get path elements to create on _server side_
		Stack elementsToCreate = new Stack ( );

		// The walk climbs one path segment per pass and sends MKCOL for each ancestor. For target
		// "/a/b/" it tries "/a/b" and then "/a", and it stops before the leading slash. A 409
		// means the parent is missing, so that path is pushed for a second attempt. A 405 or any
		// success means the collection exists now. Any other status aborts.
		while ( ( endPos = subPath.lastIndexOf ( '/' ) ) > 0 )
		{
			subPath = subPath.substring ( 0, endPos );
			MkColRequest mkcol = new MkColRequest ( localParent + subPath );

			IResponse response = DeltavCommand.uncheckedExecute ( getConnectionIdentifier ( ), mkcol );

			if ( response.getStatus ( ) == 409 )
			{
				// Parent collection does not exist on server. Push location on stack of required locations
				elementsToCreate.push ( mkcol.getPath ( ) );
			} //: if - path did not exist on server
			else if ( response.getStatus ( ) == 405 || DeltavCommand.isStatusSuccess ( response.getStatus ( ) ) )
			{
				// Collection already exists or was created
			} //: if - elements was found
			else
			{
				throw new VcmFailure ( response.getStatusDescription ( ), response.getStatus ( ) );
			} //: if
		} //: while

		// The stack pops the shallowest pushed path first, so parents are created before their
		// children. For the example above, "/a" is created before "/a/b". A failure here aborts,
		// and collections created earlier in the walk are left in place.
		while ( !elementsToCreate.empty ( ) )
		{
			String collectionPath = ( String )elementsToCreate.pop ( );
			MkColRequest mkcol = new MkColRequest ( collectionPath );

			IResponse response = executeRequest ( mkcol );

			if ( ! DeltavCommand.isStatusSuccess ( response.getStatus ( ) ) )
			{
				// Collection could not be created
				throw new VcmFailure ( response.getStatusDescription ( ), response.getStatus ( ) );
			} //: if - server reported success for creating path sub-part
		} //: while - walking up the tree

	} // End:	makeCollectionPath

	/**
	 * Returns the working resource view of this object; always null here.
	 * <script>createChapter("returns")</script>
	 * @throws VcmFailure
	 * @see IVersionControlledResource#getAsWorkingResource()
	 */
	public IWorkingResource getAsWorkingResource()
		throws VcmFailure
	{
		// This resource is never a working resource.
		return null;
	} // End:	getAsWorkingResource


	/**
	 * Returns true if resource is a working resource. otherwise false.
	 * @see IVersionControlledResource#isWorkingResource()
	 * <script>createChapter("returns")</script>
	 * @return true if resource is working resource, otherwise false.
	 * @throws VcmFailure
	 */
	public boolean isWorkingResource()
		throws VcmFailure
	{
		return false;
	} // End:	isWorkingResource

	/**
	 * Returns whether the resource is checked out by others.
	 * @see IVersionControlledResource#isCheckedOutByOthers()
	 * <script>createChapter("returns")</script>
	 * @return true if the resource is checked-out by others, or null if unknown.
	 * @throws VcmFailure
	 */
	public Boolean isCheckedOutByOthers()
		throws VcmFailure
	{
		return getPropertyBooleanValue( XCM.HAS_FOREIGN_CHECKOUT );
	} // End:		isCheckedOutByOthers

	/**
	 * Get list of user names with foreign checkouts
	 * <script>createChapter("returns")</script>
	 * @see IVersionControlledResource#getOtherCheckoutersDisplayNames()
	 * @return A String list of user names with foreign checkouts
	 * @throws VcmFailure
	 */
	public String[] getOtherCheckoutersDisplayNames()
		throws VcmFailure
	{
		IExpandPropertyReport expandPropertyReport =
						XCMFactoryManager.getXCMInstance().getReportFactory().createExpandPropertyReport();
		expandPropertyReport.expand( XCM.FOREIGN_CHECKOUTERS,
											  new PropertyNameDef[]{ DAV.DISPLAYNAME } );
		// Unlike getPredecessorSet, the report is executed on every call. The display name is
		// expanded so each principal can answer without another request.
		expandPropertyReport.checkedExecute( this );

		IPrincipal[] foreignCheckouters = (IPrincipal[])getResources(XCM.FOREIGN_CHECKOUTERS,
																	 ResourceMetaClass.MC_PRINCIPAL);
		// The result has one entry per foreign checkouter. None gives an empty array.
		String[] displaynames = new String[foreignCheckouters.length];
		for( int i = 0; i < foreignCheckouters.length; i++ )
		{
			displaynames[ i ] = foreignCheckouters[ i ].getDisplayName();
		}
		return displaynames;
	} // End:	getOtherCheckoutersDisplayNames

	/**
	 * Get list of foreign checkouters principals
	 * <script>createChapter("returns")</script>
	 * @see IVersionControlledResource#getOtherCheckouters()
	 * @return IPrincipal[]
	 * @throws VcmFailure
	 */
	public IPrincipal[] getOtherCheckouters()
		throws VcmFailure
	{
		return (IPrincipal[])getResources(XCM.FOREIGN_CHECKOUTERS, ResourceMetaClass.MC_PRINCIPAL, true);
	} // End:	getOtherCheckouters

	/**
	 * Do a local update from a given checked-in version - uses the cache only.
	 * The caller is responsible for filling the property cache of the version and
	 * activity before calling this method; no repository queries are made.
	 *
	 * @param checkedInVersion The checked-in version that was created
	 * @param isFirstVersion If this version is a first version of the resource
	 * @param checkedInActivity The checked-in activity of the version
	 * @throws VcmFailure if encounters any errors during update.
	 * @throws NullPointerException for null version or activity
	 */
	public void localUpdate( IVersion checkedInVersion, boolean isFirstVersion, IActivity checkedInActivity )
		throws VcmFailure
	{
		// Both arguments are checked before any cached property is changed.
		if ( checkedInVersion == null
			 || checkedInActivity == null )
		{
			throw new NullPointerException();
		}

		// A first version or a deleted version also brings over path, workspace, creation date and
		// a cleared foreign-checkout flag. Later versions keep the values already cached here.
		boolean isDeletedVersion = checkedInVersion.markedAsDeleted();

		if ( isFirstVersion || isDeletedVersion )
		{
			// copy "path" and "workspace" properties
			syncProperty( checkedInVersion, XCM.PATH, true );
			syncProperty( checkedInActivity, DAV.WORKSPACE, false );

			// creationdate is taken from last modified
			IProperty wsProperty;
			if( ( wsProperty = tryGetPropertyFromCache( checkedInVersion,
														DAV.GETLASTMODIFIED ) ) != null )
			{
				setPropertyStringValue( DAV.CREATIONDATE, wsProperty.getValue() );
			}

			setPropertyStringValue( XCM.HAS_FOREIGN_CHECKOUT,
									Converter.booleanToString( false ) );
		}

		// No exclusive checkout after checkin
		setPropertyNotFound( XCM.EXCLUSIVE_CHECKOUT.qualifiedName );


		// Get the other attributes from the checked-in version/activity
		syncProperty( checkedInVersion, DAV.CREATOR_DISPLAYNAME, false );
		syncProperty( checkedInVersion, DAV.RESOURCETYPE, false );
		syncProperty( checkedInVersion, XCM.OID, false );

		// Last-modified comes from the activity; the remaining values come from the version.
		syncProperty( checkedInActivity, DAV.GETLASTMODIFIED, true );
		syncProperty( checkedInVersion, DAV.GETCONTENTLENGTH, true );
		syncProperty( checkedInVersion, DAV.GETCONTENTTYPE, true );
		syncProperty( checkedInVersion, DAV.DISPLAYNAME, true );
		syncProperty( checkedInVersion, DAV.GETETAG, true );
		syncProperty( checkedInVersion, XCM.DELETED, true );

		// Copy the checked out version, which is now just checked-in
		setCheckedInVersion ( checkedInVersion );
	} // End:	localUpdate


	/**
	 * Set or reset local exclusive checkout indicator to keep exclusive checkout lock info in sync.
	 * <script>createChapter("parameters")</script>
	 * @param activityDecodedPath The lock activity path or null for none.
	 */
	public void  localExlusiveCheckoutUpdate ( String activityDecodedPath )
	{
		// A null path marks the exclusive-checkout property as absent rather than clearing it.
		if ( activityDecodedPath == null )
		{
			setPropertyNotFound ( XCM.EXCLUSIVE_CHECKOUT.qualifiedName );
		}
		else
		{
			// The path is stored encoded and decoded again by
			// getExclusiveCheckoutActivityLockPath.
			setPropertyHrefValue ( XCM.EXCLUSIVE_CHECKOUT, Encoder.encodePath ( activityDecodedPath ) );
		} //: if-else has activity
	} // End:	localExlusiveCheckoutUpdate

	/**
	* Return the activity exclusive checkout lock. Can be null.
	* <script>createChapter("returns")</script>
	* @return The lock resource path or null for not owned.
	* @throws VcmFailure
	*/
	public String getExclusiveCheckoutActivityLockPath ( )
	    throws VcmFailure
	{
		String activityHref = getPropertyHrefValue ( XCM.EXCLUSIVE_CHECKOUT );
		return activityHref == null ? null : Encoder.decodePath ( activityHref );
	} // End:		getExclusiveCheckoutActivityLockPath

	/**
	 * Sets the checked-in version locally.
	 * @param activeVersion
	 */
	private void setCheckedInVersion( IVersion activeVersion )
	{
		localSetResource ( DAV.CHECKED_IN, activeVersion );
	} // End:	setCheckedInVersion

	/**
	 * Private helper to ease mirroring property value from one resource to another ( cached )
	 * @param fromResource
	 * @param propertyNameDef
	 * @return true if the property was set locally
	 */
	private boolean syncProperty( IResource fromResource, PropertyNameDef propertyNameDef, boolean resetInitialized )
	{
		// A value cached on the source overwrites the local one unless resetInitialized is false
		// and the local one is already initialized. A value missing on the source always clears
		// the local copy, whatever the flag says.
		IProperty property;
		if ( ( property = tryGetPropertyFromCache( fromResource,
												   propertyNameDef ) ) != null )
		{
			PropertyElement propertyElement = DataUtil.apiToProtocolProperty( property, null );
			if ( !resetInitialized && isPropertyInitialized( propertyNameDef ) )
			{
				return false;
			}
			else
			{
				localSetProperty(propertyElement);
				return true;
			}
		}
		else
		{
			// localProperty must be cleared as source resource
			// doesn't have it cached.
			getPropertyCacheControl().clearProperty ( propertyNameDef );
		}
		return false;
	} // End:	syncProperty

	/**
	* Marks the local property as not existent.
	* @param propertyName local property name for which the not found status should be set.
	*/
	private void setPropertyNotFound ( String propertyName )
	{
		// Caches an element with status 404, the WebDAV status for a property the resource does
		// not have.
		PropertyElement property = new PropertyElement ( propertyName, PropertyUtil.getNamespaceURI ( propertyName ) );
		property.setStatusCode (404);
		localSetProperty ( property);
	} // End:	setPropertyNotFound

	/**
	 * The property is read only when its cache state equals 1. Any other state returns null. A
	 * VcmFailure at that point means the cache state and the property disagree, so it is rethrown
	 * unchecked.
	 */
	private static IProperty tryGetPropertyFromCache ( IResource fromResource, PropertyNameDef propertyNameDef )
	{
		if ( 1 == fromResource.getPropertyCacheControl ( )
				.getPropertyState ( propertyNameDef ) )
		{
			try
			{
				return fromResource.getProperty ( propertyNameDef );
			}
			catch ( VcmFailure exc )
			{
				throw new IllegalStateException ( propertyNameDef.qualifiedName
							+ " property must have been initialized in resource: " +
							fromResource.getEncodedPath ( ) );
			}
		}
		return null;
	} // End:	tryGetPropertyFromCache

	/**
	 * @see java.lang.Object#equals ( java.lang.Object )
	 */
	public boolean equals ( Object obj )
	{
		if ( this == obj )
        {
		    return true;
        }
		// Any IResource can be equal to this one, not only this class. Paths are compared ignoring
		// case, with a trailing slash added to both. For example, "/ws/A" equals "/ws/a/".
		if ( !( obj instanceof IResource ) )
        {
		    return false;
        }

		String path	= PathUtil.assureTrailingSlash ( ( ( IResource )obj ).getPath ( ) );
		String thisPath	= PathUtil.assureTrailingSlash ( getPath ( ) );
		return thisPath.equalsIgnoreCase ( path );
	} // End:	equals

	/**
	 *
	 * @see java.lang.Object#hashCode ( )
	 */
	public int hashCode ( )
	{
		return PathUtil.hashCodeIgnoringCase ( getPath ( ) );
	} // End:	hashCode

	/**
	 * @throws VcmFailure
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#isCheckedOutResource ( )
	 */
	public boolean isCheckedOutResource ( ) throws VcmFailure
	{
		return isCheckedOut ( );

	} // End:	isCheckedOutResource

	/**
	 * @throws VcmFailure
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsCheckedOutResource ( )
	 */
	public ICheckedOutResource getAsCheckedOutResource ( ) throws VcmFailure
	{
		return isCheckedOutResource ( ) ? this : null;

	} // End:	getAsCheckedOutResource

} //:class VersionControlledImpl
