/*
 * Carries HTTP requests over one reusable socket: send loops over exchange, which writes the
 * request head and body and parses the status line and headers into an HTTPResponse, and send then
 * repeats, re-authenticates or follows a redirect as the outcome requires. Before each exchange,
 * ensureOpen decides whether the current socket can be reused; otherwise it opens a direct, SOCKS,
 * HTTP-proxy or CONNECT-tunnelled socket and wraps it for a secure protocol. m_pendingBody ties a
 * response body still being read to the socket it came from, so close and ensureOpen leave that
 * socket to the body instead of closing it under it. Ten settings are copied from the template and
 * can be changed per connection, while host, proxy, protocol and session data are read through to
 * the template on every call.
 */
package com.dranero.dtr.client.lib.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.session.Cookie;
import com.dranero.dtr.client.lib.protocol.ssl.ISecureSocketProvider;
import com.dranero.dtr.client.lib.protocol.templates.ConnectionTemplate;

/**
 * An HTTP/1.1 connection (one socket, kept alive between requests) to the server of a connection
 * template. The connection reads its settings from the template (again on every
 * {@link #applyTemplate()}, which the pool calls when it hands the connection out); the setters
 * change them for this connection only. The session context is the template's.
 * <p>
 * Per request: the path is made absolute against the template's base path; the session's
 * authenticator, cookies and trace headers are added; a request body is gzip-compressed
 * (Content-Encoding) only when request compression is on, and Accept-Encoding is sent only when
 * response compression is on; a compressed response body is decoded. A 401 is answered once
 * more if the authenticator has new credentials, redirects on the same server are followed (a 303
 * with a GET without body), and a request failing with an I/O error is repeated (see
 * setRequestRepetitions).
 * <p>
 * A response body that is left unread (e.g. a GET whose stream the caller reads later) keeps its
 * socket; the next request on this connection then opens a new socket.
 */
public class Connection implements IConnection, IConnectionTemplate {

    /**
     * Caps the redirects one send follows: after five, the next redirect response is returned to
     * the caller as it is.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Source of the settings copied in applyTemplate and of every value this class does not
     * override, such as host, port, proxy and session context.
     */
    private final IConnectionTemplate m_template;

    /**
     * Per-connection copies of template settings; the timeouts are in milliseconds, as the socket
     * calls and the idle check in ensureOpen use them, and the setters change only these copies
     * until the next applyTemplate.
     */
    private int m_socketReadTimeout;
    private int m_socketConnectTimeout;
    private int m_socketExpirationTimeout;
    private int m_requestRepetitions;
    private boolean m_repeatOnTimeout;
    private boolean m_followRedirects;
    private boolean m_followPermanentRedirects;
    private boolean m_requestCompression;
    private boolean m_responseCompression;
    private String m_compressionAlgorithm;

    /**
     * The socket and its buffered streams are set together in ensureOpen and cleared together in
     * close.
     */
    private Socket m_socket;
    private InputStream m_in;
    private OutputStream m_out;
    /**
     * Time of the last request written or socket opened, compared against
     * m_socketExpirationTimeout in ensureOpen.
     */
    private long m_lastUsed;
    /**
     * Body stream of the last response that had one; it reads from m_in, so while it is unfinished
     * the socket cannot carry another request.
     */
    private HTTPInputStream m_pendingBody;
    /** Set by exchange once a status line was read, so a failure is not repeated blindly. */
    private boolean m_exchangeAnswered;

    /**
     * A connection with its own template for the server URL.
     */
    public Connection(String serverUrl, ISessionContext context) throws MalformedURLException {
        this(new ConnectionTemplate(serverUrl, context));
    }

    public Connection(IConnectionTemplate template) {
        m_template = template;
        // Settings are copied at once so the getters give the template's values before any
        // explicit applyTemplate call.
        applyTemplate();
    }

