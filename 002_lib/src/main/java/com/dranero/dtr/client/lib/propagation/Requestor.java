package com.dranero.dtr.client.lib.propagation;

import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlob;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableBlobSegment;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagatableHeaderInfo;
import com.dranero.dtr.client.lib.propagation.clientapi.IPropagator;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationException;
import com.dranero.dtr.client.lib.propagation.clientapi.PropagationPreconditionException;
import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.ErrorEntity;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;
import com.dranero.dtr.client.lib.protocol.requests.dav.PropfindRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.GetRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.OptionsRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityIntersectionReport;
import com.dranero.dtr.client.lib.protocol.requests.xcm.AdminOperationRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains methods to get various properties and execute different requests to and against the DTR Server.
 */
abstract class Requestor {

	protected static final String PROPAGATION_REQUEST_ID = "propagation-request-id";
    protected static final int PROPAGATION_REQUEST_ID_MAX_LENGTH = 80;
	protected static final String OID = "oid";
	protected static final String VERSION_SET_STATE = "version-set-state";
	protected static final String CLOSED = "closed";
	protected static final String VERSION_SET_STATE_OPEN = "open";
	protected static final String VERSION_SET_STATE_CLOSED = "closed";
	protected static final String MAX_REQUEST_CONTENT_LENGTH = "max-request-content-length";
	protected static final String SUPPORTS_SEGMENTED_PROPAGATION = "supports-segmented-propagation";
	protected static final String WORKSPACE_OWNERREP_ID = "workspace-owner-repositoryid";
	protected static final String REPOSITORY_ID = "repositoryid";
	public static final String XCM_NAMESPACE = XCM.NAMESPACE;
	public static final String XCM_PREFIX = "XCM:";
	public static final String DAV_NAMESPACE = "DAV:";
	public static final String DAV_PREFIX = "D:";
	public static final String REMOTE_SEPARATOR = "/";
	protected static final String GUID_QUALIFIER = "nonvresbyid";
	protected static final String ACT_URL = "/act/";
	protected static final String PROP_URL = "/prop/";
	protected static final String WORKING_PROPS = "wp/";
	protected static final String XCM_RESOURCE_PATH = "path";
	
	public static final String XCM_NON_IMPORTED_VERSIONS_COUNT = "nonimported-versions-count";
    
    protected static final String PROP_BLOB_SEGMENT_NUMBER = "propagatable-blob-segment-number";
    protected static final String PROP_BLOB_SEGMENTS_COUNT = "propagatable-segments-count";
	protected static final String PROP_BLOB_SEGMENT_LENGTH = "propagatable-blob-length";
	
	protected static final String PROP_ADMIN_OPERATIONS = "admin-operations";
	protected static final String PROP_ADMIN_OPERATION_WSP_REOPEN = "force-reopen-workspace";
	
	private DtrConnection dtrConnection;

	/**
	 * Wrapper for main call: client <-> server
	 * Executes the request on a connection opened from the dtr connection and converts
	 * any failure into a PropagationException.
	 * @param request IRequest to be executed.
	 * @param errorMessage Any error message that needs to be used.
	 * @return IResponse Response to request.
	 * @throws PropagationException
	 */
	protected IResponse performRequest(IRequest request, String errorMessage) throws PropagationException {
		// Every call opens its own connection from the dtr connection. If no dtr connection has
		// been set, the NullPointerException is caught below and surfaces as a
		// PropagationException.
		IResponse response = null;
		try {
			Connection connection = dtrConnection.openConnection();
			response = request.perform(connection, true);
		}catch (HTTPException ex) {
			throw new PropagationException(ex.getMessage());
		}catch (Exception ex) {
			throw new PropagationException(errorMessage + ": " + ex.getMessage());
		}
		return response;
	}

	/**
	 * Sets the dtr connection that needs to be used.
	 * @param dtrConnection
	 */
	protected void setDtrConnection(DtrConnection dtrConnection)
	{
		this.dtrConnection = dtrConnection;
	}

