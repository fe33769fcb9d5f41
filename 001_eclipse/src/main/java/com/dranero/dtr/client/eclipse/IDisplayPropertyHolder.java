/*
 * Supplies display properties, skipping any whose names are set as ignored.
 */
package com.dranero.dtr.client.eclipse;

public interface IDisplayPropertyHolder {
	IDisplayPropertyData[] getDisplayProperties();
	void setIgnoredProperties( String[] names );
}
