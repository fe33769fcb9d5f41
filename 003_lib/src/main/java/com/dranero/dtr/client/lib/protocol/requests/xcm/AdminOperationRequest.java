package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * ADMINOPERATION on the base path: closes or reopens (optionally forced) a workspace, with
 * optional comments. Body:
 * <pre>
 * &lt;XCM:admin-operation&gt;
 *   &lt;XCM:close-workspace&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:close-workspace&gt;
 *   or &lt;XCM:reopen-workspace&gt;&lt;D:href&gt;..&lt;/D:href&gt;[&lt;XCM:forced/&gt;]&lt;/XCM:reopen-workspace&gt;
 *   [&lt;XCM:comments&gt;..&lt;/XCM:comments&gt;]
 * &lt;/XCM:admin-operation&gt;
 * </pre>
 * Answer 200; 404 for an unknown workspace, else an error with a DAV:error body.
 */
public class AdminOperationRequest extends XMLRequest {

    private String m_operation;
    private String m_workspace;
    private boolean m_forced;
    private String m_comments;

    public AdminOperationRequest() {
        super("ADMINOPERATION", "");
    }

    public void closeWorkspace(String workspaceHref) {
        m_operation = "close-workspace";
        m_workspace = workspaceHref;
        m_forced = false;
    }

    public void reOpenWorkspace(String workspaceHref, boolean forced) {
        m_operation = "reopen-workspace";
        m_workspace = workspaceHref;
        m_forced = forced;
    }

    public void setComments(String comments) {
        m_comments = comments;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("admin-operation", XCM.NAMESPACE);
        if (m_operation != null) {
            writer.start(m_operation, XCM.NAMESPACE).href(m_workspace);
            if (m_forced) {
                writer.empty("forced", XCM.NAMESPACE);
            }
            writer.end();
        }
        writer.element("comments", XCM.NAMESPACE, m_comments);
        writer.end();
    }
}
