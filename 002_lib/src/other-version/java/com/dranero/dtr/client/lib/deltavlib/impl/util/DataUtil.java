package com.dranero.dtr.client.lib.deltavlib.impl.util;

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
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;

public abstract class DataUtil {
	
	  /**
	   * Hide constructor
	   */
	  private DataUtil() {}
	  
	  /**
	   * A null array or any null entry throws NullPointerException. Otherwise the hrefs keep the
	   * order and length of the input.
	   */
	  public static String[] getAsHrefs(final IResource[] resources) {
		if (resources == null) throw new NullPointerException();
		final String[] hrefs = new String[resources.length];
		for (int i = 0; i < resources.length; i++) {
		    if (resources[i] == null) throw new NullPointerException();
		    hrefs[i] = resources[i].getEncodedPath();
		}
		return hrefs;
	}
	  
	/**
	 * Converts a protocol PropertyElement to an Interface IProperty.
	 * <p>
	 * A namespace prefix is looked up or generated for the namespace uri.
	 * 
	 * @param property The property to convert
	 * @return The converted property
	 * 
	 */
	public static IProperty protocolToApiProperty(PropertyElement property) {

		final IPropertyFactory propertyFactory = PropertyFactoryAccess.getFactory();

		final String nsURI = ((Element)property).getNamespaceURI();
		final String nsPrefix = NSPrefixToUriMap.getOrGeneratePrefixForUri(nsURI);
		final IMutableProperty apiProp = propertyFactory.createProperty(nsPrefix, ((Element)property).getName());
		// When there are children they are converted recursively and the element's own value is
		// not copied. Only a leaf carries its text value over.
		if (((Element)property).firstChild() != null) {
			for (Element child = ((Element)property).firstChild(); child != null; child = child.next()) {
				apiProp.addNextChild(protocolToApiElement(child));
			}
			return apiProp;
		}

		apiProp.setValue(((Element)property).getValue());
		return apiProp;
	}

	/**
	 * Converts a protocol Element to an interface MutableElement.
	 * <p>
	 * A namespace prefix is looked up or generated for the namespace uri.
	 * 
	 * @param property The property to convert
	 * @return The converted element
	 * 
	 */
	public static IMutableElement protocolToApiElement(Element property) {
		// A prefix is looked up or generated for every element, children included. Each nested
		// element is therefore resolved on its own.
		final IPropertyFactory propertyFactory = PropertyFactoryAccess.getFactory();
		final String nsURI = property.getNamespaceURI();
		final String nsPrefix;

		nsPrefix = NSPrefixToUriMap.getOrGeneratePrefixForUri(nsURI);
		final IMutableElement apiElement = propertyFactory.createElement(nsPrefix, property.getName());
		if (property.firstChild() != null) {
			for (Element child = property.firstChild(); child != null; child = child.next()) {
				apiElement.addNextChild(protocolToApiElement(child));
			}
			return apiElement;
		}
		apiElement.setValue(property.getValue());
		return apiElement;
	}
	
	  public static interface INSPrefixResolver {
	    public String onNamespacePrefix(String prefix);
	  }
	  
	  /**
	   * Converts the IElement api object into the protocol API object Element.
	   * 
	   * @param apiElement The API object to be converted
	   * 
	   * @param buf A scratch buffer that may be modified.
	   * 
	   * @param nsPrefixResolver The INSPrefixResolver to use to lookup namespace prefixes.  If
	   *         set to null then namespace prefixes are converted to uris using static mappings.
	   * 
	   * @return The API object converted to its protocol API object equivalent.
	   * 
	   * @throws NSPrefixBindingException Thrown if a namespace prefix cannot be bound to a namespace uri.
	   * @throws IllegalArgumentException If one or more of the arguments have an illegal value.
	   */
	  public static Element apiToProtocolElement(final IElement apiElement, final StringBuffer buf, final INSPrefixResolver nsPrefixResolver) throws NSPrefixBindingException {

	    // A null buffer gets a fresh one. A supplied buffer is cleared, so anything the caller
	    // left in it is lost.
	    final StringBuffer tempBuf = buf != null ? buf : new StringBuffer();
	    tempBuf.setLength(0);

	    final String nsPrefix = apiElement.getNamespace();
	    if (nsPrefix != null) {
	      tempBuf.append(nsPrefix).append(':');
	    } else {
	      // With no prefix the name is qualified as DAV. For example, name "version-name" gives
	      // "DAV:version-name", and prefix "ns1" with name "foo" gives "ns1:foo".
	      tempBuf.append("DAV:");
	    }
	    tempBuf.append(apiElement.getName());
	    // The qualified name is copied out here, before recursion reuses and clears tempBuf for
	    // the children.
	    final String qualifiedName = tempBuf.toString();

	    //get the namespace uri assigned for the given namespace prefix, if one is indicated 
	    String nsUri = null;
	    if (nsPrefixResolver != null) {
	      // The resolver gets the raw prefix, which is null when the element has none. A null uri
	      // returned here is passed on into the new Element as it is.
	      nsUri = nsPrefixResolver.onNamespacePrefix(nsPrefix);
	    } else {
	      // Without a resolver, the uri comes from the static mapping of the qualified name.
	      nsUri = PropertyUtil.getNamespaceURI(qualifiedName);
	    }

	    final Element element = new Element(qualifiedName, nsUri);
	    if (apiElement.getFirstChild() != null) {
	      for (IElement child = apiElement.getFirstChild(); child != null; child = child.getNext()) {
	        // Children share tempBuf. This is fine only because each level has already copied its
	        // qualified name.
	        element.addChild(apiToProtocolElement(child, tempBuf, nsPrefixResolver));
	      }
	      return element;
	    }

	    element.setValue(apiElement.getValue());
	    return element;
	}
	
