/*
 * Assembles a MkPropagationRequest that asks the server to create a propagation list, and lets the
 * caller narrow what the list covers through select methods before the command runs. The
 * constructors create the request for the encoded list path and, when a source workspace is given,
 * also set its encoded path. Every select method casts the inherited request field back to
 * MkPropagationRequest and forwards to it. The decoded list path is kept so that
 * CreatePropagationListResponse can build the resulting list object.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.MkPropagationRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

import java.util.Date;

public class CreatePropagationListCommand extends AbstractCommand implements ICreatePropagationListCommand {

    // Fields
    
    private String decodedPropagationListPath = null;


    // Constructors
    
    public CreatePropagationListCommand(String commandID, String propagationListPath) {
        super(commandID);
        
        // This form sets no source workspace on the request.
        request = new MkPropagationRequest(Encoder.encodePath(propagationListPath));
        decodedPropagationListPath = propagationListPath;
    }
    
    public CreatePropagationListCommand(String commandID, String propagationListPath,
            String sourceWorkspacePath) {
        super(commandID);
        
        request = createMkPropagationRequest(propagationListPath, sourceWorkspacePath);
    }

    public CreatePropagationListCommand(String commandID, String propagationListPath,
                IWorkspace sourceWorkspace) {
        super(commandID);
        
        // sourceWorkspace must not be null, since its decoded path is read directly.
        request = createMkPropagationRequest(propagationListPath, sourceWorkspace.getDecodedPath());
    }

    /**
     * Stores the decoded list path as a side effect, so both workspace constructors get it set
     * through this call. Both paths are encoded only for the request.
     */
    private IRequest createMkPropagationRequest(String propagationListPath, String sourceWorkspacePath) {
        decodedPropagationListPath = propagationListPath;
        
        MkPropagationRequest mkPropagationRequest = new MkPropagationRequest(Encoder.encodePath(propagationListPath));
        mkPropagationRequest.setWorkspace(Encoder.encodePath(sourceWorkspacePath));
        
        return mkPropagationRequest;
    }

    
    // Methods
    
    public void selectPath(String path) {
        ((MkPropagationRequest)request).selectPath(path);
    }

    /**
     * Each given path is passed to the request as is, without Encoder.encodePath, unlike the
     * resource-based selectors below.
     */
    public void selectPaths(String[] paths) {
        ((MkPropagationRequest)request).selectPaths(paths);
    }

    public void selectExcludedPath(String linkReference) {
        ((MkPropagationRequest)request).selectExcludedPath(linkReference);
    }

    public void selectExcludedPaths(String[] linkReferences) {
        ((MkPropagationRequest)request).selectExcludedPaths(linkReferences);
    }

    /**
     * Either date may be null and is then sent as null. Non-null dates are formatted by
     * isoDateFormatter.
     */
    public void selectIntegrationDate(Date startDate, Date endDate) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        
        // The formatter stays locked while it formats both dates, so threads using the same
        // isoDateFormatter object never format at the same time.
        synchronized (isoDateFormatter) {
            mkPropagationRequest.selectIntegrationDate(
                    startDate == null ? null : isoDateFormatter.format(startDate) ,
                    endDate == null ? null : isoDateFormatter.format(endDate));
        }
    }
   
    public void selectIntegrationDate(Date startDate) {
        // Leaves the end date open by passing null.
        selectIntegrationDate(startDate, null);
    }

    /**
     * The three overloads pass two, one or zero bounds straight to the matching
     * MkPropagationRequest method.
     */
    public void selectIntegrationSequenceRange(int startNumber, int endNumber) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectIntegrationSequenceRange(startNumber, endNumber);
    }
   
    public void selectIntegrationSequenceRange(int startNumber) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectIntegrationSequenceRange(startNumber);
    }
   
    public void selectIntegrationSequenceRange() {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectIntegrationSequenceRange();
    }
   
    /**
     * The resource-based selectors send each resource's encoded path, built by getEncodedPaths.
     */
    public void selectVersionSet(IVersion[] versions) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectVersionSet(getEncodedPaths(versions));
    }

    public void selectVCRSet(IVersionControlledResource[] vcrs) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectVCRSet(getEncodedPaths(vcrs));
    }

    public void selectActivitySet(IActivity[] activities) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectActivitySet(getEncodedPaths(activities));
    }

    public void selectPropagationListSet(IPropagationList[] propagationLists) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectPropagationSet(getEncodedPaths(propagationLists));
    }

    /**
     * A null date is forwarded as null, under the same formatter lock as selectIntegrationDate.
     */
    public void selectSnapshot(Date snapshotDate) {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        synchronized (isoDateFormatter) {
            mkPropagationRequest.selectSnapshot(snapshotDate == null ? null : isoDateFormatter.format(snapshotDate));
        }
    }

    public void selectSnapshotNow() {
        MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
        mkPropagationRequest.selectSnapshotNow();
    }


    protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier connectionIdentifier) {
        return new CreatePropagationListResponse(this, response, connectionIdentifier);
    }

    public String getDecodedPropagationListPath() {
        return decodedPropagationListPath;
    }

    /**
     * Returns an array of the same length and order. For example, two versions give two encoded
     * paths at indexes 0 and 1. An empty array gives an empty result, and a null array or element
     * throws NullPointerException.
     */
    private String[] getEncodedPaths(IResource[] resources) {
        String[] encodedPaths = new String[resources.length];
        for (int i=0; i<encodedPaths.length; i++) {
            encodedPaths[i] = resources[i].getEncodedPath();
        }
        return encodedPaths;
    }

}
