/*
 * Represents one file resource and moves its body with HTTP GET and PUT, both sent through
 * DeltavCommand.execute so that any non-2xx reply surfaces as a VcmFailure. The instance methods
 * pass this resource's connection template and encoded path to the static helpers, then copy the
 * content type and length into the locally held property values. The view methods decide the
 * resource kind: a file must pass the base check and not be a collection, and the collection and
 * version-controlled views are new objects built on this one.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.requests.http.GetRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;

import java.io.InputStream;
import java.io.OutputStream;

public class FileImpl extends BaseResource implements IFile {

    private static final String CHAR_ENC = "UTF-8";
    private static final String ETAG_HEADER = "ETag";

    @Override
    protected IPropertyNameIterator getInitialPropertyNames() { 
        // Falls back to an empty name list when the property manager has no cached names for
        // files, so callers never receive null.
        IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(IFile.class);
        if(propNameIt == null){
            propNameIt = new PropertyNameIterator(new String[0]);
        }
        return propNameIt;
    }
    
    public FileImpl(int conTemplID, String path) throws InvalidPathException {
        super(conTemplID, path);
    }

    protected FileImpl(BaseResource base) {
        super(base);
    }
    
    public IResource[] listMembers() throws VcmFailure {
        // Members are loaded as file-class resources, also taking the parent's cached properties.
        MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_FILE, false);
        loader.setLoadParentCachedProperties(true);
        return loader.loadMembers(getConnectionTemplID()); 
    }
    
    public String getContent(OutputStream out) throws VcmFailure {
        IResponse response = getContent(getConnectionTemplID(), getEncodedPath(), out);
        // Only the entity's length and type are copied locally; a null type leaves the previous
        // local content type in place.
        IResponseEntity responseEntity = response.getEntity();
        // assert len is set
        localSetContentLength(responseEntity.getContentLength());
        String type = responseEntity.getContentType();
        if(type != null){
            localSetContentType(responseEntity.getContentType());
        }
        // return etag
        return response.getHeaderValue(ETAG_HEADER);
    }

    // IResource interface implementation
    public IFile getAsFile() throws VcmFailure {
        return isFile() ? this : null;
    }

    public boolean isFile() throws VcmFailure {
        // A resource counts as a file only when the base-class check passes and it is not a
        // collection.
        return super.isFile() && !isCollection(); 
    }

    public ICollection getAsCollection() throws VcmFailure {
        return isCollection() ? new CollectionImpl(this) : null;
    }
    // IResource interface implementation -- end

    

    public void setContent(InputStream is, String type, long length) throws VcmFailure {
        // The server write comes first; if the PUT fails, the exception leaves the local type and
        // length untouched.
        setContent(getConnectionTemplID(), getEncodedPath(), is, type, length);
        localSetContentType(type);
        localSetContentLength(length);
    }

    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        try {
            return isVersioned() ? new VersionControlledImpl(this) : null;
        } catch (InvalidPathException e) {
            // Path errors while building the version-controlled view are turned into an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Does setContent 
     * @param conTemplID
     * @param path
     * @param is
     * @param contentType
     * @param length
     * 
     * @return response
     * @throws VcmFailure
     */
    public static IResponse setContent(int conTemplID, String path,
        InputStream is, String contentType, long length) throws VcmFailure
    {
        if (path == null) {
            throw new NullPointerException();
        }
        if(contentType == null){
            contentType = ""; // 'null' string comes to the server if 'null' is specified
        }
        IRequestEntity entity = null;
        // With no stream, an empty string body with the given type is sent, so the PUT always
        // carries an entity.
        if (is != null) {
            StreamEntity sreamEntity = new StreamEntity(is, contentType);
            sreamEntity.setContentLength(length);
            entity = sreamEntity; 
        } else {
            entity = new StringEntity(contentType, CHAR_ENC, "");
        }
        PutRequest put = new PutRequest( path, entity );
        return DeltavCommand.execute(conTemplID, put);
    }

    
    /**
     * Does getContent 
     * @param conTemplID
     * @param path
     * @param os
     * 
     * @return response
     * @throws VcmFailure
     */
    public static IResponse getContent(int conTemplID, String path, OutputStream os ) throws VcmFailure {
        // Both the path and the output stream are required before any request is built.
        if (path == null || os == null) {
            throw new NullPointerException();
        }
        GetRequest get = new GetRequest(path, os);
        return DeltavCommand.execute(conTemplID, get);
    }


}
