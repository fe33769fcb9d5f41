/*
 * Populates a propagation list. The command holds a PopulatePropListRequest for the list's encoded
 * path, hands out action entries that write into that request, and wraps the server reply in a
 * PopulatePropagationListResponse. It can be built from a decoded path or from an existing
 * propagation list object, and keeps whichever it was given.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.PopulatePropListRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPopulatePropagationListActionEntry;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPopulatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

/**
 * Implementation of the IPopulatePropagationListCommand interface.
 */
public class PopulatePropagationListCommand extends AbstractCommand
    implements IPopulatePropagationListCommand {

  private String decodedPropagationListPath = null;
  private IPropagationList propagationList = null;

  /**
   * Constructor
   * @param commandID The ID of this command
   * @param decodedPropagationListPath The path of the propagation list
   */
  public PopulatePropagationListCommand(final String commandID, final String decodedPropagationListPath) {
    super(commandID);
    this.decodedPropagationListPath = decodedPropagationListPath;
    // The decoded path is encoded here, while the other constructor takes the list's already
    // encoded path.
    this.request = createPopulatePropListRequest(Encoder.encodePath(decodedPropagationListPath));
  }

  /**
   * Constructor
   * @param commandID The ID of this command
   * @param propagationList The propagation list
   */
  public PopulatePropagationListCommand(final String commandID, final IPropagationList propagationList) {
    super(commandID);
    this.propagationList = propagationList;
    this.request = createPopulatePropListRequest(propagationList.getEncodedPath());
  }

  private IRequest createPopulatePropListRequest(final String encodedPath) {
    return new PopulatePropListRequest(encodedPath);
  }

  public IPopulatePropagationListActionEntry createActionEntry(final IPopulatePropagationListCommand.Action action) {
    // The cast holds because both constructors assign a PopulatePropListRequest to request.
    return new PopulatePropagationListActionEntry((PopulatePropListRequest)request, action);
  }

  protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
    return new PopulatePropagationListResponse(this, response, connectionIdentifier);
  }

  /**
   * Prefers the propagation list object's decoded path when one was given; otherwise returns the
   * stored decoded path.
   */
  public String decodedPropagationListPath() {
    if (propagationList != null)
      return propagationList.getDecodedPath();
    return decodedPropagationListPath;
  }

  public IPropagationList getPropagationList() {
    // Null when the command was built from a decoded path.
    return propagationList;
  }

}
