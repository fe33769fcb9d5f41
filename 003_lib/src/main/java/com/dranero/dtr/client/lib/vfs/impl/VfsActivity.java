package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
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
                // The table has 256 entries, so only character codes 0 to 255 can be looked up
                // here; a higher code is outside the array and throws
                // ArrayIndexOutOfBoundsException. Example: '.' (code 0x2e) becomes "_2e_".
                mangledActivityName.append( hexValuesOfCharacters[currentCharacter] );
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
}
