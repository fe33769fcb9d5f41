/*
 * Maps each resource interface type to a factory that builds the matching implementation object
 * for a connection template and a path. Each factory is an anonymous subclass created as a static
 * constant. Its constructor checks the type and registers the factory in a shared table, so
 * loading this class fills the table. Callers look a factory up by interface with getMetaClass and
 * then call newInstance. Interface Class objects are resolved by name through classForName and
 * cached in the static fields below.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import java.util.Hashtable;
import java.util.Map;

/**
 * <code>ResourceMetaClass</code> is a factory for resource implementation
 * instances. It allows the creation of resource objects by delegating the call
 * to the contructors of the resource implementation classes.
 */
abstract class ResourceMetaClass {
	// Instance attributes:
	// resourceType
	// Class Attributes:
	// RESOURCE_TO_METACLASS:Map Maps a resource type (interface) to the
	// MetaClass allowing resource instagce creatioon
	// Special Methods:
	// newInstance:Resource Creates a new Resource instance that is on the side
	// of the given DAV connection templlate and that is addressed by the given
	// URL path

	// key:Class, value:ResourceMetaClass
	private final static Map RESOURCE_TO_METACLASS = new Hashtable();

	/**
	 * The interface this factory was registered under; it is set once by the constructor and is
	 * the factory's key in the shared table.
	 */
	private Class resourceType;

	// Interface classes, resolved lazily by name on first use
	static Class resourceInterface, fileInterface, collectionInterface,
			versionControlledResourceInterface, versionInterface,
			versionHistoryInterface, workspaceInterface, activityInterface,
			workingResourceInterface, checkedOutResourceInterface,
			principalInterface, principalCollectionInterface,
			activityContentMemberInterface, propagationListInterface;

	// Each ResourceMetaClass Constructor registers in staticly in the
	// RESOURCE_TO_METACLASS map
	protected ResourceMetaClass (Class resourceType) {
		// Rejects null, any type not assignable to IResource, and any class that is not an
		// interface; for example, a concrete class implementing IResource fails the isInterface
		// test. IResource is loaded on the first construction and then reused from its cache
		// field.
		if (resourceType == null
				|| !((((resourceInterface == null) ?
						(resourceInterface = classForName (
							"com.dranero.dtr.client.lib.deltavlib.IResource")) : 
						resourceInterface )
					.isAssignableFrom (resourceType))
				|| (! resourceType.isInterface())))
			throw new IllegalArgumentException (resourceType + ":not a resource interface type");
		// Registration happens only after validation, so the table never holds a rejected type.
		// Registering the same interface again replaces the earlier factory, since put overwrites
		// the entry.
		this.resourceType = resourceType;
		// RESOURCE_TO_METACLASS is declared above all the factory constants, so its initializer
		// runs first and the table exists when each constant registers. Moving it below them would
		// leave it null here.
		RESOURCE_TO_METACLASS.put (resourceType, this);
	}
	
	/**
	 * Returns null for an interface with no registered factory; a null argument makes
	 * Hashtable.get throw NullPointerException.
	 */
	public static ResourceMetaClass getMetaClass (Class resourceType) {
		Object metaClass = RESOURCE_TO_METACLASS.get (resourceType);
		return (metaClass != null) ? (ResourceMetaClass)metaClass : null;
	}
	
	/**
	 * Instance creation.
	 *
	 * @param conTempl the DAV connection template that defines the connection
	 * @param path     the server referene to the resource
	 * @return a new instance of this metaclass' represented resource type
	 * @throws InvalidPathException raised if no resource can be created for
	 *                              this path
	 **/
	public abstract BaseResource newInstance (int conTempl, String path) 
		throws InvalidPathException; 

	public Class resourceType () {
		return resourceType;
	}
	
