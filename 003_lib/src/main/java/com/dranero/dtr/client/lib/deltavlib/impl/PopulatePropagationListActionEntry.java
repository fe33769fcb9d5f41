/*
 * Builds one action entry of a populate-propagation-list request and lets callers choose what the
 * entry selects. It can select paths, excluded paths, integration dates or sequence ranges, sets
 * of versions, version-controlled resources, activities or propagation lists, or a snapshot. The
 * constructor creates the protocol entry and adds it to the request at once, so each select call
 * changes an entry that is already part of that request. Dates become UTC timestamp strings
 * through one formatter shared by all instances, and resource arrays become arrays of encoded
 * paths.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.PopulatePropListRequest;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPopulatePropagationListActionEntry;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPopulatePropagationListCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPropagationList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implementation of the IPopulatePropagationListActionEntry interface
 */
public class PopulatePropagationListActionEntry implements IPopulatePropagationListActionEntry {

  private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  /**
   * SimpleDateFormat keeps internal state and is not thread-safe, so every use of this shared
   * instance holds its lock. The pattern gives seconds precision in UTC with a literal Z suffix.
   */
  private static final DateFormat isoDateFormatter =
      new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.ENGLISH);

  static {
    isoDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private PopulatePropListRequest.ActionEntry actionEntry = null;

  public PopulatePropagationListActionEntry(
      final PopulatePropListRequest populatePropListRequest,
      final IPopulatePropagationListCommand.Action action)
  {
    actionEntry = new PopulatePropListRequest.ActionEntry(
        populatePropListRequest, convertAction(action));
    // The entry is registered at once, so it is part of the request even if no select method is
    // ever called.
    populatePropListRequest.addEntry(actionEntry);
  }

  /**
   * Maps each of the four interface actions onto the request's own Action value; an action
   * matching none of them yields null.
   */
  private PopulatePropListRequest.Action convertAction(final IPopulatePropagationListCommand.Action action) {
    if (action.equals(IPopulatePropagationListCommand.Action.ADD))
      return PopulatePropListRequest.Action.ADD;
    if (action.equals(IPopulatePropagationListCommand.Action.REMOVE))
      return PopulatePropListRequest.Action.REMOVE;
    if (action.equals(IPopulatePropagationListCommand.Action.REMOVE_ALL))
      return PopulatePropListRequest.Action.REMOVE_ALL;
    if (action.equals(IPopulatePropagationListCommand.Action.REPLACE))
      return PopulatePropListRequest.Action.REPLACE;
    return null;
  }

  public void selectPath(final String encodedPath) {
    actionEntry.selectPath(encodedPath);
  }

  public void selectPaths(final String[] encodedPaths) {
    actionEntry.selectPaths(encodedPaths);
  }

  public void selectExcludedPath(final String encodedExcludedPath) {
    actionEntry.selectExcludedPath(encodedExcludedPath);
  }

  public void selectExcludedPaths(final String[] encodedExcludedPaths) {
    actionEntry.selectExcludedPaths(encodedExcludedPaths);
  }

  public void selectIntegrationDate(final Date fromDate, final Date toDate) {
    synchronized (isoDateFormatter) {
      // Either bound may be null, and is then passed on as null instead of being formatted.
      actionEntry.selectIntegrationDate(
          (fromDate == null ? null : isoDateFormatter.format(fromDate)),
          (toDate == null ? null : isoDateFormatter.format(toDate)));
    }
  }

  public void selectIntegrationDate(final Date fromDate) {
    // Leaves the upper bound of the integration date range null.
    selectIntegrationDate(fromDate, null);
  }

  public void selectIntegrationSequenceRange() {
    actionEntry.selectIntegrationSequenceRange();
  }

  public void selectIntegrationSequenceRange(final int fromSequenceNumber) {
    actionEntry.selectIntegrationSequenceRange(fromSequenceNumber);
  }

  public void selectIntegrationSequenceRange(
      final int fromSequenceNumber, final int toSequenceNumber) {
    actionEntry.selectIntegrationSequenceRange(fromSequenceNumber, toSequenceNumber);
  }

  public void selectVersionSet(final IVersion[] versionSet) {
    actionEntry.selectVersionSet(getEncodedPaths(versionSet));
  }

  public void selectVCRSet(final IVersionControlledResource[] vcrSet) {
    actionEntry.selectVCRSet(getEncodedPaths(vcrSet));
  }

  public void selectActivitySet(final IActivity[] activitySet) {
    actionEntry.selectActivitySet(getEncodedPaths(activitySet));
  }

  public void selectPropagationListSet(final IPropagationList[] propagationListSet) {
    actionEntry.selectPropagationSet(getEncodedPaths(propagationListSet));
  }

  public void selectSnapshot(final Date snapshotDate) {
    synchronized (isoDateFormatter) {
      // A null snapshot date is passed on as null; otherwise it is formatted under the formatter's
      // lock.
      actionEntry.selectSnapshot(snapshotDate == null ? null : isoDateFormatter.format(snapshotDate));
    }
  }

  public void selectSnapshotNow() {
    actionEntry.selectSnapshotNow();
  }

  /**
   * Returns the encoded paths in the same order as the input; an empty array gives an empty array.
   */
  private String[] getEncodedPaths(final IResource[] resourceSet) {
    final String[] resourcePaths = new String[resourceSet.length];
    for (int i=0; i<resourcePaths.length; i++) {
      resourcePaths[i] = resourceSet[i].getEncodedPath();
    }
    return resourcePaths;
  }

}
