/*
 * Caches client preferences held in a JFace IPreferenceStore: external diff and merge commands
 * with their parameters, workspace-monitor switches, decorator switches, automerge options and a
 * per-extension automerge exclusion list. The constructor first writes missing defaults into the
 * store and then copies the stored values into fields. Getters read only those fields, while each
 * setter updates its field and writes the same value to the store under its key. The exclusion
 * list is kept as a newline-separated string plus a parallel string of '1'/'0' flags, and is also
 * parsed into a table from extension to Boolean that lookups consult.
 */
package com.dranero.dtr.client.eclipse.preference;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Interface for setting and accessing client-level preferences.
 */
public class DtrPreferenceManager
{
    /**
     * Single backing store for every key below. Setters write through to it, and loadValues reads
     * the cached fields back from it, so the fields reflect the store only as of the last load or
     * the last setter call.
     */
    private IPreferenceStore fStore;



    /**
     * Command strings for the external tools, stored and returned verbatim. Nothing in this class
     * parses or validates them.
     */
    private String fExternalDiffCommand;
    private String fExternalDiffParameters;
    /**
     * Free-form type strings kept next to the parameter strings. This class only stores and
     * returns them and never interprets their content.
     */
    private String fExternalDiffParametersType;
    private String fExternalMergeCommand;
    private String fExternalMergeParameters;
    private String fExternalMergeParametersType;
    
    
    // The 'master' switch enabling the external tools
    private boolean fUseExternalDiff;
    /**
     * Read with getBoolean and never given a default here, so both master switches are false until
     * a setter stores true.
     */
    private boolean fUseExternalMerge;
    
    private boolean fUse3wayDiff;   // Activate Three-Way-Diff


    /**
     * Workspace monitor switches. setDefaultValues stores true for all five when absent, so
     * monitoring starts fully enabled.
     */
    private boolean fWorkspaceMonitorGeneral;
    private boolean fWorkspaceMonitorAdd;
    private boolean fWorkspaceMonitorDelete;
    private boolean fWorkspaceMonitorMove;
    private boolean fWorkspaceMonitorEdit;
    
    /**
     * Of these decorator switches, only the project decorator gets an explicit default (false).
     * The others read as false from an absent key until their setters are called.
     */
    private boolean fShowProjectDecorator;
    private boolean fShowLocalIconIfCheckedOutForCreateDecorator;
    private boolean fShowRemoteIconIfCheckedOutForDeleteDecorator;
    private boolean fShowUpToDateIconDecorator;
    private boolean fUseApplicationFileIconsDecorator;
    
    // autoMerge options
    private boolean  fAutomergeMarkAsResolved;
    private boolean  fAutomergeForce;

    /**
     * Newline-separated extension names. Entry n lines up with character n of
     * fAutoMergeExclusionFlag, and both strings are always written to the store together.
     */
    private String fAutoMergeExclusionList;
    private String fAutoMergeExclusionFlag;
    /**
     * Raw Hashtable from each extension token to Boolean.TRUE when its flag character is '1'. It
     * is rebuilt by loadValues and by setAutoMergeExclusions, and only
     * isAutoMergeExcludedExtension reads it.
     */
    private Hashtable fCurrentExclusionExtension;
    
    

    /**
     * Store keys. Renaming any of these strings leaves values saved under the old key unread, so
     * stored user settings would silently fall back to defaults.
     */
    private static final String EXT_DIFF           = "externalDiff";
    private static final String EXT_DIFF_PARAM     = "externalDiffParameters";
    private static final String EXT_DIFF_PARAM_TYPE= "externalDiffParametersType";
    private static final String EXT_MERGE          = "externalMerge";
    private static final String EXT_MERGE_PARAM    = "externalMergeParameters";
    private static final String EXT_MERGE_PARAM_TYPE  = "externalMergeParametersType";
    
    private static final String INT_EXT_SWITCH_DIFF  = "useExternalDIFF";
    private static final String INT_EXT_SWITCH_MERGE = "useExternalMERGE";
    
