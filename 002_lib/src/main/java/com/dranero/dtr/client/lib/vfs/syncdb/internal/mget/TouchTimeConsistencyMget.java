package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.TimeUtilities;

import java.util.Date;
import java.util.Iterator;

/**
 * Singleton providing unique touch times.
 */ 
public class TouchTimeConsistencyMget {
	private static final TouchTimeConsistencyMget TOUCH_TIME_CONSISTENCY = new TouchTimeConsistencyMget();

	private long _lastTouchTime = System.currentTimeMillis();

	private TouchTimeConsistencyMget() {
		super();
	}

	public static TouchTimeConsistencyMget getInstance() {
		return TOUCH_TIME_CONSISTENCY;
	}

	private static final Location LOCATION = Location.getLocation("com.dranero.dtr.client.lib.vfs.syncdb.internal.mget.TouchTimeConsistencyMget");

	/**
	 * Touch time.
	 * 
	 * returns always unique time (for the same instance of the VM).
	 *   
	 * @return  unique touch time in milliseconds
	 */
	/* package */long getTouchTime() {
		// Result always increases: last=1000, now=990 gives 1001; last=1000, now=1000 gives
		// 1001.
		final long now = System.currentTimeMillis();
		// ensure touch time consistency:
		// always return unique touch times - even if the system clock goes back
		if (_lastTouchTime >= now) {
			_lastTouchTime++;
		} else {
			_lastTouchTime = now;
		}
		return _lastTouchTime;
	}

	/**
	 * Resets the touch times of all entries that lie in the future
	 * to the current touch time.
	 * 
	 * @param syncDb
	 */
	void correctTouchTimesAfterDepersisting(final SyncDbMget syncDb) {
		// Entries later than this fresh time are set to it, so several may share one value.
		final long validTouchTime = TouchTimeConsistencyMget.getInstance().getTouchTime();

		// check that for each file, touch time is < now (no "future entries" allowed)
		// - set to now.
		for (final Iterator it = syncDb.resourcePaths(); it.hasNext();) {
			final String absoluteLocalPath = (String) it.next();
			// Assumes every entry in the db is a SyncEntryImplMget.
			final SyncEntryImplMget entry = (SyncEntryImplMget) syncDb.getEntry(absoluteLocalPath);

			if (entry.getTouchTime() > validTouchTime) {
				final String METHOD = "updateTouchTimesAfterDepersisting";
				LOCATION.warningT(METHOD, "Touch time is in future ({0}), resetting to "
						+ "{1} for entry {2}.", new Object[] {
						TimeUtilities.toTimeString(new Date(entry.getTouchTime())),
								TimeUtilities.toTimeString(new Date(validTouchTime)),
						entry });

				// Done via setTouchTime, so no journal change is recorded.
				entry.setTouchTime(validTouchTime);
			}
		}

	}

}
