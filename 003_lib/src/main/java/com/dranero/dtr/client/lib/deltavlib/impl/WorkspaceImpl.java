/*
 * Models a workspace collection on a versioning repository. It reads and writes the workspace's
 * activity, baseline and checkout set properties, lists its members, exports it, and closes,
 * reopens or removes it. Propagation calls go to one VersionSet built over this workspace.
 * forceRemove queries the closed and open version sets through an activity report. If any exist,
 * it builds a single macro that clears each activity and then deletes the workspace, and a
 * listener collects the failures it does not ignore. Close and reopen go through admin-operation
 * request handlers, which check the server's advertised admin operations with an OPTIONS request
 * and each define an alternative path.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.AdminOperationRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.OptionsRequest;
import com.dranero.dtr.client.lib.deltavlib.ERepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExportable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceImpl extends CollectionImpl implements IWorkspace {

  /**
   * Initial property names are looked up for the IWorkspace interface, not the concrete class.
   */
  protected IPropertyNameIterator getInitialPropertyNames() {
    return getInitialPropertyNames(IWorkspace.class);
  }

  //---------------------------------
  //
  // Constructors
  //
  //---------------------------------

  public WorkspaceImpl(IConnectionIdentifier connectionID, String path) throws InvalidPathException {
    super(connectionID, path);
  }

  WorkspaceImpl(BaseResource resource) {
    super(resource);
  }

  //---------------------------------
  // IWorkspace
  //---------------------------------

  public IActivity[]  getCurrentActivitySet() throws VcmFailure {
    // Resolves the href-valued current-activity-set property into activity resources; the array
    // cast fails at runtime unless getResources builds an IActivity-typed array for MC_ACTIVITY.
    return (IActivity[]) getResources(DAV.CURRENT_ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY, true);
  }

  public void setCurrentActivitySet(IActivity[] activityUrls) throws VcmFailure {
    // Stores the given activities as href values of the current-activity-set property.
    setHrefProperty(DAV.CURRENT_ACTIVITY_SET, activityUrls);
  }

  public ICollection[] getBaselineControlledCollectionSet() throws VcmFailure {
    return (ICollection[]) getResources(DAV.BASELINE_CONTROLLED_COLLECTION_SET, ResourceMetaClass.MC_COLLECTION, true);
  }

  public ICheckedOutResource[] getCheckoutSet() throws VcmFailure {
    return (ICheckedOutResource[]) getResources(DAV.WORKSPACE_CHECKOUT_SET, ResourceMetaClass.MC_CHECKEDOUT_RESOURCE, true);
  }

  public IResource[] listMembers() throws VcmFailure {
    // The loader is configured before loadMembers runs, so setLoadParentCachedProperties(false)
    // applies to this load.
    MemberLoader memberLoader = new MemberLoader(this, ResourceMetaClass.MC_FILE, false);
    memberLoader.setLoadParentCachedProperties(false);
    return memberLoader.loadMembers(getConnectionIdentifier());
  }

  /**
   * Fixed type flags: a workspace always reports itself as a collection and a workspace, never as
   * a file or fusion resource.
   */
  public boolean isFile() { return false; }
  public boolean isCollection() { return true; }
  public boolean isFusion() { return false; }
  public boolean isFusionMember() { return false; }
  public boolean isWorkspace() throws VcmFailure { return true; }

  public IWorkspace getAsWorkspace() throws VcmFailure {
    return this;
  }

  //---------------------------------
  // IPropagatable
  //---------------------------------

  private IPropagatable propagatable = new VersionSet(this);

  /**
   * Builds a connection identifier from the repository id alone, with its other two fields null,
   * and delegates to the identifier overload.
   */
  public IExportable export(int repositoryId) throws VcmFailure {
    IConnectionIdentifier connectionId = new ConnectionIdentifier(repositoryId, null, null);
    return export(connectionId);
  }

  public IExportable export(IConnectionIdentifier connectionId) throws VcmFailure {
    // Export is delegated to the VersionSet created over this workspace when the instance was
    // built.
    return propagatable.export(connectionId);
  }

  public InputStream exportForRelocation(int repositoryId, String targetRepositoryId) throws VcmFailure {
    IConnectionIdentifier connectionId = new ConnectionIdentifier(repositoryId, null, null);
    return exportForRelocation(connectionId, targetRepositoryId);
  }

  public InputStream exportForRelocation(IConnectionIdentifier connectionId, String targetRepositoryId) throws VcmFailure {
    // Passes a null anonymized user name.
    return exportForRelocation(connectionId, targetRepositoryId, null);
  }

  public InputStream exportForRelocation(int repositoryId, String targetRepositoryId, String anonymizedUserName) throws VcmFailure {
    IConnectionIdentifier connectionId = new ConnectionIdentifier(repositoryId, null, null);
    return exportForRelocation(connectionId, targetRepositoryId, anonymizedUserName);
  }

  public InputStream exportForRelocation(IConnectionIdentifier connectionId, String targetRepositoryId, String anonymizedUserName) throws VcmFailure {
    // Unlike export, relocation builds its own Exportable with the target repository id and turns
    // on history; the anonymized user name may be null.
    Exportable exportable = new Exportable(connectionId, this, targetRepositoryId);
    exportable.setAnonymizedUserName(anonymizedUserName);
    exportable.setIncludingHistory();
    return exportable.getContents();
  }

  /**
   * Propagation request id reads and writes both go through the shared VersionSet delegate.
   */
  public String getPropagationRequestId() throws VcmFailure {
    return propagatable.getPropagationRequestId();
  }

  public void setPropagationRequestId(String transportRequestId) throws VcmFailure {
    propagatable.setPropagationRequestId(transportRequestId);
  }

  public void close(String comment) throws VcmFailure {
    // Each call creates a new handler on this workspace's connection; the comment is trimmed and
    // attached only if it is not blank.
    new CloseWorkspaceRequestHandler(comment).execute(getConnectionIdentifier());
  }

  public void reopen(boolean force, String comment) throws VcmFailure {
    // Same pattern as close, with the force flag passed to the reopen handler.
    new ReOpenWorkspaceRequestHandler(comment, force).execute(getConnectionIdentifier());
  }

  //---------------------------------
  //
  // Other Methods
  //
  //---------------------------------

  public void remove() throws VcmFailure {
    // Plain removal defers to the collection; forceRemove below clears activities first.
    super.remove();
  }

  public void forceRemove() throws VcmFailure {
    // retrieve all resources that have been created in a workspace
    // closed versionSetGroups
    // this also includes workspace-relocation-back propagation lists
    boolean revertSupported = RepositoryOptionsAccess.getInstance()
      .getFunctionality(getConnectionIdentifier(), ERepositoryFunctionality.REVERT) != null;
    // First query: closed version sets limited to propagations, expanding the materialized
    // property that the loop over closed sets checks later.
    IActivityQuery activityQuery = XcmReportFactory.getInstance().createActivityQuery();
    activityQuery.addWorkspace(getDecodedPath());
    activityQuery.setClosedOnly(true);
    activityQuery.applyToPropagationsOnly(true);
    IExpandPropertyReport expandPropertyReport = XcmReportFactory.getInstance().createExpandPropertyReport();
    expandPropertyReport.add(XCM.MATERIALIZED);
    activityQuery.setExpandPropertyReport(expandPropertyReport);
    // One report object on this workspace's decoded path serves both queries.
    IActivityReport activityReport = XcmReportFactory.getInstance().createActivityReport(getConnectionIdentifier(), getDecodedPath());
    IVersionSet[] closedVersionSets  = activityReport.select(activityQuery);
    // opened versionSetGroups
    activityQuery = XcmReportFactory.getInstance().createActivityQuery();
    activityQuery.addWorkspace(getDecodedPath());
    // Second query: open version sets. The loop below handles both propagation lists and developer
    // activities from this result.
    activityQuery.setOpenedOnly(true);
    activityQuery.applyToPropagations(true);
    if (!revertSupported) {
      // we do not need the checkout set for the revert method
      expandPropertyReport = XcmReportFactory.getInstance().createExpandPropertyReport();
      expandPropertyReport.add(DAV.ACTIVITY_CHECKOUT_SET);
      activityQuery.setExpandPropertyReport(expandPropertyReport);
    }
    IVersionSet[] openVersionSets = activityReport.select(activityQuery);
    // Null and empty arrays both count as none. For example, open = null and closed of length 0
    // lead to a simple removal, with no macro.
    if ((openVersionSets == null || openVersionSets.length <= 0) && (closedVersionSets == null || closedVersionSets.length <= 0)) {
      // no activity, can be removed with simple method!
      super.remove();
      return;
    }
    // remove all versionSetGroups and the workspace in one macro
    // the listener decides whether an unsuccessful response can be ignored
    MacroListenerForWorkspaceDeletion macroListenerForWorkspaceDeletion = new MacroListenerForWorkspaceDeletion();
    // All work runs in one macro on this workspace's connection, with one transactional command
    // group per activity.
    IMacro macro = CommandFactory.createMacro(macroListenerForWorkspaceDeletion,
      CommandFactory.createMacroOptions(), getConnectionIdentifier());
    for (int i = 0; openVersionSets != null && i < openVersionSets.length; i++) {
      IVersionSet activity = openVersionSets[i];
      // Open propagation lists are not deleted, only switched to the closed version-set state.
      if (RepositoryOptionsAccess.getInstance().isPropagationList(activity) == true) {
        // activity is currently open
        // set oem:version-set-state to closed
        ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
        commandGroup.addCommand(CommandFactory.createSetPropertyCommand(activity,
          XCM.VERSION_SET_STATE.qualifiedName, VersionSetGroupState.CLOSED.getName()));
      }
      else {
        // activity is developer activity
        ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
        // Without revert support, the checkout set comes from the expanded query; the cast assumes
        // entries that are not propagation lists implement IActivity.
        if (revertSupported==false) {
          // uncheckouts for all checked out resources
          ICheckedOutResource[] checkedOutResources =
            ((IActivity) activity).getCheckoutSet();
          // collect all uncheckout commands in one command group
          for (int caco = 0; caco < checkedOutResources.length; caco++) {
            // Every uncheckout is placed in the same group as the activity's later delete, so the
            // delete follows them.
            commandGroup.addCommand(CommandFactory.createUncheckoutCommand(checkedOutResources[caco]));
          }
        }
        else {
          // revert everything
          commandGroup.addCommand(CommandFactory.createRevertCommand(activity));
        }
        // then delete the activity
        commandGroup.addCommand(CommandFactory.createDeleteCommand(activity));
      }
    }
    if (closedVersionSets != null) {
      // set materialized to true for all closedVersionSetGroups / workspace relocation back propagation lists
      // if propagation list is not yet materialized
      for (int i1 = 0; i1 < closedVersionSets.length; i1++) {
        IVersionSet activity = closedVersionSets[i1];
        // Only closed propagation lists that are not yet materialized get a group. Lists that are
        // already materialized, and entries that are not lists, add nothing.
        if ((RepositoryOptionsAccess.getInstance().isPropagationList(activity) ==
          true) && new PropagationListImpl((BaseResource) activity).isMaterialized() ==
          false) {
          ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
          // Writes "T" as the materialized flag.
          commandGroup.addCommand(CommandFactory.createSetPropertyCommand(activity,
            XCM.MATERIALIZED.qualifiedName, "T"));
        }
      }
    }
    // finally the workspace itself
    ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
    // The workspace delete is the last group, so it runs after every activity group.
    commandGroup.addCommand(CommandFactory.createDeleteCommand(getDecodedPath()));
    macro.execute();
    // The listener's collected messages are thrown as one VcmFailure once the whole macro has run.
    if (macroListenerForWorkspaceDeletion.succesful() == false) {
      throw macroListenerForWorkspaceDeletion.getVcmFailure();
    }
  }

  /**
   * Records failure messages for each unsuccessful transaction response unless the failure is one
   * the deletion tolerates.
   */
  private class MacroListenerForWorkspaceDeletion extends DefaultMacroListener implements
    IMacroListener {
    public void onTransactionResponse(ITransactionResponse transactionResponse) {
      // some unsuccessful deletions are ok:
      // the versionSet may not exist anymore -> 404
      // or a 409 with the message cannot-undelete-child-when-parent-deleted
      // all other failures are collected
      if (transactionResponse.successful() == false) {
        // With a failed command response: 404 is ignored, 409 is ignored only if its message
        // contains the marker text, and any other code is recorded. Examples: 404 is skipped, 409
        // without the marker is recorded, 500 is recorded.
        if (transactionResponse.getFailedCommandResponse() != null) {
          if (transactionResponse.getFailedCommandResponse().getStatusCode() !=
            404 &&
            (
            (transactionResponse.getFailedCommandResponse().getStatusCode()
            != 409)
            ||
            ((transactionResponse.getFailedCommandResponse().getStatusCode()
            == 409) &&
            (transactionResponse.getFailedCommandResponse().getFailureMessage().
            indexOf("cannot-undelete-child-when-parent-deleted")==-1)
              )
              )
            ) {
            // Message format: "<failure message>; status message [<status>]; status code
            // [<code>]".
            addExceptionMessage(new StringBuffer().append(
              transactionResponse.
              getFailedCommandResponse().getFailureMessage()).append("; status message [").
              append(
              transactionResponse.getFailedCommandResponse().getStatusMessage()).append("]; status code [").
              append(transactionResponse.getFailedCommandResponse().getStatusCode()).append("]").toString());
          }
        }
        else {
          // When no command response is attached, the transaction-level message, status and code
          // are recorded in the same format.
          addExceptionMessage(new StringBuffer().append(transactionResponse.
            getTransactionFailureMessage()).append("; status message [").append(
            transactionResponse.getTransactionStatusMessage()).append("]; status code [").
            append(transactionResponse.getTransactionStatusCode()).append(
            "]").toString());
        }
      }
    }
  }

  /**
   * Base request handler for admin operations on the workspace.
   */
  private abstract class AdminOperationsRequestHandler extends RequestHandler {

    /**
     * Names requested from and matched against the server's admin-operations functionality list.
     */
    protected final static String PROP_ADMIN_OPERATIONS = "admin-operations";
    protected final static String PROP_ADMIN_OPERATION_WSP_CLOSE = "close-workspace";
    protected final static String PROP_ADMIN_OPERATION_WSP_REOPEN = "force-reopen-workspace";
    protected final static String PROP_ADMIN_OPERATION_FORCE_WSP_REOPEN = "force-reopen-workspace";
    /**
     * Value that the close handler's alternative path writes into the version-set-state property.
     */
    protected final static String VERSION_SET_STATE_CLOSED = "closed";
    protected String description;
    /**
     * Cached per handler instance; a null result from the OPTIONS call leaves it null, so the next
     * call asks the server again.
     */
    protected List serverAdminOperations = null;

    /**
     * Default constructor.
     *
     * @param description The comment attached to the request.
     */
    AdminOperationsRequestHandler(String description) {
      // Hands the base handler a new AdminOperationRequest and the error text used when the
      // operation fails.
      super(new AdminOperationRequest(), "Could not perform admin operation (close or re-open workspace).");
      this.description = description;
    }

    /**
     * Sends an OPTIONS request with an empty path asking for one functionality; only status 200
     * yields a list, and any other status yields null.
     */
    private List getFunctionality(String functionality) throws VcmFailure {
      List functionalities = new ArrayList();
      functionalities.add(functionality);
      OptionsRequest optionsRequest = new OptionsRequest("", functionalities,
        false);
      IResponse optionsResponse = DeltavCommand.execute(WorkspaceImpl.this.getConnectionIdentifier(),
        optionsRequest);
      if (optionsResponse.getStatus() == 200) {
        return optionsRequest.getFunctionality(functionality);
      }
      return null;
    }

    private List getServerAdminOperations() throws VcmFailure {
      if (serverAdminOperations == null) {
        serverAdminOperations = getFunctionality(PROP_ADMIN_OPERATIONS);
      }
      return serverAdminOperations;
    }

    protected boolean supportsReopenWorkspaceAsAdminOperation(
      boolean forceReopen) throws VcmFailure {
      List adminOperations = getServerAdminOperations();
      // Returns false whenever the server advertised no admin operations.
      return (adminOperations != null)
        && adminOperations.contains(PROP_ADMIN_OPERATION_FORCE_WSP_REOPEN)
        && (!forceReopen || adminOperations.contains(PROP_ADMIN_OPERATION_FORCE_WSP_REOPEN));
    }

    protected boolean supportsCloseWorkspaceAsAdminOperation()
      throws VcmFailure {
      List adminOperations = getServerAdminOperations();
      // Close is supported only if the advertised list contains the close-workspace name.
      return (adminOperations != null)
        && adminOperations.contains(PROP_ADMIN_OPERATION_WSP_CLOSE);
    }

    protected void prepareRequest() throws VcmFailure {
      // The cast holds because the constructor passed an AdminOperationRequest to the base
      // handler.
      prepareRequest((AdminOperationRequest) request);
    }

    protected void prepareRequest(AdminOperationRequest adminOperationRequest) throws VcmFailure {
      // Blank or whitespace-only comments are omitted; for example, "  fix  " is sent as "fix".
      if (description != null && description.trim().length() > 0) {
        adminOperationRequest.setComments(description.trim());
      }
    }
  }

  /**
   * Request handler for re-opening a workspace.
   */
  private class ReOpenWorkspaceRequestHandler extends AdminOperationsRequestHandler {

    /**
     * Forwarded to the request so the server knows whether the reopen is forced.
     */
    private boolean forceReopenWorkspace;

    /**
     * Default constructor.
     *
     * @param description          The comment attached to the request.
     * @param forceReopenWorkspace Whether the re-open is forced.
     */
    ReOpenWorkspaceRequestHandler(String description, boolean forceReopenWorkspace) {
      super(description);
      this.forceReopenWorkspace = forceReopenWorkspace;
    }

    protected void processPlanB() throws VcmFailure {
      // The reopen alternative path only raises a failure.
      throw new VcmFailure("DTR Server does not support force re-open of workspace.");
    }

    protected boolean isPreconditionFulFilled() throws VcmFailure {
      return supportsReopenWorkspaceAsAdminOperation(forceReopenWorkspace);
    }

    protected void prepareRequest(AdminOperationRequest adminOperationRequest) throws VcmFailure {

      // The trimmed comment is set first, then the reopen of this workspace's canonical path is
      // added.
      super.prepareRequest(adminOperationRequest);
      adminOperationRequest.reOpenWorkspace(WorkspaceImpl.this.getCanonicalPath(),
        forceReopenWorkspace);
    }
  }

  /**
   * Request handler for closing a workspace.
   */
  private class CloseWorkspaceRequestHandler extends AdminOperationsRequestHandler {

    /**
     * Default constructor.
     *
     * @param description The comment attached to the request.
     */
    CloseWorkspaceRequestHandler(String description) {
      super(description);
    }

    protected void processPlanB() throws VcmFailure {
      // The close alternative path writes "closed" into this workspace's version-set-state
      // property directly.
      WorkspaceImpl.this.setProperty(XCM.VERSION_SET_STATE, AdminOperationsRequestHandler.
        VERSION_SET_STATE_CLOSED);
    }

    protected boolean isPreconditionFulFilled() throws VcmFailure {
      return supportsCloseWorkspaceAsAdminOperation();
    }

    protected void prepareRequest(AdminOperationRequest adminOperationRequest) throws VcmFailure {

      super.prepareRequest(adminOperationRequest);
      // The trimmed comment is set first, then the close of this workspace's canonical path is
      // added.
      adminOperationRequest.closeWorkspace(WorkspaceImpl.this.getCanonicalPath());
    }
  }
}
