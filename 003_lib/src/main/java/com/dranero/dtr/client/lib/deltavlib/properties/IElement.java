package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * The XML <code>IElement</code> provides functions to access a prefixed element
 * name and its value, and navigate through a structured hierarchy of elements
 * using the first-child/next navigation strategy.
 */
public interface IElement {

  public String getNamespace();

  
  public String getName();

  
  public String getValue();

  
  /**
   * Children are visited by calling getFirstChild once and then getNext repeatedly.
   */
  public IElement getFirstChild();

  
  public IElement getNext();

  
  public int getChildCount();

  
  /**
   * Get xml fragment content of this Element and its children. Passed
   * xmlFragment StringBuffer will contain the result.
   * 
   * @param xmlFragment
   *          StringBuffer holding value of target xml elements identified by
   *          this <code>IElement</code>
   * @return <code>xml fragment</code> representation of this
   *         <code>IElement</code>; returned value is appended to input parameter
   */
  public StringBuffer getAsXmlFragment(StringBuffer xmlFragment);

  
  public String getQualifiedName();

  
  /**
   * This overload takes a caller-supplied buffer, as getAsXmlFragment does.
   */
  public StringBuffer getQualifiedName(StringBuffer result);

}
