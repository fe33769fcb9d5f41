package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;

/**
 * This interface specifies an enhanced version.
 * It can be used to navigate from a Version of a VCR to further relations.
 *
 */
public interface IEnhancedVersion extends IVersion {

    /**
     * Retrieve the workspace versions which are integrated in the current workspace.
     *
     * @return the workspace versions which are integrated in the workspace
     */
    public String[] getIntegratedInWorkspaceSet();
    /**
     * Retrieve theworkspace versions which are activated in the current workspace.
     *
     * @return the array of workspace versions which are activated
     */
    public String[] getActivatedInWorkspaceSet();
    /**
     * An Activation is represented as an Integration in a workspace. Because of that the
     * same method can be used as for getIntegrationSet().
     *
     * @param aWorkspacePath the workspace
     *
     * @return the array of activations for the given workspace
     * @see #getIntegrationSet
     * @see IIntegration
     */
    public IIntegration[] getActivatingIntegrationSet(String aWorkspacePath);
    /**
     * An Integration is integraging a change in the current version, when comming from
     * another workspace. The same change might be integrating in different workspace.<br>
     * This is necessary to follow changes from workspace to workspace.
     *
     * @return the array of integrationset or the array with size 0 if there were not changes integrated.
     * @see IIntegration#getIntegratedActivity
     */
    public IIntegration[] getIntegrationSet();
}
