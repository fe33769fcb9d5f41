/*
 * Turns a server's expanded incoming-version-relation-set property into an array of version
 * relations. expandIncomingRelSet builds the request definition, and createIncommingRelationSet
 * parses the expanded response. Each relation resource is parsed by createRelationFromResource.
 * Resources that carry a collision state become collision proxies, which are then attached to the
 * collision relation whose target href equals their colliding-version href. Relation stores the
 * parsed values in the fields it inherits from VersionRelation, while CollisionPxy keeps only a
 * collision's href, workspace, state and colliding version and fetches the full collision from the
 * server on first request.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Has only static members and nested classes, so it acts as a holder of factory methods and is
 * never instantiated itself.
 */
public abstract class VersionRelationFactory {

  private static final Location LOC
    = Location.getLocation("com.dranero.dtr.client.lib.deltavlib.impl.VersionRelationFactory");

  /**
   * Properties requested for every relation resource in the expansion; collision-state,
   * colliding-version and workspace are exactly what CollisionPxy.createCollisionProxy reads when
   * a relation resource describes a collision.
   */
  private static final String[] INCOMING_RELATION_SET_PROPS
    = { XCM.CREATING_ACTIVITY.qualifiedName, DAV.CREATOR_DISPLAYNAME.qualifiedName,
        DAV.CREATIONDATE.qualifiedName, XCM.RELATION_TYPE.qualifiedName,
        XCM.RELATION_SOURCE.qualifiedName, XCM.RELATION_TARGET.qualifiedName,
        XCM.COLLISION_STATE.qualifiedName, XCM.COLLIDING_VERSION.qualifiedName,
        DAV.WORKSPACE.qualifiedName
      };

  /**
   * Builds the expand-property definition for a resource's incoming-version-relation-set,
   * including the resource types of each relation's vset-set. The expanded result is
   * the input of {@link #createIncommingRelationSet(int, PropertyElement)}.
   * 
   * @return expand-property definition for the incoming-version-relation-set
   */
  static ExpandPropertyDef expandIncomingRelSet() {
    ExpandPropertyDef incomingRelSet = PropertyExpander.expandProperty(
      XCM.INCOMING_RELATION_SET.qualifiedName, INCOMING_RELATION_SET_PROPS);
    // Nesting vset-set, with resource-type, under the relation set lets readWorkspacesFromVsetSet
    // pick the workspaces out of a discard-merge relation's vset-set without a further request.
    ExpandPropertyDef epandedVsetSet = PropertyExpander.expandProperty(
      XCM.VSET_SET.qualifiedName, new String[] { XCM.RESOURCE_TYPE.qualifiedName } );
    incomingRelSet.addChild(epandedVsetSet);
    return incomingRelSet;
  }
  

