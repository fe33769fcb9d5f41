package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.dav.DeleteRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IUncheckoutCommand;

/**
 * The UncheckoutCommand reverts the checkout of a resource by sending a DELETE request for it.
 */
public class UncheckoutCommand extends AbstractCommand implements IUncheckoutCommand {

  /**
   * The decoded path of the underlying source resource. If a IResource object is available, this string will be <code>null</code>.
   */
  private String decodedResourcePath = null;
  
  /**
   * The source resource of this command. If only the resource path is available, this will be <code>null</code>.
   */
  private IResource resource = null;
  
  /**
   * Constructor to be used only if the corresponding resource object is not available.
   * 
   * @param commandID
   * @param decodedResourcePath
   */
  public UncheckoutCommand(String commandID, String decodedResourcePath) {
    // Only the decoded path is kept here, so getResource returns null for commands built this way.
    super(commandID);
    this.decodedResourcePath = decodedResourcePath;
    // The path is encoded for the request but stored decoded, so getDecodedResourcePath returns it
    // unchanged.
    this.request = createDeleteRequest(Encoder.encodePath(decodedResourcePath));
  }

  /**
   * Constructor, wrapping the {@link com.dranero.dtr.client.lib.protocol.requests.dav.DeleteRequest DELETE} request for an uncheckout operation.
   * 
   * @param commandID - The command ID of this command within a transaction.
   * @param resource - The resource for which the uncheckout operation should be performed.
   */
  public UncheckoutCommand(String commandID, IResource resource) {
    super(commandID);
    this.resource = resource;
    // The resource supplies its encoded path directly, so no encoding is done here and
    // decodedResourcePath stays null.
    this.request = createDeleteRequest(resource.getEncodedPath());
  }

  /**
   * Constructs the request for the uncheckout operation.
   * 
   * @param encodedResourcePath - The encoded path of the resource for which the uncheckout operation should be performed.
   * @return Returns the corresponding request.
   */
  private IRequest createDeleteRequest(String encodedResourcePath) {
    return new DeleteRequest(encodedResourcePath);
  }

  /**
   * Constructs the corresponding response.
   * 
   * @param response - The corresponding HTTP response.
   * @return Returns the created response.
   */
  protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionID) {
    // The connection identifier is passed on unchanged to the response.
    return new UncheckoutResponse(this, response, connectionID);
  }

  /**
   * Gets the decoded path of the underlying source resource. If a {@link com.dranero.dtr.client.lib.deltavlib.IResource IResource}
   * object is available, this method returns the decoded path of that IResource.
   * 
   * @return Returns the decoded path of the underlying resource for the command.
   */
  public String getDecodedResourcePath() {
    // The resource wins whenever it is set, so its current decoded path is returned rather than a
    // stored string.
    return (this.resource != null) ? this.resource.getDecodedPath() : this.decodedResourcePath;
  }

  /**
   * Gets the underlying resource.
   * 
   * @return The underlying resource. If no corresponding resource object is available, <code>null</code> is returned.
   */
  public IResource getResource() {
    return this.resource;
  }

}
