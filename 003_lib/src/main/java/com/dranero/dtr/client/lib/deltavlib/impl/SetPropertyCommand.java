package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.IRequest;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.PropertyElement;
import com.dranero.dtr.client.lib.protocol.requests.dav.ProppatchRequest;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixBindingException;
import com.dranero.dtr.client.lib.deltavlib.properties.NSPrefixToUriMap;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ISetPropertyCommand;

/**
 * A SetPropertyCommand is used to set WebDAV properties.
 *
 */
public class SetPropertyCommand extends AbstractCommand implements ISetPropertyCommand  {
    /**
     * Decoded resource path.
     */
    private String decodedResourcePath = null;
    /**
     * Reference to the resource whose properties are modified.
     */
    private IResource resource = null; 


    /**
     * Constructor for a SetPropertyCommand (without specifying any properties that should be set).
     *
     * Attach properties to the command via {@link #addPropertySet(String, String, String)}.
     *
     * @param commandID The ID by which to identify the command within
     *  an asynchronous worker.
     * @param  resourcePath The path of the resource whose property should be set.
     */
    public SetPropertyCommand(String commandID, String resourcePath) {
        
    // Starts an empty PROPPATCH; changes are attached later through addPropertySet or
    // addPropertyRemove.
    super(commandID);
    decodedResourcePath = resourcePath;
    request = new ProppatchRequest(Encoder.encodePath(resourcePath));
    
    } // end of SetPropertyCommand(String,String)

    /**
     * Constructor for a SetPropertyCommand (without specifying any properties that should be set).
     *
     * Attach properties to the command via {@link #addPropertySet(String, String, String)}.
     *
     * @param commandID The ID by which to identify the command within
     *  an asynchronous worker.
     * @param  resource The resource whose property should be set.
     */
    public SetPropertyCommand(String commandID, IResource resource) {
    super(commandID);
    // decodedResourcePath stays null for resource-based commands; getDecodedResourcePath reads the
    // resource instead.
    this.resource = resource;
    // The resource supplies an already encoded path, so no Encoder call is made, unlike the
    // path-based constructors.
    request = new ProppatchRequest(resource.getEncodedPath());
    
    } // end of SetPropertyCommand(String,IResource)

  /**
   * Sets a property with the specified name to the specified value
   * and namespace.
   *
   * Note that if a modification is tried the success of which depends on details beyond WebDAV level, e.g.
   * on the capabilities of the repository, the proppatch request can be successful, but the response may still indicate
   * that e.g. the property could not be set.
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  resourcePath The path of the resource whose property should be set.
   * @param  property  The name of the property to be set.
   * @param  value  The value of the property being set.
   * @param  namespaceURI  The URI of the namespace property belongs to.
   */
  public SetPropertyCommand(String commandID, String resourcePath, String property, String value, String namespaceURI) {
    super(commandID);
    decodedResourcePath = resourcePath;
    // The namespace URI is passed explicitly, so no prefix lookup or binding check takes place and
    // no VcmFailure can occur.
    request = createProppatchRequest(Encoder.encodePath(resourcePath), property, value, namespaceURI);
  } // end of SetPropertyCommand(String,String,String,String,String)


  /**
   * Removes a property with the specified name and namespace .
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  resourcePath The path of the resource whose property should be removed.
   * @param  property  The name of the property to be removed.
   * @param  namespaceURI  The URI of the namespace property belongs to.
   */
  public SetPropertyCommand(String commandID, String resourcePath, String property, String namespaceURI) 
  {
    super(commandID);
    decodedResourcePath = resourcePath;
    // The single removal is added with its explicit namespace URI.
    request = createProppatchRequestForRemove(Encoder.encodePath(resourcePath), property, namespaceURI);
  } // end of SetPropertyCommand(String,String,String,String)

