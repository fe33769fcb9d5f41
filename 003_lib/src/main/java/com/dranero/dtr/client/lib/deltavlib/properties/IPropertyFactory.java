/*
 * Declares factory methods that build mutable properties and elements, as well as empty, string,
 * href and href-set properties that take their content as arguments. Most come in two forms: one
 * takes a namespace prefix and local name, and the other takes a PropertyNameDef that bundles
 * both. createDavProperty and createDavElement take only a name.
 */
package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * The <code>IPropertyFactory</code> provides functions to create properties
 * and elements.
 */
public interface IPropertyFactory {

  public IMutableProperty createProperty(String nsPrefix, String name); 
  public IMutableProperty createProperty(PropertyNameDef propertyDef); 

  public IMutableProperty createDavProperty(String name);

  public IMutableElement createElement(String nsPrefix, String name);
  public IMutableElement createElement(PropertyNameDef propertyDef);

  public IMutableElement createDavElement(String name);

  public IProperty createEmptyProperty(String nsPrefix, String name);
  public IProperty createEmptyProperty(PropertyNameDef propertyDef);

  public IProperty createStringProperty(String nsPrefix, String name, String value); 
  public IProperty createStringProperty(PropertyNameDef propertyDef, String value);

  public IProperty createDavHrefProperty(String nsPrefix, String name, String hrefValue);
  public IProperty createDavHrefProperty(PropertyNameDef propertyDef, String hrefValue);

  /**
   * Takes an array of href values, whereas createDavHrefProperty takes a single href string.
   */
  public IProperty createDavHrefSetProperty(String nsPrefix, String name, String[] hrefValues);
  public IProperty createDavHrefSetProperty(PropertyNameDef propertyDef, String[] hrefValues);

}
