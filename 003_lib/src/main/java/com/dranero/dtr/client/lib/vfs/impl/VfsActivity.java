package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionOnActivity;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import java.util.HashMap;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import java.util.ArrayList;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;
import com.dranero.dtr.client.lib.util.IVetoListener;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinRelatedObjects;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.VfsExceptionCategory;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import java.util.Date;
import java.util.HashSet;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsFile;
import com.dranero.dtr.client.lib.vfs.VfsActionOnFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsRepositoryFunctionality;
import java.util.TreeMap;
import java.util.Collections;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.VfsIntegrationMode;
import java.util.Calendar;
import java.util.TimeZone;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.util.StringUtilities;
import java.util.Arrays;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;

final class VfsActivity implements IVfsActivity, IVfsPropagationList
{
    private static final Location LOCATION = Location.getLocation( VfsActivity.class );

    /**
     * NOT_INITIALIZED is declared below, but as a static final boolean set from a constant it is a
     * compile-time constant, so this qualified forward reference reads false rather than a
     * default. INITIALIZED is therefore true.
     */
    static final boolean INITIALIZED = !VfsActivity.NOT_INITIALIZED;
    static final boolean NOT_INITIALIZED = false;

    static final String UNKNOWN_REPOSITORY_NAME = "unknown repository name";
    static final String UNKNOWN_REPOSITORY_ID = "unknown repository ID";

    /**
     * A named pair for one boolean argument, so call sites show which meaning is chosen.
     */
    static final boolean DONT_RETURN_PROPAGATION_LISTS = false;
    static final boolean RETURN_PROPAGATION_LISTS = !DONT_RETURN_PROPAGATION_LISTS;

    static final boolean CONTAINING_ALSO_FILES = true;
    static final boolean NOT_CONTAINING_ALSO_FILES = !CONTAINING_ALSO_FILES;

    /**
     * WITHOUT_PROPAGATION_REQUEST_ID and NO_CONDITION_FOR_PROPAGATION_REQUEST_ID are opposite
     * values of one flag, named for readability at call sites.
     */
    static final boolean WITHOUT_PROPAGATION_REQUEST_ID = true;
    static final boolean NO_CONDITION_FOR_PROPAGATION_REQUEST_ID = !WITHOUT_PROPAGATION_REQUEST_ID;

    static final String[] EMPTY_PROPERTIES_ARRAY = {};

    private VersionedFileSystemManager m_vfsManager = null;

    /**
     * True if this activity has become invalid.
     */
    private boolean m_isInvalid = false;

    /**
     * The DeltaV activity this activity is based on.
     */
    private IActivity m_dvActivity = null;

    private static String NULL_REFERENCE = null;

    static final String EXTERNAL_CLIENT_FILTER = "";

    /**
     * Activity elements of this activity.
     */
    private HashMap m_activityElements = new HashMap();

    /**
     * A second map alongside m_activityElements; it starts empty for every new activity.
     */
    private HashMap m_integrationSet = new HashMap();

    /**
     * Owning repository.
     */
    private VfsRepository m_repository = null;

    /**
     * Workspaces this activity belongs to.
     */
    private VfsWorkspace[] m_workspaceSet = new VfsWorkspace[1];

    private IWorkspace m_invisibleWorkspace;

    // Property sets requested for closed, open and empty activities
    static final ActivityCompositeDef CLOSED_ACTIVITY_COMPOSITE_DEF;
    static final ActivityCompositeDef OPEN_ACTIVITY_COMPOSITE_DEF;

    static final ActivityCompositeDef EMPTY_ACTIVITY_COMPOSITE_DEF;
    static final ActivityCompositeDef EMPTY_ACTIVITY_EMPTY_CLIENT_COMPOSITE_DEF;

    static final boolean PUT_CHANGED_FILE_CONTENT = true;
    static final boolean DONT_PUT_CHANGED_FILE_CONTENT = !PUT_CHANGED_FILE_CONTENT;

    // ------ some frequently needed constants ------
    static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Shared zero-length arrays returned in place of new empty arrays; being empty, they cannot be
     * modified by callers.
     */
    static final IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY = new IVfsWorkspace[0];
    static final IWorkspace[] EMPTY_DV_WORKSPACE_ARRAY = new IWorkspace[0];
    static final IVfsActivity[] EMPTY_ACTIVITY_ARRAY = new IVfsActivity[0];

    private static final IVfsActivityRecordedFolderItem[] EMPTY_OPEN_ACTIVITY_ITEMS = new IVfsActivityRecordedFolderItem[0];
    private static final IVfsVersion[] EMPTY_CLOSED_ACTIVITY_ITEMS = new IVfsVersion[0];
    private static final IVfsActivityElement[] EMPTY_ACTIVITY_ELEMENTS = new IVfsActivityElement[0];
    private static final IVfsCheckinCollision[] EMPTY_CHECKIN_COLLISIONS = new IVfsCheckinCollision[0];
    private static final VfsActionOnActivity[] EMPTY_ACTIONS_ARRAY = new VfsActionOnActivity[0];

    /**
     * The default activity property name as a single-element array.
     */
    static final String[] DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY = new String[]{ VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName()};
    /**
     * The same name as the single element of DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY, for callers
     * that need a plain string.
     */
    static final String DEFAULT_ACTIVITY_PROPERTY_NAME = VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName();

    /**
     * Built once at class load through the property factory, from the client namespace prefix and
     * the bare property name.
     */
    static final IProperty[] DEFAULT_ACTIVITY_PROPERTY_ARRAY = new IProperty[]{
        PropertyFactoryAccess.getFactory().createProperty( VfsXcmClientProperty.getNamespacePrefix(), VfsXcmClientProperty.DEFAULT_ACTIVITY.getPropertyName())
    };

    static final String EMPTY_NAME = "";

    /**
     * Passed by mangleUserName so that only the general character replacement applies.
     */
    private static final boolean DONT_SPECIAL_MANGLING_OF_FIRST_CHARACTER = false;

    /**
     * Replacement sequences "_00_" to "_ff_", indexed by character code.
     */
    private static final String[] hexValuesOfCharacters = new String[]{
        "_00_", "_01_", "_02_", "_03_", "_04_", "_05_", "_06_", "_07_", "_08_", "_09_", "_0a_", "_0b_", "_0c_", "_0d_", "_0e_", "_0f_",
        "_10_", "_11_", "_12_", "_13_", "_14_", "_15_", "_16_", "_17_", "_18_", "_19_", "_1a_", "_1b_", "_1c_", "_1d_", "_1e_", "_1f_",
        "_20_", "_21_", "_22_", "_23_", "_24_", "_25_", "_26_", "_27_", "_28_", "_29_", "_2a_", "_2b_", "_2c_", "_2d_", "_2e_", "_2f_",
        "_30_", "_31_", "_32_", "_33_", "_34_", "_35_", "_36_", "_37_", "_38_", "_39_", "_3a_", "_3b_", "_3c_", "_3d_", "_3e_", "_3f_",
        "_40_", "_41_", "_42_", "_43_", "_44_", "_45_", "_46_", "_47_", "_48_", "_49_", "_4a_", "_4b_", "_4c_", "_4d_", "_4e_", "_4f_",
        "_50_", "_51_", "_52_", "_53_", "_54_", "_55_", "_56_", "_57_", "_58_", "_59_", "_5a_", "_5b_", "_5c_", "_5d_", "_5e_", "_5f_",
        "_60_", "_61_", "_62_", "_63_", "_64_", "_65_", "_66_", "_67_", "_68_", "_69_", "_6a_", "_6b_", "_6c_", "_6d_", "_6e_", "_6f_",
        "_70_", "_71_", "_72_", "_73_", "_74_", "_75_", "_76_", "_77_", "_78_", "_79_", "_7a_", "_7b_", "_7c_", "_7d_", "_7e_", "_7f_",
        "_80_", "_81_", "_82_", "_83_", "_84_", "_85_", "_86_", "_87_", "_88_", "_89_", "_8a_", "_8b_", "_8c_", "_8d_", "_8e_", "_8f_",
        "_90_", "_91_", "_92_", "_93_", "_94_", "_95_", "_96_", "_97_", "_98_", "_99_", "_9a_", "_9b_", "_9c_", "_9d_", "_9e_", "_9f_",
        "_a0_", "_a1_", "_a2_", "_a3_", "_a4_", "_a5_", "_a6_", "_a7_", "_a8_", "_a9_", "_aa_", "_ab_", "_ac_", "_ad_", "_ae_", "_af_",
        "_b0_", "_b1_", "_b2_", "_b3_", "_b4_", "_b5_", "_b6_", "_b7_", "_b8_", "_b9_", "_ba_", "_bb_", "_bc_", "_bd_", "_be_", "_bf_",
        "_c0_", "_c1_", "_c2_", "_c3_", "_c4_", "_c5_", "_c6_", "_c7_", "_c8_", "_c9_", "_ca_", "_cb_", "_cc_", "_cd_", "_ce_", "_cf_",
        "_d0_", "_d1_", "_d2_", "_d3_", "_d4_", "_d5_", "_d6_", "_d7_", "_d8_", "_d9_", "_da_", "_db_", "_dc_", "_dd_", "_de_", "_df_",
        "_e0_", "_e1_", "_e2_", "_e3_", "_e4_", "_e5_", "_e6_", "_e7_", "_e8_", "_e9_", "_ea_", "_eb_", "_ec_", "_ed_", "_ee_", "_ef_",
        "_f0_", "_f1_", "_f2_", "_f3_", "_f4_", "_f5_", "_f6_", "_f7_", "_f8_", "_f9_", "_fa_", "_fb_", "_fc_", "_fd_", "_fe_", "_ff_"
    };

    // Prefixes of activity names
    static final String ACTIVITY_NAME_PREFIX = "act";
    static final String DEFAULT_ACTIVITY_NAME_PREFIX = "default";
    /**
     * The default activity prefixes share the "default" start, so a test on
     * DEFAULT_ACTIVITY_NAME_PREFIX alone also matches these longer prefixes.
     */
    static final String DELETION_ACTIVITY_NAME_PREFIX = "default_hierarchical_deletion";
    static final String DISCARD_ACTIVITY_NAME_PREFIX = "default_immediate_discard";
    static final String NAMECLASH_ACTIVITY_NAME_PREFIX = "default_nameclash_deletion";
    static final String UNDELETION_ACTIVITY_NAME_PREFIX = "default_integratecollision_undeletion";

    private boolean m_macroLock = false;

    private VfsOperation m_operation = null;


    /**
     * Runs once at class load. The composite definitions are shared by every activity and keep
     * references to these arrays, so the arrays must not be changed afterwards.
     */
    static
    {
        // Properties of a closed activity
        final String[] CLOSED_ACTIVITY_BASIS_PROPERTY_NAMES =
        {
            "DAV:displayname",
            "DAV:getlastmodified",
            "DAV:creator-displayname",
            VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
            VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
            VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
            VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
            VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
            VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName(),
            "DAV:workspace"
        };

        // Properties of the versions in a closed activity
        final String[] CLOSED_ACTIVITY_CONTENT_PROPERTY_NAMES =
        {
            "DAV:displayname",
            "DAV:resourcetype",
            VfsXcmProperty.PATH.getCompletePropertyName(),
            VfsXcmProperty.DELETED.getCompletePropertyName(),
            VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
            "DAV:getetag",
            "DAV:creator-displayname",
            "DAV:getcontentlength",
            "DAV:getcontenttype",
            "DAV:getlastmodified",
            "DAV:displayname",
            VfsXcmProperty.SEQUENCE_NUMBER.getCompletePropertyName(),

            // version attributes
            VfsXcmProperty.RESOURCE_ID.getCompletePropertyName(),
            VfsXcmProperty.FUSION.getCompletePropertyName(),
            VfsXcmProperty.IS_FUSION.getCompletePropertyName(),
            VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName(),
            XCM.CREATOR_WORKSPACE.qualifiedName
        };

        // A closed activity requests activity and version-set properties only; content and
        // change-record lists are not set on this definition.
        CLOSED_ACTIVITY_COMPOSITE_DEF = new ActivityCompositeDef();
        CLOSED_ACTIVITY_COMPOSITE_DEF.activityProperties = CLOSED_ACTIVITY_BASIS_PROPERTY_NAMES;
        CLOSED_ACTIVITY_COMPOSITE_DEF.versionSetProperties = CLOSED_ACTIVITY_CONTENT_PROPERTY_NAMES;

        // Properties of an open activity
        final String[] OPEN_ACTIVITY_BASIS_PROPERTY_NAMES =
        {
            "DAV:displayname",
            "DAV:workspace",
            "DAV:creator-displayname",
            VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
            VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
            VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
            VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
            VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
            VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()
        };

        // Properties of the content set of an open activity
        final String[] OPEN_ACTIVITY_CONTENT_PROPERTY_NAMES =
        {
            "DAV:displayname",
            "DAV:auto-update",
            "DAV:resourcetype",
            "DAV:getcontentlength",
            VfsXcmProperty.PATH.getCompletePropertyName(),
            VfsXcmProperty.DELETED.getCompletePropertyName(),
            VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
            VfsXcmProperty.HAS_FOREIGN_CHECKOUT.getCompletePropertyName(),
            VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName(),
            VfsXcmProperty.FUSION.getCompletePropertyName(),
            VfsXcmProperty.IS_FUSION.getCompletePropertyName()
        };

        // Properties of the change records of an open activity
        final String[] OPEN_ACTIVITY_VCR_PROPERTY_NAMES =
        {
            VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
            VfsXcmProperty.PATH.getCompletePropertyName(),
            VfsXcmProperty.DELETED.getCompletePropertyName(),
            VfsXcmProperty.HAS_FOREIGN_CHECKOUT.getCompletePropertyName(),
            VfsXcmProperty.EXCLUSIVE_CHECKOUT.getCompletePropertyName(),
            VfsXcmProperty.FUSION.getCompletePropertyName(),
            VfsXcmProperty.IS_FUSION.getCompletePropertyName(),

            // converted to version properties:
            "DAV:displayname",
            "DAV:resourcetype",
            "DAV:workspace",
            "DAV:getlastmodified",
            "DAV:creationdate",
            "DAV:creator-displayname",
            "DAV:checked-in",
            "DAV:getetag",
            "DAV:getcontentlength"
        };

        // An open activity requests its content set instead of a version set, and may also request
        // change records, see below.
        OPEN_ACTIVITY_COMPOSITE_DEF = new ActivityCompositeDef();
        OPEN_ACTIVITY_COMPOSITE_DEF.activityProperties = OPEN_ACTIVITY_BASIS_PROPERTY_NAMES;
        OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties = OPEN_ACTIVITY_CONTENT_PROPERTY_NAMES;

        // Change record properties are only requested unless the classic open activity query is forced
        if ( !EnvironmentVariables.FORCE_CLASSIC_OPEN_ACTIVITY_QUERY )
        {
            // When the classic open-activity query is forced, vcrProperties is left unset and no
            // change-record properties are requested.
            OPEN_ACTIVITY_COMPOSITE_DEF.vcrProperties = OPEN_ACTIVITY_VCR_PROPERTY_NAMES;
        }

        // Properties of an empty activity
        final String[] EMPTY_ACTIVITY_BASIS_PROPERTY_NAMES =
        {
            "DAV:displayname",
            VfsXcmProperty.ACTIVITY_CONTENT_SET.getCompletePropertyName(),
            VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
            VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
            VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
            VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
            VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()
        };

        // An empty activity needs activity-level properties only, since there is no content to
        // describe.
        EMPTY_ACTIVITY_COMPOSITE_DEF = new ActivityCompositeDef();
        EMPTY_ACTIVITY_COMPOSITE_DEF.activityProperties = EMPTY_ACTIVITY_BASIS_PROPERTY_NAMES;

        // Properties of an empty activity of an empty client
        final String[] EMPTY_ACTIVITY_EMPTY_CLIENT_BASIS_PROPERTY_NAMES =
        {
            "DAV:displayname",
            "DAV:creator-displayname",
            VfsXcmProperty.ACTIVITY_CONTENT_SET.getCompletePropertyName(),
            VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
            VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
            VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
            VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
            VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
            VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName()
        };

        // Compared with the plain empty definition, this one also requests the creator display
        // name and the object ID.
        EMPTY_ACTIVITY_EMPTY_CLIENT_COMPOSITE_DEF = new ActivityCompositeDef();
        EMPTY_ACTIVITY_EMPTY_CLIENT_COMPOSITE_DEF.activityProperties = EMPTY_ACTIVITY_EMPTY_CLIENT_BASIS_PROPERTY_NAMES;
    }


    /**
     * Creates an activity for the given repository and DeltaV activity.
     * @param repository VfsRepository : corresponding VfsRepository
     * @param dvActivity IActivity : assigned IActivity
     */
    VfsActivity( VfsRepository repository, IActivity dvActivity )
    {
        // The DeltaV activity is stored as given and is not checked for null.
        m_dvActivity = dvActivity;
        m_repository = repository;
        // The repository must be non-null. Its manager is read once here and kept for the life of
        // this activity.
        m_vfsManager = repository.getVersionedFileSystemManager();
    }

    /**
     * Returns the owning repository of this activity.
     * @return VfsRepository - owning repository
     */
    VfsRepository getRepository()
    {
        return m_repository;
    }


    /**
     * Checks that the activity name starts with a US-ASCII letter or '_' and
     * contains only US-ASCII letters, digits, '_' and ' '.
     * @param activityName String : activity name
     * @param loggingOn boolean : if true, a failed check is also logged
     * @throws VfsException if the activity name is invalid
     */
    static void checkActivityName( String activityName, boolean loggingOn ) throws VfsException
    {
        // The name must be non-empty and non-null; an empty name throws
        // StringIndexOutOfBoundsException before any logging happens.
        final char firstCharacter = activityName.charAt( 0 );

        // Digits and spaces are not allowed in the first position; they pass only in the loop
        // below.
        if ( !( ('a' <= firstCharacter ) && ( firstCharacter <= 'z' )) &&
             !(('A' <= firstCharacter ) && ( firstCharacter <= 'Z' )) &&
               ( firstCharacter != '_' ))
        {
            if ( loggingOn )
            {
                VfsActionRecorder.log
                (
                    VfsActionType.UNSPECIFIED,
                    VfsActionStatus.FAILED,
                    null,
                    "The activity name is invalid (must start with US-ASCII letter or '_'): "+activityName
                );
            }
            // The exception message leaves out the name; only the log entry includes it, and only
            // when loggingOn is true.
            throw new VfsException( "The activity name is invalid (must only start with US-ASCII letter or '_')" );
        }


        // The loop starts at index 1 because the first character has already been checked by the
        // stricter rule above.
        for ( int ii = 1; ii < activityName.length(); ii++ )
        {
            final char currentCharacter = activityName.charAt( ii );
            if ( !(('a' <= currentCharacter) && (currentCharacter <= 'z')) &&
                 !(('A' <= currentCharacter) && (currentCharacter <= 'Z')) &&
                 !(('0' <= currentCharacter) && (currentCharacter <= '9')) &&
                   (currentCharacter != '_') &&
                   (currentCharacter != ' '))
            {
                if ( loggingOn )
                {
                    VfsActionRecorder.log
                    (
                        VfsActionType.UNSPECIFIED,
                        VfsActionStatus.FAILED,
                        null,
                        "The activity name is invalid (must only contain US-ASCII letters, digits and '_', ' '): "+activityName
                    );
                }
                throw new VfsException( "The activity name is invalid (must only contain US-ASCII letters, digits and '_', ' ')" );
            }
        }
    }


    /**
     * Replaces every character other than US-ASCII letters, digits, '_' and ' '
     * by "_" + two lowercase hexadecimal digits + "_", e.g. "\n" becomes "_0a_".
     * <p>
     * If specialManglingOfFirstCharacter is true and the first character is not a
     * US-ASCII letter or '_', the result is prefixed with "_FC_".
     * @param s String : string to mangle
     * @param specialManglingOfFirstCharacter boolean : if true then the first character is checked separately
     * @return the mangled string
     */
    private static String mangleActivityName( String s, boolean specialManglingOfFirstCharacter )
    {
        // The capacity is only a starting size; each replaced character grows to four characters,
        // so the result can be up to four times the input length.
        StringBuffer mangledActivityName = new StringBuffer( s.length() );

        int nextCharacterIndex = 0;

        if ( specialManglingOfFirstCharacter )
        {
            // With special first-character handling, an empty string throws
            // StringIndexOutOfBoundsException here. Without it, an empty string gives an empty
            // result.
            final char firstCharacter = s.charAt( nextCharacterIndex );
            if ( ('a' <= firstCharacter ) && ( firstCharacter <= 'z' )
                 || ('A' <= firstCharacter ) && ( firstCharacter <= 'Z' )
                 || ( firstCharacter == '_' ))
            {
                mangledActivityName.append( firstCharacter );
                nextCharacterIndex++;
            }
            else
            {
                // The index is not advanced, so the loop below still handles the first character.
                // "1ab" becomes "_FC_1ab" because digits are kept, and "-ab" becomes "_FC__2d_ab".
                mangledActivityName.append( "_FC_" );
            }
        }


        // Letters, digits, '_' and ' ' are copied unchanged. An input that already contains a
        // sequence such as "_2e_" gives the same output as one containing '.'.
        for ( ; nextCharacterIndex < s.length(); nextCharacterIndex++ )
        {
            final char currentCharacter = s.charAt( nextCharacterIndex );

            if ( !( 'a' <= currentCharacter && currentCharacter <= 'z' ) &&
                 !( 'A' <= currentCharacter && currentCharacter <= 'Z' ) &&
                 !( '0' <= currentCharacter && currentCharacter <= '9' ) &&
                 !( currentCharacter == '_' ) &&
                 !( currentCharacter == ' ' ))
            {
                // The table has 256 entries, so only character codes 0 to 255 are looked up
                // here; a higher code is written as its lowercase hexadecimal code between
                // underscores. Example: '.' (code 0x2e) becomes "_2e_".
                mangledActivityName.append( currentCharacter < hexValuesOfCharacters.length
                    ? hexValuesOfCharacters[currentCharacter]
                    : "_" + Integer.toHexString( currentCharacter ) + "_" );
            }
            else
            {
                mangledActivityName.append( currentCharacter );
            }
        }

        return mangledActivityName.toString();
    }


    /**
     * Mangles a user name without special treatment of the first character.
     */
    static String mangleUserName( String userName )
    {
        // There is no first-character rule, so a user name that starts with a digit keeps it
        // unprefixed. Example: "a.b" becomes "a_2e_b".
        return mangleActivityName( userName, DONT_SPECIAL_MANGLING_OF_FIRST_CHARACTER );
    }

      
  /**
   * Creates a name for an activity based on its absolute remote path.
   * 
   * @param absoluteRemotePath The absolute remote path. May be in URL format or plain path format
   *                 
   * @return a activity name
   */
  static String mangleRemotePath(String absoluteRemotePath) { 

    // --- Remove leading and trailing slash
    
    final int begin = absoluteRemotePath.charAt(0) == '/' ? 1 : 0;
    
    // The path must be non-empty, because charAt(0) throws on an empty string. For example,
    // "/a/b/" gives begin 1 and end 4, leaving "a/b".
    final int end = absoluteRemotePath.charAt(absoluteRemotePath.length()-1) == '/' ?
               absoluteRemotePath.length() - 1 : absoluteRemotePath.length();

    final int len = end - begin;
    
    final char[] pathWithoutLeadingAndTrailingSlash = new char[len];
    
    absoluteRemotePath.getChars(begin, end, pathWithoutLeadingAndTrailingSlash, 0);
    
    // --- Replace all / by _ ---
    
    final StringBuffer pathWithReplacedSlashes = new StringBuffer( len );
    // Inserting at offset 0 of the empty buffer is the same as appending the trimmed characters.
    pathWithReplacedSlashes.insert(0, pathWithoutLeadingAndTrailingSlash);
    
    for ( int i = 0; i < pathWithReplacedSlashes.length(); ++i ) {
      if ( pathWithReplacedSlashes.charAt(i) == '/' ) {
        pathWithReplacedSlashes.setCharAt( i, '_' );
      }
    }
    
    // --- Escape all chars other than A-Za-Z0-9 --- 
    
    return mangleActivityName( pathWithReplacedSlashes.toString(), false );
  } // mangleRemotePath  
  
  static String generateNameForActivityInWorkspace ( IVfsWorkspace workspace ) {
    return generateNameForActivityInWorkspace( workspace, "act" );
  }
  
  static String generateNameForDefaultActivityInWorkspace ( IVfsWorkspace workspace ) {
    return generateNameForActivityInWorkspace( workspace, "default" );
  }
  
  static String generateNameForActivityInWorkspace ( IVfsWorkspace workspace, String prefix ) {
    // The workspace must be a VfsWorkspace, because the cast is needed to get the connection
    // template id.
    final String userName = mangleUserName( workspace.getContext().getUserName( ((VfsWorkspace) workspace).getConnectionTemplateId() ) );

    final String currentTime = getCurrentTimeInActivityFormat();

    String workspacePath = null;
    // If the browse path cannot be read, the absolute remote path is used instead. The failure is
    // only traced, not rethrown.
    try {
      workspacePath = mangleRemotePath( workspace.getBrowsePath() ); 
    } catch ( VfsException e ) {
      LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
      workspacePath = mangleRemotePath( workspace.getAbsoluteRemotePath() );
    }

    // The delimiters "_w_", "_u_" and "_t_" add 9 characters. The 37 characters for the hash
    // suffix are reserved even though this method does not append one.
    final int numberOfDelimibersInGeneratedName = 9; // = 1 + number of delimiters in activity name format
    final int lengthOfHashSuffix = 37;

    final int calculatedNameLength =
      prefix.length() + workspacePath.length() + userName.length() + currentTime.length()
      + numberOfDelimibersInGeneratedName
      + lengthOfHashSuffix;

    // fall back to the mangled workspace name if the generated name would be too long
    if ( calculatedNameLength > 255 ) {
      workspacePath = mangleActivityName( workspace.getName(), false );
    }

    final StringBuffer activityBuffer = new StringBuffer();
    activityBuffer
    .append( prefix ).append( "_w_" )
    .append( workspacePath ).append( "_u_" ) 
    .append( userName ).append( "_t_" ) 
    .append( currentTime );
    return activityBuffer.toString();
  } 
  
  
  /** Sets the display name of the activity. */
  public void setDisplayName( String displayName ) throws VfsException {
    checkState();
    
    // An activity without a workspace skips the modifiability check. A refusal is logged as a
    // failed action before it is rethrown.
    try {
      VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
      if ( workspace != null ) {
        workspace.checkIsModifiable();
      }
    } catch ( VfsException ex ) {
      // Replace the message with an informative one and keep the original exception as cause.
      final VfsException e = new VfsException(
              "Changing activity is not allowed because workspace folder is not modifiable",
              ex );
      VfsActionRecorder.log( VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage() );
      throw e;
    }
    
    // A null display name is sent to DeltaV as an empty string.
    if ( displayName == null ) {
      displayName = ""; //$NON-NLS-1$
    }
    
    try {
      m_dvActivity.setDisplayName( displayName );
      getVfsManager().fireEventActivityNameOrDescriptionChanged( this );
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Setting display name failed: " + vcmFailure.getMessage(), vcmFailure );    
    }
    
  } // setDisplayName
  
  /**
   * Gets the display name of the activity.
   *
   * @return the display name of the activity.
   * @throws VfsException
   */
  public String getDisplayName() throws VfsException {
    // Only the manager state is checked, so a deleted activity is not rejected here, unlike in
    // checkState().
    getVfsManager().checkState();
    try {
      return m_dvActivity.getDisplayName();
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Getting display name failed.", vcmFailure );   //$NON-NLS-1$
    }
  } // getDisplayName
  
