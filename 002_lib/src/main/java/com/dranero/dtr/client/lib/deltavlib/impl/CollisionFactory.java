package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Collision;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 
 * Factory class to create XCM Collision resources and create them as the XCM entities.
 * 
 */
abstract class CollisionFactory {

	/**
	 * Internal helper class used by {@link CollisionFactory} class to facade collision resource as IIntegrateCollision entity.
	 * 
	 */
	static class IntegrateCollisionAdapter implements IIntegrateCollision {
		private IVersion collidingVer;
		private IVersion originalVer;
		private IVersion workspaceVer;
		private IVersionControlledResource activeVCR;
		private IVersionControlledResource inactiveVCR;
		private CollisionType collisionType;
		private ICollisionResource collisionResource;

		/**
		 * Creates new instance of the adapter.
		 * 
		 * @param collisionResource collision resource object that is adapted to the xcm collision interface.
		 * @throws VcmFailure thrown in case of any error.
		 * @throws NullPointerException if <b>collisionResource</b> parameter is <code>null</code>.
		 */
		IntegrateCollisionAdapter(ICollisionResource collisionResource) throws VcmFailure {
			this.collisionResource = collisionResource;

			// states 3 and 4 mean the property is not available in the cache yet
			IPropertyCacheControl propCacheControl = collisionResource.getPropertyCacheControl();
			// Every default property the getters below read is put into the cache first. A
			// resource built from a partial property set therefore still yields all values.
			// Properties that are already cached are left untouched.
			for (int i = 0; i < INTEG_COLLISION_DEF_PROPS.length; i++) {
				int state = propCacheControl.getPropertyState(INTEG_COLLISION_DEF_PROPS[i]);
				if (state == 3 || state == 4) {
					propCacheControl.addPropertyToCache(INTEG_COLLISION_DEF_PROPS[i]);
				}
			}

			this.collidingVer = collisionResource.getCollidingVersion();
			this.workspaceVer = collisionResource.getWorkspaceVersion();
			this.activeVCR = collisionResource.getVCR();

			this.collisionType = collisionResource.getCollisionType();
			// The inactive VCR is read only for a name clash. For any other type, including a null
			// type, it stays null unless setInactiveVCR is called.
			if (collisionType == CollisionType.NAME_CLASH) {
				this.inactiveVCR = collisionResource.getInactiveVCR();
			}
		}

		/** Sets inactive version controlled resource. */
		void setInactiveVCR(IVersionControlledResource inactiveVCR) {
			this.inactiveVCR = inactiveVCR;
		}

		/** Sets original version. */
		void setOriginalVersion(IVersion version) {
			this.originalVer = version;
		}

		// ---------------------------------------------------------------------
		// IIntegrateCollision implementation methods.
		// ---------------------------------------------------------------------

		/**
		 * Returns colliding version stored in the workspace-vcr-history.
		 * 
		 * @return colliding version object
		 */
		public IVersion getCollidingVersion() {
			return collidingVer;
		}

		/**
		 * Returns version controlled resource object specifying a vcr object which collided with another one.
		 * 
		 * @return vcr that collided.
		 */
		public IVersionControlledResource getVCR() {
			return activeVCR;
		}

		/**
		 * Returns workspace version representing version which collision violates.
		 * 
		 * @return version locked by other version using history
		 */
		public IVersion getWorkspaceVersion() {
			return workspaceVer;
		}

		/**
		 * Returns the object that identifies the type of the collision. See {@link CollisionType CollisionType} class.
		 * 
		 * @return collision type
		 */
		public CollisionType getCollisionType() {
			return collisionType;
		}

		/**
		 * Returns the original version. NOTE: the original version is not tracked by this adapter, hence <code>null</code> is always returned.
		 * 
		 * @return <code>null</code>
		 */
		public IVersion getOriginalVersion() {
			return null;
		}

