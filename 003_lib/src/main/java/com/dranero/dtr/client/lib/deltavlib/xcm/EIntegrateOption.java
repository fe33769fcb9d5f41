/*
 * Provides two shared constant integrate options, one that keeps the target workspace's version
 * (flag FALSE) and one that forces the activity's version (flag TRUE). Attempts to switch between
 * them throw. setPreviewOnly and setAutoCollisionResolution instead return a new instance carrying
 * the added flag, so the shared constants themselves never change.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

public final class EIntegrateOption implements IIntegrateOptions
{
  private Boolean forceIntegrate = null;
  private String name;

  private static final String ERROR_MESSAGE = "Attempt to modify constant Integrate Option";
  
  /**
   * The version of the target workspace is integrated.
   */
  public static final EIntegrateOption KEEP_WORKSPACE_VERSION = new EIntegrateOption("XCM:keep-workspace-version", Boolean.FALSE);

  /**
   * The according version of this activity is integrated.
   */
  public static final EIntegrateOption FORCE_INTEGRATE_VERSION = new EIntegrateOption("XCM:force-integrate-version", Boolean.TRUE);

  private EIntegrateOption(String name, Boolean forceIntegrate)
  {
    this.name = name;
    this.forceIntegrate = forceIntegrate;
  }
  
  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }

  public IIntegrateOptions setForceIntegrate()
  {
    throw new IllegalAccessError(ERROR_MESSAGE);
  }

  public IIntegrateOptions setKeepWorkspaceVersion()
  {
    throw new IllegalAccessError(ERROR_MESSAGE);
  }
  
  private boolean previewOnly = false;
  private boolean autoCollisionResolution = false;

  public IIntegrateOptions setPreviewOnly()
  {
    // The copy keeps the name, the force flag and the auto-resolution flag. A second call on the
    // returned copy therefore adds to the first call's flags instead of resetting them.
    EIntegrateOption copy = new EIntegrateOption(name, forceIntegrate);
    copy.previewOnly = true;
    copy.autoCollisionResolution = autoCollisionResolution;
    return copy;
  }

  public IIntegrateOptions setAutoCollisionResolution()
  {
    EIntegrateOption copy = new EIntegrateOption(name, forceIntegrate);
    copy.previewOnly = previewOnly;
    copy.autoCollisionResolution = true;
    return copy;
  }

  public boolean isForceIntegrate()
  {
    // A null flag makes both this check and isKeepWorkspaceVersion return false.
    return (forceIntegrate != null) && (forceIntegrate.booleanValue() == true);
  }

  public boolean isKeepWorkspaceVersion()
  {
    return (forceIntegrate != null) && (forceIntegrate.booleanValue() == false);
  }
  
  public boolean isPreviewOnly()
  {
    return previewOnly;
  }

  public boolean isAutoCollisionResolution()
  {
    return autoCollisionResolution;
  }
}
