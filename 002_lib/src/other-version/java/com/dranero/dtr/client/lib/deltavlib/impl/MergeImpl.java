/*
 * Splits a server merge-preview response into three groups: updates, conflicts and ignored
 * versions. The constructor walks the response entries once, creating version and
 * version-controlled-resource proxies from the values each entry holds, and keeps one iterator per
 * non-empty group. hasUpdates, hasConflicts, hasIgnores and isEmpty only test whether a group had
 * entries. The next* methods consume that group's single iterator, so each item can be read once
 * per instance, and the groups can be read in any order.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IMergeConflict;
import com.dranero.dtr.client.lib.deltavlib.IMergePreview;
import com.dranero.dtr.client.lib.deltavlib.IMergeUpdate;
import com.dranero.dtr.client.lib.deltavlib.IResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MergePreviewEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation for the {@link com.dranero.dtr.client.lib.deltavlib.IMergePreview}
 * interface.
 * 
 */
public class MergeImpl implements IMergePreview
{
  /**
   * Each iterator is null when its group had no entries. That null is what the has* methods and
   * isEmpty report, regardless of how far the iterator has been consumed.
   */
  private Iterator updateIt;
  private Iterator conflictIt;
  private Iterator ignoreIt;

  public MergeImpl(int conTemplID, MergePreviewEntity previewResponse) throws VcmFailure
  {
    if (previewResponse == null)
      throw new NullPointerException();
    Iterator mergePreviews = previewResponse.getResources();
    if ((mergePreviews != null) || (previewResponse.countResources() > 0))
      initialize(mergePreviews, conTemplID);
  }

  private void initialize(Iterator previewEntries, int conTemplID) throws
      VcmFailure
  {
    // we store the previews for each
    //   DAV:update, DAV:conflict, DAV:ignore
    // so that each can have separate iterator over that resources.
    Collection updates = null;
    Collection conflicts = null;
    Collection ignores = null;
    // All proxies are made through the shared resource factory manager for the same connection
    // template.
    IResourceFactory proxyFactory = ResFactoryMgrImpl.getInstance().getProxyFactory();
    while (previewEntries.hasNext())
    {
      Element entry = (Element) previewEntries.next();
      IVersion source = null;
      IVersion commonAncestor = null;
      IVersionControlledResource target = null;
      // Scans the entry's children for the source version, the target resource and the common
      // ancestor. Each takes the value of its own first child, and any that is absent stays null.
      for (Element sub = entry.firstChild(); (sub != null); sub = sub.next())
      {
        if ("version".equals(sub.getName()))
          source = proxyFactory.createVersion(conTemplID, sub.firstChild()
              .getValue());
        if ("target".equals(sub.getName()))
          target = proxyFactory.createVCR(
              conTemplID, sub.firstChild().getValue());
        if ("common-ancestor".equals(sub.getName()))
          commonAncestor = proxyFactory.createVersion(conTemplID, sub
              .firstChild().getValue());
      }
      // An update keeps only source and target; the common ancestor is kept only for conflicts.
      // Entries with any other name are dropped.
      if ("update-preview".equals(entry.getName()))
      {
        if (updates == null)
          updates = new ArrayList();
        updates.add(new Update(source, target));
      }
      else
        if ("conflict-preview".equals(entry.getName()))
        {
          if (conflicts == null)
            conflicts = new ArrayList();
          conflicts.add(new Conflict(source, commonAncestor, target));
        }
        else
          if ("ignore-preview".equals(entry.getName()))
          {
            if (ignores == null)
              ignores = new ArrayList();
            // An ignore entry is read from its own first child's value, not from the version,
            // target or ancestor children collected above.
            IVersion ver = proxyFactory.createVersion(conTemplID,
                entry.firstChild().getValue());
            ignores.add(ver);
          }
    }
    // Lists are created only on the first entry of their kind, so a group with no entries leaves
    // its iterator null.
    updateIt = (updates != null) ? updates.iterator() : null;
    conflictIt = (conflicts != null) ? conflicts.iterator() : null;
    ignoreIt = (ignores != null) ? ignores.iterator() : null;
  }

  //
  //  IMergePreview interface
  //

  public boolean hasConflicts()
  {
    return conflictIt != null;
  }

  public boolean hasUpdates()
  {
    return updateIt != null;
  }

  public boolean isEmpty()
  {
    return (updateIt == null) && (conflictIt == null) && (ignoreIt == null);
  }

  public boolean hasIgnores()
  {
    return ignoreIt != null;
  }

  /**
   * Returns the next conflict or <code>null</code> if there are no more
   * conflicts.
   */
  public IMergeConflict nextConflict()
  {
    // Returns null both when the group was empty and once it has been read to the end. Items
    // already returned cannot be read again from this object.
    if ((conflictIt == null) || !conflictIt.hasNext())
      return null;
    return (IMergeConflict) conflictIt.next();
  }

  /**
   * Returns the next ignored version or <code>null</code> if there are no
   * more ignored versions.
   */
  public IVersion nextIgnore()
  {
    if ((ignoreIt == null) || !ignoreIt.hasNext())
      return null;
    return (IVersion) ignoreIt.next();
  }

  public IMergeUpdate nextUpdate()
  {
    if ((updateIt == null) || !updateIt.hasNext())
      return null;
    return (IMergeUpdate) updateIt.next();
  }

  //
  // description of one update, containing the two resources in an tupel
  //
  static private class Update implements IMergeUpdate
  {
    private IVersion source;
    private IVersionControlledResource target;

    /**
     * Either argument may be null when the preview entry lacked that child.
     */
    Update(IVersion source, IVersionControlledResource target)
    {
      this.source = source;
      this.target = target;
    }

    public IVersion getSource()
    {
      return source;
    }

    public IVersionControlledResource getTarget()
    {
      return target;
    }

  }

  //
  // description of one conflict, containing the two resources
  // and their ancestor in an tupel
  //
  static private class Conflict implements IMergeConflict
  {
    private IVersion commonAncestor;
    private IVersion source;
    private IVersionControlledResource target;
    private boolean automerge;

    /**
     * Any of the three may be null when the conflict entry lacked the matching child.
     */
    Conflict(IVersion source, IVersion commonAncestor,IVersionControlledResource target)
    {
      this.source = source;
      this.commonAncestor = commonAncestor;
      this.target = target;
    }

    public IVersion getCommonAncestor()
    {
     return commonAncestor; 
    }

    public IVersion getSource()
    {
      return source;
    }

    public IVersionControlledResource getTarget()
    {
      return target;
    }
  }

}