		/**
		 * Returns collision resource object from XCM namespace. The collision resource is used to reference temporary history entries on the server.
		 * 
		 * @return collision resource object
		 */
		public ICollisionResource getCollisionResource() {
			return collisionResource;
		}

		/**
		 * Returns renamed vcr object if occurred collision was due to name-clash conflict. If the collision is not caused by a name-clash, then <code>null</code> is returned.
		 * 
		 * @return renamed vcr (in case collision was caused by name-clash)
		 */
		public IVersionControlledResource getInactiveVCR() {
			return inactiveVCR;
		}

	}

	/**
	 * Internal helper class used as {@link ICheckinCollision} implementation.
	 *  
	 */
	private static class CheckinCollision implements ICheckinCollision {
		private ICheckedOutResource collidingVersion;
		private IVersionControlledResource activeVCR;
		private IVersion workspaceVer;
		private IVersion originalVersion;
		private CollisionType type;

		CheckinCollision(IVersionControlledResource vcr, IVersion workspaceVer, ICheckedOutResource collidingVersion) {
			// All three references are required. Type and original version are optional and are
			// set afterwards through the setters.
			if (vcr == null || workspaceVer == null || collidingVersion == null) {
				throw new NullPointerException();
			}
			this.workspaceVer = workspaceVer;
			this.activeVCR = vcr;
			this.collidingVersion = collidingVersion;
		}

		// --------------------------------------------------------------------------------------------------------------------
		// Collision class methods.
		// --------------------------------------------------------------------------------------------------------------------

		/** Sets original version of the collision. */
		void setOriginalVersion(IVersion version) {
			this.originalVersion = version;
		}

		/** Sets CollisionType object. */
		void setCollisionType(CollisionType type) {
			this.type = type;
		}

		// --------------------------------------------------------------------------------------------------------------------
		// ICollision interface methods.
		// --------------------------------------------------------------------------------------------------------------------

		/** Returns ICheckedOutResource object representing the version that collided. */
		public ICheckedOutResource getCollidingVersion() {
			return collidingVersion;
		}

		/** Returns IVersionControlledResource object representing the vcr object. */
		public IVersionControlledResource getVCR() {
			return activeVCR;
		}

		/** Returns IVersion object for workspace version. */
		public IVersion getWorkspaceVersion() {
			return workspaceVer;
		}

		/** Returns the type of the collision; see CollisionType class. */
		public CollisionType getCollisionType() {
			return type;
		}

		/** Returns IVersion object representing the original version. */
		public IVersion getOriginalVersion() {
			return originalVersion;
		}

	}

	/**
	 * Internal helper class used as {@link IIntegrateCollision} implementation when created in case of IIntegrate executed to the Server.
	 * 
	 */
	private static class IntegrateCollision implements IIntegrateCollision {
		private Collision collision;
		private IVersion collidingVer;
		private IVersion originalVer;
		private IVersion workspaceVer;
		private IVersionControlledResource activeVCR;
		private IVersionControlledResource inactiveVCR;
		private int conTemplID = -1;

		/**
		 * Creates new instance of the collision object.
		 * 
		 * @param conTemplID connection template identifier.
		 * @param collision collision response element, containing basic collision information.
		 * @param collidingVerEncPath encoded path to the collision object, which can be used to get more information about it.
		 * @throws NullPointerException if <b>collision</b> and / or <b>collidingVerEncPath</b> parameters are <code>null</code>.
		 * @throws VcmFailure thrown if <b>collidingVerEncPath</b> is malformed URI.
		 */
		IntegrateCollision(int conTemplID, Collision collision, String collidingVerEncPath) throws VcmFailure {
			// The VCR and workspace version paths are checked here because their proxies are only
			// created later, in getVCR and getWorkspaceVersion. Those getters turn a creation
			// failure into IllegalStateException. The colliding version is created eagerly, so a
			// bad colliding path fails this constructor with VcmFailure instead.
			if (collision == null || collision.getVCR() == null || collision.getWorkspaceVersion() == null || collidingVerEncPath == null) {
				throw new NullPointerException();
			}
			this.collision = collision;
			this.conTemplID = conTemplID;
			this.collidingVer = getPxyFactory().createVersion(conTemplID, collidingVerEncPath, PathEncodingFlag.ENCODED);
		}

