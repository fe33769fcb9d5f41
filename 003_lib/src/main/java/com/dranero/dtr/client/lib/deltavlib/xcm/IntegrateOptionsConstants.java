package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Shared option values that cannot change. Every setter throws IllegalAccessError, so no caller
 * can alter options that all other callers also see.
 */
public class IntegrateOptionsConstants implements IIntegrateOptions {
	
	/*
	 * Having no Complete/Forced options enable (or disabled) 
	 *  defaults to Complete Integrate.
	 */
	public static final IIntegrateOptions FORCE_INTEGRATE_VERSION = 
			new IntegrateOptionsConstants(Boolean.TRUE);
	public static final IIntegrateOptions KEEP_WORKSPACE_VERSION = 
		    new IntegrateOptionsConstants(Boolean.FALSE);
	
	/*
	 * True indicates Force Integrate
	 */
	protected Boolean forceIntegrate = null;
	
	private static final String ERROR_MESSAGE = 
		"Attempt to modify constant Integrate Option";
   
    
    /**
     * Protected, so new instances come only from here or from subclasses. A null flag leaves both
     * force and keep false.
     */
    protected IntegrateOptionsConstants( final Boolean forceIntegrate) {
        this.forceIntegrate = forceIntegrate;
    }
    
	/***
	 * If called, this mutator will throw an IllegalAccessError
	 */    
    public IIntegrateOptions setForceIntegrate() {
    	throw new IllegalAccessError(ERROR_MESSAGE);
    }
    
	/***
	 * If called, this mutator will throw an IllegalAccessError
	 */
    public IIntegrateOptions setKeepWorkspaceVersion() {
    	throw new IllegalAccessError(ERROR_MESSAGE);
    }
    
	/***
	 * If called, this mutator will throw an IllegalAccessError
	 */
    public IIntegrateOptions setPreviewOnly() {
    	throw new IllegalAccessError(ERROR_MESSAGE);
    }
    
	/***
	 * If called, this mutator will throw an IllegalAccessError
	 */
    public IIntegrateOptions setAutoCollisionResolution() {
    	throw new IllegalAccessError(ERROR_MESSAGE);
    }
    
    /**
     * Null counts as neither forced nor keep; TRUE means force and FALSE means keep.
     */
    public boolean isForceIntegrate() {
        return forceIntegrate != null && forceIntegrate.booleanValue();
    }
    public boolean isKeepWorkspaceVersion() {
        return forceIntegrate != null && !forceIntegrate.booleanValue();
    }
    /**
     * These constants never request preview or automatic collision resolution.
     */
    public boolean isPreviewOnly() {
        return false;
    }
    
    public boolean isAutoCollisionResolution() {
        return false;
    }
    
   public String toString() {
       StringBuffer strBuf = new StringBuffer();
       // A null flag also prints as force integrate, because only keep is tested here.
       if (isKeepWorkspaceVersion()) {
           strBuf.append("keep workspace version");
       } else {
           strBuf.append("force integrate");
       }
       
       if (isPreviewOnly()) {
           strBuf.append(", preview-only");
       }
       
       if (isAutoCollisionResolution()) {
           strBuf.append(", auto-collision-resolution = [true]");
       } else {
           strBuf.append(", auto-collision-resolution = [false]");
       }
       return strBuf.toString();
   }
}
