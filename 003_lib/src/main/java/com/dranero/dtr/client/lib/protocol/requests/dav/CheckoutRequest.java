package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.XMLEntity;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * CHECKOUT (RFC 3253, with its workspace and activity options): a DAV:checkout body with the
 * activities to check out in (DAV:activity-set with hrefs, or DAV:new for a new activity),
 * DAV:apply-to-version, DAV:unreserved, DAV:fork-ok and the repository's exclusive checkout
 * (XCM:exclusive); no body if none of them is set.
 * The working resource is in the Location header; the version checked out is the DAV:href of
 * DAV:checked-out in the DAV:checkout-response body.
 */
public class CheckoutRequest extends XMLRequest {

    private final List m_activities = new ArrayList();
    private boolean m_applyToVersion;
    private boolean m_unreserved;
    private boolean m_forkOk;
    private boolean m_newActivity;
    private boolean m_exclusive;

    public CheckoutRequest(String path) {
        super("CHECKOUT", path);
    }

    /** Adds an activity (encoded path) to check out in. */
    public void addActivity(String activityPath) {
        m_activities.add(activityPath);
    }

    public void addActivitySet(String[] activityPaths) {
        for (int i = 0; i < activityPaths.length; i++) {
            addActivity(activityPaths[i]);
        }
    }

    public void setApplyToVersion(boolean applyToVersion) {
        m_applyToVersion = applyToVersion;
    }

    public void setCheckoutUnreserved(boolean unreserved) {
        m_unreserved = unreserved;
    }

    public void setAllowForks(boolean allowForks) {
        m_forkOk = allowForks;
    }

    public void setCreateNewActivity(boolean createNewActivity) {
        m_newActivity = createNewActivity;
    }

    public void setCheckoutExclusive(boolean exclusive) {
        m_exclusive = exclusive;
    }

    /** The path of the version that was checked out, null if the answer names none. */
    public String getCheckedoutVersionURL() {
        IResponseEntity entity = getResponseEntity();
        if (!(entity instanceof XMLEntity)) {
            return null;
        }
        Element checkedOut = ((XMLEntity) entity).getRootElement().getChild("checked-out", DAV.NAMESPACE);
        Element href = checkedOut == null ? null : checkedOut.getChild("href", DAV.NAMESPACE);
        return href == null ? null : href.getValue();
    }

    protected void writeBody(XMLWriter writer) {
        if (m_activities.isEmpty() && !m_newActivity && !m_applyToVersion && !m_unreserved && !m_forkOk
            && !m_exclusive) {
            return;
        }
        writer.start("checkout", DAV.NAMESPACE);
        if (!m_activities.isEmpty() || m_newActivity) {
            writer.start("activity-set", DAV.NAMESPACE);
            for (int i = 0; i < m_activities.size(); i++) {
                writer.href((String) m_activities.get(i));
            }
            if (m_newActivity) {
                writer.empty("new", DAV.NAMESPACE);
            }
            writer.end();
        }
        if (m_applyToVersion) {
            writer.empty("apply-to-version", DAV.NAMESPACE);
        }
        if (m_unreserved) {
            writer.empty("unreserved", DAV.NAMESPACE);
        }
        if (m_forkOk) {
            writer.empty("fork-ok", DAV.NAMESPACE);
        }
        if (m_exclusive) {
            writer.empty("exclusive", XCM.NAMESPACE);
        }
        writer.end();
    }
}