    private static final String THREE_WAY_DIFF_SWITCH  = "use3way";    // Activate 3-way-diff
   
    private static final String WORKSPACE_MONITOR_GENERAL  = "workspaceMonitor_GENERAL"; 
    private static final String WORKSPACE_MONITOR_ADD      = "workspaceMonitor_ADD";
    private static final String WORKSPACE_MONITOR_DELETE   = "workspaceMonitor_DELETE";
    private static final String WORKSPACE_MONITOR_MOVE     = "workspaceMonitor_MOVE";
    private static final String WORKSPACE_MONITOR_EDIT     = "workspaceMonitor_EDIT";
    
    /**
     * These decorator keys are public, unlike the rest, so other code can refer to the same store
     * entries by name.
     */
    public static final String SHOW_PROJECT_DECORATOR     = "showProjectDecorator";
    public static final String SHOW_LOCAL_DECORATOR       = "showLocalDecorator";
    public static final String SHOW_REMOTE_DECORATOR      = "showRemoteDecorator";
    private static final String SHOW_UPTODATE_DECORATOR    = "showUpToDateDecorator";
    public static final String USE_APPLICATION_ICONS      = "useApplicationIcons";

    
    private static final String AUTOMERGE_MARK_CONFLICT_AS_RESOLVED = "MarkAsresolved";
    private static final String AUTOMERGE_FORCE                     = "ForceAutomerge";
    
    /**
     * Neither key is loaded into a field here. The single-activity-trace key is forced to false on
     * every construction by setDefaultValues.
     */
    public static final String KEY_SINGLE_ACTIVITY_TRACE = "dtrSingleActivityTraceSwitchedOn";
    public static final String KEY_AUTOSAVE_BEFORE_CHECKIN = "autoSave_beforeCheckin";
    
    /**
     * Prefixes that are joined with a server URL to form one key per server. See
     * getPreferenceKeyOfPingTimeout.
     */
    private static final String KEYPART_PING_TIMEOUT     = "pingTimeout_";
    private static final String KEYPART_PING_REPETITIONS = "pingRepetitions_";
    

    // Keys for the automerge extension exclusions
    private static final String   AUTOMERGE_EXCLUSIONLIST = "automerge_exclusionlist";
    private static final String   AUTOMERGE_EXCLUSIONFLAG = "automerge_exclusionflag";
    


    /**
     * Defaults must be written before loadValues runs, so that a fresh store yields true for the
     * monitor switches instead of getBoolean's false.
     */
    public DtrPreferenceManager(IPreferenceStore store)
    {
        fStore = store;
        setDefaultValues();
        loadValues();
    }

    /**
     * Writes current values, not store defaults, and only for keys the store does not yet contain,
     * so a user's earlier choices survive a restart.
     */
    protected void setDefaultValues()
    {
        // Each check is independent, so a store that holds some keys keeps those values and gains
        // only the missing ones.
        if (! fStore.contains(WORKSPACE_MONITOR_GENERAL)) 
            fStore.setValue(WORKSPACE_MONITOR_GENERAL, true);

        if (! fStore.contains(WORKSPACE_MONITOR_ADD))
            fStore.setValue(WORKSPACE_MONITOR_ADD, true);
        
        if (! fStore.contains(WORKSPACE_MONITOR_MOVE)) 
            fStore.setValue(WORKSPACE_MONITOR_MOVE, true);
        
        if (! fStore.contains(WORKSPACE_MONITOR_DELETE)) 
            fStore.setValue(WORKSPACE_MONITOR_DELETE, true);
        
        if (! fStore.contains(WORKSPACE_MONITOR_EDIT)) 
            fStore.setValue(WORKSPACE_MONITOR_EDIT, true);
            
        if (! fStore.contains(SHOW_PROJECT_DECORATOR)) 
            fStore.setValue(SHOW_PROJECT_DECORATOR, false);
        
        if (! fStore.contains(AUTOMERGE_FORCE)) 
            fStore.setValue(AUTOMERGE_FORCE, false);
       
        if (! fStore.contains(AUTOMERGE_MARK_CONFLICT_AS_RESOLVED)) 
            fStore.setValue(AUTOMERGE_MARK_CONFLICT_AS_RESOLVED, false);

        // Automerge-Extension-Exclusionlist
        if (! fStore.contains(AUTOMERGE_EXCLUSIONLIST)) 
        {
            // The flag string is written only when the list is absent, and always together with
            // it, so the default list and its matching all-'1' flags go in as a pair.
            fStore.setValue(AUTOMERGE_EXCLUSIONLIST, DEFAULT_EXTENSION_EXCLSUIONLIST);
            fStore.setValue(AUTOMERGE_EXCLUSIONFLAG, DEFAULT_EXTENSION_EXCLUSIONFLAG);
        }
        
        // Written unconditionally, so this switch reads false after every construction, whatever
        // was stored before.
        fStore.setValue(KEY_SINGLE_ACTIVITY_TRACE, false); 
    }


