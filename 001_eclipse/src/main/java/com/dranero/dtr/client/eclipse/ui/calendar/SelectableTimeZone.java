/*
 * Provides a labelled combo box that lists every time zone ID from the Java runtime, sorted by
 * name, with the system default zone preselected. Choosing an entry caches its ID and sends a
 * "date" property event to the registered listeners. Callers read the choice either as an ID
 * string or as a TimeZone.
 */
package com.dranero.dtr.client.eclipse.ui.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SelectableTimeZone extends Composite {

	public SelectableTimeZone(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		setLayout(layout);
		Label name = new Label(this, SWT.NONE);
		name.setText("Time zone:");
		name.setFont(JFaceResources.getBannerFont());
		fTimeZones = new Combo(this, SWT.DROP_DOWN);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		fTimeZones.setLayoutData(layoutData);
		
		// get current system time zone
		String defaultID = TimeZone.getDefault().getID();
		
		// get all timezones
		List unsortedIds = Arrays.asList(TimeZone.getAvailableIDs());
		// Arrays.asList is backed by the array, so this sorts the IDs in place in plain string
		// order, and sortedList is the same list.
		Collections.sort(unsortedIds);
		List sortedList = unsortedIds;
		
		// put them in the combo box
		String[] sortedIds = (String[])sortedList.toArray(new String[sortedList.size()]);
		fTimeZones.setItems(sortedIds);
		int defaultIndex = fTimeZones.indexOf(defaultID);
		// If the default ID is not among the available IDs, it is appended after the sorted
		// entries so that it can still be selected.
		if (defaultIndex == -1) {
			fTimeZones.add(defaultID);
			defaultIndex = fTimeZones.indexOf(defaultID);
		}
		fTimeZones.select(defaultIndex);
		
		fTimeZones.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The cached ID changes only on a selection event, and it is set before listeners
				// are notified so that they read the new zone.
				fSelectedTimeZone = fTimeZones.getItem(fTimeZones.getSelectionIndex());
				firePropertyChange();
			}
		});
		// Sets the starting value to the preselected default without firing an event.
		fSelectedTimeZone = fTimeZones.getItem(fTimeZones.getSelectionIndex());
	}
	
	public String getSelectedZone() {
		return fSelectedTimeZone;
	}
	
	/**
	 * The IDs come from TimeZone.getAvailableIDs or the system default zone, so they resolve to real zones.
	 */
	public TimeZone getSelectedTimeZone() {
		return TimeZone.getTimeZone(fSelectedTimeZone);
	}
	
	public void addPropertyListener(IPropertyChangeListener listener) {
		if (!fPropertyListeners.contains(listener)) {
			fPropertyListeners.add(listener);
		}
	}

	public void removePropertyListener(IPropertyChangeListener listener) {
		if (fPropertyListeners.contains(listener)) {
			fPropertyListeners.remove(listener);
		}
	}

	protected void firePropertyChange() {
		IPropertyChangeListener[] listeners = (IPropertyChangeListener[])fPropertyListeners.toArray(new IPropertyChangeListener[fPropertyListeners.size()]);
		for (int i = 0; i < listeners.length; i++) {
			// Listeners get no old or new values, so they must call getSelectedZone or
			// getSelectedTimeZone.
			listeners[i].propertyChange(new PropertyChangeEvent(this, "date", null, null));
		}
	}


	/**
	 * Package-visible rather than private, so other classes in this package can reach the combo
	 * and the cached ID.
	 */
	Combo fTimeZones; 
	String fSelectedTimeZone; 
	private List fPropertyListeners = new ArrayList();
	
}
