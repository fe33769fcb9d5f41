/*
 * Converts a merge preview response into three queues: updates, conflicts and ignored versions.
 * The constructor walks the response entries once and sorts each by its element name. For every
 * href in an entry it creates a version or version-controlled-resource proxy through the shared
 * proxy factory. Each queue is exposed as a one-pass iterator. A queue stays null when no entry of
 * its kind arrived, so the has* methods report whether a kind was present at all, not whether
 * items remain. The next* methods return null once a queue is exhausted or absent.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MergePreviewEntity;
import com.dranero.dtr.client.lib.deltavlib.IMergeConflict;
import com.dranero.dtr.client.lib.deltavlib.IMergePreview;
import com.dranero.dtr.client.lib.deltavlib.IMergeUpdate;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The VCM representation of a merge preview response.
 */
public class MergeImpl implements IMergePreview {
  /**
   * Null means no update entry was present; otherwise it is read forward once by nextUpdate and
   * never reset.
   */
  private Iterator updateIt;
  private Iterator conflictIt;
  private Iterator ignoreIt;

  /**
   * Merge preview implementation on client side.
   * 
   * @param connectionID
   * @param previewResponse
   * @throws VcmFailure  
   */
  public MergeImpl(IConnectionIdentifier connectionID, MergePreviewEntity previewResponse) throws VcmFailure {

    if (previewResponse == null) {
      throw new NullPointerException();
    }

    Iterator entries = previewResponse.getResources();

    // An empty preview leaves all three iterators null, so isEmpty returns true.
    if (entries != null || previewResponse.countResources() > 0) {
      initialize(entries, connectionID);
    }
  }

  // initializes the merge objects for the given iterator of merge entries.
  private void initialize(Iterator previewEntries, IConnectionIdentifier connectionID) throws VcmFailure {
    Collection  updates    = null;
    Collection  conflicts  = null;
    Collection  ignores    = null;
    Element     nextEntry;
    IVersion    version;
    IVersion    commonAncestor;
    IVersionControlledResource target;

    // Proxies are created only from hrefs and carry no loaded properties.
    IResourceFactory proxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();

    while (previewEntries.hasNext()) {
      nextEntry = (Element)previewEntries.next();
      version = null;
      commonAncestor = null;
      target = null;
      // Each known child holds its href as the value of its first child. If a child name repeats,
      // the later one overwrites the earlier. Children with other names are skipped.
      for (Element child = nextEntry.firstChild(); child != null; child = child.next()) {
        if ("version".equals(child.getName())) {
          version = proxyFactory.createVersion(connectionID, child.firstChild().getValue());
        }
        
        if ("target".equals(child.getName())) {
          target = proxyFactory.createVCR(connectionID, child.firstChild().getValue());
        }
        
        if ("common-ancestor".equals(child.getName())) {
          commonAncestor = proxyFactory.createVersion(connectionID, child.firstChild().getValue());
        }
      }
      
      // The lists are created lazily, so a kind with no entries keeps a null list and, in turn, a
      // null iterator. The has* methods rely on that null.
      if ("update-preview".equals(nextEntry.getName())) {
        if (updates == null) {
          updates = new ArrayList();
        }

        // An update keeps only the incoming version and the target; any common-ancestor child is
        // not used here.
        updates.add(new Update(version, target));
        
      } else if ("conflict-preview".equals(nextEntry.getName())) {
        if (conflicts == null) {
          conflicts = new ArrayList();
        }

        // Note that the Conflict constructor takes the source first and then the common ancestor,
        // in that order.
        conflicts.add(new Conflict(version, commonAncestor, target));
        
      } else if ("ignore-preview".equals(nextEntry.getName())) {
        if (ignores == null) {
          ignores = new ArrayList();
        }
        
        // An ignore entry holds no version child; its own first child's value is taken directly as
        // the href of the version.
        IVersion ver = proxyFactory.createVersion(connectionID, nextEntry.firstChild().getValue());
        ignores.add(ver);
      }
    }

    // initialize all iterators
    updateIt = updates != null ? updates.iterator() : null;
    conflictIt = conflicts != null ? conflicts.iterator() : null;
    ignoreIt = ignores != null ? ignores.iterator() : null;
  }

  /**
   * Stays true after every conflict has been read through nextConflict, because the iterator is
   * not cleared when exhausted.
   */
  public boolean hasConflicts() {
    return conflictIt != null;
  }

  public boolean hasUpdates() {
    return updateIt != null;
  }

  public boolean isEmpty() {
    return updateIt == null && conflictIt == null && ignoreIt == null;
  }

  public boolean hasIgnores() {
    return ignoreIt != null;
  }

  /*-------------------------------------------------------------------------
   * access to conflict previews
   *-------------------------------------------------------------------------*/
  public IMergeConflict nextConflict() {
    // Returns null both when no conflicts arrived and when all of them have already been returned.
    if (conflictIt != null && conflictIt.hasNext()) {
      return (Conflict)conflictIt.next();
    }
    return null;
  }

  public IVersion nextIgnore() {
    if (ignoreIt != null && ignoreIt.hasNext()) {
      return (IVersion)ignoreIt.next();
    }
    return null;
  }

  /*-------------------------------------------------------------------------
   * access to update previews
   *-------------------------------------------------------------------------*/
  public IMergeUpdate nextUpdate() {
    if (updateIt != null && updateIt.hasNext()) {
      return (Update)updateIt.next();
    }
    return null;
  }

  
/**
 * Holds one planned update: the version being merged in and the resource it would be applied to.
 */
private static class Update implements IMergeUpdate {
  private IVersion source;
  private IVersionControlledResource target;

  // //////////////////////////////////////////////////////////
  // constructor
  // //////////////////////////////////////////////////////////
  Update(IVersion source, IVersionControlledResource target) {
    this.source = source;
    this.target = target;
  }

  // //////////////////////////////////////////////////////////
  // access to data
  // //////////////////////////////////////////////////////////
  public IVersion getSource() {
    return source;
  }

  public IVersionControlledResource getTarget() {
    return target;
  }
}


/**
 * Holds one conflicting pair plus their common ancestor, all as proxies built from the preview's
 * hrefs.
 */
private static class Conflict implements IMergeConflict {
  private IVersion                     commonAncestor;
  private IVersion                     source;
  private IVersionControlledResource   target;
  private boolean                      automerge;

  // //////////////////////////////////////////////////////////
  // constructor
  // //////////////////////////////////////////////////////////
  Conflict(IVersion source, IVersion commonAncestor, IVersionControlledResource target) {
    this.source = source;
    this.commonAncestor = commonAncestor;
    this.target = target;
  }

  // //////////////////////////////////////////////////////////
  // access to data
  // //////////////////////////////////////////////////////////
  public IVersion getCommonAncestor() {
    return commonAncestor;
  }

  public IVersion getSource() {
    return source;
  }

  public IVersionControlledResource getTarget() {
    return target;
  }
}

}
