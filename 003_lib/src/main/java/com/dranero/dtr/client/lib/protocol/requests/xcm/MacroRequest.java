package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IConnection;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.ContentEntity;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.XMLParser;
import com.dranero.dtr.client.lib.protocol.multipart.IMultiPartStatusListener;
import com.dranero.dtr.client.lib.protocol.multipart.MultiPartEntity;
import com.dranero.dtr.client.lib.protocol.multipart.MultiPartReader;
import com.dranero.dtr.client.lib.protocol.multipart.ResponsePartToResponseAdapter;
import com.dranero.dtr.client.lib.protocol.requests.IMacroResponseListener;
import com.dranero.dtr.client.lib.protocol.requests.IMacroStatus;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * MACRO: many requests, grouped into transactions, sent to the base path in one multipart/mixed
 * body. Headers: Macro-Execution (all | stop-on-failure), Macro-Preview: true (run and roll back),
 * Macro-Execution-Times: true (report execution times). Parts, in order:
 * <ul>
 * <li>per transaction a part with Content-ID = the transaction ID, Content-Type text/xml and body
 * &lt;XCM:transaction&gt;&lt;XCM:group-response/&gt;&lt;/XCM:transaction&gt; (or
 * &lt;XCM:individual-response/&gt;), followed by</li>
 * <li>one part per request of the transaction, Content-ID = the command ID, Content-Type
 * application/http, the embedded request (see MultiPartEntity).</li>
 * </ul>
 * The answer (200, multipart/mixed) has parts read while they arrive: one application/http part
 * per executed request (Content-ID = its command ID), after the requests of a transaction one
 * application/http part with Content-ID = the transaction ID whose status tells the outcome of
 * the transaction (2xx committed, 418 a request of it failed, other statuses: the transaction
 * itself failed), and at the end a text/xml part &lt;XCM:macro-status&gt; with optional
 * &lt;XCM:error&gt;, &lt;XCM:execution-time&gt; (ms) and &lt;XCM:execution-times&gt; holding
 * &lt;XCM:entry&gt;&lt;XCM:id&gt;..&lt;/XCM:id&gt;&lt;XCM:time&gt;ms&lt;/XCM:time&gt;&lt;/XCM:entry&gt; per
 * transaction or command.
 * <p>
 * Each request's part is handed to that request (its response, parsed as if the request had been
 * sent alone), then to the IMacroResponseListener: with individual responses every part by
 * receivedResponse and the end of the transaction by transactionSuccedded(); with a group
 * response the parts collected by transactionSuccedded(IResponse[]); a failure by
 * transactionFailed(transaction part, last request part); finally macroFinished.
 */
public class MacroRequest extends RequestBase {

    /** Runs all transactions, whatever fails. */
    public static final ExecutionOption EXECUTE_ALL = new ExecutionOption("all");

    /** Stops at the first transaction that fails. */
    public static final ExecutionOption STOP_ON_FAILURE = new ExecutionOption("stop-on-failure");

    private final IMacroResponseListener m_listener;
    private final IMultiPartStatusListener m_partListener;
    /** The transactions in the order they were begun. */
    private final List m_transactions = new ArrayList();
    private IConnection m_connection;

    public MacroRequest(String basePath, ExecutionOption execution, boolean preview, boolean executionTimesIncluded,
        IMacroResponseListener listener) {
        this(basePath, execution, preview, executionTimesIncluded, listener, null);
    }

    /**
     * @param basePath the base path of the connection template
     * @param execution EXECUTE_ALL or STOP_ON_FAILURE
     * @param preview runs the requests and rolls everything back
     * @param executionTimesIncluded asks the server for execution times
     * @param listener receives the responses
     * @param partListener follows the sending of the parts, may be null
     */
    public MacroRequest(String basePath, ExecutionOption execution, boolean preview, boolean executionTimesIncluded,
        IMacroResponseListener listener, IMultiPartStatusListener partListener) {
        super("MACRO", basePath);
        m_listener = listener;
        m_partListener = partListener;
        setHeader("Macro-Execution", execution.toString());
        if (preview) {
            setHeader("Macro-Preview", "true");
        }
        if (executionTimesIncluded) {
            setHeader("Macro-Execution-Times", "true");
        }
    }

