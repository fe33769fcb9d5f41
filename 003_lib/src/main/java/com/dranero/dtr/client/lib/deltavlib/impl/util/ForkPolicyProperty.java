package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.ForkPolicy;
import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.impl.cache.IConvertableCachedObj;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;

import java.util.Hashtable;

/**
 * Converts between protocol and API enums for fork policies.
 *
 */
public abstract class ForkPolicyProperty extends CacheablePropertyProvider
{

  /**
   * The constants must be declared before the static block below, which stores them in the tables.
   */
  public static final IConvertableCachedObj CHECKIN_FORK_FORBIDDEN =
          createCheckinForkProperty(ForkPolicy.FORBIDDEN.getName());

  public static final IConvertableCachedObj CHECKIN_FORK_DISCOURAGED =
          createCheckinForkProperty(ForkPolicy.DISCOURAGED.getName());

  public static final IConvertableCachedObj CHECKIN_FORK_OK =
          createCheckinForkProperty(ForkPolicy.FORK_OK.getName());

  public static final IConvertableCachedObj CHECKOUT_FORK_FORBIDDEN =
          createCheckoutForkProperty(ForkPolicy.FORBIDDEN.getName());

  public static final IConvertableCachedObj CHECKOUT_FORK_DISCOURAGED =
          createCheckoutForkProperty(ForkPolicy.DISCOURAGED.getName());

  public static final IConvertableCachedObj CHECKOUT_FORK_OK =
          createCheckoutForkProperty(ForkPolicy.FORK_OK.getName());

  /**
   * Both tables are declared before the static block that fills them; the initial capacity of 5 is
   * enough for the three entries each holds.
   */
  private static final Hashtable FORK_NAME_TO_CI_PROPERTY =
          new Hashtable(5);

  private static final Hashtable FORK_NAME_TO_CO_PROPERTY =
          new Hashtable(5);

  // fill the hashtables
  static {
      // Hashtable rejects null keys and values, so this block would throw if it ran before the
      // constants or tables were set.
      FORK_NAME_TO_CI_PROPERTY.put(ForkPolicy.FORK_OK.getName(), CHECKIN_FORK_OK);
      FORK_NAME_TO_CI_PROPERTY.put(ForkPolicy.FORBIDDEN.getName(), CHECKIN_FORK_FORBIDDEN);
      FORK_NAME_TO_CI_PROPERTY.put(ForkPolicy.DISCOURAGED.getName(), CHECKIN_FORK_DISCOURAGED);

      FORK_NAME_TO_CO_PROPERTY.put(ForkPolicy.FORK_OK.getName(), CHECKOUT_FORK_OK);
      FORK_NAME_TO_CO_PROPERTY.put(ForkPolicy.FORBIDDEN.getName(), CHECKOUT_FORK_FORBIDDEN);
      FORK_NAME_TO_CO_PROPERTY.put(ForkPolicy.DISCOURAGED.getName(), CHECKOUT_FORK_DISCOURAGED);
  }

  private static IConvertableCachedObj createCheckinForkProperty(String forkType){
    return createCacheableObject("DAV", DAV.CHECKIN_FORK.localName,
            PropertyFactoryImpl.getInstance().createDavElement(forkType), null);
  }

  private static IConvertableCachedObj createCheckoutForkProperty(String forkType){
    return createCacheableObject("DAV", DAV.CHECKOUT_FORK.localName,
            PropertyFactoryImpl.getInstance().createDavElement(forkType), null);
  }


  private ForkPolicyProperty()
  {
  }

  /**
   * Converts the PropertyElement to a cacheable object
   * 
   * @param element - property to be converted
   * @return ConvertableCachedObj
   */
  public static IConvertableCachedObj getCachedForkPolicy(PropertyElement element)
  {
    IConvertableCachedObj resourceType = null;
    String forkPropertyName = element.getName();
    Element child = element.firstChild();

    // only one child property is allowed
    if (child == null || element.countChildren() > 1) {
      return null;
    }

    // skip any non DAV:prop
    if ("DAV:".equals(element.getNamespaceURI())) {

      String forkTypeName = child.getName();
      // The property name picks the table and the child name the entry; a fork type not in the
      // table gives null.
      if (DAV.CHECKIN_FORK.localName.equals(forkPropertyName)) {
        return (IConvertableCachedObj) FORK_NAME_TO_CI_PROPERTY.get(forkTypeName);
      }

      if (DAV.CHECKOUT_FORK.localName.equals(forkPropertyName)) {
        return (IConvertableCachedObj) FORK_NAME_TO_CO_PROPERTY.get(forkTypeName);
      }
    }
    return null;
  }

  /**
   * Returns the int enum value used on the client side for the specified fork policy name
   * used on the server side
   * 
   * @param forkName - the name of the fork policy
   *
   * @return the int enum value of the fork policy
   *
   * @see ForkPolicy

   */
  public static int getForkPolicyIntEnumByName(String forkName) {

    // The client ints are 1 for FORK_OK, 2 for DISCOURAGED and 4 for FORBIDDEN; they must stay
    // mirrored in getForkPolicyByIntEnum.
    if (forkName == null) {
      throw new NullPointerException("null fork policy");
    }

    if (ForkPolicy.FORK_OK.getName().equals(forkName)) {
      return 1;
    }

    if (ForkPolicy.FORBIDDEN.getName().equals(forkName)) {
      return 4;
    }

    if (ForkPolicy.DISCOURAGED.getName().equals(forkName)) {
      return 2;
    }
    // Any unknown non-null name falls back to the FORK_OK value.
    return 1;
  }

    /**
     * Returns the string name that the server understands for the specified int enum
     * used on the client side
     * 
     * @param forkPolicy - the int enum value of the fork policy
     * @return the name of the policy
     *
     * @see ForkPolicy
     */
    public static String getForkPolicyByIntEnum(int forkPolicy)
    {

        if (forkPolicy == 1) {
            return ForkPolicy.FORK_OK.getName();
        }

        if (4 == forkPolicy) {
            return ForkPolicy.FORBIDDEN.getName();
        }

        if (2 == forkPolicy ) {
            return ForkPolicy.DISCOURAGED.getName();
        }
        // Any other int, e.g. 0 or 3, maps to FORK_OK, just as unknown names map to 1.
        return ForkPolicy.FORK_OK.getName();
    }

  
}
