/*
 * Provides a composite with hour, minute and second fields, each a read-only two-digit text with
 * up and down arrow buttons beside it. Each field's number lives in an inner holder that wraps
 * within 0..max, and every set, increase or decrease on a holder sends a "date" property event to
 * the registered listeners. The arrow buttons step their holder and rewrite its text directly. The
 * public setters instead find the text through fVisualValues, which maps each holder to its text
 * widget.
 */
package com.dranero.dtr.client.eclipse.ui.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SelectableClock extends Composite {

	public SelectableClock(final Composite parent, final int style, int hour, int minutes, int seconds) {
		super(parent, style);
		
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.makeColumnsEqualWidth = true;
		// Starts at zero columns because createHourBar adds one column per bar, so the three bars
		// end up side by side in three equal-width columns.
		layout.numColumns = 0;
		setLayout(layout);
		fHour = new HourValueHolder(23);
		fHour.setValue(hour);
		fMin = new HourValueHolder(59);
		fMin.setValue(minutes);
		fSecond = new HourValueHolder(59);
		fSecond.setValue(seconds);
		
		// Creating the bar after setValue means the text starts with the already wrapped value;
		// the map entry is what lets setHour and the other setters refresh the text later.
		fVisualValues.put(fHour, createHourBar(this, "Hours", fHour));
		fVisualValues.put(fMin, createHourBar(this, "Minutes", fMin));
		fVisualValues.put(fSecond, createHourBar(this, "Seconds", fSecond));
	}
	
	private StyledText createHourBar(Composite parent, String description, final HourValueHolder value) {
		((GridLayout)parent.getLayout()).numColumns++;
		Composite clockParent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.numColumns = 2;
		clockParent.setLayout(layout);
		clockParent.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_BEGINNING));
		Label label = new Label(clockParent, SWT.NONE);
		label.setText(description);
		label.setFont(JFaceResources.getBannerFont());
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		// The label spans both columns of clockParent, so the value box and the arrow stack share
		// the row below it.
		data.horizontalSpan = 2;
		label.setLayoutData(data);
		
		Composite visualParent = new Composite(clockParent, SWT.BORDER);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		visualParent.setLayout(layout);
		visualParent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final StyledText visualValue = new StyledText(visualParent, SWT.SINGLE | SWT.READ_ONLY);
		visualValue.setText(value.toString());
		visualValue.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
		// Giving the bordered box the text's background makes the box and the text look like a
		// single field.
		visualParent.setBackground(visualValue.getBackground());
		
		Composite buttonParent = new Composite(clockParent, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		buttonParent.setLayout(layout);
		buttonParent.setLayoutData(new GridData(GridData.BEGINNING));
		
		Button upButton = new Button(buttonParent, SWT.ARROW);
		upButton.setAlignment(SWT.UP);		
		// Each arrow's height hint is the text font's height in points, so the two stacked arrows
		// stay close to the height of the value text.
		int fontheight = visualValue.getFont().getFontData()[0].getHeight();
		data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		data.heightHint = fontheight;
		upButton.setLayoutData(data);
		Button downButton = new Button(buttonParent, SWT.ARROW);
		downButton.setAlignment(SWT.DOWN);
		data = new GridData(GridData.VERTICAL_ALIGN_END);
		data.heightHint = fontheight;
		downButton.setLayoutData(data);

		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The holder fires the property event before the text is rewritten, so listeners
				// should read the getters rather than the widget.
				value.increase();
				visualValue.setText(value.toString());
			}
		});
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				value.decrease();
				visualValue.setText(value.toString());
			}
		});
		
		return visualValue;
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
		// Notifying from an array copy lets a listener add or remove listeners during the callback
		// without disturbing the loop.
		IPropertyChangeListener[] listeners = (IPropertyChangeListener[])fPropertyListeners.toArray(new IPropertyChangeListener[fPropertyListeners.size()]);
		for (int i = 0; i < listeners.length; i++) {
			// The event carries no old or new values; listeners must call getHour, getMinutes or
			// getSeconds to learn the time.
			listeners[i].propertyChange(new PropertyChangeEvent(this, "date", null, null));
		}
	}
	
	public int getHour() {
		return fHour.getValue();
	}

	public void setHour(int hour) {
		fHour.setValue(hour);
		// setValue wraps its input, so the text shows the stored value, not the raw argument.
		updateVisualValue(fHour);
	}

	public int getMinutes() {
		return fMin.getValue();
	}
	


	public void setMinutes(int minutes) {
		fMin.setValue(minutes);
		updateVisualValue(fMin);
	}

	public int getSeconds() {
		return fSecond.getValue();
	}
	


	public void setSeconds(int seconds) {
		fSecond.setValue(seconds);
		updateVisualValue(fSecond);
	}

	
	private void updateVisualValue(HourValueHolder value) {
		// HourValueHolder does not override equals or hashCode, so this lookup matches by identity
		// against the three holders registered in the constructor.
		StyledText val = (StyledText)fVisualValues.get(value);
		val.setText(value.toString());
	}
	
	
	private HourValueHolder fHour;
	private HourValueHolder fMin;
	private HourValueHolder fSecond;
	private List fPropertyListeners = new ArrayList();
	private HashMap fVisualValues = new HashMap();
	
	class HourValueHolder {
		/**
		 * maxValue is inclusive: 23 gives the range 0..23 and 59 gives 0..59.
		 */
		public HourValueHolder(int maxValue) {
			fMaxValue = maxValue;
			fValue = 0;
		}
		public void increase() {
			// Steps wrap around the range: with max 59, increasing 59 gives 0 and decreasing 0
			// gives 59.
			fValue++;
			if (fValue > fMaxValue) {
				fValue = 0;
			}
			firePropertyChange();
		}
		public void decrease() {
			fValue--;
			if (fValue < 0) {
				fValue = fMaxValue;
			}
			firePropertyChange();
		}
		public int getValue() {
			return fValue;
		}
		public void setValue(int value) {
			boolean cont = true;
			while (cont) {
				// Subtracts the range size until the value fits, so with max 23 the input 50
				// becomes 26 and then 2.
				if (value > fMaxValue) {
					// wrap around the full range 0..fMaxValue
					value-=fMaxValue + 1;
				} 
				else {
					fValue = value;
					cont = false;
				}
			}
			firePropertyChange();
		}
		public String toString() {
			// Pads to two digits, so 7 is shown as "07" and 12 as "12".
			if (fValue < 10) {
				return "0" + String.valueOf(fValue);
			}
			else {
				return String.valueOf(fValue);
			}
		}
		private int fMaxValue;
		private int fValue;
	}
}
