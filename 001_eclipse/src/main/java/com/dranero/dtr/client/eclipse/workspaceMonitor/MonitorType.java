package com.dranero.dtr.client.eclipse.workspaceMonitor;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Type-safe enumeration of the workspace monitor types.
 */
public class MonitorType {
  // private members
  private String fMonitorType;
  /**
   * Both names are built on first use and cached per instance.
   */
  private QualifiedName fTypeQualifiedName;
  private QualifiedName fDepthQualifiedName;

  // types
  public static final MonitorType ADD = new MonitorType("ADD");
  public static final MonitorType DELETE =
    new MonitorType("DELETE");
  public static final MonitorType MOVE = new MonitorType("MOVE");
  public static final MonitorType EDIT = new MonitorType("EDIT");

  // private constractors
  private MonitorType(String monitorType) {
    fMonitorType = monitorType;
  }

  public String toString() {
    return fMonitorType;
  }

  /**
   * Built on first use, e.g. EDIT gives local name "_monitorType.EDIT" under qualifier
   * "com.dranero.dtr.client.eclipse".
   */
  public QualifiedName getTypeQualifiedName() {
    if (fTypeQualifiedName == null) {
      fTypeQualifiedName =
        new QualifiedName(
          "com.dranero.dtr.client.eclipse",
          "_monitorType." + fMonitorType);
    }
    return fTypeQualifiedName;
  }

  /**
   * The qualified name is created on first use and cached.
   * 
   * @return the qualified name of the depth property for this type
   */
  public QualifiedName getDepthQualifiedName() {
    if (fDepthQualifiedName == null) {
      fDepthQualifiedName =
        new QualifiedName(
          "com.dranero.dtr.client.eclipse",
          "_monitorDepth." + fMonitorType);
    }
    return fDepthQualifiedName;
  }

  /**
   * Returns array consisting of all defined monitor types.
   * 
   * @return all monitor types
   */
  public static MonitorType[] getAllTypes() {
    // Returns a new array on each call, so callers may change it freely.
    return new MonitorType[] { ADD, DELETE, MOVE, EDIT };
  }

}
