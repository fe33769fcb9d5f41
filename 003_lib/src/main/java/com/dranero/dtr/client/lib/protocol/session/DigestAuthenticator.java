/*
 * Builds Digest Authorization headers from the most recent challenge that challenge() stored.
 * Until a Digest challenge has arrived, getAuthorization returns null, so the first request goes
 * out bare. Both public methods are synchronized because they share the stored challenge and the
 * nonce count, and each new challenge resets that count. parseParameters splits the challenge text
 * into lowercase keys, and md5 hashes the parts into hex.
 */
package com.dranero.dtr.client.lib.protocol.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.dranero.dtr.client.lib.protocol.IAuthenticator;
import com.dranero.dtr.client.lib.protocol.ISessionContext;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * HTTP Digest authentication (RFC 7616, MD5 and qop "auth") with the user and password of the
 * session context. The first request goes without credentials; the server's challenge supplies
 * realm and nonce for it and the following requests.
 */
public class DigestAuthenticator implements IAuthenticator {

    private final ISessionContext m_context;
    /**
     * Parameters of the last Digest challenge, keyed by lowercase name; null before any challenge.
     */
    private Map m_challenge;
    /**
     * Requests answered under the current challenge; challenge() resets it to 0, and it is
     * incremented before use, so the first nc sent is 00000001.
     */
    private int m_nonceCount;
    private final SecureRandom m_random = new SecureRandom();

    public DigestAuthenticator(ISessionContext context) {
        m_context = context;
    }

    public synchronized String getAuthorization(String method, String uri) {
        String user = m_context.getUser();
        if (m_challenge == null || user == null) {
            return null;
        }
        String realm = (String) m_challenge.get("realm");
        String nonce = (String) m_challenge.get("nonce");
        String opaque = (String) m_challenge.get("opaque");
        String qop = (String) m_challenge.get("qop");
        String password = m_context.getPassword() == null ? "" : m_context.getPassword();
        // HA1 covers user, realm and password; a missing password is hashed as the empty string.
        String ha1 = md5(user + ':' + realm + ':' + password);
        String ha2 = md5(method + ':' + uri);
        StringBuffer header = new StringBuffer("Digest username=\"").append(user)
            .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
            .append("\", uri=\"").append(uri).append('"');
        // Spaces are stripped and commas added at both ends so that only a whole "auth" token
        // matches: "auth-int, auth" becomes ",auth-int,auth," and matches, while "auth-int" alone
        // becomes ",auth-int," and does not.
        if (qop != null && ("," + qop.replace(" ", "") + ",").indexOf(",auth,") >= 0) {
            // The count is zero-padded eight-digit hex, so the third request under one nonce sends
            // nc=00000003.
            String nc = String.format("%08x", Integer.valueOf(++m_nonceCount));
            String cnonce = Long.toHexString(m_random.nextLong());
            String response = md5(ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                .append("\", response=\"").append(response).append('"');
        } else {
            // Without qop auth, the response hashes only HA1, the nonce and HA2, and no nc or
            // cnonce is sent.
            header.append(", response=\"").append(md5(ha1 + ':' + nonce + ':' + ha2)).append('"');
        }
        header.append(", algorithm=MD5");
        if (opaque != null) {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        return header.toString();
    }

    /**
     * Takes realm and nonce from a Digest challenge. Repeating helps unless the same nonce was
     * already answered and the server does not call it stale.
     */
    public synchronized boolean challenge(String[] wwwAuthenticate) {
        for (int i = 0; i < wwwAuthenticate.length; i++) {
            String value = wwwAuthenticate[i].trim();
            if (value.regionMatches(true, 0, "Digest ", 0, 7)) {
                Map challenge = parseParameters(value.substring(7));
                // A retry makes sense when there was no earlier challenge, the nonce changed, or
                // the server says stale=true. String.valueOf turns a missing nonce into "null", so
                // the comparison cannot throw.
                boolean fresh = m_challenge == null
                    || !String.valueOf(challenge.get("nonce")).equals(m_challenge.get("nonce"))
                    || "true".equalsIgnoreCase((String) challenge.get("stale"));
                m_challenge = challenge;
                m_nonceCount = 0;
                // Only the first Digest entry counts. Without a user no header can be built, so a
                // retry is refused even though the challenge is still stored.
                return fresh && m_context.getUser() != null;
            }
        }
        return false;
    }

    /**
     * Example: realm="x y", nonce=abc gives {realm=x y, nonce=abc}. A quoted value runs to the
     * next quote, or to the end if it is unterminated.
     */
    private static Map parseParameters(String parameters) {
        Map map = new HashMap();
        int i = 0;
        int n = parameters.length();
        while (i < n) {
            while (i < n && (parameters.charAt(i) == ',' || parameters.charAt(i) == ' ')) {
                i++;
            }
            int eq = parameters.indexOf('=', i);
            // Text with no further '=' ends parsing and is dropped.
            if (eq < 0) {
                break;
            }
            String key = parameters.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            String value;
            if (i < n && parameters.charAt(i) == '"') {
                int end = parameters.indexOf('"', i + 1);
                if (end < 0) {
                    end = n;
                }
                value = parameters.substring(i + 1, end);
                // Moves past the closing quote; the loop at the top then skips the comma and
                // spaces that follow.
                i = end + 1;
            } else {
                int end = parameters.indexOf(',', i);
                if (end < 0) {
                    end = n;
                }
                value = parameters.substring(i, end).trim();
                i = end;
            }
            map.put(key, value);
        }
        return map;
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return Encoder.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available");
        }
    }
}
