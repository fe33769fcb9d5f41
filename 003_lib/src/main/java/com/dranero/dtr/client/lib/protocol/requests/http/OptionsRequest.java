package com.dranero.dtr.client.lib.protocol.requests.http;

import java.util.List;

import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * OPTIONS (RFC 4918 / RFC 3253). With the path only it is sent without body, e.g. to check that
 * the server answers (200) on the base path (""). With a list of functionality names or with
 * collection-set flags it asks for them as the repository's OPTIONS does (see
 * requests.xcm.OptionsRequest), and the answer is read back with getFunctionalitySet(),
 * getFunctionality(name) and getCollectionSet(flag).
 */
public class OptionsRequest extends com.dranero.dtr.client.lib.protocol.requests.xcm.OptionsRequest {

    private final boolean m_withBody;

    public OptionsRequest(String path) {
        super(path, 0);
        m_withBody = false;
    }

    /**
     * @param functionalities the names (String) of the functionalities asked for
     * @param allFunctionalities true asks for every functionality the server has
     */
    public OptionsRequest(String path, List functionalities, boolean allFunctionalities) {
        super(path, functionalities, allFunctionalities);
        m_withBody = true;
    }

    /**
     * @param collectionSets the sum of the flags: 1 workspaces, 2 version histories,
     *        4 activities, 16 principals, 32 propagation lists
     */
    public OptionsRequest(String path, int collectionSets) {
        super(path, collectionSets);
        m_withBody = true;
    }

    protected void writeBody(XMLWriter writer) {
        if (m_withBody) {
            super.writeBody(writer);
        }
    }
}
