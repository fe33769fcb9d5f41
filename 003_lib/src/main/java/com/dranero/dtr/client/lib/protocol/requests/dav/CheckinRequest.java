package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * CHECKIN (RFC 3253) of a working or checked-out resource, or of an activity:
 * DAV:keep-checked-out and DAV:fork-ok as set. A 201 answer names the new version in its
 * Location header. A 207 answer lists the resources of the check-in: the new versions with a
 * success status, and the versions that collide (status 409, with their collisions).
 */
public class CheckinRequest extends XMLRequest {

    private boolean m_keepCheckedOut;
    private boolean m_forkOk;

    public CheckinRequest(String path) {
        super("CHECKIN", path);
    }

    public void setKeepCheckedOut(boolean keepCheckedOut) {
        m_keepCheckedOut = keepCheckedOut;
    }

    public void setAllowForks(boolean allowForks) {
        m_forkOk = allowForks;
    }

    /** The path of the new version (Location of a 201 answer), null if there is none. */
    public String getNewVersion() {
        IResponse response = getResponse();
        if (response == null || response.getStatus() != 201) {
            return null;
        }
        return MultiStatusEntity.toPath(response.getHeaderValue("Location"));
    }

    /**
     * The paths (String) of the new versions: the resources of a multistatus answer that have a
     * success status, or the new version of a 201 answer.
     */
    public Iterator getNewVersions() {
        List versions = new ArrayList();
        MultiStatusEntity entity = getMultiStatusEntity();
        if (entity != null) {
            for (Iterator it = entity.getResources(); it.hasNext();) {
                ResourceElement resource = (ResourceElement) it.next();
                if (resource.getStatusCode() >= 200 && resource.getStatusCode() < 300) {
                    versions.add(resource.getPath());
                }
            }
        } else if (getNewVersion() != null) {
            versions.add(getNewVersion());
        }
        return versions.iterator();
    }

    protected void writeBody(XMLWriter writer) {
        if (!m_keepCheckedOut && !m_forkOk) {
            return;
        }
        writer.start("checkin", DAV.NAMESPACE);
        if (m_keepCheckedOut) {
            writer.empty("keep-checked-out", DAV.NAMESPACE);
        }
        if (m_forkOk) {
            writer.empty("fork-ok", DAV.NAMESPACE);
        }
        writer.end();
    }
}
