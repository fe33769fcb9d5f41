/*
 * The repository server stand-in (stubs/server): a small working replacement for the
 * version-control server that the client library and the plug-in talk to (WebDAV, DeltaV and the
 * repository's own methods over HTTP). It is not the real server. It listens on localhost, keeps a
 * real repository (in memory, saved to a data folder when one is given) and computes every answer
 * from what clients sent before. Users and passwords come from users.properties (resource of this
 * module, or the data folder).
 *
 * Start: java -cp stubs/server/target/classes:003_lib/target/classes com.dranero.dtr.server.stub.StubServer
 * [port] [data-folder] (port 0 = a free port; settings dtr.stub.port, dtr.stub.data and dtr.stub.base
 * as system properties). The repository lives under the base path /dtr/ (client URL
 * http://localhost:PORT/dtr/). With the client library on the class path the namespace of the
 * repository's own vocabulary is taken from its XCM constant; otherwise from the first request using
 * it (or the setting dtr.stub.xcm-namespace).
 */
package com.dranero.dtr.server.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The stand-in server: start, stop, port; HTTP plumbing, Basic authentication, compression. */
public class StubServer {

    /** Setting dtr.stub.trace=true: every request is logged (failed ones always are). */
    private static final boolean TRACE = Boolean.getBoolean("dtr.stub.trace");
    /** Largest request body (bytes, as sent) the stand-in takes; larger ones get 413. Served as XCM:max-request-content-length. */
    static final int MAX_REQUEST_CONTENT_LENGTH = Integer.getInteger("dtr.stub.max-request-content-length", 16 * 1024 * 1024);

    /** Name of the session cookie handed out after a successful login. */
    static final String SESSION_COOKIE = "DTRSESSIONID";

    /** Class of the client library holding the namespace URI of the repository's own vocabulary. */
    private static final String LIBRARY_XCM_CONSTANTS = "com.dranero.dtr.client.lib.protocol.XCM";

    private static volatile String s_xcmNamespace = System.getProperty("dtr.stub.xcm-namespace", libraryNamespace());

    private final int m_requestedPort;
    private final File m_dataDir;
    private final String m_base;
    private final Properties m_users = new Properties();
    private final Map<String, String> m_sessions = new ConcurrentHashMap<>();
    private final Map<String, String> m_userSessions = new ConcurrentHashMap<>();
    private HttpServer m_server;
    private ExecutorService m_executor;
    private Repo m_repo;
    private Methods m_methods;

    /** A server on the port (0 = any free port) keeping its repository in dataDir (null = memory only). */
    public StubServer(int port, File dataDir) {
        this(port, dataDir, System.getProperty("dtr.stub.base", "/dtr"));
    }

