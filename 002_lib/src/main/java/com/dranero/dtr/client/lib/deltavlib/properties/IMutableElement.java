package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics of a modifiable property element.
 *
 */
public interface IMutableElement extends IElement {
	/**
	 * Adds a next child to this element.
	 * 
	 * @param nextChild the next child to add.
	 */
	public void addNextChild(IMutableElement nextChild);

	/**
	 * Sets the next element to this element.
	 * 
	 * @param nextElement the next element to set. Might be null.
	 */
	public void setNext(IMutableElement nextElement);

	/**
	 * Sets the value on this element.
	 * 
	 * @param value the value to set. Might be null to remove a value.
	 */
	public void setValue(String value);
	
	/**
	 * Returns the first child of this element to modify. A pointer to the next child must be available via method getNextToModify().
	 * 
	 * @return the first child of this element.
	 */
	public IMutableElement getFirstChildToModify();

	/**
	 * Returns the next element to modify. 
	 * 
	 * @return the next element or null, if there are no more elements.
	 */
	public IMutableElement getNextToModify();

	/**
	 * Clears the content of this element. 
	 */
	public void clear();
}
