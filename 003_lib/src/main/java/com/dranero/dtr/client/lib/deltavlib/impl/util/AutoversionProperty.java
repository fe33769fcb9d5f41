/*
 * Maps the DAV auto-version property between its protocol form, shared API property constants and
 * the int codes 1 to 4. Each constant is built once at class load by createAutoVersionProperty,
 * which also registers it under its code in the shared map. getAutoversionPolicy turns a parsed
 * protocol element into one of these constants, autoVersionToEnumInt turns an API property into
 * its code, and getAutoVersionFromEnumInt turns a code back into the constant, so the same
 * instances come back every time.
 */
package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.impl.PropertyFactoryImpl;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;

import java.util.Hashtable;
import java.util.Map;

/**
 * Converts between protocol and API enums for version controlled resources.
 *
 */

public abstract class AutoversionProperty
{
  /**
   * This map must be declared before the constants below, because static fields are initialised in
   * text order and createAutoVersionProperty writes into it; declared after them, it would still
   * be null at that point.
   */
  private static final Map AUTO_VERSION_ENUM_MAP = new Hashtable();

  public static final String CHECKOUT_CHECKIN = "checkout-checkin";
  public static final String CHECKOUT_UNLOCKED_CHECKIN = "checkout-unlocked-checkin";
  public static final String CHECKOUT = "checkout";
  public static final String LOCKED_CHECKOUT = "locked-checkout";

  /**
   * The code passed here must match the one autoVersionToEnumInt returns for the same name, so
   * that a lookup by that code gives back this same instance.
   */
  public static final IProperty AUTOVERSION_CHECKOUT_CHECKIN =
    createAutoVersionProperty(CHECKOUT_CHECKIN,  1);
  public static final IProperty AUTOVERSION_CHECKOUT_UNLOCKED_CHECKIN =
    createAutoVersionProperty(CHECKOUT_UNLOCKED_CHECKIN, 3);
  public static final IProperty AUTOVERSION_CHECKOUT =
    createAutoVersionProperty(CHECKOUT,  2);
  public static final IProperty AUTOVERSION_LOCKED_CHECKOUT =
    createAutoVersionProperty(LOCKED_CHECKOUT,  4);

  public static IProperty getAutoversionPolicy(PropertyElement element)
  {
    IProperty resourceType = null;

       // skip any non DAV namespace properties
    if("DAV:".equals(element.getNamespaceURI()) && DAV.AUTO_VERSION.localName.equals(element.getName())){

      // A missing child or more than one child both give null rather than a partial match.
      Element child = element.firstChild();
      // only one child property is allowed to <DAV:auto-version>
      if(child == null || element.countChildren() > 1) {
        return null;
      }

      // Only the child's local name is compared, not its namespace; an unknown name leaves
      // resourceType null.
      String childElementName = child.getName();
      if(childElementName.equals(CHECKOUT_CHECKIN)) {
        resourceType = AUTOVERSION_CHECKOUT_CHECKIN;
      }
      else if(childElementName.equals(CHECKOUT)) {
        resourceType = AUTOVERSION_CHECKOUT;
      }
      else if (childElementName.equals(CHECKOUT_UNLOCKED_CHECKIN)) {
        resourceType = AUTOVERSION_CHECKOUT_UNLOCKED_CHECKIN;
      }
      else if (childElementName.equals(LOCKED_CHECKOUT)) {
        resourceType = AUTOVERSION_LOCKED_CHECKOUT;
      }
    }
    return resourceType;
  }

  /**
   *
   * @param autoVerElement
   * @return int value of the enum otherwise 0
   */
  public static int autoVersionToEnumInt(IProperty autoVerElement)
  {
    // Only the first child's name is read and the property's own name is not checked, so any
    // property whose first child is, say, checkout gives 2; no child or an unknown name gives 0.
    IElement child = autoVerElement.getFirstChild();
    if(child == null) {
      return 0;
    }
    String autoVerElementName = child.getName();
    if(CHECKOUT_CHECKIN.equals(autoVerElementName)) {
      return 1;
    }
    if(CHECKOUT_UNLOCKED_CHECKIN.equals(autoVerElementName)) {
      return 3;
    }
    if(LOCKED_CHECKOUT.equals(autoVerElementName)) {
      return 4;
    }
    if(CHECKOUT.equals(autoVerElementName)) {
      return 2;
    }

    return 0;
  }

  /**
   *
   * @param autoVersionPolicy int enum value of the auto version policy
   * @return null if the param value was not found in the enum map otherwise auto version property
   */
  public static IProperty getAutoVersionFromEnumInt(int autoVersionPolicy)
  {
    // Keys exist only for 1 to 4, so 0 or any other value returns null; for example 3 returns
    // AUTOVERSION_CHECKOUT_UNLOCKED_CHECKIN.
    Object autoverProp = AUTO_VERSION_ENUM_MAP.get(new Integer(autoVersionPolicy));
    return (autoverProp != null) ? (IProperty)autoverProp : null;
  }


  /**
   * Builds a DAV auto-version property with one DAV child element named by the policy, and stores
   * it under enumInt before returning it.
   */
  private static IProperty createAutoVersionProperty(String name, int enumInt) {
    IPropertyFactory propFy = PropertyFactoryImpl.getInstance();
    IMutableProperty prop = propFy.createDavProperty(DAV.AUTO_VERSION.localName);
    prop.addNextChild(propFy.createDavElement(name));
    AUTO_VERSION_ENUM_MAP.put(new Integer(enumInt), prop);
    return prop;
  }

}
