package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * A version set is both a resource and propagatable. Every integrate overload returns the
 * collisions it found and throws VcmFailure when integration fails. The one-argument form uses
 * FORCE_INTEGRATE_VERSION, a shared constant whose setters all throw IllegalAccessError, so
 * callers that need other options must pass their own IIntegrateOptions.
 */
public interface IVersionSet extends IPropagatable, IResource {
	/*
	 * Integrates the changes of the WorkspaceMember in the current Workspace
	 *   to the WorkspaceMember equivalant in the Workspace are identified by the
	 *   'workspace' parameter.
	 * Throws VcmFailure if the changes cannot be integrated.
	 * Use this method if you plan to force the integrate operation.
	 *
	 * Uses FORCE_INTEGRATE_VERSION as default for IIntegrateOptions.
	 */
	IIntegrateCollision[] integrate(IWorkspace workspace)
			throws VcmFailure;

	/*
	 * Integrates the changes into the given Workspace using the given options.
	 * Throws VcmFailure if the changes cannot be integrated,
	 *   passing along the CollisionErrorCode given in the vcmFailure
	 *   thrown by the server (if a vcf was returned).
	 * The keepWS option will disable Complete and Forced integrates.
	 */
	IIntegrateCollision[] integrate(IWorkspace workspace,
                                    IIntegrateOptions opts)
			throws VcmFailure;

	/*
	 * Integrates the changes into the given Workspace using the given options.
	 * Throws VcmFailure if the changes cannot be integrated,
	 *   passing along the CollisionErrorCode given in the vcmFailure
	 *   thrown by the server (if a vcf was returned).
	 * The keepWS and complex options will disable Complete and Forced integrates,
	 *   but OK if previewOnly option is set.
	 * The activityComment text, if not null, will be set as the Activity's
	 *   comment -- otherwise a default comment will be provided by the server.
	 */
	IIntegrateCollision[] integrate(IWorkspace workspace,
                                    IIntegrateOptions opts,
                                    String activityComment)
			throws VcmFailure;
}
