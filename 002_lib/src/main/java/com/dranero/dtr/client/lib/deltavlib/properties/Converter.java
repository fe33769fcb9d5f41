package com.dranero.dtr.client.lib.deltavlib.properties;

import com.sap.tc.logging.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides static helpers for converting DAV property values and HTTP date strings.
 * 
 */
public abstract class Converter {
    // ************** some standard Converters **************

    /**
     * Logging/Tracing location.
     */
    private static final Location LOCATION = Location.getLocation(Converter.class);

    /**
     * Date format for HTTP etc (RFC2068).
     */
    private static final SimpleDateFormat HTTP_DATE_RFC2068 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

    /**
     * HTTP date formats tried when parsing date strings. The first format unambiguously represents the GMT timezone.
     * These format objects are not thread-safe; access is synchronized on {@link #MRU_HTTP_DATE_FORMATs}.
     */
    private static final SimpleDateFormat[] HTTP_DATE_FORMATS = {new SimpleDateFormat("EEE, d MMM yyyy kk:mm:ss 'GMT'", Locale.ENGLISH), // RFC2822 (replacement for date in RFC822 (obsoleting RFC1123)) 	
			    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH), // RFC1123 (updating RFC822)
			    new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH), // asctime format as used in C
			    new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.ENGLISH), // RFC1036 (updating RFC850) 	
			    new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.ENGLISH), // ANSI C's "ctime()" format
			    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)};


    static {
	// formats without an explicit zone in the pattern are interpreted as GMT
	HTTP_DATE_RFC2068.setTimeZone(TimeZone.getTimeZone("GMT"));

	// These two patterns quote the zone as literal text ('GMT', 'Z'), so the parsed text carries
	// no zone. Without this call they would be read in the JVM default zone.
	HTTP_DATE_FORMATS[0].setTimeZone(TimeZone.getTimeZone("GMT")); // rfc2822	
	HTTP_DATE_FORMATS[5].setTimeZone(TimeZone.getTimeZone("GMT")); // ISO compact version
    }

    /**
     * Indexed by each format's position in HTTP_DATE_FORMATS, not by its current MRU position.
     * Updated only while holding the MRU_HTTP_DATE_FORMATs lock.
     */
    private static final int[] usage_statistics = new int[HTTP_DATE_FORMATS.length];

    private static final int[] failure_statistics = new int[HTTP_DATE_FORMATS.length];

    /**
     * Counts successful parses between statistics dumps and is reset to 0 after each dump.
     */
    private static int statistics_counter;

    /**
     * Manages most recently used elements of the array of HTTP Date "reference formats" in order to optimize their
     * order on subsequent accesses.
     * 
     * @see MRUArray.MRUObjectRef
     */
    private static final MRUArray MRU_HTTP_DATE_FORMATs = new MRUArray(HTTP_DATE_FORMATS);

    // ************** some standard Converter methods **************

    /**
     * Returns a string representation of the given Date in HTTP date format rfc2068 (EEE, d MMM yyyy HH:mm:ss 'GMT').
     * Note: SimpleDateFormat is not thread-safe and Date not immutable!
     * 
     * @param date
     *            to be transformed to HTTP date representation
     * @return String date representation
     */
    public static synchronized String dateToHTTPDate(Date date) {
	// The class lock guards HTTP_DATE_RFC2068, a separate instance from HTTP_DATE_FORMATS[0], so
	// formatting never contends with parsing.
	return HTTP_DATE_RFC2068.format(date);
    }

    /**
     * Returns the HREF of a DAV href-based property.
     * 
     * @param property
     *            the DAV property be evaluated.
     * @return the HREF, or null in case the first child is null. Note: return the HREF, not the encoded HREF.
     * @exception PropertyFormatException
     *                in case of no DAV href based property is given.
     */
    public static String propertyToHREF(IProperty property) throws PropertyFormatException {
	// property must not be null. A property without children yields null, not an exception.
	IElement child = property.getFirstChild();

	if (child == null) {
	    return null;
	}

	// Only the first child is inspected; any further children are ignored.
	if ((DAV.HREF.localName.equals(child.getName())) && ("DAV".equals(property.getNamespace()))) {
	    return child.getValue();
	}
	throw new PropertyFormatException("Not an DAV:href based property");
    }

    /**
     * Converts a boolean to a String.
     * 
     * @param b
     *            the boolean value.
     * @return "T" if the boolean is true, otherwise "F".
     */
    public static String booleanToString(boolean b) {
	return b ? "T" : "F";
    }

    /**
     * Converts a string to a boolean.
     * 
     * @param s
     *            the string representing a boolean value. Valid strings contains the values "T", "t", "True", "true",
     *            "1", "F", "f", "False", "false", "0".
     * @return the boolean.
     * @exception PropertyFormatException
     *                in case of value is not a valid string.
     */
    public static boolean stringToBoolean(String s) throws PropertyFormatException {
	// s must not be null. "TRUE" and "False" are accepted because of the case-insensitive match,
	// "1" and "0" must match exactly, and anything else, such as "yes", throws.
	if ((s.equalsIgnoreCase("t")) || (s.equalsIgnoreCase("true")) || (s.equals("1"))) {
	    return true;
	} else if ((s.equalsIgnoreCase("f")) || (s.equalsIgnoreCase("false")) || (s.equals("0"))) {
	    return false;
	}
	throw new PropertyFormatException();
    }

    // ************** mode specific converter methods **************

    /**
     * Transforms the hrefs of a DAV property containing DAV:href elements into a string array.
     * 
     * @param property
     *            the DAV property be evaluated.
     * @return array containing the string values of the href elements, an empty array if the property has no children.
     * @exception PropertyFormatException
     *                in case of no DAV href based property is given.
     */
    public static String[] propertyToHREFSet(IProperty property) throws PropertyFormatException {
	IElement firstChild = property.getFirstChild();

	if (firstChild == null) {
	    return new String[0];
	} else if (DAV.HREF.localName.equals(firstChild.getName())) {
	    // Assumes the getNext() chain holds at least getChildCount() elements.
	    int chidrenNum = property.getChildCount();
	    if (chidrenNum > 1) {
		String hrefVals[] = new String[chidrenNum];
		hrefVals[0] = firstChild.getValue(); // the property's first (or only) child
		IElement child = firstChild;
		for (int i = 1; i < chidrenNum; i++) {
		    child = child.getNext();
		    if (DAV.HREF.localName.equals(child.getName())) { // assert all object children of the property are of type href
			hrefVals[i] = child.getValue();
		    } else {
			// A single non-href child rejects the whole property; no partial array is returned.
			throw new PropertyFormatException("not DAV:href based property"); // fail-fast by exception
		    }
		}
		return hrefVals;
	    } else { // all other cases (default case)
		// With exactly one href child, the value is returned without walking the chain.
		return new String[] {firstChild.getValue()};
	    }
	} else { // all other cases (default case)
	    throw new PropertyFormatException("not DAV:href like property");
	}
    }

    /**
     * Parses and converts an HTTP date string into a java.util.Date.
     * <p>
     * The supported formats are tried in most-recently-used order; a format that parses successfully is moved to the
     * front. Since SimpleDateFormat is not thread-safe, access to the formats is synchronized.
     * 
     * @param dateString
     *            to be parsed (in HTTP spec-compliant format defined in RFC1123)
     * @return Date representation, or null if non compliant
     * @see SimpleDateFormat
     */
    public static Date parseHTTPDate(String dateString) {
	Date date = null;
	SimpleDateFormat reference = null;

	// Parsing and reordering both mutate shared state, so the lock is held for the whole search.
	synchronized (MRU_HTTP_DATE_FORMATs) {
	    MRUArray.MRUObjectRef reference_MRU = MRU_HTTP_DATE_FORMATs.getMRUObjRef();

	    // Each format is tried at most once, in the MRU order current at the start.
	    while (reference_MRU != null) {
		reference = (SimpleDateFormat) reference_MRU.getObject();

		try {
		    date = reference.parse(dateString);

		    // The reorder is safe here because the loop returns right after it and never continues
		    // from the moved reference.
		    reference_MRU.accept();

		    // at debug level, log the format usage statistics every 128 successful parses

		    usage_statistics[reference_MRU.getObjectIndex()]++;

		    // The mask is zero whenever the counter is a multiple of 128, for example 128 or 256.
		    // The reset keeps it small in any case.
		    if (LOCATION.beDebug() && (++statistics_counter & 0x7F) == 0) {
			StringBuffer statisticsBuf = new StringBuffer();
			statisticsBuf.append("HTTP date format statistics:\n");
			for (int i = 0; i < usage_statistics.length; i++) {
			    statisticsBuf.append(HTTP_DATE_FORMATS[i].toPattern());
			    statisticsBuf.append(" used:").append(usage_statistics[i]);
			    statisticsBuf.append(" failed:").append(failure_statistics[i]).append("\n");
			}
			LOCATION.debugT(statisticsBuf.toString());

			statistics_counter = 0;
		    }

		    return date;
		} catch (ParseException e) {
		    failure_statistics[reference_MRU.getObjectIndex()]++;

		    // parse(String) accepts input whose prefix matches, so on ambiguous input the format
		    // tried first wins.
		    reference_MRU = reference_MRU.next();
		}
	    }
	}
	// Reached only when every format threw ParseException; date is still null here.
	LOCATION.errorT(("Unsupported HTTP date conversion: " + dateString));
	return date;
    }

    /**
     * A fixed-size array of references to objects, kept in most-recently-used order. The referenced objects are not
     * copied and no thread-safety is provided for them.
     * 
     * @see #MRUArray(Object[])
     */
    static class MRUArray {
	/**
	 * Non-static so it can reach the enclosing objects and mruRefs arrays. The invariant is
	 * mruRefs[i].index == i.
	 */
	public class MRUObjectRef {
	    /**
	     * Current position of this reference in the MRU order.
	     */
	    private int index;// updated by accept()	

	    /**
	     * Index to the referenced object in the list.
	     */
	    private int referencedObjIndex;

	    /**
	     * Creates a reference at the given position which refers to the object at the same index.
	     * 
	     * @param initialIndex
	     *            initial position and index of the referenced object
	     */
	    MRUObjectRef(int initialIndex) {
		index = initialIndex;
		referencedObjIndex = initialIndex;
	    }

	    /**
	     * Returns the index of the referenced object in the original array, independent of the current MRU order.
	     */
	    int getObjectIndex() {
		return referencedObjIndex;
	    }

	    /**
	     * Returns the referenced object.
	     * 
	     * @return the referenced object
	     */
	    public Object getObject() {
		return objects[referencedObjIndex];
	    }

	    /** Gets the reference for the next referenced object. */
	    public MRUObjectRef next() {
		// Steps by MRU position, not by object index. The last position returns null, which ends
		// the caller's loop.
		int nextIdx = index + 1;

		if (nextIdx < mruRefs.length) {
		    return mruRefs[nextIdx];
		}
		return null;
	    }

	    /** Moves this MRUObjectRef to the front ("accepts" it) of the list. */
	    public void accept() {
		// already at the front
		if (index == 0)
		    return;

		// Example: [A, B, C] with C accepted (index 2) becomes [C, A, B], with A.index = 1 and
		// B.index = 2.
		MRUObjectRef mruReference = mruRefs[index];

		// shift all preceding references one position back
		for (int i = index; i >= 1 ; i--) {
		    // Every shifted reference gets its index updated so the position invariant holds.
		    mruRefs[i] = mruRefs[i - 1];
		    mruRefs[i].index = i;
		}
		mruRefs[0] = mruReference;
		mruReference.index = 0;
	    }
	}

	/** The referenced objects. */
	private Object[] objects;

	/**
	 * References to the objects in most-recently-used order.
	 */
	private MRUObjectRef[] mruRefs;

	/**
	 * Creates an MRUArray over a shallow copy of the given array of objects.
	 * 
	 * @param objects
	 *            the objects to be referenced.
	 */
	public MRUArray(Object[] objects) {
	    // Only the array is copied. The elements are the same objects the caller passed in.
	    this.objects = objects.clone();
	    this.mruRefs = new MRUObjectRef[objects.length];

	    for (int i = 0; i < objects.length; i++) {
		mruRefs[i] = new MRUObjectRef(i);
	    }
	}

	/**
	 * Returns the most recently used object reference. Further references can be reached via
	 * {@link MRUObjectRef#next()}.
	 * 
	 * @see MRUObjectRef#accept()
	 */
	public MRUObjectRef getMRUObjRef() {
	    // Requires at least one object; an empty array makes this throw
	    // ArrayIndexOutOfBoundsException.
	    return mruRefs[0];
	}
    } // end of referenced array of MRU references to constant objects
}
