/*
 * Bundles a propagation list with its versions and integrations. The three public fields are
 * assigned directly by whoever builds the object. Each getter returns the field itself, so the
 * arrays are shared with the caller rather than copied, and they are null if never set.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationListComposite;

/**
 * Holds references to the propagation list, its set of versions and
 * integrations.
 * 
 * @see com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList
 */
public class PropagationListComposite implements IPropagationListComposite
{

    public IPropagationList propagationList;
    public IVersion[] versionSet;
    public IIntegration[] integrationSet;

    public IPropagationList getPropagationList()
    {
        return propagationList;
    }

    public IVersion[] getVersionSet()
    {
        return versionSet;
    }

    public IIntegration[] getIntegrationSet()
    {
        return integrationSet;
    }  
    
}
