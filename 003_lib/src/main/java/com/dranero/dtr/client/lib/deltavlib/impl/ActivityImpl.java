/*
 * Implements an activity, a version set whose href-set properties list its versions, checked-out
 * resources, subactivities, workspaces, integrations and content members. Getters read these
 * properties and either resolve them into resource objects or return their paths, decoded or as
 * stored. Checkin, composite loading and content loading build command or report objects and run
 * them on this activity's connection. New content is created through static ActivityContent
 * helpers. Every massAdd and massCheckout overload funnels into one of two private methods that
 * drive a MassOperationMacro, with -1 meaning that no checkout options were given.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.DefaultPropertyManagerAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IInitializedResourceCallback;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

import java.io.InputStream;
import java.util.Iterator;

class ActivityImpl extends VersionSet implements IActivity {

    protected IPropertyNameIterator getInitialPropertyNames() {
        
        // The first properties loaded for an activity are those registered for the IActivity
        // interface.
        return getInitialPropertyNames(IActivity.class);
    }

    public ActivityImpl(IConnectionIdentifier connectionId, String path)
        throws InvalidPathException {
        super(connectionId, path);
    }

    public ActivityImpl(BaseResource resource) {
        super(resource);
    }

    public IVersion[] getVersions()
        throws VcmFailure {
        // The cast requires getResources to build an array whose runtime type is IVersion[] for
        // the MC_VERSION meta class.
        return (IVersion[]) getResources(DAV.ACTIVITY_VERSION_SET,
                                         ResourceMetaClass.MC_VERSION);
    }

    public String[] getVersionsPaths()
        throws VcmFailure {
        // Same result as getVersionsDecodedPaths: both decode the stored hrefs, and both return
        // null when the property has no value.
        String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_VERSION_SET);
        return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
    }

    public String[] getVersionsDecodedPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_VERSION_SET);
        return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
    }

    public String[] getVersionsEncodedPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_VERSION_SET);
        // Returns a copy of the href array, so writes to the returned array do not reach the array
        // that getPropertyHrefSetValue returned.
        return hrefs != null ? hrefs.clone() : null;
    }

    public ICheckedOutResource[] getCheckoutSet()
        throws VcmFailure {
        ICheckedOutResource[] wr =
            (ICheckedOutResource[]) getResources(DAV.ACTIVITY_CHECKOUT_SET,
                                                 ResourceMetaClass.
                                                 MC_CHECKEDOUT_RESOURCE);

        // Each resolved resource gets this activity stored under its DAV.ACTIVITY_SET through
        // localSetResource, linking it back to the activity it was read from.
        for (int i = 0; i < wr.length; i++) {
            ( (AbstractResource) wr[i]).localSetResource(DAV.ACTIVITY_SET,
                this);
        }
        return wr;
    }

    public String[] getCheckoutSetPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_CHECKOUT_SET);
        return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
    }

    public String[] getCheckoutSetDecodedPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_CHECKOUT_SET);
        return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
    }

    public String[] getCheckoutSetEncodedPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_CHECKOUT_SET);
        return hrefs != null ? hrefs.clone() : null;
    }

    public IActivity[] getSubactivitySet()
        throws VcmFailure {
        return (IActivity[]) getResources(DAV.SUBACTIVITY_SET,
                                          ResourceMetaClass.MC_ACTIVITY);
    }

    public void setSubactivitySet(IActivity[] subactivities)
		throws VcmFailure {
		// Writes the hrefs of the given activities into SUBACTIVITY_SET.
		setHrefProperty(DAV.SUBACTIVITY_SET, subactivities);
	}

    public IWorkspace[] getCurrentWorkspaceSet()
        throws VcmFailure {
        return (IWorkspace[]) getResources(DAV.CURRENT_WORKSPACE_SET,
                                           ResourceMetaClass.MC_WORKSPACE);
    }

    public String[] getCurrentWorkspaceSetPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.CURRENT_WORKSPACE_SET);
        return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
    }

    public String[] getCurrentWorkspaceSetDecodedPaths()
        throws VcmFailure {
        String[] hrefs = getPropertyHrefSetValue(DAV.CURRENT_WORKSPACE_SET);
        return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
    }

    public String[] getCurrentWorkspaceSetEncodedPaths()
        throws VcmFailure {
        // Unlike the other Encoded getters, this returns the array from getPropertyHrefSetValue
        // directly rather than a copy.
        return getPropertyHrefSetValue(DAV.CURRENT_WORKSPACE_SET);
    }

    public ICheckinCollision[] checkin(int flags)
            throws VcmFailure {
        // The command built from this activity and the flags is executed on the activity's own
        // connection, and its response is cast to ICheckinResponse to read the collisions.
        ICommand checkinCommand = CommandFactory.
            createCheckinCommand(this, flags);
        ICheckinResponse checkinResponse = (ICheckinResponse)
            checkinCommand.
            checkedExecute(this.getConnectionIdentifier());
        return checkinResponse.getCollisions();
    }

    public IActivityComposite createComposite(ActivityCompositeDef
        compositeDef)
        throws
            VcmFailure {
        // A null definition is rejected before any report is built or sent.
        if (compositeDef == null) {
            throw new NullPointerException(
                "invalid composite definition");
        }

        // The composite is loaded through an expand-property report rooted at this activity's
        // encoded path, with the definition telling the loader what to collect.
        ExpandPropertyReport report =
          new ExpandPropertyReport(getEncodedPath());
        ActivityCompositeLoader.ActivityExpandLoader loader =
          new ActivityCompositeLoader.ActivityExpandLoader(
            getConnectionIdentifier(), report);
        loader.setCompositeDefinition(compositeDef);
        return loader.execute();
    }

	public IVersionControlledResource getAsVersionControlled() {
        // An activity has no version-controlled view, so null is returned.
        return null;
	}

	public boolean isClosed() throws VcmFailure {
		String activityState = getPropertyStringValue(XCM.VERSION_SET_STATE);
		// The state must equal "closed" exactly; the comparison is case-sensitive.
		return activityState.equals("closed");
	}

	public ICreatedResource addNewFile(String filePath,
                                       InputStream content,
										 String contentType,
										 long contentLength) throws VcmFailure {
        // Only the path is checked; content, type and length go unchecked to ActivityContent,
        // which receives the connection but not this activity.
        if (filePath == null) {
            throw new NullPointerException(
                "null resource path");
        }
        return ActivityContent.createNewFile(getConnectionIdentifier(),
                                             filePath, content,
                                             contentType,
                                             contentLength);
	}

	public ICreatedResource addNewCollection(String collectionPath)
		throws VcmFailure {
        // As in addNewFile, only the path is checked before creation is delegated.
        if (collectionPath == null) {
            throw new NullPointerException(
                "null resource path");
        }
        return ActivityContent.createNewCollection(getConnectionIdentifier(),
                                             collectionPath);
	}

	public ICreatedResource addNewFusion(String fusionPath)
		throws VcmFailure {
        if (fusionPath == null) {
            throw new NullPointerException(
                "null resource path");
        }
        return ActivityContent.createNewFusion(getConnectionIdentifier(),
                                               fusionPath);
    }

    public IActivityContent getContent()
        throws VcmFailure {
        return getContent(true);
    }

    public IActivityContent getContent(boolean checkForDefaultProperties)
        throws VcmFailure {

        // With the flag set, a single report loads the default cached properties of the activity
        // and, expanded through ACTIVITY_CONTENT_SET, those of each content member. With it
        // cleared, members are built from whatever is already cached.
        if (checkForDefaultProperties){
            // we have no topics similar to recurse but we can expand already present property sets
            // the default properties needs to be loaded if any

            IExpandPropertyReport expandPropertyReport = XCMFactoryManager.getXCMInstance().getReportFactory().createExpandPropertyReport();

          //add default props if any
          DefaultPropertyManagerAccess defaultPropertyManager = DefaultPropertyManagerAccess.getInstance();

            expandPropertyReport.add(defaultPropertyManager.getResourceCachedProperties_(IActivity.class));
            expandPropertyReport.expand(XCM.ACTIVITY_CONTENT_SET, defaultPropertyManager.getResourceCachedProperties_(IActivityContentMember.class));

            expandPropertyReport.checkedExecute(this);
        }
        // The members resolved from ACTIVITY_CONTENT_SET are wrapped in an ActivityContent.
        return new ActivityContent((IActivityContentMember[])getResources(XCM.ACTIVITY_CONTENT_SET, ResourceMetaClass.MC_ACTIVITY_CONTENT_MEMBER));
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#isCollection()
	 */
	public boolean isCollection() {
		// An activity is none of collection, fusion, fusion member or file: all four tests return
		// false and the four getAs methods return null.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#isFusion()
	 */
	public boolean isFusion() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#isFusionMember()
	 */
	public boolean isFusionMember() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#isFile()
	 */
	public boolean isFile() {
		return false;
	}

	public ICollection getAsCollection() {
        return null;
	}

	public IFusion getAsFusion() {
        return null;
	}

	public IFusionMember getAsFusionMember() {
        return null;
	}

	public IFile getAsFile() {
        return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IActivity#getIntegrationSet()
	 */
	public IIntegration[] getIntegrationSet() throws VcmFailure {
		// Resolves INTEGRATION_SET using IntegrationImpl's meta class.
		return (IIntegration[])getResources(XCM.INTEGRATION_SET, IntegrationImpl.METACLASS, true);
	}
    
    
    public void massAdd(Iterator resourceIterator,
			                 IExpandPropertyReport activityProperties,
			                 IInitializedResourceCallback resourceCallback) 
			throws VcmFailure {
		// -1 marks "no checkout options", so massOperation calls the addMassOperation overload
		// without options.
		massAdd(resourceIterator, activityProperties, resourceCallback,
				-1);
	}
    
    
    public void massAdd(Iterator resourceIterator,
						IExpandPropertyReport activityProperties,
						IInitializedResourceCallback resourceCallback,
						int checkoutOptions) 
		throws VcmFailure {
		massOperation(EMassOperationType.MASS_ADD,
				resourceIterator, activityProperties, resourceCallback, checkoutOptions);
	}
	
    
    public void massAdd(Iterator resourceIterator,
						IInitializedResourceCallback resourceCallback) 
		throws VcmFailure {
		// Passes null activity properties to the four-argument form.
		massAdd(resourceIterator, null, resourceCallback); 
	}
	
    
    public void massAdd(Iterator resourceIterator,
						IInitializedResourceCallback resourceCallback,
						int checkoutOptions) 
			throws VcmFailure {
			massAdd(resourceIterator, null, resourceCallback, checkoutOptions); 
		}

	
    public void massAdd(Iterator resourceIterator) 
    	throws VcmFailure {
    	// Without a callback there is nothing to deliver, so this path executes the macro but
    	// never fetches initialized resources.
    	massAdd(resourceIterator, -1);
	}
	
    
    public void massAdd(Iterator resourceIterator,
						int checkoutOptions) 
			throws VcmFailure {
			// Added resources are not checked for type, unlike in massCheckout.
			massOperationWithoutInitialization(EMassOperationType.MASS_ADD, resourceIterator, checkoutOptions);
		}
	
	
	public void massCheckout(Iterator resourceIterator,
					 		IExpandPropertyReport activityProperties,
						 	IInitializedResourceCallback resourceCallback) 
					throws VcmFailure {
		massCheckout(resourceIterator, activityProperties, resourceCallback,
				-1);
	}
	
	
	public void massCheckout(Iterator resourceIterator,
							IExpandPropertyReport activityProperties,
							IInitializedResourceCallback resourceCallback,
							int checkoutOptions) 
			throws VcmFailure {
		// The wrapping iterator signals a bad element with a RuntimeException. This catch
		// recognises it by its message prefix and rethrows it as a VcmFailure, while any other
		// runtime exception passes through unchanged.
		try {
			massOperation(EMassOperationType.MASS_CHECKOUT,
					new CheckedResourceIteratorForMassCheckout(resourceIterator),
					activityProperties, resourceCallback, checkoutOptions);
		} catch (RuntimeException e) {
			if (e.getMessage() != null && e.getMessage().startsWith(
					"resource iterator returned unexpected object")) {
				// convert runtime to checked exception
				throw new VcmFailure(e.getMessage());
			} else {
				throw e;
			}
		}
	}
	
	
	public void massCheckout(Iterator resourceIterator,
							 IInitializedResourceCallback resourceCallback) 
			throws VcmFailure {
		massCheckout(resourceIterator, null, resourceCallback); 
	}
	
	
	public void massCheckout(Iterator resourceIterator,
							IInitializedResourceCallback resourceCallback,
							int checkoutOptions) 
		throws VcmFailure {
		massCheckout(resourceIterator, null, resourceCallback, checkoutOptions); 
	}

	
	public void massCheckout(Iterator resourceIterator) 
			throws VcmFailure {
		massCheckout(resourceIterator, -1);
	}
	
	
	public void massCheckout(Iterator resourceIterator,
							int checkoutOptions) 
					throws VcmFailure {
		// This path has no catch, so an element rejected by the wrapping iterator surfaces as a
		// RuntimeException rather than a VcmFailure.
		massOperationWithoutInitialization(EMassOperationType.MASS_CHECKOUT,
				new CheckedResourceIteratorForMassCheckout(resourceIterator), checkoutOptions);
	}
	
	
	private void massOperation(EMassOperationType massOperationType,
			                 Iterator resourceIterator,
			                 IExpandPropertyReport activityProperties,
			                 IInitializedResourceCallback resourceCallback,
			                 int checkoutOptions) 
				throws VcmFailure {

		// The macro runs against this activity on its connection. Checkout options are passed only
		// when they differ from -1, execute performs the operation, and getInitializedResources
		// then hands the resulting resources to the callback along with the activity properties.
		MassOperationMacro massOperationMacro = 
			new MassOperationMacro(getConnectionIdentifier(),
					massOperationType, this);
		
			if (checkoutOptions != -1) {
				massOperationMacro.addMassOperation(resourceIterator, checkoutOptions);				
			} else {
				massOperationMacro.addMassOperation(resourceIterator);
			}

			massOperationMacro.execute();
			massOperationMacro.getInitializedResources(activityProperties, resourceCallback);
	}

	private void massOperationWithoutInitialization(EMassOperationType massOperationType,
			                 Iterator resourceIterator,
			                 int checkoutOptions) 
				throws VcmFailure {
			// Same sequence as massOperation, but it stops after execute, so no resources are
			// initialized or reported.
			MassOperationMacro massOperationMacro = 
				new MassOperationMacro(getConnectionIdentifier(),
						massOperationType,
						this, /* activityCompositeLoader loaded already - false*/ false);
			
 			if (checkoutOptions != -1) {
				massOperationMacro.addMassOperation(resourceIterator, checkoutOptions);				
			} else {
				massOperationMacro.addMassOperation(resourceIterator);
			}
			
			massOperationMacro.execute();
	}

	
	/**
	 * Checks elements lazily, one at a time, as the macro pulls them, so a bad element fails the
	 * operation only when it is reached.
	 */
	private static class CheckedResourceIteratorForMassCheckout implements Iterator {
		
		private Iterator resourceIterator = null;
	
		public CheckedResourceIteratorForMassCheckout(Iterator resourceIterator) {
			this.resourceIterator = resourceIterator;
		}
		
		public boolean hasNext() {
			return resourceIterator.hasNext();
		}

		/**
		 * next returns the wrapped iterator's element, which must be null,
		 * a collection or a file
		 */
		public Object next() {
			Object resource = resourceIterator.next();

			// collections and files are accepted by checkout,
			// any other types are rejected
			if (resource != null && 
				!(resource instanceof ICollection) && 
				!(resource instanceof IFile)) {
				throw new RuntimeException("resource iterator returned unexpected object [" +
					resource.toString() + "], class [" + resource.getClass().getName() + "]");
			}
			return resource;
		}

		public void remove() {
			// Removal is delegated, so it works only if the wrapped iterator supports it.
			resourceIterator.remove();
		}
	}

}
