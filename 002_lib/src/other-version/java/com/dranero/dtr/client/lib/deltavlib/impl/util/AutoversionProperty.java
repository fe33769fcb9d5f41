package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * <p>Provide utility to handle AutoVersionPolicy property</p>
 *
 */
public abstract class AutoversionProperty {
	
	
	/** Hash table mapping autoversion enum int values to 
	 * their corresponding DAV property objects.
	 */
	private static final Map AUTO_VERSION_ENUM_MAP = new Hashtable();
	
	/** The string used by the DAV:auto-version property to signify 
	 * autoversioning by check out/check in. */
	public static final String CHECKOUT_CHECKIN = "checkout-checkin";
	
	/** The string used by the DAV:auto-version property to signify 
	 * autoversioning by checking out and locking upon a put or a proppatch 
	 * followed by check in upon resource unlock.
	 */
	public static final String CHECKOUT_UNLOCKED_CHECKIN = "checkout-unlocked-checkin";
	
	/** The string used by the DAV:auto-version property to signify 
	 * autoversioning by checking out, but not checking in upon put or proppatch.
	 */
	public static final String CHECKOUT = "checkout";
	
	/** The string used by the DAV:auto-version property to signify 
	 * autoversioning by checking out and locking upon a put or a proppatch and
	 * not checking in upon resource unlock.  */
	public static final String LOCKED_CHECKOUT = "locked-checkout";
	
	/** autoversion property value: check out followed by check in on PUT or PROPPATCH */
	public static final IProperty AUTOVERSION_CHECKOUT_CHECKIN = createAutoVersionProperty(CHECKOUT_CHECKIN, 
															1);

	/** autoversion property value: check out followed by lock on PUT or PROPPATCH and check-in on unlock */
	public static final IProperty AUTOVERSION_CHECKOUT_UNLOCKED_CHECKIN = createAutoVersionProperty(CHECKOUT_UNLOCKED_CHECKIN, 
																   3);

	/** autoversion property value: check out after PUT or PROPPATCH */
	public static final IProperty AUTOVERSION_CHECKOUT = createAutoVersionProperty(CHECKOUT, 
													    2);

	/** autoversion property value: check out followed by lock on PUT or PROPPATCH (and no check-in on unlock) */
	public static final IProperty AUTOVERSION_LOCKED_CHECKOUT = createAutoVersionProperty(LOCKED_CHECKOUT, 
																  4);
	
	/**
	 * Returns a the autoversion property corresponding to a DAV:auto-version element
	 * @param element The DAV:auto-version element to be converted into an autoversion property
	 * @return the matching autoversion property, or null if the element is not a known DAV:auto-version value
	 */
	public static IProperty getAutoversionPolicy(final PropertyElement element) {
	    // Stays null unless the element is DAV:auto-version in the "DAV:" namespace, so any other
	    // property returns null.
	    IProperty resourceType = null;
	    if ( "DAV:".equals(((Element)element).getNamespaceURI()) &&
		 DAV.AUTO_VERSION.localName.equals(((Element)element).getName())
	         ) {
		
		final Element child = ((Element)element).firstChild();
		
		// Exactly one child is required. An empty element or one with several children yields null
		// rather than picking one.
		if (child == null || ((Element)element).countChildren() > 1) {
		    return null;
		} else {
		    final String childElementName = child.getName();
			 
		    // The child's name is matched against the four policy strings. Any other name leaves
		    // resourceType null.
		    if (childElementName.equals(CHECKOUT_CHECKIN)) {
			resourceType = AUTOVERSION_CHECKOUT_CHECKIN;
		    } else if (childElementName.equals(CHECKOUT)) {
			resourceType = AUTOVERSION_CHECKOUT;
		    } else if (childElementName.equals(CHECKOUT_UNLOCKED_CHECKIN)) {
			resourceType = AUTOVERSION_CHECKOUT_UNLOCKED_CHECKIN;
		    } else if (childElementName.equals(LOCKED_CHECKOUT)) {
			resourceType = AUTOVERSION_LOCKED_CHECKOUT;
		    }
		    return resourceType;
		}
	    }
	    return resourceType;
	}
	
	
	
	public static int autoVersionToEnumInt(IProperty autoVerElement) {
	      // 0 means no policy. It is returned when the property has no child element or no branch
	      // matches.
	      IElement child = autoVerElement.getFirstChild();
	      if (child == null) return 0;

	      final String autoVerElementName = child.getName();

	      // The codes 1 to 4 returned here must match the ints registered by
	      // createAutoVersionProperty, or getAutoVersionFromEnumInt will not hand back the same
	      // policy.
	      if (CHECKOUT_CHECKIN.equals(autoVerElementName)) {
	          return 1;
	      } else if (CHECKOUT_UNLOCKED_CHECKIN.equals(autoVerElementName)){
	          return 3;
	      } else if (LOCKED_CHECKOUT.equals(autoVerElementName) ) {
	          return  4;
	      } else if (CHECKOUT.equals(autoVerElementName) ) {
	          return  2;
	      } else{
			return 0;
	      }
	}
	
	public static IProperty getAutoVersionFromEnumInt(int autoVersionPolicy) {
	      // Only the ints 1 to 4 are registered. Every other value, including 0, yields null.
	      final Object autoverProp = AUTO_VERSION_ENUM_MAP.get(new Integer(autoVersionPolicy));
	      return (autoverProp != null) ? (IProperty)autoverProp : null;
	}
	
	/**
	 * This runs from the static field initializers. AUTO_VERSION_ENUM_MAP is declared above those
	 * constants, so it exists before the first put. Moving it below them would make put fail on a
	 * null map.
	 */
	private static IProperty createAutoVersionProperty(final String name, final int enumInt) {
	      final IPropertyFactory propFy = PropertyFactoryImpl.getInstance();
	      final IMutableProperty prop = propFy.createDavProperty(DAV.AUTO_VERSION.localName);
	      prop.addNextChild(propFy.createDavElement(name));
	      // A repeated enumInt replaces the earlier entry. Each constant therefore needs its own
	      // int.
	      AUTO_VERSION_ENUM_MAP.put(new Integer(enumInt), prop);
	      return prop;
	}
}
