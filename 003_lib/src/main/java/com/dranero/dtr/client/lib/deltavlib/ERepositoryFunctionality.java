package com.dranero.dtr.client.lib.deltavlib;

/**
 * Constants for repository functionality. These are used to describe and check the features of a DTR
 * repository.
 */
public class ERepositoryFunctionality
{
	/**
	 * The <code>admin-operations</code> feature.
	 * The repository supports admin operations of XCM.
	 */
	public static final IRepositoryFunctionality ADMIN_OPERATIONS =
		new RepositoryFunctionality(
			"admin-operations",
				new String[]{
					"close-workspace",
					"reopen-workspace",
					"force-reopen-workspace",
					"delete-workspace",
					"garbage-collection"});

	/**
	 * The <code>activity-query-report</code> feature.
	 * The repository supports activity query report.
	 */
	public static final IRepositoryFunctionality ACTIVITY_QUERY_REPORT =
		new RepositoryFunctionality(
			"activity-query-report",
				new String[]{
					"contains-files",
					"activity-set",
					"versionsetgroup-support",
					"empty-dead-property"
				});

	/**
	 * The <code>automatic-collision-resolution</code> feature.
	 * The repository supports integrate with automatic collision resolution enabled.
	 */
	public static final IRepositoryFunctionality AUTOMATIC_COLLISION_RESOLUTION =
		new RepositoryFunctionality(
			"automatic-collision-resolution",
				new String[]{
					"on-integrate-between-deletion-versions",
					"on-integrate-between-versions-with-the-same-content"});

	/**
	 * The <code>backpropagation</code> feature.
	 * The repository supports backpropagation.
	 */
	public static final IRepositoryFunctionality BACKPROPAGATION =
		new RepositoryFunctionality(
			"backpropagation",
				new String[]{
					"versionsetgroup-support"});

	/**
	 * The <code>check-out</code> feature.
	 * The repository supports additional semantics for check-out.
	 */
	public static final IRepositoryFunctionality CHECK_OUT =
		new RepositoryFunctionality(
			"check-out",
				new String[]{
					"checked-out"});

	/**
	 * The <code>export</code> feature.
	 * The repository supports exporting a repository id, a repository secret and a license, that can be used to create a
	 * remote repository-link.
	 */
	public static final IRepositoryFunctionality EXPORT =
		new RepositoryFunctionality(
			"export",
				new String[]{
					"request-body"});

	/**
	 * The <code>fusion</code> feature.
	 * The repository supports fusion.
	 */
	public static final IRepositoryFunctionality FUSION =
		new RepositoryFunctionality("fusion");

	/**
	 * The <code>integrate</code> feature.
	 * The repository supports integrate.
	 */
	public static final IRepositoryFunctionality INTEGRATE =
		new RepositoryFunctionality(
			"integrate",
				new String[]{
					"versionsetgroup-support",
					"preview-only"});

	/**
	 * The <code>integration-report</code> feature.
	 * The repository supports integration report.
	 */
	public static final IRepositoryFunctionality INTEGRATION_REPORT =
		new RepositoryFunctionality(
			"integration-report",
				new String[]{
					"not-integrated-in-ws"});

	/**
	 * The <code>list-active-versions-report</code> feature.
	 */
	public static final IRepositoryFunctionality LIST_ACTIVE_VERSIONS_REPORT =
		new RepositoryFunctionality(
			"list-active-versions-report",
				new String[]{
					"changed-versions-only",
					"with-content"});

	/**
	 * The <code>list-collection-report</code> feature.
	 */
	public static final IRepositoryFunctionality LIST_COLLECTION_REPORT =
		new RepositoryFunctionality(
			"list-collection-report",
				new String[]{
					"end-of-response-resource",
					"isn",
					"patterns",
					"hide-folders",
					"file-version-sync"});

	/**
	 * The <code>macros</code> feature.
	 * The repository supports additional semantics for macros. (XCM)
	 */
	public static final IRepositoryFunctionality MACRO =
		new RepositoryFunctionality(
			"macros",
				new String[]{
					"preview",
					"propagation-list-support"});

	/**
	 * The <code>multi-expand-property-report</code> feature.
	 * The repository supports expanding several properties at once.
	 */
	public static final IRepositoryFunctionality MULTI_EXPAND_PROPERTY_REPORT =
		new RepositoryFunctionality("multi-expand-property-report");

	/**
	 * The <code>mkvsgroup</code> feature.
	 * The repository supports creating version set groups using Make Activity.
	 */
	public static final IRepositoryFunctionality MKVSGROUP =
		new RepositoryFunctionality("mkvsgroup",
			new String[]{
				"mkvsgroup"
			});

	/**
	 * The <code>propagation-list</code> feature.
	 * The repository supports the propagation-list protocol.
	 */
	public static final IRepositoryFunctionality PROPAGATION_LIST =
		new RepositoryFunctionality(
			"propagation-list",
				new String[]{
					"not-integrated-on-close"});

	/**
	 * The <code>revert</code> feature.
	 * The repository supports revert.
	 */
	public static final IRepositoryFunctionality REVERT =
		new RepositoryFunctionality("revert");

	/**
	 * The <code>version-tree-report</code> feature.
	 * The repository supports version-tree report.
	 */
	public static final IRepositoryFunctionality VERSION_TREE_REPORT =
		new RepositoryFunctionality(
			"version-tree-report",
				new String[]{
					"include-equals"
				});

	/**
	 * The <code>workspace-query-report</code> feature.
	 * The repository supports assign version of the same integration target but from different VSGs
	 * to different integrations in one integrate command.
	 */
	public static final IRepositoryFunctionality WORKSPACE_QUERY_REPORT =
		new RepositoryFunctionality(
			"workspace-query-report",
				new String[]{
					"versionsetgroup-support",
				});

	/**
	 * The <code>working-resource</code> feature.
	 * The repository supports additional semantics for working resource.
	 */
	public static final IRepositoryFunctionality WORKING_RESOURCE =
		new RepositoryFunctionality(
			"working-resource",
				new String[]{
					"base-version"
				});

	/**
	 * The <code>XCM:name-server-config</code> feature.
	 * The repository supports name server configurations.
	 */
	public static final IRepositoryFunctionality NAME_SERVER_CONFIG =
		new RepositoryFunctionality(
			"XCM:name-server-config",
				new String[]{
					"readable"
				});
		
}
