package com.dranero.dtr.client.eclipse.ui.clientConfig;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.config.IClient;
import com.dranero.dtr.client.lib.vfs.config.IMountPoint;
import com.dranero.dtr.client.lib.vfs.config.IRepositoryServer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Mount points are grouped under the connection template of their repository server. Each mount
 * point has two children, its remote path and its local path.
 */
class MountPointTreeContentProvider implements ITreeContentProvider {

  /**
   * This map is filled only by getElements and cleared at the start of each call. getChildren,
   * getParent and mountPoints() see nothing before getElements has run.
   */
  private Map m_mpAndTemplate = new HashMap(); // maps (IMountPoint, IConnectionTemplate)

  public Object[] getChildren(Object parentElement) {
    if(parentElement instanceof IConnectionTemplate) {
      // return series of mount points
      Set mountPoints = new HashSet();
      // The whole map is scanned once per template, and template equals decides the grouping.
      for(Iterator iter = m_mpAndTemplate.keySet().iterator(); iter.hasNext();) {
        IMountPoint mp = (IMountPoint)iter.next();

        IConnectionTemplate template = (IConnectionTemplate)m_mpAndTemplate.get(mp);
        // The template is never null, since getElements stores only non-null templates.
        if(template.equals(parentElement)) {
          mountPoints.add(mp);
        }
      }
      return getSortedArray(Util.getArrayFromIterator(  mountPoints.iterator(),
                                                        IMountPoint.class));
    }
    else if(parentElement instanceof IMountPoint) {
      // return objects representing the MP's remote and local view
      return new Object[] { new MountPointRemotePath((IMountPoint)parentElement), new MountPointLocalPath((IMountPoint)parentElement) };
    }
    // remote view is a leaf. return "no childs"-placeholder
    return new Object[] {};
  }

  public Object getParent(Object element) {
    if(element instanceof IMountPoint) {
      // Returns null for a mount point that was never mapped.
      return (IConnectionTemplate)m_mpAndTemplate.get(element);
    }
    else if(element instanceof MountPointRemotePath) {
      return ((MountPointRemotePath)element).mountPoint;
    }
    else if(element instanceof MountPointLocalPath) {
      return ((MountPointLocalPath)element).mountPoint;
    }
    return null;
  }

  public boolean hasChildren(Object element) {
    // Templates always report children, even those added only for servers without mount points.
    return (element instanceof IConnectionTemplate) || (element instanceof IMountPoint) ? true
                                                                                       : false;
  }

  public Object[] getElements(Object inputElement) {
    m_mpAndTemplate.clear();
    if(inputElement instanceof IClient) {
      // iterate through all MPs and map MPs to connection templates
      Set templates = new HashSet();
      Iterator iter = ((IClient)inputElement).mountPoints();
      // put mount points into the mount point map
      while(iter.hasNext()) {
        IMountPoint mp = (IMountPoint)iter.next();
        // A mount point whose server URL has no connection template is left out of the tree.
        IConnectionTemplate template = ClientConfigurationUtil.getConnectionTemplate(mp.getRepositoryServer().getUrl());
        if(template != null) {
          m_mpAndTemplate.put(mp, template);
          templates.add(template);
        }
      }
      // put all existing rep servers into root's childs list
      iter = ((IClient)inputElement).getLogicalSystem().repositoryServers();
      while(iter.hasNext()) {
        IConnectionTemplate template = ClientConfigurationUtil.getConnectionTemplate(((IRepositoryServer)iter.next()).getUrl());
        // Servers without mapped mount points still appear as root nodes. The set already merges
        // equal templates.
        if(template != null && !m_mpAndTemplate.containsValue(template)) {
          templates.add(template);
        }
      }
      return getSortedArray(Util.getArrayFromIterator(  templates.iterator(),
                                                        IConnectionTemplate.class));
    }

    // every other input element represents nothing (so no childs)
    return new Object[] {};
  }

  /**
   * Sorts in place and returns the same array. A null array passes through with a warning.
   */
  private Object[] getSortedArray(Object[] elements) {
    if(elements == null) {
      Logbook.getWarnChapter().println("Mount point elements in getSortedArray is <null>.");
      Logbook.getWarnChapter().flush();
      return elements;
    }

    // sort array to display alphabetically sorted entries
    Arrays.sort(elements, new Comparator() {

      // Both arguments are assumed to be of the same kind, which holds for the single-kind arrays
      // sorted here. An element of neither kind leaves the strings null and throws.
      public int compare(Object elm1, Object elm2) {
        if(elm1 == null || elm2 == null) {
          Logbook.getWarnChapter().println("Argument in getSortedArray.compare is <null>.");
          Logbook.getWarnChapter().flush();
          throw new IllegalStateException("Can't compare <null> arguments.");
        }

        String str1 = null;
        String str2 = null;

        if(elm1 instanceof IConnectionTemplate) {
          str1 = ((IConnectionTemplate)elm1).getUrl();
          str2 = ((IConnectionTemplate)elm2).getUrl();
        }
        else if(elm1 instanceof IMountPoint) {
          str1 = ((IMountPoint)elm1).getRelativeRemoteRoot();
          str2 = ((IMountPoint)elm2).getRelativeRemoteRoot();
        }

        if(str1 == null || str2 == null) {
          Logbook.getWarnChapter().println("Argument's toString in getSortedArray.compare is <null>.");
          Logbook.getWarnChapter().flush();
          throw new IllegalStateException("Can't compare <null> toString'ed arguments.");
        }

        // String.compareTo is ordinal and case-sensitive, so "B" sorts before "a".
        return str1.compareTo(str2);
      }
    });

    return elements;
  }

  public void dispose() {
    // nothing to dispose
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    // NOP
  }

  // mount points collected by getElements()
  protected Iterator mountPoints() {
    // This is the live key set of the map, so remove() on the iterator drops the mapping.
    return m_mpAndTemplate.keySet().iterator();
  }

}
