package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.IDisplayPropertyData;

/**
 * Action for copying the value of the selected table row
 * into the clipboard.
 */
class CopyValueAction extends PropertyViewer.TableAction
{
	/**
	 * Creates the action for the given property viewer.
	 */
	CopyValueAction(PropertyViewer viewer)
	{
		// TableAction is an inner class of PropertyViewer, so the viewer is given as its enclosing
		// instance.
		viewer.super();
	}
	
	/* (non-Javadoc)
	 * Method declared on IAction.
	 */
	public String getText()
	{
		return "Copy Value(s)";
	}
	
	/* (non-Javadoc)
	 * Method defined on TableAction.
	 */
	protected void fillClipboard()
	{
		// One value per line via toString(); getValue() must not return null.
		IDisplayPropertyData[] vals = getTableSelection();
		for (int i = 0; i < vals.length; i++)
		{
			addText(vals[i].getValue().toString());
			addText(EOL);
		}
	}
}
