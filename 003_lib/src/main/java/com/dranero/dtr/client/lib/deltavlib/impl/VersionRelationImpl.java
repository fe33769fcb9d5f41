/*
 * Version relation backed by its own server resource, reading each value through the base
 * resource's property accessors instead of from one expanded response.
 * getExpandPropertyReportForRelationSet describes the properties to fetch for an incoming relation
 * set. getAsVersionRelation copies type, date, creator, activity, source, target, collision proxy
 * and discard-merge workspaces into a VersionRelationFactory.Relation snapshot. The getAs
 * conversions to file, collection, fusion, fusion member and version-controlled resource all
 * return null.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class VersionRelationImpl extends BaseResource implements IVersionRelation {

    /**
     * Selects nearly the same properties as VersionRelationFactory.expandIncomingRelSet. It
     * additionally expands relation source and target to fetch their RESOURCEID, and expands the
     * vset-set for the resource type only.
     */
    public static IExpandPropertyReport getExpandPropertyReportForRelationSet() {
        IExpandPropertyReport expandPropertyReport = XcmReportFactory.getInstance().createExpandPropertyReport();
        
        expandPropertyReport.expand( XCM.INCOMING_RELATION_SET )
                            .add( XCM.CREATING_ACTIVITY )
                            .add( DAV.CREATOR_DISPLAYNAME )
                            .add( DAV.CREATIONDATE )
                            .add( XCM.RELATION_TYPE )
                            .expand( XCM.RELATION_SOURCE, new PropertyNameDef[] {XCM.RESOURCEID} )
                            .expand( XCM.RELATION_TARGET, new PropertyNameDef[] {XCM.RESOURCEID} )
                            .add( XCM.COLLISION_STATE )
                            .add( XCM.COLLIDING_VERSION )
                            .add( DAV.WORKSPACE )
                            .expand( XCM.VSET_SET, new PropertyNameDef[] {XCM.RESOURCE_TYPE} )
                            .close();

        return expandPropertyReport;
    }

    public VersionRelationImpl( IConnectionIdentifier connectionId, String path )
      throws InvalidPathException
    {
        super( connectionId, path );
    }

    public VersionRelationImpl( BaseResource resource ) {
        super( resource );
    }

    /**
     * A relation is none of these resource kinds, so each conversion returns null and callers must
     * check for it.
     */
    public IFile getAsFile() throws VcmFailure {
        return null;
    }

    public ICollection getAsCollection() throws VcmFailure {
        return null;
    }

    public IFusion getAsFusion() throws VcmFailure {
        return null;
    }

    public IFusionMember getAsFusionMember() throws VcmFailure {
        return null;
    }

    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        return null;
    }

    protected IPropertyNameIterator getInitialPropertyNames() {
        // Initial property names are keyed by the IVersionRelation class.
        return getInitialPropertyNames( IVersionRelation.class );

    }
    
    public String getVersionPath() throws VcmFailure
    {
        // A missing target yields an empty path rather than null, the same as
        // createRelationFromResource.
        String versionPath = getPropertyHrefValue( XCM.RELATION_TARGET );
        
        return versionPath != null
                ? Encoder.decodePath( versionPath )
                : "";
    }

    public VersionRelationType getRelationType() throws VcmFailure {
        return VersionRelationType.getTypeFromName( getPropertyStringValue( XCM.RELATION_TYPE ) );
    }

    public Date getCreationDate() throws VcmFailure {
        return getPropertyDateValue( DAV.CREATIONDATE );
    }

    public IActivity getCreatingActivity() throws VcmFailure {
        return ( IActivity ) getResource( XCM.CREATING_ACTIVITY, ResourceMetaClass.MC_ACTIVITY );
    }

    public String getCreator() throws VcmFailure {
        // The XCM creator is used when the cache control reports state 1 for it; otherwise the DAV
        // creator display name is returned.
        if ( getPropertyCacheControl().getPropertyState( XCM.CREATOR ) == 1 ) {
            return getPropertyStringValue( XCM.CREATOR );
        }
        else {
            return getPropertyStringValue( DAV.CREATOR_DISPLAYNAME );
        }
    }

    public IWorkspace[] getDiscardMergeVisibleInWorkspaceSet() throws VcmFailure {
        // Only discard merges have a workspace set. The vset-set members are loaded as workspaces
        // and those whose resource type is "WORKSPACE" are kept. Null is returned for other
        // relation types or when no member matches, never an empty array.
        if ( getRelationType() == VersionRelationType.DISCARD_MERGE ) {

            IWorkspace[] versionSets = ( IWorkspace[] ) getResources( XCM.VSET_SET,
                                                                      ResourceMetaClass.MC_WORKSPACE );

            Collection workspaceSet = new ArrayList();
            for ( int i = 0; i < versionSets.length; i++ ) {
                String resourceType = versionSets[i].getProperty( XCM.RESOURCE_TYPE ).getValue();
                if ( resourceType != null && 
                     "WORKSPACE".equals( resourceType ) ) 
                {
                    workspaceSet.add( versionSets[i] );
                }
            }

            if ( !workspaceSet.isEmpty() ) {
                return ( IWorkspace[] ) workspaceSet.toArray( new IWorkspace[ workspaceSet.size() ] );
            }
        }

        return null;
    }

    public IVersion getSource() throws VcmFailure {
        return ( IVersion ) getResource( XCM.RELATION_SOURCE, ResourceMetaClass.MC_VERSION );
    }

    public IVersion getTarget() throws VcmFailure {
        return ( IVersion ) getResource( XCM.RELATION_TARGET, ResourceMetaClass.MC_VERSION );
    }


    /**
     * Called twice by getCollisionProxy, once as the presence test and once for the value.
     */
    private CollisionState getCollisionState() throws VcmFailure {
        return CollisionState.getEnumFromName( getPropertyStringValue( XCM.COLLISION_STATE ) );
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.impl.IVersionRelation#getCollisionProxy()
     */
    public ICollisionProxy getCollisionProxy() throws VcmFailure {
        
        // The proxy uses this relation's own decoded path as its collision href. The CollisionPxy
        // constructor throws NullPointerException if the workspace or colliding-version href is
        // missing.
        if ( getCollisionState() != null ) {
            String workspaceHref =  getPropertyHrefValue( DAV.WORKSPACE );
            String collidingVersionHref = getPropertyHrefValue( XCM.COLLIDING_VERSION );
            
            return new VersionRelationFactory.CollisionPxy( 
                                                    getConnectionIdentifier(), 
                                                    getDecodedPath(),
                                                    workspaceHref,
                                                    getCollisionState(),
                                                    collidingVersionHref );
        }
        
        return null;
    }

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.impl.IVersionRelation#getAsVersionRelation()
     */
    public VersionRelation getAsVersionRelation() throws VcmFailure {
        
        // Each getter here reads properties of this resource; a VcmFailure from any of them aborts
        // the snapshot.
        VersionRelationFactory.Relation versionRel = new VersionRelationFactory.Relation( 
                                                                getVersionPath(), 
                                                                getRelationType(), 
                                                                getCreationDate() );
        
        versionRel.setCollisionProxy( getCollisionProxy() );

        // Unlike createRelationFromResource, the resource path is set even when a collision proxy
        // is present.
        versionRel.setRelationResourcePath( getDecodedPath() );

        versionRel.setCreator( getCreator() );

        IActivity creatingActivity = getCreatingActivity();
        if ( creatingActivity != null ) {
            versionRel.setCreatingActivityPath( creatingActivity.getDecodedPath() );
        }

        IVersion source = getSource();
        if ( source != null ) {
            // The source and target hrefs here hold decoded paths, while
            // createRelationFromResource stores them as received; the ids come from each version's
            // RESOURCEID property.
            versionRel.setSourceHref( source.getDecodedPath() );
            versionRel.setSourceId( source.getProperty( XCM.RESOURCEID ).getValue() );
        }

        IVersion target = getTarget();
        if ( target != null ) {
            versionRel.setTargetHref( target.getDecodedPath() );
            versionRel.setTargetId( target.getProperty( XCM.RESOURCEID ).getValue() );
        }

        IWorkspace[] workspaces = getDiscardMergeVisibleInWorkspaceSet();
        if ( workspaces != null ) {
            String[] workspaceHrefs = new String[ workspaces.length ];
            for ( int i = 0; i < workspaces.length; i++ ) {
                // Workspace entries are decoded paths, matching what readWorkspacesFromVsetSet
                // stores.
                workspaceHrefs[i] = workspaces[i].getDecodedPath();
            }

            versionRel.setDiscardMergeWsSet( workspaceHrefs );
        }
        
        return versionRel;
    }
}
