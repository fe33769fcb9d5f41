package com.dranero.dtr.client.lib.protocol;

import java.io.InputStream;

/**
 * The response to a request.
 */
public interface IResponse {

    public int getStatus();

    /** The reason phrase of the status line. */
    public String getStatusDescription();

    /** The complete status line, e.g. "HTTP/1.1 207 Multi-Status". */
    public String getStatusLine();

    /** The value of a header (case insensitive name), null if absent; repeated headers are joined by ", ". */
    public String getHeaderValue(String name);

    /** Whether the status is 207. */
    public boolean isMultiStatus();

    /** Whether the content type of the body is XML. */
    public boolean isContentXML();

    /** The parsed entity, null if the response had no body or it was not read. */
    public IResponseEntity getEntity();

    /** The type name of the entity (see IResponseEntity.getEntityType()), null without entity. */
    public String getEntityType();

    /** The unread body, null if it was consumed while the response was read. */
    public InputStream getStream();

    /** The request this response answers. */
    public IRequest getRequest();
}
