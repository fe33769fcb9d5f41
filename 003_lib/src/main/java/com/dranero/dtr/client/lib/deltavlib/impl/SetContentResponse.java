package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentResponse;

/**
 * The result of SetContentCommand executions.
 *
 */
public class SetContentResponse extends AbstractCommandResponse implements ISetContentResponse {

  private ICreatedResource createdResource = null;
  private IFile file = null;

  /**
   * Constructs the SetContentResponse.
   * 
   * @param command SetContentCommand that was sent to the server.
   * @param response The HTTP response.
   * @param identifier The connection identifier.
   */
  public SetContentResponse(SetContentCommand command, IResponse response, IConnectionIdentifier identifier) {
    super(command, response, identifier);
    // After the superclass has taken the response, the command's references to the HTTP request
    // and response are dropped.
    command.removeReferenceToHttpRequestAndResponse();
  }

  /**
   * Returns an IFile representing the file on the server.
   *
   */
  public IFile getFile() throws VcmFailure {
      
    // Built on first use and cached. While the command is unsuccessful this returns null, and the
    // check is repeated on every call.
    if (file == null && successful()) {
      // Variable references in the decoded file path are replaced before the path is encoded
      // again. The file path is used here, not the request path.
      file = new FileImpl(connectionIdentifier, Encoder.encodePath(replaceVariableReferences(((ISetContentCommand) getCommand()).getDecodedFilePath())));
    }
    return file;
  } // end of getFile()

    /**
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.ISetContentResponse#getCreatedResource()
     */
    public ICreatedResource getCreatedResource() throws VcmFailure {
        
        if (createdResource == null && successful()) {
            
            // Unlike getFile, this uses the request path, the location the content was uploaded
            // to.
            createdResource = ActivityContent.getNewFile(connectionIdentifier, 
                Encoder.encodePath(replaceVariableReferences(((SetContentCommand) getCommand()).getDecodedFileRequestPath() )));   
        } 
        return createdResource;
    } 
  
} // end of class SetContentResponse
