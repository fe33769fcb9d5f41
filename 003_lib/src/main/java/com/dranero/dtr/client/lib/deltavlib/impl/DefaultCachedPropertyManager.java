/*
 * Sets up one shared property manager and, during class initialization, gives it the list of
 * qualified property names to cache for each of 19 resource interfaces. The static singleton is
 * created first; then each PropSetEntry field is initialized in declaration order, and its
 * constructor passes one interface and its name list to the setResourceCachedProperties method
 * inherited from AbstractCachedPropertyManager. Callers reach the manager only through
 * getInstance. Because the class is initialized before getInstance first returns, every entry has
 * been passed in by then. The entry objects hold no state; they exist only so their constructors
 * run as static initializers.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IBaseline;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IPrincipal;
import com.dranero.dtr.client.lib.deltavlib.IPrincipalCollection;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IVersionHistory;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSet;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

/**
 * Singleton subclass whose only own work is filling in per-type cached property lists; reading and
 * using those lists is left to the inherited methods. The private constructor plus the static
 * INSTANCE field mean at most one object of this class exists, and all PropSetEntry registrations
 * target that one object.
 */
public class DefaultCachedPropertyManager extends AbstractCachedPropertyManager
{
    // single instance of this class
    private static final DefaultCachedPropertyManager INSTANCE =
        new DefaultCachedPropertyManager();

    /**
     * private constructor
     */
    private DefaultCachedPropertyManager()
    {
    }

    /**
     * get instance
     * @return single instance of DefaultCachedPropertyManager
     */
    public static DefaultCachedPropertyManager getInstance()
    {
        // Any call here triggers class initialization if it has not yet happened, so the 19 static
        // PropSetEntry initializers below have already run before INSTANCE is returned. The JVM's
        // class initialization lock makes other threads calling this during initialization wait
        // until it finishes, so none of them sees a partly filled manager.
        return INSTANCE;
    }
    
    //
    // start cached properties list initialisation
    //
    
    private static class PropSetEntry
    {
        /**
         * Runs while static fields are being initialized in source order, so it relies on INSTANCE
         * being declared above every PropSetEntry field. If an entry were moved above INSTANCE,
         * INSTANCE would still be null here, the call would throw NullPointerException, and class
         * initialization would fail with ExceptionInInitializerError, leaving the class unusable.
         */
        PropSetEntry(Class resourceType, String[] propertyNames)
        {
            // The array is created inline at each declaration and handed straight to the inherited
            // method; this class keeps no reference to it, so how the names are stored and what
            // happens if the same type is passed twice is decided by
            // AbstractCachedPropertyManager.
            INSTANCE.setResourceCachedProperties(resourceType, propertyNames);
        }
    }
    
    /**
     * Entries register in the order they are declared.
     */
    private final static PropSetEntry VERSION_SET_PROP_SET = 
        new PropSetEntry(IVersionSet.class, 
            new String[]{XCM.VERSION_SET_STATE.qualifiedName,
                         XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.COMMENT.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName});
    
    /**
     * Same ten names as the IVersionSet list plus XCM.RESOURCE_TYPE, giving eleven; adding a name
     * to one of these two lists does not add it to the other.
     */
    private final static PropSetEntry ACTIVITY_PROP_SET = 
        new PropSetEntry(IActivity.class, 
            new String[]{XCM.VERSION_SET_STATE.qualifiedName,
                         XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.COMMENT.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName});

