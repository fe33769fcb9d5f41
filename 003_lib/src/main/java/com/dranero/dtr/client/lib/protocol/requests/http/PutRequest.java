package com.dranero.dtr.client.lib.protocol.requests.http;

import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * PUT (RFC 4918, section 9.7) of the content given by the entity (a StreamEntity or a
 * StringEntity) to the path.
 */
public class PutRequest extends RequestBase {

    private final IRequestEntity m_entity;

    public PutRequest(String path, IRequestEntity entity) {
        super("PUT", path);
        m_entity = entity;
    }

    public IRequestEntity getRequestEntity() {
        return m_entity;
    }
}
