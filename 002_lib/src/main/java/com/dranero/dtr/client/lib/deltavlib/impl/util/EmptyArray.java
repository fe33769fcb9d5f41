package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionRelation;

/**
 * Zero-length arrays have no elements that could change. One instance per type can therefore be
 * returned from every call that finds nothing.
 */
public abstract class EmptyArray {

    /**
     * Together with abstract, this private constructor leaves no way to create an instance.
     */
    private EmptyArray() {
    }

    /** A shared empty array of versions */
    public static final IVersion[] VERSION_SET = new IVersion[0];
    
    /** A shared empty array of IActivity */
    public static final IActivity[] ACTIVITY_SET = new IActivity[0];

    /** A shared empty array of ICheckouts */
    public static final ICheckedOutResource[] CHECKOUT_SET = new ICheckedOutResource[0];

    /** A shared empty array of IWorkspaces */
    public static final IWorkspace[] WORKSPACE_SET = new IWorkspace[0];
    
    /** A shared empty array of version relations */
    public static final VersionRelation[] VERSION_RELATION_SET = new VersionRelation[0];

    /** A shared empty array of Strings */
    public static final String[] STRING_ARRAY = new String[0];

}