    /**
     * Refreshes every cached field from the store and rebuilds the exclusion table. For absent
     * keys, JFace returns "" for strings and false for booleans.
     */
    protected void loadValues()
    {
        fExternalDiffCommand = fStore.getString(EXT_DIFF);
        fExternalMergeCommand = fStore.getString(EXT_MERGE);
        fExternalDiffParameters = fStore.getString(EXT_DIFF_PARAM);
        fExternalMergeParameters = fStore.getString(EXT_MERGE_PARAM);
        
        // These three keys never receive a default, so a new store leaves the external diff, the
        // three-way diff and the external merge off.
        fUseExternalDiff  = fStore.getBoolean(INT_EXT_SWITCH_DIFF);
        fUse3wayDiff      = fStore.getBoolean(THREE_WAY_DIFF_SWITCH);
        fUseExternalMerge = fStore.getBoolean(INT_EXT_SWITCH_MERGE);
        fWorkspaceMonitorDelete = fStore.getBoolean(WORKSPACE_MONITOR_DELETE);
        fWorkspaceMonitorAdd = fStore.getBoolean(WORKSPACE_MONITOR_ADD);
        fWorkspaceMonitorGeneral = fStore.getBoolean(WORKSPACE_MONITOR_GENERAL);
        fWorkspaceMonitorEdit = fStore.getBoolean(WORKSPACE_MONITOR_EDIT);
        fWorkspaceMonitorMove = fStore.getBoolean(WORKSPACE_MONITOR_MOVE);
        fExternalMergeParametersType = fStore.getString(EXT_MERGE_PARAM_TYPE);
        fExternalDiffParametersType = fStore.getString(EXT_DIFF_PARAM_TYPE);
        fShowProjectDecorator = fStore.getBoolean(SHOW_PROJECT_DECORATOR);
        fShowLocalIconIfCheckedOutForCreateDecorator = fStore.getBoolean(SHOW_LOCAL_DECORATOR);
        fShowRemoteIconIfCheckedOutForDeleteDecorator = fStore.getBoolean(SHOW_REMOTE_DECORATOR);
        fShowUpToDateIconDecorator = fStore.getBoolean(SHOW_UPTODATE_DECORATOR);
        fUseApplicationFileIconsDecorator = fStore.getBoolean(USE_APPLICATION_ICONS);
        fAutomergeForce = fStore.getBoolean(AUTOMERGE_FORCE);
        fAutomergeMarkAsResolved = fStore.getBoolean(AUTOMERGE_MARK_CONFLICT_AS_RESOLVED);
        
        // Automerge-Extension-Exclusionlist
        fAutoMergeExclusionList = fStore.getString(AUTOMERGE_EXCLUSIONLIST);
        fAutoMergeExclusionFlag = fStore.getString(AUTOMERGE_EXCLUSIONFLAG);
        // A new table is created on each call, so entries from an earlier load never leak into
        // this one.
        fCurrentExclusionExtension = new Hashtable();
        // Without a stored list the table stays empty, and isAutoMergeExcludedExtension returns
        // false before consulting it.
        if (fStore.contains(AUTOMERGE_EXCLUSIONLIST))
        {
            // StringTokenizer skips empty tokens, so blank lines and a trailing newline consume no
            // flag character.
            StringTokenizer tokenizer = new StringTokenizer( fAutoMergeExclusionList, "\n");
            int i = 0;
            while ( tokenizer.hasMoreTokens() )
            {
                String elem = tokenizer.nextToken();  
                // Flags pair with tokens by position. For the list "xlf\nwsdef" and the flags
                // "10", xlf maps to true and wsdef to false. A flag string shorter than the token
                // count makes charAt throw StringIndexOutOfBoundsException, which escapes the
                // constructor.
                fCurrentExclusionExtension.put (elem, new Boolean( fAutoMergeExclusionFlag.charAt( i++ ) == '1'));
            }
        }        
    }