	/**
	 * Being final and delegating to Object keeps equality identity-based, so no subclass can make
	 * two factories compare equal.
	 */
	public final boolean equals (Object o) {
		return super.equals (o); // ensure no overriding
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so this can be called
	 * inside field initializers and constructor arguments without a try block. A missing interface
	 * therefore makes initialization of this class fail.
	 */
	static Class classForName (String className){
		try {
			return Class.forName (className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError (x.getMessage());
		}
	}
	
	/**
	 * Each constant follows one pattern: the interface is resolved, or reused from its cache
	 * field, while the constructor argument is evaluated; the constructor then registers it, and
	 * the anonymous body supplies newInstance. The cache fields have no initializers, so these
	 * lazy assignments are never reset afterwards.
	 */
	protected static final ResourceMetaClass MC_FILE = 
		new ResourceMetaClass ((fileInterface == null) ?
				(fileInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IFile")) :
				fileInterface
		) {
		// Passes the template and path unchanged to the implementation constructor; any
		// InvalidPathException it throws reaches the caller.
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new FileImpl (conTempl, path); }
	}; 
		
	protected static final ResourceMetaClass MC_COLLECTION = 
		new ResourceMetaClass ((collectionInterface == null) ?
				(collectionInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.ICollection")) :
				collectionInterface
				) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new CollectionImpl (conTempl, path); }
	};	

	protected static final ResourceMetaClass MC_VCR = 
		new ResourceMetaClass ((versionControlledResourceInterface == null) ?
				(versionControlledResourceInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource")) :
				versionControlledResourceInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new VersionControlledImpl (conTempl, path); }
	};	

	protected static final ResourceMetaClass MC_VERSION = 
		new ResourceMetaClass ((versionInterface == null) ?
				(versionInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IVersion")) :
				versionInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new VersionImpl (conTempl, path); }
	};	

	protected static final ResourceMetaClass MC_VER_HISTORY = 
		new ResourceMetaClass ((versionHistoryInterface == null) ?
				(versionHistoryInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IVersionHistory")) :
				versionHistoryInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new VersionHistoryImpl (conTempl, path); }
	};	
	
	/**
	 * Workspace resources get their own implementation class, resolved the same way as the others.
	 */
	protected static final ResourceMetaClass MC_WORKSPACE = 
		new ResourceMetaClass ((workspaceInterface == null) ?
				(workspaceInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IWorkspace")) :
				workspaceInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new WorkspaceImpl (conTempl, path); }
	};	
	
	protected static final ResourceMetaClass MC_ACTIVITY = 
		new ResourceMetaClass ((activityInterface == null) ?
				(activityInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IActivity")) :
				activityInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new ActivityImpl (conTempl, path); }
	};	

	protected static final ResourceMetaClass MC_WORKING_RESOURCE = 
		new ResourceMetaClass ((workingResourceInterface == null) ?
				(workingResourceInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IWorkingResource")) :
				workingResourceInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new WorkingResourceImpl (conTempl, path); }
	};	
	
	/**
	 * Shares WorkingResourceImpl with MC_WORKING_RESOURCE, so both interfaces produce instances of
	 * the same implementation class.
	 */
	protected static final ResourceMetaClass MC_CHECKEDOUT_RESOURCE = 
		new ResourceMetaClass ((checkedOutResourceInterface == null) ?
				(checkedOutResourceInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource")) :
				checkedOutResourceInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new WorkingResourceImpl (conTempl, path); }
	};	

	protected static final ResourceMetaClass MC_PRINCIPAL = 
		new ResourceMetaClass ((principalInterface== null) ?
				(principalInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IPrincipal")) :
				principalInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new PrincipalImpl (conTempl, path); }
	};	
	
	/**
	 * Shares PrincipalImpl with MC_PRINCIPAL, so principal and principal-collection lookups build
	 * the same implementation class.
	 */
	protected static final ResourceMetaClass MC_PRINCIPAL_COLLECTION = 
		new ResourceMetaClass ((principalCollectionInterface== null) ?
				(principalCollectionInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection")) :
				principalCollectionInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new PrincipalImpl (conTempl, path); }
	};	
	


	/**
	 * This interface is resolved from the impl package rather than from deltavlib itself, so it
	 * must be present there for class initialization to succeed.
	 */
	protected static final ResourceMetaClass MC_ACTIVITY_CONTENT_MEMBER = 
		new ResourceMetaClass ((activityContentMemberInterface == null) ?
				(activityContentMemberInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.impl.IActivityContentMember")) :
				activityContentMemberInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new ActivityContentMemberImpl (
					conTempl, path); }
	};	

	/**
	 * Resolved from the xcm subpackage. As the last constant, it completes the table once class
	 * initialization finishes.
	 */
	protected static final ResourceMetaClass MC_PROPAGATION_LIST = 
		new ResourceMetaClass ((propagationListInterface == null) ?
				(propagationListInterface = classForName (
					"com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList")) :
				propagationListInterface
		) {
		public BaseResource newInstance (int conTempl, String path)
			throws InvalidPathException { return new PropagationListImpl (
					conTempl, path); }
	};	
}