    /**
     * Eleven names; unlike the file, collection and version-controlled lists, it has CHECKED_IN
     * but neither DAV.CHECKED_OUT nor DAV.GETCONTENTLENGTH, and it has none of the XCM checkout or
     * fusion names.
     */
    private final static PropSetEntry WORKSPACE_PROP_SET = 
        new PropSetEntry(IWorkspace.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.WORKSPACE.qualifiedName});

    /**
     * The longest list, with 22 names; it is the only one with XCM.RESOURCEID, XCM.CONTENT_MD5 and
     * DAV.VERSION_NAME, and it has no DAV.WORKSPACE.
     */
    private final static PropSetEntry VERSION_PROP_SET = 
        new PropSetEntry(IVersion.class, 
            new String[]{DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.SEQUENCE_NUMBER.qualifiedName,
                         XCM.ISVIRTUAL.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.CREATOR_WORKSPACE.qualifiedName,
                         DAV.VERSION_NAME.qualifiedName,
                         DAV.PREDECESSOR_SET.qualifiedName,
                         DAV.SUCCESSOR_SET.qualifiedName,
                         DAV.ACTIVITY_SET.qualifiedName,
                         XCM.RESOURCEID.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         XCM.CONTENT_MD5.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});

    /**
     * Twelve names; it has XCM.OID but not XCM.PATH, and it is the only list with
     * DAV.ROOT_VERSION.
     */
    private final static PropSetEntry HISTORY_PROP_SET = 
        new PropSetEntry(IVersionHistory.class, 
            new String[]{XCM.OID.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         DAV.ROOT_VERSION.qualifiedName});

    /**
     * Eighteen names: the nineteen of the IFile list without XCM.RESOURCE_TYPE.
     */
    private final static PropSetEntry VCR_PROP_SET = 
        new PropSetEntry(IVersionControlledResource.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
                         XCM.EXCLUSIVE_CHECKOUT.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});

    /**
     * Nineteen names, the same set and order as the ICollection and ICheckedOutResource lists, so
     * a change meant for all three must be made in each.
     */
    private final static PropSetEntry FILE_PROP_SET = 
        new PropSetEntry(IFile.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
                         XCM.EXCLUSIVE_CHECKOUT.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});

    /**
     * Identical to the IFile list, nineteen names in the same order.
     */
    private final static PropSetEntry COLLECTION_PROP_SET = 
        new PropSetEntry(ICollection.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
                         XCM.EXCLUSIVE_CHECKOUT.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});

    /**
     * Eighteen names, including DAV.AUTO_UPDATE and XCM.BASE_VERSION, which appear elsewhere only
     * in the IActivityContentMember list; it has DAV.CHECKED_OUT but no DAV.CHECKED_IN.
     */
    private final static PropSetEntry WORKING_RESOURCE_PROP_SET = 
        new PropSetEntry(IWorkingResource.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         DAV.PREDECESSOR_SET.qualifiedName,
                         DAV.AUTO_UPDATE.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         XCM.BASE_VERSION.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});

    /**
     * Six names, identical to the IPrincipalCollection list, including DAV.PRINCIPAL_URL,
     * DAV.ALTERNATE_URI_SET and DAV.GROUP_MEMBER_SHIP, which no other list uses.
     */
    private final static PropSetEntry PRINCIPAL_PROP_SET = 
        new PropSetEntry(IPrincipal.class, 
            new String[]{DAV.RESOURCETYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.PRINCIPAL_URL.qualifiedName,
                         DAV.ALTERNATE_URI_SET.qualifiedName,
                         DAV.GROUP_MEMBER_SHIP.qualifiedName});

    /**
     * Same six names and order as the IPrincipal list.
     */
    private final static PropSetEntry PRINCIPAL_COLLECTION_PROP_SET = 
        new PropSetEntry(IPrincipalCollection.class, 
            new String[]{DAV.RESOURCETYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.PRINCIPAL_URL.qualifiedName,
                         DAV.ALTERNATE_URI_SET.qualifiedName,
                         DAV.GROUP_MEMBER_SHIP.qualifiedName});

    /**
     * IActivityContentMember has no import, so it resolves from this package. Seventeen names: the
     * IWorkingResource list without DAV.DISPLAYNAME and DAV.CREATOR_DISPLAYNAME but with
     * XCM.RESOURCE_TYPE added.
     */
    private final static PropSetEntry ACTIVITY_CONTENT_MEMBER_PROP_SET = 
        new PropSetEntry(IActivityContentMember.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         DAV.PREDECESSOR_SET.qualifiedName,
                         DAV.AUTO_UPDATE.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         XCM.BASE_VERSION.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});

    /**
     * Eighteen names; compared with the IVersion list it adds DAV.BASELINE_COLLECTION and
     * DAV.WORKSPACE and drops DAV.VERSION_NAME, XCM.RESOURCEID, XCM.RESOURCE_TYPE,
     * XCM.CONTENT_MD5, XCM.FUSION and XCM.IS_FUSION.
     */
    private final static PropSetEntry BASELINE_CONTENT_PROP_SET = 
        new PropSetEntry(IBaseline.class, 
            new String[]{DAV.BASELINE_COLLECTION.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.SEQUENCE_NUMBER.qualifiedName,
                         XCM.ISVIRTUAL.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.CREATOR_WORKSPACE.qualifiedName,
                         DAV.PREDECESSOR_SET.qualifiedName,
                         DAV.SUCCESSOR_SET.qualifiedName,
                         DAV.ACTIVITY_SET.qualifiedName});

    /**
     * The shortest list, four names: DAV.WORKSPACE plus three XCM names used by no other entry.
     */
    private final static PropSetEntry INTEGRATION_PROP_SET = 
        new PropSetEntry(IIntegration.class, 
            new String[]{DAV.WORKSPACE.qualifiedName,
                         XCM.ISN.qualifiedName,
                         XCM.ACTIVITY.qualifiedName,
                         XCM.SOURCE_VSET.qualifiedName});

    /**
     * Fourteen names; it starts from the IActivity list, drops DAV.RESOURCETYPE, and adds four XCM
     * names of its own, among them two counts and XCM.MATERIALIZED.
     */
    private final static PropSetEntry PROPAGATION_LIST_PROP_SET = 
        new PropSetEntry(IPropagationList.class, 
            new String[]{XCM.VERSION_SET_STATE.qualifiedName,
                         XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.COMMENT.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         XCM.VSET_ELEMENT_COUNT.qualifiedName,
                         XCM.VSET_NON_IMPORTED_VERSION_COUNT.qualifiedName,
                         XCM.VSET_PROPAGATION_REQ_ID.qualifiedName,
                         XCM.MATERIALIZED.qualifiedName});
    
    /**
     * Eighteen names: the IFile list without XCM.FUSION but keeping XCM.IS_FUSION.
     */
    private final static PropSetEntry FUSION_PROP_SET = 
        new PropSetEntry(IFusion.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
                         XCM.EXCLUSIVE_CHECKOUT.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});
    
    /**
     * Nineteen names: the IFile list without XCM.IS_FUSION, with XCM.OPERATION_TYPE added at the
     * end and XCM.RESOURCE_TYPE placed after HAS_FOREIGN_CHECKOUT instead of near the start.
     */
    private final static PropSetEntry FUSIONMEMBER_PROP_SET = 
        new PropSetEntry(IFusionMember.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         XCM.EXCLUSIVE_CHECKOUT.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.OPERATION_TYPE.qualifiedName});

    /**
     * IVersionRelation has no import, so it resolves from this package. Nine names, with neither
     * XCM.OID nor XCM.PATH; apart from DAV.CREATOR_DISPLAYNAME, DAV.CREATIONDATE and
     * DAV.WORKSPACE, every name is one that no other list uses.
     */
    private final static PropSetEntry VERSIONRELATION_PROP_SET = 
        new PropSetEntry(IVersionRelation.class, 
            new String[]{XCM.CREATING_ACTIVITY.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         XCM.RELATION_TYPE.qualifiedName,
                         XCM.RELATION_SOURCE.qualifiedName,
                         XCM.RELATION_TARGET.qualifiedName,
                         XCM.COLLISION_STATE.qualifiedName,
                         XCM.COLLIDING_VERSION.qualifiedName,
                         DAV.WORKSPACE.qualifiedName});

    /**
     * Last entry, so it is passed in after all the others; its nineteen names match the IFile and
     * ICollection lists in set and order.
     */
    private final static PropSetEntry CHECKEDOUTRESOURCE_PROP_SET = 
        new PropSetEntry(ICheckedOutResource.class, 
            new String[]{XCM.OID.qualifiedName,
                         XCM.PATH.qualifiedName,
                         XCM.RESOURCE_TYPE.qualifiedName,
                         DAV.DISPLAYNAME.qualifiedName,
                         DAV.GETCONTENTTYPE.qualifiedName,
                         DAV.RESOURCETYPE.qualifiedName,
                         DAV.WORKSPACE.qualifiedName,
                         DAV.GETLASTMODIFIED.qualifiedName,
                         DAV.CREATIONDATE.qualifiedName,
                         DAV.CREATOR_DISPLAYNAME.qualifiedName,
                         DAV.CHECKED_IN.qualifiedName,
                         DAV.CHECKED_OUT.qualifiedName,
                         DAV.GETETAG.qualifiedName,
                         DAV.GETCONTENTLENGTH.qualifiedName,
                         XCM.DELETED.qualifiedName,
                         XCM.HAS_FOREIGN_CHECKOUT.qualifiedName,
                         XCM.EXCLUSIVE_CHECKOUT.qualifiedName,
                         XCM.FUSION.qualifiedName,
                         XCM.IS_FUSION.qualifiedName});
}
