package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * The <code>IPropertyCacheControl</code> manages the cached properties of a
 * resource.
 */
public interface IPropertyCacheControl {
  /**
   * The property is known: it has been computed and cached or only its
   * "existence/non existence" determines the situation.
   */
  public final static int STATE_INITIALIZED = 1;
  /**
   * The property is known: it has been computed and cached or only its
   * "existence/non existence" determines the situation.
   */
  public final static int STATE_NOT_EXIST = 2;
  /** Marks the property as uninitialized. */
  public final static int STATE_NOT_INITIALIZED = 3;
  /** Getting this property requires to call the server. */
  public final static int STATE_NOT_CACHED = 4;

  
  /**
   * The result is one of the STATE_ constants declared above, 1 to 4.
   */
  public int getPropertyState(String name);

  
  public int getPropertyState(PropertyNameDef nameDef);

  
  public void clearProperty(String name);

  
  public void clearProperty(PropertyNameDef nameDef);

  
  /**
   * The String overloads take prefixed names. The PropertyNameDef overloads carry prefix and local
   * name separately.
   */
  public void setPropertiesToCache(String propertiesToCache[]);

  
  public void setPropertiesToCache(PropertyNameDef propertiesToCache[]);

  
  public String[] getPropertiesToCache();

  
  public void addPropertyToCache(String propertyToCache);

  
  public void addPropertyToCache(PropertyNameDef propertyToCache);

  
  public void clearAll();

  
  /**
   * The String and PropertyNameDef overloads identify the same property in two forms.
   */
  public void resetProperty(String name);

  
  public void resetProperty(PropertyNameDef property);

  
  public void resetAllProperties();

}
