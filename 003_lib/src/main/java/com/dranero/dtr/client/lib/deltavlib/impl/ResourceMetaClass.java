package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.VersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.VersionSetGroupElement;

import java.util.Hashtable;
import java.util.Map;

/**
 * The Class ResourceMetaClass is an abstract meta class, which meta classes that correspond to specific
 * resource types have to inherit from.
 * 
 */
public abstract class ResourceMetaClass {

    /**
     * This table maps resource types (which are the actual interface classes in our implementation) to meta class
     * objects.
     */
    private static final Map RESOURCE_TO_METACLASS = new Hashtable();

    /**
     * Set once by the constructor; it is also this meta class's key in the registry.
     */
    private Class resourceType;

    /**
     * Protected constructor for being called by the concrete meta classes
     * 
     * @param resourceType resource type
     */
    protected ResourceMetaClass( final Class resourceType ) {
        // Null is rejected here with IllegalArgumentException rather than later in the Hashtable,
        // which does not accept null keys.
        if( resourceType == null || !IResource.class.isAssignableFrom( resourceType ) && resourceType.isInterface() ) {
            throw new IllegalArgumentException( "" + resourceType + ":not a resource interface type" );
        }
        this.resourceType = resourceType;
        // Runs during static initialization of this class, so RESOURCE_TO_METACLASS must stay
        // declared above the MC_ constants; otherwise it is still null here and the first constant
        // throws NullPointerException. The map keeps only the latest meta class per type, so
        // constants declared later replace earlier ones with the same type, and reordering them
        // changes what getMetaClass returns.
        RESOURCE_TO_METACLASS.put( resourceType, this );
    }

    /**
     * Returns the metaclass for a given resource type.
     * 
     * @param resourceType resource type.
     * @return meta class
     */
    static public ResourceMetaClass getMetaClass( Class resourceType ) {
        // A type never registered yields null; a null argument makes Hashtable.get throw
        // NullPointerException. Each Hashtable call is synchronized.
        Object ret = RESOURCE_TO_METACLASS.get( resourceType );
        if( ret != null ) {
            return (ResourceMetaClass)ret;
        }
        return null;
    }

    /**
     * Used internally for creating the correct instance for this meta class
     * 
     * @param connectionID current connection identifier
     * @param encodedPath encoded resource path
     * @return instance
     * @throws InvalidPathException the path is invalid
     */
    public abstract BaseResource newInstance( IConnectionIdentifier connectionID, String encodedPath )
        throws InvalidPathException;

    /**
     * Returns the resource type for a meta class instance
     * 
     * @return resource type
     */
    public Class resourceType() {
        return resourceType;
    }

    /**
     * Final and identity based so no meta class subclass can redefine equality; the inherited
     * identity hashCode stays consistent with it.
     */
    public final boolean equals( Object o ) {
        return super.equals( o );
    }

