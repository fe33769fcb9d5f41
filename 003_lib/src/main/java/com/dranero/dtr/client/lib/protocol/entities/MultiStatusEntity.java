/*
 * Turns a parsed DAV:multistatus tree into ResourceElements with their PropertyElements, or
 * collects ResourceElements added one by one after the empty constructor. toResource handles one
 * DAV:response, addPropstat gives each propstat's status and error to all of its properties, and
 * toProperty calls back into toResource for nested responses, so expanded properties are converted
 * to any depth. Hrefs are cut to paths by toPath, and status lines are split by parseStatusCode
 * and parseStatusDescription.
 */
package com.dranero.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.XCM;

/**
 * The resources of a DAV:multistatus body (RFC 4918), one ResourceElement per DAV:response.
 * A DAV:response inside a property value (DAV:expand-property, RFC 3253) becomes an expanded
 * resource of that PropertyElement.
 */
public class MultiStatusEntity implements IResponseEntity {

    public static final String ENTITY_TYPE = "MultiStatusEntity";

    private final List m_resources = new ArrayList();
    private String m_responseDescription;
    private String m_contentType;
    private long m_contentLength = -1;

    public MultiStatusEntity() {
    }

    /** Interprets a parsed DAV:multistatus element. */
    public MultiStatusEntity(Element multistatus) {
        // Only DAV:response and DAV:responsedescription children are used; all others are skipped,
        // and a later description replaces an earlier one.
        for (Element child = multistatus.firstChild(); child != null; child = child.next()) {
            if (child.is("response", DAV.NAMESPACE)) {
                m_resources.add(toResource(child));
            } else if (child.is("responsedescription", DAV.NAMESPACE)) {
                m_responseDescription = child.getValue();
            }
        }
    }

    public String getEntityType() {
        return ENTITY_TYPE;
    }

    public String getContentType() {
        return m_contentType;
    }

    public void setContentType(String contentType) {
        m_contentType = contentType;
    }

    public long getContentLength() {
        return m_contentLength;
    }

    public void setContentLength(long contentLength) {
        m_contentLength = contentLength;
    }

    public void addResource(ResourceElement resource) {
        m_resources.add(resource);
    }

    public int countResources() {
        return m_resources.size();
    }

    public ResourceElement getResource(int index) {
        return (ResourceElement) m_resources.get(index);
    }

    /** Iterates over the ResourceElements. */
    public Iterator getResources() {
        return m_resources.iterator();
    }

    /** The DAV:responsedescription of the whole multistatus, null if none. */
    public String getResponseDescription() {
        return m_responseDescription;
    }

    /**
     * Converts a parsed DAV:response element into a ResourceElement.
     */
    public static ResourceElement toResource(Element response) {
        ResourceElement resource = new ResourceElement();
        // The next sibling is read before the child is handled because addChild sets the moved
        // child's next link to null; reading it afterwards would end the loop after the first
        // unrecognised child.
        Element child = response.firstChild();
        while (child != null) {
            Element next = child.next();
            if (child.is("href", DAV.NAMESPACE)) {
                resource.addPath(toPath(child.getValue()));
            } else if (child.is("status", DAV.NAMESPACE)) {
                // A response without DAV:status keeps status -1; a missing or unreadable code in
                // the status line gives 0.
                resource.setStatusCode(parseStatusCode(child.getValue()));
                resource.setStatusDescription(parseStatusDescription(child.getValue()));
            } else if (child.is("propstat", DAV.NAMESPACE)) {
                addPropstat(resource, child);
            } else if (child.is("error", DAV.NAMESPACE)) {
                resource.setErrorCondition(ErrorEntity.conditionOf(child));
                // The free text is set only when present, so a DAV:responsedescription seen
                // earlier is not replaced by null.
                if (ErrorEntity.extendedConditionOf(child) != null) {
                    resource.setExtendedCondition(ErrorEntity.extendedConditionOf(child));
                }
            } else if (child.is("responsedescription", DAV.NAMESPACE)) {
                // The description only fills an empty extended condition; a later DAV:error that
                // carries its own text still replaces it.
                if (resource.getExtendedCondition() == null) {
                    resource.setExtendedCondition(child.getValue());
                }
            } else if (child.is("collision", XCM.NAMESPACE)) {
                resource.addCollision(Collision.fromElement(child));
            } else {
                // Any other child is moved under the resource unchanged.
                resource.addChild(child);
            }
            child = next;
        }
        return resource;
    }

