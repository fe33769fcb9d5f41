/*
 * An input dialog whose text value can be filled in from a date and time picker. A toggle button
 * opens a panel with a calendar, a clock and a time-zone selector. When the panel opens, the
 * calendar and clock are seeded from the current text, parsed as "yyyy-MM-dd HH:mm:ss z", or from
 * the current time if that parse fails. The dialog listens to all three widgets and rewrites the
 * text whenever any of them reports a property change. Closing the panel unregisters the dialog
 * and disposes the widgets.
 */
package com.dranero.dtr.client.eclipse.ui.calendar;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CalendarInputDialog extends ExtendedInputDialog implements
		IPropertyChangeListener {

	/**
	 * Null until the panel is first opened; propertyChange returns early while any of the three is
	 * null.
	 */
	SelectableCalendar fCalendar;

	SelectableTimeZone fZone;

	SelectableClock fClock;

	Composite fCalendarParent;

	public CalendarInputDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue,
			IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		final Composite dialogParent = (Composite) super
				.createDialogArea(parent);

		dialogParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout l = new GridLayout();
		l.numColumns = 1;
		dialogParent.setLayout(l);

		// arrow button toggles the calendar/clock panel: DOWN = collapsed, UP = expanded
		final Button but = new Button(getAdditions(), SWT.ARROW);

		but.setAlignment(SWT.DOWN);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		but.setLayoutData(gd);

		but.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Each press flips the alignment, so presses alternate between building the panel
				// and tearing it down.
				if (but.getAlignment() == SWT.DOWN) {

					DateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss z", Locale.getDefault());

					// Defaults come from the current time and are kept if the text does not parse.
					// One is added to the month because Calendar.MONTH is zero-based, so March
					// reads as 2 and is stored as 3.
					int year = Calendar.getInstance().get(Calendar.YEAR);
					int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
					int day = Calendar.getInstance()
							.get(Calendar.DAY_OF_MONTH);
					int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					int minute = Calendar.getInstance().get(Calendar.MINUTE);
					int second = Calendar.getInstance().get(Calendar.SECOND);
					try {

						java.util.Calendar cal = Calendar.getInstance();
						// Throws ParseException when the text does not match the pattern,
						// including the zone suffix; the error is only logged.
						Date d = formatter.parse(getValue());
						cal.setTime(d);

						year = cal.get(Calendar.YEAR);
						month = cal.get(Calendar.MONTH) + 1;
						day = cal.get(Calendar.DAY_OF_MONTH);
						hour = cal.get(Calendar.HOUR_OF_DAY);
						minute = cal.get(Calendar.MINUTE);
						second = cal.get(Calendar.SECOND);
					} catch (ParseException e1) {
						LogUtil.logException(LOCATION, e1);
					}
					// Set before the widgets are built so the next press takes the collapse
					// branch.
					but.setAlignment(SWT.UP);

					fCalendarParent = new Composite(dialogParent, SWT.NULL);
					fCalendarParent.setLayoutData(new GridData(
							GridData.FILL_HORIZONTAL));

					GridLayout layout = new GridLayout();
					layout.numColumns = 2;
					fCalendarParent.setLayout(layout);

					fCalendar = new SelectableCalendar(fCalendarParent,
							SWT.NONE);
					// The listener is added before the setters run. If they fire events,
					// propertyChange returns early because fClock and fZone are still null.
					fCalendar.addPropertyListener(CalendarInputDialog.this);
					fCalendar.setDay(day);
					fCalendar.setMonth(month);
					fCalendar.setYear(year);

					GridData data = new GridData(
							GridData.HORIZONTAL_ALIGN_BEGINNING);
					fCalendar.setLayoutData(data);

					Composite clockParent = new Composite(fCalendarParent,
							SWT.NONE);
					layout = new GridLayout();
					clockParent.setLayout(layout);
					clockParent.setLayoutData(new GridData(GridData.FILL_BOTH));

					fClock = new SelectableClock(clockParent, SWT.NONE, hour,
							minute, second);
					fClock.addPropertyListener(CalendarInputDialog.this);
					fClock.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
							| GridData.HORIZONTAL_ALIGN_BEGINNING));

					fZone = new SelectableTimeZone(clockParent, SWT.NONE);
					fZone.addPropertyListener(CalendarInputDialog.this);
					fZone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
							| GridData.HORIZONTAL_ALIGN_BEGINNING));
				} else {
					but.setAlignment(SWT.DOWN);
					// Listeners are removed before dispose so the disposed widgets no longer call
					// back into the dialog.
					fCalendar
							.removePropertyListener(CalendarInputDialog.this);
					fClock.removePropertyListener(CalendarInputDialog.this);
					fZone.removePropertyListener(CalendarInputDialog.this);
					fCalendarParent.dispose();

				}
				// Re-lays out the shell and recomputes its bounds so it grows or shrinks with the
				// panel.
				getShell().layout(true);
				CalendarInputDialog.super.initializeBounds();

			}
		});

		return dialogParent;
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (fZone == null || fCalendar == null || fClock == null) {
			return;
		}
		// The fields are joined without zero padding, for example month 3 and hour 9 give "-3-"
		// and " 9:". The numeric pattern fields still parse these values. The result is read in
		// the selected zone.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(fZone.getSelectedTimeZone());

		Date d = null;
		try {
			d = formatter.parse(fCalendar.getYear() + "-" + fCalendar.getMonth()
					+ "-" + fCalendar.getDay() + " " + fClock.getHour() + ":"
					+ fClock.getMinutes() + ":" + fClock.getSeconds());

			// Formats with the same zone-suffixed pattern that the open branch parses, so the
			// written text can seed the panel again.
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z",
					Locale.getDefault());
			formatter.setTimeZone(fZone.getSelectedTimeZone());

			setValue(formatter.format(d));

		} catch (ParseException e1) {
			LogUtil.logException(LOCATION, e1);
		}

		return;
	}

	/**
	 * Logging location passed to LogUtil when parsing fails.
	 */
	static final Location LOCATION = Location
			.getLocation(CalendarInputDialog.class);

}