    /**
    * @return the currently configured external diff-application
    */
    public String getExternalDiffCommand()
    {
        return fExternalDiffCommand;
    }

    /**
    * @return the currently configured external merge-application
    */
    public String getExternalMergeCommand()
    {
        return fExternalMergeCommand;
    }


    /**
     * Sets the current command to use the external diff command 
     * @param externalDiffCommand the new external diff command
     */
    public void setExternalDiffCommand(String externalDiffCommand)
    {
        fExternalDiffCommand = externalDiffCommand;

        // Field and store are updated together, so the getter and a later loadValues agree.
        // Whether the value also reaches disk depends on the store, since nothing here saves it.
        fStore.setValue(EXT_DIFF, externalDiffCommand);

    }

    /**
     * Sets the current command to use the external merge command 
     * @param externalMergeCommand the new external merge command
     */
    public void setExternalMergeCommand(String externalMergeCommand)
    {
        fExternalMergeCommand = externalMergeCommand;

        fStore.setValue(EXT_MERGE, externalMergeCommand);

    }



    /**
    * @return the currently configured external diff-application parameters
    */
    public String getExternalDiffParameters()
    {
        return fExternalDiffParameters;
    }

    /**
    * @return the currently configured external merge-application parameters
    */
    public String getExternalMergeParameters()
    {
        return fExternalMergeParameters;
    }

    /**
     * Sets the parameters for the external diff command 
     * @param externalDiffParameters the new external diff parameters
     */
    public void setExternalDiffParameters(String externalDiffParameters)
    {
        fExternalDiffParameters = externalDiffParameters;

        fStore.setValue(EXT_DIFF_PARAM, externalDiffParameters);

    }

    /**
     * Sets the parameters for the external merge command 
     * @param externalMergeParameters the new external merge parameters
     */
    public void setExternalMergeParameters(String externalMergeParameters)
    {
        fExternalMergeParameters = externalMergeParameters;

        fStore.setValue(EXT_MERGE_PARAM, externalMergeParameters);

    }

    /**
     * The Master switch, enabling the external'ness of ExternalDIFF
     * @return true, if the external diff tool is to be used
     */
    public boolean isUseExternalDiff()
    {
        return fUseExternalDiff;
    }

    /**
     * Set the master switch to use the externalDIFF
     * @param useExternalDiff boolean, of course
     */
    public void setUseExternalDiff(boolean useExternalDiff)
    {
        fUseExternalDiff = useExternalDiff;

        // Stores the field after assignment, which is the same value as the parameter. The other
        // boolean setters below follow the same write-through pattern.
        fStore.setValue(INT_EXT_SWITCH_DIFF, fUseExternalDiff);

    }



    /**
     * The switch, selecting the external diff tool to be a three way diff tool
     * @return returns true, if the diff tool is  a three way diff tool
     */
    public boolean isUse3wayDiff()
    {
        return fUse3wayDiff;
    }

    /**
     * Set use/disuse  a three way diff tool
     * @param use3wayDiff true is chooses the external externalDiff to be a three way diff tool
     */
    public void setUse3wayDiff(boolean use3wayDiff)
    {
        fUse3wayDiff = use3wayDiff;

        fStore.setValue(THREE_WAY_DIFF_SWITCH, fUse3wayDiff);
    }
    
