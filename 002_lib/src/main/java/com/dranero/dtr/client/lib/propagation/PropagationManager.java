package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.propagation.clientapi.IExportable;
import com.dranero.dtr.client.lib.propagation.clientapi.IIntegration;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatable;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlob;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlobSegment;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagationCollision;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagationSource;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagationTarget;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagator;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationException;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationPreconditionException;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.MkPropagationRequest;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * This is a DTR specific extension of the propagation manager. It implements the IPropagator interface.
 */
public class PropagationManager extends Requestor implements IPropagator {

    //-----------------------------------------------------------------------------------------------
    // Public constants used to specify propagation client connection settings.
    //-----------------------------------------------------------------------------------------------

    /**
     * Determines the number of milliseconds after which a connection is closed
     * because an HTTP response from the DTR Server is missing.
     * Always use a milliseconds value greater than zero. The value 0 means that the connection never times out.
     */
    public static final java.lang.String READ_TIMEOUT = "readTimeout";

    /**
     * Determines the number of milliseconds after which the connection to the server is aborted.
     * Always use a milliseconds value greater than zero.
     */
    public static final java.lang.String CONNECTION_TIMEOUT = "connectTimeout";

    /**
     * Determines the number of milliseconds after which an operation expires.
     * Operation timeout is used, for example, during the execution of an asynchronous integration process.
     * The task that manages the integration runs until it either completes successfully,
     * or it produces an exception or the expire timeout elapses.
     * Valid values are:
     * 0: The operation never times out.
     * greater 0: The actual timeout value in milliseconds.
     */
    public static final java.lang.String EXPIRE_TIMEOUT = "expireTimeout";

    /**
     * Determines, whether the client recovers from socket timeout and connection timeout.
     * 'false' : The client does not recover from wait timeout.
     * The related exception is propagated back to the caller.
     * 'true' : The client attempts to automatically recover from these situations by repetitively executing the HTTP request.
     */
    public static final java.lang.String REPEAT_ONTIMEOUT = "repeatOnTimeout";

    /**
     * Determines, how often the client attempts to automatically repeat an HTTP request
     * after a connection exception has occured.
     * Only takes effect, if REPEAT_ONTIMEOUT is 'true'.
     */
    public static final java.lang.String REPEAT_COUNT = "repeat";

    /**
     * If set, the client sets the 'Accept-Encoding' header, providing the compression and encoding methods specified in
     * the properties COMPRESS_RESPONSES and COMPRESS_REQUESTS.
     * Valid values are 'true' or 'false'. Default is false. For more information, see RFC 2616.
     */
    public static final java.lang.String COMPRESS = "compress";

    /**
     * Specifies a subset of acceptable content-codings for compressed server responses.
     * For more information, see RFC2616. This attribute will be effective only if COMPRESS is set to true.
     */
    public static final java.lang.String COMPRESS_REPSPONSES = "compressResponses";

    /**
     * Specifies a subset of acceptable content-codings for compressed client requests.
     * For more information, see RFC2616. This attribute will be effective only if COMPRESS is set to true.
     */
    public static final java.lang.String COMPRESS_REQUESTS = "compressRequests";

    /**
     * Values are strings because they are meant as Properties values; timeouts are in
     * milliseconds, and "0" means the read never times out.
     */
    public static final java.lang.String DEFAULT_READ_TIMEOUT = "0";
    /**
     * 300000 ms is 5 minutes.
     */
    public static final java.lang.String DEFAULT_CONNECTION_TIMEOUT = "300000";
    /**
     * 10000 ms is 10 seconds.
     */
    public static final java.lang.String DEFAULT_EXPIRE_TIMEOUT = "10000";
    public static final java.lang.String DEFAULT_REPEAT_ONTIMEOUT = "false";
    public static final java.lang.String DEFAULT_REPEAT_COUNT = "1";
    public static final java.lang.String DEFAULT_COMPRESS = "false";
    /**
     * These give the content-codings as a comma-separated list.
     */
    public static final java.lang.String DEFAULT_COMPRESS_RESPONSES = "on,gzip";
    public static final java.lang.String DEFAULT_COMPRESS_REQUESTS = "on,gzip";

    /**
     * The prop ID for the propagation list resource
     */
    private static final String PROP = "prop/";

