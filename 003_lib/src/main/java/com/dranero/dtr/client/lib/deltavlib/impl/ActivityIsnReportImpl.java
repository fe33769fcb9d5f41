package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IntegrationReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIsnMapping;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivitySequenceNumReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.Iterator;

/**
 * Sends IntegrationReport requests that map activities to their integration sequence numbers
 * within a workspace. The request path is encoded once, in the constructor.
 */
public class ActivityIsnReportImpl implements IActivitySequenceNumReport {

    private static final Location LOC = Location.getLocation(ActivityIsnReportImpl.class);

    /*
     * The following class represents the integration-resource concept. It
     * combines the resource-properties for the activity,
     * integration-sequence-number and workspace.
     */
    static private class IntegrationResource extends BaseResource {

        /**
         * Every selectMappings overload adds these three names as select properties, so execute
         * can fill each mapping's activity and ISN from the response itself.
         */
        static final String[] DEFAULT_PROPNAMES = { XCM.ACTIVITY.qualifiedName, XCM.ISN.qualifiedName, DAV.WORKSPACE.qualifiedName };

        /**
         * Creates an integration resource for the given encoded resource path.
         */
        IntegrationResource(IConnectionIdentifier connectionID, String encResourcePath)
                throws InvalidPathException {
            super(connectionID, encResourcePath);
        }

        /**
         * Returns the activity referenced by the resource's activity property.
         * Throws VcmFailure, if a server failure occurred.
         */
        public IActivity getActivity() throws VcmFailure {
            // The activity property holds an href that is already encoded, which is why the proxy
            // is created with PathEncodingFlag.ENCODED.
            String hrefValue = getPropertyHrefValue(XCM.ACTIVITY);
            return getResourceFactoryManager().getProxyFactory().createActivity(getConnectionIdentifier(), hrefValue,
                    PathEncodingFlag.ENCODED);
        }

        /**
         * Not a collection; always returns null.
         */
        public ICollection getAsCollection() throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isCollection() throws VcmFailure {
            return false;
        }

        /**
         * Not a fusion; always returns null.
         */
        public IFusion getAsFusion() throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isFusion() throws VcmFailure {
            return false;
        }

        /**
         * Not a version-set-group; always returns null.
         */
        public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isVersionSetGroup() throws VcmFailure {
            return false;
        }

        /**
         * Not a version-set-group element; always returns null.
         */
        public IVersionSetGroupElement getAsVersionSetGroupElement()
                throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isVersionSetGroupElement() throws VcmFailure {
            return false;
        }

        /**
         * Not a fusion member; always returns null.
         */
        public IFusionMember getAsFusionMember() throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isFusionMember() throws VcmFailure {
            return false;
        }

        /**
         * Not a file; always returns null.
         */
        public IFile getAsFile() throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isFile() throws VcmFailure {
            return false;
        }

        /**
         * Not a version-controlled resource; always returns null.
         */
        public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
            return null;
        }

        /**
         * Always returns false.
         */
        public boolean isVersionControlled() throws VcmFailure {
            return false;
        }

        /**
         * Returns the integration-sequence-number of the resource. Throws
         * VcmFailure, if a server failure occurred.
         */
        public String getISN() throws VcmFailure {
            return this.getPropertyStringValue(XCM.ISN);
        }

