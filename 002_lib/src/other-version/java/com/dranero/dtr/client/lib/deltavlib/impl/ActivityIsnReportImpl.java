/*
 * Sends an integration report for a workspace and returns activity-to-ISN mappings. Either public
 * selectMappings overload fills the request with activity paths or with integer sequence numbers.
 * It then declares the namespaces of the default property names and passes the request to execute.
 * execute reads each resource of a 207 multi-status reply into an IntegrationResource whose
 * property cache is seeded from the returned properties. It then copies that resource's activity
 * and ISN value into a Mapping, and replies other than 207 yield an empty array.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIsnMapping;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivitySequenceNumReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IntegrationReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.Iterator;

public class ActivityIsnReportImpl implements IActivitySequenceNumReport {
	
	/**
	 * Logger location for this class; the class object is resolved by name once and cached in a
	 * static field.
	 */
	private static final Location LOC = 
        Location.getLocation(
            ActivityIsnReportImpl.activityIsnReportImplClass == null ?
                activityIsnReportImplClass = 
                        classForName("com.dranero.dtr.client.lib.deltavlib.impl.ActivityIsnReportImpl") :
                    ActivityIsnReportImpl.activityIsnReportImplClass
        );
    
    /**
     * Connection template id passed to every command and proxy this report creates.
     */
    private int conTemplID;
    /**
     * Path-encoded at construction, so requests use it directly.
     */
    private String requestURI;   
	
    /**
     * Each returned resource becomes one mapping, in iterator order; reading the activity or ISN
     * goes through the property cache, so problems there surface as VcmFailure.
     */
    private IActivityIsnMapping[] execute(IntegrationReport request) throws VcmFailure {        
        IResponse response = DeltavCommand.execute(conTemplID, request);
        
        // 207 = Multi-Status
        MultiStatusEntity entity = 
            (response.getStatus() == 207) ? 
                (MultiStatusEntity)response.getEntity() : null;
                        
        // A non-207 status or a missing entity gives an empty array, not an exception.
        if (entity == null) {
            return new IActivityIsnMapping[0];
        }
             
        // One slot per reported resource, filled in iterator order below.
        IActivityIsnMapping[] mappings = new IActivityIsnMapping[entity.countResources()];
        
        ResourceMetaClass.getMetaClass(iActivityClass == null ? iActivityClass = 
            classForName("com.dranero.dtr.client.lib.deltavlib.IActivity") : iActivityClass);
        
        Iterator it = entity.getResources();
        IntegrationResource integResource = null;
        ResourceElement element = null;
        Mapping mapping = null;
        
        try {
            int i = 0;
            while (it.hasNext()) {
                element = (ResourceElement)it.next();
                // When an element carries no properties, the cache is left unseeded before the
                // getters below are called.
                Iterator itProps = element.getProperties();
                integResource = 
                    new IntegrationResource(conTemplID, element.getPath());
                if (itProps != null) {
                   integResource.initializePropertyCache(itProps); 
                }

                // The mapping keeps only the activity proxy and the ISN string, not the
                // IntegrationResource itself.
                mapping = new Mapping();
                mapping.activity = integResource.getActivity();
                mapping.isn = integResource.getISN();                
                mappings[i] = mapping;
                i++;
            }
            return mappings;
        } catch (InvalidPathException e) {
            // An unusable path from the server is logged and rethrown as VcmFailure.
            LOC.errorT("received invalid resource url");
            throw new VcmFailure("client internal error", e);  // $NON-NLS-1$            
        }                
    }	
    
    /**
     * A null URI is rejected before encoding; the URI is encoded once here and reused for every
     * request.
     */
    ActivityIsnReportImpl(int conTemplID, String requestURI) {
        if (requestURI == null) {
            throw new NullPointerException("null report request-uri");
        }
        this.conTemplID = conTemplID;
        this.requestURI = Encoder.encodePath(requestURI);
    }
    
	/**
	 * Only declares the namespace of a prefixed property name on the request; a name without a
	 * prefix adds nothing, and the property itself is not added by this method.
	 */
	void addPropertyToSelect(IntegrationReport request, String prop) {
        String namespace = PropertyUtil.getNamespacePrefix(prop);
        if (namespace != null) {
            request.addNamespace(namespace, PropertyUtil.getNamespaceURI(prop));
        }        
    }    
    
    /**
     * Queries by activity: a null workspace is rejected, DataUtil checks the array, then each
     * activity's encoded path is added in array order.
     */
    public IActivityIsnMapping[] selectMappings(IWorkspace source, IActivity[] activities) throws VcmFailure {
    	if (source == null) {
    		throw new NullPointerException("null workspace");
    	}
    	
    	DataUtil.checkArrayForNull(activities);
    	IntegrationReport request = new IntegrationReport(requestURI, source.getEncodedPath());
    	for (int i = 0; i < activities.length; i++) {
    		request.addActivityQuery(activities[i].getEncodedPath());
    	}
    	
        // Declares the namespaces for the activity, ISN and workspace properties that execute
        // reads back.
        for (int i = 0; i < IntegrationResource.DEFAULT_PROPNAMES.length; i++) { 
        	this.addPropertyToSelect(request, IntegrationResource.DEFAULT_PROPNAMES[i]);
        }
        
        return execute(request);
    }

    /**
     * Queries by sequence number; each string must parse as an int, so "12" becomes 12, while
     * "12a" or "" logs an error and aborts with VcmFailure before anything is sent.
     */
    public IActivityIsnMapping[] selectMappings(IWorkspace source, String[] sequenceNumbers) throws VcmFailure {
    	DataUtil.checkArrayForNull(sequenceNumbers);
    	IntegrationReport request = new IntegrationReport(requestURI, source.getEncodedPath());
    	for (int i = 0; i < sequenceNumbers.length; i++) {
    		try {
    		  request.addSequenceNumberQuery(Integer.parseInt(sequenceNumbers[i]));
    		} catch (NumberFormatException e) {
    			LOC.errorT("invalid integration-sequence-num type");
    			throw new VcmFailure("client internal error", e);    			
    		}
    	}
    	
        for (int i = 0; i < IntegrationResource.DEFAULT_PROPNAMES.length; i++) { 
        	this.addPropertyToSelect(request, IntegrationResource.DEFAULT_PROPNAMES[i]);
        }
        
        return execute(request);
    }
    
    /**
     * Plain value holder returned to callers; both fields are set once in execute.
     */
    private static class Mapping implements IActivityIsnMapping {
    	IActivity activity;
    	String isn;
    	
		public IActivity getActivity() {
			return activity;
		}

		public String getIsn() {
			return isn;
		}
    }
    
    /**
     * Minimal resource view over one report entry, exposing only the activity, workspace and ISN
     * properties.
     */
    private static class IntegrationResource extends BaseResource {
        
        IntegrationResource(int connectionTemplID, String encResourcePath)
                throws InvalidPathException {
            super(connectionTemplID, encResourcePath);
        }
        
        /**
         * Names the entry's properties start from, and whose namespaces each request declares.
         */
        static final String[] DEFAULT_PROPNAMES =
            {
                XCM.ACTIVITY.qualifiedName,
                XCM.ISN.qualifiedName,
                DAV.WORKSPACE.qualifiedName
            };
        
        /**
         * Reads the activity href from the property values and builds an activity proxy, treating
         * the href as already encoded.
         */
        public IActivity getActivity() throws VcmFailure {
             String href = this.getPropertyHrefValue(XCM.ACTIVITY.qualifiedName);
             
             return this.getResourceFactoryManager()
                            .getProxyFactory()
                               .createActivity(
                                  this.getConnectionTemplID(), href,
                                  PathEncodingFlag.ENCODED
                               );
        }

        /**
         * Same as getActivity, but builds a workspace proxy from the workspace href.
         */
        public IWorkspace getWorkspace() throws VcmFailure {
            String href = this.getPropertyHrefValue(DAV.WORKSPACE.qualifiedName);
            
            return this.getResourceFactoryManager()
                           .getProxyFactory()
                              .createWorkspace(
                                 this.getConnectionTemplID(), href,
                                 PathEncodingFlag.ENCODED
                              );
        }
        
        /**
         * The ISN is returned as the raw string property value, not parsed into a number.
         */
        public String getISN()  throws VcmFailure {
             return this.getPropertyStringValue(XCM.ISN.qualifiedName);
        }
        
        /**
         * The entry is not a collection, file or version-controlled resource: each type check
         * answers false and each converter returns null.
         */
        public ICollection getAsCollection() throws VcmFailure {
            return null;
        }
        
        public boolean isCollection() throws VcmFailure {
            return false;
        }
        
        public IFile getAsFile() throws VcmFailure {
            return null;
        }
        
        public boolean isFile() throws VcmFailure {
            return false;
        }
        
        public IVersionControlledResource getAsVersionControlled()
            throws VcmFailure {
            return null;
        }
        
        public boolean isVersionControlled() throws VcmFailure {
            return false;
        }
        
        /**
         * Starts from the same default names that the requests declare.
         */
        protected IPropertyNameIterator getInitialPropertyNames() {
            return new PropertyNameIterator(DEFAULT_PROPNAMES);
        }
    }

    static Class activityIsnReportImplClass;    
	static Class iActivityClass;
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so static initializers need no checked
	 * exception handling.
	 */
	static Class classForName(String fullName) {
		try {
			return Class.forName(fullName);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
