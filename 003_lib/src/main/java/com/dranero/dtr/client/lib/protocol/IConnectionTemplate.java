package com.dranero.dtr.client.lib.protocol;

import com.dranero.dtr.client.lib.protocol.ssl.ISecureSocketProvider;

/**
 * The settings connections to one server are made with: server URL, proxy, timeouts, repetitions,
 * compression, redirects and the session context.
 */
public interface IConnectionTemplate {

    /** The server URL, e.g. "http://host:50000/dtr/". */
    public String getUrl();

    /** The URL of a path on the server (see getAbsolutePath). */
    public URL getUrl(String path);

    public String getHost();

    public int getPort();

    /** The proxy as URL "http://host:port", null if none is set. */
    public String getProxyUrl();

    public String getProxyHost();

    public int getProxyPort();

    public boolean isUsingProxy();

    /** Whether the proxy is a SOCKS proxy. */
    public boolean isUsingSOCKS();

    /** Whether requests pass the (HTTP) proxy through a CONNECT tunnel. */
    public boolean isTunnelingProxy();

    public Protocol getProtocol();

    /** Whether the protocol is https. */
    public boolean isSecureProtocol();

    /** Creates the TLS sockets, null to use the session's certificates. */
    public ISecureSocketProvider getSecureSocketProvider();

    /** "HTTP/1.1" or "HTTP/1.0". */
    public String getHTTPVersion();

    public boolean usingHTTP10();

    /** The path of the server URL; a request path "" means this path. */
    public String getBasePath();

    /**
     * Returns the absolute path of a request path: "" gives the base path, a path starting with
     * "/" stays as it is, any other path is appended to the base path.
     */
    public String getAbsolutePath(String path);

    /** Socket read timeout in milliseconds, 0 for infinite. */
    public int getSocketReadTimeout();

    /** Socket connect timeout in milliseconds, 0 for infinite. */
    public int getSocketConnectTimeout();

    /** Milliseconds an idle socket is kept for the next request, 0 for no limit. */
    public int getSocketExpirationTimeout();

    /** How often a request is repeated after an I/O failure. */
    public int getRequestRepetitions();

    /** Whether a request is also repeated after a read timeout. */
    public boolean getRepeatOnTimeout();

    /** Socket receive buffer size, 0 for the system default. */
    public int getReceiveBufferSize();

    /** Socket send buffer size, 0 for the system default. */
    public int getSendBufferSize();

    /** Whether request or response compression is enabled. */
    public boolean isCompressionEnabled();

    /** The content coding used for compression, e.g. "gzip". */
    public String getCompressionAlgorithm();

    /** Whether request bodies are sent compressed (Content-Encoding). */
    public boolean isRequestCompressionEnabled();

    /** Whether compressed responses are asked for (Accept-Encoding). */
    public boolean isResponseCompressionEnabled();

    /** Whether response digests are enabled. */
    public boolean isResponseDigestEnabled();

    /** The digest algorithm, e.g. "MD5". */
    public String getDigestAlgorithm();

    /** Whether redirects (302, 303, 307) are followed. */
    public boolean getFollowRedirects();

    /** Whether permanent redirects (301, 308) are followed. */
    public boolean getFollowPermanentRedirects();

    public String getUserAgent();

    public ISessionContext getSessionContext();

    /** Whether the server is a fusion (collaboration) system. */
    public boolean isFusionAware();
}
