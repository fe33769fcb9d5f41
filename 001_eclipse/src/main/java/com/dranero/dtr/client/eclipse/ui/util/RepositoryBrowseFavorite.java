package com.dranero.dtr.client.eclipse.ui.util;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.util.ConfigurationUtil;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Manages the repository browse favorites, which are stored per clientdef
 * in a configuration file.
 */
public class RepositoryBrowseFavorite 
{
  private final static Location LOCATION = Location.getLocation(RepositoryBrowseFavorite.class);

  private static File favoritesFile;

  /**
   * Entries read "clientName<browsePath>favoriteName", kept sorted.
   */
  private static TreeSet allFavoriteEntries;
  /**
   * Entries of other clientdefs, kept only so persist can write them back.
   */
  private static TreeSet others;
  /**
   * Maps "clientName<browsePath" to the favorite name for the clientdef loaded last.
   */
  private static TreeMap currentFavorites;

  static {
    favoritesFile = ConfigurationUtil.getConfigFile(".favorites"); //$NON-NLS-1$
    allFavoriteEntries = new TreeSet();
    others = new TreeSet();
    currentFavorites = new TreeMap();
    RepositoryBrowseFavorite.depersist(); //load the stored favorites into allFavoriteEntries
  }

  /**
   * Add a new favorite.
   * @param favoriteItem the repository item we want to add to the favorite list.
   * @param favoriteName optional favorite name
   */
  public static void addFavorite(IVfsFolderItem favoriteItem, String favoriteName)
  {
    try {
      getFavoritesForClientdef(favoriteItem.getContext().getClientName()); // so persist keeps the stored favorites
      // For example client C1, path /ws/a and name fav give the key "C1</ws/a" and the entry
      // "C1</ws/a>fav".
      String favorite = favoriteItem.getContext().getClientName()+ "<" + favoriteItem.getBrowsePath(); //$NON-NLS-1$
      currentFavorites.put(favorite, favoriteName);
      favorite = favorite + ">" + favoriteName; //$NON-NLS-1$
      allFavoriteEntries.add(favorite);
    } catch (VfsException x) {
      LogUtil.logCaughtException(LOCATION, x);
      return;
    }
   // Runs only when the key could be built.
   RepositoryBrowseFavorite.persist();
  }

  /**
   * Return a TreeMap containing all favorites stored for this clientdef.
   * @param clientdefName the clientdef name identifying the filtered group of favorites.
   */
  public static TreeMap getFavoritesForClientdef(String clientdefName)
  {
    // Each matching entry is split at its first '>' into key and name.
    currentFavorites.clear();
    others.clear();

    String clientdef = clientdefName + "<"; //$NON-NLS-1$
    Iterator iter = allFavoriteEntries.iterator();
    while(iter.hasNext()) {
      String entry = (String)iter.next();
      if (entry.startsWith(clientdef)) {
        currentFavorites.put(entry.substring(0, entry.indexOf(">")), entry.substring(entry.indexOf(">") + 1)); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        // persist writes only others and currentFavorites. addFavorite runs this method first; a
        // delete relies on the view menu having run it, or the entries of other clientdefs drop out.
        others.add(entry); // all other entries which did not match the current clientdef simply stored for re-write
      }
    }
    return currentFavorites;
  }
  
  /**
   * Navigate to a favorite.
   * Return false if an invalid gotoItem is supplied.
   * @param treeViewer the viewer in which the selection is to be set.
   * @param gotoItem the item to which we want to point.
   */
  public static boolean gotoFavorite(TreeViewer treeViewer, IVfsFolderItem gotoItem)
  {
    if(gotoItem == null)
    	return false;
    
    treeViewer.setSelection(new StructuredSelection(gotoItem), true);
    return treeViewer.testFindItem(gotoItem) != null;
  }

  /**
   * Delete a favorite.
   * @param clientdefName the clientdef name of the favorite.
   * @param path the browse path of the favorite.
   */
  public static void deleteFavorite(String clientdefName, String path) 
  {
    String entry = clientdefName + "<" + path; //$NON-NLS-1$
    // The full entry is rebuilt from the loaded name, so the clientdef must have been loaded
    // first.
    allFavoriteEntries.remove(entry + ">" + currentFavorites.get(entry)); //$NON-NLS-1$
    currentFavorites.remove(entry);
    RepositoryBrowseFavorite.persist();
  }

  /**
   * Restore favorites from file.
   */
  public static void depersist()
  {
    // A missing or unreadable file is logged and leaves all three collections empty.
    allFavoriteEntries.clear();
    currentFavorites.clear();
    others.clear();

    try {
      FileReader fr = new FileReader(favoritesFile);
      BufferedReader br = new BufferedReader(fr);

      String line;
      while((line = br.readLine()) != null) {
         allFavoriteEntries.add(line);
      }
      br.close();
      fr.close();
    } catch (IOException x) {
      LogUtil.logException(LOCATION, x);
    }
  }

  /**
   * Persist favorites to file.
   */
  private static void persist()
  {
    Iterator iter = currentFavorites.keySet().iterator();

    while(iter.hasNext()) {
      String entry = (String)iter.next();
      others.add(entry.concat(">").concat((String)currentFavorites.get(entry))); //$NON-NLS-1$
    }

    try {
      FileWriter fw = new FileWriter(favoritesFile);
      BufferedWriter bw = new BufferedWriter(fw);

      iter = others.iterator();
      while(iter.hasNext()) {
        String entry = (String)iter.next();
        bw.write(entry);
        bw.newLine();
      }
      bw.close();
      fw.close();
      // Cleared only after a successful write; the next getFavoritesForClientdef refills both.
      currentFavorites.clear();
      others.clear();
    } catch (IOException x) {
      LogUtil.logException(LOCATION, x);
    }
  }
}