  /**
   * Gets the name of the activity.
   * @see IVfsActivity#getName()
   */
  public String getName() {
    // Like getDisplayName(), this does not reject a deleted activity.
    getVfsManager().checkState();    
    return m_dvActivity.getName();
  } // getName
  
  String getIdentifyingString() {
    return getIdentifyingString( getDeltaVActivity() );
  }

  /** Returns the identification of an activity: the <code>getName()</code> if no
   * display name is set, otherwise the <code>getDisplayName()</code> followed by
   * the <code>getName()</code> in parantheses.
   *  
   * @param dvActivity the activity to be identified
   * @return the identification
   */
  static String getIdentifyingString( IActivity dvActivity ) {
    try {
      // With a display name set, the result looks like "Fix ( act_w_x_u_y_t_z ) ". If the display
      // name cannot be read, the plain name is returned instead.
      return dvActivity.getDisplayName() == null ? dvActivity.getName() : dvActivity.getDisplayName() + " ( " + dvActivity.getName() + " ) "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    } catch ( VcmFailure vcmFailure ) {
      LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, Severity.ERROR);
    }
    return dvActivity.getName();
  } // getIdentifyingString
  
  /**
   * See {@link IVfsActivity#getAbsoluteRemotePath()}
   */
  public String getAbsoluteRemotePath() {
    checkState();
    return m_dvActivity.getDecodedPath();
  } // getAbsoluteRemotePath
  
  public String getUrl() {
    checkState();
    return m_dvActivity.getPersistentURL();
  } // getUrl

  /**
   * Gets a user-define description of the activity.
   *
   * @return the description.
   * @throws VfsException
   */
  public String getDescription() throws VfsException {
    checkState();
    
    try {
      return m_dvActivity.getComment();
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Getting description failed.", vcmFailure );      
    }
  } // getDescription
  
  /**
   * Sets the description of an open activity.
   * 
   * @see IVfsActivity#setDescription(java.lang.String)
   */
  public void setDescription( String description ) throws VfsException {
    checkState();

    try {
      VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
      if ( workspace != null ) {
        workspace.checkIsModifiable();
      }
    } catch ( VfsException ex ) {
      // Replace the message with an informative one and keep the original exception as cause.
      final VfsException e = new VfsException(
              "Changing activity is not allowed because workspace folder is not modifiable",
              ex );
      VfsActionRecorder.log( VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage() );
      throw e;
    }

    // Modifiability is checked before the open state, so a non-modifiable workspace reports that
    // error first.
    if ( ! isOpen() ) {
      throw new VfsException( "Activity is not open: " + getIdentifyingString() ); //$NON-NLS-1$
    }

    try {
      m_dvActivity.setComment( description );
      getVfsManager().fireEventActivityNameOrDescriptionChanged( this );    
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Setting description failed.", vcmFailure );   //$NON-NLS-1$
    }

  } // setDescription
  
  /**
   * Deletes the activity from the DTR. The activity has to be empty.
   *
   * @throws VfsException
   */
  public void delete() throws VfsException {
    checkState();
    
    try {
      VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
      if ( workspace != null ) {
        workspace.checkIsModifiable();
      }
    } catch ( VfsException ex ) {
      // Replace the message with an informative one and keep the original exception as cause.
      final VfsException e = new VfsException(
              "Deleting activity is not allowed because workspace folder is not modifiable",
              ex );
      VfsActionRecorder.log( VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage() );
      throw e;
    }

    // A propagation list must never be deleted through this method.
    if ( isPropagationList() ) {
      throw new IllegalStateException( "Internal error: Found activity that actually is propagation list: " //$NON-NLS-1$
                                        + getIdentifyingString() );
    }
    String activityString = null;
    // The identifying string is taken before removal so the failure log can still name the
    // activity.
    activityString = getIdentifyingString();
    if ( !isEmpty() ) {
      VfsActionRecorder.log( VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Activity is not empty" ); //$NON-NLS-1$     
      throw new VfsException( "Activity is not empty" ); //$NON-NLS-1$
    }
    
    // The old state is captured before remove(), because after the activity is invalidated
    // isOpen() would throw. The deletion event needs this state.
    VfsActivityState oldState = (isOpen())? VfsActivityState.OPEN : VfsActivityState.CLOSED;
    
    try {
      m_dvActivity.remove();
      VfsActionRecorder.log( VfsActionType.DELETE, VfsActionStatus.SUCCEEDED, this, "Deleted activity" );
    } catch ( VcmFailure vcmFailure ) {
      VfsActionRecorder.log( VfsActionType.DELETE, VfsActionStatus.FAILED, this, "Deleting activity failed: " + activityString ); //$NON-NLS-1$
      throw new VfsException( "Deleting activity failed.", vcmFailure );      
    }

    // This runs only after a successful remove(). From then on every checkState() call throws.
    refreshStateAfterDelete();    
    
    getVfsManager().fireEventActivityDeleted(this, oldState);    
  } // delete
  
  private void refreshStateAfterDelete() {
    getRepository().removeEmptyActivity( this );
    
    setInvalid();
  } // refreshStateAfterDelete
  
  /**
   * Checks run in order: a released manager first, then deletion, then a missing DeltaV activity.
   */
  private void checkState() {
    getVfsManager().checkState();
    
    if ( isInvalid() ) {
      throw new IllegalStateException( "Activity was already deleted" ); //$NON-NLS-1$
    }
    
    if ( m_dvActivity == null ) {
      throw new IllegalStateException( "Internal error: no DeltaV activity available" );  //$NON-NLS-1$
    }
  }
  
  /**
   * Both objects must belong to the same versioned file system manager.
   */
  private void checkParameterState( IVfsWorkspace workspace ) {
    if ( workspace.getVersionedFileSystemManager() != getVersionedFileSystemManager() ) {
      throw new IllegalArgumentException( "Internal error: parameter with different versioned file system manager" ); //$NON-NLS-1$
    }
  } // checkParameterState

  public boolean isInvalid() {
    return m_isInvalid;
  }

  private void setInvalid() {
    m_isInvalid = true;
  }
  
  public boolean isReleased() {
    // A missing manager counts as released.
    return ( m_vfsManager == null ) || m_vfsManager.isReleased();
  }

  /**
   * Return true when the activity does not contain any items other than folders.
   *
   * @return true, when the activity contains only folders.
   * @throws VfsException
   */
  public boolean containsOnlyFolders() throws VfsException {
    // An activity with no elements counts as containing only folders.
    if ( isOpen() ) {
      IVfsActivityRecordedFolderItem[] activityElements = getElementsFromOpenActivity();
      for ( int i = 0; i < activityElements.length; i++ ) {
        IVfsActivityRecordedFolderItem activityElement = activityElements[i];
        if ( activityElement.asFile() != null ) {
          // found a file
          return false;
        }
      }
    } else {
      IVfsVersion[] activityElements = getElementsFromClosedActivity();
      for ( int i = 0; i < activityElements.length; i++ ) {
        IVfsVersion activityElement = activityElements[i];
        if ( activityElement.isFile() ) {
          // found a file
          return false;
        }
      }      
    }
    
    return true;    
  }
  
  public VfsActionOnActivity[] getActionsForCurrentState() throws VfsException {
    checkState();    
    
    ArrayList actions = new ArrayList();
    actions.add( VfsActionOnActivity.HANDLE_PROPERTIES );
    actions.add( VfsActionOnActivity.REFRESH );
    
    // Properties and refresh are always offered. An open activity gets nothing more if it has no
    // workspace, the workspace is not modifiable, or it is a propagation list. Closed activities
    // always get integrate, activate and consolidate, whatever the workspace.
    if ( isOpen() ) {
      if ( ( getWorkspace() != null ) && getWorkspace().isModifiable() ) {
        if ( isPropagationList() ) {
          // EMPTY_ACTIONS_ARRAY only fixes the element type of the returned array.
          return (VfsActionOnActivity[]) actions.toArray(EMPTY_ACTIONS_ARRAY);
        } 

        if ( isEmpty() ) {
          actions.add( VfsActionOnActivity.DELETE );
        } else {
          actions.add( VfsActionOnActivity.CHECKIN );
          actions.add( VfsActionOnActivity.UNCHECKOUT );
          actions.add( VfsActionOnActivity.UNCHECKOUT_UNCHANGED_ITEMS );
          actions.add( VfsActionOnActivity.UPLOAD );
          actions.add( VfsActionOnActivity.FORCE_UPLOAD );
          actions.add( VfsActionOnActivity.DOWNLOAD );
          actions.add( VfsActionOnActivity.FORCE_DOWNLOAD );
        }
      }
    } else {
      actions.add( VfsActionOnActivity.INTEGRATE );
      actions.add( VfsActionOnActivity.ACTIVATE );
      actions.add( VfsActionOnActivity.CONSOLIDATE );        
    }
    
    return (VfsActionOnActivity[]) actions.toArray(EMPTY_ACTIONS_ARRAY);
  }

  /**
   * @see IVfsActivity#isCurrentActivity()
   */
  public boolean isCurrentActivity() {
    checkState();    
    
    if ( this == getWorkspace().getCurrentActivity() ) {
      try {
        
        // Asking this has a side effect: a closed current activity is deselected on its workspace.
        // If the open state cannot be read, the activity is still reported as current.
        if ( ! isOpen() ) {
          // De-select current activity, if it is closed
          ((VfsWorkspace) getWorkspace()).setCurrentActivity( null );
          return false;
        }
      } catch ( VfsException e ) {
        LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
      }
      return true;
    } else {
      return false;
    }
  } // isCurrentActivity


  /**
   * @see IVfsActivity#isDefaultActivity()
   */
  public boolean isDefaultActivity() throws VfsException {
    checkState();

    VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
    if ( workspace != null ) {
      IVfsActivity activity = null;
      try {
        // While the workspace reports its default activity as initial, no lookup is made and the
        // result is false.
        if ( !workspace.isDefaultActivityInitial() ) {
          activity = workspace.getDefaultActivity();
        }
      } catch ( VfsException e ) {
        throw new VfsException( "Get default activity of workspace failed", e );
      }
      if ( this == activity ) {
        // this activity is the default activity
        return true;
      }
    }

    return false;
  } // isDefaultActivity


  /**
   * Returns <code>true</code> iff the DeltaV activity carries the default-activity
   * property.
   * <p>
   * This operation does not check the state of the activity.
   * 
   * @return <code>true</code> if the activity is the default activity, <code>false</code> otherwise
   */
  boolean isDvActivityDefaultActivity() {
    IProperty defaultActivity = null;
    try {
      defaultActivity = m_dvActivity.getProperty( VfsActivity.DEFAULT_ACTIVITY_PROPERTY_NAME );
    } catch ( VcmFailure vcmFailure ) {
      // A 404 means the property is absent, so it is traced at a lower level. Any failure yields
      // false.
      if ( vcmFailure.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND ) {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, Severity.ERROR);
      }
      else {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, vcmFailure, Severity.INFO);
      }
    }

    return defaultActivity != null;
  }

  /**
   * The activity has no content in the IVfsFile system view.
   * 
   * @return true, when the activity is empty. 
   * @throws VfsException
   * @see IVfsActivity#isEmpty()
   */
  public boolean isEmpty() throws VfsException {
    checkState();

    // Cached elements prove the activity is not empty without a server call. An empty cache does
    // not prove it empty, so DeltaV is asked.
    if ( !m_activityElements.isEmpty() ) {
      // m_activityElements contains cached data
      return false;
    }

    return isDvActivityEmpty( m_dvActivity );
  } // isEmpty

  /**
   * Checks whether the activity is open or closed.
   *
   * @return true, when the activity is open.
   * @throws VfsException
   * @see IVfsActivity#isOpen()
   */
  public boolean isOpen() throws VfsException {
    checkState();

    try {
      // A failed query is raised as an error rather than treated as open or closed.
      if ( m_dvActivity.isClosed() ) {
        return false;
      } 
    } catch ( VcmFailure vcmFailure ) {
      throw new VfsException( "Getting activity state from repository failed", vcmFailure );      
    }
    
    return true;
  }

  IVfsActivityElement[] refreshOpenActivityAndActivityElements() throws VfsException {
    boolean new_realization = true;
    if(new_realization){      
      IActivityComposite activityComposite = null;
      try {
        // The composite fetches activity and content in one request. m_dvActivity is then replaced
        // with the fresh activity it carries.
        activityComposite = m_dvActivity.createComposite(m_repository.getOpenActivityCompositeDef());
      } catch (VcmFailure vcmFailure) {
        throw new VfsException( "Get content from open activity failed", vcmFailure );
      }
      m_dvActivity = activityComposite.getActivity();
      
      // cleanup openActivity cache of workspaces
      
      final VfsWorkspace oldWorkspace = m_workspaceSet.length == 0 ? null : m_workspaceSet[0];
      VfsWorkspace newWorkspace = null; 
      try {        
        final IWorkspace dvWorkspace = m_dvActivity.getWorkspace();        
        if ( dvWorkspace != null ) {
        	// The path cache is tried first, then the object id cache. A workspace missing from
        	// both cannot be mapped.
        	newWorkspace = (VfsWorkspace) getRepository().getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );
          if ( newWorkspace == null ) {
            newWorkspace = (VfsWorkspace) getRepository().getWorkspaceByOIDFromCache( dvWorkspace.getXCMObjectId() );
          }
          if ( newWorkspace == null ) {
            throw new VfsException( "Internal error: new workspace of activity is excluded by filter in client definition" );
          }
        }
      } catch (VcmFailure vcmFailure) {
        throw new VfsException("Get workspace of activity failed", vcmFailure);
      }
      final IVfsActivityElement[] elements = refreshElementsFromOpenActivity( newWorkspace, activityComposite );
      
      // This check follows the element refresh, so it sees the cache as the refresh left it. An
      // activity with no elements is dropped from the old workspace's open activity cache.
      if ( m_activityElements.isEmpty() ) {
        if ( oldWorkspace != null ) {          
          oldWorkspace.removeActivityFromOpenActivityCache(this);
        }
      }
      else if ( oldWorkspace != newWorkspace ) {
        if ( oldWorkspace != null ) {
          // remove this activity from open activity cache of old workspace
          // and maintain default activity, current activity of this workspace
          if ( isDefaultActivity() ) {
            oldWorkspace.resetDefaultActivity();
          }
          if ( isCurrentActivity() ) {
            oldWorkspace.resetCurrentActivity();            
          }
          oldWorkspace.removeActivityFromOpenActivityCache(this);
        }        
        newWorkspace.addActivityToOpenActivityCache(this);
        // The DeltaV default-activity property makes this activity the default of the new
        // workspace.
        if ( isDvActivityDefaultActivity() ) {
          newWorkspace.initializeDefaultActivityOnWorkspace(this);          
        }
      }
      return elements;
    }
    return refreshElementsFromOpenActivity( m_workspaceSet[0] );
  }

  IVfsActivityElement[] refreshElementsFromOpenActivity( IVfsWorkspace workspace,
      IActivityComposite activityComposite ) throws VfsException {
    final IActivityContent dvActivityContentSet = 
      activityComposite.getActivityContentComponent();
    final HashMap dvVcrSet = activityComposite.getVcrSet();

    return refreshElementsFromOpenActivity( workspace, dvActivityContentSet, dvVcrSet );
  }

    /**
     * Refreshes the activity elements in the activity proxy with new elements
     * from Vcm and local cache.
     */
    IVfsActivityElement[] refreshElementsFromOpenActivity(IVfsWorkspace workspace, IActivityContent dvActivityContentSet,
            HashMap dvVcrSet) throws VfsException
    {
        HashMap oldActivityElements = m_activityElements;
        m_activityElements = new HashMap();
        int contentSize = 0;
        int checkedOutCount = 0;
        int newCount = 0;
        int closedCount = 0;
        if (dvActivityContentSet != null)
        {
            checkedOutCount = dvActivityContentSet.checkedOutCount();
            newCount = dvActivityContentSet.createdCount();
            closedCount = dvActivityContentSet.closedCount();
            // The result array is laid out by kind: checked-out elements first, created next,
            // closed last. With 2 checked out, 1 created and 3 closed, contentSize is 6 and the
            // kinds fill indices 0-1, 2 and 3-5.
            contentSize = checkedOutCount + newCount + closedCount;
        }
        IVfsActivityElement[] refreshedElements;
        if (contentSize != 0)
        {
            refreshedElements = new IVfsActivityElement[contentSize];
            IVersionControlledResource dvVcr = null;
            ICreatedResource dvNewRes = null;
            IWorkingResource dvWRes = null;
            // refresh checked out resources 
            VfsException exception = null;
            for (int index = 0; index < checkedOutCount; index++)
            {
                // Reset on every pass so that a path missing from dvVcrSet yields null rather than
                // the previous resource's vcr.
                dvVcr = null;
                try
                {
                    dvWRes = dvActivityContentSet.nextCheckOutResource().getAsWorkingResource();
                    if (dvWRes != null) 
                    {
                        // A non-empty dvVcrSet is an already refreshed map from decoded path to
                        // vcr and saves a repository call per resource. Otherwise the vcr is
                        // fetched through the working resource.
                        if (dvVcrSet != null && dvVcrSet.size() > 0)
                        {
                            // get the corresponding vcr from the hash map which is already refreshed
                            String vcrPath = dvWRes.getUpdatedResourceDecodedPath();
                            if (vcrPath != null)
                            {
                                dvVcr = (IVersionControlledResource) dvVcrSet.get(vcrPath);
                            }
                        }
                        else
                        {
                            dvVcr = dvWRes.getUpdatedResource();
                        }
                    }
                }
                catch (VcmFailure vcmFailure)
                {
                    // Putting the old map back before throwing leaves the cache as it was before
                    // this refresh, and the partly built new map is dropped.
                    m_activityElements = oldActivityElements;
                    throw new VfsException("Get updated resource for a checked out resource failed: "
                            + vcmFailure.getMessage(), vcmFailure);
                }
                VfsActivityRecordedFolderItem checkedOutFolderItem = 
                    VfsActivityRecordedFolderItem.getVfsFolderItemForActivityElement(workspace, this, dvVcr, dvNewRes, dvWRes);
                String vfsVcrKey = checkedOutFolderItem.getAbsoluteRemotePath();
                // An element is reused only when the key it was stored under earlier
                // (getKeyForActivityCache, or the absolute remote path in addActivityElement)
                // equals the absolute remote path looked up here.
                if (!oldActivityElements.containsKey(vfsVcrKey))
                {
                    // for folders reuse the element of the first open activity on the folder
                    if (checkedOutFolderItem.asFolder() != null)
                    {
                        IVfsActivity[] vfsActivities = checkedOutFolderItem.getOpenActivities();
                        if ((vfsActivities.length != 0) && (vfsActivities[0] != null))
                        {
                            // A folder can be recorded in several open activities, and this reuses
                            // the element object of the first one. The result may still be null,
                            // which is handled below.
                            refreshedElements[index] = ((VfsActivity) vfsActivities[0]).getActivityElement(checkedOutFolderItem.getAbsoluteRemotePath());
                        }
                    }
                }
                else
                {
                    // replace the dv elements
                    refreshedElements[index] = (IVfsActivityElement) oldActivityElements.get(vfsVcrKey);
                    ((VfsActivityElement) refreshedElements[index]).setFolderItem(checkedOutFolderItem);
                }
                // Null here means a path that was not cached before, or a folder whose first open
                // activity holds no element for it.
                if (refreshedElements[index] == null)
                {
                    refreshedElements[index] = new VfsActivityElement(checkedOutFolderItem);
                }   
                m_activityElements.put(((VfsActivityElement) refreshedElements[index]).getKeyForActivityCache(), refreshedElements[index]);
            }
            // Cleared so the created-resource loop does not hand the last checked-out resource to
            // the factory along with the new one.
            dvVcr = null;
            dvWRes = null;
            // refresh created resources
            for (int index = checkedOutCount; index < checkedOutCount + newCount; index++)
            {
                try
                {
                    dvNewRes = dvActivityContentSet.nextCreatedResource();
                }
                catch (VcmFailure vcmFailure)
                {
                    m_activityElements = oldActivityElements;
                    throw new VfsException("Get new created resource failed: " + vcmFailure.getMessage(), vcmFailure);
                }
                VfsActivityRecordedFolderItem newResourceFolderItem = 
                    VfsActivityRecordedFolderItem.getVfsFolderItemForActivityElement(workspace, this, dvVcr, dvNewRes, dvWRes);
                String vfsNewKey = newResourceFolderItem.getAbsoluteRemotePath();
                if (!oldActivityElements.containsKey(vfsNewKey))
                {
                    refreshedElements[index] = new VfsActivityElement(newResourceFolderItem);
                }
                else
                {
                    // replace the dv elements
                    refreshedElements[index] = (IVfsActivityElement) oldActivityElements.get(vfsNewKey);
                    ((VfsActivityElement) refreshedElements[index]).setFolderItem(newResourceFolderItem);
                }
                m_activityElements.put(((VfsActivityElement) refreshedElements[index]).getKeyForActivityCache(), refreshedElements[index]);
            }
            // refresh closed resources
            IClosedResource dvClosedRes = null;
            for (int index = checkedOutCount + newCount; index < contentSize; index++)
            {
                try
                {
                    dvClosedRes = dvActivityContentSet.nextClosedResource();
                }
                catch (VcmFailure vcmFailure)
                {
                    m_activityElements = oldActivityElements;
                    throw new VfsException("Get closed resource failed: " + vcmFailure.getMessage(), vcmFailure);
                }
                IVfsVersion vfsVersion = new VfsVersion(getVfsManager(), dvClosedRes);
                // Closed entries are keyed by version URL, not by remote path.
                String vfsVcrKey = vfsVersion.getUrl();
                if (!oldActivityElements.containsKey(vfsVcrKey))
                {
                    refreshedElements[index] = new VfsActivityElement(vfsVersion, this);
                }
                else
                {
                    // replace the dv elements
                    refreshedElements[index] = (IVfsActivityElement) oldActivityElements.get(vfsVcrKey);
                    ((VfsActivityElement) refreshedElements[index]).setVersion(vfsVersion);
                }             
                m_activityElements.put(((VfsActivityElement) refreshedElements[index]).getKeyForActivityCache(), refreshedElements[index]);
            }
            if (exception != null)
            {
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, "Refreshing folder items in activity failed");
                throw new VfsException("Refreshing folder items in activity failed: " + this.getDisplayName() + " ( " + this.getName() + " ) ", exception);
            }
        }
        else
        {
            // update cache and remove elements from activity
            // but only if oldActivityElements is not empty
            if (!oldActivityElements.isEmpty())
            {
                Iterator oldActivityElementIterator = oldActivityElements.values().iterator();  
                while (oldActivityElementIterator.hasNext())
                {
                    VfsActivityElement oldActivityElement = (VfsActivityElement) oldActivityElementIterator.next();
                    VfsActivityRecordedFolderItem oldActivityRecordedItem = (VfsActivityRecordedFolderItem) oldActivityElement.getAsActivityRecordedFolderItem();
                    if (oldActivityRecordedItem != null) 
                    {
                        oldActivityRecordedItem.removeCheckedOutDvResource(this);
                        oldActivityRecordedItem.removeActivityAndResetActivityState(this);
                    }
                    oldActivityElement.setInvalid(true);
                }
            }
            refreshedElements = EMPTY_ACTIVITY_ELEMENTS;
        }
        
        // Every old element whose key did not survive is detached from this activity and
        // invalidated, and a writable local file is set read-only again. When the content was
        // empty, every old element reaches this loop.
        Iterator oldActivityElementIterator = oldActivityElements.values().iterator();
        while (oldActivityElementIterator.hasNext())
        {
            IVfsActivityElement oldactivityElement = (IVfsActivityElement) oldActivityElementIterator.next();
            String oldActivityElementKey = ((VfsActivityElement)oldactivityElement).getKeyForActivityCache();
            if (!m_activityElements.containsKey(oldActivityElementKey))
            {
                VfsActivityRecordedFolderItem oldActivityRecordedFolderItem =
                    (VfsActivityRecordedFolderItem) oldactivityElement.getAsActivityRecordedFolderItem();
                if (oldActivityRecordedFolderItem != null)
                {
                    oldActivityRecordedFolderItem.removeCheckedOutDvResource(this);
                    oldActivityRecordedFolderItem.removeActivityAndResetActivityState(this);
                    if (oldActivityRecordedFolderItem.asFile() != null)
                    {   
                        if (oldActivityRecordedFolderItem.getLocalFile() != null
                                && oldActivityRecordedFolderItem.getLocalFile().canWrite(false))
                        {
                            oldActivityRecordedFolderItem.getLocalFile().setReadOnly();
                        }
                    }
                }
                ((VfsActivityElement) oldactivityElement).setInvalid(true);
            }
        }
        
        // Listeners are told only when the set of keys changed. A refresh that merely replaces the
        // resources behind the same keys stays silent.
        if (oldActivityElements.size() != m_activityElements.size())
        {
            // the number of elements has changed
            getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
        }
        else
        {
            Set oldKeys = oldActivityElements.keySet();
            // keySet() is a live view of the old map, so removeAll deletes those entries from
            // oldActivityElements itself, and the old map must not be read after this point. With
            // old keys {a,b} and new keys {a,c} the sizes match, {b} remains, and the event still
            // fires.
            oldKeys.removeAll(m_activityElements.keySet());
            if (!oldKeys.isEmpty())
            {
                getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
            }
        }
        return refreshedElements;
    }
    
    /**
     * Refreshes the activity elements in the activity proxy.
     */
    IVfsActivityElement[] refreshElementsFromOpenActivity(IVfsWorkspace workspace) throws VfsException
    {
        IActivityContent dvActivityContentSet = null;
        try
        {
            dvActivityContentSet = m_dvActivity.getContent();
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get activity elements from repository failed", vcmFailure);
        }
        // Passing no vcr map makes each checked-out resource fetch its vcr from the repository.
        return refreshElementsFromOpenActivity(workspace, dvActivityContentSet, null);
    }

    IVfsActivityElement getActivityElement(String urlPath)
    {
        // Returns null when nothing is cached under that key.
        return (IVfsActivityElement) m_activityElements.get(urlPath);
    }

    public IVfsActivityElement[] getElements() throws VfsException
    {
        checkState();
        // Order matters here. An empty activity never touches the cache, a filled cache is
        // returned without a repository call, and only an empty cache triggers a refresh of the
        // matching kind. Array order follows HashMap iteration, not repository order.
        if (isEmpty())
        {
            return EMPTY_ACTIVITY_ELEMENTS;
        }
        if (!m_activityElements.isEmpty())
        {
            return (IVfsActivityElement[]) m_activityElements.values().toArray(
                    new IVfsActivityElement[m_activityElements.size()]);
        }
        if (isOpen())
        {
            return refreshOpenActivityAndActivityElements();
        }
        return refreshClosedActivityAndActivityElements();
    }

    public IVfsActivityRecordedFolderItem[] getElementsFromOpenActivity() throws VfsException
    {
        checkState();
        if (isPropagationList())
        {
            // Being a propagation list here is an internal inconsistency. It is reported as an
            // unchecked exception rather than as a VfsException.
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + this.getIdentifyingString());
        }
        if (!isOpen())
        {
            throw new VfsException("Activity is closed: " + this.getIdentifyingString());
        }
        if (isEmpty()) 
        {
            return new IVfsActivityRecordedFolderItem[0];
        }
        if (m_activityElements.isEmpty())
        {
            // The returned array is ignored, and the result is read back from the refreshed cache.
            refreshOpenActivityAndActivityElements();
        }

        return getFolderItemsFromCachedActivityElements();
    }
    
    /**
     * Elements of closed versions have no folder item and are left out, so the result can be
     * shorter than the cache.
     */
    private IVfsActivityRecordedFolderItem[] getFolderItemsFromCachedActivityElements()
    {
        List folderItems = new ArrayList();
        for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();)
        {
            IVfsActivityElement activityElement = (IVfsActivityElement) iter.next();
            IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
            if (folderItem != null)
            {
                folderItems.add(folderItem);
            }
        }
        return (IVfsActivityRecordedFolderItem[])
            folderItems.toArray(new IVfsActivityRecordedFolderItem[folderItems.size()]);
    }

    public IVfsVersion[] getElementsFromClosedActivity() throws VfsException
    {
        checkState();
        if (isOpen())
        {
            throw new VfsException("Activity is open");
        }
        if (isEmpty())
        {
            return EMPTY_CLOSED_ACTIVITY_ITEMS;
        }
        if (!m_activityElements.isEmpty())
        {
            Iterator activitIterator = m_activityElements.values().iterator();
            IVfsVersion[] vfsVersions = new IVfsVersion[m_activityElements.size()];
            int i = 0;
            // This loop only checks whether every cached entry yields a version. The answer itself
            // is rebuilt from the cache at the end.
            while (activitIterator.hasNext())
            {
                Object activityElement = activitIterator.next();
                if (activityElement instanceof IVfsVersion)
                {
                    vfsVersions[i] = (IVfsVersion) activityElement;
                }
                else if (!(activityElement instanceof IVfsActivityElement) || 
                         ((IVfsActivityElement) activityElement).getAsVersion() == null)
                {
                    // activity elements missing - refresh them
                    refreshClosedActivityAndActivityElements();
                    // The refresh replaced the map, so walking the old one stops here.
                    break;
                }
                else 
                {
                    vfsVersions[i] = ((IVfsActivityElement) activityElement).getAsVersion();
                }
                i++;
            }
        }
        else
        {
            refreshClosedActivityAndActivityElements();
        }
        
        return getVersionsFromCachedActivityElements();
    }

    private IVfsVersion[] getVersionsFromCachedActivityElements()
    {
        List versions = new ArrayList();  
        for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();)
        {
            IVfsActivityElement activityElement = (IVfsActivityElement) iter.next();
            IVfsVersion version = activityElement.getAsVersion();
            if (version != null)
            {
                versions.add(version);
            }
        }
        return (IVfsVersion[]) versions.toArray(new IVfsVersion[versions.size()]);
    }

    /**
     * Refreshes the activity elements in the cache of activity elements of an activity.
     */
    IVfsActivityElement[] refreshElementsFromClosedActivity(IActivityComposite activityComposite) throws VfsException
    {
        // The cache is replaced before anything is read, so an empty or null version set leaves it
        // empty.
        m_activityElements = new HashMap();
        IVersion dvVersions[] = activityComposite.getVersionSetComponent();
        if (dvVersions == null || dvVersions.length == 0)
        {
            return EMPTY_ACTIVITY_ELEMENTS;
        }
        IVfsActivityElement[] refreshedActivityElements = new IVfsActivityElement[dvVersions.length];
        for (int i = 0; i < dvVersions.length; i++)
        {
            refreshedActivityElements[i] =
                new VfsActivityElement(new VfsVersion(getVfsManager(), dvVersions[i]), this);
            m_activityElements.put(refreshedActivityElements[i].getUrl(), refreshedActivityElements[i]);
        }
        return refreshedActivityElements;
    }

    IVfsActivityElement[] refreshClosedActivityAndActivityElements() throws VfsException
    {
        IActivityComposite activityComposite = null;
        try
        {
            activityComposite = m_dvActivity.createComposite(CLOSED_ACTIVITY_COMPOSITE_DEF);
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get version set from closed activity failed", vcmFailure);
        }
        // Keep the activity returned with the composite so later calls work on the refreshed one.
        m_dvActivity = activityComposite.getActivity();
        return refreshElementsFromClosedActivity(activityComposite);
    }

    int getNumberOfItems() throws VfsException
    {
        checkState();
        if (!m_activityElements.isEmpty())
        {
            return m_activityElements.size();
        }
        if (isDvActivityEmpty(m_dvActivity))
        {
            return 0;
        }
        try
        {
            // A closed activity is counted from its version paths without building elements, while
            // an open one needs a full refresh. Null paths count as 0.
            if (!m_dvActivity.isClosed())
            {
                return refreshOpenActivityAndActivityElements().length;
            }
            String[] dvVersionPaths = m_dvActivity.getVersionsPaths();
            return dvVersionPaths != null ? dvVersionPaths.length : 0;
        }
        catch (VcmFailure vcmFailure)
        {
            throw new VfsException("Get content set of activity failed", vcmFailure);
        }
    }

    void addActivityElement(IVfsFolderItem folderItem)
    {
        // Items without an activity-recorded view are not added. Entries are keyed by absolute
        // remote path.
        IVfsActivityRecordedFolderItem activityRecordedFolderItem = folderItem.asActivityRecordedFolderItem();
        if (activityRecordedFolderItem != null)
        {
            m_activityElements.put(folderItem.getAbsoluteRemotePath(), new VfsActivityElement(activityRecordedFolderItem));
        }
    }

    void addActivityElement(IVersionedFileSystemManager vfsManager, IVersion dvVersion) throws VfsException
    {
        VfsActivityElement vfsActivityElement =
            new VfsActivityElement(new VfsVersion((VersionedFileSystemManager) vfsManager, dvVersion), this);
        m_activityElements.put(vfsActivityElement.getKeyForActivityCache(), vfsActivityElement);
    }

    void resetActivityElementsAndState() throws VfsException
    {
        // Only folder-item elements are reset and invalidated, and version elements are simply
        // dropped by clear().
        for (Iterator elementIterator = m_activityElements.values().iterator(); elementIterator.hasNext();)
        {
            IVfsActivityElement vfsActivityElement = (IVfsActivityElement) elementIterator.next();
            IVfsActivityRecordedFolderItem vfsActRecItem = 
                vfsActivityElement.getAsActivityRecordedFolderItem();
            if (vfsActRecItem != null)
            {
                ((VfsActivityRecordedFolderItem) vfsActRecItem).refreshFolderItemStateAfterUncheckout(this);
                ((VfsActivityRecordedFolderItem) vfsActRecItem).refreshLocalFileSystemAfterUncheckout();
                ((VfsActivityElement) vfsActivityElement).setInvalid(true);
            }
        }
        // clean the elements in this activity
        m_activityElements.clear();
        // Workspace state is refreshed only after the cache is empty.
        refreshActivityWorkspaceStateAfterUncheckout();
    }

    void removeActivityElement(IVfsFolderItem folderItem)
    {
        m_activityElements.remove(folderItem.getAbsoluteRemotePath());
    }

    void removeActivityElement(IVfsVersion version)
    {
        m_activityElements.remove(version.getUrl());
    }

    public IVfsCheckinCollision[] checkIn() throws VfsException
    {
        checkState();
        // check if the workspace folder is modifiable
        try
        {
            // The modifiable check runs before any other step. Its failure is logged and rethrown
            // with the original cause.
            VfsWorkspace vfsWorkspace = (VfsWorkspace) getWorkspace();
            if (vfsWorkspace != null)
            {
                vfsWorkspace.checkIsModifiable();
            }
        }
        catch (VfsException vfsEx)
        {
            VfsException e =
                new VfsException("Checking in activity is not allowed because workspace folder is not modifiable", vfsEx);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        if (isPropagationList())
        {
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + this.getIdentifyingString());
        }
        VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
        // Delayed listening is started only if it is off, and it is stopped in finally only by the
        // call that started it. This way an outer caller's delayed listening is never ended early,
        // even when checkIn throws.
        boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
        if (!wasInternalDelayedListeningTurnedOn)
        {
            listenerHandler.startVfsInternalDelayedListening();
        }
        try
        {
            return checkIn(true);
        }
        finally
        {
            if (!wasInternalDelayedListeningTurnedOn)
            {
                listenerHandler.stopVfsInternalDelayedListening();
            }
        }
    }

    /**
     * Same checks and listener handling as checkIn(); it differs only in passing false to
     * checkIn(boolean).
     */
    public IVfsCheckinCollision[] checkInWithoutUpload() throws VfsException
    {
        checkState();
        // check if the workspace folder is modifiable
        try
        {
            VfsWorkspace vfsWorkspace = (VfsWorkspace) getWorkspace();
            if (vfsWorkspace != null)
            {
                vfsWorkspace.checkIsModifiable();
            }
        }
        catch (VfsException vfsEx)
        {
            VfsException e =
                new VfsException("Checking in activity is not allowed because workspace folder is not modifiable", vfsEx);
            VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        if (isPropagationList())
        {
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + this.getIdentifyingString());
        }
        VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
        boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn();
        if (!wasInternalDelayedListeningTurnedOn)
        {
            listenerHandler.startVfsInternalDelayedListening();
        }
        try
        {
            return checkIn(false);
        }
        finally
        {
            if (!wasInternalDelayedListeningTurnedOn)
            {
                listenerHandler.stopVfsInternalDelayedListening();
            }
        }
    }
	

	/**
	 * Checks in this activity. If requested, the changed file contents are
	 * uploaded first. Returns the check-in collisions reported by the
	 * repository, or <code>null</code> if the check-in is deferred to the
	 * end of a macro operation.
	 */
	private IVfsCheckinCollision[] checkIn(boolean doPutChangedFileContent)
		throws VfsException {
		
		// may be vetoed
		
		IVfsCheckinRelatedObjects relatedObjects = new VfsActionOnActivityRelatedObjects(this);
		// The veto is checked before any state checks, so a vetoed call sends no start event.
		IVetoListener.IVetoDescriptor vetoDescriptor = getVfsManager().fireEventBeforeOperation(VfsActionOnActivity.CHECKIN, relatedObjects);
		if (vetoDescriptor.isVeto()) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, vetoDescriptor.toString());
			throw new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.OPERATION_CANCELED_BY_VETO, new Object[] {vetoDescriptor.toString()}, null);
		}

		// send event to vfs manager: check-in activity has been started
		getVfsManager().fireEventBeforeCheckingInActivity(this);

		String activityStringRep = null;
		activityStringRep = getIdentifyingString();

		// activity must not be empty
		if (isEmpty()) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Activity is empty");
			throw new VfsException("Empty activity can not be checked in: " + activityStringRep);
		}

		// activity must be open
		if (isOpen() == false) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Activity is closed");
			throw new VfsException("Closed activity can not be checked in: " + activityStringRep);
		}

		checkContainsNotMountedFolderItemsFor(VfsActionType.CHECKIN);

		if (doPutChangedFileContent) {

			// Elements are loaded only if none are cached yet, because the upload list is built
			// from them.
			if (m_activityElements.isEmpty()) {
				// get all (mounted) folder items
				getElementsFromOpenActivity();
			}
			
			List toUpload = new ArrayList();

			// collect the files whose local content has to be uploaded
			boolean allUploadsSuccessful = true;
			try {
				allUploadsSuccessful = getElementsToUpload(toUpload);
			} catch (VfsException x) {
				String msg = "Uploading files failed. Could not get files to upload." + "(" + x.getMessage() + ")";
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
				throw new VfsException(msg, x);
			}
			// A false result aborts before any file is uploaded.
			if (allUploadsSuccessful == false) {
				String msg = "Uploading files failed.";
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
				throw new VfsException(msg);
			}
			
			// Files are uploaded one at a time, and the first failure stops the loop.
			for (Iterator it = toUpload.iterator(); it.hasNext();) {
				VfsFile file = (VfsFile)it.next();
				if (file != null) {
					// a changed file without local replica can only be checked in if it is checked out for delete
					if ((file.getLocalFile() == null) && (file.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE)) {
						VfsException localCause = file.getCauseOfInconsistency();
						if (localCause == null) {
							localCause = new VfsException(ExceptionSeverity.ERROR, VfsExceptionCategory.NO_MOUNTPOINT_FOR_EDITED_FILE, new Object[] {file.getAbsoluteRemotePath()}, new Throwable[0]);
						}
						VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, localCause.getMessage());
						throw localCause;
					}
					try {
						file.setMacroLock(getMacroLock(), getOperation());
						
						// the local file content overwrites the remote file on the repository
						if (file.pureUnconditionalFileUpload() == false) {
							String msg = "Uploading file failed";
							VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, msg);
							throw new VfsException(msg + ": " + file.getName());
						}
					}
					catch (VfsException x) {
						VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, x.getMessage());
						throw new VfsException("Checking in activity failed: " + getName(), x);
					}
				}
			}
        }
		
		// collect the parents of folder items marked for deletion before the check-in;
		// listeners are notified about them after a successful check-in
		HashSet parentsOfDeletedFolderItems = new HashSet();
		// Parents are collected while the working resources still belong to the open activity. An
		// element that throws here is only traced and left out of the later folder events.
		for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();) {
			IVfsActivityElement activityElement = (IVfsActivityElement)iter.next();
			VfsActivityRecordedFolderItem recordedFileItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
			if (recordedFileItem == null) {
				continue;
			}
			try {
				IWorkingResource dvWr = recordedFileItem.getDvWorkingResource(this);
				if (dvWr != null && dvWr.markedForDeletion()) {
					IVfsGenericFolder folder = recordedFileItem.getRealParent();
					parentsOfDeletedFolderItems.add(folder);
				}
			}
			catch (Exception x) {
				LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, x, Severity.ERROR);
			}
		}
		
		// Captured before the check-in so that the state-changed event can report the previous
		// state.
		VfsActivityState oldActivityState = isOpen() ? VfsActivityState.OPEN : VfsActivityState.CLOSED;

		// Under a macro lock the activity is only queued, and null is returned instead of
		// collisions. By then uploads have already been done, and the collected parents of deleted
		// items are not reported here.
		if (getMacroLock()) {
			// don't do the actual checkin now;
			// it is done at the end of the macro operation
			((VFSOperationsManager)VFSOperationsManager.getInstance()).addActivityToCheckIn(this, getOperation());
			return null;
		}

		// do the actual checkin now.
		// the activity must have been filled with the proper data.
		ICheckinCollision[] checkinCollisions = null;
		VfsException internalVfsException = null;
		
		IConnection connection = VfsActivityRecordedFolderItem.getConnection(m_dvActivity.getConnectionTemplID());
		final int INFINITE_TIMEOUT = 0;
			
		// Set socket time out to infinite until activity is checked in.
			
		int oldTimeout = ((IConnectionTemplate)connection).getSocketReadTimeout();
			
		// A read timeout of 0 means no timeout. The previous value is restored in the finally
		// block on every path.
		connection.setSocketReadTimeout(INFINITE_TIMEOUT);
			
		try {
			checkinCollisions = m_dvActivity.checkin(2);

			if (checkinCollisions != null && checkinCollisions.length > 0) {			
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Got check-in conflicts");
			} else {
				VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, this, null);
				}
			
		} catch (VcmFailure x) {
			VfsActionRecorder.log(VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, x.getMessage());
			internalVfsException = new VfsException("Checkin of activity failed" + x.getMessage(), x);
			try {
				connection.setSocketReadTimeout(oldTimeout);
				refreshStateAfterCheckin();
			}
			catch (VfsException x2) {
				LogUtil.traceCaughtException(LOCATION, x2, Severity.ERROR);
				throw new VfsException("Refresh internal state (default activity, cache, ...) failed", internalVfsException);
			}
			throw internalVfsException;
		} finally {
			connection.setSocketReadTimeout(oldTimeout);
		}

		// Refresh and listener events happen only on a clean check-in. With collisions, the
		// activity and its elements stay as they are.
		if (checkinCollisions == null || checkinCollisions.length == 0) {
			refreshStateAfterCheckin();
			
			// notify listeners about the changed activity state
			getVfsManager().fireEventActivityStateChanged(this, oldActivityState);
			
			for (Iterator iter = parentsOfDeletedFolderItems.iterator(); iter.hasNext();) {
				IVfsGenericFolder folder = (IVfsGenericFolder)iter.next();
				getVfsManager().fireEventFolderItemsAddedOrRemoved(folder);
			}
		}

		// prepare returned data
		IVfsCheckinCollision[] vfsCheckinCollisions = new VfsCheckinCollision[0];
		if (checkinCollisions != null && checkinCollisions.length > 0) {
			vfsCheckinCollisions = new VfsCheckinCollision[checkinCollisions.length];
			String 						currentMessage = "Files with check-in conflict:";
			String 						newMessage = currentMessage;
			Object 						parent = null;
			String 						shortName = getName();
			String 						action = "CHECKIN";
			Logbook.getErrorChapter().println( "Files with check-in conflict:");
			for (int i = 0; i < checkinCollisions.length; i++) {
				ICheckinCollision collision = checkinCollisions[i];
				vfsCheckinCollisions[i] = new VfsCheckinCollision(getVfsManager(), collision);
				try {
					VfsActivityRecordedFolderItem collidingFolderItem = null;
					VfsActivityElement collidingActivityElement = null;
					if (collision.getCollisionType() == CollisionType.NAME_CLASH) {
						// name clash: mark the colliding element of this activity
						String key = collision.getVCR().getDecodedPath();
						
						// get by path
						collidingActivityElement = (VfsActivityElement)getActivityElement(key);
						if (collidingActivityElement != null) {
							collidingFolderItem = (VfsActivityRecordedFolderItem)collidingActivityElement.getAsActivityRecordedFolderItem();
							collidingFolderItem.setDvLocalRemoteNameClashVcr(collision.getVCR());
						} else {
							
							// get by version URI
							String versionURI = collision.getCollidingVersion().getPersistentURL();
							collidingActivityElement = (VfsActivityElement)getActivityElement(versionURI);
							if (collidingActivityElement != null) {
								collidingActivityElement.setDvLocalRemoteNameClash(collision);							
							}
							
						}						
					} else {
						// other collisions: refresh the colliding folder item or mark the colliding version
						IWorkingResource workingResource = collision.getCollidingVersion().getAsWorkingResource();
						// The colliding element is looked up by workspace path: the workspace
						// remote path with a trailing separator, plus the XCM path without its
						// first character. For example, "/ws" and "/a/b.txt" give "/ws/a/b.txt".
						// If no element matches, the version URL is tried instead, since elements
						// are keyed by either.
						String path = PathUtilities.assureTrailingSeparator(getWorkspace().getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE) + workingResource.getXCMPath().substring(1);
						
						// get by path
						collidingActivityElement = (VfsActivityElement)getActivityElement(path);
				
						if (collidingActivityElement != null) {
							collidingFolderItem = (VfsActivityRecordedFolderItem)collidingActivityElement.getAsActivityRecordedFolderItem();
							collidingFolderItem.getVcrResource().refresh();
							collidingFolderItem.refreshLocationState();
						} else {
							
							// get by version URI
							String versionURI = collision.getCollidingVersion().getPersistentURL();
							collidingActivityElement = (VfsActivityElement)getActivityElement(versionURI);
							if (collidingActivityElement != null) {
								collidingActivityElement.setDvCheckinClash(collision);							
							}							
						}																
					}
					if (collidingFolderItem != null) {
						currentMessage = collidingFolderItem.getName() + "   " + "(" + collidingFolderItem.getBrowsePath() + ")";
						newMessage = currentMessage;
						shortName = collidingFolderItem.getName();
						action = "CHECKIN";
						Logbook.getErrorChapter().println(collidingFolderItem.getName() + "   " + "(" + collidingFolderItem.getBrowsePath() + ")");
					} else if(collidingActivityElement != null){
						IVfsVersion objToSave = collidingActivityElement.getAsVersion();
						int subindex;
						String targetPath;
						// targetPath is the version string after its first "/", so "x/a/b" gives
						// "a/b". With no "/", indexOf is -1 and the whole string is kept.
						subindex = objToSave.toString().indexOf("/");
						targetPath = objToSave.toString();
						targetPath = targetPath.substring(subindex + 1);
						if(objToSave != null) {
							currentMessage = "[Discard target version] " + objToSave.getDisplayName() + "   " + "(" + collidingActivityElement.getWorkspace().getBrowsePath() + targetPath + ")";
							newMessage = currentMessage;
							shortName = objToSave.getDisplayName();
							action = "CHECKIN";
							Logbook.getErrorChapter().println("[Discard target version] " + objToSave.getDisplayName() + "   " + "(" + collidingActivityElement.getWorkspace().getBrowsePath() + targetPath + ")");
						}
					}
				}
				catch (VcmFailure x) {
					// A failure while marking one collision does not stop the loop and is not
					// rethrown. The collision is still part of the returned array.
					internalVfsException = new VfsException("Refresh folder item with check-in conflict failed" + x.getMessage(), x);
				}
			}
		}

		return vfsCheckinCollisions;		
	}


	/**
	 * After an activity has been (successful) checked-in, the local state has to be refreshed.
	 * This is done completely for mounted folder items and SyncDB.
	 */
	private void refreshStateAfterCheckin()
		throws VfsException {
		
		VfsWorkspace ws = (VfsWorkspace)getWorkspace();

		// While the repository still reports the activity as open, nothing is refreshed, so a call
		// after a failed or deferred check-in has no effect.
		try {
			// check beforehand, if activity has been closed => then this activity must have been checked in
			if (m_dvActivity.isClosed() == false) {
				return;
			}
		}
		catch (VcmFailure x) {
			// it is not possible to check closed state
			throw new VfsException("Refresh activity from repository failed", x);
		}
		
		// if this activity was the current or default activity (workspace), invalidate those activities
		if (ws.getCurrentActivity() == this) {
			ws.setCurrentActivity(null);
		}
		// The default activity is compared only once it has been set up, i.e. is no longer
		// initial.
		if (ws.isDefaultActivityInitial() == false) {
			if (ws.pureGetDefaultActivity() == this) {
				ws.resetDefaultActivity();
			}
		}
		
		// old list of activity elements (folder items)
		HashMap oldActivityElements = m_activityElements;        

		// update the element list of this activity
		refreshClosedActivityAndActivityElements();
		
		// update internal information of all folder items in activity
		HashMap parentsAndDeletedItems = new HashMap();
		for (Iterator iter = m_activityElements.values().iterator(); iter.hasNext();) {
			try {
				IVfsActivityElement activityElement = (IVfsActivityElement)iter.next();
				VfsVersion version = (VfsVersion)activityElement.getAsVersion();
				String key = version.getVcrPathForWorkspace(ws);
				if (version.isFile() == false) {
					// Folder keys end with a separator, so the lookup in the old map needs one as
					// well.
					key = PathUtilities.assureTrailingSeparator(key, PathUtilities.REMOTE_FILESERVICE);
				}
				activityElement = (IVfsActivityElement)oldActivityElements.get(key);
				if (activityElement == null) {
					continue;
				}
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
				if (folderItem == null) {
					new VfsException("Get path of activity element in workspace failed");
					continue;
				}

				// refresh mounted folder items, that have been checked-in
				// A checked-in folder item can have changed:
				// - name
				// - parent
				// - path (name and/or parent have changed, workspace is the same)
				try {
					folderItem.refreshInternalStateAfterCheckin(key, version, this);
				}
				catch (VfsException x) {
					LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
				}

				// record parent of items deleted during checkin
				try {
					if (folderItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
						IVfsGenericFolder parent = folderItem.getRealParent();
						// Deleted items are grouped per parent and keyed by absolute remote path,
						// so the same item is recorded once.
						HashMap deletedItems = (HashMap)parentsAndDeletedItems.get(parent);
						if (deletedItems == null) {
							deletedItems = new HashMap();
						}
						deletedItems.put(folderItem.getAbsoluteRemotePath(), folderItem);
						parentsAndDeletedItems.put(parent, deletedItems);
					}
				}
				catch (VfsException x) {
					LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
				}
						
				// mark replica file as read-only after check-in
				IVirtualFile localReplica = folderItem.getLocalFile();
				if (localReplica == null) {
					continue;
				}

				// files that still exist are marked as read-only
				if ((folderItem.getLocationState() != VfsFolderItemLocationState.DELETED) && (folderItem.asFile() != null)) {
					localReplica.setReadOnly(); // local file
					try {
						((VfsFile)folderItem.asFile()).refreshTimestampOnSyncedFile();
					}
					catch (VfsException x) {
						LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
					}
				}

				// remove folder items from SyncDB and add entries for replica on workstation
				SyncDB sync = ws.getContext().getSyncDb(localReplica.getAbsolutePath());
				// This exception is caught by the loop's handler below, so only this item is
				// skipped.
				if (sync == null) {
					throw new VfsException("Internal error: No SyncDB found for checked out folder item:" + folderItem.getAbsoluteRemotePath());
				}

				// folder item deleted during checkin
				if (folderItem.getLocationState() == VfsFolderItemLocationState.DELETED) {
					sync.removeEntry(localReplica.getAbsolutePath());
				} else {
					SyncEntry syncE = sync.getEntry(localReplica.getAbsolutePath());
					if (syncE == null) {
						syncE = sync.createEntry(localReplica.getAbsolutePath(), folderItem.getObjectID());
					} else {
						syncE.resetUploadTimestamp();
					}

					// set current timestamp for last remote sync
					Date d;
					try {
						d = m_dvActivity.lastModified();
					}
					catch (VcmFailure x) {
						// use dummy time, so that a manual download will be possible
						new VfsException("Generated dummy SyncDB entry, because get last modified of activity failed", x);
						// With a timestamp of 1 ms, the recorded remote sync time is older than
						// any real change.
						d = new Date(1);
					}

					// The same time is stored in the entry and in the SyncDB's Mget.
					syncE.setVersionUrlAndRemoteSyncTime(version.getUrl(), d.getTime());
					sync.getSyncDbMget().setLastRemoteSyncTime(localReplica.getAbsolutePath(), d.getTime());
				}
			}
			catch (VfsException x) {
				// best-effort algorithm: try to refresh folder item, ignore failures
				LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
				continue;
			}
		}
		
		// refresh parent folders of deleted items
		VfsFolderItem.refreshParentsOfDeletedItems(parentsAndDeletedItems);

		ws.removeActivityFromOpenActivityCache(this);
	}
	
	
    /**
	 * Repairs the activities of the old list that are not contained in the current list
	 * of open activities, e.g. activities that have been deleted or checked in meanwhile.
	 */
	static void repairOldOpenActivities(List oldOpenActivities, List currentOpenActivities) {
		for (Iterator actit = oldOpenActivities.iterator(); actit.hasNext();) {
			VfsActivity activity = (VfsActivity)actit.next();

			// refresh the internal state of activities that are no longer open
			if (currentOpenActivities.indexOf(activity) < 0) {
				try {
					// for already deleted activity
					if (activity.isInvalid()) {
						new VfsException("Found already deleted activity and refreshed internal state for this activity: " + activity.getDisplayName());
						activity.refreshStateAfterDelete();
						activity.getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
						continue;
					}
					// activities with an incompatible client ID are reloaded from the repository
					try {
						// An activity with an incompatible client ID is reloaded and skips the
						// remaining checks.
						if (!activity.isClientIDCompatible()) {
							activity.refreshActivitiesFromRepository();
							continue;
						}
					}
					catch (VfsException exc) {
						// A VcmFailure cause is unwrapped so that it reaches the status-code
						// handling below, such as 404.
						if ((exc.getCause() != null) && (exc.getCause() instanceof VcmFailure)) {
							throw (VcmFailure)exc.getCause();
						}
						else
							throw exc;  // rethrow all other exceptions
					}
					IActivity dvActivity = activity.getDeltaVActivity();
					dvActivity.refresh();
					// An activity that is no longer listed and is closed is treated as checked in.
					// One that is still open is only logged.
					if (!activity.isOpen()) {
						activity.refreshStateAfterCheckin();
					} else {
						VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, activity, "Refreshing state of activity failed");
						new VfsException("Internal error: inconsistent open activity found: " + activity.getIdentifyingString());
					}
				}
				catch (VcmFailure refreshFailed) {
					switch (refreshFailed.getStatusCode()) {
						// A 404 counts as a deleted activity only if the repository reports it as
						// an empty activity. Otherwise control falls through to the default
						// logging.
						case HttpURLConnection.HTTP_NOT_FOUND : {
							// check if this activity is still on the repository
								if (activity.getRepository().hasEmptyActivity(activity)) {
									// not found error can be ignored in this case
									try {
										new VfsException("Found already deleted activity and refreshed internal state for this activity: " + activity.getDisplayName());
									} catch (VfsException exc) {
										LogUtil.traceCaughtException(LOCATION, exc, Severity.INFO);
									}
									activity.refreshStateAfterDelete();
									activity.getVfsManager().fireEventActivityDeleted(activity, VfsActivityState.OPEN);
									break;
								}
							}
							// fall-through, if assertion fails
						default : {
							VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, activity, "Refreshing state of activity failed");
							LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, refreshFailed, Severity.ERROR);
						}
					}
				}
				catch (VfsException x) {
					// Failures are logged per activity, and the loop goes on with the next one.
					VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, activity, "Refreshing state of folder items in closed activity failed");
					LogUtil.traceCaughtException(LOCATION, x, Severity.INFO);
				}
			}
		}		
	}
  

  /** Adds a workspace to which this changelist belongs */
  void addWorkspace( IVfsWorkspace workspace ) throws VfsException
  {
    checkState();
    // The slot is overwritten, not added to. This activity holds at most one workspace.
    m_workspaceSet[ 0 ] = (VfsWorkspace)workspace;
    
    // store the workspace on the activity if it differs from the stored one
    IVfsWorkspace clientWorkspace = getXcmClientWorkspace();
    // This is a reference comparison, so a different object for the same workspace still rewrites
    // the property on the server.
    if( clientWorkspace != workspace )
      setXcmClientWorkspace( workspace );
  }    
  
  
  /** Used for resources that are assigned to a closed activity. */
  void setWorkspaceForClosedActivity( IVfsWorkspace workspace )
  {
    // Unlike addWorkspace, this does not check state and writes no property on the DeltaV
    // activity.
    m_workspaceSet[ 0 ] = (VfsWorkspace)workspace;
  }
  /** Returns the invisible workspace object of this activity.
      
      @return the dv workspace object, null if not set.
              
      @see #setInvisibleWorkspace(IWorkspace)
      @see #getCreationWorkspace()
  */
  IWorkspace getInvisibleWorkspace()
  {
    return m_invisibleWorkspace;
  }
  /** Set method for m_invisibleWorkspace. 
  
      @param dvWorkspace
      
      @see #getInvisibleWorkspace()
  */
  void setInvisibleWorkspace( IWorkspace dvWorkspace )
  {
    m_invisibleWorkspace = dvWorkspace;
  }

  /** {@inheritDoc} */
  public String getWorkspaceUrl() throws VfsException
  {
    try
    {
      if( null != getWorkspace() )
      {
        return getWorkspace().getUrl();
      }
    }
    catch( IllegalStateException dtrEx )
    {
      // The IllegalStateException is only traced. The URL is then taken from the invisible
      // workspace, if there is one.
      LogUtil.traceCaughtExceptionWithStackTrace( LOCATION, dtrEx, Severity.INFO );
    }
    
    // If not available, construct from the invisible workspace.
    if( null != getInvisibleWorkspace() )
    {
      return getInvisibleWorkspace().getPersistentURL();
    }
    
    // Null when there is neither a visible nor an invisible workspace.
    return null;
  }
  
  /** {@inheritDoc} */
  public boolean hasSpecialWorkspaceUrl()
  {
    boolean isSpecialPath = false;
    IWorkspace dvWorkspace = getInvisibleWorkspace();

    // Without an invisible workspace, the URL is never reported as special.
    if( null != dvWorkspace )
    {
      VfsRepository repository = getRepository();
      isSpecialPath = VfsSpecialPaths.isSpecialWorkspacePath( repository,
                                                              dvWorkspace.getDecodedPath() );      
    }
    return isSpecialPath;
  }

  /** {@inheritDoc} */
  public String getWorkspaceDescription()
    throws VfsException
  {
    IWorkspace dvInvisibleWorkspace
      = getInvisibleWorkspace();
    // Without an invisible workspace, the description is the workspace URL, which can be null.
    if( null == dvInvisibleWorkspace )
    {
      return getWorkspaceUrl();
    }

    String description = null;
    // A workspace on an ordinary path is described by its persistent URL. Only a special path gets
    // the composed text.
    if( ! VfsSpecialPaths.isSpecialWorkspacePath( getRepository(),
                                                  dvInvisibleWorkspace.getDecodedPath() ) )
    {      
      description = dvInvisibleWorkspace.getPersistentURL();
    }
    else
    {
      // Both owner properties are added to the cache when their state is 4, and this happens
      // before either one is read below.
      IPropertyCacheControl cacheControl
        = dvInvisibleWorkspace.getPropertyCacheControl();
      if( cacheControl.getPropertyState("XCM:workspace-owner-repositoryid")
          == 4 )
      {
        cacheControl.addPropertyToCache
          ( "XCM:workspace-owner-repositoryid" );
      }

      if( cacheControl.getPropertyState("XCM:workspace-owner-repositoryname")
          == 4 )
      {
        cacheControl.addPropertyToCache
          ( "XCM:workspace-owner-repositoryname" );
      }

      String repositoryId = null;
      String repositoryName = null;
      
      // A 404 on either read is only traced. If the ID read fails, the name is not read, so both
      // stay null. Their labels then fall back to "unknown ...".
      try
      {
        IProperty repositoryIdProperty
          = dvInvisibleWorkspace.getProperty("XCM:workspace-owner-repositoryid");
        repositoryId = repositoryIdProperty == null ? null : repositoryIdProperty.getValue();

        IProperty repositoryNameProperty
          = dvInvisibleWorkspace.getProperty("XCM:workspace-owner-repositoryname");
        repositoryName = repositoryNameProperty == null ? null : repositoryNameProperty.getValue();
      }
      catch( VcmFailure dvVcmFailure )
      {
        if( dvVcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND )
        {
          LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, dvVcmFailure, Severity.INFO);          
        }
        else
        {
          throw new VfsException
            ( "Getting repository ID and repository name failed ("
              + dvVcmFailure.getMessage() + ") for workspace: "
              + dvInvisibleWorkspace.getDecodedPath(),
              dvVcmFailure );
        }
      }

      String workspaceDisplayName = null;
      try
      {
        // Unlike the repository properties, any failure reading the display name is fatal.
        workspaceDisplayName = dvInvisibleWorkspace.getDisplayName();
      }
      catch( VcmFailure dvVcmFailure )
      {
        throw new VfsException
          ( "Get display name failed ("
            + dvVcmFailure.getMessage() + ") for workspace: "
            + dvInvisibleWorkspace.getDecodedPath(),
            dvVcmFailure );
      }

      // Example: display name "dev", ID "R1" and name "Main" give "dev in repository with ID R1
      // (Main)". With both properties missing, the result is "dev in repository with unknown
      // repository ID (unknown repository name)".
      description = workspaceDisplayName
                      + " in repository with "
                      + ( repositoryId == null ? "unknown repository ID" : "ID " + repositoryId )
                      + " (" + ( repositoryName == null ? "unknown repository name" : repositoryName ) + ")";
    }
    
    return description;
  }

  /** {@inheritDoc} */
  public IVfsWorkspace getCreationWorkspace()
    throws VfsException 
  {
    checkState();

    IVfsWorkspace workspace = null;
    try
    {
      IWorkspace dvWorkspace = getDeltaVActivity().getWorkspace();
      workspace
        = getRepository().getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );
      // If the decoded path misses and an invisible workspace is set, the result stays null and
      // the canonical path is not tried. Without an invisible workspace, the lookup is retried by
      // canonical path.
      if( workspace == null ) 
      {
        if( getInvisibleWorkspace() != null )
        {
          workspace = null;
        }
        else
        {
          workspace = getRepository().getWorkspaceByPathFromCache( dvWorkspace.getCanonicalPath() );
        }
      }
    }
    catch( VcmFailure vcmFailure )
    {
      // A 404 means the activity has no workspace, so null is returned. Other failures are thrown.
      if( vcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND )
      {
        // no workspace available
        LogUtil.traceCaughtExceptionWithStackTrace
          ( LOCATION, vcmFailure, Severity.INFO );
      }
      else
      {
        throw new VfsException( "Getting creation workspace from DeltaV activity failed: " +
                                getIdentifyingString(), vcmFailure );
      }
    }    
    return workspace;
  }

  /** {@inheritDoc} */
  public String getCreationWorkspaceUrl()
    throws VfsException 
  {
    checkState();

    IVfsWorkspace workspace = getCreationWorkspace();
    // Without a cached workspace, the URL of the activity's DeltaV workspace is used instead.
    if( workspace != null )
    {
      return workspace.getUrl();
    }
    else
    {
      try
      {
        IWorkspace dvWorkspace = getDeltaVActivity().getWorkspace();
        return dvWorkspace.getPersistentURL();
      }
      catch( VcmFailure vcmFailure )
      {
        throw new VfsException( "Getting creation workspace from DeltaV activity failed: " +
                                getIdentifyingString(), vcmFailure );
      }
    }
  }

  /** {@inheritDoc} */
  public String getCreationWorkspaceAbsoluteRemotePath()
    throws VfsException 
  {
    checkState();

    IVfsWorkspace workspace = getCreationWorkspace();
    // Without a cached workspace, the canonical path of the activity's DeltaV workspace is
    // returned.
    if( workspace != null )
    {
      return workspace.getAbsoluteRemotePath();
    }
    else
    {
      try
      {
        IWorkspace dvWorkspace = getDeltaVActivity().getWorkspace();
        return dvWorkspace.getCanonicalPath();
      }
      catch( VcmFailure vcmFailure )
      {
        throw new VfsException( "Getting creation workspace from DeltaV activity failed: " +
                                getIdentifyingString(), vcmFailure );
      }
    }
  }

  /** Sets the workspace to which this activity belongs as property $XCM-WORKSPACE. 
      @see #getXcmClientWorkspace()
  */
  private void setXcmClientWorkspace( IVfsWorkspace workspace )
    throws VfsException
  {
    IProperty property1
      = PropertyFactoryAccess.getFactory().createStringProperty
        ( VfsXcmClientProperty.getNamespacePrefix(),
          VfsXcmClientProperty.WORKSPACE.getPropertyName(),
          workspace.getObjectID() );
    IProperty[] properties = { property1 };
    try
    {
      // The workspace's object ID is stored. getXcmClientWorkspaceForDvActivity reads it back
      // through the repository's OID cache.
      m_dvActivity.setProperties( properties );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Set workspace on activity failed: "
                                  + dvVcmFailure.getMessage(),
                              dvVcmFailure );
    }    
  }

  /** Gets corresponding client workspace from property $XCM-WORKSPACE.
  
      @see #setXcmClientWorkspace( IVfsWorkspace )
  */
  IVfsWorkspace getXcmClientWorkspace() throws VfsException
  {
    // This uses the field m_repository directly rather than getRepository().
    return getXcmClientWorkspaceForDvActivity(m_repository, m_dvActivity);
  } 

  /** Given a DeltaV activity, return the workspace to which it belongs
      using property $XCM-WORKSPACE.
      
      @param repository Must be the repository which \c dvActivity belongs to.
  
      @see #getXcmClientWorkspace
  */
  static IVfsWorkspace getXcmClientWorkspaceForDvActivity(
    VfsRepository repository, IActivity dvActivity) throws VfsException
  {
    IProperty dvProperty = null;
    try
    {
      dvProperty
        = dvActivity.getProperty(VfsXcmClientProperty.WORKSPACE.getCompletePropertyName());
    }
    catch( VcmFailure dvVcmFailure )
    {      
      // A 404 means the activity has no such property, so null is returned. Any other failure is
      // thrown.
      if( dvVcmFailure.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND )
      {
        LogUtil.traceCaughtExceptionWithStackTrace(LOCATION, dvVcmFailure, Severity.INFO);
        return null;
      }
      else
      {
        throw new VfsException( "Accessing properties of DeltaV activity failed",
                                dvVcmFailure );
      }
    }
    
    IVfsWorkspace workspace = null;
    // A property whose OID is not in the cache also yields null.
    if( dvProperty != null )
    {
      String oid = dvProperty.getValue();
      workspace = repository.getWorkspaceByOIDFromCache( oid );
    }
    return workspace;
  }

  /** Given a DeltaV activity, return the workspace to which it
      belongs. Uses property $XCM-WORKSPACE. 

      @param dvActivity must belong to \c repository
      
      @return null, if the DeltaV activity does not have any
                    corresponding workspace.
  */
  static VfsWorkspace getWorkspaceForDvActivity
    ( VfsRepository repository, IActivity dvActivity )
    throws VfsException
  {
    // Lookup order: the $XCM-WORKSPACE property first, then the DeltaV workspace path (decoded,
    // then canonical). If the property is defined but its workspace is not in the cache, null is
    // returned and the path lookup is not tried.
    VfsWorkspace workspace
      = (VfsWorkspace)getXcmClientWorkspaceForDvActivity
        ( repository, dvActivity );
    if( null != workspace )
    {
      return workspace; // found
    }
    
    repository.getVersionedFileSystemManager().getPropertiesFeature();
    if( PropertiesFeature.isPropertyDefinedForDvResource
          (VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(), dvActivity) )
    {
        return null;
    }
    
    // second approach: look up the workspace of dvActivity in the cache by its path
    
    IWorkspace dvWorkspace = null;
    try
    {
      dvWorkspace = dvActivity.getWorkspace();
      if(dvWorkspace != null)
      {
        workspace
          = (VfsWorkspace)repository.getWorkspaceByPathFromCache( dvWorkspace.getDecodedPath() );
        if( workspace != null ) return workspace;
       
        return (VfsWorkspace)repository.getWorkspaceByPathFromCache(dvWorkspace.getCanonicalPath());
      }
    }
    catch( VcmFailure dvVcmFailure )
    {
      // A 403 on the activity's workspace filters the activity out: it is traced, written to the
      // error logbook, and null is returned. Any other failure, including 404, is thrown as a
      // VfsException.
      if( dvVcmFailure.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN )
      {
        // User does not have read access to activity's workspace. 
        
        LogUtil.traceCaughtExceptionWithStackTrace
          (LOCATION, dvVcmFailure, Severity.INFO);
        Logbook.getErrorChapter().println
          ( "Filtered out activity of workspace where user has no access permission: "
             + getIdentifyingString( dvActivity ) );
        
        return null;
      }
      else
      {
        throw new VfsException
          ("Getting workspace for DeltaV activity failed", dvVcmFailure);
      }
    }

    // This is reached only when the activity reports no DeltaV workspace.
    return null;
  }

  
  /** For internal use only: Removes a workspace to which this changelist belongs */
  void removeWorkspace( IVfsWorkspace workspace ) 
  {
    // The argument is not compared. The slot is cleared whatever workspace is passed.
    checkState();
    m_workspaceSet[0] = null;
  }    


  /* Gets primary workspace to which this changelist belongs.
      {@inheritDoc}
   */
  public IVfsWorkspace getWorkspace()
  {
    getVfsManager().checkState();
    // An empty slot falls back to the $XCM-WORKSPACE property, but the result is not stored in the
    // slot. A VfsException is only traced, so this method returns null rather than throwing it.
    if( m_workspaceSet.length == 0 || m_workspaceSet[0] == null)
    {
      try
      {
        IVfsWorkspace clientWorkspaceFromDeltaVActivity
          = getXcmClientWorkspace();
        if( clientWorkspaceFromDeltaVActivity != null )
        {
          // client workspace is in the cache, but not assigned yet: 
          return clientWorkspaceFromDeltaVActivity; 
        }
        else
        {
          // Workspace is not in cache, so it is invisible. This is no error case.
          return null;
        }
      }
      catch (VfsException e)
      {
        LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
      }      
      return null;
    }
    else if( m_workspaceSet.length > 1 )
    {
      IllegalStateException internalError
        = new IllegalStateException( "The changelist is related to several workspaces" );
      LogUtil.logException(LOCATION, internalError);
      throw internalError;      
    } 
    return m_workspaceSet[0];
  }

  /** See {@link #getState()}, without checkState. */
  private VfsActivityState pureGetState() throws VfsException
  {
    VfsActivityState result = null;
    // A DeltaV activity must have been set through setDeltaVActivity before the state can be read.
    if( m_dvActivity == null )
    {
      throw new VfsException( "Internal error: no DeltaV activity available" );
    }
    
    try
    {
      if( m_dvActivity.isClosed() )
      {
        result = VfsActivityState.CLOSED;
      }
      else
      {
        result = VfsActivityState.OPEN;
      }
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException
        ( "Get property "
          + VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName() +
          " failed",
          vcmFailure );
    }
    
    return result;
  }


  // Override method declared in IVfsActivity.
  public VfsActivityState getState() throws VfsException
  {
    checkState();
    // checkState runs first. pureGetState is for callers that must skip it.
    return pureGetState();
  }


  // Override method declared in IVfsActivity.
  public String getAuthor() throws VfsException
  {
    checkState();
    try 
    {
      return m_dvActivity.getAuthor(); 
    } 
    catch(VcmFailure vcmFailure)
    {
      throw new VfsException("Getting author failed.", vcmFailure);
    }
  }
  
  /**
   * Method declared in IVfsActivity.
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getCreationDate()
   */
  public Date getCreationDate() throws VfsException
  {
    checkState();
    try
    {
      return m_dvActivity.created();
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException( "Get creation date failed", vcmFailure );
    }
  }


  /**
   * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getCheckedInDate()
   */
  public Date getCheckedInDate() throws VfsException
  {
    checkState();
    try
    {
      return m_dvActivity.lastModified();
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException( "Get checkin date failed", vcmFailure );
    }
  }

  /** For internal use only: Gets corresponding DeltaV activity */
  IActivity getDeltaVActivity()
  {
    // The property accessors below go through this getter, so they check state too.
    checkState();
    return m_dvActivity;
  } 
    

  /** Override method declared in IVfsActivity.
      Refreshes the DeltaV activity and then the activity elements,
      depending on whether the activity is open or closed.
   */
  public void refresh()
    throws
      VfsException
  {
    checkState();

    try
    {
      getDeltaVActivity().refresh();
    }
    catch( VcmFailure vcmFailure )
    {
      throw new VfsException( "Refreshing DeltaV activity failed", vcmFailure );
    }

    // Open or closed is decided after the DeltaV refresh, so the branch follows the refreshed
    // state.
    if(isOpen())
      refreshOpenActivityAndActivityElements();
    else
      refreshClosedActivityAndActivityElements();
  }

  public String toString()
  {
    // This can still throw through the manager state check. A null or failing display name falls
    // back to getName().
    getVfsManager().checkState();
    String string = null;
    try
    {
      string = getDisplayName();
      if( string == null )
      {
        string = getName();        
      }
    }
    catch( VfsException e )
    {
      LogUtil.traceCaughtException( LOCATION, e, Severity.INFO );
      string = getName();
    }
    
    return string;
  }


  /** For internal use only: Sets IActivity for the given DeltaV resource. */
  void setDeltaVActivity( IActivity dvActivity )
  {
    m_dvActivity = dvActivity;
  }


  /* Uploads files indicated in the change list to the repository. */
  public void upload() throws VfsException
  {
    checkState();
    try
    {
      // The modifiability check is done only when a workspace is known, so an activity whose
      // workspace is invisible skips it. The failure is logged as UNSPECIFIED here, while
      // forceUpload logs it as UPLOAD.
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if (workspace != null)
      {      
        workspace.checkIsModifiable();
      }
    } 
    catch (VfsException ex)
    {
      VfsException e = new VfsException
        ("Uploading activity is not allowed because workspace folder is not modifiable", ex);
      VfsActionRecorder.log
        (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }
      
    if( isPropagationList() )
    {
      // The workspace check runs before this check, so a propagation list on a read-only workspace
      // fails with a VfsException instead.
      throw new IllegalStateException
        ("Internal error: Found activity that actually is propagation list: "
          + getIdentifyingString() );
    }

   
    Collection activityElements = m_activityElements.values();
    // Only elements that are recorded folder items backed by a file are uploaded; all others are
    // passed over silently. An exception from one file ends the loop, and files already uploaded
    // stay uploaded.
    for(Iterator it = activityElements.iterator(); it.hasNext(); )
    {
        IVfsActivityElement u = (IVfsActivityElement) it.next();
        
      final IVfsActivityRecordedFolderItem fsActFolderItem
        = u.getAsActivityRecordedFolderItem();
      if( fsActFolderItem != null )
      {
        VfsFile vfsActivityItem = (VfsFile)fsActFolderItem.asFile();
        if( vfsActivityItem != null )
        {
          vfsActivityItem.pureFileUpload();
        }
      }
    }
  }



    public void forceUpload() throws VfsException {
        checkState();
        try {
            VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
            if (workspace != null) {
                workspace.checkIsModifiable();
            }
        }
        catch (VfsException ex) {
            VfsException e = new VfsException(
                    "Uploading activity is not allowed because workspace folder is not modifiable",
                    ex);
            VfsActionRecorder.log(VfsActionType.UPLOAD,
                                  VfsActionStatus.FAILED, this, e.getMessage());
            throw e;
        }
        if (isPropagationList()) {
            throw new IllegalStateException(
                    "Internal error: Found activity that actually is propagation list: " +
                    getIdentifyingString());
        }
        // Unlike upload(), every file is attempted first, and a single exception is raised at the
        // end if any of them failed.
        if (!pureforceUpload()) {
            String msg =
                    "Uploading activity failed, because uploading some of its files failed";
            VfsException e = new VfsException(msg);
            VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED,
                                  this,
                                 msg);
            throw e;
        }
    }

    private boolean pureforceUpload() throws VfsException {
        boolean allFilesWereHandledCorrectly = true;
        Collection activityElements = m_activityElements.values();
        for( Iterator it = activityElements.iterator(); it.hasNext(); )
        {
            IVfsActivityElement u = (IVfsActivityElement) it.next();

            final IVfsActivityRecordedFolderItem fsActFolderItem = u.getAsActivityRecordedFolderItem();
            if( fsActFolderItem != null )
            {
                VfsFile vfsActivityItem = (VfsFile) fsActFolderItem.asFile();
                if( vfsActivityItem != null )
                {
                    try
                    {
                        IWorkingResource workingResource = vfsActivityItem.getDvWorkingResource();
                        if( workingResource != null )
                        {
                            // A file checked out for delete is skipped and logged as SKIPPED. It
                            // does not make the result false.
                            if( workingResource.markedForDeletion() )
                            {
                                VfsActionRecorder.log
                                    ( VfsActionType.UPLOAD,
                                      VfsActionStatus.SKIPPED,
                                      vfsActivityItem,
                                      "File is checked-out for delete" );
                                continue;
                            }
                        }
                    }
                    catch( VcmFailure dvVcmFailure )
                    {
                        // If the deletion mark cannot be read, the file is skipped without an
                        // upload, logged as FAILED and makes the result false.
                        VfsException e = new VfsException
                            ( "Could not find out if folder item was checked out for delete",
                              dvVcmFailure );
                        VfsActionRecorder.log( VfsActionType.UPLOAD, VfsActionStatus.FAILED,
                                               vfsActivityItem, e.getMessage() );
                        allFilesWereHandledCorrectly = false;
                        continue;
                    }
                    // A failed file only clears the flag, and the loop goes on with the remaining
                    // elements.
                    if (!vfsActivityItem.pureUnconditionalFileUpload())
                    {
                        allFilesWereHandledCorrectly = false;
                    }
                }
            }
        }
        return allFilesWereHandledCorrectly;
    }

  /** 
   * {@inheritDoc}
   */
  public void download() throws VfsException
  {
    checkState();

    try
    {
      VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
      if (workspace != null)
      {      
        workspace.checkIsModifiable();
      }
    } 
    catch (VfsException ex)
    {
      VfsException e = new VfsException
        ("Downloading activity is not allowed because workspace folder is not modifiable", ex);
      VfsActionRecorder.log
        (VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
      throw e;
    }

    if( isPropagationList() )
    {
      throw new IllegalStateException
        ("Internal error: Found activity that actually is propagation list: "
          + getIdentifyingString() );
    }

    internaldownload(false);
  }
  

  /** Marks this activity as default activity by setting the default activity property.

      @exception VfsException DeltaV property operation failed
    */
  void markAsDefaultActivity() throws VfsException
  {
    try
    {
      // The shared static array is passed as is. No checkState is done here, unlike the public
      // accessors.
      m_dvActivity.setProperties( DEFAULT_ACTIVITY_PROPERTY_ARRAY );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Set default activity on repository failed: "
                                + dvVcmFailure.getMessage(), dvVcmFailure );
    }
  }


  void setInitialSetOfClientProperties( IVfsWorkspace workspace ) throws VfsException
  {
    // One slot for WORKSPACE, plus a second one for CLIENT_ID only when a client filter exists.
    // For example, a null filter gives an array of length 1.
    int propertyCount = 1;
    String clientFilter = getRepository().getContext().getClientFilter();
    if( clientFilter != null )
    {
      propertyCount ++;
    }
    IProperty[] properties = new IProperty[ propertyCount ];
    properties[ 0 ]
      = PropertyFactoryAccess.getFactory().createStringProperty
        ( VfsXcmClientProperty.getNamespacePrefix(),
          VfsXcmClientProperty.WORKSPACE.getPropertyName(),
          workspace.getObjectID() );
    if( clientFilter != null )
    {
      properties[ 1 ]
        = PropertyFactoryAccess.getFactory().createStringProperty
          ( VfsXcmClientProperty.getNamespacePrefix(),
            VfsXcmClientProperty.CLIENT_ID.getPropertyName(),
            clientFilter );
    }
    try
    {
      // Both properties are written in a single setProperties call.
      m_dvActivity.setProperties( properties );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Set client properties on activity failed: "
                                + dvVcmFailure.getMessage(), dvVcmFailure );
    }    
    
  }


  /** Removes the default activity property. 

      @see #markAsDefaultActivity() 

      @exception VfsException DeltaV property operation failed
    */
  void unmarkAsDefaultActivity() throws VfsException
  {
    try
    {
      m_dvActivity.removeProperties( DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY );
    }
    catch( VcmFailure dvVcmFailure )
    {
      throw new VfsException( "Reset default activity on repository failed",
                              dvVcmFailure );
    }    
  }
  

  /** {@inheritDoc} */
  public IVfsProperty getProperty( String name )
    throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature()
      .getProperty( getDeltaVActivity(), name );
  }

  /** {@inheritDoc} */
  public IVfsProperty[] getAllProperties() throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature()
      .getAllProperties( getDeltaVActivity() );
  }

  public Map getProperties( String[] names )
    throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature().getProperties
      ( getDeltaVActivity(), names );
  }

  /** {@inheritDoc} */
  public String getObjectID() throws VfsException 
  {
    checkState();
    return pureGetObjectId();
  }
  
  /** Internal implementation. */
  private String pureGetObjectId() throws VfsException 
  {
    try
    {
      return m_dvActivity.getXCMObjectId();
    }
    catch ( VcmFailure vcmFailure )
    {
      throw new VfsException( "Get object id of activity failed", vcmFailure );
    }
  }

  /** {@inheritDoc} */
  public String[] getPropertyNames() throws VfsException 
  {
    checkState();
    return getVfsManager().getPropertiesFeature().
      getPropertyNames( getDeltaVActivity() );
  }

	private void internaldownload(boolean checkedOutCheck) throws VfsException
	{
		// Only recorded folder items that are files are downloaded; versions and folders are
		// skipped.
		final Iterator iter = m_activityElements.values().iterator();
		while (iter.hasNext())
		{
			final IVfsActivityElement element = (IVfsActivityElement)iter.next();
			final IVfsActivityRecordedFolderItem folderItem = element.getAsActivityRecordedFolderItem();
			if (folderItem != null)
			{
				final IVfsFile vfsFile = folderItem.asFile();
				if (vfsFile != null)
				{
					((VfsFile)vfsFile).download(checkedOutCheck);
				}
			}
		}
	}

	public void forceDownload() throws VfsException
	{
		// The workspace modifiability check precedes the propagation-list check, so a read-only
		// workspace fails with VfsException before anything else.
		checkState();
		try
		{
			final VfsWorkspace ws = (VfsWorkspace)getWorkspace();
			if (ws != null)
			{
				ws.checkIsModifiable();
			}
		}
		catch (VfsException ex)
		{
			final VfsException ex1 =
				new VfsException(
					"Downloading activity is not allowed because workspace folder is not modifiable",
					ex);
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, ex1.getMessage());
			throw ex1;
		}

		if (isPropagationList())
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " + getIdentifyingString());
		}

		internaldownload(true);
	}


	public void uncheckout() throws VfsException
	{
		checkState();
		final VfsWorkspace ws = (VfsWorkspace)getWorkspace();
		try
		{
			if (ws != null)
			{
				ws.checkIsModifiable();
			}
		}
		catch (VfsException ex)
		{
			String text = "Uncheckout activity is not allowed because workspace is not modifiable";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, text);
			throw new VfsException(text + ": " + getDisplayName() + " in " + ws.getBrowsePath(), ex);
		}
		if (isPropagationList())
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " + getIdentifyingString());
		}

		// A closed or empty activity is not an error: it is logged as SKIPPED and the method
		// returns normally.
		if (!isOpen())
		{
			String text = "Activity is closed";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, text);
			LogUtil.infoLogException(
				LOCATION,
				new Exception(text + ": " + getDisplayName()),
				true);
			return;
		}

		if (isEmpty())
		{
			String text = "Activity is empty";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, text);
			LogUtil.infoLogException(
				LOCATION,
				new Exception(text + ": " + getDisplayName()),
				true);
			return;
		}
		boolean exceptionOccured = false;
		Iterator it = m_activityElements.values().iterator();
		HashMap checkedoutForEdit = new HashMap();
		// A TreeMap keeps the remaining folder items sorted by absolute remote path.
		TreeMap otherItems = new TreeMap();
		Map versions = new HashMap();
		while (it.hasNext())
		{
			VfsActivityElement ae = (VfsActivityElement)it.next();
			IVfsActivityRecordedFolderItem afi = ae.getAsActivityRecordedFolderItem();
			if (afi != null)
			{
				if (afi.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT
					&& afi.asFile() != null)
				{
					// Only files checked out for edit go here; folders in that state fall into the
					// other group.
					checkedoutForEdit.put(afi.getAbsoluteRemotePath(), ae);
				}
				else // all other recorded folder items
				{
					otherItems.put(afi.getAbsoluteRemotePath(), ae);
				}
			}
			else if (ae.getAsVersion() != null)
			{
				versions.put(ae.getKeyForActivityCache(), ae);
			}
		}

		try
		{
			boolean revertSupported =
				getRepository().isFunctionalitySupported(VfsRepositoryFunctionality.ACYIVITY_REVERT);
			if (revertSupported)
			{
				// Under macro lock, nothing is reverted now; a revert command is attached to the
				// current operation instead.
				if (m_macroLock)
				{
					((VFSOperationsManager)VFSOperationsManager.getInstance()).createRevertCommandForOperation(this, m_operation);
				}
				else
				{
					try
					{
						m_dvActivity.revert();
					}
					catch (VcmFailure vcmf)
					{
						LogUtil.logException(LOCATION, new VfsException("Revert of Activity Failed ", vcmf));
						throw new VfsException("Revert of Activity failed", vcmf);
					}
					// The local elements are updated only after the server-side revert succeeded;
					// a VcmFailure leaves them untouched.
					updateAllActivityElementsAfterRevert();
				}
			}
			else
			{
				// Without activity revert, the three groups are uncheckouted separately: edited
				// files first, then other folder items, then versions.
				pureUncheckOutForEditItems(checkedoutForEdit);
				pureUncheckOutBasedOnCheckoutRoot(otherItems);
				pureUncheckOutVersions(versions);
			}
		}
		catch (VfsException vfse)
		{
			// Cancellation is checked and reported before the failure is passed on, so a cancel
			// surfaces through the monitor even when the exception came from another cause.
			VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
			monitor.checkIfCanceledAndNotify();
			exceptionOccured = true;
			throw vfse;
		}
		finally
		{
			// fire the event to refresh the current activity;
			// under macro lock with items to uncheckout the activity is not refreshed here
			if (!getMacroLock()
				|| checkedoutForEdit.isEmpty() && otherItems.isEmpty())
			{
				refreshActivityWorkspaceStateAfterUncheckout();

				getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
			}
			// find all failed entries in ActionRecorder which involvedType IsVfsActivityRecordedFolderItem
			// and then let those AFI which exist in currentActivity to be FAILED, the others to be SUCCEEDED.

			if (exceptionOccured)
			{
				// After a failure, a FAILED action entry whose folder item is no longer in the
				// activity is rewritten as SUCCEEDED, because the item was uncheckouted before the
				// error occurred.
				IVfsActivityElement[] currentActivityElements = getElements();

				VfsActionRecorder recorder = VfsActionRecorder.getInstance();
				ArrayList list = recorder.getAllActionEntries();
				for (int i = 0; i < list.size(); i++)
				{
					IVfsActionRecorder.ActionEntry ae = (IVfsActionRecorder.ActionEntry)list.get(i);
					Object obj = ae.getInvolvedObject();
					if (obj instanceof IVfsActivityRecordedFolderItem)
					{
						if (ae.getStatus() == VfsActionStatus.FAILED)
						{
							boolean exist = false;
							for (int envLength = 0; envLength < currentActivityElements.length; envLength++)
							{
								IVfsActivityElement element = currentActivityElements[envLength];
								IVfsActivityRecordedFolderItem e =
									element.getAsActivityRecordedFolderItem();
								if (e != null && e
									.getAbsoluteRemotePath()
									.equalsIgnoreCase(((IVfsActivityRecordedFolderItem)obj).getAbsoluteRemotePath()))
								{
									exist = true;
									break;
								}
							}
							if (!exist)
							{
								IVfsActionRecorder.ActionEntry entry =
									new VfsActionEntry(
										ae.getType(),
										VfsActionStatus.SUCCEEDED,
										ae.getInvolvedObject(),
										ae.getDetails(),
										ae.getInvolvedType());
								// The entry is replaced at the same index, so the list size and
								// the loop position stay unchanged.
								list.remove(i);
								list.add(i, entry);
							}
						}
					}
				}
			}
		}
	}

	private void pureUncheckOutForEditItems(HashMap items) throws VfsException
	{
		if (items.isEmpty())
		{
			return;
		}
		VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
		Iterator it = items.values().iterator();
		while (it.hasNext())
		{
			IVfsActivityElement element = (IVfsActivityElement)it.next();
			VfsActivityRecordedFolderItem afi =
				(VfsActivityRecordedFolderItem)element.getAsActivityRecordedFolderItem();
			try
			{
				// Cancellation is tested before each item, so the loop stops at the next item
				// rather than in the middle of one.
				if (monitor.isCanceled())
				{
					VfsException ex = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
					VfsActionRecorder.log(
						VfsActionType.UNCHECKOUT,
						VfsActionStatus.FAILED,
						afi,
						monitor.getCancellationReason() == null
							? ex.getMessage()
							: ex.getMessage() + monitor.getCancellationReason());
					throw ex;
				}
				monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
				monitor.onSubTaskBegin(afi.getName());

				if (m_macroLock)
				{
					// Under macro lock, the item is locked to the operation only for the
					// uncheckout, and it stays in the activity map for the operation to handle.
					afi.setMacroLock(true, m_operation);
					afi.pureUncheckout(this);
					afi.setMacroLock(false, null);
				}
				else
				{
					afi.pureUncheckout(this);
					// do any work on this folder item that is necessary after successful uncheckout
					m_activityElements.remove(afi.getAbsoluteRemotePath());
					afi.refreshFolderItemStateAfterUncheckout(this);
					afi.refreshSyncDBEntryAfterUncheckout();
					if (afi.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT)
					{
						((VfsActivityElement)element).setInvalid(true);
					}
					monitor.onProgress(1);
				}
			}
			catch (VfsException ex)
			{
				// Ordinary failures are traced and the loop continues with the next item; only
				// cancellation stops it.
				if (ex.getCategory() != VfsExceptionCategory.OPERATION_CANCELED
					&& ex.getCategory() != VfsExceptionCategory.OPERATION_CANCELED_BY_VETO
					&& monitor.isCanceled() == false)
				{
					LogUtil.traceCaughtException(LOCATION, ex, Severity.INFO);
				}
				else
				{
					throw ex;
				}
			}
		}
	}
    
    /**
     * Undoes the checkouts in checkout-root order. The TreeMap's first value is the checkout root,
     * handled alone first. The second pass handles items still CHECKED_OUT_FOR_EDIT. The third
     * pass handles CREATE/DELETE items whose parent is no longer checked out. State is read again
     * on each item, so items already reset by an earlier uncheckout are skipped. A cancellation
     * aborts the whole run; any other VfsException is traced and the next item is tried.
     */
    private void pureUncheckOutBasedOnCheckoutRoot(TreeMap checkedOutItemsBasedOnCheckoutRoot)
    throws VfsException{
        if(checkedOutItemsBasedOnCheckoutRoot.isEmpty()){
            return;
        }
        
        // uncheckout all folder items and the activity state of their children.
        VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
        Iterator it = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
        // Never fails on an empty map, because the empty case returned above.
        IVfsActivityElement activityElementRoot = (IVfsActivityElement)it.next();
        VfsActivityRecordedFolderItem folderItemRoot = 
                        (VfsActivityRecordedFolderItem)activityElementRoot.getAsActivityRecordedFolderItem();
        try{//step 1: first deal with the root; only a cancellation is rethrown.
            // Cancellation is checked before each item. The monitor's reason, when present, is
            // appended to the logged message before the exception is thrown.
            if(monitor.isCanceled()){
                VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItemRoot, 
                         monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                throw e;                 
            }
            monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
            monitor.onSubTaskBegin(folderItemRoot.getName());
            
            // Under the macro lock, only the uncheckout itself runs, with m_operation set on the
            // item. Removing the activity element and refreshing state and the sync DB are left
            // out in that mode.
            if(m_macroLock){
                folderItemRoot.setMacroLock(true, m_operation);
                folderItemRoot.pureUncheckout(this);
                folderItemRoot.setMacroLock(false, null);
            }else{
                folderItemRoot.pureUncheckout(this);
            }
            if(!m_macroLock){
                m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
                folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
                folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                // An element whose item ended up NOT_CHECKED_OUT is flagged invalid rather than
                // relying on its removal alone.
                if(folderItemRoot.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT){
                    ((VfsActivityElement)activityElementRoot).setInvalid(true);//avoid check-in error.
                }                
            }            
        }catch(VfsException e){
            // Only cancellation (explicit, by veto, or flagged on the monitor) stops the run.
            // Other failures are traced so the remaining items are still processed.
            if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                    monitor.isCanceled() ){
                    throw e;                
            }      		
            LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);            
        }
      
        while(it.hasNext()){
            IVfsActivityElement activityElement = (IVfsActivityElement)it.next();
            VfsActivityRecordedFolderItem folderItem = 
                            (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            // Read now, not when the map was built: if an earlier uncheckout in this run already
            // reset this item, it no longer matches and is skipped.
            if(folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_EDIT){//depends on the sequence!
                continue;
            }
            // From here on folderItemRoot is the current item, so the calls below and the error
            // handling act on this item, not on the first root.
            folderItemRoot = folderItem;//keep the value for the error handling.
            try{
                if(monitor.isCanceled()){
                    VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem, 
                             monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                    throw e;                 
                }
                monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
                monitor.onSubTaskBegin(folderItem.getName());
                
                if(m_macroLock){
                    folderItemRoot.setMacroLock(true, m_operation);
                    folderItemRoot.pureUncheckout(this);
                    folderItemRoot.setMacroLock(false, null);
                    continue;
                }
                folderItemRoot.pureUncheckout(this);
                m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
                folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
                folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                if(folderItemRoot.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT){
                    ((VfsActivityElement)activityElement).setInvalid(true);//avoid check-in error.
                }
                monitor.onProgress(1);
            }catch(VfsException e){
                if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                        monitor.isCanceled() ){
                        throw e;                
                }      		
                LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
            }
            
        }//end for first while

        // With the macro lock the CREATE/DELETE pass is skipped entirely, so locally added files
        // and their state stay as they are.
        if(m_macroLock){
            return;
        }
        
        it = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
        while(it.hasNext()){
            IVfsActivityElement activityElement = (IVfsActivityElement)it.next();
            VfsActivityRecordedFolderItem folderItem = 
                            (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            if( folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE &&
                folderItem.getActivityState() != VfsFolderItemActivityState.CHECKED_OUT_FOR_DELETE){//depends on the sequence!
                continue;
            }
    		IVfsGenericFolder vfsFolder = null;
    		try{
    			// If the parent cannot be resolved, the item is traced and skipped; it stays in
    			// m_activityElements.
    			vfsFolder = folderItem.getRealParent();
    		}catch(VfsException e){
    		    LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
    		    continue;
    		}
            // An item whose real parent is still checked out in this activity is skipped here and
            // stays recorded.
            if((vfsFolder.asActivityRecordedFolderItem() != null) && 
                                    ((VfsActivityRecordedFolderItem)vfsFolder).isCheckedOut(this)){
                continue;
            }
            
            try{
                if(monitor.isCanceled()){
                    VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem, 
                             monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                    throw e;                 
                }
                // Runs before the state and sync DB refresh and before the element is dropped, so
                // the local files are handled while the item is still recorded.
                folderItem.refreshLocalFileSystemAfterUncheckout();// Will remove the corresponding locally added files/folders
                folderItem.refreshFolderItemStateAfterUncheckout(this);
                folderItem.refreshSyncDBEntryAfterUncheckout();
                m_activityElements.remove(folderItem.getAbsoluteRemotePath());
                if(folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT){
                    ((VfsActivityElement)activityElement).setInvalid(true);//avoid check-in error.
                }                
            }catch(VfsException e){
                if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                        monitor.isCanceled() ){
                        throw e;                
                }      		
                LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);               
            }
                      
        }
    }
    /**
     * Undoes the discard of each checked-out version. Other failures are logged against this
     * activity, not the version, and the loop goes on; cancellation is rethrown.
     */
    private void pureUncheckOutVersions(Map checkedOutVersions)
    throws VfsException{
        if(checkedOutVersions.isEmpty()){
            return;
        }
    	VfsInternalProgressMonitor monitor = getVfsManager().getCurrentProgressMonitor();
        Iterator activityElementsIterator = checkedOutVersions.values().iterator();
        while(activityElementsIterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
            IVfsVersion destinationVersion = activityElement.getAsVersion();
            try{
                if(monitor.isCanceled()){
                    VfsException e = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
                    VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, activityElement, 
                             monitor.getCancellationReason() == null ? e.getMessage() : 
                                    (e.getMessage() + monitor.getCancellationReason())  );
                    throw e;                 
                }
                monitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
                monitor.onSubTaskBegin(destinationVersion.getDisplayName());
                ((VfsVersion)destinationVersion).undoDiscard(this, false,false);
                monitor.onProgress(1);
            }catch(VfsException e){
                if( e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED ||
                    e.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
                        monitor.isCanceled() ){
                        throw e;                
                }      		
                VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
                LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);              
            }
        }
    }
    
    /**
     * The first value is taken as the root. Later items either have no working resource or lie
     * under the root's path prefix; they are refreshed only if the root's uncheckout succeeded.
     * Any other item becomes the new root.
     */
    private void pureUncheckOutBasedOnCheckoutRoot_old(TreeMap checkedOutItemsBasedOnCheckoutRoot){
        if(checkedOutItemsBasedOnCheckoutRoot.isEmpty()){
            return;
        }
        Iterator it = checkedOutItemsBasedOnCheckoutRoot.values().iterator();
        VfsActivityRecordedFolderItem folderItemRoot = null;
        boolean isRootRefreshed = false;
        folderItemRoot = (VfsActivityRecordedFolderItem)it.next();
        try{
            folderItemRoot.pureUncheckout(this);
            isRootRefreshed = true;
            m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
            folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
            folderItemRoot.refreshSyncDBEntryAfterUncheckout();
        }catch(VfsException e){
            LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
        }        
      
        while(it.hasNext()){
            VfsActivityRecordedFolderItem folderItem = null;
            folderItem = (VfsActivityRecordedFolderItem)it.next();
            if(folderItem.getDvWorkingResource(this) == null){
                if(!isRootRefreshed){
                    continue;
                }
                try{
                    folderItem.refreshLocalFileSystemAfterUncheckout();
                    folderItem.refreshFolderItemStateAfterUncheckout(this);
                    folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                    m_activityElements.remove(folderItem.getAbsoluteRemotePath());
                }catch(VfsException e){                     
                    LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
                }
                continue;
            }
            if(folderItem.getAbsoluteRemotePath().startsWith(folderItemRoot.getAbsoluteRemotePath())){
                if(!(isRootRefreshed)){
                    continue;
                }
                try{
                    folderItem.refreshLocalFileSystemAfterUncheckout();
                    folderItem.refreshFolderItemStateAfterUncheckout(this);
                    folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                    m_activityElements.remove(folderItem.getAbsoluteRemotePath());
                }catch(VfsException e){                   
                    LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);                
                }
            }else{
                folderItemRoot = folderItem;
                isRootRefreshed = false;
                try{
                    folderItemRoot.pureUncheckout(this);
                    isRootRefreshed = true;
                    m_activityElements.remove(folderItemRoot.getAbsoluteRemotePath());
                    folderItemRoot.refreshFolderItemStateAfterUncheckout(this);
                    folderItemRoot.refreshSyncDBEntryAfterUncheckout();
                }catch(VfsException e){
                    LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
                }
            }
        }
    }

    /**
     * Removes every working resource of this activity. If all removals succeed, every element is
     * refreshed and the map cleared. Otherwise only the successfully removed items and the keys
     * that follow them with their path as prefix are dropped. Failed items stay recorded.
     */
    public void uncheckout_oldRealization() throws VfsException {
        checkState();
        Iterator activityElementsIterator = m_activityElements.values().iterator();
        ArrayList uncheckedoutFolderItems = new ArrayList(m_activityElements.size());
        boolean atLeastOneFailure = false;
        VfsException uncheckoutFailure = null;
        while (activityElementsIterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)activityElementsIterator.next();
            VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
            if (folderItem == null)
                continue;
            IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource(this);
            if (dvWorkingResource == null) {
                // folder or document hasn't been checked out for this activity
                continue;
            }
            try {
                dvWorkingResource.remove();
            } catch (VcmFailure vcmFailure) {
                atLeastOneFailure = true;
                VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, folderItem,
                    folderItem.asFolder() != null? "Failed including new added files and folders below" : null);
                if (folderItem.asFile() != null) {
                    uncheckoutFailure = new VfsException("Uncheckout file failed: " + folderItem.getLocalFile().getAbsolutePath(), vcmFailure);
                } else {
                    uncheckoutFailure = new VfsException("Uncheckout folder and the new added folders and files under this folder failed: " +
                        folderItem.getLocalFile().getAbsolutePath(), vcmFailure);
                } 
                continue;
            }
            VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SUCCEEDED, folderItem, null);
            uncheckedoutFolderItems.add(folderItem);
        }
        if (!atLeastOneFailure) {
            activityElementsIterator = m_activityElements.values().iterator();
            while (activityElementsIterator.hasNext()) {
                VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElementsIterator.next();
                folderItem.refreshLocalFileSystemAfterUncheckout();
                folderItem.refreshFolderItemStateAfterUncheckout(this);
                folderItem.refreshSyncDBEntryAfterUncheckout();
            }
            m_activityElements.clear();
        } else {
            ArrayList keyList = new ArrayList(m_activityElements.keySet());
            // binarySearch below needs this sorted order. Sorting also puts descendants right
            // after their ancestor's path.
            Collections.sort(keyList);
            for (int i = 0; i < uncheckedoutFolderItems.size(); i++) {
                VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)uncheckedoutFolderItems.get(i);
                String absoluteRemotePath = folderItem.getAbsoluteRemotePath();
                int pos = Collections.binarySearch(keyList, absoluteRemotePath);
                // A successfully removed item must still have its key here; a miss means the
                // activity bookkeeping is out of step.
                if (pos < 0) {
                    throw new VfsException("Internal error: inconsistent internal activity state");
                }
                folderItem.refreshLocalFileSystemAfterUncheckout();
                m_activityElements.remove(absoluteRemotePath);
                folderItem.refreshFolderItemStateAfterUncheckout(this);
                folderItem.refreshSyncDBEntryAfterUncheckout();
                // delete all successive descendants as well
                String childPrefix = absoluteRemotePath.endsWith("/") ? absoluteRemotePath : absoluteRemotePath + "/";
                for (int j = pos + 1; j < keyList.size(); j++) {
                    String key = (String)keyList.get(j);
                    if (! key.startsWith(absoluteRemotePath))
                        break;
                    if (! key.startsWith(childPrefix))
                        continue;
                    folderItem = (VfsActivityRecordedFolderItem) m_activityElements.remove(key);
                    folderItem.refreshLocalFileSystemAfterUncheckout();
                    folderItem.refreshFolderItemStateAfterUncheckout(this);
                }
            }
        }
        refreshActivityWorkspaceStateAfterUncheckout();
        getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
        if (uncheckoutFailure != null) {
            throw uncheckoutFailure;
        }
    }



    void refreshActivityStateAfterUncheckout(VfsActivityRecordedFolderItem folderItem) throws VfsException {
        m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        refreshActivityWorkspaceStateAfterUncheckout();
    }

    /**
     * All items are removed before the workspace state is refreshed once, so the activity is
     * detached at most once for the whole batch.
     */
    void refreshActivityStateAfterUncheckouts(List folderItems) throws VfsException {
        for (int i = 0; i < folderItems.size(); i++) {
            VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)folderItems.get(i);
            m_activityElements.remove(folderItem.getAbsoluteRemotePath());
        }
        refreshActivityWorkspaceStateAfterUncheckout();
    }

    /**
     * Does nothing while elements remain. Once the map is empty, the DeltaV activity is refreshed,
     * unless isEmpty() reports it has no items. Then the activity is dropped from its workspace's
     * open-activity cache and the association removed. Both refresh failures are rethrown as
     * VfsException.
     */
    void refreshActivityWorkspaceStateAfterUncheckout() throws VfsException {
        if (m_activityElements.isEmpty()) {
            try {
                if (! isEmpty()) {
                    m_dvActivity.refresh();
                }
            } catch (VfsException e1) {
                throw new VfsException("Get number of activity items failed", e1);
            } catch (VcmFailure vcmFailure) {
                throw new VfsException("Refresh DeltaV activity failed", vcmFailure);
            }
            // remove the workspace association once the activity has no
            // pending items left.
            VfsWorkspace workspace = m_workspaceSet[0];
            if (workspace != null) {
                workspace.removeActivityFromOpenActivityCache(this);
                removeWorkspace(workspace);
           }
        }
    }

    /**
     * Only an open, real activity can be asked. A propagation list is an internal error
     * (IllegalStateException); a closed activity gets a VfsException. Every recorded folder item
     * in SYNCED_TO_FORMER state counts as one collision.
     */
    public IVfsCheckinCollision[] getCheckinCollisions() throws VfsException {
        checkState();
        if (isPropagationList()) {
            throw new IllegalStateException("Internal error: Found activity that actually is propagation list: "
                    + getIdentifyingString());
        }
        if (! isOpen()) {
            throw new VfsException("Closed activity cannot have checkin collisions: " + getIdentifyingString());
        }
        ArrayList collisions = new ArrayList();
        Iterator iterator = m_activityElements.values().iterator();
        while (iterator.hasNext()) {
            IVfsActivityElement activityElement = (IVfsActivityElement)iterator.next();
            IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
            if (folderItem != null
                    && folderItem.getLocationState() == VfsFolderItemLocationState.SYNCED_TO_FORMER) {
                collisions.add(new VfsCheckinCollision(getVfsManager(), folderItem));
            }
        }
        // With no collisions the shared empty array is returned; otherwise toArray allocates a new
        // array of the right type.
        return (IVfsCheckinCollision[])collisions.toArray(EMPTY_CHECKIN_COLLISIONS);
    }

    public IVersionedFileSystemManager getVersionedFileSystemManager() {
        return getVfsManager();
    }

    /**
     * Every access goes through here, so a released or missing manager fails fast. The message
     * reports hashCode 0 when no manager was ever set.
     */
    VersionedFileSystemManager getVfsManager() {
        
        if ( m_vfsManager == null || m_vfsManager.isReleased() ){
            
            throw new IllegalStateException(
                                    "Versioned file system manager was released(old manager's hashCode = " 
                                    + ((m_vfsManager != null ) ? m_vfsManager.hashCode() : 0) + ")");
        }
        return m_vfsManager;
    }

    public void syncContent(IVfsWorkspace workspace) throws VfsException {
        checkState();
        getVfsManager().getSyncRemoveFeature().syncActivityContent(this, workspace);
    }

  /**
   * Builds a GMT timestamp as year_month_day_hour_minute_second_GMT, with every field after the
   * year padded to two digits.
   */
  static String getCurrentTimeInActivityFormat() {
    final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    gmtCalendar.setTime(new Date(System.currentTimeMillis()));
    String year = String.valueOf(gmtCalendar.get(Calendar.YEAR));
    // Calendar.MONTH counts from 0, so March comes back as 2 and is written as "03".
    String month = String.valueOf(gmtCalendar.get(Calendar.MONTH) + 1);
    // Values below 10 get a leading zero, so 7 becomes "07". The year is not padded.
    if (month.length() == 1) {
      month = "0" + month;
    }
    else if (month.length() == 0) {
      // this should never happen
      month = "00";
    }

    String date = String.valueOf(gmtCalendar.get(Calendar.DAY_OF_MONTH));
    if (date.length() == 1) {
      date = "0" + date;
    }
    else if (date.length() == 0) {
      // this should never happen
      date = "00";
    }

    String hour = String.valueOf(gmtCalendar.get(Calendar.HOUR_OF_DAY));
    if (hour.length() == 1) {
      hour = "0" + hour;
    }
    else if (hour.length() == 0) {
      // this should never happen
      hour = "00";
    }

    String min = String.valueOf(gmtCalendar.get(Calendar.MINUTE));
    if (min.length() == 1) {
      min = "0" + min;
    }
    else if (min.length() == 0) {
      // this should never happen
      min = "00";
    }

    String sec = String.valueOf(gmtCalendar.get(Calendar.SECOND));
    if (sec.length() == 1) {
      sec = "0" + sec;
    }
    else if (sec.length() == 0) {
      // this should never happen
      sec = "00";
    }

    final StringBuffer buffer = new StringBuffer();
    buffer.append(year);
    buffer.append("_");
    buffer.append(month);
    buffer.append("_");
    buffer.append(date);
    buffer.append("_");
    buffer.append(hour);
    buffer.append("_");
    buffer.append(min);
    buffer.append("_");
    buffer.append(sec);
    buffer.append("_");
    buffer.append("GMT");
    return buffer.toString();
  }

  /**
   * Changes the VLIB activity setting for the given folder item.
   *
   * @param fi the folder item which activity setting has to be changed
   * @param targetActivity the activity to which the activity setting has to be changed
   */
  void pureMoveElement(final VfsActivityRecordedFolderItem fi, final VfsActivity targetActivity) throws VfsException {
    // A resource created in this activity is addressed through its new resource, while any other
    // checked out item is addressed through its working resource.
    IResource resource = null;
    if (fi.getActivityState() == VfsFolderItemActivityState.CHECKED_OUT_FOR_CREATE) {
      resource = fi.getDvNewResource(this);
    }
    else {
      resource = fi.getDvWorkingResource(this);
    }

    // Only the remote activity set property is changed here, as one DAV href child holding the
    // target's absolute remote path. The cached element lists stay stale until refreshAfterMove
    // runs.
    IMutableProperty[] properties = new IMutableProperty[1];
    properties[0] = PropertyFactoryAccess.getFactory().createProperty(VfsXcmProperty.getNamespacePrefix(), VfsXcmProperty.ACTIVITY_SET.getPropertyName());
    IMutableElement targetActivityElement = PropertyFactoryAccess.getFactory().createDavElement("href");
    targetActivityElement.setValue(targetActivity.getAbsoluteRemotePath());
    properties[0].addNextChild(targetActivityElement);

    try {
      resource.setProperties(properties);
    }
    catch (final VcmFailure e) {
      // The failure is recorded in the action log before it is rethrown to the caller.
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Move folder item to other activity failed on repository: " + e.getMessage());
      throw new VfsException("Move folder item to other activity failed on repository: " + e.toString());
    }
  }

  /**
   * This method refreshes the lists of activity elements of this activity and of the target
   * activity and the state of the folder items which belong to these activity elements.
   * Afterwards it checks that every element which was in one of the activities before is
   * still in one of them, and that the target activity got no additional elements.
   *
   * @param targetActivity the activity to which the move is done
   * @throws VfsException by internal errors
   */
  void refreshAfterMove(final VfsActivity targetActivity) throws VfsException {
    // The copies are taken before any refresh, so the checks below compare the refreshed lists
    // against the state before the move.
    HashMap oldActivityElementHashFrom = new HashMap(m_activityElements);
    HashMap oldActivityElementHashTo = new HashMap(targetActivity.m_activityElements);
    VfsException savedVfsException = null;
    
    // A failed source refresh is only saved so that the target activity is still refreshed. A
    // failed target refresh is thrown at once and replaces the saved source failure.
    try { 
      refreshOpenActivityAndActivityElements();
    }
    catch (final VfsException vfsException) {
      LogUtil.traceCaughtException(LOCATION, vfsException, Severity.INFO);
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Refresh state of folder items and source activity failed");
      savedVfsException = vfsException;
    }
    try {
      targetActivity.refreshOpenActivityAndActivityElements();
    }
    catch (final VfsException vfsException) {
      VfsActionRecorder.log(VfsActionType.MOVE, VfsActionStatus.FAILED, this, "Refresh state of folder items and source activity failed");
      throw vfsException;
    }
    // The source failure surfaces only after the target refresh has succeeded, so both caches are
    // as current as possible when it is thrown.
    if (savedVfsException != null) {
      throw savedVfsException;
    }
    // Now check that all elements which were in the old activity element hashes are
    // still in one of the refreshed activity element lists
    for (final Iterator iter = oldActivityElementHashFrom.values().iterator(); iter.hasNext();) {
      VfsActivityElement element = (VfsActivityElement)iter.next();
      final String elementKey = element.getKeyForActivityCache();
      if ((m_activityElements.get(elementKey) == null) &&
          (targetActivity.m_activityElements.get(elementKey) == null )) {
        throw new VfsException("Internal error: activity element from source activity lost during move: " + elementKey);
      }
    }
    // Rule two: every element that was already in the target must still be in the target.
    for (final Iterator iter = oldActivityElementHashTo.values().iterator(); iter.hasNext();) {
      VfsActivityElement element = (VfsActivityElement)iter.next();
      final String elementKey = element.getKeyForActivityCache();
      if (targetActivity.m_activityElements.get(elementKey) == null) {
        throw new VfsException("Internal error: activity element from source activity lost during move: " + elementKey);
      }
    }
    // Rule three: the target may only hold elements that were in one of the two activities before,
    // so nothing else may appear during the move.
    for (final Iterator iter = targetActivity.m_activityElements.values().iterator(); iter.hasNext();) {
      VfsActivityElement element = (VfsActivityElement)iter.next();
      final String elementKey = element.getKeyForActivityCache();
      if ((oldActivityElementHashTo.get(elementKey) == null) &&
          (oldActivityElementHashFrom.get(elementKey) == null)) {
        throw new VfsException("Internal error: additional activity element in destination activity after move: " + elementKey);
      }      
    }
  }

  /**
   * This method gets an activity for the given repository and the given absolute path
   * of the activity on the repository.
   *
   * @param repository the repository to which the activity belongs
   * @param absoluteRemotePath the absolute remote path of the activity
   * @return  the activity, null if the activity does not exist or is invisible
   * @throws VfsException
   */
  static VfsActivity getVfsActivityFromRepository(VfsRepository repository, String absoluteRemotePath, boolean returnPropagationOnlyList) throws VfsException {
    VfsActivity activity = null;

    // true makes createDvActivity refresh the activity at once, so the state checks below read
    // current data.
    IActivity dvActivity = createDvActivity(repository, absoluteRemotePath, true);

    if (dvActivity == null) {
      return null;
    }
    // Invisible activities are treated the same as missing ones and give null.
    if (! isDvActivityVisible(repository, dvActivity, VfsWorkspace.NULL_WORKSPACE)) {
      return null;
    }

    activity = new VfsActivity(repository, dvActivity);

    // Elements are read only for open activities that are assigned to a workspace. Closed and
    // empty ones keep an empty element map.
    if ((! isDvActivityClosed(dvActivity)) && 
        (! isDvActivityEmpty(dvActivity))) {
      activity.getElementsFromOpenActivity();  
    }

    // assign the closed activity to the invisible workspace if the workspace to
    // which the activity was integrated is invisible
    // Assign open activity to workspace if the workspace is visible
    if (isDvActivityEmpty(dvActivity)) {
      repository.addEmptyActivity(activity);
    }
    else {
      IWorkspace dvWorkspace = null;
      VfsWorkspace workspace = null;
      try {
        dvWorkspace = dvActivity.getWorkspace();
        // The workspace is not null here because the activity was just found not to be empty.
        workspace = (VfsWorkspace)repository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
      }
      catch(final VcmFailure e1) {
        throw new VfsException("Getting workspace of activity failed: " + activity.getIdentifyingString(), e1);
      }
      if (workspace == null) {
        // A closed activity may belong to a workspace missing from the cache and is then kept with
        // an invisible workspace. An open one in that situation is an internal error.
        if (isDvActivityClosed(dvActivity)) {
          activity.setInvisibleWorkspace(dvWorkspace);
        }
        else {
          throw new VfsException("Internal error: found open activity belonging to invisible workspace");
        }
      }
      else {
        if (activity.isOpen()) {
          workspace.addActivityToOpenActivityCache(activity);
        }
        else {
          activity.setWorkspaceForClosedActivity(workspace);
        }
      }
    }
    return activity;
  }

  /**
   * This method creates a DeltaV activity for the given absolute remote path on the repository.
   *
   * @param repository the repository and connection on which the activity should be
   * @param absoluteRemotePath the absolute remote path of the activity on the repository
   * @return the new activity, null if there is no activity at the path on the repository
   * @throws VfsException - another problem (not the fact that there is no IResource for the path) occurs while creating the activity
   */
  private static IActivity createDvActivity(VfsRepository repository, String absoluteRemotePath, boolean initialize) throws VfsException {
    IResourceFactory proxyFactory = ResourceFactoryManager.getInstance().getProxyFactory();

    try {
      IActivity activity = proxyFactory.createActivity(repository.getConnectionTemplateId(), absoluteRemotePath, PathEncodingFlag.DECODED);
      IPropertyCacheControl pcc = activity.getPropertyCacheControl();
      // These client properties are registered before the refresh so that the refresh can load
      // them into the property cache along with the rest.
      pcc.addPropertyToCache(VfsXcmClientProperty.WORKSPACE.getCompletePropertyName());
      pcc.addPropertyToCache(VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      pcc.addPropertyToCache(VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName());
      if (initialize) {
        activity.refresh();
      }
      return activity;
    }
    catch (final VcmFailure e) {
      // A 404 status means no activity exists at the path and gives null. Every other failure
      // becomes a VfsException.
      if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
        return null;
      }
      else {
        throw new VfsException("Getting activity from repository failed (" + e.getMessage() + "): " + absoluteRemotePath, e);
      }
    }
  }

  /**
   * This method checks if the given dvActivity is closed (integration completed) on the repository.
   *
   * @param dvActivity the activity to check
   * @return true if closed
   * @throws VfsException
   */
  private static boolean isDvActivityClosed(IActivity dvActivity) throws VfsException {
    try {
      if (dvActivity.isClosed()) {
        return true;
      }
    }
    catch(VcmFailure e) {
      // A repository failure is reported as an error, never as "open".
      throw new VfsException("Getting activity state from repository failed: " + getIdentifyingString(dvActivity), e);
    }
    return false;
  }

  /**
   * This method checks if the given activity is a foreign activity (another user is/was
   * author) for this repository.
   *
   * @param dvActivity the activity to check
   * @return true if the author is not the user of this repository
   */
  private static boolean isForeignDvActivity(VfsRepository repository, IActivity dvActivity) throws VfsException{
    try {
      // Authorship is an exact, case sensitive match with the repository's user name.
      if (dvActivity.getAuthor().equals(repository.getUserNameFromUserStore())) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (VcmFailure e) {
      throw new VfsException("Getting author of activity failed: " + getIdentifyingString(dvActivity), e);
    }
  }

  /**
   * This method checks if the given activity is an empty activity (not assigned to a workspace) for
   * this repository.
   *
   * @param dvActivity the activity to check
   */
  private static boolean isDvActivityEmpty(IActivity dvActivity) throws VfsException{
    try {
      // An activity without a workspace counts as empty.
      if (dvActivity.getWorkspace() == null) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (VcmFailure e) {
      throw new VfsException("Getting workspace of activity failed: " + getIdentifyingString(dvActivity), e);
    }
  }

  /**
   * This method checks if the given activity is visible. A closed activity is visible if it is
   * assigned to a workspace. An open activity is visible if its workspace is visible for the
   * current context, its author is the user of the repository and, if a client filter is set,
   * its client ID matches the filter.
   *
   * @param repository the repository to which the activity belongs
   * @param dvActivity the activity to check
   * @param currentWorkspace the workspace belonging to the dvActivity, or null if it has to be
   *        determined from the activity
   * @return true if the activity is visible
   */
  static boolean isDvActivityVisible(VfsRepository repository, IActivity dvActivity, VfsWorkspace currentWorkspace) throws VfsException {
    try {
      // A closed activity is visible exactly when it has a workspace, and author and client filter
      // are not checked for it.
      if (dvActivity.isClosed()) {
        if (isDvActivityEmpty(dvActivity)) {
          Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Closed activity is not visible because it is empty: " + getIdentifyingString(dvActivity));
          return false; // not visible
        }
        else {
          // assume that an activity on a visible workspace is always visible
          // moreover this activity is closed
          return true; 
        }
      }
      
      // The workspace is looked up only when the caller passes null. checkIsVisible signals an
      // invisible workspace by throwing.
      if (currentWorkspace == null) {
        IWorkspace dvWorkspace = dvActivity.getWorkspace();
        if (dvWorkspace != null) {
          try {
            VfsFolderItem.checkIsVisible(repository.getContext(),
                                         new VfsRemoteLocator(dvWorkspace.getConnectionTemplID(), dvWorkspace.getDecodedPath(), dvWorkspace.getCanonicalPath()),
                                         dvWorkspace.getName());
          }
          catch (VfsException e) {
            LogUtil.traceCaughtException(LOCATION, e, Severity.INFO);
            Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Open activity is not visible due to not visible workspace ( " + dvWorkspace.getDecodedPath() +
                                                              " ) : " + getIdentifyingString(dvActivity));
            return false; // not visible
            }
          }
        else { // the activity has no workspace because it is empty
          // An open activity without a workspace falls back to its client workspace property and
          // is hidden if that yields none.
          currentWorkspace = (VfsWorkspace)getXcmClientWorkspaceForDvActivity(repository, dvActivity);
          if (currentWorkspace == null) {
            Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Empty open activity is not visible due to not visible workspace: " +
                                                              getIdentifyingString(dvActivity));                  
            return false;
          }
        }
      }
      
      // Open activities by another author are never visible.
      if (isForeignDvActivity(repository, dvActivity)) {
        Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Open activity is not visible due to foreign author ( " + dvActivity.getAuthor() +
                                                    " ) : " + getIdentifyingString(dvActivity));
        return false;
      }
    
      // The client ID is checked only when the context has a client filter.
      String clientID = repository.getContext().getClientFilter();
      if (clientID != null) {
        IProperty clientIdElement = dvActivity.getProperty(VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
        boolean isActivityEmpty = isDvActivityEmpty(dvActivity);
        String clientIdString = clientIdElement != null ? clientIdElement.getValue() : NULL_REFERENCE;
        // An empty open activity whose client ID property exists but has no value is visible
        // whatever the client filter is.
        if ((isActivityEmpty) &&
            (clientIdElement != null) && (clientIdString == NULL_REFERENCE)) {
          return true;
        }
        // Otherwise the client ID property must exist, have a value and equal the filter exactly,
        // or the activity is hidden.
        if (clientIdElement == null ||
            clientIdString == NULL_REFERENCE ||
            ! clientIdString.equals(clientID)) {
          Logbook.getInfoChapter(Logbook.LOG_ONLY).println("Open activity is not visible" + " due to foreign client ID ( " +
                                                              ((clientIdString == null) ? "no client ID" : clientIdString) + " ) : " + getIdentifyingString(dvActivity));
          return false;
        }
      }
    }
    catch (final VcmFailure e1) {
      throw new VfsException("Accessing DeltaV activity failed: " + getIdentifyingString(dvActivity), e1);
    }

    return true;    
  }
  
  /**
   * Checks that the xcmClientWorkspace is or was set for the activity and
   * is or was the xcmClientWorkspace which was passed. 
   * 
   * @param checkoutWorkspace the workspace which should be the one set for the activity
   */
  void checkWorkspace(final IVfsWorkspace checkoutWorkspace) throws VfsException { 
    // Workspaces are compared by reference, so the caller must pass the same instance that the
    // activity holds.
    IVfsWorkspace xcmClientWorkspace = getXcmClientWorkspace();
    // An activity without elements may adopt the checkout workspace as its client workspace if
    // none is set yet. If one is set, it must be the same instance.
    if (m_activityElements.isEmpty()) {
      if (xcmClientWorkspace != null) {
        if (xcmClientWorkspace != checkoutWorkspace) {
          throw new VfsException("Activity belongs to another xcmClientWorkspace: " + xcmClientWorkspace.getBrowsePath());
        }
      }
      else {
        setXcmClientWorkspace(checkoutWorkspace);
      }      
    }
    else {
      if (checkoutWorkspace != getWorkspace()) {
        throw new VfsException("Activity belongs to another xcmClientWorkspace: " + getWorkspace().getAbsoluteRemotePath());
      }
      else {
        if ((xcmClientWorkspace == null) ||
            (xcmClientWorkspace != checkoutWorkspace)) {
          setXcmClientWorkspace(checkoutWorkspace);
        }
      }
    }
  }

  /**
   * Integrates the activity into targetWorkspace.
   *
   * @param targetWorkspace the workspace to that the activity should be integrated.
   * @param mode the integration mode, FORCE_INTEGRATE_VERSION or KEEP_WORKSPACE_VERSION
   * @return a list of integration collisions.
   * @throws VfsException
   */
  public IVfsIntegrateCollision[] integrate(final IVfsWorkspace targetWorkspace, VfsIntegrationMode mode) throws VfsException
  {
    checkState();
    // checkParameterState runs before anything is read from targetWorkspace.
    checkParameterState(targetWorkspace);
    try {
      if (targetWorkspace != null) {
        (((VfsWorkspace)targetWorkspace)).checkIsModifiable();
      }
    }
    catch(VfsException vfsE) {
      String errorMessage = "Integrating activity is not allowed because workspace folder is not modifiable";
      VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, errorMessage);
      throw new VfsException(errorMessage, vfsE);
    }

    // check if open
    if (isOpen()) {
      // Only closed activities can be integrated, and this check comes after the modifiability
      // check.
      throw new VfsException("Open activity cannot be integrated: " + getIdentifyingString());
    }

    try {
      // Any mode other than FORCE_INTEGRATE_VERSION, including null, means the workspace version
      // is kept.
      EIntegrateOption integOption = (mode == VfsIntegrationMode.FORCE_INTEGRATE_VERSION) ? EIntegrateOption.FORCE_INTEGRATE_VERSION : EIntegrateOption.KEEP_WORKSPACE_VERSION;
      final IIntegrateCollision[] dvIntegrateCollisions = m_dvActivity.integrate(((VfsWorkspace)targetWorkspace).m_dvVcr.getAsCollection().getAsWorkspace(), integOption);

      // A null result is turned into an empty array, so callers always get an array.
      if (dvIntegrateCollisions == null) {
        return new IVfsIntegrateCollision[0];
      }
      final IVfsIntegrateCollision[] integrateCollisions = new IVfsIntegrateCollision[dvIntegrateCollisions.length];
      for (int ii = 0; ii < dvIntegrateCollisions.length; ii++) {
        final IIntegrateCollision dvIntegrateCollision = dvIntegrateCollisions[ii];
        integrateCollisions[ii] = new VfsIntegrateCollision(getVfsManager(), dvIntegrateCollision, targetWorkspace);
      }

      return integrateCollisions;
    }
    catch (final VcmFailure e2) {
      throw new VfsException(e2.getMessage(), e2);
    }
  }

  /**
   * Refreshes the integration information for this activity.
   *
   * @throws VfsException
   */
  public void refreshIntegrations() throws VfsException
  {
    checkState();
    refreshIntegrationSet();
  }

  /**
   * @see IVfsActivity#getIntegrationSequenceNumber(IVfsWorkspace)
   */
  public int getIntegrationSequenceNumber(final IVfsWorkspace workspace) throws VfsException
  {
    checkState();
    IIntegration dvIntegration = null;
    // The cached integration set is searched first by workspace identity. If it has no entry, the
    // workspace is checked against the integration workspaces and its integration is fetched.
    for (final Iterator iter = getIntegrationSet().keySet().iterator(); iter.hasNext();) {
      VfsWorkspace integrationWorkspace = (VfsWorkspace)iter.next();
      if (integrationWorkspace == workspace) {
        dvIntegration = (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }
    if (dvIntegration == null) {
      IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
      for (int ii = 0; ii < integrationWorkspaces.length; ++ii) {
        IVfsWorkspace integrationWorkspace = integrationWorkspaces[ii];
        if (integrationWorkspace == workspace) {
          dvIntegration = getDvIntegration(workspace);
          break;
        }
      }
    }
    if (dvIntegration != null) {
      try {
        return dvIntegration.getIsn();
      }
      catch (final VcmFailure e) {
        final String message = "Getting ISN for activity ( " + this + " ) " + "in workspace ( " + workspace + " ) failed" + " ( "
            + e.getMessage() + " )";
        throw new VfsException(message, e);
      }
    }
    // -1 means the activity has no integration into the given workspace.
    return -1;
  }

  /**
   * @see IVfsActivity#getIntegrationDate(IVfsWorkspace)
   */
  public Date getIntegrationDate(final IVfsWorkspace workspace) throws VfsException
  {
    checkState();
    IIntegration dvIntegration = null;
    // The lookup works the same way as in getIntegrationSequenceNumber.
    for (final Iterator iter = getIntegrationSet().keySet().iterator(); iter.hasNext();) {
      VfsWorkspace integrationWorkspace = (VfsWorkspace)iter.next();
      if (integrationWorkspace == workspace) {
        dvIntegration = (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }
    if (dvIntegration == null) {
      IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
      for (int ii = 0; ii < integrationWorkspaces.length; ++ii) {
        IVfsWorkspace integrationWorkspace = integrationWorkspaces[ii];
        if (integrationWorkspace == workspace) {
          dvIntegration = getDvIntegration(workspace);
          break;
        }
      }
    }
    if (dvIntegration != null) {
      try {
        final IProperty creationDate = dvIntegration.getProperty(DAV.CREATIONDATE.qualifiedName);
        // The integration date is the integration's DAV creation date, parsed as an HTTP date.
        return Converter.parseHTTPDate(creationDate.getValue());
      }
      catch (final VcmFailure e) {
        final String message = "Getting intergation date for activity ( " + this + " ) " + "in workspace ( " + workspace + " ) failed" + " ( "
            + e.getMessage() + " )";
        throw new VfsException(message, e);
      }
    }
    // null means the activity has no integration into the given workspace.
    return null;
  }

	/**
	 * @see #getIntegrationSet
	 */
	private Map getIntegrationSet() {
		return m_integrationSet;
	}

	/**
	 * Updates the local {@link #getIntegrationSet() integration set} cache by trying to
	 * map all integration objects to VFS workspace objects in the local cache.
	 * The integration object is only stored in the cache if the mapped VFS workspace 
	 * already is instantiated and stored in the cache.
	 * @param dvIntegrations -
	 *            the integration objects
	 */
	private void updateIntegrationSet(IIntegration[] dvIntegrations) {
		VfsRepository repository = getRepository();
		// The map is replaced, not cleared, so a map returned earlier by getIntegrationSet stays
		// an unchanged snapshot of the previous state.
		m_integrationSet = new HashMap();
		for (int i = 0; i < dvIntegrations.length; ++i) {
			IIntegration dvIntegration = dvIntegrations[i];
			// get VCM workspace object
			IWorkspace dvIntegrationWorkspace = null;
			// A failing integration is skipped, and the remaining ones are still mapped.
			try {
				dvIntegrationWorkspace = dvIntegration.getWorkspace();
			} catch (VcmFailure vcmFailure) {
				String msg = "Getting one of the integration workspaces of activity failed"
					+ " (" + " " + vcmFailure + " " + ")";
				VfsException vfsException = new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);	
				LogUtil.traceCaughtException(LOCATION, vfsException, Severity.INFO);
				// continue with the next integration
				continue;
			}
			// Only an already cached workspace is looked up by decoded path; none is created here.
			IVfsWorkspace workspace = repository.getWorkspaceByPathFromCache(dvIntegrationWorkspace.getDecodedPath());
			// Only add VFS workspaces that are already instantiated.
			// A VFS workspace is not instantiated here.
			if (workspace != null) {
				// Keys are the cached workspace instances, and isIntegratedIn compares them by
				// identity, so a workspace object not taken from the repository cache never
				// matches.
				m_integrationSet.put(workspace, dvIntegration);
			}
		}
	}

	/**
	 * Updates the local {@link #getIntegrationSet() integration set} and returns
	 * it.
	 */
	private Map refreshIntegrationSet() throws VfsException {
		// If the server call fails, the exception is thrown before the map is touched, so the
		// previous map stays in place.
		IIntegration[] dvIntegrations;
		try {
			dvIntegrations = m_dvActivity.getIntegrationSet();
		} catch (VcmFailure vcmFailure) {			
			String msg = "Getting integration workspaces of activity failed"
				+ " (" + " " + vcmFailure + " " + ")";
			throw new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);
		}
		updateIntegrationSet(dvIntegrations);
		return getIntegrationSet();
	}

	
	private IIntegration getDvIntegration(IVfsWorkspace workspace) throws VfsException {
		try {
			// This always asks the server and neither reads nor updates the cached integration
			// map.
			IIntegration[] dvIntegrations = m_dvActivity.getIntegrationSet();

			// get url of 'workspace without trailing separator'
			String givenWorkspaceUrl = PathUtilities.preventTrailingSeparator(workspace.getUrl(), PathUtilities.REMOTE_FILESERVICE);
			for (int i = 0; i < dvIntegrations.length; ++i) {
				IIntegration dvIntegration = dvIntegrations[i];
				// get url of integration workspace without trailing separator
				String integratedWorkspaceUrl = PathUtilities.preventTrailingSeparator(
				    dvIntegration.getWorkspace().getPersistentURL(), PathUtilities.REMOTE_FILESERVICE);
				if (integratedWorkspaceUrl.equals(givenWorkspaceUrl)) {
					return dvIntegration;
				}
			}
			// Null means the activity has no integration in the given workspace.
			return null;
		} catch (VcmFailure vcmFailure) {		
			throw new VfsException("Getting the integration objects for activity"
				+ " ( " + this + " ) "
				+ "in workspace ( " + workspace + " ) failed"
				+ " ( " + vcmFailure.getMessage() + ")", vcmFailure);
		}
	}
	
	
	public IVfsWorkspace[] getIntegrationWorkspaces() throws VfsException {
		checkState();

		// we always refresh the map and return its current key set
		return (IVfsWorkspace[])refreshIntegrationSet().keySet().toArray(EMPTY_WORKSPACE_ARRAY);
	}

	public String[] getIntegrationWorkspacesUrls() throws VfsException {
		checkState();
		// This also refreshes the integration map as a side effect.
		IWorkspace[] dvIntegrationWorkspaces = getDvIntegrationWorkspaces();
		String[] workspaceUrls = new String[dvIntegrationWorkspaces.length];
		for (int i = 0; i<dvIntegrationWorkspaces.length; ++i) {
			IWorkspace dvIntegrationWorkspace = dvIntegrationWorkspaces[i];			
			workspaceUrls[i] = dvIntegrationWorkspace.getPersistentURL();
		}
		return workspaceUrls;
	}

  /**
   * Return the workspaces into which the activity is already integrated.
   * @throws VfsException in case the deltaV function to get the list failed
   * @return the dv integration workspaces
   */
	private IWorkspace[] getDvIntegrationWorkspaces() throws VfsException {
		IIntegration[] dvIntegrations;
		try { 
			dvIntegrations = m_dvActivity.getIntegrationSet();
		} catch (VcmFailure vcmFailure) {
			String msg = "Getting integration workspaces of activity failed"
				+ " ( " +  vcmFailure + " " + ")";
			throw new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);
		}
		
		// update the activity integration map
		updateIntegrationSet(dvIntegrations);
		
		ArrayList dvIntegrationWorkspaces = new ArrayList();
		for (int i = 0; i < dvIntegrations.length; ++i) {
			IIntegration dvIntegrationObject = dvIntegrations[i];
			IWorkspace dvWorkspace = null;
			try {
				dvWorkspace = dvIntegrationObject.getWorkspace();
			} catch (VcmFailure vcmFailure) {
				String msg = "Internal error: Getting one of the integration workspaces of activity failed";
				VfsException vfsException = new VfsException(msg + ": " + getIdentifyingString(), vcmFailure);
				LogUtil.traceCaughtException(LOCATION, vfsException, Severity.INFO);
				// Failing integrations are skipped, so the result can be shorter than the
				// integration set.
				continue;
			}
			
			dvIntegrationWorkspaces.add(dvWorkspace);
		}
		return (IWorkspace[])dvIntegrationWorkspaces.toArray(EMPTY_DV_WORKSPACE_ARRAY);
	}

  public boolean isIntegratedIn(IVfsWorkspace workspace) throws VfsException {
		checkState();
		if (workspace == null) {
			throw new IllegalArgumentException("Null workspace given");
		}
		checkParameterState(workspace);
		
		// first of all: existence of an activity does NOT imply existence
		// of integration objects! (e.g. open activities are not yet integrated)
		if (isOpen()) {
			throw new VfsException("Activity can not be integrated into a workspace"
				+ " because it is still open: " + getIdentifyingString());
		}
				
		// search in temporary integration map
		for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator(); dvIntegrationsIterator.hasNext();) {
			VfsWorkspace integrationWorkspace = (VfsWorkspace)dvIntegrationsIterator.next();
			if (integrationWorkspace == workspace) {
				// found 'workspace' in temporary integration set
				return true;
			}
		}
		
		// search in workspaces of integrations
		IVfsWorkspace[] integrationWorkspaces = getIntegrationWorkspaces();
		for (int i = 0; i < integrationWorkspaces.length; ++i) {
			IVfsWorkspace integrationWorkspace = integrationWorkspaces[i];
			if (integrationWorkspace == workspace) {
				return true;
			}
		}	
		// no 'workspace' was found in map and integrations
		return false;
	}

	public boolean isIntegratedIn(String workspaceUrl) throws VfsException {
		checkState();
		if (workspaceUrl == null || workspaceUrl.length() < 1) {
			throw new IllegalArgumentException("Empty workspace Url given");
		}

		// first of all: existence of an activity does NOT imply existence
		// of integration objects! (e.g. open activities are not yet integrated)
		if (isOpen()) {
			throw new VfsException("Activity can not be integrated into a workspace"
				+ " because it is still open: " + getIdentifyingString());
		}
		
		// search in temporary integration map
		for (Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator(); dvIntegrationsIterator.hasNext();) {
			VfsWorkspace workspace = (VfsWorkspace)dvIntegrationsIterator.next();
			// URLs are compared with String.equals without trimming separators, so the given URL
			// must be spelled exactly as the cached or persistent one.
			if (workspace.getUrl().equals(workspaceUrl)) {
				// found 'workspace' in temporary integration set
				return true;
			}
		}
		
		// search in workspaces of integrations
		String[] integrationWorkspaceUrls = getIntegrationWorkspacesUrls();
		for (int i = 0; i < integrationWorkspaceUrls.length; ++i) {			
			String integrationWorkspaceUrl = integrationWorkspaceUrls[i];
			if (integrationWorkspaceUrl.equals(workspaceUrl)) {
				return true;
			}
		}	
		// no 'workspace' was found in map and integrations
		return false;
	}
		
	/**
	 * Collects the open activities followed by the closed activities that match the query.
	 * @return activities with the given properties
	 * @throws VfsException if getting the closed activities failed
	 */
	static IVfsActivity[] getActivities(VfsRepository repository, IActivityQuery activityQuery, 
		String[] additionalProperties, boolean containingFiles) throws VfsException {

		// Open activities come first in the result, followed by the closed ones.
		ArrayList activities = new ArrayList();

		// get 'open' activities
		activities.addAll(getOpenActivities(repository, activityQuery));
		
		// get closed activities
		activities.addAll(getClosedActivities(repository, activityQuery, additionalProperties, containingFiles));
		
		return (IVfsActivity[])activities.toArray(EMPTY_ACTIVITY_ARRAY);
	}

	
  /**
   * Open activities are not retrieved here; the returned list is always empty.
   * @return list with open activities
   */
	static Collection getOpenActivities(VfsRepository repository, IActivityQuery activityQuery) {
		// Both branches return an empty list.
		List activities = new ArrayList();
		if (activityQuery.getClosedOnly()) {
			return activities;
		}
		return activities;
	}
	
	/**
	 * @return a collection of closed activities
	 * @throws VfsException in case the activity report failed
	 */
	static Collection getClosedActivities(VfsRepository repository, IActivityQuery activityQuery, String[] additionalProperties, boolean containingFiles)
	throws VfsException {

		// An opened-only query cannot match closed activities, so the server is not asked.
		if (activityQuery.getOpenedOnly()) {
			return new ArrayList();
		}
		
		IActivityReport activityReport = ActivityReportFactory.getInstance().createReport(
			repository.getConnectionTemplateId(), repository.getAbsoluteRemotePath());
		
		IActivity[] visibleClosedDvActivities = new IActivity[0];
		
		// The query object belongs to the caller and is changed here, so its closed-only and
		// containing-files settings are saved first and put back in the finally block, even when
		// the report fails.
		final boolean originalClosedOnly = activityQuery.getClosedOnly();
		final boolean originalApplyToActivitiesContainingFiles = activityQuery.getApplyToActivitiesContainingFiles();
		activityQuery.setClosedOnly(true);
		
		// add 'additionalProperties' to the properties of 'CLOSED_ACTIVITY_COMPOSITE_DEF'
		String[] properties = StringUtilities.concatenateStringArrays(CLOSED_ACTIVITY_COMPOSITE_DEF.activityProperties,
			additionalProperties);
		
		// A new definition is built, so the shared CLOSED_ACTIVITY_COMPOSITE_DEF keeps its own
		// properties.
		ActivityCompositeDef compositeDef = new ActivityCompositeDef();
		compositeDef.activityProperties = properties;

		// The containing-files filter is only switched on when the caller asks for it and the
		// repository supports it; otherwise the caller's setting is used.
		if (containingFiles && repository.getActivityQueryOptions().containsKey(VfsRepositoryOptions.ActivityQueryOption.CONTAINS_FILES)) {
			activityQuery.applyToActivitiesContainingFiles(true);
		}

		IActivityComposite[] activityComposite;
		try {
			activityComposite = activityReport.select(activityQuery, compositeDef);
		} catch (VcmFailure vcmFailure) {
			// A 404 from the activity report counts as "no closed activities" and gives an empty
			// result; any other status code is thrown.
			if (vcmFailure.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
				throw new VfsException("Activity report failed" + vcmFailure.getMessage(), vcmFailure);
			}
			
			// activity report returned 404 (not found)
			// in this case NO exception is thrown
			LogUtil.traceCaughtException(LOCATION, vcmFailure, Severity.INFO);
			
			activityComposite = new IActivityComposite[0];
		} finally {
			activityQuery.setClosedOnly(originalClosedOnly);
			activityQuery.applyToActivitiesContainingFiles(originalApplyToActivitiesContainingFiles);
		}

		visibleClosedDvActivities = new IActivity[activityComposite.length];
		for (int i = 0; i < activityComposite.length; i++) {
			visibleClosedDvActivities[i] = activityComposite[i].getActivity();
    }

		return getClosedVfsActivities(repository, Arrays.asList(visibleClosedDvActivities));
	}

  /**
   * Creates the corresponding VFS objects for all the given closed activities.
   * Activities whose workspace cannot be determined are skipped.
   */
	static Collection getClosedVfsActivities(VfsRepository repository, Collection visibleClosedDvActivities) {
		ArrayList vfsActivities = new ArrayList(visibleClosedDvActivities.size());
		for (Iterator dvActivityIterator = visibleClosedDvActivities.iterator(); dvActivityIterator.hasNext();) {
			IActivity dvActivity = (IActivity) dvActivityIterator.next();
			// The VFS object is created before the workspace lookup so its identifying string can
			// go into the failure message.
			VfsActivity vfsActivity = new VfsActivity(repository, dvActivity);
			
			// get DV workspace object
			IWorkspace dvWorkspace;
			try {
				dvWorkspace = dvActivity.getWorkspace();
			} catch (VcmFailure vcmFailure) {
				VfsException vfsException = new VfsException("Getting workspace of activity failed" + ": " + vfsActivity.getIdentifyingString(), vcmFailure);
				String msg = "Getting closed activity failed";
				vfsException = new VfsException(msg + ": " + VfsActivity.getIdentifyingString(dvActivity),
					vfsException);
					VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.SKIPPED_BUT_WARN, dvActivity, msg);
					// continue with next dv activity
					continue;
			}

			// An activity without a workspace is skipped without a recorder entry.
			if (dvWorkspace == null) {
				// continue with next dv activity
				continue;
			}
			
			// Workspaces not in the local cache are kept as invisible workspaces, so such
			// activities are still returned.
			IVfsWorkspace creationWorkspace = repository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());		
			if (creationWorkspace != null) {
				// workspace of activity can be found as visible VFS workspace in local structure
				vfsActivity.setWorkspaceForClosedActivity(creationWorkspace);
			}
			else {
				// workspace of activity cannot be found as visible VFS workspace in local structure
				vfsActivity.setInvisibleWorkspace(dvWorkspace);
			}
			vfsActivities.add(vfsActivity);
		}
		return vfsActivities;
	}
	
  /**
	 * Uncheckout all items that have not been changed in this open activity.
	 * Failures of single items are only traced; the operation goes on with the next item.
	 * @throws VfsException if the workspace is not modifiable or the operation was canceled
	 * (VfsExceptionCategory.OPERATION_CANCELED or VfsExceptionCategory.OPERATION_CANCELED_BY_VETO)
	 */
	public void uncheckoutUnchangedActivityElements() throws VfsException {
		checkState();
		
		// The workspace may be null; then the modifiability check is skipped.
		final VfsWorkspace workspace = (VfsWorkspace)getWorkspace();
		try {
			if (workspace != null) {
				workspace.checkIsModifiable();
			}
		} catch (VfsException vfsException) {
			String msg = "Uncheckout activity is not allowed because workspace is not modifiable";
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, msg);
			VfsException exception = new VfsException(msg + ": " + getDisplayName() + " in " + workspace.getBrowsePath(), vfsException);
			throw exception;
		}

		// This runs after the modifiability check, so a read-only workspace is reported first.
		if (isPropagationList()) {
			throw new IllegalStateException("Internal error: Found activity that actually is"
					+ " propagation list: " + getIdentifyingString());
		}
		
		// A closed or empty activity is not an error: it is recorded as skipped and the method
		// returns normally.
		if (!isOpen()) {
			String msg = "Activity is closed";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg);
			LogUtil.infoLogException(LOCATION, 
				new Exception(msg + ": " + getDisplayName()), true);
			return;
		}
		if (isEmpty()) {
			String msg = "Activity is empty";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg);
			LogUtil.infoLogException(LOCATION, 
				new Exception(msg + ": " + getDisplayName()), true);
			return;
		}
		
		List unchangedActivityElements = getUnchangedItems();
		if (unchangedActivityElements.isEmpty()) {
			String msg = "All activity items have been changed";
			VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.SKIPPED, this, msg);
			return;
		}
		boolean atLeastOneUncheckoutDone = false;
		
		VfsInternalProgressMonitor currentProgressMonitor = getVfsManager().getCurrentProgressMonitor();		
		
		// set if the loop was left by an exception; failed recorder entries are corrected then
		boolean exceptionOccured = false;

		try {			
			for (int i = 0; i < unchangedActivityElements.size(); i++) {
				VfsActivityRecordedFolderItem activityElement = (VfsActivityRecordedFolderItem)unchangedActivityElements.get(i);
				try {
					// Cancellation is checked before each item, so the items finished before it
					// stay unchecked out.
					if (currentProgressMonitor.isCanceled()) {
						VfsException vfsException = new VfsException(VfsExceptionCategory.OPERATION_CANCELED);
						// record the failed item in the VfsActionRecorder
						String msg = vfsException.getMessage();
						if (currentProgressMonitor.getCancellationReason() != null) {
							// The reason is appended directly to the message, with no separator.
							msg += currentProgressMonitor.getCancellationReason();
						}
						VfsActionRecorder.log(VfsActionType.UNCHECKOUT, VfsActionStatus.FAILED, activityElement, msg);
						throw vfsException;
					}
					currentProgressMonitor.setTaskName(VfsActionOnFolderItem.UNCHECKOUT.getText());
					currentProgressMonitor.onSubTaskBegin(activityElement.getName());
					
					// The content of the local file is left unchanged.
					activityElement.pureUncheckout(this, VfsActivityRecordedFolderItem.ActionOnLocalDisc.DONT_CHANGE_FILE_CONTENT);
					
					// The folder item state is refreshed before the sync database entry, in the
					// same order as the uncheckout.
					activityElement.refreshFolderItemStateAfterUncheckout(this);
					activityElement.refreshSyncDBEntryAfterUncheckout();
					
					// The element is looked up again by path after the refresh and marked invalid,
					// so holders of it can tell it is gone.
					IVfsActivityElement refreshedActivityElement = getActivityElement(activityElement.getAbsoluteRemotePath());						
					// mark the activity element as no longer valid
					if (refreshedActivityElement != null) {
						((VfsActivityElement)refreshedActivityElement).setInvalid(true);
					}

					currentProgressMonitor.onProgress(1);
					// This is set only after every step for the item has passed, so a failure
					// partway through does not trigger the refresh.
					atLeastOneUncheckoutDone = true;
				} catch (VfsException vfsException) {
					// cancellations are rethrown, other failures are only traced
					if (vfsException.getCategory() == VfsExceptionCategory.OPERATION_CANCELED || 
						vfsException.getCategory() == VfsExceptionCategory.OPERATION_CANCELED_BY_VETO ||
						currentProgressMonitor.isCanceled()) {
						
						// Only cancellations leave the loop; any other failure of a single item is
						// traced, and the next item is tried.
						throw vfsException;
					}
					LogUtil.traceCaughtException(LOCATION, vfsException, Severity.INFO);
				}
			}
		} catch (VfsException e) {
			// Cancellation is signalled to the monitor before the exception propagates.
			currentProgressMonitor.checkIfCanceledAndNotify();
			exceptionOccured = true;
			throw e;
		} finally {
			// This also runs when the loop is left by a cancellation, so items that were already
			// unchecked out are still refreshed and announced.
			if (atLeastOneUncheckoutDone) {
				refreshActivityStateAfterUncheckouts(unchangedActivityElements);
			}
			if (atLeastOneUncheckoutDone) {
				getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
			}
			
			// failed entries of items that are no longer in the activity are marked as succeeded
			if (exceptionOccured) {
				// The elements are read after the refresh above, so they reflect the activity
				// after the uncheckouts.
				IVfsActivityElement[] elements = getElements();
				VfsActionRecorder actionRecorder = VfsActionRecorder.getInstance();
				List list = actionRecorder.getAllActionEntries();
				for (int i = 0; i<list.size(); ++i) {
					IVfsActionRecorder.ActionEntry entry =
						(IVfsActionRecorder.ActionEntry) list.get(i);
					Object object = entry.getInvolvedObject();
					// Only failed entries about activity-recorded folder items are looked at; all
					// other entries stay as they are.
					if (   object instanceof IVfsActivityRecordedFolderItem
					    && entry.getStatus() == VfsActionStatus.FAILED) {
						boolean found=false;
						for (int j=0; j<elements.length; ++j) {
							// Paths are compared ignoring case here, unlike the URL comparisons
							// used for integrations.
							if (elements[j].getAsActivityRecordedFolderItem().getAbsoluteRemotePath().equalsIgnoreCase(
											((IVfsActivityRecordedFolderItem)object).getAbsoluteRemotePath())) {
								found = true;
								break;
							}
						}
						if (!found) {
							//replace entry in actionRecorder with entry with status success				
							VfsActionEntry newEntry =
								new VfsActionEntry(entry.getType(), VfsActionStatus.SUCCEEDED,
									                 entry.getInvolvedObject(), entry.getDetails(),
																	 entry.getInvolvedType());
							// The entry is replaced at the same index, so the list size and the
							// loop position stay the same.
							list.remove(i);
							list.add(i, newEntry);	
						}
					}
				}
			}
		}
	}

  public IVfsActivityRecordedFolderItem[] getUnchangedActivityElements() throws VfsException {

    // Only open activities have recorded folder items, so a propagation list reaching this point
    // is an internal error and raises an IllegalStateException rather than a VfsException.
    checkState();
    if(isPropagationList()) {
      throw new IllegalStateException("Internal error: Found activity "
                                     +"that actually is propagation "
                                     +"list: "+getIdentifyingString());
    }

    // return all activity elements that do not have recorded changes
    return (IVfsActivityRecordedFolderItem[]) getUnchangedItems().toArray(EMPTY_OPEN_ACTIVITY_ITEMS);
  }

  /**
   * Returns a list of the open activity's items that have no changes
   * recorded in this activity.
   */
  private List getUnchangedItems() throws VfsException {
    ArrayList unchangedActivityElements = new ArrayList();
    // collect all activity elements that do not have recorded changes
    IVfsActivityRecordedFolderItem[] activityElements =
      getElementsFromOpenActivity();
    for(int i = 0; i < activityElements.length; i++) {
      // The cast assumes every recorded folder item from the open activity is the
      // VfsActivityRecordedFolderItem implementation; any other implementation fails with a
      // ClassCastException.
      VfsActivityRecordedFolderItem activityElement =
        (VfsActivityRecordedFolderItem)activityElements[i];
      if(!activityElement.hasActivityRecordedChangesIn(this)) {
        unchangedActivityElements.add(activityElement);
      }
    }
    return unchangedActivityElements;
  }

  /**
   * Equality rests only on the object id, not on the state. Finding an equal second instance of an
   * OPEN activity is treated as corruption and raises a VfsRuntimeException instead of returning
   * true.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if(!(obj instanceof VfsActivity)) {
      return false;
    }

    final VfsActivity activityToCompareWith = (VfsActivity) obj;

    boolean sameObjectIds = false;
    try {
      sameObjectIds =
        pureGetObjectId().equals(activityToCompareWith.pureGetObjectId());
      // check if second instance for same open activity exist (should
      // not occur)
      if(pureGetState() == VfsActivityState.OPEN && sameObjectIds == true) {
        String message =   "Internal error: two instances of same open "
                         + "activity detected ("+getUrl()+").";
        VfsRuntimeException rte = new VfsRuntimeException(message);
        throw rte;
      }
    }
    catch (VfsException vfse) {
      // this is a bad situation (corruption) and we should never get to this
      VfsRuntimeException rte = new VfsRuntimeException(vfse.getMessage(),
                                                        vfse);
      throw rte;
    }
    // just compare the object ids, does not check anything about the states
    return sameObjectIds;
  }

  /**
   * Must stay consistent with equals, so it also hashes only the object id. The checked
   * VfsException is wrapped because hashCode cannot declare it.
   */
  public int hashCode() {
    try {
      return pureGetObjectId().hashCode();
    }
    catch(VfsException vfse) {
      // this is a bad situation (corruption) and we should never get to this
      VfsRuntimeException rte = new VfsRuntimeException(vfse.getMessage(),
                                                        vfse);
      throw rte;
    }
  }

  public boolean isForeign() throws VfsException {
    checkState();
    return isForeignDvActivity(getRepository(), getDeltaVActivity());
  }

  public IVfsActivity getAsClosedActivity() {
    checkState();
    try {
      // Anything not open and not a propagation list counts as closed. A failure to read the state
      // is traced and reported as "not closed" (null) instead of being thrown.
      if(isOpen() || isPropagationList(getDeltaVActivity())) {
        // open activity (includes pending activities)
        // or propagation list
        return null;
      }
      else {
        // not open, no propagation list, it is closed (completed) activity
        // due to checked-in version set
        return this;
      }
    }
    catch(VfsException vfse) {
      LogUtil.traceCaughtException(LOCATION, vfse, Severity.INFO);
      return null;
    }
  }

  public IVfsPropagationList getAsPropagationList() {
    checkState();
    try {
      if(isPropagationList()) {
        return this;
      }
      else {
        // not a propagation list
        return null;
      }
    }
    catch(VfsException vfse) {
      LogUtil.traceCaughtException(LOCATION, vfse, Severity.INFO);
      return null;
    }
  }

  public IVfsVersion[] getElementsFromVersionSet() throws VfsException {
    return getElementsFromClosedActivity();
  }

  public Date getLastModified() throws VfsException {
    // date of check-in
    return getCheckedInDate();
  }

  /**
   * Checks if given activity is a propagation requests. Performs
   * a getProperty("resourcetype"); and compares the return value with
   * "PROPAGATION_LIST".
   *
   * @param dvActivity The activity.
   * @return boolean True if activity is a propagation request.
   * @throws VfsException if an error occurs while requesting the
   *                      type of the activity.
   */
  private static boolean isPropagationList(IActivity dvActivity)
    throws VfsException {

    String resourceType = null;
    try {
      String propertyName =
        VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName();
      IProperty resourceTypeProperty = dvActivity.getProperty(propertyName);
      resourceType =
        (resourceTypeProperty == null) ? null : resourceTypeProperty.getValue();
    }
    catch (VcmFailure vcmFailure) {
      String detailedMessage =
        "Getting type of version set failed ("
        +vcmFailure.getMessage()+"): "
        +dvActivity.getPath();
      throw new VfsException(detailedMessage, vcmFailure);
    }
    return ((resourceType != null) && (resourceType.equals("PROPAGATION_LIST")));
  }

  /**
   * Checks if this activity is a propagation request. Performs
   * a getProperty("resourcetype"); and compares the return value with
   * "PROPAGATION_LIST".
   *
   * @return boolean True if activity is a propagation request.
   * @throws VfsException if an error occurs while requesting the
   *                      type of the activity.
   */
  private boolean isPropagationList()
    throws VfsException {
    return isPropagationList(getDeltaVActivity());
  }

  public String getPropagationRequestID() throws VfsException {

    checkState();
    try {
      String propertyName =
        VfsXcmProperty.PROPAGATION_REQUEST_ID.getCompletePropertyName();
      IProperty prop = getDeltaVActivity().getProperty(propertyName);
      // Returns null both when the property is absent and when it has no value.
      return (prop == null) ? null : prop.getValue();
    }
    catch(VcmFailure vcmf) {
      throw new VfsException("Getting type of version set failed ("
                             +vcmf.getMessage()+"): "+getIdentifyingString(),
                             vcmf);
    }
  }

  /**
   * Throws a VfsException if the precondition for collision resolving
   * is not fulfilled. <br/><br/>
   * <b>Precondition: </b>Within the activity no version exist for the
   * corresponding remote path to a selected version
   *
   * @param  absoluteRemotePathOfCorrespondingFolderItemToVersion path of the folder item
   * @throws VfsException       if the precondition is not fulfilled
   */
  void checkPreconditionForCollisionResolving(
         String absoluteRemotePathOfCorrespondingFolderItemToVersion)
    throws VfsException {

    // Any entry under this path blocks resolving, whether it is a folder item or a version.
    if(m_activityElements.containsKey(
         absoluteRemotePathOfCorrespondingFolderItemToVersion)) {
      throw new VfsException(
             "The corresponding file "
             +absoluteRemotePathOfCorrespondingFolderItemToVersion
             +" is already checked-out in the activity ["
             +getIdentifyingString()+"].");
    }
  }

  void checkPreconditionConcerningCollisionResolving(IVfsFile file)
    throws VfsException {
    Iterator iter = m_activityElements.values().iterator();
    while(iter.hasNext()) {
      IVfsActivityElement activityElement = (IVfsActivityElement)iter.next();
      IVfsVersion version = activityElement.getAsVersion();
      // Only versions are compared; folder items in the activity never block here.
      if(version != null) {
        String xcmPath = version.getWorkspaceRelativePath();
        // A single leading slash is dropped before the path is appended to the workspace path,
        // which is forced to end in a separator. For example, workspace "/ws" and version
        // "/src/a.txt" give "/ws/" + "src/a.txt" = "/ws/src/a.txt".
        xcmPath = xcmPath.startsWith("/") ? xcmPath.substring(1) : xcmPath;
        String workspaceAbsoluteRemotePath =
          PathUtilities.assureTrailingSeparator(
             getWorkspace().getAbsoluteRemotePath(),
             PathUtilities.REMOTE_FILESERVICE);
        String versionFileAbsoluteRemotePath =
          workspaceAbsoluteRemotePath + xcmPath;
        String fileAbsoluteRemotePath = file.getAbsoluteRemotePath();
        PathUtilities.PathRelations pathRelation =
          PathUtilities.comparePaths(fileAbsoluteRemotePath,
                                     versionFileAbsoluteRemotePath,
                                     PathUtilities.REMOTE_FILESERVICE);
        if(pathRelation == PathUtilities.PathRelations.IDENTICAL) {
          VfsException vfse = new VfsException(
                                "A discard target version of the"+
                                " resource is already in the activity"+
                                " \""+getIdentifyingString()+"\".");
          throw vfse;
        }
      }
    }
  }

  public Object[] getChildrenObjects() throws VfsException {
    return getVfsManager().getPropertiesFeature().
                                          getChildrenObjects(getDeltaVActivity());

  }

  /**
   * Returns true if the workspace is forceintegrated
   * @param workspaceRemotePath The absolute remote path of the workspace
   * @return                    The boolean value for forceintegrate option
   * @throws VfsException       If any error occurs while accessing vcmlib
   */
  public boolean isForceIntegrated(String workspaceRemotePath)
    throws VfsException {

    IIntegration dvIntegration = null;
    Iterator dvIntegrationsIterator = getIntegrationSet().keySet().iterator();
    VfsWorkspace integrationWorkspace = null;
    // This searches the entire workspace integration list that is obtained
    // from the referred activity and returns the corresponding Integration
    // object node that this referred workspace belongs to...
    while(dvIntegrationsIterator.hasNext()) {
      integrationWorkspace = (VfsWorkspace)dvIntegrationsIterator.next();
      // The workspace path match ignores case, and the first matching workspace wins.
      if(integrationWorkspace.getAbsoluteRemotePath().
         equalsIgnoreCase(workspaceRemotePath)) {
        dvIntegration =
          (IIntegration)getIntegrationSet().get(integrationWorkspace);
        break;
      }
    }
    if(dvIntegration != null) {
      IProperty integrationOptions;
      try {
        integrationOptions =
          dvIntegration.getProperty(XCM.INTEGRATION_OPTIONS.qualifiedName);
        // Force integration is reported only when the first child of the integration options is
        // FORCE_INTEGRATE. Other children are not inspected.
        if((integrationOptions != null) &&
           (integrationOptions.getFirstChild() != null) &&
           (integrationOptions.getFirstChild().getName().equalsIgnoreCase(
             XCM.FORCE_INTEGRATE.localName))) {
            return true;
        }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Error occured while fetching Integration options : "+
                                vcmf.getMessage());
      }
    }
    return false;
  }

  /**
   * This method cheks if the activity is intended for the particular client.
   * This checks the presence of clientID xcm property on the activity.
   * if clientID is present and if this matches the client's filter then only
   * the activity is considered to be compatible.
   *
   * @return true  If activity has correct clientID property set
   * @return false If ClientID property does not matches with the clients ClientID or it
   *               does not have any client ID set.
   * @throws VfsException
   */
  public boolean isClientIDCompatible() throws VfsException {
    String propertyValue;
    try {
      // The get fucntion on the client context fetches it from the client
      // config file
      String clientID = m_repository.getContext().getClientFilter();
      // If there is no value for the clientfilter in the client config file then
      // there is no case of activity getting rejected because of incompatability
      // So returning true.
      if(clientID == null) {
        return true;
      }
      /* Obtain the client id for the activity */
      IProperty property = m_dvActivity.getProperty(
                                 VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      // The propertyValue is explicitly set to null because the property does not
      // contain value if it is empty
      propertyValue = NULL_REFERENCE;
      if (property != null) {
        propertyValue = property.getValue();
      }
      if(propertyValue != NULL_REFERENCE) {
        // If the value is not null and if both the activity clientID and client ID in the
        // client filter match then the activity is considered to be compatible
        if(clientID.equals(propertyValue)) {
          return true;
        }
        else {
          return false;
        }
      }
      else{
        // If propertyValue is null then there may be a case that XCM client has not refreshed
        // the ClientID property on the activity. So refreshing the activity and checking for
        // the property value.
          m_dvActivity.refresh();
          property = m_dvActivity.getProperty(
                       VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
          propertyValue = NULL_REFERENCE;
          // After the refresh the two cases differ. A property that exists but has no value is
          // accepted, while a property that is still missing rejects the activity.
          if (property != null) {
            propertyValue = property.getValue();
            if(propertyValue != NULL_REFERENCE) {
              // If the value is not null and if both the activity clientID and client ID in the
              // client filter match then the activity is considered to be compatible
              if(clientID.equals(propertyValue)) {
                return true;
              }
              else {
             // The activity clientID does not match the client filter
                return false;
              }
            }
            // If the value is null then the property does not contain a value
            else {
              return true;
            }
          }
          return false;
      }
    }
    catch(VcmFailure vcmf) {
      throw new VfsException("Accessing DeltaV activity failed: "
                           + getIdentifyingString(m_dvActivity),vcmf);
    }
  }

  /**
   * This method calls removeEmptyActivity in the repository to remove the
   * activity from its activity list and also symbolically sets the activity to
   * invalid by calling the setInvalid method on it.
   *
   * @throws VfsException incase of system errors when resolving the activities.
   */

  public void refreshActivitiesFromRepository() throws VfsException {
    // The activity is removed from the repository's list before it is invalidated.
    m_repository.removeEmptyActivity(this);
    setInvalid();
  }


  /**
    * Sets the client filter as client ID property on the activity if the
    * activity does not carry a client ID yet.
    */
  public void setClientIDOnActivtiyIfNotSet() throws VfsException {
    // The get fucntion on the client context fetches it from the client
    // config file
    String clientID = m_repository.getContext().getClientFilter();
    if(clientID == null) return;

    /* Obtain the client id for the activity */
    String propertyValue;
    try {
      IProperty property = m_dvActivity.getProperty(
                                 VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName());
      // The propertyValue is explicitly set to null because the property does not
      // contain value if it is empty
      propertyValue = NULL_REFERENCE;
      if (property != null) {
        propertyValue = property.getValue();
      }
      // An existing value is never overwritten. A property that is present but empty is replaced
      // only when the repository supports empty dead properties; otherwise it is left as it is.
      if(property == null ||
          (m_repository.isEmptyDeadPropertySupported()
            &&
           ((property != null) && (propertyValue == NULL_REFERENCE))))
      {
        IProperty[] properties = {PropertyFactoryAccess.getFactory()
                        .createStringProperty(
                             VfsXcmClientProperty.getNamespacePrefix(),
                             VfsXcmClientProperty.CLIENT_ID.getPropertyName(),
                             clientID)};
        m_dvActivity.setProperties(properties);
      }
    }
    catch(VcmFailure vcmf) {
      throw new VfsException("Set client properties on activity failed: "
                             + vcmf.getMessage(), vcmf);
    }
  }

  public void setMacroLock(boolean macroLock) {
    m_macroLock = macroLock;
  }

  public boolean getMacroLock() {
    return m_macroLock;
  }

  public void setOperation(VfsOperation operation) {
    m_operation = operation;
  }

  public VfsOperation getOperation() {
    return m_operation;
  }

  /**
   * This function iterates through all member folder items of an
   * activity and tries to refresh them one by one
   *
   * @throws VfsException if any error occurs
  */
  public void updateStateAfterUncheckOut() throws VfsException {

    // Uncheckout bookkeeping runs only while the macro lock is set.
    if(getMacroLock()) {

      String details            = null;

      // copy the elements, as the map is modified while processing them
      Iterator v_iter = m_activityElements.values().iterator();
      // The snapshot is required because m_activityElements.remove below would otherwise
      // invalidate the iterator over the live map.
      List tempActivityElementsList = new ArrayList();
      while(v_iter.hasNext()) {
        VfsActivityElement element = (VfsActivityElement) v_iter.next();
        tempActivityElementsList.add(element);
      }
      VfsActivityRecordedFolderItem folderItem;
      Iterator iter = tempActivityElementsList.iterator();
      VfsActivityElement activityElement;

      while(iter.hasNext()) {
        activityElement = (VfsActivityElement)iter.next();
        folderItem =
          (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
        if(folderItem != null) {
          VfsActivityElement actElement = (VfsActivityElement)getActivityElement(folderItem.getAbsoluteRemotePath());
          // An element no longer checked out is marked invalid before any refresh, so later
          // operations on this folder item are rejected.
          if(folderItem.getActivityState() == VfsFolderItemActivityState.NOT_CHECKED_OUT) {
            // mark the activity element invalid to prevent further operations
            // on the folderitem
            activityElement.setInvalid(true);
          }

          // undo the local modifications as if it were a resync
          folderItem.refreshLocalFileSystemAfterUncheckout(VfsActivityRecordedFolderItem.ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);

          // The entry is removed before the folder item state is refreshed with this activity.
          // State, sync database and action log are then updated in that order.
          m_activityElements.remove(folderItem.getAbsoluteRemotePath());
          folderItem.refreshFolderItemStateAfterUncheckout(this);
          folderItem.refreshSyncDBEntryAfterUncheckout();

            // Record the changes into the action Database
          VfsActionRecorder.log(VfsActionType.UNCHECKOUT,VfsActionStatus.SUCCEEDED,folderItem, details);
        }
      }
      // The workspace state and the event listeners are updated once, after all elements have been
      // processed.
      refreshActivityWorkspaceStateAfterUncheckout();
      getVfsManager().fireEventActivityItemsAddedOrRemoved(this);
    }
  }



  /**
   * Refresh the activity's contents and return the latest content.
   *
   * @return the activity's contents as map
   * @throws VfsException
   */
  public Map refreshAndGetActivityContents()
    throws VfsException
  {
    IExpandPropertyReport epr =
      XCMFactoryManager.getXCMInstance().getReportFactory()
        .createExpandPropertyReport();

    // Really use new activity object to ensure latest content
    IActivity dvActivity;
    try {
      // A fresh proxy for the same connection and path is built, so the result does not come from
      // the cached content of m_dvActivity.
      dvActivity =
        XCMFactoryManager.getXCMInstance().getProxyFactory()
          .createActivity(m_dvActivity.getConnectionIdentifier(),
                          m_dvActivity.getDecodedPath());
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Get content from open activity failed",
                             vcmFailure);
    }

    // One report fetches everything in a single request: the activity's object id and resource
    // type, the content set, and all of its members to infinite depth together with their
    // operation type.
    epr
      .add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
      .add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
      .expand(XCM.ACTIVITY_CONTENT_SET.qualifiedName)
        .add(OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties)
        .expand(XCM.DEPTH_INFINITY_MEMBER_SET.qualifiedName)
          .add(OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties)
          .add(XCM.OPERATION_TYPE.qualifiedName);

    try {
      epr.execute(dvActivity);
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Get content from open activity failed",
                             vcmFailure);
    }

    // get all properties from activity
    IActivityContent dvActivityContentSet;
    try {
      dvActivityContentSet =
        dvActivity.getContent(false); // no recursion, recursion already done
                                      // with properties fetching
    }
    catch (VcmFailure vcmFailure) {
      throw new VfsException("Get content from open activity failed", vcmFailure);
    }

    HashMap updatedResources = new HashMap();

    int closedCount      = 0;
    int updateNodeCount  = 0;
    int createNodeCount  = 0;
    int totalCount       = 0;

    if(dvActivityContentSet != null) {
      // get the updated resources (version set or folder item)
      updateNodeCount      = dvActivityContentSet.checkedOutCount();
      createNodeCount      = dvActivityContentSet.createdCount();
      closedCount          = dvActivityContentSet.closedCount();
      // The counts bound the loops below. For example, 2 checked out, 1 created and 3 closed give
      // a total of 6.
      totalCount           = updateNodeCount+createNodeCount+closedCount;
    }

    // An activity with no content returns an empty map rather than null.
    if(totalCount == 0) {
      // no version set members yet
      return updatedResources;
    }

    IClosedResource   dvClosedResource  = null;
    ICreatedResource  dvCreatedResource = null;
    ICheckedOutResource dvCheckedOutResource= null;

    // All created resources are saved in the HashMap
    for(int ii=0; ii<createNodeCount; ++ii) {
      try {
         dvCreatedResource = dvActivityContentSet.nextCreatedResource();
         if(dvCreatedResource != null) {
           updatedResources.put(dvCreatedResource.getPath(),
                              dvCreatedResource);
         }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Get new created resource failed: "+
                               vcmf.getMessage(), vcmf);
      }
    }

    // All checked-out resources are saved in the HashMap
    for(int ii=0; ii<updateNodeCount; ++ii) {
      try {
         dvCheckedOutResource = dvActivityContentSet.nextCheckOutResource();
         if(dvCheckedOutResource != null) {
           updatedResources.put(dvCheckedOutResource.getPath(),
                              dvCheckedOutResource);
         }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Get updated resource for a checked out resource failed: "+
                               vcmf.getMessage(), vcmf);
      }
    }

    for(int ii=0; ii<closedCount; ++ii) {
      try {
        dvClosedResource = dvActivityContentSet.nextClosedResource();
        if(dvClosedResource != null) {
          updatedResources.put(dvClosedResource.getPath(),
                             dvClosedResource);
        }
      }
      catch(VcmFailure vcmf) {
        throw new VfsException("Get closed resource failed: "+
                               vcmf.getMessage(), vcmf);
      }
    }
    return updatedResources;
  }

	/**
	 * Collects the files of this activity that can be uploaded.
	 *
	 * @param itemsToUpload list receiving the items to upload
	 * @return whether all resources could be added successfully
	 * @throws VfsException -
	 */
	boolean getElementsToUpload(List itemsToUpload)
	throws VfsException {
		boolean allSuccess = true;
		try {
			int noOfItemsPossibleToUpload = 0;
			List deletedItems = new ArrayList();
			Iterator iter = this.m_activityElements.values ().iterator ();
			while ( iter.hasNext () ) {
				// Only recorded folder items are considered. Other elements, such as versions, are
				// ignored.
				VfsActivityRecordedFolderItem element = (VfsActivityRecordedFolderItem) ((IVfsActivityElement)iter.next ()).getAsActivityRecordedFolderItem();
				if( element != null ) {
					if( element.asFile () != null ) {
			    		if(element.getDvWorkingResource() != null &&
			    			element.getDvWorkingResource().markedForDeletion()) {
			    			deletedItems.add(element);
			    			continue;
			    		}
						noOfItemsPossibleToUpload++;
					}
				}
			}
			// If no file is left to upload, each file checked out for delete is logged as skipped.
			// The server report is never run, and true is returned so the call counts as
			// successful.
			if( noOfItemsPossibleToUpload == 0 ) {
				iter = deletedItems.iterator();
				while (iter.hasNext()) {
					VfsActivityRecordedFolderItem element = (VfsActivityRecordedFolderItem) iter.next();
		    		VfsActionRecorder.log ( VfsActionType.UPLOAD, VfsActionStatus.SKIPPED, element,
		    			(element.asFile() != null ? "File" : "Fusion") + " cannot be uploaded, it is checked out for delete");
				}
			    return true;
			}

			IXcmReportFactory reportFactory = XCMFactoryManager.getXCMInstance().getReportFactory();

			IExpandPropertyReport expandPropertyReportActivity = reportFactory.createExpandPropertyReport ();
			// One report fetches the activity, its content set, and all depth-infinity members of
			// that set, so the content loops below need no further requests.
			expandPropertyReportActivity
				.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
				.add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
				.expand(XCM.ACTIVITY_CONTENT_SET.qualifiedName)
					.add("DAV:resourcetype")
					.add("DAV:getcontentlength")
					.add(VfsXcmProperty.PATH.getCompletePropertyName())
					.add(VfsXcmProperty.DELETED.getCompletePropertyName())
					.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
					.add(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName())
					.add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
					.add(VfsXcmProperty.IS_FUSION.getCompletePropertyName())
					.expand (XCM.DEPTH_INFINITY_MEMBER_SET.qualifiedName)
						.add(XCM.OPERATION_TYPE.qualifiedName)
						.add(VfsXcmProperty.CONTENT_MD5.getCompletePropertyName()) .add ("DAV:resourcetype") .add ("DAV:getcontentlength")
						.add(VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName())
						.add(VfsXcmProperty.OBJECT_ID.getCompletePropertyName())
		;
			// The report runs on a new proxy for the same connection and path, and the content is
			// read from that proxy.
			IActivity tempAct = XCMFactoryManager.getXCMInstance().getProxyFactory().createActivity ( this.m_dvActivity.getConnectionTemplID(), this.m_dvActivity.getDecodedPath() );
			expandPropertyReportActivity.execute ( tempAct );

			IActivityContent content = tempAct.getContent ( false );
			ICheckedOutResource coRes = null;
			// Checked-out resources are added with the deletion check, while created resources
			// below are added without it.
			while ( (coRes = content.nextCheckOutResource() ) != null ) {
				String path = VfsActivityRecordedFolderItem.getAbsoluteRemotePathInWorkspace (null, coRes.getAsWorkingResource(), null, this.m_workspaceSet[0].m_dvVcr.getAsCollection().getAsWorkspace() );
				// Using &= keeps the loop going after a failure, so every resource is still tried.
				// A single false makes the whole result false.
				allSuccess &= addResourcesToUpload(coRes, path, true, itemsToUpload);
			}

			ICreatedResource crRes = null;
			while ( (crRes = content.nextCreatedResource() ) != null ) {
				String path = VfsActivityRecordedFolderItem.getAbsoluteRemotePathInWorkspace (null, null, crRes, this.m_workspaceSet[0].m_dvVcr.getAsCollection().getAsWorkspace() );
				allSuccess &= addResourcesToUpload(crRes, path, false, itemsToUpload);
			}

		} catch (VcmFailure e) {
			throw new VfsException ("Error occurred during upload of activity. "+ e.getMessage(), e);
		}
		return allSuccess;
	}

	/**
	 * Adds the given resource to the items to upload.
	 * @param aResource created or checked out resource.
	 * @param path absolute path of the resource in the workspace.
	 * @param checkForDeletion whether to check for deletion
	 * @param itemsToUpload list receiving the items to upload
	 * @return false if the upload item could not be added
	 * @throws VfsException -
	 * @throws VcmFailure -
	 */
	boolean addResourcesToUpload(IResource aResource,String path,boolean checkForDeletion, List itemsToUpload) throws VfsException, VcmFailure  {
		// An element is expected to be cached for this path.
		IVfsActivityElement content = getActivityElement (path);
		IVfsActivityRecordedFolderItem item = content.getAsActivityRecordedFolderItem ();
		if(item != null){
			try	{
				VfsActivityRecordedFolderItem.addResourcesToUpload(aResource, checkForDeletion, itemsToUpload, item);
			} catch (VfsException ex) {
	    		VfsActionRecorder.log(VfsActionType.UPLOAD, VfsActionStatus.FAILED, item,
					(item.asFile() != null ? "File" : "Fusion") + " could not be uploaded. " + ex.getMessage());
	    		return false;
			}
		}
		return true;
	}

	/**
	 * @param vfsActionType for which a check is made for not mounted items.
	 * @throws VfsException, when the activity associated 'vfsActionType' contains not mounted Elements.
	 */
	void checkContainsNotMountedFolderItemsFor (VfsActionType vfsActionType) throws VfsException {
		if (testForNotMountedFolderItemsFor (vfsActionType) > 0) {
			// With UNSPECIFIED no activity-level entry is written, but each item found below is
			// still logged with that type.
			if (vfsActionType != VfsActionType.UNSPECIFIED) {
				VfsActionRecorder.log (vfsActionType, VfsActionStatus.FAILED, this, "Activity contains not mounted elements.");
			}
			throw new VfsException ("Activity "+vfsActionType.toString()+" failed due to not mounted elements." );
		}
	}

	/**
	 * @param vfsActionType action for which not mounted folder items should be searched
	 * @return int the no of not mounted folder Items found (search stops after 21)
	 */
	private int testForNotMountedFolderItemsFor (VfsActionType vfsActionType) {
		int notMountedFolderItemNo = 0;
		Iterator activityElements = getElementIterator ();
		// The search stops once 21 items are found, so at most 21 item failures are logged.
		// Callers only test whether the count is above zero.
		while (activityElements.hasNext () && notMountedFolderItemNo < 21) {
			VfsActivityElement activityElement = (VfsActivityElement) activityElements.next ();
			IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem ();
			if (folderItem != null && ! ((VfsActivityRecordedFolderItem) folderItem).isMounted ()) {
				VfsActionRecorder.log (vfsActionType, VfsActionStatus.FAILED, folderItem, "Activity element is not mounted");
				notMountedFolderItemNo++;
			}
		}
		return notMountedFolderItemNo;
	}

	/**
	 * Method getElementIterator.
	 *
	 * @return Iterator
	 */
	Iterator getElementIterator() {
		return this.m_activityElements.values ().iterator ();
	}

	/**
	 * Update the state of all activity elements after revert.
	 *
	 * @throws VfsException -
	 */
	void updateAllActivityElementsAfterRevert() throws VfsException {
		try {
			Collection list = this.m_activityElements.values ();
			// The elements are copied to an array first because the loop removes version elements
			// from m_activityElements. Iterating the map's values directly while removing would
			// invalidate the iterator.
			IVfsActivityElement listArray[] = (IVfsActivityElement[]) list.toArray(new IVfsActivityElement[list.size()]);
			for (int i = 0; i < listArray.length; i++) {
				VfsActivityElement activityElement = (VfsActivityElement) listArray[i];
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) activityElement.getAsActivityRecordedFolderItem ();
				if(folderItem != null) {
					folderItem.updateStateAfterRevert (this, false, true, 0, null, VfsActivityRecordedFolderItem.ActionOnLocalDisc.RESYNC_CHECKED_OUT_FILE_VERSION);
				}else if(activityElement.getAsVersion()!=null){
					//revert is possible for version elements too
					IVfsVersion version = activityElement.getAsVersion();
					((VfsVersion)version).getDvVersion().refresh();
					// Remove the item from the Activity
					IVfsActivityElement activityElem = getActivityElement(version.getUrl());
					// The version element is marked invalid before it is removed, so holders of it
					// can tell it is gone.
					if (activityElem!=null)
						((VfsActivityElement)activityElem).setInvalid(true);
					removeActivityElement(version);
				}
			}
			// The workspace state is refreshed and one event is fired only after every element has
			// been processed.
			refreshActivityWorkspaceStateAfterUncheckout ();
			getVfsManager ().fireEventActivityItemsAddedOrRemoved (this);
		} catch (VcmFailure e) {
			throw new VfsException ("Internal Error", e);
		}
	}

	/**
	 * Updates the state of this activity after check-in.
	 * @param dvCollisions the check-in collisions reported by the server
	 * @return VfsCheckin Collisions
	 * @throws VfsException
	 */
	public IVfsCheckinCollision[] updateStateAfterCheckin(ICheckinCollision[] dvCollisions) throws VfsException {
		// The old state is captured before the refresh so the state-change event carries the state
		// held before check-in.
		VfsActivityState oldState = this.isOpen() ? VfsActivityState.OPEN : VfsActivityState.CLOSED;

		// Remember the parents of items marked for deletion in this activity, to fire events after check-in
		HashSet parentsOfDeletedFolderItems = new HashSet ();
		// The parents of items checked out for delete are collected before
		// refreshStateAfterCheckin runs, because the folder events fired after it need them. The
		// HashSet makes each parent folder get one event.
		Iterator activityElementsIterator = this.m_activityElements.values ().iterator ();
		while (activityElementsIterator.hasNext ()) {
			IVfsActivityElement activityElement = (IVfsActivityElement) activityElementsIterator.next ();
			VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem) activityElement.getAsActivityRecordedFolderItem ();
			if (folderItem == null) // It is a version
				continue;
			try {
				IWorkingResource dvWorkingResource = folderItem.getDvWorkingResource (this);
				if (dvWorkingResource != null && dvWorkingResource.markedForDeletion ()) {
					IVfsGenericFolder parent = folderItem.getRealParent ();
					parentsOfDeletedFolderItems.add (parent);
				}
			}
			catch(Exception e) {
				// A failure on one item is only traced. It does not stop the state update for the
				// other items.
				LogUtil.traceCaughtExceptionWithStackTrace (LOCATION, e, Severity.ERROR);
			}
		}

		if (dvCollisions != null && dvCollisions.length > 0) {
			VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.FAILED, this, "Got check-in conflicts");
		} else {
			VfsActionRecorder.log (VfsActionType.CHECKIN, VfsActionStatus.SUCCEEDED, this, null);
		}

		// For success case do update & fire activity states:
		if( dvCollisions==null || dvCollisions.length==0 ) {
			this.refreshStateAfterCheckin ();

			// Fire a change event notification for 'this'
			getVfsManager ().fireEventActivityStateChanged (this, oldState);

			Iterator parentIterator = parentsOfDeletedFolderItems.iterator ();
			while (parentIterator.hasNext ()) {
				IVfsGenericFolder parentFolder = (IVfsGenericFolder) parentIterator.next ();
				getVfsManager ().fireEventFolderItemsAddedOrRemoved (parentFolder);
			}
		}

		// On success an empty array is returned, never null.
		IVfsCheckinCollision[] checkinCollisions = new VfsCheckinCollision[0];
		// Fill the returned arrays:
		if( dvCollisions != null && dvCollisions.length>0 ) {
			checkinCollisions = new VfsCheckinCollision[dvCollisions.length];

			String folderItemLogBrowsePathAndName = "Files with check-in conflict:";
		    String folderItemLogName              = getName ();
		    String folderItemLogAction            = "CHECKIN";
			Logbook.getErrorChapter().println("Files with check-in conflict:");
			for (int i = 0; i < dvCollisions.length; i++) {
					ICheckinCollision dvCollision = dvCollisions[i];
				    checkinCollisions[i] = new VfsCheckinCollision (getVfsManager (), dvCollision);
					try {
		 		    	VfsActivityRecordedFolderItem activityRecordedItem = null;
		 		    	VfsActivityElement activityElement = null;
					    // A name clash is looked up by the decoded path of its VCR. If no element
					    // is cached under that path, it is looked up again by the persistent url
					    // of the colliding version, which is the key used for version elements.
					    if (dvCollision.getCollisionType () == CollisionType.NAME_CLASH) {
							String path = dvCollision.getVCR().getDecodedPath();
								activityElement=(VfsActivityElement)getActivityElement(path);
							if (activityElement!=null) {
								activityRecordedItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
					        	activityRecordedItem.setDvLocalRemoteNameClashVcr(dvCollision.getVCR());
					        } else { //for version
					        	String persistentUrl = dvCollision.getCollidingVersion().getPersistentURL();
					        	activityElement=(VfsActivityElement)getActivityElement(persistentUrl);
					        	if (activityElement != null) {
					        		activityElement.setDvLocalRemoteNameClash(dvCollision);
								}
		 		    		}
		 		    	} else {
							IWorkingResource dvWorkingResource = dvCollision.getCollidingVersion().getAsWorkingResource();
							// The key is the workspace path with a trailing separator, plus the
							// XCM path without its first character. With '/' as separator, "/ws"
							// and "/a/b.txt" give "/ws/a/b.txt".
							String absoluteRemotePath = PathUtilities.assureTrailingSeparator(this.getWorkspace().getAbsoluteRemotePath(), PathUtilities.REMOTE_FILESERVICE) + dvWorkingResource.getXCMPath().substring(1);
							activityElement = (VfsActivityElement)getActivityElement(absoluteRemotePath);
							if (activityElement != null) {
								activityRecordedItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
								activityRecordedItem.getVcrResource().refresh();
								activityRecordedItem.refreshLocationState();
			        		} else { //for version
			        			String persistentUrl = dvCollision.getCollidingVersion().getPersistentURL();
			        			activityElement = (VfsActivityElement)getActivityElement(persistentUrl);
			        			if (activityElement !=null) {
			        				activityElement.setDvCheckinClash(dvCollision);
								}
		 		    		}
					    }
			    		if (activityRecordedItem != null) {
				    		folderItemLogBrowsePathAndName = activityRecordedItem.getName() + "   (" + activityRecordedItem.getBrowsePath() + ")";
				    		folderItemLogName              = activityRecordedItem.getName();
				    		folderItemLogAction            = "CHECKIN";
							Logbook.getErrorChapter().println(activityRecordedItem.getName() + "   (" + activityRecordedItem.getBrowsePath() + ")");
			    		} else if (activityElement != null) {
			    			IVfsVersion vfsVersion = activityElement.getAsVersion();
			    			String discardVersionURL = vfsVersion.toString();
			    			discardVersionURL = discardVersionURL.substring(discardVersionURL.indexOf("/")+1);
			    			if(vfsVersion != null) {
			    				folderItemLogBrowsePathAndName = "[Discard target version] " + vfsVersion.getDisplayName() + "   (" + activityElement.getWorkspace().getBrowsePath() + discardVersionURL + ")";
				    		    folderItemLogName              = vfsVersion.getDisplayName();
				    		    folderItemLogAction            = "CHECKIN";
				    		    Logbook.getErrorChapter().println("[Discard target version] " + vfsVersion.getDisplayName() + "   (" + activityElement.getWorkspace().getBrowsePath() + discardVersionURL + ")");
			    			}
			    		}
					} catch (VcmFailure vcmFailure) {
							new VfsException ("Refresh folder item with check-in conflict failed" + vcmFailure.getMessage(), vcmFailure);
					}
			    }
		    }

	    // Delayed internal listening is stopped here whether or not there were collisions.
	    VfsListenerHandler listenerHandler = getVfsManager ().getListenerHandler ();
		boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn ();
		if (wasInternalDelayedListeningTurnedOn) {
			listenerHandler.stopVfsInternalDelayedListening ();
		}
	    return checkinCollisions;
	}

	/**
	 * Creates the activity for the given dv-activity and registers it in the repository or its workspace.
	 *
	 * @param vfsRepository -
	 * @param dvActivity -
	 * @param returnPropagationList -
	 * @return the activity, or null if the dv-activity is null or not visible.
	 * @throws VfsException -
	 */
	static VfsActivity getVfsActivityFromRepository(VfsRepository vfsRepository, IActivity dvActivity, boolean returnPropagationList) throws VfsException {
		// Returns null for a null dv-activity and for one that is not visible.
		if(dvActivity == null) {
			return null;
		}
		if(!isDvActivityVisible(vfsRepository, dvActivity, VfsWorkspace.NULL_WORKSPACE)) {
			return null;
		}
		VfsActivity activity = new VfsActivity(vfsRepository, dvActivity);

		// Elements are loaded only for open, non-empty activities. Closed or empty ones keep an
		// empty cache.
		if(!isDvActivityClosed(dvActivity) && !isDvActivityEmpty(dvActivity)) {
			// Filling of the elements cache has to be forced.
			activity.getElementsFromOpenActivity();
		}

		// Empty activities are registered with the repository, not with any workspace.
		if(isDvActivityEmpty(dvActivity)) {
			vfsRepository.addEmptyActivity(activity);
		} else {
			IWorkspace dvWorkspace = null;
			VfsWorkspace workspace = null;
			try {
				dvWorkspace = dvActivity.getWorkspace();
				workspace = (VfsWorkspace)vfsRepository.getWorkspaceByPathFromCache(dvWorkspace.getDecodedPath());
			} catch (VcmFailure vcmFailure) {
				throw new VfsException ("Getting workspace of activity failed: " + activity.getIdentifyingString(), vcmFailure);
			}
			// A workspace missing from the cache is allowed only for a closed activity, which then
			// keeps the dv-workspace itself. An open activity in that case raises an exception.
			if(workspace == null) {
				// for closed activity only
				if( !isDvActivityClosed(dvActivity) ) {
					throw new VfsException("Internal error: found open activity belonging to invisible workspace");
				}
				activity.setInvisibleWorkspace (dvWorkspace);
			} else {
				// Open activities go into the workspace's open-activity cache. Closed ones only
				// get a reference to the workspace.
				if( activity.isOpen() ) {
					workspace.addActivityToOpenActivityCache(activity);
				} else {
					activity.setWorkspaceForClosedActivity (workspace);
				}
			}
		}
		return activity;
	}
}