	/**
	 * Gets the dtr connection that will be used.
	 * @return DtrConnection
	 */
	protected DtrConnection getDtrConnection()
	{
		return this.dtrConnection;
	}

	/**
	 * Adds quotes to the string.
	 * @param str to be quoted
	 * @return quoted string
	 */
	protected String quote(String str) {
		return "\"" + str + "\"";
	}

	/**
	 * Builds an error message from a base message and the status of a response returned by the DTR Server.
	 * @param errorBase base error message. Will be appended to etc.
	 * @param response Response object as returned by DTR Server.
	 * @return error message.
	 */
	protected String getCombinedErrorMessage(String errorBase, IResponse response) {
		// A null response is a caller error, not a server error, so it raises
		// IllegalArgumentException instead of PropagationException.
		if (response == null)
			throw new IllegalArgumentException
				("Cannot access status of " + quote(null)+ " response!");
		// Example: base "Unable to GET" with status 404 "Not Found" gives "Unable to GET. Response
		// status = 404 (Not Found)".
		return errorBase + ". Response status = "
			+ response.getStatus() + " (" + response.getStatusDescription() + ")";
	}

	/**
	 * Gets the value of a property from the workspace resource or activity.
	 * The error base is not used.
	 * @param resourceUrl url of the resource
	 * @param property name of the property
	 * @param errorBase base error message
	 * @return value of property
	 * @throws PropagationException
	 */
	public String getProperty(String resourceUrl, String property, String errorBase) throws PropagationException {
		return getProperty(resourceUrl, property);
	}
    