    /**
     * Loads a class by name.
     * 
     * @param className name of the class
     * @return class object
     */
    static Class loadClass( final String className ) {
        try {
            // The single-argument forName loads through this class's own loader and initializes
            // the loaded interface.
            return Class.forName( className );
        }
        catch( final ClassNotFoundException e ) {
            // Converted to an unchecked error so the call can sit in the static field
            // initializers, which cannot throw checked exceptions; a missing interface makes
            // initialization of ResourceMetaClass fail. Only the message is kept, not the original
            // exception.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * This is an anonymous inner implementation of the ResourceMetaClass for actual resource types. It is used for
     * object creation.
     */
    public static final ResourceMetaClass MC_FILE = new ResourceMetaClass( ResourceMetaClass.fileClass != null ? ResourceMetaClass.fileClass
        : ( fileClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IFile" ) ) ) {

        // Each constant reuses its cached Class field when an earlier constant already loaded that
        // type, otherwise loads it by name and caches it. newInstance builds a new implementation
        // object on every call.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new FileImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for collections. */
    public static final ResourceMetaClass MC_COLLECTION = new ResourceMetaClass( ResourceMetaClass.collectionClass != null
        ? ResourceMetaClass.collectionClass : ( collectionClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.ICollection" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new CollectionImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for VCRs. */
    public static final ResourceMetaClass MC_VCR = new ResourceMetaClass( ResourceMetaClass.versionControlledResourceClass != null
        ? ResourceMetaClass.versionControlledResourceClass : ( versionControlledResourceClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionControlledImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for versions. */
    public static final ResourceMetaClass MC_VERSION = new ResourceMetaClass( ResourceMetaClass.versionClass != null ? ResourceMetaClass.versionClass
        : ( versionClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IVersion" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for history. */
    public static final ResourceMetaClass MC_VER_HISTORY = new ResourceMetaClass( ResourceMetaClass.versionHistoryClass != null
        ? ResourceMetaClass.versionHistoryClass : ( versionHistoryClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IVersionHistory" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionHistoryImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for workspaces. */
    public static final ResourceMetaClass MC_WORKSPACE = new ResourceMetaClass( ResourceMetaClass.workspaceClass != null ? ResourceMetaClass.workspaceClass
        : ( workspaceClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IWorkspace" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new WorkspaceImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for activities. */
    public static final ResourceMetaClass MC_ACTIVITY = new ResourceMetaClass( ResourceMetaClass.activityClass != null ? ResourceMetaClass.activityClass
        : ( activityClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IActivity" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new ActivityImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for version sets. */
    public static final ResourceMetaClass MC_VERSIONSET = new ResourceMetaClass( ResourceMetaClass.versionSetClass != null
        ? ResourceMetaClass.versionSetClass : ( versionSetClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionSet( connectionID, encodedPath );
        }

    };

    /** Meta class instance for working resources. */
    public static final ResourceMetaClass MC_WORKING_RESOURCE = new ResourceMetaClass( ResourceMetaClass.workingResourceClass != null
        ? ResourceMetaClass.workingResourceClass : ( workingResourceClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IWorkingResource" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new WorkingResourceImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for the working resource specialisation checked out resource. */
    public static final ResourceMetaClass MC_CHECKEDOUT_RESOURCE = new ResourceMetaClass( ResourceMetaClass.checkedOutResourceClass != null
        ? ResourceMetaClass.checkedOutResourceClass : ( checkedOutResourceClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource" ) ) ) {

        // Checked-out resources are built with the same implementation class as working resources;
        // only the registered type differs.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new WorkingResourceImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for principals. */
    public static final ResourceMetaClass MC_PRINCIPAL = new ResourceMetaClass( ResourceMetaClass.principalClass != null ? ResourceMetaClass.principalClass
        : ( principalClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IPrincipal" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new PrincipalImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for principal collections. */
    public static final ResourceMetaClass MC_PRINCIPAL_COLLECTION = new ResourceMetaClass( ResourceMetaClass.principalCollectionClass != null
        ? ResourceMetaClass.principalCollectionClass : ( principalCollectionClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            // The true flag is what separates a principal collection from the single principal
            // that MC_PRINCIPAL builds.
            return new PrincipalImpl( connectionID, encodedPath, true );
        }

    };

    /**
     * Meta class instance for activity content members.
     */
    public static final ResourceMetaClass MC_ACTIVITY_CONTENT_MEMBER = new ResourceMetaClass( ResourceMetaClass.activityContentMemberClass != null
        ? ResourceMetaClass.activityContentMemberClass : ( activityContentMemberClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.impl.IActivityContentMember" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new ActivityContentMemberImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for propagation list. */
    public static final ResourceMetaClass MC_PROPAGATION_LIST = new ResourceMetaClass( ResourceMetaClass.propagationListClass != null
        ? ResourceMetaClass.propagationListClass : ( propagationListClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new PropagationListImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for version set groups. */
    public static final ResourceMetaClass MC_VERSIONSET_GROUP = new ResourceMetaClass( ResourceMetaClass.versionSetGroupClass != null
        ? ResourceMetaClass.versionSetGroupClass : ( versionSetGroupClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionSetGroup( connectionID, encodedPath );
        }

    };

    /** Meta class instance for version set group elements. */
    public static final ResourceMetaClass MC_VERSIONSET_GROUP_ELEMENT = new ResourceMetaClass( ResourceMetaClass.versionSetGroupElementClass != null
        ? ResourceMetaClass.versionSetGroupElementClass : ( versionSetGroupElementClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionSetGroupElement( connectionID, encodedPath );
        }

    };

    /** Meta class instance for Fusions. */
    public static final ResourceMetaClass MC_FUSION = new ResourceMetaClass( ResourceMetaClass.fusionClass != null ? ResourceMetaClass.fusionClass
        : ( fusionClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IFusion" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new FusionImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for Fusions members. */
    public static final ResourceMetaClass MC_FUSIONMEMBER = new ResourceMetaClass( ResourceMetaClass.fusionMemberClass != null
        ? ResourceMetaClass.fusionMemberClass : ( fusionMemberClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IFusionMember" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new FusionMemberImpl( connectionID, encodedPath );
        }

    };
    
    /** Meta class instance for Fusions members which are versions. */
    public static final ResourceMetaClass MC_FUSIONMEMBER_VERSION = new ResourceMetaClass( ResourceMetaClass.versionClass != null ? ResourceMetaClass.versionClass
        : ( versionClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IVersion" ) ) ) {
        
        // Reuses versionClass, already loaded by MC_VERSION. Because this constant is built later
        // with the same type, it replaces MC_VERSION as the meta class registered for IVersion.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
        throws InvalidPathException {
            return new VersionFusionMemberImpl( connectionID, encodedPath );
        }
        
    };

    /** Meta class instance for Fusions members which are VCR. */
    public static final ResourceMetaClass MC_FUSIONMEMBER_VCR = new ResourceMetaClass( ResourceMetaClass.versionControlledResourceClass != null
        ? ResourceMetaClass.versionControlledResourceClass : ( versionControlledResourceClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource" ) ) ) {

        // Reuses versionControlledResourceClass from MC_VCR and, being built later, replaces
        // MC_VCR as the meta class registered for IVersionControlledResource.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionControlledFusionMemberImpl( connectionID, encodedPath );
        }

    };
    
    /** Meta class instance for configurations. */
    public static final ResourceMetaClass MC_CONFIGURATION = new ResourceMetaClass( ResourceMetaClass.configurationClass != null
        ? ResourceMetaClass.configurationClass : ( configurationClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.IConfiguration" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new ConfigurationImpl( connectionID, encodedPath );
        }

    };

    /**
     * Meta class instance for version relations.
     */
    public static final ResourceMetaClass MC_VERSIONRELATION = new ResourceMetaClass( ResourceMetaClass.versionRelationClass != null
        ? ResourceMetaClass.versionRelationClass : ( versionRelationClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.impl.IVersionRelation" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionRelationImpl( connectionID, encodedPath );
        }

    };
    
    /** Meta class instance for workspace integrations. */
    public static final ResourceMetaClass MC_INTEGRATION = new ResourceMetaClass( ResourceMetaClass.integrationClass != null
        ? ResourceMetaClass.integrationClass : ( integrationClass = ResourceMetaClass.loadClass( "com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration" ) ) ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new IntegrationImpl( connectionID, encodedPath );
        }

    };
    /**
     * These cache fields have no initializers, so the values assigned while the MC_ constants
     * above were being built are kept after class initialization; giving them an explicit "= null"
     * initializer would reset them after the constants were created.
     */
    static Class resourceClass;

    static Class fileClass;

    static Class collectionClass;

    static Class versionControlledResourceClass;

    static Class versionClass;

    static Class versionHistoryClass;

    static Class workspaceClass;

    static Class activityClass;

    static Class versionSetClass;

    static Class workingResourceClass;

    static Class checkedOutResourceClass;

    static Class principalClass;

    static Class principalCollectionClass;

    static Class activityContentMemberClass;

    static Class propagationListClass;

    static Class versionSetGroupClass;

    static Class versionSetGroupElementClass;

    static Class fusionClass;

    static Class fusionMemberClass;

    static Class configurationClass;

    static Class versionRelationClass;

    static Class integrationClass;

}
