package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.XMLEntity;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * CHECKOUT (RFC 3253) with the repository's additions (exclusive checkout, label, version to
 * check out). Body:
 * <pre>
 * &lt;D:checkout&gt;
 *   [&lt;D:activity-set&gt;&lt;D:href&gt;..&lt;/D:href&gt;* [&lt;D:new/&gt;]&lt;/D:activity-set&gt;]
 *   [&lt;D:apply-to-version/&gt;] [&lt;D:unreserved/&gt;] [&lt;D:fork-ok/&gt;] [&lt;XCM:exclusive/&gt;]
 *   [&lt;XCM:label&gt;..&lt;/XCM:label&gt;] [&lt;XCM:version&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:version&gt;]
 * &lt;/D:checkout&gt;
 * </pre>
 * The answer carries the working resource in the Location header and a body
 * &lt;D:checkout-response&gt; with &lt;D:checked-out&gt; (the version checked out) and
 * &lt;XCM:activity&gt; (the activity the checkout belongs to), each holding a DAV:href.
 */
public class CheckoutRequest extends XMLRequest {

    private final List m_activities = new ArrayList();
    private boolean m_applyToVersion;
    private boolean m_unreserved;
    private boolean m_allowForks;
    private boolean m_createNewActivity;
    private boolean m_exclusive;
    private String m_label;
    private String m_version;

    public CheckoutRequest(String path) {
        super("CHECKOUT", path);
    }

    /**
     * @param vcrPath the encoded path of the version-controlled resource (or version)
     * @param activityHrefs the activities the checkout belongs to, may be null
     * @param applyToVersion whether a version given as path is applied to its version-controlled
     *        resource
     */
    public CheckoutRequest(String vcrPath, String[] activityHrefs, boolean applyToVersion) {
        this(vcrPath);
        if (activityHrefs != null) {
            addActivitySet(activityHrefs);
        }
        m_applyToVersion = applyToVersion;
    }

    public void addActivity(String activityHref) {
        m_activities.add(activityHref);
    }

    public void addActivitySet(String[] activityHrefs) {
        for (int i = 0; i < activityHrefs.length; i++) {
            addActivity(activityHrefs[i]);
        }
    }

    public void setApplyToVersion(boolean value) {
        m_applyToVersion = value;
    }

    public void setCheckoutUnreserved(boolean value) {
        m_unreserved = value;
    }

    public void setAllowForks(boolean value) {
        m_allowForks = value;
    }

    /** Checks out in a new activity the server creates. */
    public void setCreateNewActivity(boolean value) {
        m_createNewActivity = value;
    }

    /** Nobody else may check out the resource while it is checked out. */
    public void setCheckoutExclusive(boolean value) {
        m_exclusive = value;
    }

    /** Checks out the version carrying this label. */
    public void setApplyToLabel(String label) {
        m_label = label;
    }

    /** Checks out this version (href) instead of the one selected in the workspace. */
    public void setVersionToCheckout(String versionHref) {
        m_version = versionHref;
    }

    /** The working resource created (Location header of the answer), null without answer. */
    public String getWorkingResource() {
        IResponse response = getResponse();
        return response == null ? null : response.getHeaderValue("Location");
    }

    /** The version checked out (DAV:checked-out of the answer), null if the answer has none. */
    public String getCheckedoutVersionURL() {
        return getResponseHref("checked-out", DAV.NAMESPACE);
    }

    /** The activity the checkout belongs to (XCM:activity of the answer), null if none. */
    public String getActivity() {
        return getResponseHref("activity", XCM.NAMESPACE);
    }

    private String getResponseHref(String name, String namespaceURI) {
        IResponseEntity entity = getResponseEntity();
        if (!(entity instanceof XMLEntity)) {
            return null;
        }
        Element element = ((XMLEntity) entity).getRootElement().getChild(name, namespaceURI);
        Element href = element == null ? null : element.getChild("href", DAV.NAMESPACE);
        return href == null ? null : href.getValue();
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("checkout", DAV.NAMESPACE);
        if (!m_activities.isEmpty() || m_createNewActivity) {
            writer.start("activity-set", DAV.NAMESPACE);
            for (int i = 0; i < m_activities.size(); i++) {
                writer.href((String) m_activities.get(i));
            }
            if (m_createNewActivity) {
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
        if (m_allowForks) {
            writer.empty("fork-ok", DAV.NAMESPACE);
        }
        if (m_exclusive) {
            writer.empty("exclusive", XCM.NAMESPACE);
        }
        writer.element("label", XCM.NAMESPACE, m_label);
        DiscardRequest.writeHref(writer, "version", m_version);
        writer.end();
    }
}
