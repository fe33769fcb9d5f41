/*
 * Turns the workspace root into a flat array of ExcludedElement rows, one for each resource that
 * the workspace monitor reports as excluded for a given monitor type. The outer loop runs over
 * monitor types and the inner loop over projects, so rows come out grouped by type and then by
 * project. Each row's depth is read from a persistent property on the resource that is specific to
 * that type.
 */
package com.dranero.dtr.client.eclipse.preference.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.workspaceMonitor.MonitorType;
import com.dranero.dtr.client.eclipse.workspaceMonitor.WorkspaceMonitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * ExcludedResourcesContentProvider is used in {@link ExcludedResourcesDialog} for providing content to the table.
 * 
 */
public class ExcludedResourcesContentProvider implements IStructuredContentProvider {
  private static final Location LOCATION = Location.getLocation(ExcludedResourcesContentProvider.class);

  /**
   * Any input other than a workspace root yields an empty array, so the table shows no rows.
   */
  public Object[] getElements(Object inputElement) {
    if (inputElement instanceof IWorkspaceRoot) {
      List out = new ArrayList();
      IWorkspaceRoot root = (IWorkspaceRoot) inputElement;
      IProject[] project = root.getProjects();
      MonitorType[] allTypes = MonitorType.getAllTypes();

      for (int k = 0; k < allTypes.length; k++) {
        for (int i = 0; i < project.length; i++) {
          IResource[] res = WorkspaceMonitor.getInstance().getExcludedResources(project[i], allTypes[k]);
          for (int j = 0; j < res.length; j++) {
            try {
              // The depth is stored as text under a property name that differs for each monitor
              // type; the same resource may appear once for each type that excludes it.
              String depth = res[j].getPersistentProperty(allTypes[k].getDepthQualifiedName());
              // A stored depth of -1 is shown as the localized "infinite" label; any other value
              // is kept as the stored string, for example "1" stays "1".
              if (Integer.parseInt(depth) == -1) {
                depth = Messages.getString("ExcludedResourcesContentProvider.Infinite.label");
              }
              ExcludedElement element = new ExcludedElement(res[j], allTypes[k], depth);
              out.add(element);
            } catch (CoreException e) {
              // A failed property read is logged, and only that resource is left out; the rest of
              // the loop goes on.
              LogUtil.logCaughtException(LOCATION, e);
            }
          }
        }
      }
      return out.toArray();
    } else
      return new Object[] {};
  }

  public void dispose() {
    // NOP
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    // NOP
  }

}