    /** Begins a transaction answered by one response part per request. */
    public void beginTransactionWithIndividualResponse(String transactionID) {
        m_transactions.add(new Transaction(transactionID, false));
    }

    /** Begins a transaction whose responses are handed over together when it ends. */
    public void beginTransactionWithGroupResponse(String transactionID) {
        m_transactions.add(new Transaction(transactionID, true));
    }

    /**
     * Adds a request to the transaction begun last.
     * @param commandID the ID the request's response part carries
     */
    public void addRequest(String commandID, IRequest request) {
        if (m_transactions.isEmpty()) {
            throw new IllegalStateException("no transaction begun for request " + commandID);
        }
        Transaction transaction = (Transaction) m_transactions.get(m_transactions.size() - 1);
        transaction.m_commandIDs.add(commandID);
        transaction.m_requests.add(request);
    }

    public IResponse perform(IConnection connection, boolean readEntity) throws IOException, HTTPException {
        m_connection = connection;
        return super.perform(connection, readEntity);
    }

    public IRequestEntity getRequestEntity() {
        MultiPartEntity entity = new MultiPartEntity(m_partListener);
        for (int t = 0; t < m_transactions.size(); t++) {
            Transaction transaction = (Transaction) m_transactions.get(t);
            XMLWriter writer = new XMLWriter();
            writer.start("transaction", XCM.NAMESPACE);
            writer.empty(transaction.m_groupResponse ? "group-response" : "individual-response", XCM.NAMESPACE);
            writer.end();
            entity.addPart(transaction.m_id, "text/xml; charset=UTF-8", null,
                writer.toString().getBytes(StandardCharsets.UTF_8));
            for (int r = 0; r < transaction.m_requests.size(); r++) {
                RequestBase request = (RequestBase) transaction.m_requests.get(r);
                entity.addRequestPart((String) transaction.m_commandIDs.get(r), request, absolutePath(request.getPath()), null);
            }
        }
        return entity;
    }

    /** The path an embedded request goes to: "" is the base path, relative paths are below it. */
    private String absolutePath(String path) {
        if (m_connection instanceof IConnectionTemplate) {
            return ((IConnectionTemplate) m_connection).getAbsolutePath(path);
        }
        if (path == null || path.length() == 0) {
            return getPath();
        }
        if (path.startsWith("/")) {
            return path;
        }
        return getPath().endsWith("/") ? getPath() + path : getPath() + '/' + path;
    }

    protected IResponseEntity readEntity(HTTPResponse response, InputStream body) throws IOException, HTTPException {
        String contentType = response.getHeaderValue("Content-Type");
        if (response.getStatus() < 200 || response.getStatus() >= 300 || contentType == null
            || !contentType.toLowerCase().startsWith("multipart/")) {
            return super.readEntity(response, body);
        }
        try {
            readParts(new MultiPartReader(body, contentType));
        } finally {
            response.consumeBody();
        }
        return new ContentEntity(contentType, -1);
    }

