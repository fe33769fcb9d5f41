/*
 * Base for read-only property sheets: subclasses supply the descriptors and values, while this
 * class answers the editing calls of IPropertySource with no-ops. Nothing is ever reported as set,
 * reset and set do nothing, and the editable value is the sheet itself. A helper reads a named
 * remote property from an activity, folder item or version as a string, logging any failure and
 * returning null.
 */
package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Abstract class as super class for 'property sheet' for virtual folder ojects.
 * 
 */
public abstract class VfsObjectPropertySheet implements IPropertySource{
	
  private static final Location LOCATION = Location.getLocation( VfsObjectPropertySheet.class );

  /**
   * Category that subclasses assign to their descriptors so their rows are grouped together in the
   * view.
   */
  protected static final String 	P_CAT_INFO  		= "DTR Info";
  /**
   * Filter flag for descriptors; rows flagged as expert appear only when the Properties view is
   * set to show advanced properties.
   */
  protected static final String[] 	FILTER				= new String[] {
								"org.eclipse.ui.views.properties.expert"
							};
  protected static final String 		VALUE_UNKNOWN		= "?";

  public abstract IPropertyDescriptor[] getPropertyDescriptors();

  /*
   * Dummy implementation only.
   */
  public Object getEditableValue()
  {
    // Returning the sheet itself gives the view a non-null editable value; no row is ever changed,
    // since setPropertyValue ignores its input.
    return this; 
  }

  public abstract Object getPropertyValue(Object id);

  public boolean isPropertySet(Object id)
  {
    // Always false, so the view never offers to restore a default value.
    return false;
  }

  public void resetPropertyValue(Object id)
  {
  }

  public void setPropertyValue(Object id, Object value)
  {
  }

  /**
   * Get property with given key from object that can hold
   * 'Remote Property' objects. Return the string value of 
   * the property.
   * 
   * @param propertyKey	Key of property.
   * @return			String value of remote property.
   */
  protected String getRemotePropertyValue(Object remoteObject, String propertyKey)
  {
	  String value = null;
	  Object objectWithProperty = null;
	  
	  try {
		  // Types are tested in this order, so an object that is both an activity and a folder
		  // item is read as an activity; an object of none of the three types, including null,
		  // yields null.
		  if (remoteObject instanceof IVfsActivity)
			  objectWithProperty = (IVfsActivity)remoteObject;
		  else if (remoteObject instanceof IVfsFolderItem)
			  objectWithProperty = (IVfsFolderItem)remoteObject;
		  else if (remoteObject instanceof IVfsVersion)
			  objectWithProperty = (IVfsVersion)remoteObject;
		  
		  if (objectWithProperty != null) {
			  if (remoteObject instanceof IVfsActivity)
				  value = ((IVfsActivity)objectWithProperty).getProperty(propertyKey).getValue();
			  else if (remoteObject instanceof IVfsFolderItem)
				  value = ((IVfsFolderItem)objectWithProperty).getProperty(propertyKey).getValue();
			  else if (remoteObject instanceof IVfsVersion)
				  value = ((IVfsVersion)objectWithProperty).getProperty(propertyKey).getValue();
		  }
	  } catch( VfsException x ) {
		  // A VfsException is logged both to the trace location and to the error logbook, then
		  // turned into a null return, so the caller gets no value instead of an exception.
		  LogUtil.logCaughtException( LOCATION, x );
		  Logbook.getErrorChapter().println("Getting property \"" + propertyKey + "\" failed!");
		  value = null;
	  }
	  
	  return value;
  }	
  
}
