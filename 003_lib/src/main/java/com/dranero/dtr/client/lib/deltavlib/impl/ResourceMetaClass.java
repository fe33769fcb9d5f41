package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IConfiguration;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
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
     * This is an anonymous inner implementation of the ResourceMetaClass for actual resource types. It is used for
     * object creation.
     */
    public static final ResourceMetaClass MC_FILE = new ResourceMetaClass( IFile.class ) {

        // newInstance builds a new implementation object on every call.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new FileImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for collections. */
    public static final ResourceMetaClass MC_COLLECTION = new ResourceMetaClass( ICollection.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new CollectionImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for VCRs. */
    public static final ResourceMetaClass MC_VCR = new ResourceMetaClass( IVersionControlledResource.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionControlledImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for versions. */
    public static final ResourceMetaClass MC_VERSION = new ResourceMetaClass( IVersion.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for history. */
    public static final ResourceMetaClass MC_VER_HISTORY = new ResourceMetaClass( IVersionHistory.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionHistoryImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for workspaces. */
    public static final ResourceMetaClass MC_WORKSPACE = new ResourceMetaClass( IWorkspace.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new WorkspaceImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for activities. */
    public static final ResourceMetaClass MC_ACTIVITY = new ResourceMetaClass( IActivity.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new ActivityImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for version sets. */
    public static final ResourceMetaClass MC_VERSIONSET = new ResourceMetaClass( IVersionSet.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionSet( connectionID, encodedPath );
        }

    };

    /** Meta class instance for working resources. */
    public static final ResourceMetaClass MC_WORKING_RESOURCE = new ResourceMetaClass( IWorkingResource.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new WorkingResourceImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for the working resource specialisation checked out resource. */
    public static final ResourceMetaClass MC_CHECKEDOUT_RESOURCE = new ResourceMetaClass( ICheckedOutResource.class ) {

        // Checked-out resources are built with the same implementation class as working resources;
        // only the registered type differs.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new WorkingResourceImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for principals. */
    public static final ResourceMetaClass MC_PRINCIPAL = new ResourceMetaClass( IPrincipal.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new PrincipalImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for principal collections. */
    public static final ResourceMetaClass MC_PRINCIPAL_COLLECTION = new ResourceMetaClass( IPrincipalCollection.class ) {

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
    public static final ResourceMetaClass MC_ACTIVITY_CONTENT_MEMBER = new ResourceMetaClass( IActivityContentMember.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new ActivityContentMemberImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for propagation list. */
    public static final ResourceMetaClass MC_PROPAGATION_LIST = new ResourceMetaClass( IPropagationList.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new PropagationListImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for version set groups. */
    public static final ResourceMetaClass MC_VERSIONSET_GROUP = new ResourceMetaClass( IVersionSetGroup.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionSetGroup( connectionID, encodedPath );
        }

    };

    /** Meta class instance for version set group elements. */
    public static final ResourceMetaClass MC_VERSIONSET_GROUP_ELEMENT = new ResourceMetaClass( IVersionSetGroupElement.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionSetGroupElement( connectionID, encodedPath );
        }

    };

    /** Meta class instance for Fusions. */
    public static final ResourceMetaClass MC_FUSION = new ResourceMetaClass( IFusion.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new FusionImpl( connectionID, encodedPath );
        }

    };

    /** Meta class instance for Fusions members. */
    public static final ResourceMetaClass MC_FUSIONMEMBER = new ResourceMetaClass( IFusionMember.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new FusionMemberImpl( connectionID, encodedPath );
        }

    };
    
    /** Meta class instance for Fusions members which are versions. */
    public static final ResourceMetaClass MC_FUSIONMEMBER_VERSION = new ResourceMetaClass( IVersion.class ) {
        
        // Because this constant is built later than MC_VERSION with the same type, it replaces
        // MC_VERSION as the meta class registered for IVersion.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
        throws InvalidPathException {
            return new VersionFusionMemberImpl( connectionID, encodedPath );
        }
        
    };

    /** Meta class instance for Fusions members which are VCR. */
    public static final ResourceMetaClass MC_FUSIONMEMBER_VCR = new ResourceMetaClass( IVersionControlledResource.class ) {

        // Being built later than MC_VCR with the same type, it replaces MC_VCR as the meta class
        // registered for IVersionControlledResource.
        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionControlledFusionMemberImpl( connectionID, encodedPath );
        }

    };
    
    /** Meta class instance for configurations. */
    public static final ResourceMetaClass MC_CONFIGURATION = new ResourceMetaClass( IConfiguration.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new ConfigurationImpl( connectionID, encodedPath );
        }

    };

    /**
     * Meta class instance for version relations.
     */
    public static final ResourceMetaClass MC_VERSIONRELATION = new ResourceMetaClass( IVersionRelation.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new VersionRelationImpl( connectionID, encodedPath );
        }

    };
    
    /** Meta class instance for workspace integrations. */
    public static final ResourceMetaClass MC_INTEGRATION = new ResourceMetaClass( IIntegration.class ) {

        public BaseResource newInstance( final IConnectionIdentifier connectionID, final String encodedPath )
            throws InvalidPathException {
            return new IntegrationImpl( connectionID, encodedPath );
        }

    };

}
