package com.dranero.dtr.client.lib.protocol.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cookies of a session context, one per name and path.
 */
public class CookieStore {

    private final List m_cookies = new ArrayList();

    /** A copy of the cookies that have not expired. */
    public synchronized List getCookies() {
        removeExpired();
        return new ArrayList(m_cookies);
    }

    /** Adds a cookie, replacing one with the same name and path; an expired cookie removes it. */
    public synchronized void setCookie(Cookie cookie) {
        for (Iterator it = m_cookies.iterator(); it.hasNext();) {
            Cookie old = (Cookie) it.next();
            if (old.getName().equals(cookie.getName()) && old.getPath().equals(cookie.getPath())) {
                it.remove();
            }
        }
        if (!cookie.isExpired()) {
            m_cookies.add(cookie);
        }
    }

    public synchronized void removeAll() {
        m_cookies.clear();
    }

    /** The value of the Cookie header for a request path, null if no cookie applies. */
    public synchronized String getCookieHeader(String requestPath) {
        removeExpired();
        StringBuffer header = null;
        for (Iterator it = m_cookies.iterator(); it.hasNext();) {
            Cookie cookie = (Cookie) it.next();
            if (cookie.matches(requestPath)) {
                if (header == null) {
                    header = new StringBuffer();
                } else {
                    header.append("; ");
                }
                header.append(cookie.getName()).append('=').append(cookie.getValue());
            }
        }
        return header == null ? null : header.toString();
    }

    private void removeExpired() {
        for (Iterator it = m_cookies.iterator(); it.hasNext();) {
            if (((Cookie) it.next()).isExpired()) {
                it.remove();
            }
        }
    }
}
