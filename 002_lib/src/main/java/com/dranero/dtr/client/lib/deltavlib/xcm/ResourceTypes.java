package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Constants for used resource types in xcm-protocol.
 */
public final class ResourceTypes {

	/**
	 * Private, so the class cannot be instantiated; it only holds the type markers. The markers
	 * are compile-time String constants, so other classes compile their text in directly. Changing
	 * a value therefore takes effect in a user class only after that class is recompiled, while
	 * renaming a constant changes nothing that is sent or compared.
	 */
	private ResourceTypes() {
		// do nothing
	}

	/**
	 * Used type to mark <code>IResource</code> objects as File-Objects
	 */
	public static final String FILE = "FILE";

	/**
	 * Used type to mark <code>IResource</code> objects as Collection-Objects
	 */
	public static final String COLLECTION = "COLLECTION";

	/**
	 * Used type to mark <code>IResource</code> objects as Activity-Objects
	 */
	public static final String ACTIVITY = "ACTIVITY";

	/**
	 * Used type to mark <code>IResource</code> objects as Workspace-Objects
	 */
	public static final String WORKSPACE = "WORKSPACE";

	/**
	 * Used type to mark <code>IResource</code> objects as Version-Objects
	 */
	public static final String VERSION = "VERSION";

	/**
	 * Used type to mark <code>IResource</code> objects as WorkingResource-Objects
	 */
	public static final String WORKING_RESOURCE = "WORKING_RESOURCE";

	/**
	 * Used type to mark <code>IResource</code> objects as VersionHistory-Objects
	 */
	public static final String VERSION_HISTORY = "VERSION_HISTORY";

	/**
	 * Used type to mark <code>IResource</code> objects as NULL-Resource-Objects
	 */
	public static final String NULL_RESOURCE = "NULL_RESOURCE";

	/**
	 * Used type to mark <code>IResource</code> objects as VCR-Objects
	 */
	public static final String VCR = "VCR";

	/**
	 * Used type to mark <code>IResource</code> objects as WorkspaceHistory-Objects
	 * But this object cannot be used!
	 */
	public static final String WORKSPACE_HISTORY = "WORKSPACE_HISTORY";

	/**
	 * Used type to mark <code>IResource</code> objects as WorkspaceSnapshot-Objects 
	 */
	public static final String WORKSPACE_SNAPSHOT = "WORKSPACE_SNAPSHOT";
	
	/**
	 * Used type to mark <code>IResource</code> objects as Collision-Objects 
	 */
	public static final String COLLISION = "COLLISION";	
	
	/**
	 * Used type to mark <code>IResource</code> objects as PropagationList-Objects 
	 */
	public static final String PROPAGATION_LIST = "PROPAGATION_LIST";
	
    /**
     * At the moment, the workspacesnapshot and the XCM proxy are internally 
     *  handled as principals. For example, when doing a partial checkout, 
     *  the principal URL http://host:port/dav/dtr/xcm/proxy is used for the 
     *  read access privilege. 
     */
    public static final String PRINCIPAL = "PRINCIPAL";

	/**
	 * Used type to mark <code>IResource</code> objects as VersionRelation-Objects 
	 */
	public static final String VERSION_RELATION = "VERSION_RELATION";	
}
