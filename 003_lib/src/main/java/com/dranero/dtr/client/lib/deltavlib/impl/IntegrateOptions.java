/*
 * Holds the options for an integrate command; each setter returns this same instance, so calls can
 * be chained. Forcing and keeping the workspace version share the one inherited forceIntegrate
 * field, so whichever setter is called last wins. Preview and automatic collision resolution are
 * separate flags that cannot be cleared once set.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateOptions;
import com.dranero.dtr.client.lib.deltavlib.xcm.IntegrateOptionsConstants;

public class IntegrateOptions extends IntegrateOptionsConstants {
    private boolean previewOnly = false;
    private boolean autoCollisionResolution = false;

    protected IntegrateOptions(Boolean forceIntgr) {
        super(forceIntgr);
    }

    /**
     * Package-private default that passes null as the force setting until a setter replaces it.
     */
    IntegrateOptions(){
      super(null);
    }

    public IIntegrateOptions setForceIntegrate() {
        forceIntegrate = Boolean.TRUE;
        return this;
    }

    public IIntegrateOptions setKeepWorkspaceVersion() {
        forceIntegrate = Boolean.FALSE;
        return this;
    }

    public IIntegrateOptions setPreviewOnly() {
        previewOnly = true;
        return this;
    }

    public IIntegrateOptions setAutoCollisionResolution() {
        autoCollisionResolution = true;
        return this;
    }

    public boolean isPreviewOnly() {
        return previewOnly;
    }

    public boolean isAutoCollisionResolution() {
        return autoCollisionResolution;
    }
  }