  /**
   * Parses every expanded relation resource, drops branch relations without a source, and folds
   * collision resources into the matching collision relations. Returns null rather than an empty
   * array when there are no resources or every one was skipped; a malformed collision resource
   * ends in VcmFailure.
   */
  public static Relation[] createIncommingRelationSet(int conTemplId, PropertyElement expandedIncommingRelSet) throws VcmFailure {
    
    int resourceCount = expandedIncommingRelSet.countExpandedResources();
    if ( resourceCount == 0) {
      return null;
    }

    Iterator resourceIt = expandedIncommingRelSet.getExpandedResources();
    // The array has one slot per expanded resource, so the loop below advances the iterator
    // exactly once per slot.
    Relation[] relationSet = new Relation[resourceCount];
    boolean hasBranchVirtualPred = false;
    ArrayList collisions = null;
    int countSkippedRelations = 0;
    for (int i = 0; i < relationSet.length; ++i) {
      try {
        relationSet[i] = createRelationFromResource(conTemplId, (ResourceElement)resourceIt.next());
      }
      catch (IllegalArgumentException e) {
        // IllegalArgumentException comes from CollisionPxy.createCollisionProxy when a collision
        // resource lacks its state, workspace or colliding version.
        LOC.errorT("failed to creation version-relation");
        throw new VcmFailure("internal error", e);
      }
      
      // A branch relation without a source href is dropped; it is counted so the compacted array
      // below has the right size.
      if (relationSet[i].getRelationType() == VersionRelationType.BRANCH
            &&  relationSet[i].getSourceHref() == null) {
        relationSet[i] = null;
        hasBranchVirtualPred = true;
        ++countSkippedRelations;
      }
      else if (relationSet[i].getCollisionProxy() != null) {
        if (collisions == null) {
          collisions = new ArrayList();
        }
        collisions.add(relationSet[i]);
        relationSet[i] = null;
        ++countSkippedRelations;
      }
    }
    
    // attach each collision to the collision relation whose target is the colliding version
    if (collisions != null) {
      for (int i = 0; i < relationSet.length; ++i) {
        Relation relation = relationSet[i];
        if (relation == null) {
          continue;
        }
        if ( (relation.getRelationType() == VersionRelationType.COLLISION_PRED_SUCC
              || relation.getRelationType() == VersionRelationType.COLLISION_CYCLIC_MERGE) ) {
          IPersistentCollision collision = null;
          // Each collision is handed to at most one relation: it is removed once matched, and the
          // break right after the removal keeps the shifted indexes from being skipped. Collisions
          // that match no relation are dropped.
          for (int j = 0; j < collisions.size(); ++j) {
            CollisionPxy collisionPxy = (CollisionPxy)( (VersionRelation)collisions.get(j) ).getCollisionProxy();
            // Both sides are raw hrefs, since targetHref is stored undecoded, so the match depends
            // on the server encoding them the same way.
            if ( relation.getTargetHref().equals( collisionPxy.getCollidingVersionHref() ) ) {
              relation.setCollisionProxy(collisionPxy);
              collisions.remove(collisions.get(j));
              break;
            }
          }
        }
      }
    }

      // Example: 5 resources, one a branch without a source and one a collision, give size 5 - 2 =
      // 3, and the kept relations stay in server order.
      if (countSkippedRelations > 0) {
      int size = relationSet.length - countSkippedRelations;
      if (size == 0) {
        return null;
      }
      Relation[] reducedRelSet = new Relation[size];
      int countReturned = 0;
      for (int i = 0; i < relationSet.length; ++i) {
        if (relationSet[i] != null) {
          reducedRelSet[ countReturned++ ] = relationSet[i];
        }
      }
      return reducedRelSet;
    }

    return relationSet; 
  }
  