  /**
   *  Set a property for a resource. Note that if the server is
   * not able to do this, the PROPPATCH request may still be react with
   * HTTP status OK, but the response will indicate that the property has
   * not been set.
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  resource The resource whose property should be set.
   * @param  property  The name of the property.
   * @param  value  The value of the property.
   * @throws VcmFailure If the namespace prefix of the property is not bound.
   */
  public SetPropertyCommand(String commandID, IResource resource, String property, String value) throws VcmFailure {

    super(commandID);
    this.resource = resource;
    // The prefix of the qualified property name must be bound, or the constructor throws
    // VcmFailure and no command is created.
    request = createProppatchRequest(resource.getEncodedPath(), property, value);
    
  } // end of SetPropertyCommand(String,IResource,String,String)

  
    /**
     * Set properties for a resource. Note that if the server is
     * not able to do this, the PROPPATCH request may still be react with
     * HTTP status OK, but the response will indicate that the property has
     * not been set.
     *
     * @param commandID The ID by which to identify the command within
     *  an asynchronous worker.
     * @param  resource The resource whose properties should be set.
     * @param  properties  A list of {@link IProperty} objects containing
     *  all properties to be set.
     * @throws VcmFailure If a namespace prefix of a property is not bound.
     */
    public SetPropertyCommand(String commandID, IResource resource, IProperty[] properties) throws VcmFailure {
        
      super(commandID);
      this.resource = resource;
      // Every property's namespace must be bound. The first unbound one aborts construction.
      request = createProppatchRequest(resource.getEncodedPath(), properties);
      
    } // end of SetPropertyCommand(String,IResource,IProperty[])

  /**
   * Remove at the same time all properties from
   * a resource. Note that if the server is not able to do this,
   * the PROPPATCH request may still be react with
   * HTTP status OK, but the response will indicate that the property has
   * not been removed.
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  resource The resource whose property should be removed.
   * @param  properties  A list of the names of the properties to be removed.
   *  This allows for specifying properties to be removed in the names
   *  of different namespaces.
   */
  public SetPropertyCommand(String commandID, IResource resource, String[] properties) {
        
    super(commandID);
    this.resource = resource;
    // Removal declares namespaces from the names themselves, without a binding check, so this
    // constructor cannot throw VcmFailure.
    request = createProppatchRequestForRemove(resource.getEncodedPath(), properties);
    
  } // end of SetPropertyCommand(String,IResource,String[])

  /**
   * Set OTHER-LINK property for a resource. Note that if the server is
   * not able to do this, the PROPPATCH request may still be react with
   * HTTP status OK, but the response will indicate that the property has
   * not been set.
   *
   * @param commandID The ID by which to identify the command within
   *  an asynchronous worker.
   * @param  resource The resource whose property should be set.
   * @param  property  The name of the property.
   * @param  linkedResources  The array of linked resources.
   * @throws VcmFailure
   */
  public SetPropertyCommand(String commandID, IResource resource, String property, IResource[] linkedResources) throws VcmFailure {
        
    super(commandID);
    this.resource = resource;
    // Sets one link property whose value is a list of hrefs to the linked resources.
    request = createProppatchRequest(resource.getEncodedPath(), property, linkedResources);
    
  } // end of SetPropertyCommand(String,IResource,String,IResource[])

  
  /**
   * Creates a new PROPPATCH request and adds the modification
   * of a single property in the specified namespace to it.
   *
   * @param  encodedPath The encoded resource path.
   * @param  property  The name of the property to be set.
   * @param  value  The value of the property being set.
   * @param  namespaceURI  The URI of the namespace property belongs to.
   *
   * @return IRequest dav proppatch request.
   */
  private IRequest createProppatchRequest(String encodedPath, String property, String value, String namespaceURI) {
    
    ProppatchRequest request = new ProppatchRequest(encodedPath);
    
    request.addPropertySet(property, value, namespaceURI);
    
    return request;
    
  } // end of createProppatchRequest(String,String,String,String)

  /**
   * Creates a new PROPPATCH request and adds the removal
   * of a single property in the specified namespace to it.
   *
   * @param  encodedPath The encoded resource path.
   * @param  property  The name of the property to be removed.
   * @param  namespaceURI  The URI of the namespace property belongs to.
   *
   * @return IRequest dav proppatch request.
   */
  private IRequest createProppatchRequestForRemove(String encodedPath, String property, String namespaceURI) {
    
    ProppatchRequest request = new ProppatchRequest(encodedPath);
    request.addPropertyRemove(property, namespaceURI);
    return request;
  } // end of createProppatchRequestForRemove(String,String,String)

