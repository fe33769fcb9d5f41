/*
 * Turns the properties of the wrapped resource into name-value display entries. The resource is
 * adapted to an Eclipse IPropertySource through the element adapter factory, each descriptor
 * becomes one entry, and entries whose display names are in an optional ignore list are dropped. A
 * list given to setIgnoredProperties applies from the next getDisplayProperties call.
 */
package com.dranero.dtr.client.eclipse;

import com.dranero.dtr.client.eclipse.ui.view.VfsElementAdapterFactory;
import com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class DisplayPropertyPageData implements IDisplayPropertyHolder {

	private IVfsImmutablePropertySupport fResource;
	private String[] fIgnoredProperties;

	public DisplayPropertyPageData( IVfsImmutablePropertySupport resource ) {
		fResource = resource;
	}

	public IDisplayPropertyData[] getDisplayProperties() {
		IPropertySource propSrc = Platform.getAdapterManager().getAdapter( 
				fResource, IPropertySource.class );
		VfsElementAdapterFactory factory = new VfsElementAdapterFactory();
		// A fresh factory is created on each call, with m_forPropertiesView cleared, and asked
		// directly for the property source.
		factory.m_forPropertiesView = false;
		Object prop = factory.getAdapter( fResource, IPropertySource.class );
		if( prop instanceof IPropertySource ) {
			PropertySourceWraper w = new PropertySourceWraper((IPropertySource)prop );
			IDisplayPropertyData[] pr = w.getDisplayProperties();
			List out = new ArrayList();
			// With no ignore list, the wrapped array is returned as is, so callers get one entry
			// for every descriptor.
			if( fIgnoredProperties == null ) {
				return pr;
			}
			List ignored = Arrays.asList( fIgnoredProperties );
			for( int i = 0; i < pr.length; ++i ) {
				// Entries are matched by display name, not by property ID.
				if( !ignored.contains( pr[i].getName() ) ) {
					out.add( pr[i] );
				}
			}
			return (IDisplayPropertyData[])out.toArray( new IDisplayPropertyData[out.size()] );
		}
		// Returns null, not an empty array, when the factory yields no IPropertySource.
		return null;
	}

	public void setIgnoredProperties( String[] names ) {
		fIgnoredProperties = names;
	}

	//--- Inner classes ---
	
	class PropertySourceWraper {
		
		private IPropertySource fProperty;

		public PropertySourceWraper( IPropertySource src ) {
			fProperty = src;
		}

		public IDisplayPropertyData[] getDisplayProperties() {
			IPropertyDescriptor[] desc = fProperty.getPropertyDescriptors();
			IDisplayPropertyData[] dispProp = new IDisplayPropertyData[desc.length];
			for( int i = 0; i < desc.length; ++i ) {
				// Entries keep descriptor order, and each value is looked up by the descriptor's
				// ID.
				dispProp[i] = new PropertyHolder( desc[i].getDisplayName(), fProperty.getPropertyValue( desc[i].getId() ) );
			}
			return dispProp;
		}
	}

	class PropertyHolder extends AbstractDisplayPropertyData {

		private String fName;
		private Object fValue;

		public PropertyHolder( String name, Object value ) {
			fName = name;
			fValue = value;
		}

		public String getName() {
			return fName;
		}

		public Object getValue() {
			// A null value is shown as an empty string.
			if( fValue == null ) {
				return "";
			}
			return fValue;
		}
	}


}
