package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * This interface contains methods to handle integrate command options.
 * Individual options may be set exclusively.
 * Options may not be unset once they are set.
 * 
 *
 */
public interface IIntegrateOptions {

	/**
	 * Set forceIntegrate option. This calls all other methods to set/unset a flag, 
	 * but delivers back the IntegrateOptions object to provide fluent method calls.
	 * Normally a targetWorkspace always contains the last version of all resources
	 * which the targetWorkspace itself, or an activity of it, has already integrated.
	 * This behavior can be overridden by using force_integrate option.
	 * Using this option has side effects including errors which will be detected at
	 * a later stage. A newer version of a resource that was already integrated 
	 * results later in an obsolete workspace or functions which use the repository's 
	 * latest-version-semantics deliver wrong results.
	 *
	 * @return IntegrateOptions configured as FORCE_INTEGRATE
	 */
	public IIntegrateOptions setForceIntegrate();

	/**
	 * Set keepWorkspaceVersion option. This calls all other methods to set/unset a flag, 
	 * but delivers back the IntegrateOptions object to provide fluent method calls.
	 * If a version of an activity is returned as collision, the latest version of the 
	 * targetWorkspace is automatically integrated to the workspace, because it replaces 
	 * the collided version. For new workspaces the latest version of the main-activity 
	 * (which was taken to create the workspace) is integrated.
	 * This behavior can be overridden by using keepWorkspaceVersion option. For each 
	 * collision detected during the integration the collided version is kept instead
	 * of the latest version.
	 *
	 * @return IntegrateOptions configured as KEEP_WORKSPACE_VERSION
	 */
	public IIntegrateOptions setKeepWorkspaceVersion();

	/**
	 * Set previewOnly option. This calls all other methods to set/unset a flag, 
	 * but delivers back the IntegrateOptions object to provide fluent method calls.
	 * Integrations which use this option bring back all collisions found during the 
	 * integration. In this mode (checkin) validations are performed to keep the 
	 * repository consistent at all times. No version is moved out of a workspace.
	 * Collisions may be seen using versionset based versioncontrol extension.
	 * During preview-integration it's not possible to ask for an integrate collision.
	 * @return IntegrateOptions configured as PREVIEW_ONLY
	 */
	public IIntegrateOptions setPreviewOnly();

	/**
	 * Set automaticCollisionResolution option. This calls all other methods 
	 * to set/unset a flag, but delivers back the IntegrateOptions object to provide 
	 * fluent method calls.
	 * Using automaticCollisionResolution option the collisions will be resolved 
	 * automatically with a random solution.
	 * @return IntegrateOptions configured as AUTO_COLLISION_RESOLUTION
	 */
	public IIntegrateOptions setAutoCollisionResolution();

	/**
	 * This method is used throughout the implementation to determine if forceIntegrate
	 * option is set.
	 *
	 * @return boolean <code>true</code> if forceIntegrate option is set otherwise false.
	 */
	public boolean isForceIntegrate();

	/**
	 * This method is used throughout the implementation to determine if keepWorkspaceVersion
	 * option is set.
	 *
	 * @return boolean <code>true</code> if keepWorkspaceVersion option is set otherwise false.
	 */
	public boolean isKeepWorkspaceVersion();

	/**
	 * This method is used throughout the implementation to determine if previewOnly
	 * option is set.
	 *
	 * @return boolean <code>true</code> if previewOnly option is set otherwise false.
	 */
	public boolean isPreviewOnly();

	/**
	 * This method is used throughout the implementation to determine if automaticCollisionResolution
	 * option is set.
	 *
	 * @return boolean <code>true</code> if automaticCollisionResolution option is set otherwise false.
	 */
	public boolean isAutoCollisionResolution();
}
