package com.dranero.dtr.client.lib.deltavlib.impl.util;

import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.properties.IElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableElement;
import com.dranero.dtr.client.lib.deltavlib.properties.IMutableProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;

/**
 * This class contains some helper methods
 *
 */

public abstract class DataUtil
{

  /**
   * Private together with abstract, so no instance can be made; all members are static.
   */
  private DataUtil()
  {
  }
  /**
   * Extract the encoded paths from the resources.
   *
   * @param resources resources whose paths will be extracted
   *
   * @return String[] extracted paths
   *
   * @throws NullPointerException if resources argument is null
   *
   */
  public static String[] getAsHrefs(IResource[] resources) {

    // Checked up front so a null array fails before any output array is allocated.
    if (resources == null) {
      throw new NullPointerException();
    }

    String[] hrefs = new String[resources.length];
    getAsHrefs(resources, hrefs, 0);
    return hrefs;
  }

  /**
   * Extract the encoded paths from the resources.
   *
   * @param resources1 resources set whose paths will be extracted
   * @param resources2 another resources set whose paths will be extracted
   *
   * @return String[] extracted paths
   *
   */

  public static String[] getAsHrefs( IResource[] resources1, IResource[] resources2) {

    if (resources1 == null) {
      // A null set is swapped for EmptyArray.ACTIVITY_SET; only its length and elements are read
      // here.
      resources1 = EmptyArray.ACTIVITY_SET;
    }

    if (resources2 == null) {
      resources2 = EmptyArray.ACTIVITY_SET;
    }

    // Both sets go into one array, the second starting after the first: with 2 and 3 resources the
    // result has 5 entries and the second set fills indexes 2 to 4.
    String[] hrefs = new String[resources1.length + resources2.length];
    getAsHrefs(resources1, hrefs, 0);
    getAsHrefs(resources2, hrefs, resources1.length);
    return hrefs;
  }

  private static void getAsHrefs(IResource[] resources, Object[] dest, int offset) {

    for (int i = 0; i < resources.length; i++) {
      // A null entry throws after the earlier slots of dest are already filled; the partial array
      // is never returned.
      if (resources[i] == null) {
        throw new NullPointerException();
      }
      dest[i + offset] = resources[i].getEncodedPath();
    }
  }


  /**
   * Converts a protocol property to an API property. The namespace prefix is
   * taken from the namespace-prefix mapping table or generated if the
   * namespace is not mapped yet.
   *
   *
   * @param property the property element to convert
   * @return IProperty the created API property object
   *
   */
  public static IProperty protocolToApiProperty(PropertyElement property){

     IPropertyFactory propertyFactory = PropertyFactoryAccess.getFactory();

     String nsURI = property.getNamespaceURI();
     // The prefix is looked up or newly generated for each node, so nested elements each get a
     // prefix for their own namespace.
     String nsPrefix = NSPrefixToUriMap.getOrGeneratePrefixForUri(nsURI);
     IMutableProperty apiProp = propertyFactory.createProperty(nsPrefix, property.getName());

      // add the content
     if (property.firstChild() != null) {
       for (Element child = property.firstChild(); child != null; child = child.next()) {
         apiProp.addNextChild(protocolToApiElement(child));
       }
       return apiProp;
     }

     apiProp.setValue(property.getValue());
     return apiProp;
 }

  public static IMutableElement protocolToApiElement(Element property){
    IPropertyFactory propertyFactory = PropertyFactoryAccess.getFactory();
     String nsURI = property.getNamespaceURI();
     String nsPrefix = NSPrefixToUriMap.getOrGeneratePrefixForUri(nsURI);
     IMutableElement apiElement = propertyFactory.createElement(nsPrefix, property.getName());

     // add the content
     if (property.firstChild() != null) {
       for (Element child = property.firstChild(); child != null; child = child.next()) {
         apiElement.addNextChild(protocolToApiElement(child));
       }
       return apiElement;
     }

     apiElement.setValue(property.getValue());
     return apiElement;
  }


  /**
   * Converts an element to Element
   *
   * @param apiElement the element to convert
   * @param buf StringBuffer used to hold temporary data; a new one is created if null
   * @param nsPrefixResolver namespace resolver
   * @return Element the created protocol element object
   *
   * @throws NSPrefixBindingException
   *
   */
  public static Element apiToProtocolElement(IElement apiElement, StringBuffer buf,
                                             INSPrefixResolver nsPrefixResolver) throws NSPrefixBindingException {


    // The same buffer is handed down the recursion, so it is cleared first and the qualified name
    // is taken with toString before any child call reuses it.
    StringBuffer tempBuf = (buf != null) ? buf : new StringBuffer();
    tempBuf.setLength(0);
    String nsPrefix = apiElement.getNamespace();
    if (nsPrefix != null) {
      tempBuf.append(nsPrefix).append(':');
    } else {
      // A null prefix gives the qualified name "DAV:name", which is treated as the DAV namespace.
      tempBuf.append("DAV:");
    }
    tempBuf.append(apiElement.getName());
    String qualifiedName = tempBuf.toString();

     String nsURI = null;

     if(nsPrefixResolver != null){
         // The resolver may receive a null prefix; a null URI from it is passed to the Element as
         // is, unlike in apiToProtocolProperty.
         nsURI = nsPrefixResolver.onNamespacePrefix(nsPrefix);
     } else {
         // Without a resolver the URI is derived from the "prefix:name" string built above.
         nsURI = PropertyUtil.getNamespaceURI(qualifiedName);
     }

    Element element = new Element(qualifiedName, nsURI);

    // add the content
    if (apiElement.getFirstChild() != null) {
      for (IElement child = apiElement.getFirstChild(); child != null; child = child.getNext()) {
        element.addChild(apiToProtocolElement(child, tempBuf, nsPrefixResolver));
      }
      return element;
    }
    element.setValue(apiElement.getValue());
    return element;

 }