  /**
   * Builds one Relation from a relation resource's properties; the target href, decoded, becomes
   * the version path. Throws NullPointerException for a null resource, and
   * IllegalArgumentException from CollisionPxy for a malformed collision.
   */
  private static Relation createRelationFromResource(int connectionTemplID, ResourceElement incomingRelationResource) {
    if (incomingRelationResource == null) {
      throw new NullPointerException();
    }
    
    VersionRelationType relationType = null;
    Date creationDate = null;
    String versionPath = null;
    String creator = null;
    String collisionState = null;
    String creatingActivityPath = null;
    String sourceId = null;
    String targetId = null;
    String[] discardMergeWsSet = null;
    String collisionWorkspacePath = null;
    
    PropertyElement vsetSetProp = null;
    Iterator propertyIt = incomingRelationResource.getProperties();
    while ( propertyIt.hasNext() ) {
      PropertyElement nextProperty = (PropertyElement)propertyIt.next();
      // Properties the server could not return (status other than 200) are ignored, so their
      // values stay null.
      if (nextProperty.getStatusCode() != 200) {
        continue;
      }
      if ("DAV:".equals( ((Element)nextProperty).getNamespaceURI() ) ) {
        if ( DAV.CREATIONDATE.localName.equals( ((Element)nextProperty).getName() ) ) {
          creationDate = Converter.parseHTTPDate( ((Element)nextProperty).getValue() );
        }
        else if ( DAV.CREATOR_DISPLAYNAME.localName.equals( ((Element)nextProperty).getName() ) ) {
          // The creator can come from DAV creator-displayname or XCM creator; whichever the
          // iterator returns later wins.
          creator = ( (Element)nextProperty ).getValue();
        }
      }
      else if ( XCM.NAMESPACE_URI.equals( ((Element)nextProperty).getNamespaceURI() ) ) {
        if ( XCM.RELATION_TYPE.localName.equals( ((Element)nextProperty).getName() ) ) {
          relationType = VersionRelationType.getTypeFromName(( (Element)nextProperty ).getValue() );
        }
        else if ( XCM.CREATING_ACTIVITY.localName.equals( ((Element)nextProperty).getName() ) ) {
          creatingActivityPath = decodeChildHref(nextProperty);
        }
        else if ( XCM.CREATOR.localName.equals( ((Element)nextProperty).getName() ) ) {
          creator = ((Element)nextProperty).getValue();
        }
        else if ( XCM.RELATION_SOURCE.localName.equals( ((Element)nextProperty).getName() ) ) {
          // Source and target are kept as raw hrefs; only the target is also decoded, for the
          // version path.
          sourceId = getChildHref(nextProperty);
        }
        else if ( XCM.RELATION_TARGET.localName.equals( ((Element)nextProperty).getName() ) ) {
          targetId = getChildHref(nextProperty);
        }
        else if ( XCM.VSET_SET.localName.equals( ((Element)nextProperty).getName() ) ) {
          vsetSetProp = nextProperty;
        }
        else if ( XCM.COLLISION_STATE.localName.equals( ((Element)nextProperty).getName() ) ) {
          collisionState = ((Element)nextProperty).getValue();
        }
      }
    }

    // A missing target gives an empty version path rather than null.
    String targetVersionPath = targetId != null ? Encoder.decodePath(targetId) : "";
    Relation relation = new Relation(
      targetVersionPath, relationType, creationDate);
    
    // A resource with a collision state gets a proxy and no relationResourcePath; other resources
    // get the decoded resource path. After createIncommingRelationSet attaches a proxy, a returned
    // collision relation carries both.
    if (collisionState != null) {
      relation.setCollisionProxy(
        CollisionPxy.createCollisionProxy(connectionTemplID, incomingRelationResource) );
    }
      else {
        relation.relationResourcePath = Encoder.decodePath(incomingRelationResource.getPath());
      }
    relation.setCreator(creator);
    relation.setCreatingActivityPath(creatingActivityPath);
    relation.setSourceHref(sourceId);
    relation.setTargetHref(targetId);
    // The discard-merge workspace set is read only for discard-merge relations whose vset-set came
    // back in the response.
    if ( VersionRelationType.DISCARD_MERGE == relationType && vsetSetProp != null ) { 
      readWorkspacesFromVsetSet(vsetSetProp, relation);
    }
      
    return relation;
  }
  
  /**
   * Creates a single href element holding the given value as text.
   */
  private static IMutableElement createHref(String hrefVal) {
    IMutableElement href = PropertyFactoryImpl.getInstance().createElement("DAV", DAV.HREF.localName);
    href.setValue(hrefVal);
    return href;
  }
  
  /**
   * The first href becomes the returned element and each later one is chained to it as a following
   * sibling; an empty array yields null.
   */
  private static IMutableElement createHrefSet(String[] hrefs) {
    IMutableElement hrefElement = null;
    for (int i = 0; i < hrefs.length; ++i) {
      if (hrefElement == null) {
        hrefElement = createHref(hrefs[i]);
      }
      else {
        hrefElement.addNextChild(createHref(hrefs[i]));
      }
    }
    return hrefElement;
  }
  
  /**
   * Decodes the values of all href children in order. Returns null when there are no children, or
   * as a whole when any child lacks a value or is not named href, after logging the error.
   */
  private static String[] decodePathFromHrefElements(Element hrefElementsHolder) {
    Element href = hrefElementsHolder.firstChild();
    if (href == null) {
      return null;
    }
    String[] decodedPaths = new String[hrefElementsHolder.countChildren()];
    // Walks the sibling chain; the array is sized by countChildren, so the chain length must match
    // that count.
    for (int i = 0; href != null; ++i) {
      String hrefVal = href.getValue();
      if ( hrefVal == null || ! DAV.HREF.localName.equals(href.getName()) ) {
        LOC.errorT("'href' like structured element expected: ", hrefElementsHolder.getValue());
        return null;
      }
      decodedPaths[i] = Encoder.decodePath(hrefVal);
      href = href.next();
    }
    return decodedPaths;
  }
  