    /**
     * The Master switch, enabling the external'ness of ExternalMERGE
     * @return true, if the external merge tool is to be used
     */
    public boolean isUseExternalMerge()
    {
        return fUseExternalMerge;
    }

    /**
     * Set the master switch to use the externalMERGE
     * @param useExternalMerge boolean, of course
     */
    public void setUseExternalMerge(boolean useExternalMerge)
    {
        fUseExternalMerge = useExternalMerge;

        fStore.setValue(INT_EXT_SWITCH_MERGE, fUseExternalMerge);
    }




    /**
     * These getters return the value cached at load time or by the matching setter. Changes made
     * to the store by other code are not seen until loadValues runs again.
     */
    public boolean isWorkspaceMonitorAdd() 
    {
        return fWorkspaceMonitorAdd;
    }

    public boolean isWorkspaceMonitorDelete() 
    {
        return fWorkspaceMonitorDelete;
    }

    public boolean isWorkspaceMonitorGeneral() 
    {
        return fWorkspaceMonitorGeneral;
    }

    public boolean isWorkspaceMonitorMove() 
    {
        return fWorkspaceMonitorMove;
    }


    /* Setters */
    public void setWorkspaceMonitorAdd(boolean workspaceMonitorAdd) 
    {
        // Assigns the field and then writes the store, so both stay in step for each monitor
        // switch.
        this.fWorkspaceMonitorAdd = workspaceMonitorAdd;

        fStore.setValue( WORKSPACE_MONITOR_ADD, workspaceMonitorAdd);
    }

    public void setWorkspaceMonitorDelete(boolean workspaceMonitorDelete) 
    {
        this.fWorkspaceMonitorDelete = workspaceMonitorDelete;

        fStore.setValue( WORKSPACE_MONITOR_DELETE, workspaceMonitorDelete);
    }
    
    public void setWorkspaceMonitorGeneral(boolean workspaceMonitorGeneral) 
    {
        this.fWorkspaceMonitorGeneral = workspaceMonitorGeneral;

        fStore.setValue( WORKSPACE_MONITOR_GENERAL, workspaceMonitorGeneral);
    }

    public void setWorkspaceMonitorMove(boolean workspaceMonitorMove) 
    {
        this.fWorkspaceMonitorMove = workspaceMonitorMove;

        fStore.setValue( WORKSPACE_MONITOR_MOVE, workspaceMonitorMove);
    }
    
    
    public boolean isWorkspaceMonitorEdit() {
        return fWorkspaceMonitorEdit;
    }

    public void setWorkspaceMonitorEdit(boolean workspaceMonitorEdit) 
    {
        this.fWorkspaceMonitorEdit = workspaceMonitorEdit;
        fStore.setValue(WORKSPACE_MONITOR_EDIT,  workspaceMonitorEdit);
    }
    

     /**
      * Type getters return "" when the key was never stored, because loadValues reads it with
      * getString.
      */
     public String getExternalMergeParametersType() {
        return fExternalMergeParametersType;
    }

    public void setExternalMergeParametersType(String externalMergeParameterType) 
    {
        this.fExternalMergeParametersType = externalMergeParameterType;
        fStore.setValue(EXT_MERGE_PARAM_TYPE,  externalMergeParameterType);
    }

    
     public String getExternalDiffParametersType() {
        return fExternalDiffParametersType;
    }

    public void setExternalDiffParametersType(String externalDiffParametersType) 
    {
        this.fExternalDiffParametersType = externalDiffParametersType;
        fStore.setValue(EXT_DIFF_PARAM_TYPE,  externalDiffParametersType);
    }



    /**
     * Decorator getters return the cached flag, which defaults to false for each of them when
     * absent from the store.
     */
    public boolean isShowProjectDecorator() {
        return fShowProjectDecorator;
    }

    public void setShowProjectDecorator(boolean showProjectDecorator) 
    {
        this.fShowProjectDecorator = showProjectDecorator;
        fStore.setValue(SHOW_PROJECT_DECORATOR,  fShowProjectDecorator);
    }