		/** Returns the resource factory used to create version controlled resource objects. */
		private IResourceFactory getPxyFactory() {
			return ResourceFactoryManager.getInstance().getProxyFactory();
		}

		// ---------------------------------------------------------------------
		// IIntegrateCollision implementation methods.
		// ---------------------------------------------------------------------

		/**
		 * Returns colliding version stored in the workspace-vcr-history.
		 * 
		 * @return colliding version object
		 */
		public IVersion getCollidingVersion() {
			return collidingVer;
		}

		/**
		 * Returns collision resource object from XCM namespace, always <code>null</code>.
		 * 
		 * @return <code>null</code>.
		 */
		public ICollisionResource getCollisionResource() {
			return null;
		}

		/** Returns the inactive vcr object. */
		public IVersionControlledResource getInactiveVCR() {
			return inactiveVCR;
		}

		/**
		 * Returns version controlled resource object specifying a vcr object which collided with another one.
		 * 
		 * @return vcr that collided.
		 */
		public IVersionControlledResource getVCR() {
			// The proxy is created on the first call and kept. This getter declares no VcmFailure,
			// so a factory failure is rethrown as the unchecked IllegalStateException.
			// getWorkspaceVersion and getOriginalVersion do the same.
			if (activeVCR == null) {
				try {
					activeVCR = getPxyFactory().createVCR(conTemplID, collision.getVCR(), PathEncodingFlag.ENCODED);
				} catch (VcmFailure e) {
					// shall never happen if the object creation input parameters have be validated in constructor.
					throw new IllegalStateException("invalid active-vcr");
				}
			}
			return activeVCR;
		}

		/**
		 * Returns workspace version representing version which collision violates.
		 * 
		 * @return version locked by other version using history
		 */
		public IVersion getWorkspaceVersion() {
			if (workspaceVer == null) {
				try {
					workspaceVer = getPxyFactory().createVersion(conTemplID, collision.getWorkspaceVersion());
				} catch (VcmFailure e) {
					// shall never happen if the object creation input parameters have be validated in constructor.
					throw new IllegalStateException("invalid active-version");
				}
			}
			return workspaceVer;
		}

		/**
		 * Returns original version of the collision. The version is returned only if the collision element contains it; otherwise <code>null</code> is returned.
		 * 
		 * @return original version or <code>null</code>
		 */
		public IVersion getOriginalVersion() {
			// If the element carries no original version, this returns null on every call and
			// never touches the factory.
			if (collision.getOriginalVersion() != null && originalVer == null) {
				try {
					originalVer = getPxyFactory().createVersion(conTemplID, collision.getOriginalVersion(), PathEncodingFlag.ENCODED);
				} catch (VcmFailure e) {
					// shall never happen if the object creation input parameters have be validated in constructor.
					throw new IllegalStateException("invalid original-version");
				}
			}
			return originalVer;
		}

		/**
		 * Returns the object that identifies the type of the collision. See {@link CollisionType CollisionType} class.
		 * 
		 * @return collision type
		 */
		public CollisionType getCollisionType() {
			// The type is resolved on each call and not cached; a missing type name gives null.
			String type = collision.getCollisionType();
			return (type != null) ? CollisionType.getEnumFromName(type) : null;
		}
	}

	// ---------------------------------------------------------------------
	// Public static methods.
	// ---------------------------------------------------------------------

	/** Returns the default set of collisions properties for {@link #createIntegrateCollisionFromResource(int, ResourceElement)} factory method. */
	public static IPropertyNameIterator getIntegrateCollisionDefaultProperties() {
		// A new iterator is returned on each call, so every caller starts from the first name.
		return new PropertyNameIterator(INTEG_COLLISION_DEF_PROPS);
	}

