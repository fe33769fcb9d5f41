package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;

/**
 * A REPORT answered by a multistatus of resources. The body is
 * <pre>
 * &lt;{report root}&gt;
 *   {query elements in the XCM namespace, in the order they were added}
 *   &lt;D:prop&gt;
 *     &lt;D:displayname/&gt;                  (a selected property: an empty element of its name)
 *     &lt;XCM:activity-set&gt;               (an expanded property: its children are the properties
 *       &lt;D:displayname/&gt;                 to return for each resource it refers to, RFC 3253)
 *     &lt;/XCM:activity-set&gt;
 *   &lt;/D:prop&gt;
 * &lt;/{report root}&gt;
 * </pre>
 * Property definitions with the same name and namespace at the same level are sent once, with
 * the children of all of them.
 */
public abstract class BaseReport extends XMLRequest implements IBaseReport {

    private final String m_reportName;
    private final String m_reportNamespace;
    private final List m_queries = new ArrayList();
    private final List m_properties = new ArrayList();

    /**
     * @param path the encoded path the report is sent to
     * @param reportName the local name of the body's root element
     * @param reportNamespace the namespace of the root element
     */
    protected BaseReport(String path, String reportName, String reportNamespace) {
        super("REPORT", path);
        m_reportName = reportName;
        m_reportNamespace = reportNamespace;
    }

    /** Only reports of resources created in this range (dates as the caller formats them; null: open). */
    public void addCreationDateQuery(String from, String to) {
        addRangeQuery("creation-date", from, to);
    }

    /** Only reports resources whose name starts with the prefix. */
    public void addNameQuery(String namePrefix) {
        addQuery("name-prefix", namePrefix);
    }

    /** Only reports resources of this user. */
    public void addUserQuery(String user) {
        addQuery("user", user);
    }

    /** Only reports resources of this workspace (href); several workspaces may be given. */
    public void addWorkspaceQuery(String workspaceHref) {
        addHrefQuery("workspace", workspaceHref);
    }

    public void addSelectProperty(String propertyName) {
        addPropertyExpand(propertyName, (ExpandPropertyDef) null);
    }

    public void addPropertyExpand(String property, ExpandPropertyDef parent) {
        addPropertyExpand(property, getNamespaceURI(property), parent);
    }

    /**
     * Asks for a property by name and namespace.
     * @param parent the definition to add it under, null for a property of the reported resources
     * @return the definition in the report, to add the properties of the referred resources to
     */
    public ExpandPropertyDef addPropertyExpand(String name, String namespaceURI, ExpandPropertyDef parent) {
        ExpandPropertyDef def = new ExpandPropertyDef(name, namespaceURI);
        if (parent != null) {
            return parent.addChild(def);
        }
        for (int i = 0; i < m_properties.size(); i++) {
            if (def.equals(m_properties.get(i))) {
                return (ExpandPropertyDef) m_properties.get(i);
            }
        }
        m_properties.add(def);
        return def;
    }

    public void addPropertyExpand(ExpandPropertyDef def, ExpandPropertyDef parent) {
        if (parent != null) {
            parent.addChild(def);
        } else {
            m_properties.add(def);
        }
    }

    /** The resource at index of the multistatus answer, null if there is none. */
    public ResourceElement getResource(int index) {
        return getMultiStatusResource(index);
    }

    /** The resources (ResourceElement) of the multistatus answer. */
    public Iterator getResources() {
        MultiStatusEntity entity = getMultiStatusEntity();
        return entity == null ? Collections.EMPTY_LIST.iterator() : entity.getResources();
    }

    /** The number of resources of the multistatus answer. */
    public int countResources() {
        MultiStatusEntity entity = getMultiStatusEntity();
        return entity == null ? 0 : entity.countResources();
    }

    /** Appends a query element (XCM namespace) to the body and returns it, to add children. */
    protected Element addQuery(String name) {
        Element query = new Element(name, XCM.NAMESPACE);
        m_queries.add(query);
        return query;
    }

    /** Appends a query element with text. */
    protected Element addQuery(String name, String value) {
        Element query = addQuery(name);
        query.setValue(value);
        return query;
    }

    /** Appends a query element holding a DAV:href. */
    protected Element addHrefQuery(String name, String href) {
        Element query = addQuery(name);
        query.addChild(new Element("href", DAV.NAMESPACE, href));
        return query;
    }

    /** Appends a query element with XCM:from and XCM:to children (each only if not null). */
    protected Element addRangeQuery(String name, String from, String to) {
        return addRange(addQuery(name), from, to);
    }

    /** Adds XCM:from and XCM:to children (each only if not null) to an element. */
    static Element addRange(Element range, String from, String to) {
        if (from != null) {
            range.addChild(new Element("from", XCM.NAMESPACE, from));
        }
        if (to != null) {
            range.addChild(new Element("to", XCM.NAMESPACE, to));
        }
        return range;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start(m_reportName, m_reportNamespace);
        writeContent(writer);
        writer.end();
    }

    /** Writes the queries and the property definitions (the content of the root element). */
    void writeContent(XMLWriter writer) {
        for (int i = 0; i < m_queries.size(); i++) {
            writer.element((Element) m_queries.get(i));
        }
        writeProperties(writer, m_properties);
    }

    /**
     * Writes the property definitions as a DAV:prop element (nothing if there are none).
     */
    static void writeProperties(XMLWriter writer, List defs) {
        if (defs.isEmpty()) {
            return;
        }
        writer.start("prop", DAV.NAMESPACE);
        writePropertyElements(writer, defs);
        writer.end();
    }

    /**
     * Writes one element per property definition, named like the property, with the child
     * definitions as its children; equal definitions of one level are merged into one element
     * with the children of all of them.
     */
    private static void writePropertyElements(XMLWriter writer, List defs) {
        List written = new ArrayList();
        for (int i = 0; i < defs.size(); i++) {
            ExpandPropertyDef def = (ExpandPropertyDef) defs.get(i);
            if (written.contains(def)) {
                continue;
            }
            written.add(def);
            List children = new ArrayList();
            for (int j = i; j < defs.size(); j++) {
                ExpandPropertyDef same = (ExpandPropertyDef) defs.get(j);
                if (same.equals(def)) {
                    for (ExpandPropertyDef child = same.firstChild; child != null; child = child.next) {
                        children.add(child);
                    }
                }
            }
            writer.start(def.name, def.namespaceURI == null ? DAV.NAMESPACE : def.namespaceURI);
            writePropertyElements(writer, children);
            writer.end();
        }
    }

    /** The top-level property definitions, in the order they were added. */
    List getPropertyDefs() {
        return m_properties;
    }
}