  /**
   * Creates a new PROPPATCH request, attaches the namespace
   * used by property and then adds the modifications of single
   * property to the PROPPATCH request.
   *
   * @param  encodedPath The encoded resource path.
   * @param  property  The name of the property (e.g. DAV:creationdate).
   * @param  value  The value of the property being set.
   *
   * @return IRequest dav proppatch request.
   * @throws VcmFailure If the namespace prefix of the property is not bound.
   */
  private IRequest createProppatchRequest(String encodedPath, String property, String value) throws VcmFailure {
    
    ProppatchRequest request = new ProppatchRequest(encodedPath);
    // A null prefix means an unprefixed name. It skips both the namespace declaration and the
    // binding check.
    String prefix = PropertyUtil.getNamespacePrefix(property);
    
    if (prefix != null) {
      // The namespace is declared from the URI embedded in the property name, before the binding
      // check.
      request.addNamespace(prefix, PropertyUtil.getNamespaceURI(property));
      // Only the existence of a binding is checked; the looked-up URI itself is not used.
      String path = NSPrefixToUriMap.getUriForPrefix(prefix);
      if (path == null) {
        throw new VcmFailure("Namespace prefix " + prefix + " not bound in property  " + property);
      }
    }

    request.addPropertySet(property, value);
    
    return request;
  } // end of createProppatchRequest(String,String,String)

  /**
   * Creates a new PROPPATCH request and then adds the
   * modifications of properties to the PROPPATCH request.
   *
   * @param  encodedPath The encoded resource path.
   * @param  properties  A list of {@link IProperty} objects containing
   *  all properties to be set.
   *
   * @return IRequest dav proppatch request.
   * @throws VcmFailure If namespace prefix not bound.
   */
  private IRequest createProppatchRequest(String encodedPath, IProperty[] properties) throws VcmFailure {
   
    // final so that the anonymous resolver below can declare namespaces on this request.
    final ProppatchRequest request = new ProppatchRequest(encodedPath);
    String propertyname;
    String nspath;
    // One buffer is reused for every property name and cleared at the start of each iteration.
    StringBuffer buf = new StringBuffer();
    DataUtil.INSPrefixResolver listener = null;
    for (int i = 0; i < properties.length; i++) {
      IProperty property = properties[i];
      buf.setLength(0);
      propertyname = property.getQualifiedName(buf).toString();
      
     // Properties with child elements are converted through DataUtil; simple ones are set by name
     // and value.
     if (property.getChildCount() > 0) {

       // The resolver is created once, and only if some property has children.
       if (listener == null) {
         listener = new DataUtil.INSPrefixResolver() {
           public String onNamespacePrefix(String prefix) {
             // Each prefix met during conversion is declared on the request as soon as it
             // resolves. A null return leaves the prefix unresolved.
             String ns = NSPrefixToUriMap.getUriForPrefix(prefix);
             if (ns != null) {
               request.addNamespace(prefix, ns);
               return ns;
             }
             else {
               return null;
             }
           }
         };
       }
         
       try {
         Element protocolProperty = DataUtil.apiToProtocolProperty(property, buf, listener);
         request.addPropertySet(protocolProperty);
       } catch (NSPrefixBindingException ne) {
         // The qualified name is added so the caller learns which property had the unbound prefix.
         throw new VcmFailure("A namespace prefix not bound in property " + propertyname, ne);
       }
     }
     else {
       // getNamespace is looked up in the map as a prefix, not used as a URI.
       nspath = NSPrefixToUriMap.getUriForPrefix(property.getNamespace());
       if (nspath == null) {
         throw new VcmFailure("Namespace prefix " + property.getNamespace() + " not bound in property  " + propertyname);
       }
       // The namespace is declared only after the binding check has passed.
       request.addNamespace(property.getNamespace(), nspath);
       request.addPropertySet(propertyname, property.getValue());
     }
    }
    return request;
  } // end of createProppatchRequest(String,IProperty[])

  /**
   * Creates a new PROPPATCH request and then adds the
   * modifications of properties to the PROPPATCH request.
   *
   * @param  encodedPath The encoded resource path.
   * @param  properties  A list of the names of the properties
   *  to be removed.
   *
   * @return IRequest dav proppatch request.
   */
  private IRequest createProppatchRequestForRemove(String encodedPath, String[] properties) {
   
    ProppatchRequest request = new ProppatchRequest(encodedPath);
    for (int i = 0; i < properties.length; i++) {
      String namespaceURI;
      // The prefix and URI come from the name itself. Unlike the set variants, nothing is checked
      // against NSPrefixToUriMap.
      String prefix = PropertyUtil.getNamespacePrefix(properties[i]);
      if (prefix != null) {
        namespaceURI = PropertyUtil.getNamespaceURI(properties[i]);
        request.addNamespace(prefix, namespaceURI);
      }
      request.addPropertyRemove(properties[i]);
    }
    return request;
  } // end of createProppatchRequestForRemove(String,String[])

