package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * A VersionSetGroupElement represents a resource as a member of a VersionSetGroup.
 * 
 *
 */
public class VersionSetGroupElement extends BaseXCMResource implements IVersionSetGroupElement {
    
    /**
     * getGroup and getMember read VERSIONSET_GROUP and ELEMENT from this list of initial
     * properties.
     */
    private static final String[] GROUPELEM_DEF_PROPS = {
        XCM.RESOURCEID.qualifiedName,      
        XCM.VERSIONSET_GROUP.qualifiedName,
        XCM.ELEMENT.qualifiedName,
        XCM.ELEMENT_TYPE.qualifiedName,
        XCM.CREATOR.qualifiedName,
        DAV.CREATIONDATE.qualifiedName,
    };    
    
    /**
     * Constructor for an implicit VersionSetGroupElement. This object is created on request of an 
     * API call.
     * 
     * @param connectionIdentifier      the connection description
     * @param encodedPath   the (encoded) path to the resource
     */
    public VersionSetGroupElement(IConnectionIdentifier connectionIdentifier, String encodedPath) throws InvalidPathException {
        // Only the connection-identifier form exists; unlike VersionSetGroup, this class has no
        // connection-template-ID constructor.
        super (connectionIdentifier, encodedPath);
    }

    
    /**
     * Returns null, as a group element is no file.<br>
     * <br>
     * 
     * @return <tt>null</tt>
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFile()
     */
    public IFile getAsFile() throws VcmFailure {
        // The five getAs* methods for other resource kinds always return null.
        return null;
    }

    /**
     * Returns null, as a group element is no collection.<br>
     * <br>
     * 
     * @return <tt>null</tt>
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsCollection()
     */
    public ICollection getAsCollection() throws VcmFailure {
        return null;
    }


    /**
     * Returns null, as a group element is no fusion.<br>
     * <br>
     * 
     * @return <tt>null</tt>
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusion()
     */
    public IFusion getAsFusion() throws VcmFailure {
        return null;
    }


    /**
     * Returns null, as a group element is no fusion member.<br>
     * <br>
     * 
     * @return <tt>null</tt>
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusionMember()
     */
    public IFusionMember getAsFusionMember() throws VcmFailure {
        return null;
    }


    /**
     * Returns null, as a group element is no version controlled resource.<br>
     * <br>
     * 
     * @return <tt>null</tt>
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsVersionControlled()
     */
    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        return null;
    }

    /**
     * Method to obtain the definitions of the properties. <br>
     * 
     * @return the properties
     * @see com.dranero.dtr.client.lib.deltavlib.impl.BaseResource#getInitialPropertyNames()
     */
    protected IPropertyNameIterator getInitialPropertyNames() {
        return new PropertyNameIterator(GROUPELEM_DEF_PROPS);
    }


    /**
     * Method to get the group for this element. <br>
     * <br>
     * 
     * @return the group
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement#getGroup()
     */
    public IVersionSetGroup getGroup() throws VcmFailure {
        // The meta class is looked up from the IVersionSetGroup interface, not taken from the
        // MC_VERSIONSET_GROUP constant used in getMember.
        return (IVersionSetGroup)getResource(XCM.VERSIONSET_GROUP, 
            ResourceMetaClass.getMetaClass(IVersionSetGroup.class));
    }


    /**
     * Method to obtain the member of the group. <br>
     * <br>
     * 
     * @return the member of the group
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement#getMember()
     */
    public IResource getMember() throws VcmFailure {
        // Without an element href the result is null.
        String href = getPropertyHrefValue(XCM.ELEMENT);
        if (href != null) {
            // The checks run in a fixed order: workspace, then activity, then propagation list.
            // Each one asks RepositoryOptionsAccess about the href on this element's connection.
            if ( RepositoryOptionsAccess.getInstance().isWorkspace(href, getConnectionIdentifier()) ) {
                return (IWorkspace)getResource(XCM.ELEMENT, ResourceMetaClass.MC_WORKSPACE);
            } 
            if ( RepositoryOptionsAccess.getInstance().isActivity(href, getConnectionIdentifier()) ) {
                return (IActivity)getResource(XCM.ELEMENT, ResourceMetaClass.MC_ACTIVITY);
            }
            if ( RepositoryOptionsAccess.getInstance().isPropagationList(href, getConnectionIdentifier()) ) {
                return (IPropagationList)getResource(XCM.ELEMENT, ResourceMetaClass.MC_PROPAGATION_LIST);
            }
            // Any href that matches none of the three kinds is fetched as a version set group.
            // VersionSetGroup.getBaseVersionSet differs here: it falls back to the XCM proxy
            // factory instead.
            return (IVersionSetGroup)getResource(XCM.ELEMENT, ResourceMetaClass.MC_VERSIONSET_GROUP);
        }
        
        return null;
    }

    /**
     * Return <tt>null</tt>.
     */
    public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
        // This method, isVersionSetGroup and the two element methods below must agree: an element
        // is never a group.
        return null;
    }


    /**
     * This instance is no {@link com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup}.
     */
    public boolean isVersionSetGroup() throws VcmFailure {
        return false;
    }


    /**
     * Return <tt>this</tt>.
     */
    public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
        return this;
    }


    /**
     * This instance is an {@link com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement}.
     */
    public boolean isVersionSetGroupElement() throws VcmFailure {
        return true;
    }
}
