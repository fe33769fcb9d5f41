/*
 * Provides a push button drawn on a canvas by DrawHelper, with optional text and an image, each
 * placed by its alignment value. m_Up holds the button state. Mouse down marks the button pressed
 * and captures the mouse. Mouse moves redraw it pressed or raised depending on whether the pointer
 * is inside. Mouse up sends a Selection event only when the release happens inside the client
 * area. Every property setter triggers a redraw.
 */
package com.dranero.dtr.client.eclipse.ui.calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

public class SpeedButton extends Canvas {
	
	public SpeedButton(Composite parent, int style) {
		// NO_BACKGROUND means the paint code must cover the whole client area itself, and
		// NO_REDRAW_RESIZE is why the resize listener below asks for a redraw.
		super(parent, style | SWT.NO_BACKGROUND | SWT.NO_MERGE_PAINTS
				| SWT.NO_REDRAW_RESIZE);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				onPaint(event);
			}
		});
		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				redraw();
			}
		});
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				onMouseMove(e);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseDown(final MouseEvent e) {
				onMouseDown(e);
			}

			public void mouseUp(final MouseEvent e) {
				onMouseUp(e);
			}
		});
	}

	// State
	private boolean m_Up = true;
	// Text
	private String m_Text = "";
	/**
	 * Default alignment values that are passed unchanged to DrawHelper.
	 */
	private int m_TextAlign = 49;
	// Image
	private Image m_Image;
	private int m_ImageAlign = 55;

	final void onMouseDown(final MouseEvent e) {
										
		m_Up = false;

		// Capturing the mouse keeps mouse events coming to this button while the pointer is
		// dragged outside, so mouseUp still arrives to reset the state.
		this.setCapture(true);
		this.redraw();
	}

	final void onMouseUp(final MouseEvent e) {
										
		// Fires only for a press that began on this button and ended inside it; a release outside
		// cancels the click.
		if (!m_Up && getClientArea().contains(e.x, e.y)) {
			Event event = new Event();
			event.time = e.time;
			event.stateMask = e.stateMask;
			// Only the time and the modifier state are copied from the mouse event into the
			// Selection event.
			notifyListeners(SWT.Selection, event);
		}

		m_Up = true;

		this.setCapture(false);
		this.redraw();
	}

	private void onMouseMove(final MouseEvent e) {
												
		// The button is drawn at once with its own GC, outside the paint cycle, so this GC must be
		// disposed below.
		GC gc = new GC(this);

		Rectangle rect = getClientArea();

		// The else belongs to the inner if, so nothing is drawn while the button is up; while it
		// is pressed, it looks sunken only when the pointer is inside.
		if (!m_Up) 
			if (rect.contains(e.x, e.y)) 
				DrawHelper.drawButtonDeepDown(gc, m_Text, m_TextAlign, m_Image, m_ImageAlign, rect);
			else 
				DrawHelper.drawButtonUp(gc, m_Text, m_TextAlign, m_Image, m_ImageAlign, rect, 0, 0);
		

		gc.dispose();
	}

	private void onPaint(final PaintEvent event) {
														
		Rectangle rect = getClientArea();

		GC gc = event.gc;

		if (m_Up) 
			DrawHelper.drawButtonUp(gc, m_Text, m_TextAlign, m_Image, m_ImageAlign,rect, 0, 0);
		else 
			DrawHelper.drawButtonDeepDown(gc, m_Text, m_TextAlign, m_Image, m_ImageAlign, rect);
		
	}

	// ----------------------------------------
	// SelectionListener Interface
	// ----------------------------------------
	public void addSelectionListener(final SelectionListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		// One TypedListener is registered for both Selection and DefaultSelection, so the listener
		// receives both kinds of event.
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		addListener(SWT.DefaultSelection, typedListener);
	}

	public void removeSelectionListener(final SelectionListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		// Unregisters the listener from both event types that addSelectionListener registered it
		// for.
		removeListener(SWT.Selection, listener);
		removeListener(SWT.DefaultSelection, listener);
	}

	// ----------------------------------------
	// Text Interface
	// ----------------------------------------
	public String getText() {
				
		return m_Text;
	}

	public void setText(final String text) {
		// The new text is shown only after the redraw repaints the button.
		m_Text = text;
		redraw();
	}

	public int getTextAlign() {
				
		return m_TextAlign;
	}

	public void setTextAlign(final int textAlign) {
		m_TextAlign = textAlign;
		redraw();
	}

	// ----------------------------------------
	// Images Interface
	// ----------------------------------------
	public Image getImage() {
				
		return m_Image;
	}

	public void setImage(final Image image) {
		// The image is only kept and drawn here; this class never disposes it.
		m_Image = image;
		redraw();
	}

	public int getImageAlign() {
				
		return m_ImageAlign;
	}

	public void setImageAlign(final int imageAlign) {
		m_ImageAlign = imageAlign;
		redraw();
	}
}
