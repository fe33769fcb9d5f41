package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * An integration is never a file, collection or versioned resource. Its IResource views below
 * answer null or false without asking the server.
 */
class IntegrationImpl extends BaseResource implements IIntegration {
    
    private static final Location LOC = Location.getLocation(IntegrationImpl.class);
    /**
     * Lets generic loaders create IntegrationImpl instances for a connection template and path.
     */
    protected static final ResourceMetaClass METACLASS = new ResourceMetaClass(IIntegration.class) {
        public BaseResource newInstance(int conTempl, String path) throws InvalidPathException {
            return new IntegrationImpl(conTempl, path);
        }
    };

    @Override
    protected IPropertyNameIterator getInitialPropertyNames() { 
        // If nothing is registered for IIntegration, the shared empty iterator is used instead of
        // null.
        IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(IIntegration.class);
        if(propNameIt == null){
            propNameIt = PropertyNameIterator.EMPTY_ITERATOR;
        }
        return propNameIt;
    }
    
    // package protected costructor
    IntegrationImpl(int conTemplID, String path) throws InvalidPathException {
        super(conTemplID, path);
    }

    /**
     * Retrieves this Integrations's source activity
     *
     * @return source activity
     * @throws VcmFailure if property accsess failed
     */
    public IActivity getActivity() throws VcmFailure {
        // The href is passed on marked as already encoded. If the property is missing, null is
        // returned.
        String activityHref = getPropertyHrefValue(XCM.SOURCE_VSET.qualifiedName);
        if (activityHref != null) {
            IResourceFactory factory = getResourceFactoryManager().getProxyFactory();
            return factory.createActivity( getConnectionTemplID(), activityHref, PathEncodingFlag.ENCODED );
        }
        return null;
    }

    /**
     * Retrieves integration sequence number of this integration
     *
     * @return integration sequence number. if 'isn' property not exists returns -1.
     * @throws VcmFailure if property accsess failed
     */
    public int getIsn() throws VcmFailure {
        // A missing property gives -1. A value such as "42" gives 42, and a non-numeric value
        // becomes a VcmFailure.
        String isnStrVal = getPropertyStringValue( XCM.ISN.qualifiedName );
        if (isnStrVal != null) {
            try {
                return Integer.parseInt( isnStrVal );
            } catch (NumberFormatException e) {
                LOC.errorT("Can't convert 'isn' string value", e.toString());
                throw new VcmFailure("internal client error", e);
            }
        }
        return -1;
    }

    /**
     * Retrieves target versions, which are moved out due to the integration.
     *
     * @return integration target version list. if 'moved_out_versions' property not exists returns an empty array. 
     * @throws VcmFailure if property accsess failed
     */
    public IVersion[] getMovedOutVersions() throws VcmFailure {
        return getResourceFactoryManager().getAssocProxyFactory().createVersionsFromReference(
                this, XCM.MOVED_OUT_VERSIONS.qualifiedName);
    }
    
    // IResource interface implementation
    public ICollection getAsCollection() throws VcmFailure { return null; }
    /**
     * These are constant answers, so no property is loaded to decide them.
     */
    public IFile getAsFile() throws VcmFailure { return null; }
    public IVersionControlledResource getAsVersionControlled() throws VcmFailure { return null;  }
    public boolean isCollection() throws VcmFailure { return false;  }
    public boolean isFile() throws VcmFailure { return false;  }
    public boolean isVersioned() throws VcmFailure { return false;  }

}
