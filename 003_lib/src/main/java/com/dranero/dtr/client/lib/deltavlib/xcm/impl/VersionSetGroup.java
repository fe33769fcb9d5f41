package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.PopulateVSGroupRequest;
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
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.DeltavCommand;
import com.dranero.dtr.client.lib.deltavlib.impl.InvalidPathException;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExplicitVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExportable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IImplicitVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Represents a VersionSetGroup which is a collection of VersionSets created or managed by external systems.
 * 
 *
 */
public class VersionSetGroup extends BaseXCMResource implements IExplicitVersionSetGroup, IImplicitVersionSetGroup {

    /** The namespace to be used for types with no namespace prefix **/
    public String DEFAULT_XCM_NAMESPACE = VersionSetGroupType.DTR_PROPAGATIONLIST_METAINFO.getNamespace();

    /**
     * These names are requested as initial properties. Every XCM property read by the getters in
     * this class is on the list.
     */
    private static final String[] GROUP_DEF_PROPS = {
        XCM.RESOURCEID.qualifiedName,      
        XCM.ELEMENT_SET.qualifiedName,
        XCM.BASE_VERSIONSET.qualifiedName,
        XCM.GROUP_TYPE.qualifiedName,
        XCM.GROUP_STATE.qualifiedName,
        XCM.GROUP_EXTERNAL_STATE.qualifiedName,
        XCM.GROUP_MAX_ISN.qualifiedName,
        XCM.GROUP_MIN_ISN.qualifiedName,
        DAV.CREATOR_DISPLAYNAME.qualifiedName,
        DAV.CREATIONDATE.qualifiedName,
        DAV.GETLASTMODIFIED.qualifiedName,
        DAV.DISPLAYNAME.qualifiedName,
    };
    
    /**
     * Constructor for the implicit resource creation on request by the factory API. <br>
     * <br>
     * 
     * @param connectionIdentifier   the (dynamically) generated (or user defined) connection description
     * @param encodedPath            the full explicit encoded, unescaped path to the resource
     * 
     */
    public VersionSetGroup(IConnectionIdentifier connectionIdentifier, String encodedPath) throws InvalidPathException {
        super(connectionIdentifier, encodedPath);
    }

    /**
     * Constructor for the implicit resource creation on request by the factory API. <br>
     * <br>
     * 
     * @param connectionTemplateID  the connection template id given from the factory API
     * @param encodedPath           the full explicit encoded, unescaped path to the resource
     * 
     */
    public VersionSetGroup(int connectionTemplateID, String encodedPath) throws InvalidPathException {
            super(connectionTemplateID, encodedPath);
        }

    /**
     * Returns null, as a version set group is no file.<br>
     * <br>
     * 
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFile()
     */
    public IFile getAsFile() throws VcmFailure {
        // The five getAs* methods for other resource kinds always return null, whatever the server
        // reports.
        return null;
    }

    /**
     * Returns null, as a version set group is no collection.<br>
     * <br>
     * 
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsCollection()
     */
    public ICollection getAsCollection() throws VcmFailure {
        return null;
    }

    /**
     * Returns null, as a version set group is no fusion.<br>
     * <br>
     * 
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusion()
     */
    public IFusion getAsFusion() throws VcmFailure {
        return null;
    }

    /**
     * Returns null, as a version set group is no fusion member.<br>
     * <br>
     * 
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusionMember()
     */
    public IFusionMember getAsFusionMember() throws VcmFailure {
        return null;
    }

