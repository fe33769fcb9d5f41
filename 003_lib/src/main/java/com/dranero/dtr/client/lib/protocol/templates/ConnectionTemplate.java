/*
 * Holds the connection settings for one server, which the protocol layer reads through
 * IConnectionTemplate. The server URL is parsed once in the constructor, and host, port, protocol
 * and base path all come from that parsed form, while getUrl() and toString() return the string as
 * given. getAbsolutePath resolves request paths against the base path, and getUrl(String) builds
 * full request URLs from it. The other state is plain settings changed through setters with no
 * checks on the values, except that the HTTP version is limited to the two constants below.
 */
package com.dranero.dtr.client.lib.protocol.templates;

import java.net.MalformedURLException;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.Protocol;
import com.dranero.dtr.client.lib.protocol.URL;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;
import com.dranero.dtr.client.lib.protocol.ssl.ISecureSocketProvider;

/**
 * The settings for connections to one server. Defaults: HTTP/1.1, connect timeout 60 s, no read
 * timeout, idle sockets kept 15 s, one repetition after an I/O failure (not after a timeout), no
 * compression ("gzip" when enabled), redirects followed, no proxy.
 */
public class ConnectionTemplate implements IConnectionTemplate {

    /**
     * The only two values m_httpVersion can hold, because setHTTPVersion maps any other input to
     * HTTP11.
     */
    public static final String HTTP11 = "HTTP/1.1";
    public static final String HTTP10 = "HTTP/1.0";

    /**
     * The URL exactly as passed in, returned by getUrl() and toString(); it is not normalized, so
     * its form can differ from m_parsedUrl.
     */
    private final String m_url;
    /**
     * Parsed once, and the source of host, port, protocol and base path for every later call.
     */
    private final URL m_parsedUrl;
    private ISessionContext m_sessionContext;

    /**
     * Null means no proxy is set: getProxyUrl then returns null, and isUsingProxy returns false
     * whatever m_useProxy says.
     */
    private String m_proxyHost;
    private int m_proxyPort = 8080;
    private boolean m_useProxy;
    private boolean m_usingSOCKS;
    private boolean m_tunnelingProxy;
    private ISecureSocketProvider m_secureSocketProvider;
    private String m_httpVersion = HTTP11;
    /**
     * Timeouts are in milliseconds; per the class description, a read timeout of 0 stands for no
     * read timeout.
     */
    private int m_socketReadTimeout = 0;
    private int m_socketConnectTimeout = 60000;
    private int m_socketExpirationTimeout = 15000;
    /**
     * Number of repetitions after a failed request; m_repeatOnTimeout decides whether a timeout
     * also leads to a repetition.
     */
    private int m_requestRepetitions = 1;
    private boolean m_repeatOnTimeout = false;
    private int m_receiveBufferSize = 0;
    private int m_sendBufferSize = 0;
    /**
     * Request and response compression are separate flags. enableCompression sets both, and
     * isCompressionEnabled is true if either one is on.
     */
    private boolean m_requestCompression = false;
    private boolean m_responseCompression = false;
    private String m_compressionAlgorithm = "gzip";
    private boolean m_responseDigest = false;
    private String m_digestAlgorithm = "MD5";
    private boolean m_followRedirects = true;
    private boolean m_followPermanentRedirects = true;
    private String m_userAgent = "DTR Client Library";
    private boolean m_fusionAware = false;

    public ConnectionTemplate(String url) throws MalformedURLException {
        this(url, new SessionContext());
    }

    /**
     * A null context is replaced with a new SessionContext, so getSessionContext returns non-null
     * until setSessionContext is given null.
     */
    public ConnectionTemplate(String url, ISessionContext context) throws MalformedURLException {
        m_url = url;
        m_parsedUrl = new URL(url);
        m_sessionContext = context != null ? context : new SessionContext();
    }

    /**
     * Goes back through the string form, so the URL is parsed again and the template gets a fresh
     * session context.
     */
    public ConnectionTemplate(URL url) throws MalformedURLException {
        this(url.toString(), new SessionContext());
    }

    public String getUrl() {
        return m_url;
    }

    public URL getUrl(String path) {
        return new URL(m_parsedUrl.getProtocolType(), getHost(), getPort(), getAbsolutePath(path));
    }

    public String getHost() {
        return m_parsedUrl.getHost();
    }

    public int getPort() {
        return m_parsedUrl.getPort();
    }

    public Protocol getProtocol() {
        return m_parsedUrl.getProtocolType();
    }

    public boolean isSecureProtocol() {
        return getProtocol().isSecure();
    }

    public String getBasePath() {
        return m_parsedUrl.getPath();
    }

    /**
     * Empty or null gives the base path itself, a path starting with "/" is returned as is, a
     * whole URL is cut down to its path, and anything else is appended to the base path with one
     * "/" between them. With base path /dtr, "ws/a" gives "/dtr/ws/a", and base path /dtr/ gives
     * the same.
     */
    public String getAbsolutePath(String path) {
        if (path == null || path.length() == 0) {
            return getBasePath();
        }
        if (path.startsWith("/")) {
            return path;
        }
        int scheme = path.indexOf("://");
        if (scheme > 0 && path.indexOf('/') == scheme + 1) {
            // a whole URL: its path
            int slash = path.indexOf('/', scheme + 3);
            return slash < 0 ? "/" : path.substring(slash);
        }
        String base = getBasePath();
        return base.endsWith("/") ? base + path : base + '/' + path;
    }