    /** Takes over the template's current settings, dropping changes made on this connection. */
    public synchronized void applyTemplate() {
        // Only these ten values are copied; the other IConnectionTemplate getters read the
        // template on each call, so changes to those on the template apply without this method.
        m_socketReadTimeout = m_template.getSocketReadTimeout();
        m_socketConnectTimeout = m_template.getSocketConnectTimeout();
        m_socketExpirationTimeout = m_template.getSocketExpirationTimeout();
        m_requestRepetitions = m_template.getRequestRepetitions();
        m_repeatOnTimeout = m_template.getRepeatOnTimeout();
        m_followRedirects = m_template.getFollowRedirects();
        m_followPermanentRedirects = m_template.getFollowPermanentRedirects();
        m_requestCompression = m_template.isRequestCompressionEnabled();
        m_responseCompression = m_template.isResponseCompressionEnabled();
        m_compressionAlgorithm = m_template.getCompressionAlgorithm();
    }

    /** The template this connection was made from. */
    public IConnectionTemplate getTemplate() {
        return m_template;
    }

    /** Opens the socket unless it is open already. */
    public synchronized void open() throws IOException {
        ensureOpen();
    }

    /** Closes the socket; the next request opens a new one. */
    public synchronized void close() {
        if (m_socket != null) {
            // An unfinished body that is not abandoned keeps the socket and is told to close it
            // when it ends; in every other case the socket is closed now.
            if (m_pendingBody != null && !m_pendingBody.isFinished() && !m_pendingBody.isAbandoned()) {
                // the unread body keeps its socket
                m_pendingBody.closeSocketAtEnd();
            } else {
                try {
                    m_socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        // The fields are cleared even when the body kept the socket, so the next request opens a
        // socket of its own rather than sharing the body's stream.
        m_socket = null;
        m_in = null;
        m_out = null;
        m_pendingBody = null;
    }

    public IResponse send(IRequest request) throws IOException, HTTPException {
        // Only RequestBase requests get the repeat, authentication and redirect loop; any other
        // request drives this connection itself through perform.
        if (request instanceof RequestBase) {
            return send((RequestBase) request, true);
        }
        return request.perform(this);
    }

    /**
     * Sends a request and reads the response.
     * @param readEntity false leaves the response body unread in IResponse.getStream()
     */
    public synchronized IResponse send(RequestBase request, boolean readEntity) throws IOException, HTTPException {
        String path = getAbsolutePath(request.getPath());
        IRequestEntity entity = request.getRequestEntity();
        String method = request.getMethod();
        // A body that cannot be written twice turns off every repeat below (I/O retry, 401 answer
        // and redirect), since it has already been sent once.
        boolean repeatable = entity == null || entity.isRepeatable();
        int failures = 0;
        int redirects = 0;
        boolean authenticated = false;
        // Each pass is one exchange; a pass continues after a retryable failure, an accepted 401
        // or a followed redirect, and ends by returning the response or throwing.
        while (true) {
            HTTPResponse response;
            // Taken before exchange, which may replace the socket; a failure on a socket kept from
            // an earlier request is treated as a possibly stale connection.
            boolean reused = m_socket != null;
            try {
                response = exchange(request, method, path, entity);
            } catch (IOException e) {
                // The socket is dropped after any I/O failure so that a repeat starts on a new
                // one.
                close();
                boolean timeout = e instanceof SocketTimeoutException;
                // A repeat needs a replayable body and no status line read yet; then the first
                // failure on a reused socket is repeated regardless of m_requestRepetitions, and
                // otherwise failures must stay below it, with timeouts counting only if
                // m_repeatOnTimeout. Example: repetitions 2, repeat on timeout, fresh socket,
                // three timeouts: failures goes 0, 1, 2 and the third is thrown, so three attempts
                // in all.
                if (repeatable && !m_exchangeAnswered && (reused && failures == 0
                    || failures < m_requestRepetitions && (!timeout || m_repeatOnTimeout))) {
                    // a kept-alive socket may have been closed by the server meanwhile
                    failures++;
                    continue;
                }
                throw e;
            }
            int status = response.getStatus();
            IAuthenticator authenticator = getSessionContext() == null ? null : getSessionContext().getAuthenticator();
            // A 401 is answered at most once per send, and only if the authenticator accepts the
            // WWW-Authenticate values; the old body is consumed first, because ensureOpen leaves
            // the socket to an unfinished body.
            if (status == 401 && authenticator != null && repeatable && !authenticated
                && authenticator.challenge(response.getHeaderValues("WWW-Authenticate"))) {
                authenticated = true;
                response.consumeBody();
                continue;
            }
            String location = response.getHeaderValue("Location");
            // 302, 303 and 307 follow m_followRedirects, 301 and 308 follow
            // m_followPermanentRedirects; any other status, a missing Location, a non-replayable
            // body or the cap returns the response as it is.
            if (repeatable && location != null && redirects < MAX_REDIRECTS
                && ((status == 302 || status == 303 || status == 307) && m_followRedirects
                    || (status == 301 || status == 308) && m_followPermanentRedirects)) {
                // A Location on another host, port or protocol gives null, and the redirect
                // response itself is returned.
                String target = sameServerPath(location);
                if (target != null) {
                    redirects++;
                    response.consumeBody();
                    // The new path is used without getAbsolutePath, since sameServerPath gives a
                    // path that is absolute on this server.
                    path = target;
                    // HEAD stays HEAD on a 303, and the other redirect codes keep both method and
                    // body.
                    if (status == 303 && !"HEAD".equals(method)) {
                        // See Other: the answer is fetched with a GET, without the body (RFC 9110, 15.4.4)
                        method = "GET";
                        entity = null;
                    }
                    continue;
                }
            }
            // Only the final response is logged and handed to the request; the 401 and redirect
            // answers skipped on the way are not.
            log(method, path, response);
            request.handleResponse(response, readEntity);
            return response;
        }
    }

    private HTTPResponse exchange(RequestBase request, String method, String path, IRequestEntity entity) throws IOException, HTTPException {
        // Cleared first so that a failure before any status line arrives counts as unanswered in
        // the retry test of send.
        m_exchangeAnswered = false;
        ensureOpen();
        boolean http10 = m_template.usingHTTP10();
        // Only through a plain HTTP proxy does the request line carry the full URL; through SOCKS,
        // a CONNECT tunnel or a secure protocol it carries the path alone.
        boolean viaProxy = m_template.isUsingProxy() && !m_template.isUsingSOCKS()
            && !m_template.isTunnelingProxy() && !m_template.isSecureProtocol();
        String target = viaProxy ? getUrl(path).toString() : path;

        StringBuffer head = new StringBuffer();
        head.append(method).append(' ').append(target).append(' ').append(http10 ? "HTTP/1.0" : "HTTP/1.1").append("\r\n");
        // Header order is Host, User-Agent, keep-alive for HTTP/1.0, Accept-Encoding, then the
        // session's Authorization, Cookie and extra headers, then the request's own; header skips
        // null values, so any unset one is left out.
        header(head, "Host", hostHeader());
        header(head, "User-Agent", m_template.getUserAgent());
        if (http10) {
            header(head, "Connection", "keep-alive");
        }
        if (m_responseCompression) {
            header(head, "Accept-Encoding", m_compressionAlgorithm);
        }
        ISessionContext context = getSessionContext();
        if (context != null) {
            IAuthenticator authenticator = context.getAuthenticator();
            // Authorization is computed for the exact string on the request line, which is the
            // full URL when going through a plain proxy.
            String authorization = authenticator == null ? null : authenticator.getAuthorization(method, target);
            if (authorization != null) {
                header(head, "Authorization", authorization);
            }
            // Cookies are chosen by the server path, not by the proxied URL.
            String cookies = context.cookies().getCookieHeader(path);
            if (cookies != null) {
                header(head, "Cookie", cookies);
            }
            String[][] sessionHeaders = context.getSessionHeaders();
            for (int i = 0; i < sessionHeaders.length; i++) {
                header(head, sessionHeaders[i][0], sessionHeaders[i][1]);
            }
        }
        String[][] headers = request.getHeaders();
        for (int i = 0; i < headers.length; i++) {
            header(head, headers[i][0], headers[i][1]);
        }

        byte[] buffered = null;
        // HTTP/1.0 buffers the whole body, compressed if enabled, to send a Content-Length;
        // HTTP/1.1 sends a known length as is only without compression, since compression changes
        // the size; every other body is chunked. Example: HTTP/1.1, compression on, entity of
        // 10000 bytes: chunked, with Content-Encoding.
        boolean compress = entity != null && m_requestCompression;
        boolean chunked = false;
        if (entity != null) {
            if (entity.getContentType() != null) {
                header(head, "Content-Type", entity.getContentType());
            }
            if (compress) {
                header(head, "Content-Encoding", m_compressionAlgorithm);
            }
            if (http10) {
                buffered = bodyBytes(entity, compress);
                header(head, "Content-Length", Integer.toString(buffered.length));
            } else if (!compress && entity.getContentLength() >= 0) {
                header(head, "Content-Length", Long.toString(entity.getContentLength()));
            } else {
                chunked = true;
                header(head, "Transfer-Encoding", "chunked");
            }
        }
        head.append("\r\n");
        // The head is encoded as ISO-8859-1, one byte per character, and the body follows the
        // empty line directly.
        m_out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (entity != null) {
            if (buffered != null) {
                m_out.write(buffered);
            } else {
                // Closing coded ends the compressed data and, when chunked, writes the last chunk,
                // but neither wrapper closes the socket stream, which the response still needs.
                OutputStream body = chunked ? new ChunkedOutputStream(m_out) : new NonClosingOutputStream(m_out);
                OutputStream coded = compress ? compressor(body) : body;
                entity.writeTo(coded);
                coded.close();
            }
        }
        m_out.flush();
        // Marks the socket as used now for the idle check in ensureOpen.
        m_lastUsed = System.currentTimeMillis();

        // status line, skipping interim 1xx responses
        String statusLine;
        List responseHeaders;
        int status;
        do {
            statusLine = readLine(m_in);
            // Empty lines before a status line are skipped.
            while (statusLine.length() == 0) {
                statusLine = readLine(m_in);
            }
            // From here on the server has answered, so send will not repeat a failure of this
            // exchange even with a replayable body.
            m_exchangeAnswered = true;
            responseHeaders = readHeaders(m_in);
            // The status code is the second space-separated field; a line without a space gives 0,
            // which ends the loop, and 1xx answers are read with their headers and skipped.
            String[] parts = statusLine.split(" ", 3);
            try {
                status = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException e) {
                throw new HTTPException("Invalid status line: " + statusLine);
            }
        } while (status >= 100 && status < 200);

        // Keep-alive defaults to on unless the status line is HTTP/1.0; a Connection header
        // containing close wins over one containing keep-alive.
        boolean keepAlive = !statusLine.startsWith("HTTP/1.0");
        String connectionHeader = headerValue(responseHeaders, "Connection");
        if (connectionHeader != null) {
            if (connectionHeader.toLowerCase().indexOf("close") >= 0) {
                keepAlive = false;
            } else if (connectionHeader.toLowerCase().indexOf("keep-alive") >= 0) {
                keepAlive = true;
            }
        }
        long length;
        String transferEncoding = headerValue(responseHeaders, "Transfer-Encoding");
        String contentLength = headerValue(responseHeaders, "Content-Length");
        // HEAD, 204 and 304 have no body; otherwise chunked coding comes before Content-Length,
        // and with neither the body lasts until the server closes the socket.
        if ("HEAD".equals(method) || status == 204 || status == 304) {
            length = 0;
        } else if (transferEncoding != null && transferEncoding.toLowerCase().indexOf("chunked") >= 0) {
            length = HTTPInputStream.CHUNKED;
        } else if (contentLength != null) {
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException e) {
                throw new HTTPException("Invalid Content-Length: " + contentLength);
            }
        } else {
            length = HTTPInputStream.UNTIL_CLOSE;
        }

        // Each Set-Cookie header is parsed with the request path and stored in the session; a
        // header that parse rejects with null is skipped.
        for (int i = 0; i < responseHeaders.size(); i++) {
            String[] header = (String[]) responseHeaders.get(i);
            if (context != null && "Set-Cookie".equalsIgnoreCase(header[0])) {
                Cookie cookie = Cookie.parse(header[1], path);
                if (cookie != null) {
                    context.cookies().setCookie(cookie);
                }
            }
        }

        // Every response gets a body object on the shared socket input; m_pendingBody records it
        // only if it has content, so ensureOpen can tell whether the socket is still in use.
        HTTPInputStream body = new HTTPInputStream(m_in, m_socket, length, keepAlive);
        InputStream stream = null;
        if (length != 0) {
            m_pendingBody = body;
            stream = body;
            // Only gzip, x-gzip and deflate are decoded; any other coding is passed on raw, and
            // setDecoded marks a stream that differs from the raw body.
            String encoding = headerValue(responseHeaders, "Content-Encoding");
            if (encoding != null) {
                encoding = encoding.trim().toLowerCase();
                if ("gzip".equals(encoding) || "x-gzip".equals(encoding)) {
                    stream = new GZIPInputStream(body);
                } else if ("deflate".equals(encoding)) {
                    stream = new InflaterInputStream(body);
                }
            }
        } else {
            // Without a body the socket is free for the next request at once, or closed now if the
            // server will not keep it.
            m_pendingBody = null;
            body = null;
            if (!keepAlive) {
                close();
            }
        }
        HTTPResponse response = new HTTPResponse(request, statusLine, responseHeaders, body, stream);
        if (stream != body) {
            response.setDecoded();
        }
        return response;
    }

    private void ensureOpen() throws IOException {
        // An unfinished body keeps the old socket, told to close it at its end unless it is
        // abandoned, and a new socket is opened, because the shared input is positioned inside
        // that body.
        if (m_socket != null && m_pendingBody != null && !m_pendingBody.isFinished()) {
            // the unread body of the previous response keeps the old socket
            if (!m_pendingBody.isAbandoned()) {
                m_pendingBody.closeSocketAtEnd();
            }
            m_socket = null;
        }
        m_pendingBody = null;
        // A closed socket, or one idle longer than m_socketExpirationTimeout (0 or less turns this
        // off), is replaced. Example: timeout 30000 and last use 31 s ago gives a difference of
        // 31000, so the socket is closed and reopened.
        if (m_socket != null && (m_socket.isClosed()
            || m_socketExpirationTimeout > 0 && System.currentTimeMillis() - m_lastUsed > m_socketExpirationTimeout)) {
            close();
        }
        if (m_socket != null) {
            // The read timeout is set again on reuse, so a setSocketReadTimeout since the last
            // request takes effect.
            m_socket.setSoTimeout(m_socketReadTimeout);
            return;
        }
        String host = m_template.getHost();
        int port = m_template.getPort();
        Socket socket;
        // SOCKS lets the proxy reach the target itself; an HTTP proxy is connected to directly
        // and, for a secure or tunnelling setup, asked for a CONNECT tunnel; otherwise the server
        // is connected to directly.
        if (m_template.isUsingProxy() && m_template.isUsingSOCKS()) {
            socket = new Socket(new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress(m_template.getProxyHost(), m_template.getProxyPort())));
            configure(socket);
            socket.connect(new InetSocketAddress(host, port), m_socketConnectTimeout);
        } else if (m_template.isUsingProxy()) {
            socket = new Socket();
            configure(socket);
            socket.connect(new InetSocketAddress(m_template.getProxyHost(), m_template.getProxyPort()), m_socketConnectTimeout);
            if (m_template.isTunnelingProxy() || m_template.isSecureProtocol()) {
                tunnel(socket, host, port);
            }
        } else {
            socket = new Socket();
            configure(socket);
            socket.connect(new InetSocketAddress(host, port), m_socketConnectTimeout);
        }
        // TLS is layered over the plain or tunnelled socket, by the template's provider if it has
        // one, else by the session's certificates.
        if (m_template.isSecureProtocol()) {
            ISecureSocketProvider provider = m_template.getSecureSocketProvider();
            if (provider != null) {
                socket = provider.createSecureSocket(socket, host, port);
            } else {
                socket = getSessionContext().certificates().createSecureSocket(socket, host, port);
            }
        }
        socket.setSoTimeout(m_socketReadTimeout);
        m_socket = socket;
        // 16 KiB buffers; the input buffer is what every response body on this socket reads from.
        m_in = new BufferedInputStream(socket.getInputStream(), 16384);
        m_out = new BufferedOutputStream(socket.getOutputStream(), 16384);
        m_lastUsed = System.currentTimeMillis();
    }

    private void configure(Socket socket) throws IOException {
        // Nagle's delay is turned off; buffer sizes are set only when the template gives a
        // positive value.
        socket.setTcpNoDelay(true);
        if (m_template.getReceiveBufferSize() > 0) {
            socket.setReceiveBufferSize(m_template.getReceiveBufferSize());
        }
        if (m_template.getSendBufferSize() > 0) {
            socket.setSendBufferSize(m_template.getSendBufferSize());
        }
    }

    /** Opens a CONNECT tunnel through an HTTP proxy. */
    private void tunnel(Socket socket, String host, int port) throws IOException {
        // The connect timeout bounds the wait for the proxy's answer; ensureOpen sets the read
        // timeout afterwards.
        socket.setSoTimeout(m_socketConnectTimeout);
        OutputStream out = socket.getOutputStream();
        String connect = "CONNECT " + host + ':' + port + " HTTP/1.1\r\nHost: " + host + ':' + port + "\r\n\r\n";
        out.write(connect.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = socket.getInputStream();
        String statusLine = readLine(in);
        readHeaders(in);
        String[] parts = statusLine.split(" ", 3);
        // Any 2xx status opens the tunnel, and the proxy's headers are read and dropped; anything
        // else closes the socket and fails with the proxy's status line.
        if (parts.length < 2 || !parts[1].startsWith("2")) {
            socket.close();
            throw new IOException("proxy refused tunnel to " + host + ':' + port + ": " + statusLine);
        }
    }

    private String hostHeader() {
        int port = m_template.getPort();
        // The port is left out of Host when it is the protocol's default port.
        return port == m_template.getProtocol().getDefaultPort() ? m_template.getHost() : m_template.getHost() + ':' + port;
    }

    /** The path of a redirect target on this server, null for another server. */
    private String sameServerPath(String location) {
        // A Location beginning with a slash is taken as a path on this server as it stands.
        if (location.startsWith("/")) {
            return location;
        }
        try {
            URL url = new URL(location);
            if (url.getHost().equalsIgnoreCase(m_template.getHost()) && url.getPort() == m_template.getPort()
                && url.getProtocol().equals(m_template.getProtocol().toString())) {
                String path = url.getPath();
                int query = location.indexOf('?');
                if (query >= 0) {
                    int fragment = location.indexOf('#', query);
                    path += fragment < 0 ? location.substring(query) : location.substring(query, fragment);
                }
                return path;
            }
        } catch (MalformedURLException e) {
            // not a URL this connection can follow
        }
        return null;
    }

    private OutputStream compressor(OutputStream out) throws IOException {
        // Any name other than deflate, in any case, gives gzip.
        if ("deflate".equalsIgnoreCase(m_compressionAlgorithm)) {
            return new DeflaterOutputStream(out);
        }
        return new GZIPOutputStream(out);
    }

    private byte[] bodyBytes(IRequestEntity entity, boolean compress) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = compress ? compressor(bytes) : bytes;
        entity.writeTo(out);
        // Closing first writes the end of the compressed data, so the array holds the complete
        // body.
        out.close();
        return bytes.toByteArray();
    }

    private void log(String method, String path, IResponse response) {
        PrintStream log = RequestBase.getLogStream();
        if (log != null) {
            log.println(method + " " + path + " -> " + response.getStatusLine());
        }
    }

    private static void header(StringBuffer head, String name, String value) {
        if (value != null) {
            // CR and LF in a value become spaces, so each value stays on its own header line.
            head.append(name).append(": ").append(value.replace('\r', ' ').replace('\n', ' ')).append("\r\n");
        }
    }

    private static String headerValue(List headers, String name) {
        for (int i = 0; i < headers.size(); i++) {
            String[] header = (String[]) headers.get(i);
            // Names compare case-insensitively, and the first header of that name wins.
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /** Reads a line terminated by LF (an optional CR before it is dropped), ISO-8859-1. */
    static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        while (true) {
            int c = in.read();
            if (c < 0) {
                // End of stream before any byte means the server closed the connection; after some
                // bytes the partial line is returned.
                if (line.length() == 0) {
                    throw new IOException("connection closed by server");
                }
                break;
            }
            if (c == '\n') {
                break;
            }
            line.append((char) c);
        }
        int length = line.length();
        if (length > 0 && line.charAt(length - 1) == '\r') {
            line.setLength(length - 1);
        }
        return line.toString();
    }

    /** Reads header lines up to the empty line; folded lines are joined. */
    private static List readHeaders(InputStream in) throws IOException {
        List headers = new ArrayList();
        String line;
        while ((line = readLine(in)).length() > 0) {
            // A line starting with a space or tab continues the previous header and is joined with
            // one space; a line with no colon after a name is dropped.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !headers.isEmpty()) {
                String[] last = (String[]) headers.get(headers.size() - 1);
                last[1] = last[1] + ' ' + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
        }
        return headers;
    }

    /** Writes the chunked transfer coding; close() writes the last chunk but keeps the socket. */
    private static class ChunkedOutputStream extends OutputStream {
        private final OutputStream m_target;
        private final byte[] m_buffer = new byte[8192];
        private int m_count;

        ChunkedOutputStream(OutputStream target) {
            m_target = target;
        }

        public void write(int b) throws IOException {
            // The buffer is sent only when full and more data comes, so an empty chunk is never
            // written before the end.
            if (m_count == m_buffer.length) {
                flushChunk();
            }
            m_buffer[m_count++] = (byte) b;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (m_count == m_buffer.length) {
                    flushChunk();
                }
                int n = Math.min(len, m_buffer.length - m_count);
                System.arraycopy(b, off, m_buffer, m_count, n);
                m_count += n;
                off += n;
                len -= n;
            }
        }

        private void flushChunk() throws IOException {
            if (m_count > 0) {
                m_target.write((Integer.toHexString(m_count) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                m_target.write(m_buffer, 0, m_count);
                m_target.write(CRLF);
                m_count = 0;
            }
        }

        /**
         * Sends what is buffered and the zero-length last chunk but leaves the target open for
         * reading the response.
         */
        public void close() throws IOException {
            flushChunk();
            m_target.write(LAST_CHUNK);
        }

        private static final byte[] CRLF = {'\r', '\n'};
        private static final byte[] LAST_CHUNK = {'0', '\r', '\n', '\r', '\n'};
    }

    /** Passes writes on; close() does not close the socket stream. */
    private static class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        /**
         * Overridden because FilterOutputStream would pass the array on one byte at a time.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        public void close() {
        }
    }

    // ----- settings of this connection

    public void setSocketReadTimeout(int timeout) {
        // Takes effect at the next ensureOpen, including on a socket that is reused.
        m_socketReadTimeout = timeout;
    }

    public void setSocketConnectTimeout(int timeout) {
        m_socketConnectTimeout = timeout;
    }

    public void setSocketExpirationTimeout(int timeout) {
        // 0 or less turns off the idle check in ensureOpen.
        m_socketExpirationTimeout = timeout;
    }

    /**
     * Both values last until the next applyTemplate, which restores the template's.
     */
    public void setRequestRepetitions(int repetitions, boolean repeatOnTimeout) {
        m_requestRepetitions = repetitions;
        m_repeatOnTimeout = repeatOnTimeout;
    }

    public void setFollowRedirects(boolean follow) {
        // One switch sets the rule for temporary and for permanent redirects alike.
        m_followRedirects = follow;
        m_followPermanentRedirects = follow;
    }

    public void enableRequestCompression(boolean enable) {
        m_requestCompression = enable;
    }

    public void enableResponseCompression(boolean enable) {
        m_responseCompression = enable;
    }

    public void setCompressionAlgorithm(String algorithm) {
        m_compressionAlgorithm = algorithm;
    }

    // ----- IConnectionTemplate: the template's values, overridden by this connection's settings

    public String getUrl() {
        return m_template.getUrl();
    }

    public URL getUrl(String path) {
        return m_template.getUrl(path);
    }

    public String getHost() {
        return m_template.getHost();
    }

    public int getPort() {
        return m_template.getPort();
    }

    public String getProxyUrl() {
        return m_template.getProxyUrl();
    }

    public String getProxyHost() {
        return m_template.getProxyHost();
    }

    public int getProxyPort() {
        return m_template.getProxyPort();
    }

    public boolean isUsingProxy() {
        return m_template.isUsingProxy();
    }

    public boolean isUsingSOCKS() {
        return m_template.isUsingSOCKS();
    }

    public boolean isTunnelingProxy() {
        return m_template.isTunnelingProxy();
    }

    public Protocol getProtocol() {
        return m_template.getProtocol();
    }

    public boolean isSecureProtocol() {
        return m_template.isSecureProtocol();
    }

    public ISecureSocketProvider getSecureSocketProvider() {
        return m_template.getSecureSocketProvider();
    }

    public String getHTTPVersion() {
        return m_template.getHTTPVersion();
    }

    public boolean usingHTTP10() {
        return m_template.usingHTTP10();
    }

    public String getBasePath() {
        return m_template.getBasePath();
    }

    public String getAbsolutePath(String path) {
        return m_template.getAbsolutePath(path);
    }

    public int getSocketReadTimeout() {
        return m_socketReadTimeout;
    }

    public int getSocketConnectTimeout() {
        return m_socketConnectTimeout;
    }

    public int getSocketExpirationTimeout() {
        return m_socketExpirationTimeout;
    }

    public int getRequestRepetitions() {
        return m_requestRepetitions;
    }

    public boolean getRepeatOnTimeout() {
        return m_repeatOnTimeout;
    }

    public int getReceiveBufferSize() {
        return m_template.getReceiveBufferSize();
    }

    public int getSendBufferSize() {
        return m_template.getSendBufferSize();
    }

    public boolean isCompressionEnabled() {
        // True when compression is on in either direction.
        return m_requestCompression || m_responseCompression;
    }

    public String getCompressionAlgorithm() {
        return m_compressionAlgorithm;
    }

    public boolean isRequestCompressionEnabled() {
        return m_requestCompression;
    }

    public boolean isResponseCompressionEnabled() {
        return m_responseCompression;
    }

    public boolean isResponseDigestEnabled() {
        return m_template.isResponseDigestEnabled();
    }

    public String getDigestAlgorithm() {
        return m_template.getDigestAlgorithm();
    }

    public boolean getFollowRedirects() {
        return m_followRedirects;
    }

    public boolean getFollowPermanentRedirects() {
        return m_followPermanentRedirects;
    }

    public String getUserAgent() {
        return m_template.getUserAgent();
    }

    public ISessionContext getSessionContext() {
        // The session with its cookies, authenticator and certificates is shared by every
        // connection made from this template.
        return m_template.getSessionContext();
    }

    public boolean isFusionAware() {
        return m_template.isFusionAware();
    }

    public String toString() {
        return "Connection to " + m_template.getUrl();
    }
}
