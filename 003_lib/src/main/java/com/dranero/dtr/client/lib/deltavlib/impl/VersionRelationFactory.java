/*
 * Turns an expanded incoming-relation-set response into lightweight version-relation objects.
 * expandIncomingRelSet and expandProperty build the expand-property request tree, including a
 * nested vset-set expand. createIncommingRelationSet turns each returned resource into a Relation
 * via createRelationFromResource. It drops branch relations that have no source and sets collision
 * relations aside. Their proxies are then attached to the collision pred-succ or cyclic-merge
 * relation whose target href equals the proxy's colliding-version href. CollisionPxy keeps only a
 * collision's href, workspace, state and colliding version, and loads the full collision on the
 * first getCollision call.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public abstract class VersionRelationFactory {
    /**
     * Used to log the failure before createIncommingRelationSet rethrows a malformed relation as
     * VcmFailure.
     */
    private static final Location LOC = Location.getLocation(
     VersionRelationFactory.class );

    /**
     * Properties requested for every member of the incoming relation set.
     * createRelationFromResource also matches ACTIVITY_SET and the XCM creator, which this list
     * does not ask for; the creating activity comes from CREATING_ACTIVITY as well.
     */
    private static final String[] INCOMING_RELATION_SET_PROPS = { XCM.CREATING_ACTIVITY.qualifiedName,
                                                                  DAV.CREATOR_DISPLAYNAME.qualifiedName,
                                                                  DAV.CREATIONDATE.qualifiedName,
                                                                  XCM.RELATION_TYPE.qualifiedName,
                                                                  XCM.RELATION_SOURCE.qualifiedName,
                                                                  XCM.RELATION_TARGET.qualifiedName,
                                                                  XCM.COLLISION_STATE.qualifiedName,
                                                                  XCM.COLLIDING_VERSION.qualifiedName,
                                                                  DAV.WORKSPACE.qualifiedName };

    /**
     * Mutable VersionRelation whose package-private setters fill the inherited fields after
     * construction; createRelationFromResource and VersionRelationImpl.getAsVersionRelation both
     * build relations this way.
     */
    static class Relation extends VersionRelation {
        /**
         * Decoded path of the relation resource; createRelationFromResource sets it only for
         * relations without a collision state, so it stays null for collision entries built there.
         */
        private String              relationResourcePath;
        /**
         * A non-null proxy marks the relation as a collision entry; createIncommingRelationSet
         * moves such entries out of the result and may hand the proxy to another relation.
         */
        private ICollisionProxy     collisionPxy;


        Relation( String versionPath,
                  VersionRelationType relationType, Date creationDate )
        {
            super( versionPath, relationType, creationDate );
        }

        /* (non-Javadoc)
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation#getCollisionProxy()
         */
        public ICollisionProxy getCollisionProxy() {
            return collisionPxy;
        }

        public String getRelationResourcePath() {
            return relationResourcePath;
        }

        void setCollisionProxy( ICollisionProxy proxy ) {
            collisionPxy = proxy;
        }

        void setRelationResourcePath( String path ) {
            relationResourcePath = path;
        }

        void setCreatingActivityPath( String path ) {
            creatingActivityPath = path;
        }

        void setCreator( String creator ) {
            this.creator = creator;
        }

        void setDiscardMergeWsSet( String[] wsSet ) {
            this.discardMergeWsSet = wsSet;
        }

        void setSourceId( String id ) {
            sourceId = id;
        }

        void setTargetId( String id ) {
            targetId = id;
        }

        void setSourceHref( String href ) {
            this.sourceHref = href;
        }

        void setTargetHref( String href ) {
            this.targetHref = href;
        }
    }

    

    /**
     * The vset-set expand selects only the resource type, which is all readWorkspacesFromVsetSet
     * needs to pick out workspaces for discard merges without another request.
     */
    static ExpandPropertyDef expandIncomingRelSet() {
        ExpandPropertyDef incomingRelSetExpand =
         expandProperty( XCM.INCOMING_RELATION_SET.qualifiedName, INCOMING_RELATION_SET_PROPS );

        // expand vsetSet to determine workspaces in case of discard-merge
        ExpandPropertyDef expandedVsetSet = expandProperty( XCM.VSET_SET.qualifiedName,
                                                            new String[] { XCM.RESOURCE_TYPE.qualifiedName } );
        // Added as a child of the relation-set expand, so the vset-set is resolved for every
        // relation member in the same response.
        incomingRelSetExpand.addChild( expandedVsetSet );

        return incomingRelSetExpand;
    }

    /**
     * Builds a one-level tree: a parent for the expanded property and one child per selected name,
     * each namespace URI taken from the qualified name by PropertyUtil. An empty array gives a
     * parent with no children; a null array throws NullPointerException at the length check.
     */
    public static ExpandPropertyDef expandProperty( String expandedPropertyName, String[] selectProperties ) {
        ExpandPropertyDef parent = new ExpandPropertyDef( expandedPropertyName,
                PropertyUtil.getNamespaceURI( expandedPropertyName ) );

        for ( int i = 0; i < selectProperties.length; i++ ) {
            String qualifiedName = selectProperties[i];
            parent.addChild( new ExpandPropertyDef( qualifiedName,
                                                    PropertyUtil.getNamespaceURI( qualifiedName ) ) );
        }
        return parent;
    }

    public static Relation[] createIncommingRelationSet( IConnectionIdentifier connectionID,
                                                         PropertyElement expandedIncommingRelSet )
      throws VcmFailure
    {
        // The count sizes the array up front, and the loop below calls next() exactly that many
        // times, so the iterator must yield at least as many resources as counted.
        int resourceCount = expandedIncommingRelSet.countExpandedResources();

        // no incoming relations
        if ( resourceCount == 0 ) {
            // Callers receive null, not an empty array, when there are no incoming relations; the
            // same holds when every member is skipped later.
            return null;
        }

        Iterator resourceIt = expandedIncommingRelSet.getExpandedResources();

        Relation[] relationSet = new Relation[ resourceCount ];

        ArrayList collisions = null;
        int countSkippedRelations = 0;

        for ( int i = 0; i < relationSet.length; i++ ) {
            try {
                // Each expanded resource is cast to ResourceElement; a NullPointerException from
                // createRelationFromResource is not caught here.
                relationSet[i] =
                 createRelationFromResource( connectionID, ( ResourceElement ) resourceIt.next() );
            }
            catch ( IllegalArgumentException e ) {
                // The IllegalArgumentException comes from CollisionPxy.createCollisionProxy when a
                // collision member lacks its workspace, state or colliding version; one such
                // member fails the whole set.
                LOC.errorT( "failed to creation version-relation" );
                throw new VcmFailure( "internal error", e );
            }

            // A branch relation gets a null source href when its relation-source property was
            // missing, not 200, or had no child element.
            if ( relationSet[i].getRelationType() == VersionRelationType.BRANCH &&
                 relationSet[i].getSourceHref() == null )
            {
                // skip branch relations without a source
                relationSet[i] = null;
                countSkippedRelations++;
            }
            else if ( relationSet[i].getCollisionProxy() != null ) {
                // handle collision later on
                if ( collisions == null ) {
                    collisions = new ArrayList();
                }
                
                // Collision entries are never returned themselves; they only supply proxies for
                // the matching pass below, and unmatched ones are dropped.
                collisions.add( relationSet[i] );
                relationSet[i] = null;
                countSkippedRelations++;
            }
        }

        // try to attach correct collisions to pred-succ and cyclic merges
        if ( collisions != null ) {
            // Example: a COLLISION_PRED_SUCC relation with target href /ws/v3 and a set-aside
            // entry whose proxy has colliding-version href /ws/v3. The proxy is attached to the
            // relation and removed from the list, so it cannot serve a second relation. The
            // comparison is exact string equality of undecoded hrefs.
            for ( int i = 0; i < relationSet.length; i++ ) {
                Relation relation = relationSet[i];
                if ( relation != null &&
                     ( relation.getRelationType() == VersionRelationType.COLLISION_PRED_SUCC ||
                      relation.getRelationType() == VersionRelationType.COLLISION_CYCLIC_MERGE ) )
                {
                    for ( int j = 0; j < collisions.size(); j++ ) {
                        // The cast holds because createRelationFromResource only sets proxies made
                        // by CollisionPxy.createCollisionProxy.
                        CollisionPxy collisionPxy = ( CollisionPxy ) ( ( VersionRelation ) collisions.get( j ) ).getCollisionProxy();
                        
                        if ( relation.getTargetHref().equals( collisionPxy.getCollidingVersionHref() ) ) {
                            
                            relation.setCollisionProxy( collisionPxy );
                            // Removing during the index loop is harmless because the loop breaks
                            // right after.
                            collisions.remove( collisions.get( j ) );
                            break;
                        }
                    }
                }
            }
        }

        // The skip count covers both dropped branches and set-aside collisions, so it equals the
        // number of null slots. Example: 5 members with 1 sourceless branch and 2 collisions give
        // size 2, copied in original order.
        if ( countSkippedRelations > 0 ) {
            // return the reduced relation-set
            int size = relationSet.length - countSkippedRelations;
            
            if ( size == 0 ) {
                return null;
            }
            
            Relation[] reducedRelSet = new Relation[ size ];
            
            int countReturned = 0;
            for ( int i = 0; i < relationSet.length; i++ ) {
                if ( relationSet[i] != null ) {
                    reducedRelSet[ countReturned++ ] = relationSet[i];
                }
            }

            return reducedRelSet;
        }

        return relationSet;
    }

    /**
     * Builds one Relation from a relation resource, reading only properties returned with status
     * 200; missing or unrecognized ones leave their fields null. If several properties map to the
     * same field, the last one wins, so the creator comes from whichever of DAV
     * creator-displayname or XCM creator comes later.
     */
    private static Relation createRelationFromResource( IConnectionIdentifier connectionID,
                                                        ResourceElement incomingRelationResource )
    {
        if ( incomingRelationResource == null ) {
            throw new NullPointerException();
        }

        VersionRelationType relationType = null;
        Date creationDate = null;
        String creator = null;
        String collisionState = null;
        String creatingActivityPath = null;
        String sourceId = null;
        String targetId = null;
        PropertyElement vsetSetProp = null;

        Iterator propertyIt = incomingRelationResource.getProperties();
        while ( propertyIt.hasNext() ) {
            PropertyElement nextProperty = ( PropertyElement ) propertyIt.next();
            // Properties the server could not return come back with another status and must not
            // overwrite anything.
            if ( nextProperty.getStatusCode() != 200 ) {
                continue;
            }
            
            if ( "DAV:".equals( nextProperty.getNamespaceURI() ) ) {
                if ( DAV.CREATIONDATE.localName.equals( nextProperty.getName() ) ) {
                    creationDate = Converter.parseHTTPDate( nextProperty.getValue() );
                }
                else if ( DAV.CREATOR_DISPLAYNAME.localName.equals( nextProperty.getName() ) ) {
                    creator = nextProperty.getValue();
                }
            }
            else if ( XCM.NAMESPACE_URI.equals( nextProperty.getNamespaceURI() ) ) {
                if ( XCM.RELATION_TYPE.localName.equals( nextProperty.getName() ) ) {
                    relationType = VersionRelationType.getTypeFromName( nextProperty.getValue() );
                }
                else if ( XCM.ACTIVITY_SET.localName.equals( nextProperty.getName() )
                          || XCM.CREATING_ACTIVITY.localName.equals( nextProperty.getName() ) ) {
                    // Activity-set and creating-activity both feed the same field and are stored
                    // decoded, while source and target below are stored as received.
                    creatingActivityPath = decodeChildHref( nextProperty );
                }
                else if ( XCM.CREATOR.localName.equals( nextProperty.getName() ) ) {
                    creator = nextProperty.getValue();
                }
                else if ( XCM.RELATION_SOURCE.localName.equals( nextProperty.getName() ) ) {
                    // Source and target keep the raw href because createIncommingRelationSet
                    // compares the target with a collision's raw colliding-version href.
                    sourceId = getChildHref( nextProperty );
                }
                else if ( XCM.RELATION_TARGET.localName.equals( nextProperty.getName() ) ) {
                    targetId = getChildHref( nextProperty );
                }
                else if ( XCM.VSET_SET.localName.equals( nextProperty.getName() ) ) {
                    vsetSetProp = nextProperty;
                }
                else if ( XCM.COLLISION_STATE.localName.equals( nextProperty.getName() ) ) {
                    collisionState = nextProperty.getValue();
                }
            }
        }

        // A missing target gives an empty version path rather than null.
        String targetVersionPath = targetId != null
                                    ? Encoder.decodePath( targetId )
                                    : "";
        
        Relation relation = new Relation( targetVersionPath, relationType, creationDate );

        // Any collision-state value, whatever its content, makes this a collision entry; building
        // the proxy may throw IllegalArgumentException.
        if ( collisionState != null ) {
            relation.setCollisionProxy( CollisionPxy.createCollisionProxy( connectionID, incomingRelationResource ) );
        }
        else {
            // NOTE: not relevant if collision
            relation.setRelationResourcePath( Encoder.decodePath( incomingRelationResource.getPath() ) );
        }

        relation.setCreator( creator );

        relation.setCreatingActivityPath( creatingActivityPath );

        relation.setSourceHref( sourceId );
        
        relation.setTargetHref( targetId );
        
        // The workspace set is read only for discard merges whose response included a vset-set.
        if ( VersionRelationType.DISCARD_MERGE == relationType &&
             vsetSetProp != null )
        {
            readWorkspacesFromVsetSet( vsetSetProp, relation );
        }

        return relation;
    }

    /**
     * Reads the first child element, the href, and decodes it; returns null when the property has
     * no child.
     */
    private static String decodeChildHref( PropertyElement property ) {
        Element child = property.firstChild();
        return child != null ? Encoder.decodePath( child.getValue() ) : null;
    }

    /**
     * Same as decodeChildHref but returns the href exactly as received.
     */
    private static String getChildHref( PropertyElement property ) {
        Element child = property.firstChild();
        return child != null ? child.getValue() : null;
    }

    /**
     * Collects the decoded paths of vset-set members whose XCM resource type is "WORKSPACE",
     * skipping members without that property. The relation's discard-merge set is left unset when
     * nothing matches, so it never receives an empty array.
     */
    private static void readWorkspacesFromVsetSet( PropertyElement vsetSet,
                                                   Relation relation )
    {
        if ( vsetSet.getStatusCode() != 200 ||
             vsetSet.countExpandedResources() == 0 )
        {
            return;
        }

        Collection workspaceSet = null;

        Iterator resourceIt = vsetSet.getExpandedResources();

        while ( resourceIt.hasNext() ) {
            ResourceElement nextResource = ( ResourceElement ) resourceIt.next();
            PropertyElement resourceType = nextResource.getProperty( XCM.RESOURCE_TYPE.localName,
                                                                     XCM.NAMESPACE_URI );
            if ( resourceType == null ) {
                continue;
            }
            
            if ( "WORKSPACE".equals( resourceType.getValue() ) ) {
                if ( workspaceSet == null ) {
                    workspaceSet = new ArrayList();
                }
                
                workspaceSet.add( Encoder.decodePath( nextResource.getPath() ) );
            }
        }

        if ( workspaceSet != null &&
             !workspaceSet.isEmpty() )
        {
            relation.setDiscardMergeWsSet( ( String[] ) workspaceSet.toArray( new String[ workspaceSet.size() ] ) );
        }
    }

    /**
     * Collision handle that holds the identifying data from the relation response and defers
     * loading the full collision until getCollision is called.
     */
    public static class CollisionPxy implements ICollisionProxy {

        /**
         * Property names cached on the full collision when getCollision loads it.
         */
        private final String[] COLLISION_PROPS = new String[] { DAV.WORKSPACE.qualifiedName,
                                                                DAV.CREATIONDATE.qualifiedName,
                                                                DAV.CREATOR_DISPLAYNAME.qualifiedName,
                                                                XCM.ACTIVE_VERSION.qualifiedName,
                                                                XCM.WORKSPACE_VERSION.qualifiedName,
                                                                XCM.COLLIDING_VERSION.qualifiedName,
                                                                XCM.VCR.qualifiedName,
                                                                XCM.COLLISION_TYPE.qualifiedName,
                                                                XCM.COLLISION_STATE.qualifiedName,
                                                                XCM.INACTIVE_VCR.qualifiedName,
                                                                XCM.INTEGRATED_VSET.qualifiedName };

        private IConnectionIdentifier  connectionID;
        private String                 collisionHref;
        private String                 workspacePath;
        private CollisionState         state;
        private String                 collidingVersionHref;

        /**
         * Null until the first successful getCollision, then reused by every later call.
         */
        private IPersistentCollision   collision;
        
        
        /**
         * Every argument except connectionID must be non-null, or NullPointerException is thrown.
         * The workspace is decoded once here, while the collision href and colliding-version href
         * are kept as given.
         */
        public CollisionPxy( IConnectionIdentifier connectionID,
                             String collisionHref,
                             String workspaceHref,
                             CollisionState state,
                             String collidingVersionHref )
        {
            if ( collisionHref == null ) {
                throw new NullPointerException( "null collision path" );
            }

            if ( workspaceHref == null ) {
                throw new NullPointerException( "null workspace" );
            }

            if ( state == null ) {
                throw new NullPointerException( "null collision state" );
            }

            if ( collidingVersionHref == null ) {
                throw new NullPointerException( "null colliding-version" );
            }

            this.connectionID = connectionID;
            this.collisionHref = collisionHref;
            this.workspacePath = Encoder.decodePath( workspaceHref );
            this.state = state;
            this.collidingVersionHref = collidingVersionHref;
        }

        /**
         * Scans the collision resource's properties for state, colliding version and workspace,
         * without checking their status codes. The constructor's NullPointerException for a
         * missing value is turned into IllegalArgumentException, which createIncommingRelationSet
         * reports as VcmFailure.
         */
        public static ICollisionProxy createCollisionProxy( IConnectionIdentifier connectionID,
                                                            ResourceElement collision )
        {
            String workspaceHref = null;
            String collidingVersionHref = null;
            CollisionState state = null;

            Iterator propIt = collision.getProperties();

            while ( propIt.hasNext() ) {

                PropertyElement nextProp = ( PropertyElement ) propIt.next();
                String localName = nextProp.getName();
                String nsUri = nextProp.getNamespaceURI();

                if ( XCM.NAMESPACE_URI.equals( nsUri ) ) {
                    if ( XCM.COLLISION_STATE.localName.equals( localName ) ) {
                        state = CollisionState.getEnumFromName( nextProp.getValue() );
                    }
                    else if ( XCM.COLLIDING_VERSION.localName.equals( localName ) ) {
                        collidingVersionHref = getChildHref( nextProp );
                    }
                }
                else if ( "DAV:".equals( nsUri ) ) {
                    if ( DAV.WORKSPACE.localName.equals( localName ) ) {
                        workspaceHref = getChildHref( nextProp );
                    }
                }
            }

            try {
                return new CollisionPxy( connectionID,
                                         collision.getPath(),
                                         workspaceHref,
                                         state,
                                         collidingVersionHref );
            }
            catch ( NullPointerException e ) {
                throw new IllegalArgumentException( "invalid collision collision element" );
            }
        }

        /* (non-Javadoc)
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy#getCollision()
         */
        public IPersistentCollision getCollision() throws VcmFailure {
            // Loads the collision once: a CollisionImpl for the href, restricted to
            // COLLISION_PROPS, is refreshed and wrapped. Any exception becomes VcmFailure and
            // leaves the field null, so the next call tries again.
            if ( collision == null ) {
                try {
                    CollisionImpl coll = new CollisionImpl( connectionID, collisionHref );
                    coll.getPropertyCacheControl().setPropertiesToCache( COLLISION_PROPS );
                    coll.refresh();
                    collision = new PersistentCollision( coll );
                }
                catch ( Exception e ) {
                    throw new VcmFailure( "internal error", e );
                }
            }

            return collision;
        }

        /* (non-Javadoc)
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy#getCollisionPath()
         */
        public String getCollisionPath() {
            // Decoded on every call because the constructor stores the href undecoded.
            return Encoder.decodePath( collisionHref );
        }

        /* (non-Javadoc)
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy#getState()
         */
        public CollisionState getState() {
            return state;
        }

        /* (non-Javadoc)
         * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy#getWorkspacePath()
         */
        public String getWorkspacePath() {
            return workspacePath;
        }

        public String getCollidingVersionHref() {
            return collidingVersionHref;
        }
    }
}