    /**
     * The 'Z' suffix is a literal, not a zone pattern, so the formatter's time zone must be GMT
     * for the output to be correct UTC.
     */
    private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * a preconfigured date formatter
     */
    final static DateFormat isoDateFormatter = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.ENGLISH);

    //
    // initialize isoDateFormatter
    //
    static {
        // Without this, the default zone's local time would be printed, still followed by 'Z'.
        isoDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * System Property used to allow users to override the default maxRequestContentLength.
     *
     * Any requests larger than this value should be broken up into segments and transmitted in multiple requests.
     */
    private static final String CLIENT_MAX_REQUEST_CONTENT_LENGTH = "prop.max_request_content_length";

    // lower bound (5 MB) for a maximum request content length set via the system property
    private static final int CLIENT_MIN_REQUEST_CONTENT_LENGTH = 5242880;


    //-----------------------------------------------------------------------------------------------
    // Private Properties
    //-----------------------------------------------------------------------------------------------

    /**
     * Connection properties used when none are given.
     */
    private static final Properties defaultConnectionProperties = new Properties();


    //-----------------------------------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------------------------------

    /**
     * Creates a PropagationManager to facilitate propagation active in a DTR Server workspace.
     *
     * @param connectionTemplate A template for establishing a connection to the DTR Server.
     */
    public PropagationManager(IConnectionTemplate connectionTemplate) {
        super.setDtrConnection(new DtrConnection(connectionTemplate));
    }

    /**
     * Creates a PropagationManager to facilitate propagation active in a DTR Server workspace using basic
     * authentication. Example usage:
     *
     *    new PropagationManager("http://dtr.example:50000/dtr/propagation", "myUser", "myPassword");
     *
     * @param serverUrl Url of the DTR Server to connect to
     * @param user User to authenticate
     * @param password User's password
     * @throws java.net.MalformedURLException
     */
    public PropagationManager(String serverUrl, String user,
                              String password) throws MalformedURLException {
        // Nothing in this class adds entries to defaultConnectionProperties, so this connection
        // gets an empty Properties object.
        super.setDtrConnection(new DtrConnection(serverUrl, user, password, defaultConnectionProperties));
    }

    /**
     * Creates a PropagationManager to facilitate propagation active in a DTR Server workspace repository using basic
     * authentication. Additionally connection properties can be specified to influence the
     * connection behaviour with timeouts, compression, etc. Example usage:
     *
     * Properties connProps = new Properties();
     * connProps.setProperty(PropagationManager.CONNECTION_TIMEOUT, "1000");
     *
     * PropagationManager pm = new PropagationManager("http://dtr.example:50000/dtr/propagation",
     *                                    "myUser", "myPassword",
     *                               connProps);
     *
     * @param serverUrl Url of the DTR Server to connect to
     * @param user User to authenticate
     * @param password User's password
     * @param connectionProperties Properties defining the connection behaviour.
     * @throws MalformedURLException
     */
    public PropagationManager(String serverUrl, String user,
                              String password, Properties connectionProperties) throws MalformedURLException {
        super.setDtrConnection(new DtrConnection(serverUrl, user, password, connectionProperties));
    }

    /**
     * Returns a MkPropagationRequest for the given resource path, using the sourcePath as workspace.
     */
    private MkPropagationRequest createMkPropagationRequest(String resourcePath, String sourcePath) {
        // The resource goes under the "prop/" collection, e.g. "abc" becomes "prop/abc", and the
        // source workspace path is the request's workspace.
        MkPropagationRequest request = new MkPropagationRequest(PROP + resourcePath);
        request.setWorkspace(sourcePath);
        return request;
    }

    /**
     * Gets the OID of a PropagationList (value of DTR property "oid").
     */
    private String getGuid(String url) throws PropagationException {
        // A PropagationException carrying the quoted URL is thrown if the property cannot be read.
        return getProperty(url, "oid", "Could not determine OID of PropagationList " + quote(url));
    }

    /**
     * Creates a Propagatable in a workspace, the Propagatable contains all changes made in he source including a range of versions.
     *
     * @param resourcePath The path of the Propagatable to create in the DTR Server repository.
     * @param source the source workspace
     * @param fromVersion The version of the development line in the source workspace from which to begin the integration.
     * @param toVersion the version of the development line to which the integration is to be performed at the most.
     * @return The newly created IPropagatable instance.
     * @throws com.dranero.dtr.client.lib.propagation.clientapi.PropagationException If Propagatable creation fails.
     */
    public IPropagatable createPropagatable(String resourcePath, IPropagationSource source, int fromVersion, int toVersion) throws PropagationException {

        MkPropagationRequest request = createMkPropagationRequest(resourcePath, source.getPath());
        // Both bounds go to the server unchanged, and nothing here checks that fromVersion is not
        // greater than toVersion.
        request.selectIntegrationSequenceRange(fromVersion, toVersion);

        return executeMkPropagationRequest(source, request);
    }

    /**
     * Shared by all createPropagatable overloads, and throws unless the status is 201 or 207. The
     * order matters: the list is closed first, and its OID is read only after that. A failure in
     * either step throws, even though the server has already created the list.
     */
    private IPropagatable executeMkPropagationRequest(IPropagationSource source,
                                                      MkPropagationRequest request) throws PropagationException, PropagationPreconditionException {

        String errorBase = "Creation of Propagatable failed";

        IResponse response = performRequest(request, errorBase);

        // 201 Created or 207 Multi-Status
        if (response.getStatus() == 201 || response.getStatus() == 207) {
            // after versions have been collected the propagation list is closed
            closePropagationList(request.getPath());

            // The Propagatable is identified by the OID, not by the path it was created under.
            return new Propagatable(this, getDtrConnection(), getGuid(request.getPath()));
        }

        // Error checks run in this order: an ErrorEntity body wins, then a bare 404
        // (reported against the source path), and then a generic message for everything else.
        IResponseEntity responseEntity = response.getEntity();
        if (responseEntity instanceof ErrorEntity) {
            throw PropagationUtil.getNewPreconditionException((ErrorEntity) responseEntity, response.getStatusDescription());
        }

        if (response.getStatus() == 404) {
            throw new PropagationPreconditionException(source.getPath(), response.getStatusDescription());
        }

        throw new PropagationException(this.getCombinedErrorMessage(errorBase, response));
    }

    /**
     * Creates a Propagatable in a workspace, the Propagatable contains all changes made in he source from the given from version onwards.
     *
     * @param resourcePath The path of the Propagatable to create in the DTR Server repository.
     * @param source the source workspace
     * @param from The version of the development line in the source workspace from which to begin the integration.
     * @return The newly created IPropagatable instance.
     * @throws com.dranero.dtr.client.lib.propagation.clientapi.PropagationException If Propagatable creation fails.
     */
    public IPropagatable createPropagatable(String resourcePath, IPropagationSource source, int from) throws PropagationException {

        MkPropagationRequest request = createMkPropagationRequest(resourcePath, source.getPath());
        // Only the lower bound is set, so the range stays open at the top.
        request.selectIntegrationSequenceRange(from);

        return executeMkPropagationRequest(source, request);
    }

    /**
     * Creates a Propagatable in a workspace, the Propagatable contains all changes made in he source within the given time.
     *
     * @param resourcePath The path of the Propagatable to create in the DTR Server repository.
     * @param source the source workspace
     * @param from The date from which changes should be collected.
     * @param to The date up to which changes should be collected.
     * @return The newly created IPropagatable instance.
     * @throws com.dranero.dtr.client.lib.propagation.clientapi.PropagationException If Propagatable creation fails.
     */
    public IPropagatable createPropagatable(String resourcePath, IPropagationSource source, Date from, Date to) throws PropagationException {
        MkPropagationRequest request = createMkPropagationRequest(resourcePath, source.getPath());
        // A null date is passed on as null, leaving that end of the range unset. A non-null date
        // is formatted in UTC.
        synchronized (isoDateFormatter) {
            request.selectIntegrationDate(from == null ? null : isoDateFormatter.format(from),
                    to == null ? null : isoDateFormatter.format(to));
        }

        return executeMkPropagationRequest(source, request);
    }

    public IPropagatable createPropagatable(String resourcePath, IPropagationSource source, Date from) throws PropagationException {
        // The range is open at the end.
        return createPropagatable(resourcePath, source, from, null);

    }

    public IPropagatable createPropagatable(String resourcePath, IPropagationSource source) throws PropagationException {
        // Both dates are null, so no date range is selected at all.
        return createPropagatable(resourcePath, source, null);
    }

    /**
     * Closes the PropagationList.
     */
    private void closePropagationList(String path) throws PropagationException {

        // Any status other than 200 or 207 Multi-Status fails.
        String errorBase = "Could not close PropagationList " + quote(path);

        ProppatchRequest request = new ProppatchRequest(path);
        // set the XCM:version-set-state, so the PropagationList won't be open during remove
        request.addPropertySet("XCM:version-set-state", "closed", Requestor.XCM_NAMESPACE);
        IResponse response = performRequest(request, errorBase);

        int status = response.getStatus();
        if (status != 200 && status != 207) {
            throw new PropagationException(this.getCombinedErrorMessage(errorBase, response));
        }
    }

    /**
     * @see IPropagator#getCollisions(String[],String)
     */
    public IPropagationCollision[] getCollisions(String[] list, String path) {
        throw new java.lang.UnsupportedOperationException("Method getCollisions() not yet implemented.");
    }


    /**
     * @see IPropagator#getCollisionCount(String[],String)
     */
    public long getCollisionCount(String[] predecessors, String targetWorkspace) {
        throw new java.lang.UnsupportedOperationException("Method getCollisionCount() not yet implemented.");
    }

    /**
     * Imports contents from an input stream.
     * Does not define a target location. Therefore, the contents are imported into the repository but
     * not into a workspace.
     * To declare a target location as well, use import_(InputStream contents, byte options, String targetLocation).
     *
     * @param contents An input stream containing a Propagatable that was received from a different system.
     * @param options Determines if no restore (KEEP_NOREST) or full restore (KEEP_REST)
     *                is done during the import.
     * @return The successfully imported IPropagatable element.
     * @throws PropagationException
     */
    public IPropagatable import_(InputStream contents, byte options, long length)
            throws PropagationException {

        // Unlike the overloads without a length, this one first looks up the server's segment size
        // limit and whether it supports segmented propagation. Either lookup can throw before
        // anything is read from the stream.
        Importable importable = new Importable(this, getDtrConnection(), getMaxSegmentSize(), supportsSegmentedPropagation());

        return importable.import_(contents, options, length);
    }

    /**
     * Imports contents from an input stream.
     * Does not define a target location. Therefore, the contents are imported into the repository but
     * not into a workspace.
     * To declare a target location as well, use import_(InputStream contents, byte options, String targetLocation).
     *
     * @param contents An input stream containing a Propagatable that was received from a different system.
     * @param options Determines if no restore (KEEP_NOREST) or full restore (KEEP_REST)
     *                is done during the import.
     * @return The successfully imported IPropagatable element.
     * @throws PropagationException
     */
    public IPropagatable import_(InputStream contents, byte options)
            throws PropagationException {

        // No segment size or segmented-support lookup is made here, unlike the length-aware
        // overloads.
        Importable importable = new Importable(this, getDtrConnection());

        return importable.import_(contents, options);
    }

    /**
     * Integrates a Propagatable into a DTR Server workspace.
     *
     * @param propagatable An IPropagatable instance of the Propagatable.
     * @param targetWorkspace he workspace to which the contributions should be integrated.
     * @param integrateOption controls integration behaviour.
     * @return The IIntegration result when the integration is complete.
     * @throws PropagationException
     *
     */
    public IIntegration integrate(IPropagatable propagatable, IPropagationTarget targetWorkspace, EIntegrateOption integrateOption) throws PropagationException {
        return propagatable.integrate(targetWorkspace, integrateOption);
    }


    /**
     * Integrates a Propagatable into a DTR Server workspace.
     *
     * @param propagatableId The guid of the Propagatable.
     * @param targetWorkspace he workspace to which the contributions should be integrated.
     * @param integrateOption controls integration behaviour.
     * @return The IIntegration result when the integration is complete.
     * @throws PropagationException
     *
     */
    public IIntegration integrate(String propagatableId, IPropagationTarget targetWorkspace, EIntegrateOption integrateOption)
            throws PropagationException {
        // The id is used as given; no OID lookup is made, unlike the URL-based overload below.
        IPropagatable propagatable = getPropagatable(propagatableId);
        return propagatable.integrate(targetWorkspace, integrateOption);
    }

    /**
     * Integrates a Propagatable into a DTR Server workspace.
     *
     * @param propagatbleURL The url of the Propagatable.
     * @param targetWorkspace he workspace to which the contributions should be integrated.
     * @param integrateOption controls integration behaviour.
     * @return The IIntegration result when the integration is complete.
     * @throws PropagationException
     *
     */
    public IIntegration integrate(String propagatbleURL, String targetWorkspace, EIntegrateOption integrateOption) throws PropagationException {
        // The path is first resolved to its OID, so an unknown path fails here with a
        // PropagationException. The target string is wrapped as a Workspace.
        IPropagatable propagatable = _getPropagatable(propagatbleURL);
        return propagatable.integrate(new Workspace(targetWorkspace), integrateOption);
    }

    /**
     * Creates a Propagatable from the local repository.
     *
     * @param propagatableId The guid of the Propagatable to export.
     * @param option Bitwise combination of the options defined in JavaDoc, section
     *               <a href=IExportable#Constants> Constants of IExportable </a>
     * @return The selected Propagatable.
     * @throws PropagationException
     */
    public IExportable export(String propagatableId, int option) throws PropagationException {
        IPropagatable propagatable = getPropagatable(propagatableId);
        return propagatable.export(option);
    }

    /**
     * Creates a Propagatable from the local repository.
     *
     * @param propagatableId The guid of the Propagatable to export.
     * @return The selected Propagatable.
     * @throws PropagationException
     */
    public IExportable export(String propagatableId) throws PropagationException {
        IPropagatable propagatable = getPropagatable(propagatableId);
        return propagatable.export();
    }


    /**
     * Creates a Propagatable instance that represents the Propagatable denoted by the given GUID.
     *
     * @param propagatableId The GUID of the Propagatable to access.
     * @return An IPropagatable instance representing the Propagatable.
     */
    public IPropagatable getPropagatable(String propagatableId) {
        // The id is used as given; no lookup is made in this method.
        IPropagatable propagatable = new Propagatable(this, getDtrConnection(), propagatableId);
        return propagatable;
    }

    /**
     * Creates a Propagatable instance that represents the Propagatable denoted by the given path.
     *
     * @param path The path of the Propagatable to access.
     * @return An IPropagatable instance representing the Propagatable.
     * @throws com.dranero.dtr.client.lib.propagation.clientapi.PropagationException if the OID of the Propagatable cannot be determined.
     */
    public IPropagatable _getPropagatable(String path) throws PropagationException {
        // Resolving the path costs one property read, which throws if the OID cannot be
        // determined.
        IPropagatable propagatable = new Propagatable(this, getDtrConnection(), getGuid(path));
        return propagatable;
    }

    public String getModelId() {
        throw new java.lang.UnsupportedOperationException("Method getModelId() not yet implemented.");
    }

    /**
     * Exports contents from the selected propagatableId for relocation into a DTR repository.
     *
     * @param propagatableId The GUID of the Propagatable to access.
     * @param options Bitwise combination of the options defined in JavaDoc, section
     *                <a href=IExportable#Constants> Constants of IExportable </a>
     * @return The selected Propagatable.
     * @throws PropagationException when an error occurs during export.
     */
    public IExportable exportForRelocation(String propagatableId, String targetRepositoryID, int options)
            throws PropagationException {
        IPropagatable propagatable = getPropagatable(propagatableId);
        return propagatable.exportForRelocation(targetRepositoryID, options);
    }

    /**
     * Like import_(), but in contrast to import_() this operation does not use the durable id of a
     * developmen line contained in the process as decision criterion whether this id was already used),
     * but the given target location. That is: If the given target location (i.e. the path of a workspace) is
     * already used, the Propagatable is being rejected.
     *
     * @param contents       An input stream containing a Propagatable that was received from a different system.
     * @param options        Determines if no restore (KEEP_NOREST) or full restore (KEEP_REST)
     *                       is done during the import.
     * @param targetLocation The path of the target worksapce
     * @return The successfully created select Propagatable.
     * @throws PropagationException
     */
    public IPropagatable import_(InputStream contents, byte options, String targetLocation)
            throws PropagationException {
        Importable importable = new Importable(this, getDtrConnection());

        return importable.import_(contents, options, targetLocation);
    }


    /**
     * Like import_(InputStream contents, byte options), but in contrast to import_() this operation does not
     * use the durable id of a development line contained in the process as decision criterion whether this id was already used,
     * but the given target location. That is: If the given target location (i.e. the path of a workspace) is
     * already used, the Propagatable is being rejected.
     *
     * @param contents       An input stream containing a Propagatable that was received from a different system.
     * @param length         The length of the given input stream
     * @param options        Determines if no restore (KEEP_NOREST) or full restore (KEEP_REST)
     *                       is done during the import.
     * @param targetLocation The path of the target worksapce
     * @return The successfully created select Propagatable.
     * @throws PropagationException
     */
    public IPropagatable import_(InputStream contents, byte options, long length, String targetLocation)
            throws PropagationException {
        Importable importable = new Importable(this, getDtrConnection(), getMaxSegmentSize(), supportsSegmentedPropagation());

        return importable.import_(contents, options, length, targetLocation);
    }

    /** @see IPropagator#getRepositoryID() */
    public String getRepositoryID() throws PropagationException {
        // Server-wide properties in this class are all read on the empty path.
        return getProperty("", "repositoryid");
    }

    public String getOwnerRepositoryID(String targetWorkspace) throws PropagationException {
        // Read on the workspace path instead of the empty path.
        return getProperty(targetWorkspace, "workspace-owner-repositoryid");
    }

    /** @return whether the server supports segmented propagation */
    public boolean supportsSegmentedPropagation() throws PropagationException {
        // Only a missing property (a precondition failure) falls back to false; any other
        // PropagationException propagates.
        boolean supports = false;  // assume false, if the property is not available

        try {
            supports = getBooleanProperty("", "supports-segmented-propagation");
        } catch (PropagationPreconditionException ppe) {
            // property not available, keep the default (see above)
        }

        return supports;
    }

    /**
     * Returns the server's maximum request content length, limited by the client system property
     * if that is set (but never below the client minimum).
     */
    public int getMaxSegmentSize() throws PropagationException {
        // A value of 0 means "no client limit" and is also the fallback when the system property
        // is unset.
        final int max_client_request_content_length = 0;
        String clVal = System.getProperty(CLIENT_MAX_REQUEST_CONTENT_LENGTH, String.valueOf(max_client_request_content_length));

        // A non-numeric system property throws NumberFormatException here.
        int nClMax_request_content_length = Integer.parseInt(clVal);
        int calculated_size = getMaxRequestContentLength();
        // Example: with the property set to 1000000, it is raised to 5242880, and the result is
        // min(server value, 5242880). If the server value is 0 (not provided), the result stays 0
        // whatever the client sets.
        if (nClMax_request_content_length > 0) {
            if (nClMax_request_content_length < CLIENT_MIN_REQUEST_CONTENT_LENGTH)
                nClMax_request_content_length = CLIENT_MIN_REQUEST_CONTENT_LENGTH;
            calculated_size = Math.min(calculated_size, nClMax_request_content_length);
        }
        return calculated_size;
    }

    /** @return the server's maximum request content length, or 0 if the server does not provide it */
    public int getMaxRequestContentLength() throws PropagationException {
        // Only a missing property falls back to 0; a value that is present but non-numeric throws
        // NumberFormatException.
        int maxRequestContentLength = 0;  // assume 0, if the property is not available

        try {
            maxRequestContentLength = Integer.parseInt(getProperty("", "max-request-content-length"));
        } catch (PropagationPreconditionException ppe) {
            // property not available, keep the default (see above)
        }

        return maxRequestContentLength;
    }

    /** @see IPropagator#getPredecessors(String,String,String[],int,boolean) */
    public String[] getPredecessors(String unknownVersions, String knownVersions, String[] activities, int maxPredecesssors, boolean withBranches) throws PropagationException {
        return getPredecessorSet(unknownVersions, knownVersions, activities, maxPredecesssors, withBranches);
    }


    /** @see IPropagator#getPropagationPredecessors(String,String[],int) */
    public String[] getPropagationPredecessors(String unknown, String[] activities, int maxPredecesssors) throws PropagationException {
        // Known versions are null and branches are always included.
        return getPredecessorSet(unknown, null, activities, maxPredecesssors, true);
    }


    public IPropagatableBlob getPropagatableBlob(String path) throws PropagationException {

        return getPropagatableBlob(this, path);
    }

    public IPropagatableBlobSegment getPropagatableBlobSegment(String path) throws PropagationException {

        return getPropagatableBlobSegment(this, path);
    }

    public IPropagatableBlobSegment[] getPropagatableBlobSegments(String path) throws PropagationException {
        return getPropagatableBlobSegments(this, path);
    }

    /**
     * The length is an int, so one segment is limited to Integer.MAX_VALUE bytes.
     */
    public void setSegmentBlob(String path, InputStream is, int lgth) throws PropagationException {

        setPropagatableBlobSegment(path, is, lgth);

        return;
    }

    public IPropagatableBlob getPropagatableBlobUsingID(String id) throws PropagationException {

        // The id is first mapped to its working propagatable path, and the blob is then read by
        // path.
        return getPropagatableBlob(getWorkingPropagatablePath(id));
    }

    public InputStream getPropagatableBlobSegmentContents(String url) throws PropagationException {

        return _getPropagatableBlobSegmentContents(url);
    }


}