    /**
     * Check whether the string is empty.
     * @param str must be checked for "nullness"
     * @return true if string is empty i.e. length is 0 or string is <code>null</code>
     */
    protected boolean isEmptyString(String str) {
        // A whitespace-only string counts as empty, the same as null or "".
        if (str == null || str.trim().length() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Create a predecessor set to be handed further to propagation APIs, based on a workspace and remote paths.
     * The predecessor set is derived out of running an activity intersection report
     * on the source workspace and the target of propagation OR the destination of an integration.
     * 
     * @param sourceWSPath The workspace whose activity-line you are interested in
     * @param targetWSPath The workspace used as destination of an integration. 
     * 			           Must be specified if not for propagation
     * @param sourceList   Paths in the source workspace - activities on these paths may be propagated or integrated.
     * @param level        Max levels to search.
     * @param forPropagation Make it true when you are predecessor for propagation. Do so if not for integration.
     * @return predecessor-set
     */
    protected String[] getPredecessorSet(String sourceWSPath, String targetWSPath, String[] sourceList, int level, boolean forPropagation) throws PropagationException {
        // The empty array is returned when the report holds no resource.
        String[] result = new String[0];
        if (isEmptyString(sourceWSPath))
            throw new PropagationPreconditionException("Must specify source workspace");
        // For propagation the target workspace is not checked, and it is never passed to the
        // report.
        if (!forPropagation) {
            if (isEmptyString(targetWSPath))
                throw new PropagationPreconditionException("Must specify target workspace");
        }
        
        try {
            ActivityIntersectionReport report = new ActivityIntersectionReport(sourceWSPath);
            report.setMaximumLevel(level);
            if (forPropagation)
                report.applyToPropagation(sourceWSPath);
            else
                report.applyToIntegration(sourceWSPath, targetWSPath);
            
            // Null and blank entries are skipped silently. At least one usable entry is required,
            // so a list of only blanks fails the same way as an empty list.
            int valid = 0;
            for (int i=0; i<sourceList.length; i++) {
                if (sourceList[i] != null && sourceList[i].trim().length() != 0) {
                    report.addActivity(sourceList[i]);
                    valid++;
                }
            }           
            if (valid == 0)
                throw new PropagationPreconditionException("Must specify atleast one activity / propagationlist");
            
            // A null sourceList fails in the loop above with a NullPointerException. That
            // exception is wrapped below using its toString().
            IResponse response = performRequest(report, "");
            // Only 207 (multi-status) counts as success here. Even 200 is treated as a failure.
            if(response.getStatus() != 207){
                throw new PropagationException(response.getStatusDescription());
            }else{
                // Only the first resource of the report is read.
                ResourceElement elem = report.getResource(0);
                if (elem != null) {
                    Iterator paths = elem.getPaths();
                    result = new String[elem.countPaths()];
                    int i = 0;
                    while(paths.hasNext()){
                         String resultVal = (String) paths.next();
                         // ipos > 0 trims any prefix in front of "/act/", or failing that
                         // "/prop/". Example: "x/act/a1" becomes "/act/a1". Paths that contain
                         // neither segment are kept whole.
                         int ipos = resultVal.indexOf(ACT_URL);
                         if (ipos > 0)
                        	 resultVal = resultVal.substring(ipos); // including the slash, so no need to append "/" before
                         else {
                        	 ipos = resultVal.indexOf(PROP_URL);
                        	 if (ipos > 0)
                        		 resultVal = resultVal.substring(ipos); // including the slash, so no need to append "/" before
                         }
                         result[i++] = resultVal;
                    }
                }
            }
        }catch(PropagationException e){
            throw e;
        }catch(Exception ex){
            throw new PropagationException(ex.toString());
        }
        return result;
    }
    
    /**
     * Get an object IPropagatableBlob representing the propagatable blob located at the specified URL.
     * An <code>PropagationPreconditionException</code> is thrown if a propagatableBlob is not found at the
	 * specified URL
     * @param propagatableBlobURL 
     * @return IPropagatableBlob describing the logical propagatableBlob instance.
     * @throws PropagationException
     */
    protected IPropagatableBlob getPropagatableBlob(IPropagator propagator, String propagatableBlobURL) throws PropagationException {
		IPropagatableBlob result = null;
		// Depth 0 restricts the PROPFIND to the blob resource itself, without its segments.
		PropfindRequest req = new PropfindRequest(propagatableBlobURL);
		req.addPropertyGet(XCM_PREFIX + PROP_BLOB_SEGMENTS_COUNT, XCM.NAMESPACE);
		req.addPropertyGet(XCM_PREFIX + PROP_BLOB_SEGMENT_LENGTH, XCM.NAMESPACE);
		req.setDepth(Depth.DEPTH_0);
	
		IResponse response = performRequest(req, "");
		// A missing blob is reported with error code 404, so callers can tell "not found" apart
		// from other failures.
		if(response.getStatus() == 404) {
			throw new PropagationPreconditionException("/" + propagatableBlobURL, response.getStatusDescription(), 404);
		}
		PropertyElement segmentsCountElement = PropagationUtil.getFirstPropertyElement(XCM_PREFIX, PROP_BLOB_SEGMENTS_COUNT, XCM.NAMESPACE, response, req);
		PropertyElement segmentsLengthElement = PropagationUtil.getFirstPropertyElement(XCM_PREFIX, PROP_BLOB_SEGMENT_LENGTH, XCM.NAMESPACE, response, req);
			
		if(segmentsCountElement.getStatusCode() != 200 || segmentsLengthElement.getStatusCode() != 200) {
			if(segmentsCountElement.getStatusCode() != 200) {
				throw PropagationUtil.getNewPreconditionException(segmentsCountElement);
			}
			throw PropagationUtil.getNewPreconditionException(segmentsLengthElement);
		}
		// The segment count is parsed as int and the total length as long. A non-numeric value
		// raises NumberFormatException.
		result = new PropagatableBlob(propagator, propagatableBlobURL, Integer.parseInt(((Element) segmentsCountElement).getValue()), Long.parseLong(((Element) segmentsLengthElement).getValue()));
		return result;
	}
	
	/**
	 * Get an object IPropagatableBlobSegment representing the propagatable blob segment located at specified URL.
	 * An <code>PropagationPreconditionException</code> is thrown if a propagatableBlob is not found at the
	 * specified URL
	 * @param propagatableBlobSegmentURL URL to propagatable blob segment
	 * @return IPropagatableBlobSegment describing the logical propagatableBlob instance.
	 * @throws PropagationException
	 */
	protected IPropagatableBlobSegment getPropagatableBlobSegment(IPropagator propagator, String propagatableBlobSegmentURL) throws PropagationException {
		IPropagatableBlobSegment result = null;
		PropfindRequest req = new PropfindRequest(propagatableBlobSegmentURL);
		req.addPropertyGet(XCM_PREFIX + PROP_BLOB_SEGMENT_NUMBER, XCM.NAMESPACE);
		req.addPropertyGet(XCM_PREFIX + PROP_BLOB_SEGMENT_LENGTH, XCM.NAMESPACE);
		req.setDepth(Depth.DEPTH_0);
	
		IResponse response = performRequest(req, "");
		if(response.getStatus() == 404) {
			throw new PropagationPreconditionException("/" + propagatableBlobSegmentURL, response.getStatusDescription(), 404);
		}
		PropertyElement segmentNumberElement = PropagationUtil.getFirstPropertyElement(XCM_PREFIX, PROP_BLOB_SEGMENT_NUMBER, XCM.NAMESPACE, response, req);
		PropertyElement segmentLengthElement = PropagationUtil.getFirstPropertyElement(XCM_PREFIX, PROP_BLOB_SEGMENT_LENGTH, XCM.NAMESPACE, response, req);
			
		if(segmentNumberElement.getStatusCode() != 200 || segmentLengthElement.getStatusCode() != 200) {
			if(segmentNumberElement.getStatusCode() != 200) {
				throw PropagationUtil.getNewPreconditionException(segmentNumberElement);
			}
			throw PropagationUtil.getNewPreconditionException(segmentLengthElement);
		}
		// Here the segment length is parsed as int, unlike the blob length, which is parsed as
		// long.
		result = new PropagatableBlobSegment(propagator, propagatableBlobSegmentURL, Integer.parseInt(((Element) segmentNumberElement).getValue()), Integer.parseInt(((Element) segmentLengthElement).getValue()));
		return result;
	}
	
	/**
	 * Get the IPropagatableBlobSegment objects for all segments of the propagatable blob located at specified URL.
	 * An <code>PropagationPreconditionException</code> is thrown if a propagatableBlob is not found at the
	 * specified URL
	 * @param propagatableBlobURL URL to propagatable blob
	 * @return IPropagatableBlobSegment array ordered by segment number.
	 * @throws PropagationException
	 */
	protected IPropagatableBlobSegment[] getPropagatableBlobSegments(IPropagator propagator, String propagatableBlobURL) throws PropagationException {
		IPropagatableBlobSegment[] result = null;
		PropfindRequest req = new PropfindRequest(propagatableBlobURL);
		req.addPropertyGet(XCM_PREFIX + PROP_BLOB_SEGMENT_NUMBER, XCM.NAMESPACE);
		req.addPropertyGet(XCM_PREFIX + PROP_BLOB_SEGMENT_LENGTH, XCM.NAMESPACE);
		req.addPropertyGet(XCM_PREFIX + XCM_RESOURCE_PATH, XCM_NAMESPACE);
		// Depth 1 returns the blob plus its direct children, which are the segments. Each segment
		// also reports its own path.
		req.setDepth(Depth.DEPTH_1);
	
		IResponse response = performRequest(req, "");
		if(response.getStatus() == 404) {
			throw new PropagationPreconditionException("/" + propagatableBlobURL, response.getStatusDescription(), 404);
		}
		PropertyElement segmentNumberElement, segmentLengthElement, segmentPathElement;
		// The count comes from the request object, which holds the parsed resources after
		// performRequest.
		int noOfElements= req.countResources();
		
		IResponseEntity entity = response.getEntity();
		// the first resource is the blob itself, the remaining ones are its segments
		result = new IPropagatableBlobSegment[noOfElements - 1];
		for(int i = 1; i < noOfElements; i++) {
			segmentNumberElement = PropagationUtil.getPropertyElement(XCM_PREFIX, PROP_BLOB_SEGMENT_NUMBER, XCM.NAMESPACE, response, entity, i);
			segmentLengthElement = PropagationUtil.getPropertyElement(XCM_PREFIX, PROP_BLOB_SEGMENT_LENGTH, XCM.NAMESPACE, response, entity, i);
			segmentPathElement = PropagationUtil.getPropertyElement(XCM_PREFIX, XCM_RESOURCE_PATH, XCM_NAMESPACE, response, entity, i);
			
			if(segmentNumberElement.getStatusCode() != 200 || segmentLengthElement.getStatusCode() != 200) {
				if(segmentNumberElement.getStatusCode() != 200) {
					throw PropagationUtil.getNewPreconditionException(segmentNumberElement);
				}else {
					throw PropagationUtil.getNewPreconditionException(segmentLengthElement);
				}
			}
			// Each segment is stored at the index given by its segment number, not by its position
			// in the response. The result is therefore ordered by segment number, and segment
			// numbers must lie in 0..noOfElements-2.
			int segNo = Integer.parseInt(((Element) segmentNumberElement).getValue());
			// The reported path has its leading slash removed before it is used as the segment
			// URL.
			result[segNo] = new PropagatableBlobSegment(propagator, PropagationUtil.removeLeadingSlash(((Element) segmentPathElement).getValue()), segNo, Integer.parseInt(((Element) segmentLengthElement).getValue()));
		}
		return result;
	}

	/**
	 * Gets the first property element with the XCM prefix and namespace from the response to a PROPPATCH request.
	 * @param name Property name
	 * @param response Response object that will contain value to be extracted from it.
	 * @param request Request object the response belongs to.
	 * @param errorMessage Any error message to be used on error.
	 * @return PropertyElement generated at Server side.
	 * @throws PropagationException
	 */
	protected PropertyElement getFirstPropertyElement(String name, IResponse response,
		ProppatchRequest request, String errorMessage)
		throws PropagationException {
		return PropagationUtil.getFirstPropertyElement(XCM_PREFIX, name, XCM_NAMESPACE, response, request);
	}

	/**
	 * Sets the value of a property on the workspace resource or activity  
	 * @param localName Property name
	 * @param value Property value
	 * @return HTTP response status code
	 * @throws PropagationException
	 */
	public int setProperty(String wspUrl, String localName, String value) throws PropagationException {
		return setProperty(wspUrl, XCM_PREFIX, localName, value, XCM_NAMESPACE);
	}

	/**
	 * Sets the value of a property on the workspace resource or activity  
	 * @param localName name of property
	 * @param value value of property
	 * @param prefix prefix of property
	 * @return HTTP response status code
	 * @throws PropagationException
	 */
	public int setProperty(String wspUrl, String prefix, String localName, String value, String namespace) throws PropagationException {
		
		ProppatchRequest req = new ProppatchRequest(wspUrl);
		req.addPropertySet(prefix + localName, value, namespace);

		// Only a non-200 overall status is inspected further. If the property itself reports 200,
		// the raw status, such as 207, is returned to the caller.
		IResponse response = performRequest(req, "");
		int responseStatus = response.getStatus();
		
		if(responseStatus != 200) {
			PropertyElement pElem = PropagationUtil.getFirstPropertyElement(prefix, localName, namespace, response, req);
			if(pElem.getStatusCode() != 200) {
				throw PropagationUtil.getNewPreconditionException(pElem);
			}
		}
		return responseStatus;
	}
	
	/**
	 * Gets the value of a property from the workspace resource or activity
	 * An <code>PropagationException</code> is thrown if a the property is not found at the given url. 
	 * @param localName name of the property
	 * @return value of property
	 * @throws PropagationException
	 */
	public String getProperty(String wspUrl, String localName) throws PropagationException {
		return getProperty(wspUrl, XCM_PREFIX, localName, XCM_NAMESPACE);
	}
	
	/**
	 * Gets the value of a property from the workspace resource or activity
	 * An <code>PropagationException</code> is thrown if a the property is not found at the given url. 
	 * 
	 * @param localName name of the localName
	 * @param prefix prefix of localName
	 * @param namespace namespace of localName
	 * @return value of localName
	 * @throws PropagationException
	 */
	public String getProperty(String wspUrl, String prefix, String localName, String namespace) throws PropagationException {		
		
		PropfindRequest req = new PropfindRequest(wspUrl);
		req.addPropertyGet(prefix + localName, namespace);
		req.setDepth(Depth.DEPTH_0);

		IResponse response = performRequest(req, "");
		
		// 404 means the resource itself is missing. A property that is missing on an existing
		// resource shows up as a non-200 element status below.
		if(response.getStatus() == 404) {
			throw new PropagationPreconditionException("/" + wspUrl, response.getStatusDescription(), 404);
		}
		
		PropertyElement pElem = PropagationUtil.getFirstPropertyElement(prefix, localName, namespace, response, req);
		if(pElem.getStatusCode() != 200) {
			throw PropagationUtil.getNewPreconditionException(pElem);
		}
		
		return ((Element)pElem).getValue();
	}
	
    protected boolean getBooleanProperty(String resourceUrl, String property) throws PropagationException {
    	// Only "T" (in either case) is true, and every other value is false. A property that
    	// cannot be read throws instead of returning false.
    	String propValue = getProperty(resourceUrl, property);
        return ((propValue != null) && (propValue.equalsIgnoreCase("T")));
    }
	
	/**
	 * Sets the value of the propagatable blob segment to the contents of the input stream
	 * @param propagatableBlobSegmentURL URL to propagatable blob segment
	 * @throws PropagationException if the server does not answer with status 201.
	 */
	protected void setPropagatableBlobSegment(String propagatableBlobSegmentURL, InputStream contents, int contentLength) throws PropagationException {
		StreamEntity streamEntity = new StreamEntity(contents, "application/octet-stream");
		streamEntity.setContentLength(contentLength);
		PutRequest req = new PutRequest(propagatableBlobSegmentURL, streamEntity);
		IResponse response = performRequest(req, "");
		// Only 201 is accepted. Any other status, including 200 or 204, is reported as a
		// precondition failure.
		if (response.getStatus() != 201) {
			throw new PropagationPreconditionException("/" + 
								propagatableBlobSegmentURL, response.getStatusDescription());
		}
	}
	
	/**
	 * Return the virtual resource path that is used to PUT contents into the server
	 * @param guid virtualization of propagatable blob
	 * @return string virtual resource path
	 */
	protected String getWorkingPropagatablePath(String guid) throws PropagationException {
		// Example: guid "abc" gives "wp/abc", with no leading slash.
		return WORKING_PROPS + guid;
	}
    
	/**
	 * Get contents of specified propagatable blob segment.
	 * @param propagatbleBlobURL URL of propagatable blob segment.
	 * @return contents of propagatable blob segment.
	 * @throws PropagationException
	 */
	public InputStream _getPropagatableBlobSegmentContents(String propagatbleBlobURL) throws PropagationException {
		GetRequest req = new GetRequest(propagatbleBlobURL);
		Connection connection = null;
		IResponse response = null;
		try {
			connection = getDtrConnection().openConnection();
			// The request is sent directly instead of through performRequest, so the connection
			// can be handed to the returned stream together with the response body.
			response = connection.send(req, false);
			if(response.getStatus() != 200)
				throw new PropagationException(getCombinedErrorMessage("Unable to GET propagatable blob segment", response));				
			return new PropagatableBlobStream(connection, response.getStream());
		}catch(IOException ex) {
			throw new PropagationException(ex);
		}catch(HTTPException ex) {
			throw new PropagationException(ex);
		}
	}
    
    /**
     * Get list of options for specified functionality.
     * @param functionality functionality to be listed.
     * @return strings of options supported by DTR Server; null in case the OPTIONS request does not succeed.
     * @throws PropagationException
     */
    public List getFunctionality(String functionality) throws PropagationException {
        ArrayList requestedList = new ArrayList();
        requestedList.add(functionality);
        // The request is built with an empty URL.
        OptionsRequest oRequest = new OptionsRequest("", requestedList, false);
        IResponse oResponse = performRequest(oRequest, "");
        int status = oResponse.getStatus();
        // Callers must handle null, which is returned for any status other than 200.
        if (status == 200) {
            return oRequest.getFunctionality(functionality);
        }
        else
            return null;
    }
	
	/**
	 * Check if the DTR Server supports reopening of a closed workspace.
	 * This ability is provided via the "admin-operations" functionality with the option "force-reopen-workspace".
	 * @return whether the DTR Server supports "force-reopen-workspace".
	 * @throws PropagationException
	 */
	public boolean supportsForceWorkspaceReopen() throws PropagationException {
		boolean result = false;
		// Each call costs one OPTIONS round trip. closeWorkspace and reopenWorkspace repeat it on
		// every invocation.
		List adminOps = getFunctionality(PROP_ADMIN_OPERATIONS);
		if (adminOps != null)
			result = adminOps.contains(PROP_ADMIN_OPERATION_WSP_REOPEN);
		return result;
	}
    
	/**
	 * Close specified workspace.
	 * On servers that support "admin-operations" with value "force-reopen-workspace",
	 * the workspace is closed by an administrative operation.
	 * Otherwise the "version-set-state" property of the workspace is set to "closed".
	 * @param wspRemotePath
	 * @param comments optional comments describing the closure
	 * @throws PropagationException
	 */
	public void closeWorkspace(String wspRemotePath, String comments) throws PropagationException {

		if (supportsForceWorkspaceReopen()) {
			AdminOperationRequest adminOp = new AdminOperationRequest();
			adminOp.closeWorkspace(wspRemotePath);
			// Comments are trimmed, and whitespace-only comments are not sent at all.
			if (comments != null && comments.trim().length() > 0)
				adminOp.setComments(comments.trim());
			IResponse rsp = performRequest(adminOp, "");
			if (rsp.getStatus() != 200) {
				// A structured error body takes precedence over the plain 404 check.
				if (rsp.getEntity() instanceof ErrorEntity)
					throw PropagationUtil.getNewPreconditionException((ErrorEntity)rsp.getEntity(), rsp.getStatusDescription()+":");
				else if (rsp.getStatus() == 404)
					throw new PropagationPreconditionException(wspRemotePath, "Not Found", 404);
				else
					throw new PropagationException(getCombinedErrorMessage("",rsp));
			}
		}
		else {
			// On this path the comments are not sent to the server.
			setProperty(wspRemotePath, VERSION_SET_STATE, CLOSED);
		}
	}

	
	/**
	 * Reopen specified workspace.
	 * On servers that support "admin-operations" with value "force-reopen-workspace",
	 * the workspace is reopened by an administrative operation, optionally forced.
	 * Otherwise the "version-set-state" property of the workspace is set to "open";
	 * a forced reopen is not possible then.
	 * @param wspRemotePath remote path to the target workspace to be reopened
	 * @param forced whether the reopen is forced
	 * @param comments optional comments describing the reactivation
	 * @throws PropagationException
	 */
	public void reopenWorkspace(String wspRemotePath, boolean forced, String comments) throws PropagationException {
		
		if (supportsForceWorkspaceReopen()) {
			AdminOperationRequest adminOp = new AdminOperationRequest();
			adminOp.reOpenWorkspace(wspRemotePath, forced);
			if (comments != null && comments.trim().length() > 0)
				adminOp.setComments(comments.trim());
			IResponse rsp = performRequest(adminOp, "");
			if (rsp.getStatus() != 200) {
				if (rsp.getEntity() instanceof ErrorEntity)
					throw PropagationUtil.getNewPreconditionException((ErrorEntity)rsp.getEntity(), rsp.getStatusDescription()+":");
				else if (rsp.getStatus() == 404)
					throw new PropagationPreconditionException(wspRemotePath, "Not Found", 404);
				else
					throw new PropagationException(getCombinedErrorMessage("", rsp));
			}
		}
		else {
			// A forced reopen is refused before any property is changed.
			if (forced)
				throw new PropagationPreconditionException("DTR Server does not support force re-open of workspace.");
			else
				setProperty(wspRemotePath, VERSION_SET_STATE, VERSION_SET_STATE_OPEN);
		}
	}
	
    /**
     * Check whether a propagatable is known in the DTR Server.
     * This information is inferred by the <code>nonimported-versions-count</code> property of the resource
     * addressed by the <code>propagatableID</code>. 
     * A propagatable-ID is determined to be known if <code>nonimported-versions-count</code> is ZERO (0).
     * @param propagatableID ID of the propagatable blob
     * @return boolean whether known; false if the resource is not found
     * @throws PropagationException
     */
    public boolean isPropagatableKnownInRepository(String propagatableID) throws PropagationException {
        boolean result = true;
        try {
            // The property is read from "nonvresbyid/<propagatableID>".
            String ownerRepCnt = getProperty(GUID_QUALIFIER+REMOTE_SEPARATOR+propagatableID, XCM_NON_IMPORTED_VERSIONS_COUNT);
            // Only the exact string "0" means known. Any other count, such as "2", yields false.
            result = ownerRepCnt.equalsIgnoreCase("0");
        } catch(PropagationPreconditionException ex) {
            // A missing resource means unknown. Every other precondition failure is rethrown.
            if (ex.getErrorCode() != 404)
                throw ex;
            else
                result = false;
        }
        return result;
    }
    
	/**
	 * This method extracts the header information from the <code>InputStream</code> of a propagatable blob whose
	 * type is application/octet-stream.
	 * @param blobContents Stream type is <code>Content-Type: application/octet-stream</code>
	 * @return IPropagatableHeaderInfo An object representing the header information of the propagatable blob.
	 */	
	public IPropagatableHeaderInfo extractHeaderInformation(InputStream blobContents) throws PropagationException {
		Importable.WrappedInputStream inpStream = new Importable.WrappedInputStream(blobContents, -1L);
		try {
			byte header[] = inpStream.extractHeaderXMLBytes();
			// The first 54 bytes of the extracted header are skipped, and only the rest is handed
			// to the header parser.
			int controlBlocksSize = 54;
			InputStream elementStream = new ByteArrayInputStream(header, controlBlocksSize, header.length - controlBlocksSize);
			return new PropagatableHeaderInfo(elementStream);
		}catch(IOException ex) {
			throw new PropagationException(ex);
		}
	}
	
	
	/**
	 * This method validates whether the <code>blobcontents</code> InputStream is complete.
	 * This method will throw a Propagation Exception for invalid contents in the input stream.
	 * @param blobContents Validation for invalid contents happens here.
	 * @throws PropagationException
	 */
	public void validatePropagatableBlob(InputStream blobContents) throws PropagationException {
		// Validation happens as a side effect of reading. The stream is read to its end and
		// discarded, so blobContents is fully consumed afterwards.
		ExportContentValidationStream validateStream = new ExportContentValidationStream(blobContents);
		int readCount = 0;
		byte readBytes[] = new byte[4096];
		try {
			while(readCount != -1) {
				readCount = validateStream.read(readBytes);
			}
		}catch(IOException ex) {
			throw new PropagationException(ex);
		}
	}
}