    /**
     * Returns null, as a version set group is no version controlled resource.<br>
     * <br>
     * 
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsVersionControlled()
     */
    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        return null;
    }

    /**
     * Method to obtain the definitions of the properties. <br>
     * <br>
     * 
     * @return the properties
     * @see com.dranero.dtr.client.lib.deltavlib.impl.BaseResource#getInitialPropertyNames()
     */
    protected IPropertyNameIterator getInitialPropertyNames() {
        return new PropertyNameIterator(GROUP_DEF_PROPS);
    }
    
    /**
     * Populate the group with members.
     * 
     * @param vsMembers An array of {@link IVersionSet} which are the members of the group,
     * must not be {@code null}
     * @param subgroups An array of {@link IVersionSetGroup}; not evaluated by this implementation
     * @throws VcmFailure If the server can't handle this request
     */
    public void populateVersionSetGroup(IVersionSet[] vsMembers, IVersionSetGroup[] subgroups) throws VcmFailure {
        // The request targets this group's own encoded path.
        PopulateVSGroupRequest pop = new PopulateVSGroupRequest(this.getEncodedPath());
        // Members are added in array order. A null array throws NullPointerException. An empty
        // array still sends a request, just with no version sets. subgroups is never read.
        for (int i = 0; i < vsMembers.length; i++) {
            pop.addVersionSet(vsMembers[i].getEncodedPath());
        }

        // Runs on the same connection as this group.
        DeltavCommand.execute(getConnectionIdentifier(), pop );
    }
    
    /**
     * Method to get the group type. <br>
     * <br>
     * 
     * @return the group type
     * @throws VcmFailure if something occurs during resource query
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getType()
     */
    public VersionSetGroupType getType() throws VcmFailure {
        // A missing property yields null. The two predefined types are matched by exact name so
        // that their shared constants are returned instead of new instances.
        String type = getPropertyStringValue(XCM.GROUP_TYPE);
        if (type != null) {
            if (type.equals(VersionSetGroupType.CMS_CHANGEREQUEST.getName())) {
                return VersionSetGroupType.CMS_CHANGEREQUEST;
            }
            if (type.equals(VersionSetGroupType.DTR_PROPAGATIONLIST_METAINFO.getName())) {
                return VersionSetGroupType.DTR_PROPAGATIONLIST_METAINFO;
            }
                
            // Only the first colon splits the value, and a value without a colon goes to
            // DEFAULT_XCM_NAMESPACE. Examples: "ns:foo" gives ("ns", "foo"), "a:b:c" gives ("a",
            // "b:c"), ":x" gives ("", "x"), and "foo" gives (DEFAULT_XCM_NAMESPACE, "foo").
            int i = type.indexOf(':');
            if (i == -1) {
                return new VersionSetGroupType(DEFAULT_XCM_NAMESPACE, type);
            }
            return new VersionSetGroupType(type.substring(0,i), type.substring(i+1));
            
        }
        return null;
    }

    /**
    *
    * Sets the group version set type.
     * 
     * @param type the group version set type
     * @throws NullPointerException if type is null
     * @throws VcmFailure if the type could not be set
    * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#setType(com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType)
    */
   public void setType(VersionSetGroupType type) throws VcmFailure {
       
       // The explicit check makes a null type fail before any property write is attempted.
       if (type == null) throw new NullPointerException();
        setProperty(XCM.GROUP_TYPE, type.getName());
    }
    
    /**
     * Method to get the group state. <br>
     * <br>
     * 
     * @return the group state
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getState()
     */
    public VersionSetGroupState getState() throws VcmFailure {
        String state = getPropertyStringValue(XCM.GROUP_STATE);
        if (state != null) {
            // A missing property yields null; how non-null text is decoded is left entirely to
            // fromName.
            return VersionSetGroupState.fromName(state);
        }
        return null;
    }

    /**
     * Method to get the group element. <br>
     * <br>
     * 
     * @return the group elements
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getElements()
     */
    public Collection getElements() throws VcmFailure {
        // The cast needs the array returned at runtime to be an IVersionSetGroupElement[]; any
        // other array type throws ClassCastException.
        IVersionSetGroupElement[] versionSetGroupElements = (IVersionSetGroupElement[])getResources(XCM.ELEMENT_SET,
            ResourceMetaClass.MC_VERSIONSET_GROUP_ELEMENT);
        // Copied into a new list on each call, so changing the returned collection does not change
        // the resource.
        Collection versionSetGroupElementCollection = new LinkedList();
        for (int i = 0; i < versionSetGroupElements.length; i++) {
            versionSetGroupElementCollection.add(versionSetGroupElements[i]);
        }
    
        return versionSetGroupElementCollection; 
    }

    /**
     * Method to close the group. <br>
     * <br>
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#close()
     */
    public void close() throws VcmFailure {
        // The state is written as the decimal text of CLOSED's ordinal, not through getName().
        setProperty(XCM.GROUP_STATE, Integer.toString(VersionSetGroupState.CLOSED.getOrdinal()));
    }
    
    /**
     * Method to get the external group state. <br>
     * <br>
     * 
     * @return the external group state
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getExternalState()
     */
    public java.lang.Integer getExternalState() throws VcmFailure {
        String ret = getPropertyStringValue(XCM.GROUP_EXTERNAL_STATE);
        // A missing property yields null. Non-numeric text throws NumberFormatException.
        return ret == null ? null : new Integer(ret);
    }

    /**
     * Method to set the external group state. <br>
     * <br>
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#setExternalState(java.lang.Integer)
     */
    public void setExternalState(java.lang.Integer extState) throws VcmFailure {
        // A null state is passed to setProperty as a null value, not as the text "null".
        setProperty(XCM.GROUP_EXTERNAL_STATE, extState == null ? null : extState.toString());
    }

    /**
     * Method to get the base version set of the group. <br>
     * <br>
     * 
     * @return the base version set 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getBaseVersionSet()
     */
    public IResource getBaseVersionSet() throws VcmFailure {
        
        // Without a base version set href the result is null.
        String href = getPropertyHrefValue(XCM.BASE_VERSIONSET);
        if (href != null) {
            // The checks run in a fixed order: workspace, then activity, then propagation list.
            // Each one asks RepositoryOptionsAccess about the href on this group's connection.
            if ( RepositoryOptionsAccess.getInstance().isWorkspace(href, getConnectionIdentifier()) ) {
                return (IWorkspace)getResource(XCM.BASE_VERSIONSET, ResourceMetaClass.MC_WORKSPACE);
            } 
            if ( RepositoryOptionsAccess.getInstance().isActivity(href, getConnectionIdentifier()) ) {
                return (IActivity)getResource(XCM.BASE_VERSIONSET, ResourceMetaClass.MC_ACTIVITY);
            }
            if ( RepositoryOptionsAccess.getInstance().isPropagationList(href, getConnectionIdentifier()) ) {
                return (IPropagationList)getResource(XCM.BASE_VERSIONSET, ResourceMetaClass.MC_PROPAGATION_LIST);
            } 

            // An href that matches none of the three kinds is resolved through the XCM proxy
            // factory, using this group's connection.
            return getXCMResourceFactoryManager().getXcmProxyFactory().createResource(getConnectionIdentifier(), href);
        }
        return null;
    }

    /**
     * Delegates to {@link #export(IConnectionIdentifier)}, which returns null in this implementation.<br>
     * <br>
     * 
     * @param connectionTemplateId the connection template id
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#export(int)
     */
    public IExportable export(int connectionTemplateId) throws VcmFailure {
        // The template ID is wrapped in a ConnectionIdentifier with both other arguments null. The
        // result is always null, because the overload it calls returns null.
        return export (new ConnectionIdentifier(connectionTemplateId,null, null));
    }
    
    /**
     * This implementation returns null.<br>
     * <br>
     * 
     * @param connectionIdentifier the connection identifier
     * @return null
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#export(int)
     */
    public IExportable export(IConnectionIdentifier connectionIdentifier) throws VcmFailure {
        return null;
    }
    
    /**
     * Not supported on groups.<br>
     * <br>
     * 
     * @return null, as not supported
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getPropagationRequestId()
     */
    public String getPropagationRequestId() throws VcmFailure {
        // Always null for groups; the setter below always throws.
        return null;
    }


    /**
     * Method to set the propagation Request ID. <br>
     * <br>
     * 
     * @throws VcmFailure always
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#setPropagationRequestId
     * (java.lang.String)
     */
    public void setPropagationRequestId(String propagationRequestId) throws VcmFailure {
        // Always throws, whatever the argument, so callers cannot store a request ID on a group.
        throw new VcmFailure ("setPropagationRequestID not supported on Groups");
    }

    
    /**
     * Method to get the minimal ISN. <br>
     * <br>
     * 
     * @return the minimal ISN
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getMinISN()
     */
    public int getMinISN() throws VcmFailure {
        String ret = getPropertyStringValue(XCM.GROUP_MIN_ISN);
        // A missing property yields -1, which looks the same as a stored "-1". Non-numeric text
        // throws NumberFormatException.
        return ret == null ? -1 : Integer.parseInt(ret);
    }

    /**
     * Method to set the minimal ISN. <br>
     * <br>
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#setMinISN(int)
     */
    public void setMinISN(int isn) throws VcmFailure {
        // Written as decimal text, so 42 becomes "42". Nothing checks it against the maximum ISN.
        setProperty(XCM.GROUP_MIN_ISN, Integer.toString(isn));
    }

    /**
     * Method to get the maximal isn. <br>
     * <br>
     * 
     * @return the maximal isn.
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#getMaxISN()
     */
    public int getMaxISN() throws VcmFailure {
        String ret = getPropertyStringValue(XCM.GROUP_MAX_ISN);
        // Same rules as getMinISN: -1 when absent, NumberFormatException on non-numeric text.
        return ret == null ? -1 : Integer.parseInt(ret);
    }
    
    /**
     * Method to set the maximal ISN. <br>
     * <br>
     * 
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup#setMaxISN(int)
     */
    public void setMaxISN(int isn) throws VcmFailure {
        // Written as decimal text; nothing checks it against the minimum ISN.
        setProperty(XCM.GROUP_MAX_ISN, Integer.toString(isn));
    }

    /**
     * Return <tt>this</tt>.
     */
    public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
        // This method, isVersionSetGroup and the two element methods below must agree: a group is
        // never an element.
        return this;
    }

    /**
     * This instance is an implementation of {@link IVersionSetGroup}. 
     */
    public boolean isVersionSetGroup() throws VcmFailure {
        return true;
    }

    /**
     * Return null.
     */
    public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
        return null;
    }

    /**
     * This instance is no implementation of {@link IVersionSetGroupElement}.
     */
    public boolean isVersionSetGroupElement() throws VcmFailure {
        return false;
    }
}
