/*
 * Sends a POST request for a resource path and collects parameters for that request. A file or
 * output stream can optionally be given to the request as a destination. The reply is wrapped in a
 * PostResponse.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.http.PostRequest;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPostCommand;

import java.io.File;
import java.io.OutputStream;

public class PostCommand extends AbstractCommand implements IPostCommand {
  private String decodedResourcePath = null;

  public PostCommand(final String commandID, final String decodedResourcePath) {
    super(commandID);
    this.decodedResourcePath = decodedResourcePath;
    // The path is passed to the request as given, without encoding, and the same holds in every
    // constructor.
    this.request = new PostRequest(decodedResourcePath);
  }

  public PostCommand(final String commandID, final String decodedResourcePath, final File destFile) {
    super(commandID);
    this.decodedResourcePath = decodedResourcePath;
    this.request = new PostRequest(decodedResourcePath, destFile);
  }

  public PostCommand(final String commandID, final String decodedResourcePath, final OutputStream destOutputStream) {
    super(commandID);
    this.decodedResourcePath = decodedResourcePath;
    this.request = new PostRequest(decodedResourcePath, destOutputStream);
  }

  /**
   * The cast holds because every constructor assigns a PostRequest to request.
   */
  public void addParameter(final String parameterName, final String parameterValue) {
    ((PostRequest)request).addParameter(parameterName, parameterValue);
  }

  protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
    return new PostResponse(this, response, connectionIdentifier);
  }

  public String getDecodedResourcePath() {
    return decodedResourcePath;
  }

}
