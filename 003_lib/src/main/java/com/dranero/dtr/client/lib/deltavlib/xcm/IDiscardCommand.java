package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * DiscardCommand represents the operation to discard a given version.
 * It needs a set of parameters to be defined. These parameters are
 * <br>- version[class]<br>
 * URL of the version to be discarded. Mandatory.
 * <br>- target[class]<br/>
 * URL of the version, which replaces the version being discarded. Optional.
 * <br>- activity[class]<br/>
 * Needs to be specified, if the version being discarded is referenced by an
 * activity. If not specified, the version is discarded from the workspace
 * referencing this version.
 * <br>- workspace[class]<br/>
 * Required if the version is directly referenced by a workspace and not
 * by an activity.
 * <br>- Boolean UndoDiscard[class]<br/>
 * If true, the last undo discard command is reversed. Optional. Only possible if
 * the version was discarded from the same workspace that is also part of
 * this undo discard.
 * <b>Usage:</b> prepare the required information, create the command object
 * and execute it.
 *
 */
public interface IDiscardCommand extends ICommand {

    /**
     * Returns the complete decoded path to the version that is about
     * to be discarded.
     * 
     * @return complete, decoded path to the version that is about
     *         to be discarded.
     */
    public String getDecodedDiscardVersionPath();

    /**
     * Returns the IVersion object identified by the
     * discardVersionPath passed with create(String, String).
     * 
     * @return IVersion object identified by discardVersionPath
     *         passed with create
     */
    public IVersion getDiscardVersion() throws VcmFailure;

    /**
     * Returns the complete decoded path to the version that is about
     * to become the successor of the discarded version in
     * the associated activities.
     * 
     * @return complete, decoded path to the version that is about
     *         to replace the version discarded with this command in
     *         all associated activities
     */
    public String getDecodedDiscardTargetPath();

    /**
     * Returns the IVersion object identified by the discardTargetPath
     * passed with create(String, String).
     * 
     * @return IVersion object identified by discardTargetPath
     *         passed with create
     */
    public IVersion getDiscardTarget() throws VcmFailure;

    /**
     * Returns the complete decoded path to the activity in which the version
     * is about to be discarded.
     * 
     * @return complete, decoded path to the activity in which the version
     *         is about to be discarded.
     */
    public String getDecodedActivityPath();
    
    /**
     * Returns an IActivity object representing the activity in which
     * the version that is about to be discarded is associated.
     * 
     * @return IActivity object in which the version is about to
     *         be discarded.
     */
    public IActivity getActivity() throws VcmFailure;

    /**
     * Returns the complete decoded path to the workspace to whose
     * change set the discarded version is added.
     * 
     * @return complete, decoded path to the workspace a discarded
     *         version is added
     */
    public String getDecodedTargetWorkspacePath();
    
    /**
     * Returns an IWorkspace object representing the workspace that
     * is about discard a version.
     * When the version is associated through an activity an
     * activitiy is specified when executing the
     * DiscardCommand object. As soon as this does not
     * happen the version is seen to be associated with the
     * Target workspace directly.
     * 
     * @return IWorkspace object that is about to discard a version
     */
    public IWorkspace getTargetWorkspace() throws VcmFailure;

    /**
     * Whether or not this discard command has been specified to undo
     * a previous discard command.
     * 
     * @return <code>true</code> if this discard command has been
     *         specified as undo of a previous discard command,
     *         <code>false</code> if this is a standard discard command
     */
    public boolean isUndoDiscard();

}
