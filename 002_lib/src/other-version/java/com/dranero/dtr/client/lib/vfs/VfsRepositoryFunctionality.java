package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.BaseEnum;

/**
 * This class defines repository functionality, which is not part of the basic DTR client
 * library functionality, i.e. optional functionality desireable for the VFS. <br>
 * Scope: VFS
 * <p>
 */
public class VfsRepositoryFunctionality extends BaseEnum
{
	/**
	 * Private, so the constants below are the only values. The xcm name and the text are passed to
	 * BaseEnum unchanged.
	 */
	private VfsRepositoryFunctionality(final String xcmname, final String xtext)
	{
		// Several xcm names differ from the field names: MACRO is "macros", ACYIVITY_REVERT is
		// "revert", MULTI_EXPAND is "multi-expand-property-report". Code matching by name must use
		// these strings, not the field names.
		super(xcmname, xtext);
	}

	/**
	 * Handling of version set groups is supported.
	 */
	public static final VfsRepositoryFunctionality VERSION_SET_GROUPS = new VfsRepositoryFunctionality("mkvsgroup", "handling of version set groups");

	/**
	 * The repository supports the combination of the integrate comand with propedit to use remote
	 * file locators as palceholders for new resources and to integrate versionsets into other
	 * versionsets uin one call.
	 */
	public static final VfsRepositoryFunctionality INTEGRATE = new VfsRepositoryFunctionality("integrate", "integrate versionsets into other versionsets");

	/**
	 * The repository supports the backpropagation of changes from a workspace to a repositories
	 * folder item if this workspace was checked out from a specific baseline and is uptodate to
	 * this baseline, i.e. ITS umbrella versionset is empty.
	 */
	public static final VfsRepositoryFunctionality BACKPROPAGATION = new VfsRepositoryFunctionality("backpropagation", "support for backpropagation");

	/**
	 * The repository supports the <code>macro</code> command.
	 */
	public static final VfsRepositoryFunctionality MACRO = new VfsRepositoryFunctionality("macros", "support for macros");

	/**
	 * The repository supports a folder-path prefix that limits the group of activities/dtr resources that is returned by the <code>activity-query-report</code>
	 * property report if <code>propfind</code> is used as HTTP method.
	 */
	public static final VfsRepositoryFunctionality FOLDER_PATH = new VfsRepositoryFunctionality("folder-path", "support for folder-path prefix to limit activity reports");

	/**
	 * The repository can return <pre>Empty</pre> properties.
	 */
	public static final VfsRepositoryFunctionality ACTIVTY_QUERY_REPORT = new VfsRepositoryFunctionality("activity-query-report", "support for Empty properties");

	/**
	 * Algorithm support for resource fusion.
	 */
	public static final VfsRepositoryFunctionality FUSION = new VfsRepositoryFunctionality("fusion", "support for fusions");

	/**
	 * The repository can process more than one single Depth Infinity request included in a expand property report if it spans an areas included in its <code>DAV:resourceid</code>.
	 */
	public static final VfsRepositoryFunctionality MULTI_EXPAND = new VfsRepositoryFunctionality("multi-expand-property-report", "Support for multiple expand property reports in one report");

	/**
	 * The repository can process revert Command on Resoueces(also on activityresources).
	 */
	public static final VfsRepositoryFunctionality ACYIVITY_REVERT = new VfsRepositoryFunctionality("revert", "Revert command for resources(for activity resource also)");
}