  /**
   * Decoded path of the property's first child, or null when the property has no child.
   */
  private static String decodeChildHref(PropertyElement property) {
    Element child = ( (Element)property ).firstChild();
    return (child != null) ? Encoder.decodePath(child.getValue()) : null;
  }
  
  /**
   * Same as decodeChildHref but returns the raw, undecoded href value.
   */
  private static String getChildHref(PropertyElement property) {
    Element child = ( (Element)property ).firstChild();
    return (child != null) ? child.getValue() : null;
  }
  
  /**
   * Stores, as the relation's discard-merge workspace set, the decoded paths of vset-set members
   * whose XCM resource-type is WORKSPACE.
   */
  private static void readWorkspacesFromVsetSet(PropertyElement vsetSet, Relation relation) {
    if (vsetSet.getStatusCode() != 200 || vsetSet.countExpandedResources() == 0) {
      return;
    }
    Collection workspaceSet = null;
    Iterator resourceIt = vsetSet.getExpandedResources();
    while ( resourceIt.hasNext() ) {
      ResourceElement nextResource = (ResourceElement)resourceIt.next();
      PropertyElement resourceType = nextResource.getProperty( XCM.RESOURCE_TYPE.localName, XCM.NAMESPACE_URI );
      // The comparison is exact and case-sensitive, and members without a resource-type property
      // are skipped.
      if ( resourceType != null && "WORKSPACE".equals( ((Element)resourceType ).getValue() ) ) {
        if (workspaceSet == null) {
          workspaceSet = new ArrayList();
        }
        workspaceSet.add( Encoder.decodePath( nextResource.getPath() ) );
      }
    }
    // When no workspace is found, the relation's discard-merge set is left untouched.
    if (workspaceSet != null && !workspaceSet.isEmpty() ) {
      relation.setDiscardMergeWsSet( (String[])workspaceSet.toArray( new String[workspaceSet.size()] ) );
    }
  }

  /**
   * Adds the collision proxy and relation resource path to VersionRelation and exposes
   * package-private setters for the inherited fields, so only this package can fill them in.
   */
  static class Relation extends VersionRelation {
    private ICollisionProxy collisionPxy;
    private String relationResourcePath;

    Relation(String versionPath, VersionRelationType relationType, Date creationDate) {
      super(versionPath, relationType, creationDate);
    }
    
    public ICollisionProxy getCollisionProxy() {
      return collisionPxy;
    }

    public String getRelationResourcePath() {
      return relationResourcePath;
    }

    void setCollisionProxy(ICollisionProxy collisionProxy) {
      this.collisionPxy = collisionProxy;
    }

    void setCreatingActivityPath(String creatingActivityPath) {
      this.creatingActivityPath = creatingActivityPath;
    }

    void setCreator(String creator) {
      this.creator = creator;
    }

    void setDiscardMergeWsSet(String[] workspaces) {
      this.discardMergeWsSet = workspaces;
    }

    void setSourceId(String id) {
      sourceId = id;
    }

    void setTargetId(String id) {
      targetId = id;
    }

    void setSourceHref(String href) {
      sourceHref = href;
    }

    void setTargetHref(String href) {
      targetHref = href;
    }
  }

  private static class CollisionPxy implements ICollisionProxy {

