/*
 * Creates workspaces, collections, files and activities on the repository server, then returns
 * local resource objects that already carry a few properties. Each operation sends its server
 * request first: MKWORKSPACE, a collection or activity creation command, or a content upload. Only
 * after that does it build the WorkspaceImpl, CollectionImpl, FileImpl or ActivityImpl and set
 * those properties locally. The int overloads wrap a connection template ID in a
 * ConnectionIdentifier and delegate to the IConnectionIdentifier versions. Workspace creation can
 * also build missing parent collections in one macro, whose listener gathers failures and records
 * the first collection it created so that creation can be undone.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.MkWorkspaceRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.Tokenizer;
import com.dranero.dtr.client.lib.deltavlib.DeltavException;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IPersistentResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.connection.impl.ConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreateCollectionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacro;
import com.dranero.dtr.client.lib.deltavlib.xcm.IMacroListener;
import com.dranero.dtr.client.lib.deltavlib.xcm.ITransactionResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class PersistentResourceFactoryImpl implements IPersistentResourceFactory {

  // resourcetype element for a file
  private static final PropertyElement FILE_RESOURCETYPE =
        new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");
  // resourcetype element for a collection
  private static final PropertyElement COLLECTION_RESOURCETYPE =
        new PropertyElement(DAV.RESOURCETYPE.localName, "DAV:");

  /**
   * Value written to the version-set-state property of a newly created activity to mark it as
   * open.
   */
  private static final String OPEN_VERSION_SET = "open";

  static {
    // Both resourcetype elements get status 200. Only the collection one gets a DAV:collection
    // child, which is the single difference between them.
    FILE_RESOURCETYPE.setStatusCode(200);
    COLLECTION_RESOURCETYPE.setStatusCode(200);
    COLLECTION_RESOURCETYPE.addChild(new PropertyElement("collection", "DAV:"));
  }

  public IActivity createActivity(final int conTemplID, final String path) throws VcmFailure {
    // The template ID goes into a ConnectionIdentifier whose other two fields are null; every int
    // overload here does the same and then delegates to the IConnectionIdentifier version.
    return createActivity(new ConnectionIdentifier(conTemplID, null, null), path);
  }

  public IActivity createActivity(final int connectionTemplateID, final String newDecodedResourcePath,
                                   final String anotherUser) throws VcmFailure {
    return createActivity(new ConnectionIdentifier(connectionTemplateID, null, null),
                          newDecodedResourcePath, anotherUser);
  }

  public ICollection createCollection(final int conTemplID, final String path) throws VcmFailure {
    return createCollection(new ConnectionIdentifier(conTemplID, null, null), path);
  }

  public IFile createFile(final int conTemplID, final String path, final InputStream dataContent,
                          final String contentType, final long length) throws VcmFailure {
    return createFile(new ConnectionIdentifier(conTemplID, null, null), path,
                      dataContent, contentType, length);
  }

  public IWorkspace createWorkspace(final int conTemplID, final String path) throws VcmFailure {
    return createWorkspace(new ConnectionIdentifier(conTemplID, null, null), path);
  }

  public IWorkspace createWorkspace(final int connectionTemplateID, final String newResourceDecodedPath, final boolean createMissingCollections)
                                    throws VcmFailure
  {
    return createWorkspace(new ConnectionIdentifier(connectionTemplateID, null, null),
                           newResourceDecodedPath, createMissingCollections);
  }

  /**
   * Builds the workspace object locally without contacting the server. Its DAV:workspace property
   * is an href holding the workspace's own encoded path, and its resourcetype is the shared
   * collection element.
   */
  private IWorkspace createWorkspaceResource(final IConnectionIdentifier connectionID, final String encodedPath) throws VcmFailure {
    final WorkspaceImpl ws = new WorkspaceImpl(connectionID, encodedPath);
    // setting live properties
    PropertyElement hrefProp = new PropertyElement(DAV.WORKSPACE.qualifiedName, "DAV:");
    hrefProp.addChild(new PropertyElement(DAV.HREF.qualifiedName, "DAV:")).setValue(ws.getEncodedPath());
    hrefProp.setStatusCode(200);
    // forcefully setting the live DAV:workspace property
    ws.localSetProperty(hrefProp);
    // marking as a collection
    ws.localSetProperty(COLLECTION_RESOURCETYPE);
    return ws;
  }

  /**
   * Creates a new workspace with the path newResourceDecodedPath.
   *
   * @param newResourceDecodedPath  The path where the new workspace will be created
   *
   * @return                        The created workspace
   */
  public IWorkspace createWorkspace(final IConnectionIdentifier connectionID,
      final String newResourceDecodedPath
  ) throws VcmFailure {
    // The request is sent with the encoded path, and the same encoded path is handed to the local
    // workspace object, so both use the same form.
    final String encodedPath = Encoder.encodePath(newResourceDecodedPath);
    final MkWorkspaceRequest mkwrkspc = new MkWorkspaceRequest(encodedPath);
    // The local object is built only after this call returns.
    DeltavCommand.execute(connectionID, mkwrkspc);
    return createWorkspaceResource(connectionID, encodedPath);
  }

  /**
   * Gathers failures from the macro's transactions through addExceptionMessage instead of throwing
   * them. It also remembers the decoded path of the first collection that was actually created, so
   * createWorkspace can undo it when a later step fails.
   */
  private class MacroListenerForWorkspaceCreation extends DefaultMacroListener implements IMacroListener {
    private String firstCreatedCol = null;
    private IConnectionIdentifier connectionIdentifier = null;

    public MacroListenerForWorkspaceCreation(final IConnectionIdentifier connectionIdentifier) {
      this.connectionIdentifier = connectionIdentifier;
    }

    public void onTransactionResponse(final ITransactionResponse transactionResponse) {
      final ICommandResponse failedCmdResponse = transactionResponse.getFailedCommandResponse();
      if (!transactionResponse.successful()) {
        if (failedCmdResponse != null) {
          // every failed command is reported, except name conflicts of collection creations
          if (!(failedCmdResponse instanceof ICreateCollectionResponse) || (failedCmdResponse.getStatusCode() != 409
                  || !failedCmdResponse.getFailureMessage().endsWith("name-conflict")))
          {
            // The exemption needs a 409 status and the name-conflict suffix together; a 409 with
            // any other message, or any failure of a non-collection command, is reported here.
            addExceptionMessage(failedCmdResponse.getFailureMessage()
                + "; status message [" + failedCmdResponse.getStatusMessage() + "]"
                + "; status code [" + failedCmdResponse.getStatusCode() + "]");
          }
        } else {
          // No failed command was named, so the transaction-level failure message, status message
          // and status code are used instead.
          addExceptionMessage(transactionResponse.getTransactionFailureMessage()
              + "; status message [" + transactionResponse.getTransactionStatusMessage() + "]"
              + "; status code [" + transactionResponse.getTransactionStatusCode() + "]");
        }
      } else {
        // Only the first successful transaction with a collection creation is captured, because
        // later ones find the field already set. Name-conflict transactions are unsuccessful, so a
        // collection that already existed is never recorded. Within one transaction the last
        // creation response would win, but each group built by createWorkspace holds one command.
        if (firstCreatedCol == null) {
          final Iterator<ICommandResponse> cmdResponses = transactionResponse.getCommandResponses();
          while (cmdResponses.hasNext()) {
            final ICommandResponse cmdResponse = cmdResponses.next();
            if (cmdResponse instanceof ICreateCollectionResponse) {
              // Relies on a collection-creation response coming from an ICreateCollectionCommand,
              // whose decoded path is what gets stored.
              firstCreatedCol = ((ICreateCollectionCommand)cmdResponse.getCommand()).getDecodedCollectionPath();
            }
          }
        }
      }
    }

    /**
     * Issues an uncheckout command for the recorded collection path; nothing happens when no
     * collection was created. A failure here is added to the gathered messages rather than thrown,
     * so createWorkspace can still throw the collected failure.
     */
    public void rollbackCollectionCreation() {
      if (firstCreatedCol != null) {
        final ICommand cmd = CommandFactory.createUncheckoutCommand(firstCreatedCol);
        try {
          cmd.execute(connectionIdentifier);
        } catch (VcmFailure vcmFailure) {
          addExceptionMessage(vcmFailure.toString());
        }
      }
    }
  }

  /**
   * Creates a new workspace with the path newResourceDecodedPath.
   *
   * @param newResourceDecodedPath  The path where the new workspace will be created
   * @param createMissingCollections
   *                                Whether missing collections should be created too
   *
   * @return                        The created workspace
   *
   * @throws VcmFailure             If the workspace cannot be created
   */
  public IWorkspace createWorkspace(IConnectionIdentifier connectionID, String newResourceDecodedPath,
                                    boolean createMissingCollections)
                                     throws VcmFailure {
    // Without createMissingCollections, or when the path lies directly under a workspace root,
    // this falls back to a single MKWORKSPACE request.
    if (createMissingCollections) {
      final ICollection[] wspRoots = RepositoryOptionsAccess.getInstance().getWorskpaceRootCollectionSet(connectionID);
      String wspRoot = null;
      // Picks a workspace root whose decoded path is a prefix of the requested path. The loop does
      // not stop at a match, so when several roots match, the last one in the array is used.
      for (int i = 0; i < wspRoots.length; i++) {
        if (newResourceDecodedPath.startsWith(wspRoots[i].getDecodedPath())) {
          wspRoot = wspRoots[i].getDecodedPath();
        }
      }
      // A path outside every workspace root is rejected before anything is sent to the server.
      if (wspRoot == null) {
           throw new VcmFailure("workspace must be created under a workspace collection",
                                new InvalidPathException(newResourceDecodedPath, "the workspace path must start with a workspace collection path"));
      }

      // Splits the part below the root. For root /ws/ and path /ws/a/b/c this yields a, b, c. The
      // loop then builds /ws/a/ and /ws/a/b/, sets workspace-enabled on /ws/a/b/, and creates the
      // workspace at /ws/a/b/c/.
      final List<String> pathParts = Tokenizer.partsOf(newResourceDecodedPath.substring(wspRoot.length()), "/");
      String path = wspRoot;
      // With one part or fewer there are no intermediate collections, so the plain creation path
      // is used.
      if (pathParts.size() > 1) {
        final MacroListenerForWorkspaceCreation macroListener = new MacroListenerForWorkspaceCreation(connectionID);
        final IMacro macro = CommandFactory.createMacro(macroListener, CommandFactory.createMacroOptions(), connectionID);
        // Each level extends path by one part plus a trailing slash, and each intermediate
        // collection gets its own transactional group.
        for (int i=0; i<pathParts.size()-1; i++) {
          path = path + pathParts.get(i) + "/";
          ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
          commandGroup.addCommand(CommandFactory.createCreateCollectionCommand(path));
        }
        ICommandGroup commandGroup = macro.createTransactionalCommandGroup();
        // Workspace-enabled is set to T on the workspace's immediate parent, after all parent
        // groups and before the workspace group.
        commandGroup.addCommand(CommandFactory.createSetPropertyCommand(path, XCM.WORKSPACE_ENABLED.qualifiedName, "T", XCM.NAMESPACE_URI));

        path = path + pathParts.get(pathParts.size()-1) + "/";
        ICommandGroup commandGroup2 = macro.createTransactionalCommandGroup();
        commandGroup2.addCommand(CommandFactory.createCreateWorkspaceCommand(path));

        // All groups run in one execute call, and success is then read from the listener rather
        // than from a return value.
        macro.execute();
        if (!macroListener.succesful()) {
          // An uncheckout is issued for the first collection this call created, and then the
          // gathered failure is thrown.
          macroListener.rollbackCollectionCreation();
          throw macroListener.getVcmFailure();
        } else {
          // The path is still decoded here and ends in a slash, so it is encoded before the local
          // workspace is built.
          return createWorkspaceResource(connectionID, Encoder.encodePath(path));
        }
      } else {
        return createWorkspace(connectionID, newResourceDecodedPath);
      }
    } else {
      return createWorkspace(connectionID, newResourceDecodedPath);
    }
  }

  /**
   * Adds a new file with the path path. The contents of the file are given
   * in the dataContent input stream.
   *
   * @param path                The path where this file will be added
   * @param dataContent         The contents of the file to be added
   * @param length              The length of the data content stream
   */
  public IFile createFile(
      final IConnectionIdentifier connectionID,
      final String path,
      final InputStream dataContent,
      final String contentType, final long length)
  throws VcmFailure
  {
    final String encodedPath = Encoder.encodePath(path);

    // The content is uploaded first, and the local file object is built only after the upload call
    // returns.
    FileImpl.setContent(connectionID, encodedPath, dataContent, contentType, length);

    final FileImpl file = new FileImpl(connectionID, encodedPath);
    // marking as a file
    file.localSetProperty(FILE_RESOURCETYPE);
    return file;
  }

  /**
   * Adds a new collection with the path path.
   */
  public ICollection createCollection(final IConnectionIdentifier connectionID, final String path) throws VcmFailure {
    // The command receives the decoded path, while the local CollectionImpl below gets the encoded
    // form.
    ICommand command = CommandFactory.createCreateCollectionCommand(path);
    ICommandResponse response = command.execute(connectionID);
    // An unsuccessful response becomes a DeltavException carrying the status message, status code
    // and failure message, and no local object is built.
    if (!response.successful()) {
      throw new DeltavException(response.getStatusMessage(),
                                response.getStatusCode(),
                                response.getFailureMessage());
    }

    CollectionImpl collection = new CollectionImpl(connectionID, Encoder.encodePath(path));
    collection.localSetProperty(COLLECTION_RESOURCETYPE);
    return collection;
  }

  public IActivity createActivity(final IConnectionIdentifier connectionID, final String path) throws VcmFailure {
    // Delegates with a null anotherUser, which setExecuteOnBehalfOf then receives.
    return createActivity(connectionID, path, null);
  }

  public IActivity createActivity(final IConnectionIdentifier connectionID,
                                   final String path, final String anotherUser)
                                     throws VcmFailure
  {
    ICommand command;

    command = CommandFactory.createCreateActivityCommand(path);
    // The on-behalf-of user is set before execute, since the command is sent in that call.
    command.setExecuteOnBehalfOf(anotherUser);
    ICommandResponse response = command.execute(connectionID);

    if (!response.successful()) {
      throw new DeltavException(response.getStatusMessage(),
                                response.getStatusCode(),
                                response.getFailureMessage());
    }

    // As in the other creators, the local object takes the encoded path while the command was
    // given the decoded one.
    ActivityImpl activity = new ActivityImpl(connectionID, Encoder.encodePath(path));

    // marking the activity as open
    PropertyElement isClosedProp = new PropertyElement(
        XCM.VERSION_SET_STATE.qualifiedName,
        XCM.NAMESPACE_URI);
    // The value and the 200 status are set up the same way as in the static resourcetype elements.
    isClosedProp.setValue(OPEN_VERSION_SET);
    isClosedProp.setStatusCode(200);
    activity.localSetProperty(isClosedProp);

    return activity;

  }

}
