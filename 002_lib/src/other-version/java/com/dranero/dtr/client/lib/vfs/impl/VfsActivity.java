package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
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

  private static final Location LOCATION = Location.getLocation(VfsActivity.class);

  /**
   * These named boolean constants are passed as arguments so that calls read by meaning rather
   * than as bare true/false.
   */
  static final boolean INITIALIZED = true;
  static final boolean NOT_INITIALIZED = false;
  static final String UNKNOWN_REPOSITORY_NAME = "unknown repository name";
  static final String UNKNOWN_REPOSITORY_ID = "unknown repository ID";
  static final boolean DONT_RETURN_PROPAGATION_LISTS = false;
  static final boolean RETURN_PROPAGATION_LISTS = true;
  static final boolean CONTAINING_ALSO_FILES = true;
  static final boolean NOT_CONTAINING_ALSO_FILES = false;
  static final boolean WITHOUT_PROPAGATION_REQUEST_ID = true;
  static final boolean NO_CONDITION_FOR_PROPAGATION_REQUEST_ID = false;
  /**
   * Shared zero-length arrays let callers return an empty result without allocating a new array
   * each time.
   */
  static final String[] EMPTY_PROPERTIES_ARRAY = new String[0];

  private VersionedFileSystemManager m_vfsManager = null;
  private boolean                    m_isInvalid = false;
  private IActivity                  m_dvActivity = null;

  private HashMap                    m_activityElements             = new HashMap();

  private HashMap                    m_integrationSet               = new HashMap();

  private VfsRepository              m_repository      = null;

  /**
   * The array holds room for exactly one workspace.
   */
  private VfsWorkspace[]             m_workspaceSet    = new VfsWorkspace[1];

  private IWorkspace                    m_invisibleWorkspace;

  /**
   * The property set queried for activities of closed workspaces.
   *
   * @see #OPEN_ACTIVITY_COMPOSITE_DEF
   */
  static final ActivityCompositeDef CLOSED_ACTIVITY_COMPOSITE_DEF = new ActivityCompositeDef();
  /**
   * These arrays are built once in a static initializer and assigned by reference. They are then
   * shared by every query that uses CLOSED_ACTIVITY_COMPOSITE_DEF.
   */
  static
  {
    final String[] CLOSED_ACTIVITY_BASIS_PROPERTY_NAMES = new String[]
                { "DAV:displayname",
                  "DAV:getlastmodified",
                  "DAV:creator-displayname",
                  VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
                  VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
                  VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
                  VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
                  VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
                  VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName(),
                  "DAV:workspace" };
    final String[] CLOSED_ACTIVITY_CONTENT_PROPERTY_NAMES = new String[]
                { "DAV:displayname",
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
                  VfsXcmProperty.RESOURCE_ID.getCompletePropertyName()};
    // For closed activities, the content is requested as version-set properties rather than as
    // activity-content properties.
    CLOSED_ACTIVITY_COMPOSITE_DEF.activityProperties = CLOSED_ACTIVITY_BASIS_PROPERTY_NAMES;
    CLOSED_ACTIVITY_COMPOSITE_DEF.versionSetProperties = CLOSED_ACTIVITY_CONTENT_PROPERTY_NAMES;
  }

  /**
   * The Property Set of activities of open workspaces.
   *
   * Additional properties:
   *
   * ActivityContentProperties
   *  - DAV:auto-update
   *
   * VCR Wrapper properties (unless the classic open activity query is forced)
   *  - DAV:workspace
   */
  static final ActivityCompositeDef OPEN_ACTIVITY_COMPOSITE_DEF = new ActivityCompositeDef();
  static
  {
    final String[] OPEN_ACTIVITY_BASIS_PROPERTY_NAMES = new String[]
                { "DAV:displayname",
                  "DAV:workspace",
                  "DAV:creator-displayname",
                  VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
                  VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
                  VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
                  VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
                  VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
                  VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName() };
    final String[] OPEN_ACTIVITY_CONTENT_PROPERTY_NAMES = new String[]
                { "DAV:displayname",
                  "DAV:auto-update",
                  "DAV:resourcetype",
                  "DAV:getcontentlength",
                  VfsXcmProperty.PATH.getCompletePropertyName(),
                  VfsXcmProperty.DELETED.getCompletePropertyName(),
                  VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
                  VfsXcmProperty.HAS_FOREIGN_CHECKOUT.getCompletePropertyName(),
                  VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName() };
    final String[] OPEN_ACTIVITY_VCR_PROPERTY_NAMES = new String[]
                { VfsXcmProperty.OBJECT_ID.getCompletePropertyName(),
                  VfsXcmProperty.PATH.getCompletePropertyName(),
                  VfsXcmProperty.DELETED.getCompletePropertyName(),
                  VfsXcmProperty.HAS_FOREIGN_CHECKOUT.getCompletePropertyName(),
                  VfsXcmProperty.EXCLUSIVE_CHECKOUT.getCompletePropertyName(),
                  "DAV:displayname",
                  "DAV:resourcetype",
                  "DAV:workspace",
                  "DAV:getlastmodified",
                  "DAV:creationdate",
                  "DAV:creator-displayname",
                  "DAV:checked-in",
                  "DAV:getetag",
                  "DAV:getcontentlength" };
    OPEN_ACTIVITY_COMPOSITE_DEF.activityProperties = OPEN_ACTIVITY_BASIS_PROPERTY_NAMES;
    // For open activities, the content is requested as activity-content properties, and the
    // version-set properties are not set here.
    OPEN_ACTIVITY_COMPOSITE_DEF.activityContentProperties = OPEN_ACTIVITY_CONTENT_PROPERTY_NAMES;
    // The flag is read once, when the class is loaded. If the classic query is forced,
    // vcrProperties keeps whatever value ActivityCompositeDef starts with, and a later change of
    // the flag has no effect on this definition.
    if (!EnvironmentVariables.FORCE_CLASSIC_OPEN_ACTIVITY_QUERY)
    {
      OPEN_ACTIVITY_COMPOSITE_DEF.vcrProperties = OPEN_ACTIVITY_VCR_PROPERTY_NAMES;
    }
  }

  /**
   * The Property Set of an empty activity
   */
  static final ActivityCompositeDef EMPTY_ACTIVITY_COMPOSITE_DEF = new ActivityCompositeDef();
  static
  {
    final String[] EMPTY_ACTIVITY_BASIS_PROPERTY_NAMES = new String[]
        { "DAV:displayname",
          VfsXcmProperty.ACTIVITY_CONTENT_SET.getCompletePropertyName(),
          VfsXcmProperty.VERSION_SET_STATE.getCompletePropertyName(),
          VfsXcmClientProperty.WORKSPACE.getCompletePropertyName(),
          VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName(),
          VfsXcmClientProperty.CLIENT_ID.getCompletePropertyName(),
          VfsXcmProperty.RESOURCE_TYPE.getCompletePropertyName() };
    // Only activity properties are set for an empty activity. They include the activity content
    // set itself rather than properties of its members.
    EMPTY_ACTIVITY_COMPOSITE_DEF.activityProperties = EMPTY_ACTIVITY_BASIS_PROPERTY_NAMES;
  }

  static final boolean PUT_CHANGED_FILE_CONTENT = true;
  static final boolean DONT_PUT_CHANGED_FILE_CONTENT = false;

  static final String[] EMPTY_STRING_ARRAY = new String[0];
  static final IVfsWorkspace[] EMPTY_WORKSPACE_ARRAY = new IVfsWorkspace[0];
  static final IWorkspace[] EMPTY_DV_WORKSPACE_ARRAY = new IWorkspace[0];
  static final IVfsActivity[] EMPTY_ACTIVITY_ARRAY = new IVfsActivity[0];
  private static final IVfsActivityRecordedFolderItem[] EMPTY_OPEN_ACTIVITY_ITEMS = new IVfsActivityRecordedFolderItem[0];
  private static final IVfsVersion[] EMPTY_CLOSED_ACTIVITY_ITEMS = new IVfsVersion[0];
  private static final IVfsActivityElement[] EMPTY_ACTIVITY_ELEMENTS = new IVfsActivityElement[0];
  private static final IVfsCheckinCollision[] EMPTY_CHECKIN_COLLISIONS = new IVfsCheckinCollision[0];
  private static final VfsActionOnActivity[] EMPTY_ACTIONS_ARRAY = new VfsActionOnActivity[0];

  static final String[] DEFAULT_ACTIVITY_PROPERTY_NAME_ARRAY =
      new String[] { VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName() };
  static final String DEFAULT_ACTIVITY_PROPERTY_NAME = VfsXcmClientProperty.DEFAULT_ACTIVITY.getCompletePropertyName();
  /**
   * The property object is created once, at class load, through the factory. The same array
   * instance is shared by every use.
   */
  static final IProperty[] DEFAULT_ACTIVITY_PROPERTY_ARRAY =
      new IProperty[] { PropertyFactoryAccess.getFactory().createProperty(VfsXcmClientProperty.getNamespacePrefix(),
                                                                          VfsXcmClientProperty.DEFAULT_ACTIVITY.getPropertyName()) };

  static final String EMPTY_NAME = "";

  static final String ACTIVITY_NAME_PREFIX = "act";
  static final String DEFAULT_ACTIVITY_NAME_PREFIX = "default";
  static final String DELETION_ACTIVITY_NAME_PREFIX = "default_hierarchical_deletion";
  static final String DISCARD_ACTIVITY_NAME_PREFIX = "default_immediate_discard";
  static final String NAMECLASH_ACTIVITY_NAME_PREFIX = "default_nameclash_deletion";
  static final String UNDELETION_ACTIVITY_NAME_PREFIX = "default_integratecollision_undeletion";

  /**
   * The repository must not be null, because the manager is taken from it right away.
   */
  VfsActivity(VfsRepository repository, IActivity dvActivity)
  {
    m_dvActivity = dvActivity;
    m_repository = repository;
    m_vfsManager = repository.getVersionedFileSystemManager();
  }

  /**
   * @return the repository the activity belongs to
   */
  VfsRepository getRepository()
  {
    return m_repository;
  }
  
  /**
   * The first character must be an ASCII letter or '_'. The following characters may also be
   * digits or spaces. The failure is recorded only when loggingOn is set, but the VfsException is
   * thrown in either case.
   */
  static void checkActivityName(String name, boolean loggingOn) throws VfsException
  {
    // An empty name fails here with StringIndexOutOfBoundsException rather than VfsException, so
    // callers must pass at least one character.
    char c = name.charAt(0);
    if ( ('a'<=c && c<='z') || ('A'<=c && c<='Z') || c=='_' )
    {
      for (int i=1; i<name.length(); i++)
      {
        c = name.charAt(i);
        // This is the same character set that mangleActivityName passes through unchanged, so a
        // mangled name contains only characters this check accepts, apart from its first
        // character.
        if ( ('a'<=c && c<='z') || ('A'<=c && c<='Z') || ('0'<=c && c<='9') || c=='_' || c==' ')
          continue;
        
        if (loggingOn)
        {
          VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null, 
                                "The activity name is invalid (must only contain US-ASCII letters, digits and '_', ' '): " + name);
        }
        throw new VfsException( "The activity name is invalid (must only contain US-ASCII letters, digits and '_', ' ')");
      }
    }
    else
    {
      if (loggingOn)
      {
        VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, null, 
                              "The activity name is invalid (must start with US-ASCII letter or '_'): " + name);
      }
      throw new VfsException( "The activity name is invalid (must only start with US-ASCII letter or '_')");
    }
  }

      
  private static final boolean DONT_SPECIAL_MANGLING_OF_FIRST_CHARACTER = false;

  private static final String[] hexValuesOfCharacters = 
      { "_00_",
        "_01_",
        "_02_",
        "_03_",
        "_04_",
        "_05_",
        "_06_",
        "_07_",
        "_08_",
        "_09_",
        "_0a_",
        "_0b_",
        "_0c_",
        "_0d_",
        "_0e_",
        "_0f_",
        "_10_",
        "_11_",
        "_12_",
        "_13_",
        "_14_",
        "_15_",
        "_16_",
        "_17_",
        "_18_",
        "_19_",
        "_1a_",
        "_1b_",
        "_1c_",
        "_1d_",
        "_1e_",
        "_1f_",
        "_20_",  // blank
        "_21_",  // !
        "_22_",  // "
        "_23_",  // #
        "_24_",  // $
        "_25_",  // %
        "_26_",  // &
        "_27_",  // '
        "_28_",  // (
        "_29_",  // )
        "_2a_",  // *
        "_2b_",  // +
        "_2c_",  // ,
        "_2d_",  // -
        "_2e_",  // .
        "_2f_",  // /
        "_30_",  // 0
        "_31_",  // 1
        "_32_",  // 2
        "_33_",  // 3
        "_34_",  // 4
        "_35_",  // 5
        "_36_",  // 6
        "_37_",  // 7
        "_38_",  // 8
        "_39_",  // 9
        "_3a_",  // :
        "_3b_",  // ;
        "_3c_",  // <
        "_3d_",  // =
        "_3e_",  // >
        "_3f_",  // ?
        "_40_",  // @
        "_41_",  // A
        "_42_",  // B
        "_43_",  // C
        "_44_",  // D
        "_45_",  // E
        "_46_",  // F
        "_47_",  // G
        "_48_",  // H
        "_49_",  // I
        "_4a_",  // J
        "_4b_",  // K
        "_4c_",  // L
        "_4d_",  // M
        "_4e_",  // N
        "_4f_",  // O
        "_50_",  // P
        "_51_",  // Q
        "_52_",  // R
        "_53_",  // S
        "_54_",  // T
        "_55_",  // U
        "_56_",  // V
        "_57_",  // W
        "_58_",  // X
        "_59_",  // Y
        "_5a_",  // Z
        "_5b_",  // [
        "_5c_",  // \
        "_5d_",  // ]
        "_5e_",  // ^
        "_5f_",  // _
        "_60_",  // `
        "_61_",  // a
        "_62_",  // b
        "_63_",  // c
        "_64_",  // d
        "_65_",  // e
        "_66_",  // f
        "_67_",  // g
        "_68_",  // h
        "_69_",  // i
        "_6a_",  // j
        "_6b_",  // k
        "_6c_",  // l
        "_6d_",  // m
        "_6e_",  // n
        "_6f_",  // o
        "_70_",  // p
        "_71_",  // q
        "_72_",  // r
        "_73_",  // s
        "_74_",  // t
        "_75_",  // u
        "_76_",  // v
        "_77_",  // w
        "_78_",  // x
        "_79_",  // y
        "_7a_",  // z
        "_7b_",  // {
        "_7c_",  // |
        "_7d_",  // }
        "_7e_",  // ~
        "_7f_",
        "_80_",
        "_81_",
        "_82_",
        "_83_",
        "_84_",
        "_85_",
        "_86_",
        "_87_",
        "_88_",
        "_89_",
        "_8a_",
        "_8b_",
        "_8c_",
        "_8d_",
        "_8e_",
        "_8f_",
        "_90_",
        "_91_",
        "_92_",
        "_93_",
        "_94_",
        "_95_",
        "_96_",
        "_97_",
        "_98_",
        "_99_",
        "_9a_",
        "_9b_",
        "_9c_",
        "_9d_",
        "_9e_",
        "_9f_",
        "_a0_",
        "_a1_", // ¡
        "_a2_", // ¢
        "_a3_", // £
        "_a4_", // ¤ 
        "_a5_", // ¥
        "_a6_", // ¦
        "_a7_", // §
        "_a8_", // ¨
        "_a9_", // ©
        "_aa_", // ª 
        "_ab_", // «  
        "_ac_", // ¬
        "_ad_",
        "_ae_", // ®
        "_af_", // ¯
        "_b0_", // °
        "_b1_", // ±
        "_b2_", // ²
        "_b3_", // ³
        "_b4_", // ´
        "_b5_", // µ 
        "_b6_", // ¶
        "_b7_", // · 
        "_b8_", // ¸
        "_b9_", // ¹
        "_ba_", // º
        "_bb_", // » 
        "_bc_", // ¼
        "_bd_", // ½
        "_be_", // ¾
        "_bf_", // ¿
        "_c0_", // À  
        "_c1_", // Á 
        "_c2_", // Â 
        "_c3_", // Ã   
        "_c4_", // Ä 
        "_c5_", // Å 
        "_c6_", // Æ 
        "_c7_", // Ç 
        "_c8_", // È 
        "_c9_", // É 
        "_ca_", // Ê 
        "_cb_", // Ë   
        "_cc_", // Ì  
        "_cd_", // Í 
        "_ce_", // Î 
        "_cf_", // Ï
        "_d0_", // Ð 
        "_d1_", // Ñ 
        "_d2_", // Ò   
        "_d3_", // Ó 
        "_d4_", // Ô 
        "_d5_", // Õ
        "_d6_", // Ö  
        "_d7_", // ×  
        "_d8_", // Ø 
        "_d9_", // Ù 
        "_da_", // Ú 
        "_db_", // Û 
        "_dc_", // Ü 
        "_dd_", // Ý 
        "_de_", // Þ 
        "_df_", // ß 
        "_e0_", // à 
        "_e1_", // á 
        "_e2_", // â 
        "_e3_", // ã   
        "_e4_", // ä  
        "_e5_", // å  
        "_e6_", // æ  
        "_e7_", // ç 
        "_e8_", // è 
        "_e9_", // é  
        "_ea_", // ê 
        "_eb_", // ë  
        "_ec_", // ì 
        "_ed_", // í 
        "_ee_", // î 
        "_ef_", // ï 
        "_f0_", // ð  
        "_f1_", // ñ 
        "_f2_", // ò 
        "_f3_", // ó 
        "_f4_", // ô 
        "_f5_", // õ 
        "_f6_", // ö 
        "_f7_", // ÷ 
        "_f8_", // ø  
        "_f9_", // ù 
        "_fa_", // ú  
        "_fb_", // û 
        "_fc_", // ü 
        "_fd_", // ý  
        "_fe_", // þ 
        "_ff_" }; // ÿ 
  
  /**
   * Letters, digits, '_' and ' ' are copied unchanged, and every other character is replaced by
   * its four-character table entry. The output therefore can be up to four times as long as the
   * input, plus four characters for the "_FC_" marker.
   */
  private static String mangleActivityName( String name, boolean specialManglingOfFirstCharacter )
  {
    // The capacity is only a starting size, and the buffer grows as hex entries are appended.
    StringBuffer mangledActivityName = new StringBuffer( name.length() );
    
    int nextCharacterIndex = 0;
    
    // Optionally keep a leading letter or '_' as it is and mark any other first character with "_FC_"
    if (specialManglingOfFirstCharacter)
    {
      // When the marking is requested, the name must not be empty, because charAt(0) needs a
      // character.
      char firstCharacter = name.charAt(nextCharacterIndex);
      if ( ('a'<=firstCharacter && firstCharacter<='z') || ('A'<=firstCharacter && firstCharacter<='Z') || firstCharacter=='_' )
      {
        mangledActivityName.append( firstCharacter );
        nextCharacterIndex++;
      }
      else
      {
        // The marker is added in front of the first character, and that character still goes
        // through the loop below. So "1x" becomes "_FC_1x", because digits pass unchanged, and
        // "-x" becomes "_FC__2d_x".
        mangledActivityName.append( "_FC_" );
      }
    }
    
    for (; nextCharacterIndex<name.length(); ++nextCharacterIndex)
    {
      char currentCharacter = name.charAt(nextCharacterIndex);
      if ( ( 'a'<=currentCharacter && currentCharacter<='z' ) || 
           ( 'A'<=currentCharacter && currentCharacter <='Z' ) ||
           ( '0'<=currentCharacter && currentCharacter<='9' ) ||
             currentCharacter=='_' || 
             currentCharacter==' ')
      {
        mangledActivityName.append( currentCharacter );
      }
      else
      {
        // The table has exactly 256 entries and is indexed by the character code; a character
        // above U+00FF is written as its hex code between underscores in the same way. With the
        // table's own row for '-', the name "my-ws" becomes "my_2d_ws".
        mangledActivityName.append( currentCharacter < hexValuesOfCharacters.length
                                    ? hexValuesOfCharacters[ currentCharacter ]
                                    : "_" + Integer.toHexString( currentCharacter ) + "_" );
      }
    }
    
    return mangledActivityName.toString();
    
  }

  static String mangleUserName( String userName )
  {
    // User names are mangled without first-character marking, so a leading digit stays as it is
    // and there is no "_FC_" marker.
    return mangleActivityName( userName, DONT_SPECIAL_MANGLING_OF_FIRST_CHARACTER );
  }

  /**
   * Removes a leading and a trailing slash, replaces the remaining slashes by underscores
   * and then applies the method {@link #mangleActivityName(String, boolean)} to eliminate
   * special characters.
   * 
   * @param absoluteRemotePath
   * @return the mangled path
   */
  static String mangleRemotePath( String absoluteRemotePath )
  {
    // The path must not be empty, because charAt(0) needs a character. It must also be more than a
    // single "/": for "/" alone, begin is 1 and end is 0, which gives a negative length.
    final int begin = absoluteRemotePath.charAt(0) == '/' ? 1 : 0;
    final int end = absoluteRemotePath.charAt( absoluteRemotePath.length()-1 ) == '/' ? absoluteRemotePath.length()-1 : absoluteRemotePath.length();
    final int len = end - begin;
    
    // remove leading and trailing slash
    char[] pathWithoutLeadingAndTrailingSlash = new char[len];
    // For example, "/ws/dev/" becomes "ws/dev", and the loop below turns that into "ws_dev". Only
    // one slash is stripped at each end, so "//a" keeps one leading slash, and that slash then
    // becomes "_".
    absoluteRemotePath.getChars( begin, end, pathWithoutLeadingAndTrailingSlash, 0 );

    // replace slashes by underscores  
    final StringBuffer pathWithReplacedSlashes = new StringBuffer( len );
    // Inserting at index 0 into the empty buffer has the same effect as an append.
    pathWithReplacedSlashes.insert( 0, pathWithoutLeadingAndTrailingSlash );
    for(int i = 0; i < pathWithReplacedSlashes.length(); i++)
    {
      if (pathWithReplacedSlashes.charAt( i ) == '/')
      {
        pathWithReplacedSlashes.setCharAt( i, '_' );
      }
    }
    
    // mangle any restricted characters that are possibly contained in the path
    return mangleActivityName( pathWithReplacedSlashes.toString(), DONT_SPECIAL_MANGLING_OF_FIRST_CHARACTER );
  }

  /**
   * Uses the prefix {@link VfsActivity#ACTIVITY_NAME_PREFIX}.
   * Returns a suggestion for an unused activity name that the user can use for an activity 
   * in the given workspace.
   * 
   * It is not 100% guaranteed that the suggested activity name is unused as there is 
   * a small time delta between requesting an activity name and creating the activity with that 
   * name.
   * @param workspace the workspace in which the activity shall live
   * @return a suggestion for an unused activity name
   * 
   * @see #generateNameForActivityInWorkspace(IVfsWorkspace, String)
   */
  static String generateNameForActivityInWorkspace(IVfsWorkspace workspace)
  {
    return generateNameForActivityInWorkspace(workspace, ACTIVITY_NAME_PREFIX);
  }
  
  static String generateNameForDefaultActivityInWorkspace(IVfsWorkspace workspace)
  {
    return generateNameForActivityInWorkspace(workspace, DEFAULT_ACTIVITY_NAME_PREFIX);
  }
  
  /**
   * Uses the scheme 
   *   <code><i>prefix</i>_w_<i>mangled-workspace-path</i>_u_<i>mangled-user-name</i>_t_<i>current-time</i></code>
   * as activity name for the given workspace. If the name would get too long, the mangled
   * workspace name is used instead of the workspace path.
   * 
   * It is not 100% guaranteed that the generated activity name is unused as there is 
   * a small time delta between requesting an activity name and creating the activity with that 
   * name.
   * @param workspace the workspace in which the activity shall live
   * @param prefix the prefix for the activity name. 
   *               Possible values:
   *               - {@link VfsActivity#ACTIVITY_NAME_PREFIX}
   *               - {@link VfsActivity#DEFAULT_ACTIVITY_NAME_PREFIX}
   *               - {@link VfsActivity#DELETION_ACTIVITY_NAME_PREFIX}
   *               - {@link VfsActivity#DISCARD_ACTIVITY_NAME_PREFIX}
   *               - {@link VfsActivity#NAMECLASH_ACTIVITY_NAME_PREFIX}
   *               - {@link VfsActivity#UNDELETION_ACTIVITY_NAME_PREFIX}
   * @return a suggestion for an unused activity name
   */
  static String generateNameForActivityInWorkspace(IVfsWorkspace workspace, String prefix)
  {
    // The workspace must be a VfsWorkspace, because the connection template id is read through a
    // cast.
    final String userName = mangleUserName(workspace.getContext().getUserName(((VfsWorkspace)workspace).getConnectionTemplateId()));
    final String currentTime = getCurrentTimeInActivityFormat();
    
    String workspacePath = null; 
    try
    {
      // If the browse path cannot be determined, the absolute remote path is used instead, and it
      // is mangled the same way.
      workspacePath = mangleRemotePath(workspace.getBrowsePath());
    }
    catch (VfsException e)
    {
      LogUtil.traceCaughtException(LOCATION, e, 300);
      // fall back solution:
      workspacePath = mangleRemotePath(workspace.getAbsoluteRemotePath());
    }
    
    final int UUID_length = 37;
    final int reservedSlashesUnderscoresAndDots = 9;
    final int activityNameLimit = 255;
    // The three separators "_w_", "_u_" and "_t_" account for the 9 reserved characters, and 37
    // more are held back, so that the whole name stays within 255. For example, with prefix "act"
    // (3), a mangled user name of 8 and a time string of 14 characters, 255 - 3 - 8 - 14 - 9 - 37
    // = 184 characters remain for the workspace path.
    final int remainingCharactersForWorkspacePath = activityNameLimit - prefix.length() - userName.length() - currentTime.length() - reservedSlashesUnderscoresAndDots - UUID_length;
    if (workspacePath.length() > remainingCharactersForWorkspacePath)
    {
      // The workspace name is mangled without first-character marking, the same way as the path.
      // Its length is not checked against the limit again.
      workspacePath = mangleActivityName(workspace.getName(), false);
    }

    // For example, prefix "act", path "ws_dev" and user "user1" give "act_w_ws_dev_u_user1_t_"
    // followed by the time string.
    return prefix + "_w_" + workspacePath + "_u_" + userName + "_t_" + currentTime; 
  }

}