        /**
         * Creates and returns a property-name iterator over default
         * property-names. This iterator will be used to request additional
         * property-values during the lifetime of the base-resource.
         */
        protected IPropertyNameIterator getInitialPropertyNames() {
            // Each call returns a new iterator over the three default names.
            return new PropertyNameIterator(DEFAULT_PROPNAMES);
        }

    }

    /**
     * Plain holder that execute fills from one response element.
     */
    static private class Mapping implements IActivityIsnMapping {

        IActivity activity;

        String isn;

        /**
         * Returns the mapped activity.
         * 
         * @return This mapping's activity.
         */
        public IActivity getActivity() {
            return this.activity;
        }

        /**
         * Returns the sequence-number of the mapped activity.
         * 
         * @return This mapping's ISN.
         */
        public String getIsn() {
            return this.isn;
        }

    }

    private IConnectionIdentifier connectionID;

    private String requestURI;

    /*
     * Processes the given sequence-number report-request and creates for each
     * of the multi-status entity's resource-elements an activity-integration
     * result.
     */
    private IActivityIsnMapping[] execute( IntegrationReport report ) throws VcmFailure {
        IResponse response = DeltavCommand.execute(this.connectionID, report);
        MultiStatusEntity entity = null;

        // Only status 207 (multistatus) is read. Any other status, or a missing entity, gives an
        // empty array and no failure.
        if (response.getStatus() == 207) {
            entity = (MultiStatusEntity) response.getEntity();
        }

        if (entity == null) {
            return new IActivityIsnMapping[0];
        }

        // One slot per resource element, filled in iteration order.
        IActivityIsnMapping[] resultMapping = new IActivityIsnMapping[entity.countResources()];

        Iterator resourceIt = entity.getResources();
        try {
            ResourceElement nextResource = null;
            Mapping nextMapping = null;
            IntegrationResource integResource = null;

            int i = 0;
            while (resourceIt != null && resourceIt.hasNext()) {

                nextResource = (ResourceElement) resourceIt.next();

                Iterator propertyIt = nextResource.getProperties();

                // Loading the returned properties into the cache lets getActivity and getISN below
                // read them from this response.
                integResource = new IntegrationResource(this.connectionID, nextResource.getPath());
                if (propertyIt != null) {
                    integResource.initializePropertyCache(propertyIt);
                }

                nextMapping = new Mapping();
                nextMapping.activity = integResource.getActivity();
                nextMapping.isn = integResource.getISN();

                resultMapping[i] = nextMapping;
                i++;

            }
        } catch (InvalidPathException e) {
            LOC.errorT("received invalid resource url");
            throw new VcmFailure("client internal error", e);
        }

        return resultMapping;
    }

    /**
     * Creates a report to get integration information (the activities
     * sequence-number).
     * 
     * @param requestPath
     *                   The unencoded request path of the report.
     */
    public ActivityIsnReportImpl(IConnectionIdentifier connectionID, String requestPath) {
        super();

        if (requestPath == null) {
            throw new NullPointerException("null report request-uri");
        }

        this.connectionID = connectionID;
        // Encoded here once, so each IntegrationReport is built from the encoded request path.
        this.requestURI = Encoder.encodePath(requestPath);
    }

    /**
     * A prefixed property name needs its namespace declared on the report before it is selected.
     * Names without a prefix are added as they are.
     */
    void addPropertyToSelect( IntegrationReport report, String propertyName ) {
        String prefix = PropertyUtil.getNamespacePrefix(propertyName);

        if (prefix != null) {
            report.addNamespace(prefix, PropertyUtil.getNamespaceURI(propertyName));
        }

        report.addSelectProperty(propertyName);
    }

    /**
     * Selects mappings from each given activity to its integration-sequence
     * number on the given workspace.
     * 
     * @return Each array element denotes the mapping of an activity to its
     *         sequence number within the given workspace.
     * 
     * @param workspace
     *                   The workspace to get the sequence numbers from.
     * @param activitySet
     *                   The activities to get the Isn from.
     */
    public IActivityIsnMapping[] selectMappings( IWorkspace workspace,
            IActivity[] activitySet ) throws VcmFailure {
        // The other overloads have no explicit check; a null workspace fails there at
        // getEncodedPath.
        if (workspace == null) {
            throw new NullPointerException("null workspace");
        }

        DataUtil.checkArrayForNull(activitySet);

        IntegrationReport report = new IntegrationReport(this.requestURI, workspace.getEncodedPath());

        for (int i = 0; i < activitySet.length; i++) {
            report.addActivityQuery(activitySet[i].getEncodedPath());
        }

        for (int i = 0; i < IntegrationResource.DEFAULT_PROPNAMES.length; i++) {
            addPropertyToSelect(report, IntegrationResource.DEFAULT_PROPNAMES[i]);
        }

        return execute(report);
    }

    /**
     * Selects mappings for the given integration-sequence numbers on the given
     * workspace.
     * 
     * @return Each array element denotes the mapping of an activity to its
     *         sequence number within the given workspace.
     */
    public IActivityIsnMapping[] selectMappings( IWorkspace workspace, String[] isnSet ) throws VcmFailure {
        DataUtil.checkArrayForNull(isnSet);

        IntegrationReport report = new IntegrationReport(this.requestURI, workspace.getEncodedPath());

        // ISNs arrive as strings but are sent as int. One bad entry, e.g. "12a" or "2147483648",
        // aborts the whole call with VcmFailure before any request is sent.
        for (int i = 0; i < isnSet.length; i++) {
            int isn;
            try {
                isn = Integer.parseInt(isnSet[i]);
            } catch (NumberFormatException e) {
                LOC.errorT("invalid integration-sequence-num type");
                throw new VcmFailure("client internal error", e);
            }

            report.addSequenceNumberQuery(isn);
        }

        for (int i = 0; i < IntegrationResource.DEFAULT_PROPNAMES.length; i++) {
            addPropertyToSelect(report, IntegrationResource.DEFAULT_PROPNAMES[i]);
        }

        return execute(report);
    }

    /**
     * Selects mappings within the given sequence-number range whose property
     * equals the given value.
     */
    public IActivityIsnMapping[] selectMappings( IWorkspace workspace,
            int fromIsn, int toIsn, PropertyNameDef prop,
            String propValue ) throws VcmFailure {
        IntegrationReport report = new IntegrationReport(this.requestURI, workspace.getEncodedPath());
        report.addSequenceNumberRangeQuery(fromIsn, toIsn);

        // The filter property is selected as well, so its value comes back with each element. It
        // is combined with the ISN range query.
        this.addPropertyToSelect(report, prop.qualifiedName);
        report.addPropertyEqualsQuery(prop.qualifiedName, propValue);

        for (int i = 0; i < IntegrationResource.DEFAULT_PROPNAMES.length; i++) {
            addPropertyToSelect(report, IntegrationResource.DEFAULT_PROPNAMES[i]);
        }

        return execute(report);
    }
}