    /** Hands the response parts to the requests and the listener while they arrive. */
    private void readParts(MultiPartReader reader) throws IOException, HTTPException {
        Map requests = new HashMap();
        Map transactions = new HashMap();
        for (int t = 0; t < m_transactions.size(); t++) {
            Transaction transaction = (Transaction) m_transactions.get(t);
            transactions.put(transaction.m_id, transaction);
            for (int r = 0; r < transaction.m_requests.size(); r++) {
                requests.put(transaction.m_commandIDs.get(r), transaction.m_requests.get(r));
            }
        }
        Status status = new Status();
        List collected = new ArrayList();
        ResponsePartToResponseAdapter lastResponse = null;
        for (MultiPartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
            String id = part.getContentID();
            String type = part.getHeader("Content-Type");
            if (type != null && type.toLowerCase().indexOf("xml") >= 0) {
                Element root = XMLParser.parse(new ByteArrayInputStream(part.getContent()));
                if (root != null && root.is("macro-status", XCM.NAMESPACE)) {
                    status = new Status(root);
                }
            } else if (requests.containsKey(id)) {
                RequestBase request = (RequestBase) requests.get(id);
                lastResponse = ResponsePartToResponseAdapter.create(part, request);
                request.handleResponse(lastResponse, true);
                Transaction transaction = transactionOf(id);
                if (transaction != null && transaction.m_groupResponse) {
                    collected.add(lastResponse);
                } else {
                    m_listener.receivedResponse(lastResponse);
                }
            } else if (transactions.containsKey(id)) {
                Transaction transaction = (Transaction) transactions.get(id);
                ResponsePartToResponseAdapter outcome = ResponsePartToResponseAdapter.create(part, this);
                if (outcome.getStatus() >= 200 && outcome.getStatus() < 300) {
                    if (transaction.m_groupResponse) {
                        m_listener.transactionSuccedded((IResponse[]) collected.toArray(new IResponse[collected.size()]));
                    } else {
                        m_listener.transactionSuccedded();
                    }
                } else {
                    m_listener.transactionFailed(outcome, lastResponse);
                }
                collected.clear();
                lastResponse = null;
            }
        }
        m_listener.macroFinished(status);
    }

    private Transaction transactionOf(String commandID) {
        for (int t = 0; t < m_transactions.size(); t++) {
            Transaction transaction = (Transaction) m_transactions.get(t);
            if (transaction.m_commandIDs.contains(commandID)) {
                return transaction;
            }
        }
        return null;
    }

    /** How the server goes on after a transaction failed. */
    public static final class ExecutionOption {

        private final String m_name;

        private ExecutionOption(String name) {
            m_name = name;
        }

        /** The value of the Macro-Execution header. */
        public String toString() {
            return m_name;
        }
    }

    /** A transaction: its ID, the kind of response and its requests with their command IDs. */
    private static class Transaction {

        final String m_id;
        final boolean m_groupResponse;
        final List m_commandIDs = new ArrayList();
        final List m_requests = new ArrayList();

        Transaction(String id, boolean groupResponse) {
            m_id = id;
            m_groupResponse = groupResponse;
        }
    }

    /** The XCM:macro-status part of the answer. */
    private static class Status implements IMacroStatus {

        private String m_error;
        private long m_executionTime = -1;
        private final Map m_executionTimes = new HashMap();

        Status() {
        }

        Status(Element macroStatus) {
            Element error = macroStatus.getChild("error", XCM.NAMESPACE);
            m_error = error == null ? null : error.getValue();
            Element time = macroStatus.getChild("execution-time", XCM.NAMESPACE);
            if (time != null && time.getValue() != null) {
                m_executionTime = Long.parseLong(time.getValue().trim());
            }
            Element times = macroStatus.getChild("execution-times", XCM.NAMESPACE);
            for (Element entry = times == null ? null : times.firstChild(); entry != null; entry = entry.next()) {
                Element id = entry.getChild("id", XCM.NAMESPACE);
                Element ms = entry.getChild("time", XCM.NAMESPACE);
                if (id != null && ms != null && ms.getValue() != null) {
                    m_executionTimes.put(id.getValue(), Long.valueOf(ms.getValue().trim()));
                }
            }
        }

        public String getMacroError() {
            return m_error;
        }

        public long getMacroExecutionTime() {
            return m_executionTime;
        }

        public boolean executionTimeAvailableFor(String id) {
            return m_executionTimes.containsKey(id);
        }

        public long getExecutionTime(String id) {
            Long time = (Long) m_executionTimes.get(id);
            return time == null ? -1 : time.longValue();
        }
    }
}
