package com.dranero.dtr.client.lib.protocol.requests.dav;

/**
 * Kinds of TimeType values of the Timeout header of a LOCK request (RFC 4918, section 10.7).
 */
public final class LockTimeout {

    /** "Second-n": the amount given with the timeout is the number of seconds. */
    public static final LockTimeout SECONDS = new LockTimeout("Second-");
    /** "Infinite": the amount given with the timeout is ignored. */
    public static final LockTimeout INFINITE = new LockTimeout("Infinite");

    private final String m_token;

    private LockTimeout(String token) {
        m_token = token;
    }

    /**
     * @return the TimeType as written into the Timeout header for the given amount
     */
    public String format(int amount) {
        return this == SECONDS ? m_token + amount : m_token;
    }
}
