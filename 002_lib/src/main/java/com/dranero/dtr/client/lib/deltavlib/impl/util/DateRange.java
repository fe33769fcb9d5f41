package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;

import java.util.Date;

/**
 * Concrete implementation of IDateRange.
 *
 */
public class DateRange implements IDateRange {
    // ----------------------------- Data members -----------------------------

    private Date from;

    /**
     * Either bound may be null, which leaves that end of the range open.
     */
    private Date to;

    // ---------------------------- Constructors ------------------------------
    /**
     * Prevent no-args construction from outside
     */
    private DateRange() {
    }

    /**
     * <p>
     * Creates a range between the two supplied dates.
     * </p>
     * 
     * 
     * @param from
     * @param to
     */
    public DateRange(Date from, Date to) {
	// No check is made that from precedes to, or that either is non-null.
	this.from = from;
	this.to = to;
    }

    /**
     * <p>
     * Creates an object of type DateRange that represents a sequence of
     * <code>IVersion</code> objects which start from the version at the supplied
     * date.
     * </p>
     * 
     * 
     * @param beginDate
     * @return an object of type DateRange.
     */
    public static DateRange sinceDate(Date beginDate) {
	// to stays null, so the range has no upper bound.
	DateRange range = new DateRange();
	range.from = beginDate;
	return range;
    }

    /**
     * <p>
     * Creates an object of type DateRange that represents a sequence of
     * <code>IVersion</code> objects from the very beginning upto the version at
     * the supplied date.
     * </p>
     * 
     * @param endDate
     *            the ending date of the range.
     * 
     * @return an object of type DateRange.
     */
    public static DateRange untilDate(Date endDate) {
	// from stays null, so the range starts from the very beginning.
	DateRange range = new DateRange();
	range.to = endDate;
	return range;
    }

    /**
     * <p>
     * Returns the beginning date of the range
     * </p>
     * 
     * @return the beginning date of the range
     */
    public Date getFrom() {
	return from;
    }

    /**
     * <p>
     * Returns the ending date of the range
     * </p>
     * 
     * @return the ending date of the range
     */
    public Date getTo() {
	return to;
    }

    /**
     * The Date reference is stored as given. Later changes to that Date object show through this
     * range.
     */
    public void setFrom(Date from) {
	this.from = from;
    }

    public void setTo(Date to) {
	this.to = to;
    }

    /**
     * <p>
     * Returns a representation of this object in the form of <strong>&lt;
     * [from-object], [to-object]&gt;</strong>
     * </p>
     * 
     * @return a String representation of the object
     */
    public String toString() {
	// A null bound prints as "null". For example, sinceDate(d) gives "<d, null>".
	return new StringBuffer().append("<").append(from).append(", ").append(
		to).append(">").toString();
    }

}
