package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.TimeUtilities;

import java.util.Date;
import java.util.Iterator;

/**
 * Touch time of two files can be the same using System.currentTimeMillis().
 * TouchTimeConsistency deliver an artificial unambiguous touch time.  
 * Sync Db has to correct firstly calculated touch times of depersisted sync entries,
 * because the time of the virtual machine could differ widely from the time of system instance used, 
 * where Sync Db is loaded firstly.
 */
public class TouchTimeConsistency {

  private static final TouchTimeConsistency TOUCH_TIME_CONSISTENCY = new TouchTimeConsistency();
  /**
   * Starts at the clock value when the class loads, so the first call never returns less.
   */
  private long _lastTouchTime = System.currentTimeMillis();

  private static final Location LOCATION = Location.getLocation(TouchTimeConsistency.class);

  /**
   * Singleton
   */
  private TouchTimeConsistency() {
  }

  /**
   * 
   * @return Singleton instance
   */
  public static TouchTimeConsistency getInstance() {
    return TOUCH_TIME_CONSISTENCY;
  }

  /**
   * 
   * @return Actual touch time
   */
  long getTouchTime() {
    long now = System.currentTimeMillis();
    // Returned values always increase. When the last value is not behind the clock, it goes up by
    // one, e.g. last 5000 and clock 4990 give 5001. Otherwise the clock value is used, so two
    // calls in the same millisecond return different values.
    if (_lastTouchTime >= now) {
      _lastTouchTime = _lastTouchTime + 1;
    } else {
      _lastTouchTime = now;
    }
    return _lastTouchTime;
  }

  /**
   * Corrects the touch time of the less actual sync entries.
   * 
   * @param syncDb Sync Db that touch times has to be corrected.
   */
  void correctTouchTimesAfterDepersisting(SyncDb syncDb) {
    // Taken once, so every clamped entry gets this same value.
    long validTouchTime = getTouchTime();

    Iterator iterator = syncDb.resourcePaths();
    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      // Every entry in the sync db must be a SyncEntryImpl, or this cast throws
      // ClassCastException.
      SyncEntryImpl currentEntry = (SyncEntryImpl) syncDb.getEntry(key);
      if (currentEntry.getTouchTime() > validTouchTime) {
        String METHOD = "updateTouchTimesAfterDepersisting";
        LOCATION.warningT(METHOD, "Touch time is in future ({0}), resetting to {1} for entry {2}.", 
            new Object[] {
            TimeUtilities.toTimeString(new Date(currentEntry.getTouchTime())),
            TimeUtilities.toTimeString(new Date(validTouchTime)), currentEntry});
        currentEntry.setTouchTime(validTouchTime);
      }
    }
  }

}
