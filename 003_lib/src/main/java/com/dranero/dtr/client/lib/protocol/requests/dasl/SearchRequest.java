package com.dranero.dtr.client.lib.protocol.requests.dasl;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;
import com.dranero.dtr.client.lib.protocol.requests.dav.Depth;

/**
 * SEARCH with a DASL basicsearch (RFC 5323): the selected properties (DAV:select, all properties
 * if none was added), the scope with its depth (DAV:from) and the conditions added with
 * addWhereClause, all of which must hold (DAV:where). The answer is a multistatus of the
 * resources found.
 */
public class SearchRequest extends XMLRequest {

    private final String m_scope;
    private final Depth m_depth;
    private final List m_select = new ArrayList();
    private final List m_where = new ArrayList();

    /**
     * @param path the encoded path the request is sent to
     * @param scope the encoded path of the collection searched
     * @param depth how deep below the scope is searched
     */
    public SearchRequest(String path, String scope, Depth depth) {
        super("SEARCH", path);
        m_scope = scope;
        m_depth = depth;
    }

    /** Selects a property by its qualified name ("prefix:local"). */
    public void addSelectProperty(String qualifiedName) {
        m_select.add(qualifiedName);
    }

    public void addWhereClause(Query query) {
        m_where.add(query);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("searchrequest", DAV.NAMESPACE).start("basicsearch", DAV.NAMESPACE);
        writer.start("select", DAV.NAMESPACE);
        if (m_select.isEmpty()) {
            writer.empty("allprop", DAV.NAMESPACE);
        } else {
            writer.start("prop", DAV.NAMESPACE);
            for (int i = 0; i < m_select.size(); i++) {
                String name = (String) m_select.get(i);
                writer.empty(Element.localName(name), getNamespaceURI(name));
            }
            writer.end();
        }
        writer.end();
        writer.start("from", DAV.NAMESPACE).start("scope", DAV.NAMESPACE).href(m_scope);
        if (m_depth != null) {
            writer.element("depth", DAV.NAMESPACE, m_depth.getValue());
        }
        writer.end().end();
        if (!m_where.isEmpty()) {
            writer.start("where", DAV.NAMESPACE);
            if (m_where.size() > 1) {
                writer.start("and", DAV.NAMESPACE);
            }
            for (int i = 0; i < m_where.size(); i++) {
                writer.element(((Query) m_where.get(i)).getElement());
            }
            if (m_where.size() > 1) {
                writer.end();
            }
            writer.end();
        }
        writer.end().end();
    }
}
