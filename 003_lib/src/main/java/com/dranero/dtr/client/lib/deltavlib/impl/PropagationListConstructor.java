/*
 * Builds and sends a request that creates a named propagation list under the repository's first
 * propagation-list collection, scoped to a workspace. The setters only adjust the pending request
 * and let callers pick paths and an integration range. createPropagationList then executes the
 * request, obtains a proxy for the new list at the request path and closes it.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.requests.xcm.MkPropagationRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.RepositoryOptionsAccess;
import com.dranero.dtr.client.lib.deltavlib.factory.ResourceFactoryManager;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListConstructor;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PropagationListConstructor extends RequestHandler implements IPropagationListConstructor {

    PropagationListConstructor(final String name, final IWorkspace workspace, final IConnectionIdentifier connectionIdentifier) {
        // The target path is the encoded collection path followed by the encoded name. Field
        // initializers run right after super, so mkPropagationRequest already holds the cast
        // request when the body below uses it.
        super(new MkPropagationRequest(getPropagationListCollectionPath(connectionIdentifier) + Encoder.encodePath(name)), ERROR_BASE);

        mkPropagationRequest.setWorkspace(workspace.getEncodedPath());
        // A sequence range with no arguments is selected before any setter is called.
        mkPropagationRequest.selectIntegrationSequenceRange();

        this.connectionIdentifier = connectionIdentifier;
    }

    public void addVersionControlledResources(final IVersionControlledResource[] vcrs) throws VcmFailure {
        mkPropagationRequest.selectPaths(getPaths(vcrs));
    }

    public void setIntegrationRange(final Date from, final Date to) {
        // The shared static SimpleDateFormat is not thread-safe, so formatting is serialized on
        // it. A null bound is passed on as null.
        synchronized (isoDateFormatter) {
            mkPropagationRequest.selectIntegrationDate(from == null ? null : isoDateFormatter.format(from), to == null ? null : isoDateFormatter.format(to));
        }
    }

    public void setIntegrationRange(final int from) {
        mkPropagationRequest.selectIntegrationSequenceRange(from);
    }

    public void setIntegrationRange(final int from, final int to) {
        mkPropagationRequest.selectIntegrationSequenceRange(from, to);
    }

    public IPropagationList createPropagationList() throws VcmFailure {
        // Failures from execute propagate directly; only the proxy creation and close below are
        // wrapped in VcmFailure.
        execute(connectionIdentifier);
        IResourceFactory resourceFactory = ResourceFactoryManager.getInstance().getProxyFactory();

        try {
            // The request keeps the path built with Encoder.encodePath, so it is decoded before
            // the proxy is created.
            IPropagationList propagationList = resourceFactory.createPropagationList(connectionIdentifier, Encoder.decodePath(request.getPath()));
            // The new list is put into the closed state before it is returned.
            propagationList.close();

            return propagationList;
        }
        catch (Exception e) {
            throw new VcmFailure(ERROR_BASE, e);
        }
    }

    protected boolean isResponseOk(final IResponse response) {
        // Accepts 201 Created or 207 Multi-Status; any other status is not ok.
        return (response.getStatus() == HttpURLConnection.HTTP_CREATED) || (response.getStatus() == 207);
    }

    protected void checkRequestType(final IRequest request, final Class clazz) {
        Class actualRequestClass = request.getClass();

        // isAssignableFrom also lets subclasses of the expected request type pass.
        if (!clazz.isAssignableFrom(actualRequestClass)) {
            throw new IllegalArgumentException("Cannot process a request of type " + actualRequestClass + ". Expected an instance of "
                + clazz.getName());
        }
    }

    private static String getPropagationListCollectionPath(final IConnectionIdentifier connectionIdentifier) {
        try {
            // Only the first entry of the collection set is used. A VcmFailure is rethrown as a
            // RuntimeException that holds only its text, so the cause object is not kept.
            return RepositoryOptionsAccess.getInstance().getPropagationListCollectionSet(connectionIdentifier)[0].getEncodedPath();
        }
        catch (final VcmFailure vcmFailure) {
            throw new RuntimeException(vcmFailure.toString());
        }
    }

    private String[] getPaths(final IResource[] resources) throws VcmFailure {
        String[] paths = new String[resources.length];

        for (int i = 0; i < resources.length; i++) {
            String path = resources[i].getProperty(XCM.PATH).getValue();
            // Each path comes from the XCM.PATH property and keeps the input order. Collection
            // paths are forced to end in a slash, while file paths are used as they are.
            paths[i] = resources[i].isCollection() ? PathUtil.assureTrailingSlash(path) : path;
        }

        return paths;
    }

    private static final String ERROR_BASE = "Creation of PropagationList failed";

    private static final String iso_8601_date_format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * The pattern has a literal Z, so its output is UTC only because the static block below sets
     * the formatter's time zone to UTC.
     */
    private static final DateFormat isoDateFormatter = new SimpleDateFormat(iso_8601_date_format, Locale.ENGLISH);
    static {
        isoDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final MkPropagationRequest mkPropagationRequest = (MkPropagationRequest) request;
    private IConnectionIdentifier connectionIdentifier;
}
