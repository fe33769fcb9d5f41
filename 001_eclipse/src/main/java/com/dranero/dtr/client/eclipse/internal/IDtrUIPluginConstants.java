package com.dranero.dtr.client.eclipse.internal;

/**
 * Shared constants for the DTR plugin UI. All fields are compile-time constants, so Java copies
 * their values into every class that uses them; after changing a value, recompile the dependents
 * or they keep the old one. The perspective and view ids are the strings the Eclipse workbench
 * uses to find the matching plugin.xml declarations, so each one must stay identical to its
 * declared id. Several values are deliberately equal: PRESTORE_VALUE_VIEW_FOR_ALLUSER and
 * PRESTORE_VALUE_VIEW_WITHOUT_DATE_RANGE are both "*", so a stored value alone cannot tell them
 * apart. Selected workspaces are joined with "\n", so a workspace name that itself contains a
 * newline would come back split into two entries.
 */
public interface IDtrUIPluginConstants {

    /*** ***************************************************** */
    /* ID CONSTANTS */
    /*** ***************************************************** */

    /** id of the dtr perspective */
    public static final String PERSPECTIVE_ID_DTR = "com.dranero.dtr.client.eclipse.DTRPerspective";

    /** id of the repository browser view */
    public static final String VIEW_ID_REPOSITORY_BROWSER = "com.dranero.dtr.client.eclipse.ui.treeBrowser.RepositoryView";

    /** id of the open activities view */
    public static final String VIEW_ID_OPEN_ACTIVITY = "com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenActivityView";

    /** id of the closed activities view */
    public static final String VIEW_ID_CLOSED_ACTIVITY = "com.dranero.dtr.client.eclipse.ui.treeBrowser.ClosedActivityView";

    /** id of the open integration collisions view */
    public static final String VIEW_ID_INTEGRATION_COLLISION = "com.dranero.dtr.client.eclipse.ui.treeBrowser.OpenCollisionView";

    /** id of the repository graph view */
    public static final String VIEW_ID_VERSION_GRAPH = "com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView";

    /** id of the output console */
    public static final String VIEW_ID_COMMAND_OUTPUT = "com.dranero.dtr.client.eclipse.ui.loggerview";

    /**
     * Extension property name that indicates the type of item that is resolved
     * by the view.
     */
    public static final String VIEW_TYPE_ATTRIBUTE_NAME = "type";

    /**
     * Extension property values that indicate the type of item that is
     * resolved
     */
    public static final String VIEW_TYPE_FOLDER_ITEM = "FOLDER_ITEM";

    /** view: view id = Activities/Open Activity */
    public static final String VIEW_TYPE_ACTIVITY_OPEN = "ACTIVITY_OPEN";

    /** view: view id = Activities/Closed Activity */
    public static final String VIEW_TYPE_ACTIVITY_CLOSED = "ACTIVITY_CLOSED";

    /**
     * Value for the "type" attribute, next to FOLDER_ITEM and the activity types. It is the same
     * string as ELEMENT_CATEGORY_VERSION, so comparing a view type against an element category
     * cannot tell the two apart.
     */
    public static final String VIEW_TYPE_VERSION = "VERSION";