	/** Returns the default set of collisions properties for {@link #createPersistentCollisionFromResource(int, ResourceElement)} factory method. */
	public static IPropertyNameIterator getPersistentCollisionDefaultProperties() {
		return PersistentCollision.getDefaultProperties();
	}

	/**
	 * Creates an instance of {@link IIntegrateCollision} implementation from xcm collision resource.
	 * <p>
	 * NOTE: The <b>resource</b> parameter must represent xcm collision resource and at least the properties returned by {@link #getIntegrateCollisionDefaultProperties()} method must be loaded to
	 * client cache.
	 * 
	 * @param conTemplID connection template identifier
	 * @param collisionResource resource the {@link IIntegrateCollision} will be created from. must not be <code>null</code>.
	 * @return the {@link IIntegrateCollision} created based on input <b>resource</b> object.
	 * @throws VcmFailure thrown if the proxy factory is not available or if the input collision resource does not represent a valid collision object.
	 * @throws IllegalArgumentException thrown if the input collision resource object does not contain any properties.
	 */
	public static IIntegrateCollision createIntegrateCollisionFromResource(int conTemplID, ResourceElement collisionResource) throws VcmFailure {
		// sanity checks; properties iterator must be non null.
		Iterator propIt = collisionResource.getProperties();
		// A null iterator is rejected, but an empty one is accepted. In that case the adapter adds
		// the missing default properties to the cache itself.
		if (propIt == null) {
			throw new IllegalArgumentException();
		}

		try {
			// instance of the collision resource
			CollisionImpl collision = new CollisionImpl(new ConnectionIdentifier(conTemplID, null, null), collisionResource.getPath());
			collision.initializePropertyCache(propIt);

			return new IntegrateCollisionAdapter(collision);

		}
		catch (InvalidPathException e) { // thrown in case the collision resource is not valid xcm collision resource
			throw new VcmFailure("client internal error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Checks if bunch of properties contained in iterator parameter are loaded in resource cache.
	 * 
	 * @param propNameIt collection of property names to search for in resource cache
	 * @param checkedResource resource to check.
	 * @return <code>true</code> if all given properties are in resource cache; otherwise false is returned.
	 */
	private static boolean checkPropertiesLoadedInCache(IPropertyNameIterator propNameIt, IResource checkedResource) {
		// A property counts as missing in state 3 or 4, the same test the adapter constructor
		// uses. An empty iterator gives true.
		IPropertyCacheControl cacheControl = checkedResource.getPropertyCacheControl();
		while (propNameIt.hasNext()) {
			String propertyName = propNameIt.next();
			int state = cacheControl.getPropertyState(propertyName);
			if (state == 3 || state == 4) {
				// at least one property is missing.
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates an instance of {@link IPersistentCollision} implementation from xcm collision resource.
	 * <p>
	 * NOTE: The <b>resource</b> parameter must represent xcm collision resource and at least the properties returned by {@link #getPersistentCollisionDefaultProperties()} method must be loaded to
	 * client cache.
	 * 
	 * @param conTemplID connection template identifier
	 * @param collisionResource resource the {@link IPersistentCollision} will be created from. must not be <code>null</code>.
	 * @return the {@link IPersistentCollision} created based on input <b>resource</b> object.
	 * @throws VcmFailure thrown if the proxy factory is not available or if the input collision resource does not represent a valid collision object.
	 * @throws IllegalArgumentException thrown if the input collision resource object does not contain all necessary properties.
	 */
	public static IPersistentCollision createPersistentCollisionFromResource(int conTemplID, ResourceElement collisionResource) throws VcmFailure {
		// sanity checks; properties iterator must be non null.
		final Iterator propIt = collisionResource.getProperties();
		if (propIt == null) {
			throw new IllegalArgumentException("mandatory resource properties missing");
		}

		try {
			// instance of the collision resource
			final CollisionImpl coll = new CollisionImpl(new ConnectionIdentifier(conTemplID, null, null), collisionResource.getPath());
			// propIt is used only for the null check above, so a fresh iterator is taken here.
			// With zero properties the cache is left empty and the check below fails.
			if (collisionResource.countProperties() > 0) {
				coll.initializePropertyCache(collisionResource.getProperties());
			}

			// check set of persistent collision properties exists in resource cache.
			if (!checkPropertiesLoadedInCache(PersistentCollision.getDefaultProperties(), coll)) {
				throw new IllegalArgumentException("mandatory resource properties missing");
			}

			final IntegrateCollisionAdapter integrateCollision = new IntegrateCollisionAdapter(coll);
			final PersistentCollision persistentCollision =
					new PersistentCollision(integrateCollision, coll.getWorkspace(), coll.getActiveVersion(), coll.getCollisionState());
			return persistentCollision;

		}
		catch (InvalidPathException e) { // thrown in case the collision resource is not valid xcm collision resource
			// Same translation as in createIntegrateCollisionFromResource: a path CollisionImpl
			// rejects becomes VcmFailure.
			throw new VcmFailure("client internal error", e); //$NON-NLS-1$
		}
	}

	/**
	 * Factory method, creates xcm collision objects from collision resource.
	 * 
	 * @param resource collision resource to be used in creation of the collision entity.
	 * @return {@link IIntegrateCollision} object created out of input <b>resource</b> object.
	 * @throws VcmFailure in case of the input <b>resource</b> object does not represent a valid collision.
	 */
	public static IIntegrateCollision createIntegrateCollision(ICollisionResource resource) throws VcmFailure {
		return new IntegrateCollisionAdapter(resource);
	}

	/**
	 * Factory method, creates xcm {@link IPersistentCollision} objects from collision resource.
	 * 
	 * @param resource collision resource to be used in creation of the collision entity.
	 * @return {@link IPersistentCollision} object created out of input <b>resource</b> object.
	 * @throws VcmFailure thrown if the proxy factory is not available or if the input collision resource does not represent a valid collision object.
	 */
	public static IPersistentCollision createPersistentCollision(ICollisionResource resource) throws VcmFailure {
		// Workspace, active version and state are read straight from the resource. The other
		// values come through the adapter, which first adds any missing default properties to the
		// cache.
		return new PersistentCollision(createIntegrateCollision(resource), resource.getWorkspace(), resource.getActiveVersion(), resource.getCollisionState());
	}

	/**
	 * Creates an array of {@link IIntegrateCollision collisions} from IIntegrate response.
	 * 
	 * @param conTemplID connection template identifier
	 * @param integrateResponse IIntegrate response received from the server
	 * @return Array of collisions or null if there are no elements in the response
	 * @throws VcmFailure Thrown if invalid collision is received from the server or if proxy factory is not available
	 */
	static IIntegrateCollision[] createIntegrateCollisions(int conTemplID, MultiStatusEntity integrateResponse) throws VcmFailure {
		// The capacity is the resource count only, because one resource can yield several
		// collisions.
		final ArrayList collisions = new ArrayList(integrateResponse.countResources());
		Iterator resources = integrateResponse.getResources();
		if (resources == null)
			return null;

		for (ResourceElement nextResource = null; resources.hasNext();) {
			nextResource = (ResourceElement) resources.next();

			final Iterator resCollisions = nextResource.getCollisions();
			if (resCollisions != null) {
				Collision nextCollision = null;
				IntegrateCollision integCollision = null;
				while (resCollisions.hasNext()) {
					nextCollision = (Collision) resCollisions.next();
					// The resource path doubles as the encoded path of the colliding version. For
					// example, take two resources: the first has three collision elements and the
					// second has no collision list. They give four entries: three
					// IntegrateCollision objects and one adapter built from the second resource's
					// properties.
					integCollision = new IntegrateCollision(conTemplID, nextCollision, nextResource.getPath());
					// the inactive VCR is always reported as 'null' here.
					integCollision.inactiveVCR = null;
					// add to the list.
					collisions.add(integCollision);
				}
			}
			else {
				// create collision as client-defined element
				collisions.add(CollisionFactory.createIntegrateCollisionFromResource(conTemplID, nextResource));
			}
		}
		// An empty result is returned as null rather than an empty array. The same happens when
		// the response's resource iterator is null, so callers must check for null.
		if (collisions.size() == 0) {
			return null;
		}
		else {
			IIntegrateCollision[] result = new IIntegrateCollision[collisions.size()];
			collisions.toArray(result);
			return result;
		}
	}

	/**
	 * Returns an array of {@link ICheckinCollision collisions} created out of CheckIn response received from the server.
	 * 
	 * @param conTemplID connection template identifier
	 * @param checkinResponse the CheckIn response received from the server.
	 * @return array of {@link ICheckinCollision collisions} created out of CheckIn response received from the server.
	 * @throws VcmFailure Thrown in case of invalid response received from the server.
	 */
	public static ICheckinCollision[] createCheckinCollisions(int conTemplID, MultiStatusEntity checkinResponse) throws VcmFailure {
		final ArrayList collisions = new ArrayList(checkinResponse.countResources());
		Iterator resources = checkinResponse.getResources();
		if (resources == null)
			return null;

		for (ResourceElement nextResource = null; resources.hasNext();) {
			nextResource = (ResourceElement) resources.next();

			Iterator resCollisisions = nextResource.getCollisions();
			if (resCollisisions == null)
				continue;

			for (Collision nextCollision = null; resCollisisions.hasNext();) {
				nextCollision = (Collision) resCollisisions.next();
				// Each collision element becomes one CheckinCollision. The resource path is used
				// as the encoded path of the colliding checked-out resource.
				collisions.add(createCheckinCollision(conTemplID, nextCollision, nextResource.getPath()));
			}
		}
		if (collisions.size() == 0) {
			return null;
		}
		else {
			ICheckinCollision[] result = new ICheckinCollision[collisions.size()];
			collisions.toArray(result);
			return result;
		}
	}

	/**
	 * Creates ICheckinCollision from Collision object.
	 * 
	 * @param conTemplID connection template identifier
	 * @param collision Collision object received from CheckIn response.
	 * @param encCollidingVerPath encoded path of the colliding version as returned in the response.
	 * @return ICheckinCollision created out of Collision object received from CheckIn response.
	 * @throws NullPointerException Thrown if null value is passed.
	 * @throws VcmFailure Thrown in case of invalid values from Collision object.
	 */
	private static CheckinCollision createCheckinCollision(int conTemplID, Collision collision, String encCollidingVerPath) throws VcmFailure {
		// A null element is treated as a caller error and raises NullPointerException. An element
		// lacking the VCR, type or workspace version is treated as bad server data and raises
		// VcmFailure.
		if (collision == null) {
			throw new NullPointerException();
		}
		else if ((collision.getVCR() == null) || (collision.getCollisionType() == null) || (collision.getWorkspaceVersion() == null)) {
			throw new VcmFailure("Invalid collision element received from server");
		}
		else {
			// get proxy factory object.
			IResourceFactory proxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

			// create local objects representing server resources.
			ICheckedOutResource collidingVersion = proxyFactory.createCheckedOutResource(conTemplID, encCollidingVerPath, PathEncodingFlag.ENCODED);
			IVersionControlledResource vcr = proxyFactory.createVCR(conTemplID, collision.getVCR(), PathEncodingFlag.ENCODED);
			IVersion activeVersion = proxyFactory.createVersion(conTemplID, collision.getWorkspaceVersion(), PathEncodingFlag.ENCODED);

			// create collision object.
			CheckinCollision ciCollision = new CheckinCollision(vcr, activeVersion, collidingVersion);

			// set original ver.
			String origVerPath = collision.getOriginalVersion();
			// The original version is optional; without it the collision's getOriginalVersion
			// returns null.
			if (origVerPath != null) {
				IVersion originalVersion = proxyFactory.createVersion(conTemplID, collision.getOriginalVersion(), PathEncodingFlag.ENCODED);
				ciCollision.setOriginalVersion(originalVersion);
			}

			// set collision type value.
			String type = collision.getCollisionType();
			if (type != null) {
				ciCollision.setCollisionType(CollisionType.getEnumFromName(type));
			}

			return ciCollision;

		}
	}

	// ---------------------------------------------------------------------
	// Static attributes
	// ---------------------------------------------------------------------

	/** Set of properties which may be retrieved from server side during creation of the object. */
	private final static String[] INTEG_COLLISION_DEF_PROPS = new String[] { XCM.WORKSPACE_VERSION.qualifiedName, XCM.COLLIDING_VERSION.qualifiedName, XCM.VCR.qualifiedName, XCM.COLLISION_TYPE.qualifiedName,
			XCM.INACTIVE_VCR.qualifiedName };

	// ---------------------------------------------------------------------
	// Internal helper class.
	// ---------------------------------------------------------------------

	/**
	 * Facade class for xcm persistent temporary history entry. The class facades the resource based entity as xcm collision entity as well as for above data from the entity.
	 * 
	 */
	private static class PersistentCollision implements IPersistentCollision {
		/**
		 * These are the properties only a persistent collision needs, on top of the integrate
		 * defaults.
		 */
		private final static String[] PERSISTENT_EXT_PROP_SET = new String[] { XCM.ACTIVE_VERSION.qualifiedName, XCM.COLLISION_STATE.qualifiedName, DAV.WORKSPACE.qualifiedName };

		private final static String[] PERSISTENT_COLLISION_PROP_SET;
		static {
			// This builds eight names: the three persistent-only properties followed by the five
			// integrate defaults. The array is built once, when the class is initialized.
			ArrayList propList = new ArrayList(Arrays.asList(PERSISTENT_EXT_PROP_SET));
			propList.addAll(Arrays.asList(INTEG_COLLISION_DEF_PROPS));
			PERSISTENT_COLLISION_PROP_SET = (String[]) propList.toArray(new String[propList.size()]);
		}

		private IIntegrateCollision iCollision;
		private CollisionState state;
		private IWorkspace workspace;
		private IVersion activeVersion;

		static IPropertyNameIterator getDefaultProperties() {
			return new PropertyNameIterator(PERSISTENT_COLLISION_PROP_SET);
		}

		PersistentCollision(IIntegrateCollision collision, IWorkspace workspace, IVersion activeVersion, CollisionState state) {
			iCollision = collision;
			this.state = state;
			this.workspace = workspace;
			this.activeVersion = activeVersion;
		}

		public IVersion getActiveVersion() {
			return activeVersion;
		}

		public IVersion getCollidingVersion() {
			return iCollision.getCollidingVersion();
		}

		public IVersionControlledResource getVCR() {
			return iCollision.getVCR();
		}

		public CollisionType getCollisionType() {
			return iCollision.getCollisionType();
		}

		public IVersion getOriginalVersion() {
			return iCollision.getOriginalVersion();
		}

		/**
		 * Both factory methods wrap an IntegrateCollisionAdapter, and its collision resource is
		 * never null. A null resource already fails in the adapter constructor when its cache
		 * control is read.
		 */
		public String getCollisionResourcePath() {
			return iCollision.getCollisionResource().getDecodedPath();
		}

		public CollisionState getCollisionState() {
			return state;
		}

		public IWorkspace getWorkspace() {
			return workspace;
		}

		public ICollisionResource getCollisionResource() {
			return iCollision.getCollisionResource();
		}

		public IVersionControlledResource getInactiveVCR() {
			return iCollision.getInactiveVCR();
		}

		public IVersion getWorkspaceVersion() {
			return iCollision.getWorkspaceVersion();
		}
	};
}
