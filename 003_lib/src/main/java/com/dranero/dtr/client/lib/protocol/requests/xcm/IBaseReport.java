package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;

/**
 * A REPORT whose answer is a multistatus of resources with the properties asked for; the
 * properties are selected (returned as they are) or expanded (their href values returned as
 * resources with their own properties, RFC 3253 expand-property).
 */
public interface IBaseReport extends IRequest {

    /** Binds a prefix used in qualified property names ("prefix:local") to a namespace URI. */
    public void addNamespace(String prefix, String uri);

    /**
     * Asks for a property and the properties of the resources it refers to (the children of the
     * definition).
     * @param parent the definition to add it under, null for a property of the reported resources
     */
    public void addPropertyExpand(ExpandPropertyDef def, ExpandPropertyDef parent);

    /**
     * Asks for a property given by its qualified name ("prefix:local").
     * @param parent the definition to add it under, null for a property of the reported resources
     */
    public void addPropertyExpand(String property, ExpandPropertyDef parent);

    /** Asks for a property of the reported resources, by its qualified name ("prefix:local"). */
    public void addSelectProperty(String propertyName);
}
