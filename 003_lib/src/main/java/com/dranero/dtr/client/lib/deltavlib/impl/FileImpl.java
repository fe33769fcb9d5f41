/*
 * Represents a repository file on top of BaseResource. Reads fetch the content with an HTTP GET
 * into a caller's stream, and writes send it with a PUT; after either, the locally cached content
 * type and length are updated. The getAs methods return this object or a new wrapper built from
 * it, and version-set group queries always answer negatively. Equality compares paths with a
 * trailing slash added and case ignored. Before remove and setProperties run, cached properties on
 * related activities, and on the owning fusion for a member, are reset so that later reads fetch
 * them again.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.StreamEntity;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.requests.http.GetRequest;
import com.dranero.dtr.client.lib.protocol.requests.http.PutRequest;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.io.InputStream;
import java.io.OutputStream;

public class FileImpl extends BaseResource implements IFile {
    /**
     * Charset of the empty string entity sent when setContent gets no input stream.
     */
    private static final String CHAR_ENC = "UTF-8";
    private static final String ETAG_HEADER = "ETag";

    /**
     * Property names are looked up for the IFile interface, not for this class.
     */
    protected IPropertyNameIterator getInitialPropertyNames() {
        return getInitialPropertyNames(IFile.class);
    }

    public FileImpl(IConnectionIdentifier connectionID, String path) throws InvalidPathException {
        super(connectionID, path);
    }

    protected FileImpl(BaseResource base) {
        super(base);
    }

    public IResource[] listMembers() throws VcmFailure {
        // Members are loaded as files, and the parent's cached properties are loaded along with
        // them.
        MemberLoader loader = new MemberLoader(this, ResourceMetaClass.MC_FILE, false);
        loader.setLoadParentCachedProperties(true);
        return loader.loadMembers(getConnectionIdentifier());
    }

    @Override
    public String getContent(OutputStream os) throws VcmFailure {
        // The static helper writes the body into os. The entity's length is then cached, while the
        // content type is cached only when the response has one, so a missing type keeps the
        // previous value. The ETag response header is returned.
        IResponse response = getContent(getConnectionIdentifier(), getEncodedPath(), os);
        IResponseEntity responseEntity = response.getEntity();
        localSetContentLength(responseEntity.getContentLength());
        String contentType = responseEntity.getContentType();
        if (contentType != null) {
            localSetContentType(responseEntity.getContentType());
        }
        return response.getHeaderValue("ETag");
    }

    @Override
    public IFile getAsFile() throws VcmFailure {
        if (isFile()) {
            // Returns this object itself, while the other getAs methods build a new wrapper on
            // every call.
            return this;
        }
        return null;
    }

    @Override
    public boolean isFile() throws VcmFailure {
        // Counts as a file only if the base class says so and the resource is not a collection.
        return super.isFile() && !isCollection();
    }

    @Override
    public ICollection getAsCollection() throws VcmFailure {
        if (isCollection()) {
            return new CollectionImpl(this);
        }
        return null;
    }

    @Override
    public IFusion getAsFusion() throws VcmFailure {
        if (isFusion()) {
            return new FusionImpl(this);
        }
        return null;
    }

    @Override
    public IFusionMember getAsFusionMember() throws VcmFailure {
        if (isFusionMember()) {
            return new FusionMemberImpl(this);
        }
        return null;
    }

    @Override
    public void setContent(InputStream is, String contentType, long contentLength) throws VcmFailure {
        // The PUT runs first; if it throws, the local cache is left unchanged. Afterwards the type
        // and length are cached exactly as passed, including a null type.
        setContent(getConnectionIdentifier(), getEncodedPath(), is, contentType, contentLength);
        localSetContentType(contentType);
        localSetContentLength(contentLength);
    }

    @Override
    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        if (isVersioned()) {
            try {
                // Fusion members are checked first so they get the member-specific wrapper. An
                // InvalidPathException from either constructor is turned into an unchecked
                // IllegalStateException that carries only its message.
                if (isFusionMember()) {
                    return new VersionControlledFusionMemberImpl(getAsFusionMember());
                }
                return new VersionControlledImpl(this);
            } catch (InvalidPathException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return null;
    }

    public static IResponse setContent(IConnectionIdentifier connectionID, String encodedPath, InputStream is, String contentType, long contentLength) throws VcmFailure {
        IRequestEntity content = null;
        // A null path fails before any request is built.
        if (encodedPath == null) {
            throw new NullPointerException();
        }
        // A null content type is sent as "". Without an input stream, the PUT carries an empty
        // UTF-8 string body and contentLength is not used.
        String actualContentType = contentType == null ? "" : contentType;
        if (is != null) {
            StreamEntity streamEntity = new StreamEntity(is, actualContentType);
            streamEntity.setContentLength(contentLength);
            content = streamEntity;
        } else {
            content = new StringEntity(actualContentType, CHAR_ENC, "");
        }
        PutRequest request = new PutRequest(encodedPath, content);
        return DeltavCommand.execute(connectionID, request);
    }

    public static IResponse getContent(IConnectionIdentifier connectionID, String encodedPath, OutputStream os) throws VcmFailure {
        // Both the path and the output stream are required; the GET writes the response body into
        // os.
        if (encodedPath == null || os == null) {
            throw new NullPointerException();
        }
        GetRequest request = new GetRequest(encodedPath, os);
        return DeltavCommand.execute(connectionID, request);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any IResource can be equal, not only a FileImpl; for example, "/ws/A.txt" equals
        // "/ws/a.txt/", because both become "/ws/a.txt/" compared without case.
        if (!(other instanceof IResource)) {
            return false;
        }
        String otherPath = null;
        otherPath = PathUtil.assureTrailingSlash(((IResource) other).getPath());
        String thisPath = PathUtil.assureTrailingSlash(getPath());
        return thisPath.equalsIgnoreCase(otherPath);
    }

    @Override
    public int hashCode() {
        // Hashed in the same normalised form that equals compares: trailing slash, case folded.
        return PathUtil.hashCodeIgnoringCase(getPath());
    }

    @Override
    public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
        // Files never act as version-set groups or group elements, so all four of these queries
        // answer null or false.
        return null;
    }

    @Override
    public boolean isVersionSetGroup() throws VcmFailure {
        return false;
    }

    @Override
    public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
        return null;
    }

    @Override
    public boolean isVersionSetGroupElement() throws VcmFailure {
        return false;
    }

    @Override
    public void remove() throws VcmFailure {
        // For a fusion member, the fusion's cached infinite-depth deleted-member set is reset
        // before removal.
        if (isFusionMember()) {
            getAsFusionMember().getFusion().getPropertyCacheControl().resetProperty(XCM.DEPTH_INFINITY_DELETED_MEMBER_SET);
        }
        // cached activity contents become stale once this file is gone
        if (getPropertyCacheControl().getPropertyState(DAV.ACTIVITY_SET) == 1) {
            // The DAV activity set takes precedence; the XCM set is used only when the DAV one is
            // not in state 1. For each cached activity, both its checkout set and its content set
            // are reset.
            IActivity[] activities = (IActivity[]) getResources(DAV.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY);
            for (int i = 0; i < activities.length; i++) {
                activities[i].getPropertyCacheControl().resetProperty(DAV.ACTIVITY_CHECKOUT_SET);
                activities[i].getPropertyCacheControl().resetProperty(XCM.ACTIVITY_CONTENT_SET);
            }
        } else if (getPropertyCacheControl().getPropertyState(XCM.ACTIVITY_SET) == 1) {
            IActivity[] activities = (IActivity[]) getResources(XCM.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY);
            for (int i = 0; i < activities.length; i++) {
                activities[i].getPropertyCacheControl().resetProperty(DAV.ACTIVITY_CHECKOUT_SET);
                activities[i].getPropertyCacheControl().resetProperty(XCM.ACTIVITY_CONTENT_SET);
            }
        }
        // Runs only after the caches are reset; if it fails, those caches stay reset.
        super.remove();
    }

    @Override
    public void setProperties(IProperty[] properties) throws VcmFailure {
        // For each property being written whose name matches the DAV or XCM activity set, ignoring
        // case, and whose cached state is 1, the content set of each activity currently cached is
        // reset.
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].getQualifiedName().equalsIgnoreCase(DAV.ACTIVITY_SET.qualifiedName)
                    && getPropertyCacheControl().getPropertyState(DAV.ACTIVITY_SET) == 1) {
                IActivity[] activities = (IActivity[]) getResources(DAV.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY);
                for (int j = 0; j < activities.length; j++) {
                    activities[j].getPropertyCacheControl().resetProperty(XCM.ACTIVITY_CONTENT_SET);
                }
            }
            if (properties[i].getQualifiedName().equalsIgnoreCase(XCM.ACTIVITY_SET.qualifiedName)
                    && getPropertyCacheControl().getPropertyState(XCM.ACTIVITY_SET) == 1) {
                IActivity[] activities = (IActivity[]) getResources(XCM.ACTIVITY_SET, ResourceMetaClass.MC_ACTIVITY);
                for (int j = 0; j < activities.length; j++) {
                    activities[j].getPropertyCacheControl().resetProperty(XCM.ACTIVITY_CONTENT_SET);
                }
            }
        }
        // Runs after the loop, so getResources above still returns the activities cached before
        // the new values are applied.
        super.setProperties(properties);
    }
}