    private final String[] COLLISION_PROPS
      = { DAV.WORKSPACE.qualifiedName, DAV.CREATIONDATE.qualifiedName,
          DAV.CREATOR_DISPLAYNAME.qualifiedName, XCM.ACTIVE_VERSION.qualifiedName,
          XCM.WORKSPACE_VERSION.qualifiedName, XCM.COLLIDING_VERSION.qualifiedName,
          XCM.VCR.qualifiedName, XCM.COLLISION_TYPE.qualifiedName,
          XCM.COLLISION_STATE.qualifiedName, XCM.INACTIVE_VCR.qualifiedName,
          XCM.INTEGRATED_VSET.qualifiedName
        };

    private String collisionHref;
    private String workspacePath;
    private CollisionState state;
    private String collidingVersionHref;
    
    /**
     * Set by the constructor to the connection template used later to load the collision.
     */
    private int conTemplID = -1;

    private IPersistentCollision collision;

    /**
     * Rejects any null href or state with NullPointerException, which createCollisionProxy turns
     * into IllegalArgumentException.
     */
    private CollisionPxy(int conTemplID, String collisionHref, String workspaceHref, CollisionState state, String collidingVersionHref) {
      
      if (collisionHref == null) {
        throw new NullPointerException("null collision path");
      }
      if (workspaceHref == null) {
        throw new NullPointerException("null workspace");
      }
      if (state == null) {
        throw new NullPointerException("null collision state");
      }
      if (collidingVersionHref == null) {
        throw new NullPointerException("null colliding-version");
      }
      
      this.conTemplID = conTemplID;
      
      this.collisionHref = collisionHref;
      // The workspace href is decoded once here, whereas the collision href is stored raw and
      // decoded on each getCollisionPath call.
      this.workspacePath = Encoder.decodePath(workspaceHref);
      this.state = state;
      this.collidingVersionHref = collidingVersionHref;
    }
    
    public static ICollisionProxy createCollisionProxy(int conTemplID, ResourceElement collision) {
      String workspaceHref = null;
      String collidingVersionHref = null;
      CollisionState state = null;

      // Unlike createRelationFromResource, this loop does not check property status codes.
      Iterator propIt = collision.getProperties();
      while ( propIt.hasNext() ) {
        PropertyElement nextProp = (PropertyElement)propIt.next();
        String localName = ( (Element)nextProp ).getName();
        String nsUri = ( (Element)nextProp ).getNamespaceURI();
        if ( XCM.NAMESPACE_URI.equals(nsUri) ) {
          if (XCM.COLLISION_STATE.localName.equals(localName)) {
            state = CollisionState.getEnumFromName( ( (Element)nextProp ).getValue() );
          }
          else if (XCM.COLLIDING_VERSION.localName.equals(localName)) {
            collidingVersionHref = getChildHref(nextProp);
          }
        }
        else if ( "DAV:".equals(nsUri)
            && DAV.WORKSPACE.localName.equals(localName) ) {
          workspaceHref = getChildHref(nextProp);
        }
      }
      try {
        return new CollisionPxy(conTemplID, collision.getPath(), workspaceHref, state, collidingVersionHref);
      }
      catch (NullPointerException e) {
        throw new IllegalArgumentException("invalid collision collision element");
      }
    }
    
    /**
     * Loads the collision on first call: it caches COLLISION_PROPS, refreshes from the server and
     * wraps the result as a persistent collision. Later calls return the cached instance; after a
     * failure nothing is cached, so the next call tries again.
     */
    public IPersistentCollision getCollision() throws VcmFailure {
      if (collision == null) {
        try {
          CollisionImpl collision = new CollisionImpl(conTemplID, collisionHref);
          collision.getPropertyCacheControl().setPropertiesToCache(COLLISION_PROPS);
          collision.refresh();
          this.collision = CollisionFactory.createPersistentCollision(collision);
        } catch ( Exception e ) {
          // Any exception during loading, checked or not, is reported as VcmFailure with the cause
          // attached.
          throw new VcmFailure("internal error", e);
        }
      }
      return collision;
    }

    public String getCollisionPath() {
      return Encoder.decodePath(collisionHref);
    }

    public CollisionState getState() {
      return state;
    }

    public String getWorkspacePath() {
      return workspacePath;
    }

    public String getCollidingVersionHref() {
      return collidingVersionHref;
    }
  }
}
