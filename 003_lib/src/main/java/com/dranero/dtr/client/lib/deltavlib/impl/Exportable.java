/*
 * Builds an export request for one propagatable, sends it over a pooled connection and returns the
 * exported data as a stream. Each call to getContents first asks the repository options whether
 * the server's "export" functionality lists "request-body". If it does, the body-based
 * ExportRequest2 is sent; if not, the header-based ExportRequest is sent. The history,
 * anonymization and relocation fields are read only when the request is built, so the setters must
 * be called before getContents. The pooled connection is released when sending fails, on any error
 * status, and when the export is continued in segments; otherwise it is passed on with the
 * response body to ExportStream.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ExportRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ExportRequest2;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IRepositoryFunctionality;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExportable;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagatable;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationException;
import com.dranero.dtr.client.lib.deltavlib.xcm.PropagationPreconditionException;

import java.io.InputStream;

class Exportable implements IExportable {
    private static final Location LOC;
    /**
     * Name of the system property read in the constructor; any value except "false", in any case,
     * turns segmented export on, and a missing property counts as "true".
     */
    private static final String CLIENT_PERFORM_SEGMENTED_PROPAGATION = "prop.perform_segmented_propagation";
    /**
     * Export mode codes used only by the header-based request; just one of them is sent per
     * request.
     */
    private static final int EXPORT_MODE_NORMAL = 1;
    private static final int EXPORT_MODE_INCLUDING_HISTORY = 2;
    private static final int EXPORT_MODE_RELOCATE_DEVLINE = 8;
    private final IConnectionIdentifier connectionIdentifier;
    private final IPropagatable propagatable;
    /**
     * Set only through the package-private constructor; when non-null, the export is a relocation
     * to this repository.
     */
    private String targetRepositoryID;
    /**
     * Both anonymized values are supported only by the body-based request; the header path rejects
     * them.
     */
    private String anonymizedUserName;
    private String anonymizedRepID;
    private boolean handlesSegmentedExport;
    private boolean includeHistory = false;

    public Exportable(IConnectionIdentifier identifier, IPropagatable propagatable) {
        this.connectionIdentifier = identifier;
        this.propagatable = propagatable;
        String cctValue = System.getProperty(CLIENT_PERFORM_SEGMENTED_PROPAGATION, "true");
        // For example, "FALSE" gives false, while "no" or an empty string gives true.
        this.handlesSegmentedExport = !cctValue.equalsIgnoreCase("false");
    }

    /**
     * The workspace serves as the propagatable, and a relocation target is mandatory. The null
     * check runs after delegation, so the system property has already been read.
     */
    Exportable(IConnectionIdentifier identifier, IWorkspace workspace, String repositoryId) throws VcmFailure {
        this(identifier, workspace);
        if (repositoryId == null) {
            throw new VcmFailure("Need Target Repository ID for relocation");
        }
        this.targetRepositoryID = repositoryId;
    }

    @Override
    public void setIncludingHistory() {
        this.includeHistory = true;
    }

    @Override
    public void setAnonymizedUserName(String username) {
        this.anonymizedUserName = username;
    }

    @Override
    public void setAnonymizedRepositoryID(String repositoryId) {
        this.anonymizedRepID = repositoryId;
    }

    /**
     * Returns true only if the "export" functionality exists for this connection and contains the
     * "request-body" option. Any exception becomes a PropagationException that carries only the
     * original message.
     */
    private boolean serverSupportsBodyForExport(IConnectionIdentifier connectionId) throws PropagationException {
        try {
            RepositoryOptionsAccess repoOptionsAccess = RepositoryOptionsAccess.getInstance();
            IRepositoryFunctionality functionality = repoOptionsAccess.getFunctionality(connectionId, "export");
            return functionality != null && functionality.containsOption("request-body");
        } catch (Exception e) {
            throw new PropagationException("Request failed:" + e.getMessage());
        }
    }

    @Override
    public InputStream getContents() throws VcmFailure {
        IConnection connection;
        XMLRequest request = null;
        // Decided before a connection is acquired, so a failed options lookup or a rejected
        // anonymized export never holds a pooled connection.
        boolean ishttppost = serverSupportsBodyForExport(this.connectionIdentifier);
        if (!ishttppost) {
            // Anonymized values cannot be expressed as headers, so they are refused before
            // anything is sent.
            if (this.anonymizedUserName != null || this.anonymizedRepID != null) {
                throw new VcmFailure("Anonymized export is not supported by the server");
            }
            request = constructRequestWithHeaders();
        } else {
            request = constructRequestWithBody();
        }
        try {
            // The connection comes from the identifier's pool under its template id and principal;
            // any failure here is wrapped as a VcmFailure.
            connection = this.connectionIdentifier.getConnectionPool().acquireConnection(this.connectionIdentifier.getConnectionTemplateId(), this.connectionIdentifier.getConnectionPrincipal());
        } catch (Exception e) {
            throw new VcmFailure("Could not establish connection: ", e);
        }
        // Only the runtime Connection type can send the request and resolve absolute paths for
        // error parsing.
        if (connection instanceof Connection) {
            Connection runtimeConn = (Connection) connection;
            // executeRequest either returns a 200 response or throws, so extractResponseStream
            // always gets a non-null response.
            IResponse response = executeRequest(runtimeConn, request);
            return extractResponseStream(runtimeConn, response, ishttppost);
        }
        throw new VcmFailure(". IConnection is of type " + connection.getClass() + " (expected: Connection)");
    }

    /**
     * Never returns normally and always gives the connection back to the pool, closed. A non-XML
     * 404 becomes a precondition failure on the request path, and any other non-XML status a
     * generic failure with the status. An XML body is parsed into an error list for a precondition
     * exception.
     */
    private void handleError(Connection runtimeConn, XMLRequest request, IResponse errorResponse) throws PropagationException {
        int errorCode = errorResponse.getStatus();
        try {
            if (!errorResponse.isContentXML()) {
                // A 404 without an XML body is reported against the request path, prefixed with
                // the remote separator.
                if (errorCode == 404) {
                    throw new PropagationPreconditionException(PathUtil.REMOTE_SEPARATOR + request.getPath(), errorResponse.getStatusDescription());
                }
                throw new PropagationException(getCombinedErrorMessage("Could not perform Export Request", errorResponse));
            }
            // The XML error body is parsed relative to the absolute URL of the request path, and
            // the resulting error list becomes the precondition exception.
            ErrorEntity list = (ErrorEntity) request.parse(runtimeConn.getAbsolutePath(request.getPath()), errorResponse);
            throw PropagationUtil.getNewPreconditionException(list, errorResponse.getStatusDescription());
        } catch (HTTPException e) {
            // An HTTPException raised while reading or parsing the error body is reduced to its
            // string form.
            throw new PropagationException(e.toString());
        } finally {
            this.connectionIdentifier.getConnectionPool().releaseConnection(runtimeConn, true, this.connectionIdentifier.getConnectionPrincipal());
        }
    }

    /**
     * For example, base "Could not perform Export Request" with status 500 "Internal Server Error"
     * gives "Could not perform Export Request. Response status = 500 (Internal Server Error)". A
     * null response is an IllegalArgumentException.
     */
    private String getCombinedErrorMessage(String baseMessage, IResponse response) {
        if (response == null) {
            throw new IllegalArgumentException("Cannot access status of " + PropagationUtil.quote("null") + " response!");
        }
        return baseMessage + ". Response status = " + response.getStatus() + " (" + response.getStatusDescription() + ")";
    }

    /**
     * Mode starts at 1 (normal). A relocation target gives 8 and also sets the relocation
     * repository; otherwise includeHistory gives 2. When both are set, the mode is 8 and history
     * is not requested.
     */
    private XMLRequest constructRequestWithHeaders() {
        int mode = EXPORT_MODE_NORMAL;
        if (LOC.beDebug()) {
            LOC.debugT("Constructing export request with headers on versionset {0}", new Object[]{this.propagatable.getEncodedPath()});
        }
        ExportRequest request = new ExportRequest(this.propagatable.getEncodedPath());
        if (this.targetRepositoryID != null) {
            request.setRelocationRepositoryID(this.targetRepositoryID);
            mode = EXPORT_MODE_RELOCATE_DEVLINE;
        } else if (this.includeHistory) {
            mode = EXPORT_MODE_INCLUDING_HISTORY;
        }
        request.setExportMode(mode);
        // The segmented flag is always sent, as either true or false.
        request.setAllowSegmentedExport(this.handlesSegmentedExport);
        return request;
    }

    /**
     * Unlike the header path, the options here are independent, so history and relocation can be
     * requested together. Anonymized values become substitution mappings under the keys
     * "PVC:USER_NAME" and "PVC:REPOSITORY_ID".
     */
    private XMLRequest constructRequestWithBody() {
        if (LOC.beDebug()) {
            LOC.debugT("Constructing export request with body on versionset {0}", new Object[]{this.propagatable.getEncodedPath()});
        }
        ExportRequest2 request = new ExportRequest2(this.propagatable.getEncodedPath());
        if (this.includeHistory) {
            request.includeHistory();
        }
        if (this.targetRepositoryID != null) {
            request.setTargetRepositoryID(this.targetRepositoryID);
        }
        if (this.handlesSegmentedExport) {
            request.handleSegmentedExport();
        }
        if (this.anonymizedUserName != null) {
            request.addSubstitutionMapping("PVC:USER_NAME", this.anonymizedUserName);
        }
        if (this.anonymizedRepID != null) {
            request.addSubstitutionMapping("PVC:REPOSITORY_ID", this.anonymizedRepID);
        }
        return request;
    }

    private IResponse executeRequest(Connection runtimeConn, XMLRequest request) throws VcmFailure {
        IResponse response;
        if (LOC.beDebug()) {
            LOC.debugT("Sending the EXPORT request to the server");
        }
        IResponse response2 = null;
        try {
            // A failure while sending gives the connection back to the pool before it is wrapped
            // in a VcmFailure.
            response2 = runtimeConn.send(request, false);
        } catch (Exception e) {
            this.connectionIdentifier.getConnectionPool().releaseConnection(runtimeConn, true, this.connectionIdentifier.getConnectionPrincipal());
            throw new VcmFailure("Error sending EXPORT request: ", e);
        }
        int responseStatus = response2.getStatus();
        // Only exactly 200 counts as success; any other status, such as 204 or 207, goes to
        // handleError, which always throws. The null assignment is never returned.
        if (responseStatus != 200) {
            handleError(runtimeConn, request, response2);
            response = null;
        } else {
            response = response2;
        }
        return response;
    }

    /**
     * Finds the working propagatable location. The body-based request reads it from the "Location"
     * header. The header-based request reads a "working-propagatable-id" header and turns a
     * non-empty id into a path through PropagatableBlob.
     */
    private InputStream extractResponseStream(Connection runtimeConn, IResponse response, boolean ishttppost) throws VcmFailure {
        String workingPropagatableURL = null;
        if (ishttppost) {
            workingPropagatableURL = response.getHeaderValue("Location");
        } else {
            String propagatableBlobID = response.getHeaderValue("working-propagatable-id");
            if (propagatableBlobID != null && propagatableBlobID.length() > 0) {
                workingPropagatableURL = PropagatableBlob.getWorkingPropagatablePath(this.connectionIdentifier, propagatableBlobID);
            }
        }
        // a working propagatable means the export is fetched in segments over new connections
        if (workingPropagatableURL != null && workingPropagatableURL.length() > 0) {
            // The first connection is released here because the segmented stream is given only the
            // identifier and the blob, not this connection.
            this.connectionIdentifier.getConnectionPool().releaseConnection(runtimeConn, true, this.connectionIdentifier.getConnectionPrincipal());
            return new SegmentedExportStream(this.connectionIdentifier, new PropagatableBlob(this.connectionIdentifier, workingPropagatableURL));
        }
        // Without a working propagatable, the connection is not released; it is passed to
        // ExportStream together with the response body.
        return new ExportStream(runtimeConn, response.getStream());
    }

    static {
        // The logger is used only for debug traces, each guarded by beDebug so the message
        // arguments are built only when debug is on.
        LOC = Location.getLocation(Exportable.class);
    }
}