    private static void addPropstat(ResourceElement resource, Element propstat) {
        // Properties of a propstat without DAV:status get status 0, unlike the resource's -1; if
        // several DAV:prop children appear, only the last one is used.
        int status = 0;
        String description = null;
        String condition = null;
        String extended = null;
        Element prop = null;
        for (Element child = propstat.firstChild(); child != null; child = child.next()) {
            if (child.is("prop", DAV.NAMESPACE)) {
                prop = child;
            } else if (child.is("status", DAV.NAMESPACE)) {
                status = parseStatusCode(child.getValue());
                description = parseStatusDescription(child.getValue());
            } else if (child.is("error", DAV.NAMESPACE)) {
                condition = ErrorEntity.conditionOf(child);
                extended = ErrorEntity.extendedConditionOf(child);
            } else if (child.is("responsedescription", DAV.NAMESPACE)) {
                // Description text is taken only if no error text has been read yet; a DAV:error
                // that comes after it sets the extended condition from its own content, even to
                // null.
                if (extended == null) {
                    extended = child.getValue();
                }
            }
        }
        // A propstat without DAV:prop adds no properties; otherwise every property in it gets the
        // same status and error values.
        if (prop == null) {
            return;
        }
        for (Element parsed = prop.firstChild(); parsed != null; parsed = parsed.next()) {
            PropertyElement property = toProperty(parsed);
            property.setStatusCode(status);
            property.setStatusDescription(description);
            property.setErrorCondition(condition);
            property.setExtendedCondition(extended);
            resource.addProperty(property);
        }
    }

    /**
     * Converts a parsed property element into a PropertyElement; DAV:response children become
     * expanded resources, other children stay children.
     */
    public static PropertyElement toProperty(Element parsed) {
        // The name is rebuilt with the standard prefix, e.g. a property of the DAV namespace
        // parsed as "D:displayname" becomes "DAV:displayname", and the PropertyElement constructor
        // splits it again.
        String prefix = parsed.getPrefix();
        PropertyElement property = new PropertyElement(
            prefix != null ? prefix + ':' + parsed.getName() : parsed.getName(), parsed.getNamespaceURI());
        property.setValue(parsed.getValue());
        Element child = parsed.firstChild();
        while (child != null) {
            Element next = child.next();
            // As in toResource, next was read first because addChild clears the moved child's next
            // link.
            if (child.is("response", DAV.NAMESPACE)) {
                property.addExpandedResource(toResource(child));
            } else {
                property.addChild(child);
            }
            child = next;
        }
        return property;
    }

    /** Turns an absolute href ("http://host:port/path") into its path; a path stays as it is. */
    public static String toPath(String href) {
        if (href == null) {
            return null;
        }
        href = href.trim();
        int scheme = href.indexOf("://");
        if (scheme > 0 && scheme < 6) {
            int slash = href.indexOf('/', scheme + 3);
            return slash < 0 ? "/" : href.substring(slash);
        }
        return href;
    }

    /** Returns the code of a status line ("HTTP/1.1 404 Not Found" gives 404), 0 if there is none. */
    public static int parseStatusCode(String statusLine) {
        if (statusLine == null) {
            return 0;
        }
        // The split makes at most three parts, so the reason phrase keeps its spaces: "HTTP/1.1
        // 404 Not Found" gives 404 and "Not Found"; "HTTP/1.1 200" gives 200 and no description,
        // and a code that is not a number gives 0.
        String[] parts = statusLine.trim().split("\\s+", 3);
        if (parts.length < 2) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Returns the reason phrase of a status line, null if there is none. */
    public static String parseStatusDescription(String statusLine) {
        if (statusLine == null) {
            return null;
        }
        String[] parts = statusLine.trim().split("\\s+", 3);
        return parts.length < 3 ? null : parts[2];
    }
}
