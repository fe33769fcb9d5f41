/*
 * Maps activities in a workspace to their integrated sequence numbers, given either activity
 * objects or activity paths; each mapping pairs an ISN string with its activity.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

public interface IActivitySequenceNumReport {
	IActivityIsnMapping[] selectMappings(IWorkspace aWorkspace, IActivity[] aActivities)
			throws VcmFailure;

	IActivityIsnMapping[] selectMappings(IWorkspace aWorkspace, String[] aActivityPaths)
			throws VcmFailure;
}
