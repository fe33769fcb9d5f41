package com.dranero.dtr.client.lib.deltavlib.properties;

/**
 * Defines the characteristics of a modifiable property.
 *
 */
public interface IMutableProperty extends IProperty {
	/**
	 * Sets the value for this property.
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
	 * Adds a first child to this element.
	 * 
	 * @param firstChild the first child to set. Might be null to remove the first child.
	 */
	public void setFirstChild(IMutableElement firstChild);

	/**
	 * Adds a next child to an existing first child of this element.
	 * 
	 * @param nextChild the next child to add.
	 */
	public void addNextChild(IMutableElement nextChild);
	
	/**
	 * Clears the content of this property. 
	 */
	public void clear();
}