  /**
   * Creates a new PROPPATCH request, attaches the namespace
   * used by property, and finally adds the modifications of single
   * OTHER-LINK property  to the PROPPATCH request.
   *
   * @param  encodedPath The encoded resource path.
   * @param  property  The name of the property (e.g. DAV-RUJ:destinationActivity)
   * @param  linkedResources  The array of linked resources
   *
   * @return IRequest dav proppatch request.
   * @throws VcmFailure
   */
  private IRequest createProppatchRequest(String encodedPath, String property, IResource linkedResources[]) throws VcmFailure {
      
    ProppatchRequest request = new ProppatchRequest(encodedPath);
    // add the namespace of the property and the DAV namespace
    String ns4Props = PropertyUtil.getNamespacePrefix(property);
    String ns4PropsURI = PropertyUtil.getNamespaceURI(property);
    if (null != ns4Props) {
      request.addNamespace(ns4Props, ns4PropsURI);
    }
    request.addNamespace(PropertyUtil.getNamespacePrefix(property), PropertyUtil.getNamespaceURI(property));
    // The DAV prefix covers the href children added below.
    request.addNamespace("DAV", "DAV:");
 
    // and create our own property
    PropertyElement protocolProperty = new PropertyElement(property, "DAV:");
    // Add HREF element for every resource inside the requested linked resources list. 
    // The order is determinate by the linkedResources array
    if (null != linkedResources) {
      // Each linked resource becomes one href child, in array order. A null or empty array sets
      // the property with no hrefs.
      for (int i = 0; i < linkedResources.length; i++) {
        protocolProperty.addChild(new Element(DAV.HREF.localName, "DAV:", linkedResources[i].getEncodedPath()));
      }
    }
    // add our property
    request.addPropertySet(protocolProperty);

    // Exactly one property set is added, holding all hrefs.
    return request;
  } // end of createProppatchRequest(String,String,IResource[])

  /**
   *  Adds the modification of a further property to the PROPPATCH
   * request.
   *
   * @param  property  The name of the property being set.
   * @param  value  Its new value.
   */
  public void addPropertySet(String property, String value) {
    ((ProppatchRequest)request).addPropertySet(property, value);
  }

  /**
   * Adds the modification of a further property to the PROPPATCH
   * request.
   *
   * @param  property  The qualified name of the property.
   * @param  value  The new value.
   * @param  namespaceURI  Its namespace.
   */
  public void addPropertySet(String property, String value, String namespaceURI) {
    
    ((ProppatchRequest)request).addPropertySet(property, value, namespaceURI);
  }

  /**
   * Adds the modification to property removal to the
   * PROPPATCH request.
   *
   * @param  property  A property name.
   */
  public void addPropertyRemove(String property) {
    ((ProppatchRequest)request).addPropertyRemove(property);
  }

  /**
   * Adds the modification to property removal to the
   * PROPPATCH request.
   *
   * @param  property  The property name.
   * @param  namespaceURI  Its namespace.
   */
  public void addPropertyRemove(String property, String namespaceURI) {
    ((ProppatchRequest)request).addPropertyRemove(property, namespaceURI);
  }
  
  /**
   * Adds a namespace definition to the PROPPATCH request.
   *
   * @param  namespace  The namespace alias.
   * @param  namespaceURI  The URI it resolves to.
   */
  public void addNamespace(String namespace, String namespaceURI) {
    ((ProppatchRequest)request).addNamespace(namespace, namespaceURI);
  }

  /**
   * The response needs this command to read the request's per-property results.
   */
  protected ICommandResponse getCommandResponse(IResponse response, IConnectionIdentifier identifier) {
    return new SetPropertyResponse(this, response, identifier);
  } // end of getCommandResponse(IResponse,IConnectionIdentifier)
  
  /**
   * Returns the decoded resource path.
   *
   */    
  public String getDecodedResourcePath() {
      // For resource-based commands the resource's own decoded path is returned, since
      // decodedResourcePath is null for them.
      if (resource != null) {
        return resource.getDecodedPath();
      }
      return decodedResourcePath;
  }
  
  /**
   * Returns the resource, if the command was created for one.
   *
   */    
  public IResource getResource() {
      // Null for commands built from a path string.
      return resource;
  }
  
} // end of class SetPropertyCommand
