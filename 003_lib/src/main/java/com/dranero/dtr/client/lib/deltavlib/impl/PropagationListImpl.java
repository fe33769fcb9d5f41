/*
 * Propagation-list resource layered on VersionSet. Each getter reads one XCM property and converts
 * it, raising VcmFailure where the value is missing or malformed. close, materialize and
 * dematerialize write properties back. Version and integration sets are resolved into resources
 * through getResources, and version paths are decoded from the raw href set.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class PropagationListImpl extends VersionSet implements IPropagationList {

    public PropagationListImpl(final BaseResource resource) {
        super(resource);
    }

    public PropagationListImpl(final IConnectionIdentifier connectionID, final String path) throws InvalidPathException {
        super(connectionID, path);
    }

    /**
     * A propagation list offers no file, collection, fusion, fusion-member or version-controlled
     * view, and each of these getters returns null.
     */
    public IFile getAsFile() throws VcmFailure {
        return null;
    }

    public ICollection getAsCollection() throws VcmFailure {
        return null;
    }

    public IFusion getAsFusion() throws VcmFailure {
        return null;
    }

    public IFusionMember getAsFusionMember() throws VcmFailure {
        return null;
    }

    public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
        return null;
    }

    protected IPropertyNameIterator getInitialPropertyNames() {
        // The initial property names are looked up by the IPropagationList interface.
        return getInitialPropertyNames(IPropagationList.class);
    }

    /**
     * The getVersionSet() method return all the versions of the propagation list.
     * @throws VcmFailure
     */
    public IVersion[] getVersionSet() throws VcmFailure {
        // The cast succeeds only if getResources builds an IVersion[] for MC_VERSION.
        return (IVersion[]) getResources(XCM.VERSION_SET, ResourceMetaClass.MC_VERSION, true);
    }

    /**
     * The getVersionsPaths() method return the paths of all the versions referenced in the propagation list.
     * @throws VcmFailure
     */
    public String[] getVersionsPaths() throws VcmFailure {
        // A missing property raises a 404 VcmFailure. A property that is present but has no href
        // set returns null rather than an empty array.
        if (getProperty(XCM.VERSION_SET) != null) {
            String[] hrefs = getPropertyHrefSetValue(XCM.VERSION_SET);
            return hrefs != null ? PathUtil.decodePathSet(hrefs) : null;
        }
        throw new VcmFailure("property [" + XCM.VERSION_SET.qualifiedName + "] was NOT FOUND", 404);
    }

    public IIntegration[] getIntegrationSet() throws VcmFailure {
        // Same lookup as getVersionSet, using the integration metaclass and an IIntegration[]
        // cast.
        return (IIntegration[]) getResources(XCM.INTEGRATION_SET, IntegrationImpl.METACLASS, true);
    }

    public int getVersionSetElementCount() throws VcmFailure {
        // An absent value gives a 404 VcmFailure. A non-numeric value such as "12a" gives a
        // VcmFailure carrying the parser message.
        String vsetCount = getPropertyStringValue(XCM.VSET_ELEMENT_COUNT);
        if (vsetCount != null) {
            try {
                return Integer.parseInt(vsetCount);
            }
            catch (NumberFormatException e) {
                throw new VcmFailure(e.getMessage());
            }
        }

        throw new VcmFailure("property [" + XCM.VSET_ELEMENT_COUNT.qualifiedName + "] was NOT FOUND", 404);
    }

    public int getNonImportedVersionCount() throws VcmFailure {
        // There is no absence check here, unlike getVersionSetElementCount. A missing value
        // reaches Integer.parseInt as null, which throws NumberFormatException, so it ends as a
        // VcmFailure with no 404 code.
        String nonImportedCount = getPropertyStringValue(XCM.VSET_NON_IMPORTED_VERSION_COUNT);
        try {
            return Integer.parseInt(nonImportedCount);
        }
        catch (NumberFormatException e) {
            throw new VcmFailure(e.getMessage());
        }
    }

    public boolean isClosed() throws VcmFailure {
        String propListState = getPropertyStringValue(XCM.VERSION_SET_STATE);
        // The case-sensitive match is against "closed"; a missing state property gives false.
        return "closed".equals(propListState);
    }

    public void close() throws VcmFailure {
        // Writes the name of the CLOSED constant as the state, which is the property that isClosed
        // reads back.
        setProperty(XCM.VERSION_SET_STATE, VersionSetGroupState.CLOSED.getName());
    }

    public String getPropagationRequestID() throws VcmFailure {
        return getPropagationRequestId();
    }

    public boolean isMaterialized() throws VcmFailure {
        IProperty materializedProperty = getProperty(XCM.MATERIALIZED);
        // There are three outcomes. T or F in any case maps to true or false, any other value or
        // null raises VcmFailure, and an absent property counts as materialized.
        if (materializedProperty != null) {
            if (materializedProperty.getValue() != null) {
                if (materializedProperty.getValue().equalsIgnoreCase("T"))
                    return true;
                else if (materializedProperty.getValue().equalsIgnoreCase("F"))
                    return false;
                else
                    throw new VcmFailure("found unexpected value for property [" + XCM.MATERIALIZED.qualifiedName + "] [" + materializedProperty.getValue() + "]");
            }
            else
                throw new VcmFailure("found unexpected value for property [" + XCM.MATERIALIZED.qualifiedName + "] [NULL]");
        }
        return true;
    }

    public void materialize() throws VcmFailure {
        IPropertyFactory pf = PropertyFactoryAccess.getFactory();
        // Writes "T", which isMaterialized reads as true; the property is sent as a one-element
        // batch through setProperties.
        IProperty materializedProperty = pf.createStringProperty(XCM.MATERIALIZED, "T");
        setProperties(new IProperty[]{materializedProperty});
    }

    public void dematerialize() throws VcmFailure {
        IPropertyFactory pf = PropertyFactoryAccess.getFactory();
        IProperty materializedProperty = pf.createStringProperty(XCM.MATERIALIZED, "F");
        // Writes "F", which isMaterialized reads as false.
        setProperties(new IProperty[]{materializedProperty});
    }
}
