/*
 * Builds an integrate request that brings a source version set into a workspace, runs it, and
 * wraps the server reply in an IntegrateResponse. One constructor takes decoded paths and encodes
 * them here; the other takes workspace and version set objects, which supply their own encoded
 * paths. Either way createIntegrateRequest builds the request and keeps the options. Before
 * execution, checkPreconditions rejects preview requests the server cannot handle, and callers may
 * add version set group specs to the built request. The getters return decoded paths from the
 * objects when objects were given, and otherwise the strings stored at construction.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IntegrateRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.VersionSetGroupSpec;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.ERepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;

public class IntegrateCommand extends AbstractCommand implements IIntegrateCommand {
    /**
     * Set only by the path constructor; with the object constructor it stays null and
     * getDecodedWorksapcePath reads the workspace instead.
     */
    private String decodedWorksapcePath = null;
    private IWorkspace workspace = null;
    private String decodedIntegrationSourcePath = null;
    private IVersionSet integrationSource = null;
    private IIntegrateOptions integrationOptions = null;

    public IntegrateCommand(String commandID, String workspacePath, String source, IIntegrateOptions options) {
        super(commandID);
        this.decodedWorksapcePath = workspacePath;
        this.decodedIntegrationSourcePath = source;
        // The fields keep the decoded forms; only the request receives the encoded paths.
        request = createIntegrateRequest(Encoder.encodePath(workspacePath),Encoder.encodePath(source),options);
    }

    public IntegrateCommand(String commandID, IWorkspace workspace, IVersionSet source, IIntegrateOptions options) {
        super(commandID);
        this.workspace = workspace;
        this.integrationSource = source;
        request = createIntegrateRequest(workspace.getEncodedPath(), source.getEncodedPath(), options);
    }

    /**
     * Options may be null, which gives a plain request. Keeping the workspace version takes
     * precedence: when both flags are on, only keepActiveVersions is applied. Preview is
     * independent of both, so a preview can also keep or force.
     */
    private IRequest createIntegrateRequest(String workspacePath, String source, IIntegrateOptions options) {
        integrationOptions = options;
        IntegrateRequest integrateRequest = new IntegrateRequest(workspacePath, source);
        if(integrationOptions != null){
          if(options.isKeepWorkspaceVersion()){
            integrateRequest.keepActiveVersions();
          }
          else if(options.isForceIntegrate()){
            integrateRequest.forceIntegratedVersions();
          }
          if(options.isPreviewOnly()){
            integrateRequest.setPreviewOnly();
          }
        }
        return integrateRequest;
    }

    /**
     * Only preview requests are checked; a VcmFailure thrown here stops the command before
     * anything is sent.
     */
    protected void checkPreconditions(IConnectionIdentifier connectionIdentifier) throws VcmFailure {
        if(integrationOptions != null && integrationOptions.isPreviewOnly() ){
            if( !serverSupportsPreview(connectionIdentifier) ){
                throw new VcmFailure("Integrate Preview not supported by server");
            }
        }
    }

    private boolean serverSupportsPreview(IConnectionIdentifier connectionIdentifier) throws VcmFailure {
          // The INTEGRATE functionality recorded for this connection must exist and list the
          // "preview-only" option; a missing functionality counts as unsupported.
          IRepositoryFunctionality repositoryFunctionality = RepositoryOptionsAccess.getInstance().getFunctionality(connectionIdentifier, ERepositoryFunctionality.INTEGRATE);
          return repositoryFunctionality != null && repositoryFunctionality.containsOption("preview-only");
    }

    protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
        return new IntegrateResponse(this, response, connectionIdentifier);
    }


  public String getDecodedWorksapcePath() {
    if( workspace != null){
      return workspace.getDecodedPath();
    }
    return decodedWorksapcePath;
  }


  public IWorkspace getWorkspace() {
      return workspace;
  }


  public String getDecodedIntegrationSourcePath() {
    if(integrationSource != null){
      return integrationSource.getDecodedPath();
    }
    return decodedIntegrationSourcePath;
  }


  public IVersionSet getIntegrationSource() {
      return integrationSource;
  }


  public IIntegrateOptions getIntegrateOption() {
      return integrationOptions;
  }

    /**
     * A null type or state is sent as a null name. This edits the request built in the
     * constructor, so IntegrationImpl calls it after creating the command and before executing it.
     */
    public void addVersionSetGroupSpec(VersionSetGroupType _memberGroupType, VersionSetGroupState _memberGroupState, Integer _memberGroupExternalStateID) {
      ((IntegrateRequest)request).addMemberGroupSpec(new VersionSetGroupSpec((_memberGroupType==null ? null : _memberGroupType.getName()), (_memberGroupState==null ? null : _memberGroupState.getName()), _memberGroupExternalStateID, null, null));
    }
  
    }