    /** Popup menu group id: dynamic group. */
    public static final String POPUPMENU_GROUP_DYNAMIC = "dtr.dynamic"; //$NON-NLS-1$
    /** End marker for popup menu group id: dynamic group. */
    public static final String POPUPMENU_GROUPMARKER_DYNAMIC = "dtr.dynamic-end"; //$NON-NLS-1$
    /** Popup menu group id: comfort group. */
    public static final String POPUPMENU_GROUP_COMFORT = "dtr.comfort"; //$NON-NLS-1$
    /** End marker for popup menu group id: comfort group. */
    public static final String POPUPMENU_GROUPMARKER_COMFORT = "dtr.comfort-end"; //$NON-NLS-1$
    /** Popup menu group id: main 1 group. */
    public static final String POPUPMENU_GROUP_MAIN1 = "dtr.main1"; //$NON-NLS-1$
    /** End marker for popup menu group id: main 1 group. */
    public static final String POPUPMENU_GROUPMARKER_MAIN1 = "dtr.main1-end"; //$NON-NLS-1$
    /** Popup menu group id: main 2 group. */
    public static final String POPUPMENU_GROUP_MAIN2 = "dtr.main2"; //$NON-NLS-1$
    /** End marker for popup menu group id: main 2 group. */
    public static final String POPUPMENU_GROUPMARKER_MAIN2 = "dtr.main2-end"; //$NON-NLS-1$
    /** Popup menu group id: change group. */
    public static final String POPUPMENU_GROUP_CHANGE = "dtr.change"; //$NON-NLS-1$
    /** End marker for popup menu group id: change group. */
    public static final String POPUPMENU_GROUPMARKER_CHANGE = "dtr.change-end"; //$NON-NLS-1$
    /** Popup menu group id: content group. */
    public static final String POPUPMENU_GROUP_CONTENT = "dtr.content"; //$NON-NLS-1$
    /** End marker for popup menu group id: content group. */
    public static final String POPUPMENU_GROUPMARKER_CONTENT = "dtr.content-end"; //$NON-NLS-1$
    /** Popup menu group id: navigation group. */
    public static final String POPUPMENU_GROUP_NAVIGATION = "dtr.navigation"; //$NON-NLS-1$
    /** End marker for popup menu group id: navigation group. */
    public static final String POPUPMENU_GROUPMARKER_NAVIGATION = "dtr.navigation-end"; //$NON-NLS-1$
    /** Popup menu group id: additions 1 group. */
    public static final String POPUPMENU_GROUP_ADDITIONS1 = "dtr.additions1"; //$NON-NLS-1$
    /** End marker for popup menu group id: additions 1 group. */
    public static final String POPUPMENU_GROUPMARKER_ADDITIONS1 = "dtr.additions1-end"; //$NON-NLS-1$
    /** Popup menu group id: additions 2 group. */
    public static final String POPUPMENU_GROUP_ADDITIONS2 = "dtr.additions2"; //$NON-NLS-1$
    /** End marker for popup menu group id: additions 2 group. */
    public static final String POPUPMENU_GROUPMARKER_ADDITIONS2 = "dtr.additions2-end"; //$NON-NLS-1$
    /** Popup menu group id: properties group. */
    public static final String POPUPMENU_GROUP_PROPERTIES = "dtr.properties"; //$NON-NLS-1$
    /** End marker for popup menu group id: properties group. */
    public static final String POPUPMENU_GROUPMARKER_PROPERTIES = "dtr.properties-end"; //$NON-NLS-1$

    /*** ***************************************************** */
    /* PLUGIN.XML constants */
    /*** ***************************************************** */

    /** extension configuration property: id */
    public static final String VIEW_CONFIG_PROP_ID = "id"; //$NON-NLS-1$

    /** extension configuration property: show favorite menu */
    public static final String VIEW_CONFIG_PROP_FAVORITE_MENU = "showFavoriteMenu"; //$NON-NLS-1$

    /** extension configuration property: show switch user menu */
    public static final String VIEW_CONFIG_PROP_SWITCH_USER_MENU = "showSwitchUserMenu"; //$NON-NLS-1$

    /** extension configuration property: show set date range menu */
    public static final String VIEW_CONFIG_PROP_SET_DATE_RANGE_MENU = "showSetDateRangeMenu"; //$NON-NLS-1$

    /** extension configuration property: show workspace filter menu */
    public static final String VIEW_CONFIG_PROP_SET_WSFILTER_MENU = "showWorkspaceFilterMenu"; //$NON-NLS-1$

    /** extension configuration property: show sort menu */
    public static final String VIEW_CONFIG_PROP_SORT_MENU = "showSortMenu"; //$NON-NLS-1$

    /** extension configuration property: show legend menu */
    public static final String VIEW_CONFIG_PROP_SHOW_LEGEND = "showLegendMenu"; //$NON-NLS-1$

    /** extension configuration property: legend manager */
    public static final String VIEW_CONFIG_PROP_LEGEND_MANAGER = "legendManager"; //$NON-NLS-1$

    /*** ***************************************************** */
    /* VIEW PRESTORE constants */
    /*** ***************************************************** */

    /** constant for storing dtr view configuration properties */
    public static final String PRESTORE_KEYPART_VIEW_FOR_USER = "_viewForUser"; //$NON-NLS-1$
    
    /** constant for storing dtr repository browser date range configuration */
    public static final String PRESTORE_KEYPART_DATE_RANGE = "_dateRange"; //$NON-NLS-1$

    /** constant for storing dtr repository browser date range date property configuration */
    public static final String PRESTORE_KEYPART_TO_DATE = "_toDate"; //$NON-NLS-1$

    /** constant for storing the selected workspaces filter */
    public static final String PRESTORE_KEYPART_WORKSPACE_FILTER = "_selectedWorkspaces-"; //$NON-NLS-1$

    /** constant for storing the sort-activity state */
    public static final String PRESTORE_KEYPART_SORT_ACTIVITY_BY_NAME = "_sortActivityByName"; //$NON-NLS-1$

    /** constant for storing the sort-activity-direction state */
    public static final String PRESTORE_KEYPART_SORT_ACTIVITY_ASCENDING = "_sortActivityAscending"; //$NON-NLS-1$

    /** constant for storing the sort-element state */
    public static final String PRESTORE_KEYPART_SORT_ELEMENT_BY_NAME = "_sortElementByName"; //$NON-NLS-1$

    /** constant for storing the sort-element-direction state */
    public static final String PRESTORE_KEYPART_SORT_ELEMENT_DESCENDING = "_sortElementDescending"; //$NON-NLS-1$