    public boolean isShowLocalIconIfCheckedOutForCreateDecorator() {
        return fShowLocalIconIfCheckedOutForCreateDecorator;
    }

    public void setShowLocalIconIfCheckedOutForCreateDecorator(boolean showLocalDecorator) 
    {
        this.fShowLocalIconIfCheckedOutForCreateDecorator = showLocalDecorator;
        fStore.setValue(SHOW_LOCAL_DECORATOR,  fShowLocalIconIfCheckedOutForCreateDecorator);
    }

    public boolean isShowRemoteIconIfCheckedOutForDeleteDecorator() {
        return fShowRemoteIconIfCheckedOutForDeleteDecorator;
    }


    public void setShowRemoteIconIfCheckedOutForDeleteDecorator(boolean showRemoteDecorator) 
    {
        this.fShowRemoteIconIfCheckedOutForDeleteDecorator = showRemoteDecorator;
        fStore.setValue(SHOW_REMOTE_DECORATOR,  fShowRemoteIconIfCheckedOutForDeleteDecorator);
    }

    public boolean isUseApplicationFileIconsDecorator() {
        return fUseApplicationFileIconsDecorator;
    }


    public void setUseApplicationFileIconsDecorator(boolean useApplicationIcons) 
    {
        this.fUseApplicationFileIconsDecorator = useApplicationIcons;
        fStore.setValue(USE_APPLICATION_ICONS,  fUseApplicationFileIconsDecorator);
    }    
    
    
    public boolean isShowUpToDateIconDecorator() {
        return fShowUpToDateIconDecorator;
    }

    public void setShowUpToDateIconDecorator(boolean showUpToDateDecorator) 
    {
        this.fShowUpToDateIconDecorator = showUpToDateDecorator;
        fStore.setValue(SHOW_UPTODATE_DECORATOR,  fShowUpToDateIconDecorator);
    }       
    
    
    /**
     * Both automerge options default to false through setDefaultValues.
     */
    public boolean isAutomergeForce()
    {
        return fAutomergeForce;
    }
    
    
    public boolean isAutomergeMarkAsResolved()
    {
        return fAutomergeMarkAsResolved;
    }

    
    public void setAutomergeForce( boolean force)
    {
        this.fAutomergeForce = force;
        fStore.setValue(AUTOMERGE_FORCE,  force);
    }

    
    public void setAutomergeMarkAsResolved( boolean markAsResolved)
    {
        this.fAutomergeMarkAsResolved = markAsResolved;
        fStore.setValue(AUTOMERGE_MARK_CONFLICT_AS_RESOLVED,  markAsResolved);
    }
    

    /**
     * Builds the preference key for the ping timeout of a server.
     * 
     * @param serverUrl the complete server URL
     * @return the preference key
     */
    public String getPreferenceKeyOfPingTimeout(String serverUrl)
    {
        return KEYPART_PING_TIMEOUT + serverUrl;
    }
    
    public String getPreferenceKeyOfPingRepetitions(String serverUrl)
    {
        // Same scheme as the timeout key, with its own prefix, so the two values for one server
        // never collide.
        return KEYPART_PING_REPETITIONS + serverUrl;
    }
    
    /**
     * Returns the newline-separated list of excluded extensions.
     */
    public String getAutoMergeExclusionList()
    {
        return fAutoMergeExclusionList;
    }
    
    public String getAutoMergeExclusionFlag()
    {
        // One character per list entry, in list order, where '1' marks an extension as excluded
        // and any other character leaves it included.
        return fAutoMergeExclusionFlag;
    }
    
