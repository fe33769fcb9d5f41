/*
 * Implements a fusion: a collection whose contents are fusion members, which it reads from the
 * server through the member-set properties handled by the collection base class.
 * getAllFusionMembers, getDeletedFusionMembers and getFusionMemberVersions each set the fusion
 * property of every returned resource locally to this object. isMember and getVersionHistory then
 * compare a member's fusion with this one. find either asks the server or scans the cached member
 * list. revertDeletedFusionMembers matches deleted members against paths relative to the fusion
 * and removes them. The type checks report a collection and a fusion, and never a file, workspace,
 * root collection or fusion member.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.DeltavException;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IFusionVersionHistoryForFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IMemberIterator;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class FusionImpl extends CollectionImpl implements IFusion {
	
	
	/**
	 * Wraps an existing base resource; how it is adopted is left to the collection superclass.
	 */
	public FusionImpl(BaseResource base) {
		super(base);
	}


	/**
	 * @param connectionID
	 * @param path resource path
	 * @throws InvalidPathException
	 */
	public FusionImpl(IConnectionIdentifier connectionID, String path) throws InvalidPathException {
		// The path is checked by the superclass, which throws InvalidPathException for a path it
		// rejects.
		super(connectionID, path);
	}


	/**
	 * Not supported for fusions.
	 * @throws UnsupportedOperationException always
	 */
	public ICollection convertToCollection() throws VcmFailure {
		// A fusion stays a fusion, so callers get an unchecked exception here rather than a
		// VcmFailure.
		throw new UnsupportedOperationException();
	}

	
	/** @see com.dranero.dtr.client.lib.deltavlib.IFusion#isMember(com.dranero.dtr.client.lib.deltavlib.IFusionMember) */
	public boolean isMember(IFusionMember fusionMember) throws VcmFailure {
		// A null member is never a member, and this answer needs no server access.
		if (fusionMember != null) {
			// Membership is decided by equals between this fusion and the fusion that the member's
			// own fusion property resolves to.
			return this.equals(fusionMember.getFusion());
		} else {
			
			return false;
		}
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IFusion#getDeletedFusionMembers() */
	public IFusionMember[] getDeletedFusionMembers() throws VcmFailure {
		// The refresh flag is passed as true, so each call reloads the deleted-member set instead
		// of reading it from the cache.
		IFusionMember[] deletedDocuments = (IFusionMember[])getResources(XCM.DEPTH_INFINITY_DELETED_MEMBER_SET, ResourceMetaClass.MC_FUSIONMEMBER, true);
		
		// Tags each deleted member with this fusion locally, so its fusion property points back
		// here.
		for (int i = 0; i < deletedDocuments.length; i++)
			((AbstractResource)deletedDocuments[i]).localSetResource(XCM.FUSION, this);
		
		return deletedDocuments;
	}
	
    /**
     * Removes each deleted member whose fusion-relative path equals one of the given paths; paths
     * with no deleted counterpart are ignored. The caller's array is modified in place, because
     * trailing slashes are stripped back into it. If there are no deleted members the array is
     * never read.
     */
    public void revertDeletedFusionMembers(String fusionMemberPathsRelativeToFusion[]) throws VcmFailure {
        
        IFusionMember[] deletedFusionMembers = getDeletedFusionMembers();
        
        for (int i = 0; i < deletedFusionMembers.length; i++) {
            
            for (int j = 0; j < fusionMemberPathsRelativeToFusion.length; j++) {
                
                // Only one trailing slash is stripped, so "./a/" and "./a" compare equal but
                // "./a//" does not.
                if (fusionMemberPathsRelativeToFusion[j].endsWith("/"))
                    fusionMemberPathsRelativeToFusion[j] = fusionMemberPathsRelativeToFusion[j].substring(0, fusionMemberPathsRelativeToFusion[j].length() - 1);
                
                // Builds "." plus the member's path with this fusion's path cut off by length. For
                // example, fusion path "/f" and member path "/f/a/b.txt" give "./a/b.txt". The
                // comparison is case-sensitive, unlike the cached lookup in find.
                if (fusionMemberPathsRelativeToFusion[j].equals("." + deletedFusionMembers[i].getProperty(XCM.PATH).getValue().substring(this.getProperty(XCM.PATH).getValue().length())))
                    deletedFusionMembers[i].remove();
            }
        }
    }
    
    
	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isWorkspace() */
	public boolean isWorkspace() throws VcmFailure {
		return false;
	}

	
	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsWorkspace() */
	public IWorkspace getAsWorkspace() throws VcmFailure {
		// Goes with isWorkspace returning false; callers should check that first instead of
		// relying on null.
		return null;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.ICollection#isRootCollection() */
	public boolean isRootCollection() {
		return false;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#convertToFusion() */
	public IFusion convertToFusion() throws VcmFailure {
		return this;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#setNameServerConfigurations(com.dranero.dtr.client.lib.deltavlib.xcm.INameServerConfig[]) */
	public void setNameServerConfigurations(INameServerConfig[] nameServerConfig) throws VcmFailure {
		// Fusions always refuse name-server configuration, regardless of the argument.
		throw new VcmFailure("Name-Server-Config property can only be set on the Root Collection");
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isFusion() */
	public boolean isFusion() {
		return true;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusion() */
	public IFusion getAsFusion() {
		return this;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isCollection() */
	public boolean isCollection() {
		return true;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsCollection() */
	public ICollection getAsCollection() {
		return this;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isFile() */
	public boolean isFile() {
		return false;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFile() */
	public IFile getAsFile() {
		return null;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#isFusionMember() */
	public boolean isFusionMember() {
		return false;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusionMember() */
	public IFusionMember getAsFusionMember() {
		return null;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource#getVersionHistory() */
	public IVersionHistory getVersionHistory() throws VcmFailure {
		// The version history of the fusion itself comes from its version-controlled view; fusion
		// members use the overload below.
		return getAsVersionControlled().getVersionHistory();
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IFusion#getVersionHistory(com.dranero.dtr.client.lib.deltavlib.IFusionMember) */
	public IFusionVersionHistoryForFusionMember getVersionHistory(IFusionMember fusionMember) throws VcmFailure {

		// Membership is checked first, so a null or foreign member yields a VcmFailure naming both
		// sides, with "NULL" shown for a missing member.
		if (isMember(fusionMember)) {	
			return VersionTreeLoader.createHistoryFromFusionMember(getConnectionIdentifier(), fusionMember);
			
		} else {

			throw new VcmFailure( new StringBuffer().append("the version history could not be retrieved, reason: the fusionMember [").append((fusionMember != null ? fusionMember.toString() : "NULL")).append("] does not belong to this fusion [").append(this.toString()).append("]").toString());
		}
	}
	
	
	/** @see com.dranero.dtr.client.lib.deltavlib.IFusion#getAllMembersHiearchy()
	 */
	public IMemberIterator getAllMembersHiearchy() throws VcmFailure {
		// Iterates the member hierarchy, restricted to the fusion-member meta class.
		return getAllMembersHiearchy(ResourceMetaClass.MC_FUSIONMEMBER, false);
	}

	
	/** @see com.dranero.dtr.client.lib.deltavlib.IFusion#getAllFusionMembers()
	 */
	public IFusionMember[] getAllFusionMembers() throws VcmFailure {
		// With no argument, the member set is always reloaded from the server.
		return getAllFusionMembers(true);
	}
	
	
	/**
	 * @see com.dranero.dtr.client.lib.deltavlib.IFusion#getAllFusionMembers(boolean)
	 */
	public IFusionMember[] getAllFusionMembers(boolean refresh) throws VcmFailure {
		
		// Dropping the cached member set before getResources forces a reload; with refresh false,
		// whatever is cached is reused.
		if (refresh)
			getPropertyCacheControl().clearProperty(XCM.DEPTH_INFINITY_MEMBER_SET);

		IFusionMember[] fusionMembers = (IFusionMember[])getResources(XCM.DEPTH_INFINITY_MEMBER_SET, ResourceMetaClass.MC_FUSIONMEMBER, refresh);

		for (int i = 0; i < fusionMembers.length; i++)
			((AbstractResource)fusionMembers[i]).localSetResource(XCM.FUSION, this);
		
		return fusionMembers;
	}


	/** @see com.dranero.dtr.client.lib.deltavlib.IFusion#getFusionMemberVersions() */
	public IVersion[] getFusionMemberVersions() throws VcmFailure {

		// The resource type decides where member versions come from, and a missing type property
		// is a failure.
		IProperty xcmResourceType	= getProperty(XCM.RESOURCE_TYPE);		

		if (xcmResourceType != null) {

			String	resourceType  = xcmResourceType.getValue();

			// The comparison ignores case, so "version" or "Working_Resource" also select this
			// branch.
			if ( resourceType.equalsIgnoreCase("VERSION") || resourceType.equalsIgnoreCase("WORKING_RESOURCE") ) {	

				// Member versions are always read with refresh true and typed as fusion-member
				// versions.
				IVersion[]	fusionMemberVersions = (IVersion[])getResources(XCM.DEPTH_INFINITY_MEMBER_SET, ResourceMetaClass.MC_FUSIONMEMBER_VERSION, true);	
			
				for (int i = 0; i < fusionMemberVersions.length; i++)
					((AbstractResource)fusionMemberVersions[i]).localSetResource(XCM.FUSION, this);
							
				return fusionMemberVersions;

			} else if ( resourceType.equalsIgnoreCase("VCR") ) {

				// A version-controlled fusion has no member versions of its own, so the request is
				// delegated to the fusion view of its active version.
				return getAsVersionControlled().getActiveVersion().getAsFusion().getFusionMemberVersions();

			} else {

				// Any other resource type is rejected, and its value is quoted in the message.
				throw new VcmFailure( new StringBuffer().append("unexpected resource type [").append(resourceType).append("]").toString());
			}

		} else {

			throw new VcmFailure( "could not retrieve property [XCM.RESOURCETYPE]" );
		}
	}


    /**
     * This version supports the non-cached variant.
     * @param name		the path of the sought member, relative to this fusion
     * @param refresh if true the server is asked, otherwise the cache gets used.
     * @return  the member, if found; when asking the server, null if not found.
     * @throws VcmFailure in case of communication problems, or if the member
     *         is not found in the cache
     */
    public IFusionMember find(String name, boolean refresh) throws VcmFailure {        
        // With refresh, the superclass asks the server; a result that is not a fusion member is
        // reported as null, just like "not found".
        if (refresh) {
            IResource  member = super.find(name);			

            return (member != null && member.isFusionMember() ? member.getAsFusionMember() : null);            
        } else {

            // Without refresh, a null name has nowhere to go, so it fails early with a
            // NullPointerException.
            if (name == null) 
                throw new NullPointerException("null name");
            
			// One leading "./" is stripped, so "./a/b" and "a/b" address the same member.
			if (name.startsWith("./"))
				name = name.substring(2);			
			
            // The name is encoded before joining it to the encoded fusion path, because member
            // paths are compared in encoded form.
            String           pathArray[] = {getEncodedPath(), Encoder.encodePath(name)};
            String           path        = PathUtil.composePath(pathArray);

            // The trailing slash is removed here, and the loop below accepts the stored path
            // either with or without one.
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);

            // Reads the member list without clearing the cache, and sets each member's fusion to
            // this object as a side effect.
            IFusionMember    members[]   = getAllFusionMembers(false);
            
            for (int i = 0; i < members.length; i++)
                if (members[i].getEncodedPath().equalsIgnoreCase(path) || 
			            members[i].getEncodedPath().equalsIgnoreCase( (new StringBuffer().append(path).append("/").toString()) ))
                    return members[i];
            
            // The cached branch throws a 404 DeltavException instead of returning null, unlike the
            // server branch.
            throw new DeltavException("Not Found", 404 /*Not Found*/);
        }
    }


    /**  the initial properties for this meta class */
    protected IPropertyNameIterator getInitialPropertyNames() {        
        // The properties loaded up front for this resource are those registered for the IFusion
        // interface.
        return getInitialPropertyNames(IFusion.class);
    }
    
    
}
