/*
 * Shows a month calendar: a row of year and month buttons around a label, above a canvas that
 * paints a Monday-first grid of days. The selected date is kept in the outer widget's year,
 * zero-based month and day fields. The inner panel reads and changes these fields directly on
 * clicks and keys. Changes go through clampDayToMonth and normalizeDay to keep the date valid,
 * then panelChanged updates the label and sends property listeners a "date" event. Clicking a day,
 * Space or Enter fires an SWT Selection event with doit true, and Escape fires one with doit
 * false.
 */
package com.dranero.dtr.client.eclipse.ui.calendar;

import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class SelectableCalendar extends Composite {
		int m_Year = 2002;
		/**
		 * Zero-based like Calendar.MONTH; getMonth and setMonth add or subtract one, and
		 * panelChanged needs it in 0..11 or getMonthName throws.
		 */
		int m_Month = 7;
		private int m_Day = 10;
		private ImageSingletone fNextYear = new ImageSingletone("calendar/next_year.gif");
		private ImageSingletone fPrevYear = new ImageSingletone("calendar/prev_year.gif");
		private ImageSingletone fNextMonth = new ImageSingletone("calendar/next_month.gif");
		private ImageSingletone fPrevMonth = new ImageSingletone("calendar/prev_month.gif");
		
		/**
		 * Holds IPropertyChangeListener entries without duplicates; firePropertyChange walks a
		 * copy of it.
		 */
		private List fPropertyListeners = new ArrayList();

		private Label m_MonthLabel;
		private TDatePanel m_DatePanel;


		/**
		 * Paints the weekday header and the days of the outer calendar's month, and turns mouse
		 * and key input into changes of that calendar's fields.
		 */
		static class TDatePanel extends Canvas {
		    final SelectableCalendar calendar;
		    
		    private Display m_Display;
		    /**
		     * Shared scratch calendar reused by getDayPoint, getMaxDay and onPaint; each of them
		     * sets YEAR and MONTH again before use because the others leave it pointing at some
		     * other day.
		     */
		    private Calendar m_Calendar ;
		    private int m_ColSize ,m_RowSize;

		    public TDatePanel(SelectableCalendar calendar, Composite parent, int style) {
		        super(parent, style | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		        this.calendar = calendar;
		        
				m_Display = Display.getCurrent();
				m_Calendar = Calendar.getInstance();
				{
					GC gc = new GC(this);
					Point p = gc.stringExtent("Q");
					gc.dispose();

					// Cell size comes from the font: three widths of "Q" per column and 1.2 times
					// its height per row.
					m_ColSize = p.x * 3;
					m_RowSize = (int)(p.y * 1.2);
				}

				addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent event) { onPaint(event); }
				});

				// A resize also tells property listeners, so they hear about layout changes as
				// well as date changes.
				addControlListener(new ControlAdapter() {
				    public void controlResized(ControlEvent e) {
				        redraw();
				        calendar.firePropertyChange();
				    }
				});
				
				addKeyListener(new KeyAdapter() {
				    public void keyPressed(KeyEvent e) {
				        onKeyDown(e);
				    }
				});


				addMouseListener(new MouseAdapter() {
				    public void mouseDown(MouseEvent e) {
				        onMouseDown(e);
				    }
				});
		    }
		    
		    /**
		     * A click outside any day cell (header or empty area) gives -1 and selects nothing,
		     * but the panel still redraws and property listeners are still notified.
		     */
		    final void onMouseDown(MouseEvent e) {
		        int day = getDayFromPoint(e.x, e.y);
		        if (day > 0) {
		            calendar.m_Day = day;
		            calendar.dateSelected(true);
		        }
		        redraw();
		        calendar.firePropertyChange();
		    }
		    
		    private String getDayName(int day) {
				switch (day) {
				case 1: return "Mon";
				case 2: return "Tue";
				case 3: return "Wed";
				case 4: return "Thu";
				case 5: return "Fri";
				case 6: return "Sat";
				case 7: return "Sun";
				}
				
				throw new SWTException("Wrong day number: " + day);
			}
		    
		    
		    /**
		     * Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-first 1..7 numbering,
		     * the same one getDayName uses.
		     */
		    private int calendarDayToNormal(int day) {
				switch (day) {
				case 1: return 7; // sunday
				case 2: return 1; // monday
				case 3: return 2;
				case 4: return 3;
				case 5: return 4;
				case 6: return 5;
				case 7: return 6;
				default:
				}
				
				return -1;
			}

		    
		    /**
		     * Hit-tests the point against each day's cell rectangle in turn, so it costs one
		     * getDayPoint call per day of the month.
		     */
		    private int getDayFromPoint(int x, int y) {
		    	int maxDay = getMaxDay();
		    	for (int i = 1; i <= maxDay; i++) {
		    		Point p = getDayPoint(i);
		    		Rectangle r = new Rectangle(p.x, p.y, m_ColSize, m_RowSize);
		    		if (r.contains(x, y))
		    			return i;
				}
		    	
		    	return -1;
		    }
		    
			private Point getDayPoint(int day) {
				m_Calendar.set(Calendar.YEAR, calendar.m_Year);
				m_Calendar.set(Calendar.MONTH, calendar.m_Month);
				m_Calendar.set(Calendar.DAY_OF_MONTH, 1);
				
				// get first day of month
				int first_day_of_week = calendarDayToNormal(m_Calendar.get(Calendar.DAY_OF_WEEK)) - 1;

				m_Calendar.set(Calendar.DAY_OF_MONTH, day);
				int day_of_week = calendarDayToNormal(m_Calendar.get(Calendar.DAY_OF_WEEK));
				
				int x = (day_of_week - 1) * m_ColSize;
				// Row 0 is the header. With the month starting on Wednesday (first 2), day 5 gives
				// (2+4)/7 = 0, so row 1, and day 6 gives (2+5)/7 = 1, so row 2.
				int y = (1 + (first_day_of_week + day - 1)/7) * m_RowSize;
				
				return new Point(x, y);
			}

			// last day of the current month: the first day from 28 on that rolls over into the next month, minus one
			private int getMaxDay() {
				m_Calendar.set(Calendar.YEAR, calendar.m_Year);
				m_Calendar.set(Calendar.MONTH, calendar.m_Month);
				// For a 30-day month, days 28 to 30 stay in the month and 31 rolls over, so 30 is
				// returned. The roll-over works because Calendar.getInstance returns a lenient
				// calendar.
				int day = 28;
				for (int i = 0; i < 10; i++) {
					m_Calendar.set(Calendar.DAY_OF_MONTH, day);
					if (m_Calendar.get(Calendar.MONTH) != calendar.m_Month)
						return day - 1;
					day++;
				}
				
				return -1;
			}

		    /**
		     * Draws into an offscreen image and copies it to the screen in one step;
		     * SWT.NO_BACKGROUND in the constructor stops SWT clearing the panel first, so the
		     * first fillRectangle must cover the whole client area.
		     */
		    final void onPaint(PaintEvent event) {
				Rectangle rect = getClientArea();
				GC paintGc = event.gc;
				Image image = new Image(m_Display, rect.width, rect.height);
				GC gc = new GC(image);

				gc.setBackground(m_Display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				gc.fillRectangle(rect);

				int x = 0;
				int y = 0;
				gc.setBackground(m_Display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				// The red foreground is set at i == 6, the last column, so only the Sunday header
				// is red; the other headers use the GC's initial foreground.
				for (int i = 0; i < 7; i++) {
	                if (i == 6) // Sunday
	        			gc.setForeground(m_Display.getSystemColor(SWT.COLOR_RED));

					DrawHelper.drawTextImage(gc, getDayName(1 + i), 
							55, null, 0,
							x, 0, m_ColSize, m_RowSize);
					x += m_ColSize;
				}
				
				gc.setForeground(m_Display.getSystemColor(SWT.COLOR_BLACK));
				y += m_RowSize;

				gc.drawLine(0, 0, rect.width, 0);
				gc.drawLine(0, y-1, rect.width, y-1);
				
				m_Calendar.set(Calendar.YEAR, calendar.m_Year);
				m_Calendar.set(Calendar.MONTH, calendar.m_Month);
				
				int day = 1;
				
				// Walks day 1 upward until setting the day rolls the lenient calendar into the
				// next month, so exactly the month's days are drawn.
				while (true) {
					m_Calendar.set(Calendar.DAY_OF_MONTH, day);
					if (m_Calendar.get(Calendar.MONTH) != calendar.m_Month)
						break;

					int day_of_week = calendarDayToNormal(m_Calendar.get(Calendar.DAY_OF_WEEK));
					Point p = getDayPoint(day);

					// Only the selected day gets selection colours; Sundays, day_of_week 7, are
					// red otherwise.
					if (day == calendar.m_Day) {
						gc.setForeground(m_Display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
						gc.setBackground(m_Display.getSystemColor(SWT.COLOR_LIST_SELECTION));
					} else {
						gc.setBackground(m_Display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
						if (day_of_week == 7)
		        			gc.setForeground(m_Display.getSystemColor(SWT.COLOR_RED));
						else
		        			gc.setForeground(m_Display.getSystemColor(SWT.COLOR_BLACK));
					}

					DrawHelper.drawTextImage(gc, "" + day, 
							55, null, 0,
							p.x, p.y, m_ColSize, m_RowSize);

					day++;
				}

				// The image and its GC are created on every paint and disposed here, after the
				// copy.
				paintGc.drawImage(image, 0, 0);
				gc.dispose();
				image.dispose();
		    }
		    
		    /**
		     * Left and right may push the day to 0 or past the month's end. normalizeDay then
		     * rolls the date into the next or previous month, e.g. Left on day 1 of March becomes
		     * the last day of February. Up and Down instead undo any move that leaves the month.
		     */
		    final void onKeyDown(KeyEvent e) {
		        if (e.character == SWT.ESC) {
		            calendar.dateSelected(false);
		            return;
		        }

		        if (e.character == ' ' || e.character == SWT.CR) {
		            calendar.dateSelected(true);
		            return;
		        }
		        
		        int oldDay = calendar.m_Day;
				int oldMonth = calendar.m_Month;

				if (e.keyCode == SWT.ARROW_LEFT) // left
					calendar.m_Day--;
				if (e.keyCode == SWT.ARROW_RIGHT) // right
					calendar.m_Day++;
				if (e.keyCode == SWT.ARROW_UP) { // up
					calendar.m_Day -= 7;
					if (calendar.m_Day < 1)
						calendar.m_Day = oldDay;
				}
				if (e.keyCode == SWT.ARROW_DOWN) { // down
					calendar.m_Day += 7;
					if (calendar.m_Day > getMaxDay())
						calendar.m_Day = oldDay;
				}
				if (e.keyCode == SWT.PAGE_UP) // page up
					calendar.m_Month--;
				if (e.keyCode == SWT.PAGE_DOWN) // page down
					calendar.m_Month++;
				// Clamping before normalizing keeps the month step at exactly one, e.g. Page Down
				// on January 31 gives February 28 or 29 instead of rolling into March.
				if (e.keyCode == SWT.PAGE_UP || e.keyCode == SWT.PAGE_DOWN)
					calendar.clampDayToMonth();

				calendar.normalizeDay();

				// A month change also refreshes the label through panelChanged, which notifies
				// property listeners; the call at the end of the method notifies them again.
				if (calendar.m_Day != oldDay || calendar.m_Month != oldMonth) {
					redraw();
					if (calendar.m_Month != oldMonth)
						calendar.panelChanged();
				}
				
				calendar.firePropertyChange();
				
		    }
		    
		    /**
		     * Ignores the hints: seven columns, and seven rows for the header plus at most six
		     * week rows. A 31-day month starting on Sunday needs row 1 + (6+30)/7 = 6.
		     */
		    public Point computeSize(int wHint, int hHint, boolean changed) {
				return new Point(m_ColSize * 7, m_RowSize * 7);
			}
		}
		
		public SelectableCalendar(Composite parent, int style) {
			super(parent, style);
			
			GridLayout gridLayout = new GridLayout();
			// Five columns hold the four buttons and the month label; the date panel below spans
			// all five.
			gridLayout.numColumns = 5;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.marginWidth = 1;
			gridLayout.marginHeight = 1;

			// With the one-pixel margins, the black background shows as a border around the
			// widget.
			SelectableCalendar.this.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			SelectableCalendar.this.setLayout(gridLayout);
					    
			GridData gridData;
			
			SpeedButton prevYear = new SpeedButton(SelectableCalendar.this, SWT.NULL);

			gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			gridData.widthHint = 20;
			gridData.heightHint = 20;
			prevYear.setLayoutData(gridData);

			prevYear.setImage(fPrevYear.getImage());
			prevYear.setToolTipText("Previous Year");
			
			prevYear.addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent e) {
						m_Year--;
						// Changing the year can leave February 29 in a non-leap year, so the day
						// is clamped before normalizing.
						clampDayToMonth();
						updateDate();
			    }
			});

			SpeedButton prevMonth = new SpeedButton(SelectableCalendar.this, SWT.NULL);

			gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			gridData.widthHint = 20;
			gridData.heightHint = 20;
			prevMonth.setLayoutData(gridData);
			prevMonth.setImage(fPrevMonth.getImage());
			prevMonth.setToolTipText("Previous Month");
			prevMonth.addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent e) {
					m_Month--;
					clampDayToMonth();
					updateDate();
			    }

			});

			m_MonthLabel = new Label(SelectableCalendar.this, SWT.CENTER);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			// Makes the label as tall as the 20-pixel buttons so the header row lines up.
			gridData.heightHint = prevYear.computeSize(20, 20).y;
			m_MonthLabel.setLayoutData(gridData);

			SpeedButton nextMonth = new SpeedButton(SelectableCalendar.this, SWT.NULL);

			gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gridData.widthHint = 20;
			gridData.heightHint = 20;
			nextMonth.setLayoutData(gridData);
			nextMonth.setImage(fNextMonth.getImage());
			nextMonth.setToolTipText("Next Month");
			nextMonth.addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent e) {
					m_Month++;
					clampDayToMonth();
					updateDate();
			    }

			});

			SpeedButton nextYear = new SpeedButton(SelectableCalendar.this, SWT.NULL);

			gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gridData.widthHint = 20;
			gridData.heightHint = 20;
			nextYear.setLayoutData(gridData);
			nextYear.setImage(fNextYear.getImage());
			nextYear.setToolTipText("Next Year");
			nextYear.addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent e) {
					m_Year++;
					clampDayToMonth();
					updateDate();
			    }

			});

			m_DatePanel = new TDatePanel(this, SelectableCalendar.this, SWT.NULL);
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gridData.horizontalSpan = 5;
			m_DatePanel.setLayoutData(gridData);
			
			// Sets the label for the starting date.
			panelChanged();
		}
		
		/**
		 * Lets a lenient Calendar wrap out-of-range values, e.g. month 12 becomes January of the
		 * next year and day 0 becomes the last day of the month before.
		 */
		private void normalizeDay() {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, m_Year);
			calendar.set(Calendar.MONTH, m_Month);
			calendar.set(Calendar.DAY_OF_MONTH, m_Day);

			m_Year = calendar.get(Calendar.YEAR);
			m_Month = calendar.get(Calendar.MONTH);
			m_Day = calendar.get(Calendar.DAY_OF_MONTH);

		}
		
		/**
		 * Only lowers the day to the month's last day and never raises it. Because set is lenient,
		 * a month of -1 or 12 is measured as the next or previous year's December or January.
		 */
		private void clampDayToMonth() {
			Calendar calendar = Calendar.getInstance();
			calendar.set(m_Year, m_Month, 1);
			int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (m_Day > max)
				m_Day = max;
		}
		
		final void updateDate() {
			normalizeDay();

			m_DatePanel.redraw();

			panelChanged();
		}
		
		/**
		 * Takes a 1-based month and throws SWTException outside 1..12.
		 */
		private String getMonthName(int month) {
			switch (month) {
			case 1: return "January";
			case 2: return "February";
			case 3: return "March";
			case 4: return "April";
			case 5: return "May";
			case 6: return "June";
			case 7: return "July";
			case 8: return "August";
			case 9: return "September";
			case 10: return "October";
			case 11: return "November";
			case 12: return "December";
			}
			
			throw new SWTException("Wrong month number: " + month);
		}
		
		private void panelChanged() {
			m_MonthLabel.setText(getMonthName(m_Month + 1) + ", " + m_Year);
			firePropertyChange();
		}
		
		/**
		 * Listeners read event.doit: true when a day was chosen, false when Escape cancelled.
		 */
		private void dateSelected(boolean good) {
			Event event = new Event();
			event.doit = good;
			notifyListeners(SWT.Selection, event);
		}
		
	 /**
	  * One TypedListener is registered for both Selection and DefaultSelection; dateSelected fires
	  * only SWT.Selection.
	  */
	 public void addSelectionListener(SelectionListener listener) {
	    checkWidget();
	    if (listener == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
	    TypedListener typedListener = new TypedListener(listener);
	    addListener(SWT.Selection,typedListener);
	    addListener(SWT.DefaultSelection,typedListener);
	  }

		 public void removeSelectionListener(SelectionListener listener) {
			    checkWidget();
			    if (listener == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
			    removeListener(SWT.Selection,listener);
			    removeListener(SWT.DefaultSelection,listener);
		 }
		 
		 public void addPropertyListener(IPropertyChangeListener listener) {
		 	if (!fPropertyListeners.contains(listener))
		 		fPropertyListeners.add(listener);
		 }
		 public void removePropertyListener(IPropertyChangeListener listener) {
		 	if (fPropertyListeners.contains(listener))
		 		fPropertyListeners.remove(listener);
		 }
		 
             /**
              * Works on an array copy, so a listener may add or remove listeners during dispatch.
              * Each event carries the property "date" with null old and new values, so listeners
              * must read the getters.
              */
             protected void firePropertyChange() {
             	final IPropertyChangeListener[] listeners = (IPropertyChangeListener[])fPropertyListeners.toArray(new IPropertyChangeListener[fPropertyListeners.size()]);
             	for (int i = 0; i < listeners.length; i++)
  					listeners[i].propertyChange(new PropertyChangeEvent(this, "date", null, null));
             }
             
             
    public int getDay() {
			return m_Day;
		}

		/**
		 * Stores the day as given, with no clamping or normalizing.
		 */
		public void setDay(int day) {
			m_Day = day;
			panelChanged();
			redraw();
			m_DatePanel.redraw();
		}

		public int getMonth() {
			return m_Month + 1;
		}

		/**
		 * Takes a 1-based month; outside 1..12, panelChanged throws SWTException after the field
		 * has already been changed.
		 */
		public void setMonth(int month) {
			m_Month = month - 1;
			panelChanged();
			redraw();
			m_DatePanel.redraw();
		}

		public int getYear() {
		    return m_Year;
		}

		public void setYear(int year) {
		    m_Year = year;
			panelChanged();
			redraw();
			m_DatePanel.redraw();
		}			
}