    /**
      * Set a new list and flag for the automerge exclusions   
      */
    public void setAutoMergeExclusions( String exclusionList, String exclusionFlag )
    {
        // Both strings and both store keys are written before parsing. If parsing throws, the
        // store and fields already hold the new values while the table is only partly rebuilt.
        fAutoMergeExclusionList = exclusionList;
        fAutoMergeExclusionFlag = exclusionFlag;
        
        fStore.setValue(AUTOMERGE_EXCLUSIONLIST,  fAutoMergeExclusionList);    
        fStore.setValue(AUTOMERGE_EXCLUSIONFLAG,  fAutoMergeExclusionFlag);
        
        // The existing table is cleared and reused rather than replaced, so any entry not present
        // in the new list disappears.
        fCurrentExclusionExtension.clear();
        StringTokenizer tokenizer = new StringTokenizer( fAutoMergeExclusionList, "\n");
        int i = 0;
        while ( tokenizer.hasMoreTokens() )
        {
            String elem = tokenizer.nextToken();  
            // Uses the same positional pairing as loadValues. The flag string needs at least as
            // many characters as there are non-empty lines in the list.
            fCurrentExclusionExtension.put (elem, new Boolean( fAutoMergeExclusionFlag.charAt( i++ ) == '1'));
        }        
    }
    
    /**
     * Is the exclusion-list set yet?
     */
    public boolean isDefaultAutoMergeExclusionListSet()
    {
        // Tests only whether the key is present in the store. Because setDefaultValues stores the
        // default list when absent, this is true after construction unless the store reports the
        // key as missing.
        return (fStore.contains(AUTOMERGE_EXCLUSIONLIST));    
    }


    /**
     * Is a given extension on the exclusion-list
     */
    public boolean isAutoMergeExcludedExtension( String extension )
    {
        // Returns false when the store holds no list, even if setAutoMergeExclusions has been
        // called on this instance.
        if ( ! isDefaultAutoMergeExclusionListSet() )
            return false;
            
        // Only the argument is lowercased, never the table keys, so a list entry written with
        // capitals never matches. For example, "XLF" becomes "xlf" and matches the default entry.
        extension = extension.toLowerCase();
        
        // An extension that is not in the list gives null, and its result is false, the same as a
        // listed extension whose flag is not '1'.
        Boolean flag = (Boolean) fCurrentExclusionExtension.get( extension );
    
        if ((flag != null) && (flag.booleanValue() == true)) 
            return true;
        return false;
    }   

    /**
     * Used only when the store has no list yet. Each line is one extension, matched as a whole
     * token, and paired by position with DEFAULT_EXTENSION_EXCLUSIONFLAG.
     */
    static public String DEFAULT_EXTENSION_EXCLSUIONLIST = 
                        "mmdiagram\n" +
                        "mmtemplateinstance\n" +
                        "dtlist\n" +
                        "dtlogicalddic\n" +
                        "dtindex\n" +
                        "dtsimpletype\n" +
                        "dtdbview\n" +
                        "dtdbindex\n" +
                        "dtstructure\n" +
                        "dtdbtable\n" +
                        "wdlocalcompintfdef\n" +
                        "wdwindow\n" +
                        "wdviewsetdefinition\n" +
                        "wdnavigation\n" +
                        "wdmodeltype\n" +
                        "wdcomponent\n" +
                        "wdapplication\n" +
                        "wduielib\n" +
                        "wdmodelclass\n" +
                        "wdcompinterfacedef\n" +
                        "wdcontroller\n" +
                        "wduielementdef\n" +
                        "wdapplpropertiesdef\n" +
                        "wdinterfaceview\n" +
                        "wdview\n" +
                        "wdcompconfig\n" +
                        "wdmodel\n" +
                        "wdconfigobject\n" +
                        "wdmessagepool\n" +
                        "wdproperties\n" +
                        "wdlayoutdef\n" +
                        "wdcomponentinterface\n" +
                        "vicheck\n" +
                        "wsprxdef\n" +
                        "videf\n" +
                        "wsdef\n" +
                        "xlf\n" + 
                        "wsmodel";

    // Default Exclusion-Flags (corresponding to the DEFAULT_EXTENSION_EXCLSUIONLIST list). 1 Means "excluded"
    static public String DEFAULT_EXTENSION_EXCLUSIONFLAG = 
        "11111111111111111111111111111111111111";
}