    /** constant for storing all users as value in preferences store */
    public static final String PRESTORE_VALUE_VIEW_FOR_ALLUSER = "*"; //$NON-NLS-1$

    /** constant for storing default date range date property value in preferences store */
    public static final int PRESTORE_VALUE_DEFAULT_DATE_RANGE = 14;

    /** constant for storing "without date range" state in preferences store */
    public static final String PRESTORE_VALUE_VIEW_WITHOUT_DATE_RANGE = "*"; //$NON-NLS-1$

    /** separator used for encoding multiple selected workspaces in a single string */
    public static final String PRESTORE_VALUE_WORKSPACE_FILTER_SEPARATOR = "\n"; //$NON-NLS-1$

    /*** ***************************************************** */
    /* Label constants */
    /*** ***************************************************** */

    public static final String LABEL_EXTENSION_FOLDER_ITEM_NAME_CLASH = "   < NAME CLASH >"; //$NON-NLS-1$

    /**
     * Same three leading spaces as the name-clash marker, so the marker stands apart from the item
     * name it is appended to.
     */
    public static final String LABEL_EXTENSION_FOLDER_ITEM_WRITABLE = "   < WRITABLE >"; //$NON-NLS-1$

    /**
     * Also starts with three spaces; keep the markers alike so appended labels line up the same
     * way.
     */
    public static final String LABEL_EXTENSION_FOLDER_ITEM_INCONSISTENT = "   < INCONSISTENT >"; //$NON-NLS-1$

    /**
     * Opens a bracketed suffix and carries its own three leading spaces. For example, "Foo" + this
     * + "x" + the end marker gives "Foo   [x]".
     */
    public static final String LABEL_SEPARATOR_ACTIVITY_ELEMENT_BEGIN = "   ["; //$NON-NLS-1$

    /**
     * Closes the suffix opened by the begin marker. The two are used as a pair, so change both
     * together.
     */
    public static final String LABEL_SEPARATOR_ACTIVITY_ELEMENT_END = "]"; //$NON-NLS-1$

    /**
     * Four characters, an ellipsis and a slash. For example, this + "a/b" gives ".../a/b".
     */
    public static final String RELATIVE_PATH_PREFIX = ".../"; //$NON-NLS-1$

    /** directory name for server workspace path */
    public static final String DTR_WS_PATH = "ws";

    /*** ***************************************************** */
    /* Drag and drop configuration constants */
    /*** ***************************************************** */

    /** constant for storing extension configuration */
    public static final String DND_EXTENSION_POINT = "dragAndDrop"; //$NON-NLS-1$

    /**
     * Attribute name read from dragAndDrop extension entries. It is the same text, "type", as
     * VIEW_TYPE_ATTRIBUTE_NAME.
     */
    public static final String DND_CONFIG_PROP_TYPE = "type"; //$NON-NLS-1$

    /**
     * Attribute name in a dragAndDrop entry; must match the attribute spelling used in plugin.xml.
     */
    public static final String DND_CONFIG_PROP_VIEW = "view"; //$NON-NLS-1$

    /**
     * Attribute name in a dragAndDrop entry; must match the attribute spelling used in plugin.xml.
     */
    public static final String DND_CONFIG_PROP_COMMAND = "command"; //$NON-NLS-1$

    /**
     * Attribute name in a dragAndDrop entry; must match the attribute spelling used in plugin.xml.
     */
    public static final String DND_CONFIG_PROP_CLASS = "class"; //$NON-NLS-1$

    /*** ***************************************************** */
    /* Icon constants */
    /*** ***************************************************** */

    /** the stable icon size in tree views */
    public static final int ICON_WIDTH = 26;

    /** leftmost position of status icons in tree views */
    public static final int ICON_LEFT_OFFSET = 0;

    /** main position of status icons in tree views */
    public static final int ICON_MAIN_OFFSET = 5;

    /** rightmost position of status icons in tree views */
    public static final int ICON_RIGHT_OFFSET = 10;

    /*** ***************************************************** */
    /* Element category constants */
    /*** ***************************************************** */

    public static final String ELEMENT_CATEGORY_ACTIVITY = "ACTIVITY";

    /**
     * Identical to VIEW_TYPE_VERSION.
     */
    public static final String ELEMENT_CATEGORY_VERSION = "VERSION";

    /**
     * Contains "VERSION" as a suffix, so a contains or endsWith test for ELEMENT_CATEGORY_VERSION
     * also matches this category. Only an exact equals separates the two.
     */
    public static final String ELEMENT_CATEGORY_DISCARD_TARGET_VERSION = "(Discard Target) VERSION";

    /**
     * The value differs in wording from the constant name, so searching the code for "COLLISION"
     * will not find this text.
     */
    public static final String ELEMENT_CATEGORY_INTEGRATE_COLLISION = "INTEGRATION CONFLICT";

}
