/*
 * Collision exposed as a repository resource, as returned by ICollisionReport.select with property
 * names; every getter may throw VcmFailure. Beyond what ICollision offers, it carries resolution
 * details (who resolved it, when, and the resolving activity and ISN), the locking activity and
 * the inactive VCR.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Date;

public interface ICollisionResource extends IResource {

	IVersion getWorkspaceVersion() throws VcmFailure;

	IVersion getCollidingVersion() throws VcmFailure;

	CollisionType getCollisionType() throws VcmFailure;

	CollisionState getCollisionState() throws VcmFailure;

	IVersionControlledResource getVCR() throws VcmFailure;

	IVersionControlledResource getInactiveVCR() throws VcmFailure;

	IVersion getOriginalVersion() throws VcmFailure;

	IVersion getActiveVersion() throws VcmFailure;

	IActivity getIntegratedActivity() throws VcmFailure;

	/**
	 * The ISN is returned as a String, matching the ISN strings used by ICollisionQuery and
	 * IActivityIsnMapping.
	 */
	String getISN() throws VcmFailure;

	IWorkspace getWorkspace() throws VcmFailure;

	String getResolvedBy() throws VcmFailure;

	Date getResolutionDate() throws VcmFailure;

	IActivity getResolvingActivity() throws VcmFailure;

	String getResolvingISN() throws VcmFailure;

	IActivity getLockingActivity() throws VcmFailure;
}