  /**
   * Converts an IElement to protocol Element
   * Uses a shared namespace prefix mechanizm
   *
   * @param apiElement IElement to be converted
   * @param buf StringBuffer used to hold temporary data; a new one is created if null
   * @return Element the created protocol element object
   *
   */
  public static Element apiToProtocolElement(IElement apiElement, StringBuffer buf) {

    try{
      // With a null resolver the checked exception is wrapped as IllegalArgumentException, so
      // callers need no throws clause.
      return apiToProtocolElement(apiElement, buf, null);
    } catch(NSPrefixBindingException e){
      // never thrown
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Converts a property element to PropertyElement
   *
   * @param apiProp the property element to convert
   * @param buf StringBuffer used to hold temporary data; a new one is created if null
   * @param nsPrefixResolver INSPrefixResolver implementation
   * @return PropertyElement the created API protocol property object
   *
   * @throws NSPrefixBindingException if the resolver does not bind the namespace prefix to an uri
   *
   */
  public static PropertyElement apiToProtocolProperty(IProperty apiProp, StringBuffer buf,
                                                      INSPrefixResolver nsPrefixResolver) throws NSPrefixBindingException {


    StringBuffer tempBuf = (buf != null) ? buf : new StringBuffer();
    tempBuf.setLength(0);
    String nsPrefix = apiProp.getNamespace();
    if (nsPrefix != null) {
      tempBuf.append(nsPrefix).append(':');
    } else {
      tempBuf.append("DAV:");
    }
    tempBuf.append(apiProp.getName());
    String qualifiedName = tempBuf.toString();


    String nsURI = null;
    if(nsPrefixResolver != null){
        nsURI = nsPrefixResolver.onNamespacePrefix(nsPrefix);
        // For the top-level property an unbound prefix is rejected; child elements go through
        // apiToProtocolElement, which does not do this check.
        if (null == nsURI) {
          throw new NSPrefixBindingException("Namespace prefix: " + nsPrefix + " is not bound to uri");
        }
    } else {
        nsURI = PropertyUtil.getNamespaceURI(qualifiedName);
    }

    PropertyElement prop = new PropertyElement(qualifiedName, nsURI);
    // Every converted property is marked with status 200.
    prop.setStatusCode(200);

    // add the content
    if (apiProp.getFirstChild() != null) {
      for (IElement child = apiProp.getFirstChild(); child != null; child = child.getNext()) {
        prop.addChild(apiToProtocolElement(child, tempBuf, nsPrefixResolver));
      }
      return prop;
    }
    prop.setValue(apiProp.getValue());
    return prop;

 }

  /**
   * Converts an IProperty to protocol PropertyElement.
   * Uses a shared namespace prefix mechanizm
   *
   * @param apiProp IProperty to be converted
   * @param buf StringBuffer used to hold temporary data; a new one is created if null
   * @return PropertyElement thecreated API protocol propertyobject
   *
   */
  public static PropertyElement apiToProtocolProperty(IProperty apiProp, StringBuffer buf) {

    try{
      return apiToProtocolProperty(apiProp, buf, null);
    } catch(NSPrefixBindingException e){
       // never thrown
      throw new IllegalArgumentException(e.getMessage());
    }
  }


  /**
   * Checks an array for null objects
   *
   * @param objs the array with objects to be checked
   *
   * @throws NullPointerException if any of the objects is null or if the array itself is null
   *
   */
  public static void checkArrayForNull(Object[] objs){

    // Both a null array and any null element throw without a message; an empty array passes.
    if(objs == null){
      throw new NullPointerException();
    }
    for(int i = 0; i < objs.length; i++){
       if(objs[i] == null){
         throw new NullPointerException();
       }
    }
  }


  /**
   * Interface for resolving namespace prefixes for properties and elements
   * 
   *
   */
  public static interface INSPrefixResolver {

    /**
     * The namespace prefix will be resolved to an URI
     *
     * @param prefix the prefix to be  resolved
     * @return URI to which prefix is bound or null if prefix in not bound
     */
    public String onNamespacePrefix(String prefix);
  }

}
