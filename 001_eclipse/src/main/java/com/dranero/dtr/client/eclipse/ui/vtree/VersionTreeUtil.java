package com.dranero.dtr.client.eclipse.ui.vtree;

/**
 * The display settings VersionTreeView passes to VersionTreeControl.refresh(int), one value to
 * show and one to hide each option of the version graph.
 */
public class VersionTreeUtil {
    public static final int SHOW_EDIT_MERGE_ARROWS = 1;
    public static final int HIDE_EDIT_MERGE_ARROWS = 2;
    public static final int SHOW_BRANCH_SEQUENCE_NUM = 3;
    public static final int HIDE_BRANCH_SEQUENCE_NUM = 4;
    public static final int SHOW_ACTIVE_VERSAION = 5;
    public static final int HIDE_ACTIVE_VERSAION = 6;
    public static final int SHOW_BOTTOM_TOP = 7;
    public static final int HIDE_BOTTOM_TOP = 8;
}
