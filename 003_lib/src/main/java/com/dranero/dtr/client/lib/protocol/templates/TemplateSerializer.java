/*
 * Turns a provider's connection templates into XML and back. serialize asks the provider for its
 * list, writes one template element per non-null entry with one child element per setting, and
 * sends the UTF-8 text to the stream. initialize parses a stream, builds a ConnectionTemplate for
 * each template element and adds it to the provider. Reading looks each setting up by element name
 * through the value, flag and number helpers, so missing elements keep the new template's defaults
 * and the order of elements does not matter.
 */
package com.dranero.dtr.client.lib.protocol.templates;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.XMLParser;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;
import com.dranero.dtr.client.lib.protocol.session.SessionContext;

/**
 * Writes the connection templates of a provider as XML and reads them back into a provider.
 * Credentials are not written.
 * <pre>
 * &lt;templates&gt;
 *   &lt;template&gt;&lt;url&gt;http://host:50000/dtr/&lt;/url&gt;&lt;socket-read-timeout&gt;0&lt;/socket-read-timeout&gt;...&lt;/template&gt;
 * &lt;/templates&gt;
 * </pre>
 */
public class TemplateSerializer {

    /**
     * Source of the templates in serialize and receiver of the new ones in initialize.
     */
    private final ITemplateProvider m_provider;

    public TemplateSerializer(ITemplateProvider provider) {
        m_provider = provider;
    }

