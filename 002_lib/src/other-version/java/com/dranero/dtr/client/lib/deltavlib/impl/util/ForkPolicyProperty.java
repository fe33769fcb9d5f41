package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.deltavlib.ForkPolicy;
import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

import java.util.Hashtable;

/**
 * Provides functionality for ForkPolicy management.
 *
 */
public abstract class ForkPolicyProperty extends CacheablePropertyProvider {

  /** Checkin forking forbidden XML representation */
  public static final IConvertableCachedObj CHECKIN_FORK_FORBIDDEN = createCheckinForkProperty( ForkPolicy.FORBIDDEN.getName() );

  /** Checkin forking discouraged XML representation */
  public static final IConvertableCachedObj CHECKIN_FORK_DISCOURAGED = createCheckinForkProperty( ForkPolicy.DISCOURAGED.getName() );

  /** Checkin forking OK XML representation */
  public static final IConvertableCachedObj CHECKIN_FORK_OK = createCheckinForkProperty( ForkPolicy.FORK_OK.getName() );

  /** Checkout forking forbidden XML representation */
  public static final IConvertableCachedObj CHECKOUT_FORK_FORBIDDEN = createCheckoutForkProperty( ForkPolicy.FORBIDDEN.getName() );

  /** Checkout forking discouraged XML representation */
  public static final IConvertableCachedObj CHECKOUT_FORK_DISCOURAGED = createCheckoutForkProperty( ForkPolicy.FORBIDDEN.getName() ); //represented as forbidden for checkouts

  /** Checkout forking OK XML representation */
  public static final IConvertableCachedObj CHECKOUT_FORK_OK = createCheckoutForkProperty( ForkPolicy.FORK_OK.getName() );

  /** Table that maps values to checkin fork properties  */
  private static final Hashtable FORK_NAME_TO_CI_PROPERTY = new Hashtable(5);

  /** Table that maps values to checkout fork properties  */
  private static final Hashtable FORK_NAME_TO_CO_PROPERTY = new Hashtable(5);


  static {
	  
    // The constants are declared above the tables and this block runs after both, so every value
    // put here is already built. Hashtable rejects null values, so reordering the declarations
    // would fail at class load.
    FORK_NAME_TO_CI_PROPERTY.put(ForkPolicy.FORK_OK.getName(), CHECKIN_FORK_OK);
    FORK_NAME_TO_CI_PROPERTY.put(ForkPolicy.FORBIDDEN.getName(), CHECKIN_FORK_FORBIDDEN);
    FORK_NAME_TO_CI_PROPERTY.put(ForkPolicy.DISCOURAGED.getName(), CHECKIN_FORK_DISCOURAGED);
    FORK_NAME_TO_CO_PROPERTY.put(ForkPolicy.FORK_OK.getName(), CHECKOUT_FORK_OK);
    FORK_NAME_TO_CO_PROPERTY.put(ForkPolicy.FORBIDDEN.getName(), CHECKOUT_FORK_FORBIDDEN);
    // For checkout, "discouraged" resolves to a property whose child says forbidden. It is a
    // separate object from CHECKOUT_FORK_FORBIDDEN with the same content.
    FORK_NAME_TO_CO_PROPERTY.put(ForkPolicy.DISCOURAGED.getName(), CHECKOUT_FORK_DISCOURAGED);
  }

  private ForkPolicyProperty() {}
  
  /**
   * Creates a cacheable DAV:checkin-fork property with the specified fork type.
   * 
   * @param forkType name of the fork policy.
   * 
   * @return a fork property represented in xml.
   */
  private static IConvertableCachedObj createCheckinForkProperty( final String forkType ) {
     // The prefix is "DAV" without a colon. The value is null because the fork policy is carried
     // by the child element.
     return CacheablePropertyProvider.createCacheableObject( 
		     "DAV", DAV.CHECKIN_FORK.localName,
		     PropertyFactoryImpl.getInstance().createDavElement(forkType), null );
  }
  
  /**
   * Creates a cacheable DAV:checkout-fork property with the specified fork type.
   * 
   * @param forkType name of the fork policy.
   * 
   * @return a fork property represented in xml.
   */
  private static IConvertableCachedObj createCheckoutForkProperty( final String forkType ) {
     return CacheablePropertyProvider.createCacheableObject( 
		     "DAV", DAV.CHECKOUT_FORK.localName,
		     PropertyFactoryImpl.getInstance().createDavElement(forkType), null );
  }

  /**
   * Converts the specified property element representing the DAV:checkin-fork or DAV:checkout-fork to the
   * corresponding cached fork property.
   * 
   * @param element the fork policy specified in xml. 
   * 
   * @return the associated cached fork property, or null if none matches.
   */
  public static IConvertableCachedObj getCachedForkPolicy(final PropertyElement element) {
    IConvertableCachedObj resourceType = null;
    String forkPropertyName = ((Element)element).getName();

    final Element child = ((Element)element).firstChild(); 
    // Exactly one child is required, and this is checked before the namespace. An empty or
    // multi-child element gives null whatever its name.
    if (child == null || ((Element)element).countChildren() > 1) {
		return null;
    } else if ( "DAV:".equals(((Element)element).getNamespaceURI()) ) {

        final String forkTypeName = child.getName();
        if ( DAV.CHECKIN_FORK.localName.equals(forkPropertyName) ) { //action is DAV:checkin-fork?
	  // An unknown fork type name is absent from the table, so the result is null.
	  return (IConvertableCachedObj)FORK_NAME_TO_CI_PROPERTY.get(forkTypeName);
        } else if ( DAV.CHECKOUT_FORK.localName.equals(forkPropertyName) ) { //action is DAV:checkout-fork?
    	  return (IConvertableCachedObj)FORK_NAME_TO_CO_PROPERTY.get(forkTypeName);
        }
    }
    return null;
  }
  /**
   * The codes are 1 for fork-ok, 2 for discouraged and 4 for forbidden. Unknown names also give 1,
   * so they cannot be told apart from fork-ok. A null name throws instead.
   */
  public static int getForkPolicyIntEnumByName(String forkName) {
 	 
 	 if (forkName == null) throw new NullPointerException("null fork policy");
	  
 	 if (ForkPolicy.FORK_OK.getName().equals(forkName)) {
 		return 1;
	 } else if (ForkPolicy.FORBIDDEN.getName().equals(forkName)) {
	 		return 4;
	 } else if (ForkPolicy.DISCOURAGED.getName().equals(forkName)) {
	 		return 2;
	 } else {
		 return 1;
	 }
     
 }
  
  /**
   * This is the inverse of getForkPolicyIntEnumByName for 1, 2 and 4. Every other int, including 0
   * and 3, gives the fork-ok name, so a round trip turns unknown values into fork-ok.
   */
  public static String getForkPolicyByIntEnum(int forkPolicy) {
	 if (forkPolicy == 1) { 				
		return ForkPolicy.FORK_OK.getName();
	 }else if (4 == forkPolicy) {	
		return ForkPolicy.FORBIDDEN.getName();
	 }else if (2 == forkPolicy) {	
		return ForkPolicy.DISCOURAGED.getName();
	 }else{
		 //unknown values default to fork ok
		 return ForkPolicy.FORK_OK.getName();
	 }			
  }

}
