package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionProxy;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelationType;

import java.util.Date;

/**
 * The XCM interface IVersionRelation incorporates properties of predecessor-set, successor-set, merge-set, and
 * layout-ancestor-set, which all were multi-value properties. indexed by the sequence number in the multi-value property.
 *
 */
public interface IVersionRelation extends IResource {


/**
 *  The source property has value 1 joined with '/'.
 */
  	public String	getVersionPath() throws VcmFailure;


/**
 *  The type property has value 1.
 */
  	public VersionRelationType	getRelationType() throws VcmFailure;


/**
 *  The date property has value 1.
 */
  	public Date	getCreationDate() throws VcmFailure;


/**
 *  The activity property has value 1.
 */
  	public IActivity	getCreatingActivity() throws VcmFailure;


/**
 *  The creator property has value 1 URI-decoded.
 */
  	public String	getCreator() throws VcmFailure;


/**
 *  The discard-merge-visible-in-workspace-set has value 1, 2,...
 */
  	public IWorkspace[]	getDiscardMergeVisibleInWorkspaceSet() throws VcmFailure;


/**
 *  The source property has value 1.
 */
  	public IVersion	getSource() throws VcmFailure;


/**
 *  The target property has value 1.
 */
  	public IVersion	getTarget() throws VcmFailure;

	/**
	 *  The collision-reference-proxy property has value 1.
	 */
		public ICollisionProxy	getCollisionProxy() throws VcmFailure;



}