    /** As above with the base path of the repository (e.g. "/dtr"). */
    public StubServer(int port, File dataDir, String basePath) {
        m_requestedPort = port;
        m_dataDir = dataDir;
        m_base = Repo.norm(basePath.startsWith("/") ? basePath : "/" + basePath);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("dtr.stub.port", "50000"));
        String data = args.length > 1 ? args[1] : System.getProperty("dtr.stub.data");
        StubServer server = new StubServer(port, data == null ? null : new File(data));
        server.start();
        System.out.println("repository stand-in listening on " + server.getBaseUrl()
            + (data == null ? " (in memory)" : " (data in " + data + ")"));
    }

    /** Loads the repository and users and starts listening on localhost. */
    public synchronized void start() throws IOException {
        m_repo = Repo.load(m_dataDir, m_base);
        if (s_xcmNamespace == null) {
            s_xcmNamespace = m_repo.xcmNamespace;
        }
        loadUsers();
        m_methods = new Methods(m_repo, this);
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_requestedPort), 50);
        m_server.createContext("/", this::handle);
        m_executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dtr-stub-server");
            t.setDaemon(true);
            return t;
        });
        m_server.setExecutor(m_executor);
        m_server.start();
    }

    /** Stops listening; the repository stays in the data folder (if any). */
    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_executor.shutdownNow();
            m_server = null;
        }
    }

    /** The port listened on (the real one when 0 was asked for). */
    public int getPort() {
        return m_server.getAddress().getPort();
    }

    /** The URL clients use as server URL, e.g. http://localhost:50000/dtr/. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + m_base + "/";
    }

    public String getBasePath() {
        return m_base + "/";
    }

    /**
     * The namespace URI the client library uses for the repository's own vocabulary, read from its
     * constant when the library is on the class path (tests, or the README command); else null.
     */
    private static String libraryNamespace() {
        try {
            return (String) Class.forName(LIBRARY_XCM_CONSTANTS).getField("NAMESPACE").get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The namespace URI of the repository's own vocabulary. */
    static String xcmNamespace() {
        String ns = s_xcmNamespace;
        return ns != null ? ns : "urn:xcm";
    }

    static String learnedNamespace() {
        return s_xcmNamespace;
    }

    /** Takes the namespace of the repository's own elements from a request (the first non-DAV one). */
    static void learnNamespace(org.w3c.dom.Element e) {
        if (s_xcmNamespace != null || e == null) {
            return;
        }
        String ns = e.getNamespaceURI();
        if (ns != null && !ns.isEmpty() && !Xml.DAV.equals(ns)) {
            s_xcmNamespace = ns;
            return;
        }
        for (org.w3c.dom.Element c : Xml.children(e)) {
            learnNamespace(c);
        }
    }

    private void loadUsers() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/users.properties")) {
            if (in != null) {
                m_users.load(in);
            }
        }
        if (m_dataDir != null) {
            File f = new File(m_dataDir, "users.properties");
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    m_users.load(in);
                }
            }
        }
    }

    Repo repo() {
        return m_repo;
    }

    /** Changes a password; with a data folder it is written to the users file there. */
    void setPassword(String user, String password) {
        m_users.setProperty(user, password);
        if (m_dataDir != null) {
            File f = new File(m_dataDir, "users.properties");
            Properties own = new Properties();
            try {
                if (f.isFile()) {
                    try (InputStream in = new FileInputStream(f)) {
                        own.load(in);
                    }
                }
                own.setProperty(user, password);
                m_dataDir.mkdirs();
                try (OutputStream out = new java.io.FileOutputStream(f)) {
                    own.store(out, "users of the repository stand-in (user=password)");
                }
            } catch (IOException e) {
                throw new DavError(500, "cannot write " + f + ": " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------ request / reply

    /** A request as the method handlers see it (also used for the parts of a MACRO). */
    static final class Req {
        String method;
        /** Decoded absolute path, without query. */
        String path;
        String rawPath;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        /** Length of the body as sent (before Content-Encoding is undone). */
        int rawLength;
        String user;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** An answer. */
    static final class Reply {
        int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        String contentType;

        Reply(int status) {
            this.status = status;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        static Reply xml(int status, String xml) {
            Reply r = new Reply(status);
            r.body = xml.getBytes(StandardCharsets.UTF_8);
            r.contentType = "text/xml; charset=\"utf-8\"";
            return r;
        }
    }

    static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            req.rawPath = ex.getRequestURI().getRawPath();
            req.path = Repo.norm(decode(req.rawPath));
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                req.headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(", ", h.getValue()));
            }
            req.body = readBody(req, ex.getRequestBody(), req.header("Content-Encoding"));
            Reply reply;
            String session = null;
            req.user = authenticate(req);
            if (req.rawLength > MAX_REQUEST_CONTENT_LENGTH) {
                reply = new Reply(413);
            } else if (req.user == null) {
                reply = new Reply(401).header("WWW-Authenticate", "Basic realm=\"repository stand-in\"");
            } else {
                String sent = cookie(req, SESSION_COOKIE);
                if (sent == null || !req.user.equals(m_sessions.get(sent))) {
                    // one session per user: its id is handed out again to clients that do not keep cookies
                    session = m_userSessions.computeIfAbsent(req.user, u -> UUID.randomUUID().toString());
                    m_sessions.put(session, req.user);
                }
                reply = dispatch(req);
            }
            if (reply.status >= 400 && reply.status != 401 || TRACE) {
                System.err.println("[stand-in] " + req.method + " " + req.rawPath
                    + (TRACE && req.body.length > 0 ? " " + new String(req.body, 0, Math.min(req.body.length, 3000),
                        StandardCharsets.UTF_8).replaceAll("\\s+", " ") : "")
                    + " -> " + reply.status
                    + ((reply.status >= 400 || TRACE) && reply.body != null && reply.contentType != null
                        && !reply.contentType.startsWith("application/octet-stream")
                        ? " " + new String(reply.body, 0, Math.min(reply.body.length, 2000), StandardCharsets.UTF_8)
                            .replaceAll("\\s+", " ") : ""));
            }
            send(ex, req, reply, session);
        } catch (Throwable t) {
            t.printStackTrace();
            byte[] b = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    /** Runs one request against the repository (one at a time); also used for MACRO parts. */
    Reply dispatch(Req req) {
        synchronized (m_repo) {
            try {
                Reply r = m_methods.run(req);
                boolean reading = "GET".equals(req.method) || "PROPFIND".equals(req.method) || "OPTIONS".equals(req.method)
                    || "REPORT".equals(req.method) || "SEARCH".equals(req.method) || "HEAD".equals(req.method);
                if (!reading && r.status < 300 || !java.util.Objects.equals(m_repo.xcmNamespace, learnedNamespace())) {
                    m_repo.save(m_dataDir);
                }
                return r;
            } catch (DavError e) {
                return Methods.error(e);
            } catch (IllegalArgumentException e) {
                return Methods.error(new DavError(400, e.getMessage()));
            } catch (IOException e) {
                return Methods.error(new DavError(500, e.getMessage()));
            }
        }
    }

    private String authenticate(Req req) {
        String auth = req.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int i = plain.indexOf(':');
            if (i > 0) {
                String user = plain.substring(0, i);
                String pw = m_users.getProperty(user);
                if (pw != null && pw.equals(plain.substring(i + 1))) {
                    return user;
                }
            }
            return null;
        }
        String s = cookie(req, SESSION_COOKIE);
        return s == null ? null : m_sessions.get(s);
    }

    private static String cookie(Req req, String name) {
        String c = req.header("Cookie");
        if (c == null) {
            return null;
        }
        for (String part : c.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readBody(Req req, InputStream in, String encoding) throws IOException {
        byte[] raw = in.readAllBytes();
        req.rawLength = raw.length;
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip") && raw.length > 0) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return gz.readAllBytes();
            }
        }
        return raw;
    }

    private void send(HttpExchange ex, Req req, Reply reply, String session) throws IOException {
        ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        ex.getResponseHeaders().set("Server", "repository-stand-in");
        if (session != null) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] body = reply.body;
        if (body != null && reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        String accept = req.header("Accept-Encoding");
        if (body != null && body.length > 0 && accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (OutputStream gz = new GZIPOutputStream(bo)) {
                gz.write(body);
            }
            body = bo.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        boolean noBody = body == null || "HEAD".equals(req.method) || reply.status == 204 || reply.status == 304;
        ex.sendResponseHeaders(reply.status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ URL paths

    static String decode(String s) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                bo.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bo.write(b, 0, b.length);
            }
        }
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "/-_.~!$&'()*+,;=:@".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /** Path of an href: an absolute URL or an (encoded) absolute path. */
    static String hrefPath(String href) {
        String h = href.trim();
        int i = h.indexOf("://");
        if (i > 0) {
            int j = h.indexOf('/', i + 3);
            h = j < 0 ? "/" : h.substring(j);
        }
        int q = h.indexOf('?');
        if (q >= 0) {
            h = h.substring(0, q);
        }
        return Repo.norm(decode(h));
    }
}