    /** Writes all templates of the provider. */
    public void serialize(OutputStream out) throws IOException {
        XMLWriter writer = new XMLWriter();
        writer.start("templates", null);
        // Null entries, which removed templates can leave, are skipped. Template IDs are not
        // written, so initialize gets whatever IDs addConnectionTemplate hands out.
        List templates = m_provider.listConnectionTemplates();
        for (int i = 0; i < templates.size(); i++) {
            IConnectionTemplate t = (IConnectionTemplate) templates.get(i);
            if (t == null) {
                continue;
            }
            writer.start("template", null);
            writer.element("url", null, t.getUrl());
            writer.element("proxy-host", null, t.getProxyHost());
            writer.element("proxy-port", null, Integer.toString(t.getProxyPort()));
            // Writes the result of isUsingProxy, which is false when no proxy host is set even if
            // the proxy was switched on, so such a template reads back with use-proxy false.
            writer.element("use-proxy", null, Boolean.toString(t.isUsingProxy()));
            writer.element("socks", null, Boolean.toString(t.isUsingSOCKS()));
            writer.element("tunneling-proxy", null, Boolean.toString(t.isTunnelingProxy()));
            writer.element("http-version", null, t.getHTTPVersion());
            writer.element("socket-read-timeout", null, Integer.toString(t.getSocketReadTimeout()));
            writer.element("socket-connect-timeout", null, Integer.toString(t.getSocketConnectTimeout()));
            writer.element("socket-expiration-timeout", null, Integer.toString(t.getSocketExpirationTimeout()));
            writer.element("request-repetitions", null, Integer.toString(t.getRequestRepetitions()));
            writer.element("repeat-on-timeout", null, Boolean.toString(t.getRepeatOnTimeout()));
            writer.element("receive-buffer-size", null, Integer.toString(t.getReceiveBufferSize()));
            writer.element("send-buffer-size", null, Integer.toString(t.getSendBufferSize()));
            writer.element("request-compression", null, Boolean.toString(t.isRequestCompressionEnabled()));
            writer.element("response-compression", null, Boolean.toString(t.isResponseCompressionEnabled()));
            writer.element("compression-algorithm", null, t.getCompressionAlgorithm());
            writer.element("response-digest", null, Boolean.toString(t.isResponseDigestEnabled()));
            writer.element("digest-algorithm", null, t.getDigestAlgorithm());
            writer.element("follow-redirects", null, Boolean.toString(t.getFollowRedirects()));
            writer.element("follow-permanent-redirects", null, Boolean.toString(t.getFollowPermanentRedirects()));
            writer.element("user-agent", null, t.getUserAgent());
            writer.element("fusion-aware", null, Boolean.toString(t.isFusionAware()));
            writer.end();
        }
        writer.end();
        // The whole document is built in memory before anything is written, so nothing reaches the
        // stream if building fails. The stream is flushed but not closed; closing it is left to
        // the caller.
        out.write(writer.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads templates written by serialize and adds them to the provider, each with a new
     * session context.
     */
    public void initialize(InputStream in) throws TemplateException, IOException {
        Element root;
        try {
            // The parser reports bad input as HTTPException, which is turned into
            // TemplateException here.
            root = XMLParser.parse(in);
        } catch (HTTPException e) {
            throw new TemplateException("Invalid template file: " + e.getMessage());
        }
        // A missing root, or a root with another name, rejects the whole input before any template
        // is added.
        if (root == null || !"templates".equals(root.getName())) {
            throw new TemplateException("Invalid template file: no templates element");
        }
        // Children with other names are ignored. Templates are added one at a time, so when a
        // later template fails, the ones before it stay in the provider.
        for (Element element = root.firstChild(); element != null; element = element.next()) {
            if (!"template".equals(element.getName())) {
                continue;
            }
            String url = value(element, "url");
            // url is the one required element; every other setting falls back to a default.
            if (url == null) {
                throw new TemplateException("Invalid template file: template without url");
            }
            ConnectionTemplate t;
            try {
                // Each template read gets its own new session context.
                t = new ConnectionTemplate(url, new SessionContext());
            } catch (MalformedURLException e) {
                throw new TemplateException("Invalid template URL: " + url);
            }
            try {
                // A missing proxy-host element sets the host to null, which turns the proxy off.
                t.setProxyHost(value(element, "proxy-host"));
                // proxy-port is parsed without trimming, unlike values read through number, so "
                // 8080" fails here with NumberFormatException.
                if (value(element, "proxy-port") != null) {
                    t.setProxyPort(Integer.parseInt(value(element, "proxy-port")));
                }
                // Missing flags here default to false, the same as a new template's own defaults
                // for these settings.
                t.setUseProxy(flag(element, "use-proxy", false));
                t.setUseSOCKS(flag(element, "socks", false));
                t.setTunnelingProxy(flag(element, "tunneling-proxy", false));
                if (value(element, "http-version") != null) {
                    t.setHTTPVersion(value(element, "http-version"));
                }
                // The defaults are read from the new template itself, so a missing element keeps
                // the constructor default, for example 60000 ms for the connect timeout.
                t.setSocketReadTimeout(number(element, "socket-read-timeout", t.getSocketReadTimeout()));
                t.setSocketConnectTimeout(number(element, "socket-connect-timeout", t.getSocketConnectTimeout()));
                t.setSocketExpirationTimeout(number(element, "socket-expiration-timeout", t.getSocketExpirationTimeout()));
                t.setRequestRepetitions(number(element, "request-repetitions", t.getRequestRepetitions()),
                    flag(element, "repeat-on-timeout", t.getRepeatOnTimeout()));
                t.setReceiveBufferSize(number(element, "receive-buffer-size", t.getReceiveBufferSize()));
                t.setSendBufferSize(number(element, "send-buffer-size", t.getSendBufferSize()));
                // The two compression flags are set one by one rather than through
                // enableCompression, so a file can turn on only one direction.
                t.enableRequestCompression(flag(element, "request-compression", false));
                t.enableResponseCompression(flag(element, "response-compression", false));
                if (value(element, "compression-algorithm") != null) {
                    t.setCompressionAlgorithm(value(element, "compression-algorithm"));
                }
                t.enableResponseDigest(flag(element, "response-digest", false));
                if (value(element, "digest-algorithm") != null) {
                    t.setDigestAlgorithm(value(element, "digest-algorithm"));
                }
                t.setFollowRedirects(flag(element, "follow-redirects", t.getFollowRedirects()));
                t.setFollowPermanentRedirects(flag(element, "follow-permanent-redirects", t.getFollowPermanentRedirects()));
                if (value(element, "user-agent") != null) {
                    t.setUserAgent(value(element, "user-agent"));
                }
                t.setFusionAware(flag(element, "fusion-aware", false));
            } catch (NumberFormatException e) {
                throw new TemplateException("Invalid number in template " + url + ": " + e.getMessage());
            }
            m_provider.addConnectionTemplate(t);
        }
    }

    /**
     * Text of the named child, or null when no such child exists.
     */
    private static String value(Element parent, String name) {
        Element child = parent.getChild(name, null);
        return child == null ? null : child.getValue();
    }

    /**
     * A missing element gives the default. Otherwise only "true", in any letter case and after
     * trimming, gives true, so "yes" or "1" read as false.
     */
    private static boolean flag(Element parent, String name, boolean defaultValue) {
        String value = value(parent, name);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * A missing element gives the default. Surrounding blanks are trimmed, and anything that is
     * not a decimal int, such as "60s", throws NumberFormatException.
     */
    private static int number(Element parent, String name, int defaultValue) {
        String value = value(parent, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
