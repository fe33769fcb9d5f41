/*
 * A property's name and value, plus SWT composites that render each one under a parent.
 */
package com.dranero.dtr.client.eclipse;

import org.eclipse.swt.widgets.Composite;

public interface IDisplayPropertyData {
	String getName();
	Object getValue();
	Composite createVisualName( Composite parent );
	Composite createVisualValue( Composite parent );
}
