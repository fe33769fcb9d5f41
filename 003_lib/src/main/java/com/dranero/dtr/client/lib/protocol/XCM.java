package com.dranero.dtr.client.lib.protocol;

import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;

/**
 * Constants of the repository's own (XCM) namespace. Library classes extend this interface with
 * their own constants.
 */
public interface XCM {

    /** The namespace URI of the repository's own elements and properties. */
    public static final String NAMESPACE = VersionSetGroupType.DTR_PROPAGATIONLIST_METAINFO.getNamespace();

}
