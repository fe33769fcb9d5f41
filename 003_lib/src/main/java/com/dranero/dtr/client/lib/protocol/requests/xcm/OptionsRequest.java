package com.dranero.dtr.client.lib.protocol.requests.xcm;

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
 * OPTIONS asking for collection sets (RFC 3253 DAV:options) or for the repository's named
 * functionalities and their options. Bodies:
 * <pre>
 * &lt;D:options&gt; &lt;D:activity-collection-set/&gt; ... &lt;/D:options&gt;
 * &lt;D:options&gt; &lt;XCM:functionality-set&gt;
 *   &lt;XCM:functionality&gt;&lt;XCM:name&gt;macros&lt;/XCM:name&gt;&lt;/XCM:functionality&gt;*
 * &lt;/XCM:functionality-set&gt; &lt;/D:options&gt;
 * </pre>
 * The answer is a &lt;D:options-response&gt; with the asked collection sets (DAV:href children) and
 * an XCM:functionality-set of the supported functionalities, each with its XCM:name and
 * XCM:option children.
 */
public class OptionsRequest extends XMLRequest {

    /** Collection sets: flag bit, local name, namespace. */
    private static final Object[][] COLLECTION_SETS = {
        {Integer.valueOf(1), "workspace-collection-set", DAV.NAMESPACE},
        {Integer.valueOf(2), "version-history-collection-set", DAV.NAMESPACE},
        {Integer.valueOf(4), "activity-collection-set", DAV.NAMESPACE},
        {Integer.valueOf(16), "principal-collection-set", DAV.NAMESPACE},
        {Integer.valueOf(32), "propagation-list-collection-set", XCM.NAMESPACE}};

    private final int m_collectionSets;
    private final List m_functionalities;
    private final boolean m_allFunctionalities;

    /**
     * Asks for collection sets.
     * @param collectionSets the sum of the flags: 1 workspaces, 2 version histories,
     *        4 activities, 16 principals, 32 propagation lists
     */
    public OptionsRequest(String path, int collectionSets) {
        super("OPTIONS", path);
        m_collectionSets = collectionSets;
        m_functionalities = null;
        m_allFunctionalities = false;
    }

    /**
     * Asks for functionalities.
     * @param functionalities the names (String) of the functionalities asked for
     * @param allFunctionalities true asks for every functionality the server has
     */
    public OptionsRequest(String path, List functionalities, boolean allFunctionalities) {
        super("OPTIONS", path);
        m_collectionSets = 0;
        m_functionalities = functionalities;
        m_allFunctionalities = allFunctionalities;
    }

    /**
     * The collection set of the answer for one flag; its children are DAV:href elements. Null if
     * the answer has none.
     */
    public Element getCollectionSet(int collectionSet) {
        Element answer = getAnswer();
        for (int i = 0; answer != null && i < COLLECTION_SETS.length; i++) {
            if (((Integer) COLLECTION_SETS[i][0]).intValue() == collectionSet) {
                return answer.getChild((String) COLLECTION_SETS[i][1], (String) COLLECTION_SETS[i][2]);
            }
        }
        return null;
    }

    /** The names (String) of the functionalities the server answered with; empty if none. */
    public List getFunctionalitySet() {
        List names = new ArrayList();
        Element set = getFunctionalitySetElement();
        for (Element f = set == null ? null : set.firstChild(); f != null; f = f.next()) {
            if (f.is("functionality", XCM.NAMESPACE) && f.getChild("name", XCM.NAMESPACE) != null) {
                names.add(f.getChild("name", XCM.NAMESPACE).getValue());
            }
        }
        return names;
    }

    /**
     * The options (String) of a functionality of the answer; null if the server did not answer
     * with that functionality.
     */
    public List getFunctionality(String name) {
        Element set = getFunctionalitySetElement();
        for (Element f = set == null ? null : set.firstChild(); f != null; f = f.next()) {
            Element fName = f.getChild("name", XCM.NAMESPACE);
            if (f.is("functionality", XCM.NAMESPACE) && fName != null && name.equals(fName.getValue())) {
                List options = new ArrayList();
                for (Element o = f.firstChild(); o != null; o = o.next()) {
                    if (o.is("option", XCM.NAMESPACE) && o.getValue() != null) {
                        options.add(o.getValue());
                    }
                }
                return options;
            }
        }
        return null;
    }

    private Element getFunctionalitySetElement() {
        Element answer = getAnswer();
        return answer == null ? null : answer.getChild("functionality-set", XCM.NAMESPACE);
    }

    /** The root of the answer's XML body, null if there is none. */
    private Element getAnswer() {
        IResponseEntity entity = getResponseEntity();
        return entity instanceof XMLEntity ? ((XMLEntity) entity).getRootElement() : null;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("options", DAV.NAMESPACE);
        for (int i = 0; i < COLLECTION_SETS.length; i++) {
            if ((m_collectionSets & ((Integer) COLLECTION_SETS[i][0]).intValue()) != 0) {
                writer.empty((String) COLLECTION_SETS[i][1], (String) COLLECTION_SETS[i][2]);
            }
        }
        if (m_functionalities != null) {
            writer.start("functionality-set", XCM.NAMESPACE);
            for (int i = 0; !m_allFunctionalities && i < m_functionalities.size(); i++) {
                writer.start("functionality", XCM.NAMESPACE);
                writer.element("name", XCM.NAMESPACE, (String) m_functionalities.get(i));
                writer.end();
            }
            writer.end();
        }
        writer.end();
    }
}