    public ISessionContext getSessionContext() {
        return m_sessionContext;
    }

    public void setSessionContext(ISessionContext sessionContext) {
        m_sessionContext = sessionContext;
    }

    public String getProxyUrl() {
        if (m_proxyHost == null) {
            return null;
        }
        return (m_usingSOCKS ? "socks://" : "http://") + m_proxyHost + ':' + m_proxyPort;
    }

    public String getProxyHost() {
        return m_proxyHost;
    }

    public void setProxyHost(String host) {
        m_proxyHost = host;
    }

    public int getProxyPort() {
        return m_proxyPort;
    }

    public void setProxyPort(int port) {
        m_proxyPort = port;
    }

    /**
     * A proxy is used only when it is switched on and a host is set.
     */
    public boolean isUsingProxy() {
        return m_useProxy && m_proxyHost != null;
    }

    public void setUseProxy(boolean useProxy) {
        m_useProxy = useProxy;
    }

    public boolean isUsingSOCKS() {
        return m_usingSOCKS;
    }

    public void setUseSOCKS(boolean usingSOCKS) {
        m_usingSOCKS = usingSOCKS;
    }

    public boolean isTunnelingProxy() {
        return m_tunnelingProxy;
    }

    public void setTunnelingProxy(boolean tunnelingProxy) {
        m_tunnelingProxy = tunnelingProxy;
    }

    public ISecureSocketProvider getSecureSocketProvider() {
        return m_secureSocketProvider;
    }

    public void setSecureSocketProvider(ISecureSocketProvider provider) {
        m_secureSocketProvider = provider;
    }

    public String getHTTPVersion() {
        return m_httpVersion;
    }

    public void setHTTPVersion(String httpVersion) {
        // Only the exact string HTTP/1.0 selects HTTP/1.0; null or any other value, such as
        // "HTTP/2", falls back to HTTP/1.1.
        m_httpVersion = HTTP10.equals(httpVersion) ? HTTP10 : HTTP11;
    }

    public boolean usingHTTP10() {
        return HTTP10.equals(m_httpVersion);
    }

    public int getSocketReadTimeout() {
        return m_socketReadTimeout;
    }

    public void setSocketReadTimeout(int timeoutInMillis) {
        m_socketReadTimeout = timeoutInMillis;
    }

    public int getSocketConnectTimeout() {
        return m_socketConnectTimeout;
    }

    public void setSocketConnectTimeout(int timeoutInMillis) {
        m_socketConnectTimeout = timeoutInMillis;
    }

    public int getSocketExpirationTimeout() {
        return m_socketExpirationTimeout;
    }

    public void setSocketExpirationTimeout(int timeoutInMillis) {
        m_socketExpirationTimeout = timeoutInMillis;
    }

    public int getRequestRepetitions() {
        return m_requestRepetitions;
    }

    public boolean getRepeatOnTimeout() {
        return m_repeatOnTimeout;
    }

    /**
     * Both values are set together, and the count is stored without a check.
     */
    public void setRequestRepetitions(int repetitions, boolean repeatOnTimeout) {
        m_requestRepetitions = repetitions;
        m_repeatOnTimeout = repeatOnTimeout;
    }

    public int getReceiveBufferSize() {
        return m_receiveBufferSize;
    }

    public void setReceiveBufferSize(int size) {
        m_receiveBufferSize = size;
    }

    public int getSendBufferSize() {
        return m_sendBufferSize;
    }

    public void setSendBufferSize(int size) {
        m_sendBufferSize = size;
    }

    public boolean isCompressionEnabled() {
        return m_requestCompression || m_responseCompression;
    }

    /** Switches request and response compression on or off. */
    public void enableCompression(boolean enable) {
        m_requestCompression = enable;
        m_responseCompression = enable;
    }

    public boolean isRequestCompressionEnabled() {
        return m_requestCompression;
    }

    public void enableRequestCompression(boolean enable) {
        m_requestCompression = enable;
    }

    public boolean isResponseCompressionEnabled() {
        return m_responseCompression;
    }

    public void enableResponseCompression(boolean enable) {
        m_responseCompression = enable;
    }

    public String getCompressionAlgorithm() {
        return m_compressionAlgorithm;
    }

    public void setCompressionAlgorithm(String algorithm) {
        m_compressionAlgorithm = algorithm;
    }

    public boolean isResponseDigestEnabled() {
        return m_responseDigest;
    }

    public void enableResponseDigest(boolean enable) {
        m_responseDigest = enable;
    }

    public String getDigestAlgorithm() {
        return m_digestAlgorithm;
    }

    public void setDigestAlgorithm(String algorithm) {
        m_digestAlgorithm = algorithm;
    }

    public boolean getFollowRedirects() {
        return m_followRedirects;
    }

    public void setFollowRedirects(boolean follow) {
        m_followRedirects = follow;
    }

    public boolean getFollowPermanentRedirects() {
        return m_followPermanentRedirects;
    }

    public void setFollowPermanentRedirects(boolean follow) {
        m_followPermanentRedirects = follow;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }

    public boolean isFusionAware() {
        return m_fusionAware;
    }

    public void setFusionAware(boolean fusionAware) {
        m_fusionAware = fusionAware;
    }

    /**
     * The URL string as passed in, not a rebuilt form.
     */
    public String toString() {
        return m_url;
    }
}
