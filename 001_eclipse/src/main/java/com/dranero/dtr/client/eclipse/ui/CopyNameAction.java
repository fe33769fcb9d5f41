package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.eclipse.IDisplayPropertyData;

/**
 * Action for copying the name of the selected table row
 * into the clipboard.
 */
class CopyNameAction extends PropertyViewer.TableAction
{
	/**
	 * Creates the action for the given property viewer.
	 */
	CopyNameAction(PropertyViewer viewer)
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
		return "Copy Name(s)";
	}
	
	/* (non-Javadoc)
	 * Method defined on TableAction.
	 */
	protected void fillClipboard()
	{
		// One name per line, each ended by EOL, in selection order.
		IDisplayPropertyData[] vals = getTableSelection();
		for (int i = 0; i < vals.length; i++)
		{
			addText(vals[i].getName());
			addText(EOL);
		}
	}
}