	/**
	   * Converts the IElement api object into the protocol API object Element, resolving
	   * namespace prefixes with the static prefix-to-uri mappings.
	   *
	   * @param apiElement The API object to be converted
	   * 
	   * @param buf A scratch buffer that may be modified.
	   * 
	   * @return The API object converted to its protocol API object equivalent.
	   * 
	   * @throws IllegalArgumentException Thrown if a namespace prefix cannot be bound to a namespace uri.
	   */
	  public static Element apiToProtocolElement(final IElement apiElement, final StringBuffer buf) {
	    try {
	      // Without a resolver, prefixes come from the static mappings. Any
	      // NSPrefixBindingException is rethrown unchecked with only its message kept.
	      return apiToProtocolElement(apiElement, buf, null);
	    } catch (NSPrefixBindingException e) {
	      throw new IllegalArgumentException(e.getMessage());
	    }
	  }
	 
	/**
	   * Converts the IProperty api object into the protocol API object PropertyElement.
	   *
	   * @param apiProp The API object to be converted
	   * 
	   * @param buf A scratch buffer that may be modified.
	   * 
	   * @param nsPrefixResolver The INSPrefixResolver to use to lookup namespace prefixes.  If
	   *         set to null then available namespace prefixes are converted to uris using static mappings.
	   *
	   * @return The API object converted to its protocol API object equivalent.
	   * 
	   * @throws NSPrefixBindingException Thrown if the resolver does not bind a namespace prefix
	   *    of the IProperty to a namespace uri.
	   * @throws IllegalArgumentException If one or more arguments are initialized with illegal values.
	   */
	  public static PropertyElement apiToProtocolProperty(final IProperty apiProp, final StringBuffer buf, final INSPrefixResolver nsPrefixResolver) throws NSPrefixBindingException {

	    final StringBuffer tempBuf = buf != null ? buf : new StringBuffer();
	    tempBuf.setLength(0);

	    final String nsPrefix = apiProp.getNamespace();
	    if (nsPrefix != null) {
	      tempBuf.append(nsPrefix).append(':');
	    } else {
	      tempBuf.append("DAV:");
	    }
	    tempBuf.append(apiProp.getName());
	    final String qualifiedName = tempBuf.toString();

	    //get the namespace uri assigned for the given namespace prefix, if one is indicated 
	    String nsUri = null;
	    if (nsPrefixResolver != null) {
	      // Unlike the element conversion, a prefix the resolver cannot bind stops the conversion
	      // here. It fails before any PropertyElement is built.
	      nsUri = nsPrefixResolver.onNamespacePrefix(nsPrefix);
	      //note check for dangling prefix references in the api object
	      if (nsUri == null) {
	        throw new NSPrefixBindingException("Namespace prefix: " + nsPrefix + " is not bound to uri");
	      }
	    } else {
	      nsUri = PropertyUtil.getNamespaceURI(qualifiedName);  
	    }

	    final PropertyElement prop = new PropertyElement(qualifiedName, nsUri);
      // Every converted property is marked with status 200. Child elements get no status.
      prop.setStatusCode(200);
        
	    if (apiProp.getFirstChild()	!= null) {
	      for (IElement child = apiProp.getFirstChild(); child != null; child = child.getNext()) {
	        // Children go through apiToProtocolElement, so a null uri from the resolver is not
	        // rejected below the top level.
	        prop.addChild(apiToProtocolElement(child, tempBuf, nsPrefixResolver));
	      }
	      return prop;
	    }

	    prop.setValue(apiProp.getValue());
	    return prop;
	}
	  
	/**
	   * Converts the IProperty api object into the protocol API object PropertyElement, resolving
	   * namespace prefixes with the static prefix-to-uri mappings.
	   *
	   * @param apiProp The API object to be converted
	   * 
	   * @param buf A scratch buffer that may be modified.
	   * 
	   * @return The API object converted to its protocol API object equivalent.
	   * 
	   * @throws IllegalArgumentException Thrown if a namespace prefix cannot be bound to a namespace uri.
	   */
	  public static PropertyElement apiToProtocolProperty(final IProperty apiProp, final StringBuffer buf)  {
	    try {
	      return apiToProtocolProperty(apiProp, buf, null);
	    } catch (NSPrefixBindingException e) {
	      throw new IllegalArgumentException(e.getMessage());
	    }
	  }
	
	/**
	 * Throws NullPointerException for a null array or the first null entry. An empty array passes.
	 */
	public static void checkArrayForNull(final Object[] objs) {
		if (objs == null) throw new NullPointerException();
		for (int i = 0; i < objs.length; i++) {
		    if (objs[i] == null) {
			throw new NullPointerException();
		    }
		}
	}
	
	
}
