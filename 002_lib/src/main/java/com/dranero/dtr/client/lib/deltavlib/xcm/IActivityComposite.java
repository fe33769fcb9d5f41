/*
 * Element returned by IActivityReport.select when an ActivityCompositeDef is given: one activity
 * plus its workspaces, versions, checked-out resources, content and subactivities.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;

import java.util.HashMap;

public interface IActivityComposite {
	IActivity getActivity();

	IWorkspace[] getCurrentWorkspaceSetComponent();

	IVersion[] getVersionSetComponent();

	ICheckedOutResource[] getCheckedOutSetComponent();

	IActivityContent getActivityContentComponent();

	IActivity[] subActivitySetComponent();

	/**
	 * Raw HashMap; its key and value types are not declared here.
	 */
	HashMap getVcrSet();
}
