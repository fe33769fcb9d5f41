/*
 * Static helpers for folder items. sortItems orders an array in place, with generic folders first
 * and then by case-insensitive toString. The print helper hands a context to PropertiesFeature for
 * its info output.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.impl.PropertiesFeature;

import java.util.Arrays;
import java.util.Comparator;

public class VfsUtil {

	private VfsUtil() {
	}

  /**
   * Returns the same array it received, sorted in place. A null array comes back after a warning,
   * and arrays of length 0 or 1 come back untouched.
   */
  public static Object[] sortItems(Object[] items) {
    if (items == null) {
      Logbook.getWarnChapter().println("Items in VfsUtil.sortItems is <null>.");
      Logbook.getWarnChapter().flush();
      return items;      
    }
    if (items.length < 2) {
      return items;
    }

    Arrays.sort(items, new Comparator() {
      public int compare(Object o1, Object o2) {
        if(o1 instanceof IVfsFolderItem) {
          IVfsFolderItem item1 = (IVfsFolderItem) o1;
          // The second object is cast without a type check, so any array that contains a folder
          // item is expected to hold only folder items.
          IVfsFolderItem item2 = (IVfsFolderItem) o2;     
          if (item2 == null) {
            Logbook.getWarnChapter().println("Second argument in VfsUtil.sortItems.compare is <null>.");
            Logbook.getWarnChapter().flush();
            return 1;
          }
          // For example, a folder (asGenericFolder non-null) against a file (null) gives -1, so
          // folders come first. If both or neither are folders, the name comparison below decides.
          if(item1.asGenericFolder() != null && item2.asGenericFolder() == null)
            return -1;
          else if(item1.asGenericFolder() == null && item2.asGenericFolder() != null)
            return 1;
        }
        // Apart from the null second folder item handled above, any null element aborts the sort
        // with IllegalStateException after a warning.
        if (o1 == null || o2 == null) {
          Logbook.getWarnChapter().println("Argument in VfsUtil.sortItems.compare is <null>.");
          Logbook.getWarnChapter().flush();
          throw new IllegalStateException("Can't compare <null> arguments.");
        }      
        String o1String = o1.toString();
        String o2String = o2.toString();
        if (o1String == null || o2String == null) {
          Logbook.getWarnChapter().println("Argument's toString in VfsUtil.sortItems.compare is <null>.");
          Logbook.getWarnChapter().flush();
          throw new IllegalStateException("Can't compare <null> toString'ed arguments.");
        }
        // For example, "beta" against "Alpha" gives a positive value, so "Alpha" sorts first
        // whatever the letter case.
        return o1String.compareToIgnoreCase(o2String);
      }
    });
    return items;
  }
  
  /** 
   * Prints information about the local version and corresponding remote version
   * for the given context.
   * 
   * @param   context
   */
  public static void printVfsLocalAndRemoteVersionInfo(IVfsContext context) {
          
  	(new PropertiesFeature()).printInfoProperties(context);
  }
  
}
