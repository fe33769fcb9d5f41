/*
 * Draws up to two images into one composite icon, each at its own horizontal offset and at the top
 * edge. The two-argument constructors leave both offsets at zero and size the result to the larger
 * of the two images, while the offset constructor leaves stretching on, which gives a fixed 26 by
 * 16 canvas. Missing images are skipped when drawing.
 */
package com.dranero.dtr.client.eclipse.ui.util;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class ConcreteCompositeImageDescriptor extends CompositeImageDescriptor{
	private ImageData myFirst;
	private ImageData mySecond;
	private Point mySize = null;
	private int _firstXOffset;
	private int _secondXOffset;
	private boolean _dontStretch;
	
	public ConcreteCompositeImageDescriptor(
		ImageDescriptor first,
		ImageDescriptor second){
		this.myFirst = first != null ? first.getImageData() : null;
		this.mySecond = second != null ? second.getImageData() : null;
		this._dontStretch = true;
	}
	
	public ConcreteCompositeImageDescriptor(
		Image first,
		ImageDescriptor second){
		this.myFirst = first != null ? first.getImageData() : null;
		this.mySecond = second != null ? second.getImageData() : null;
		this._dontStretch = true;
	}

	/**
	 * This constructor leaves the no-stretch flag false, so getSize returns the fixed 26 by 16
	 * size.
	 */
	public ConcreteCompositeImageDescriptor(
		Image first,
		int firstXOffset,
		ImageDescriptor second,
		int secondXOffset)
	{
		this.myFirst = first != null ? first.getImageData() : null;
		this.mySecond = second != null ? second.getImageData() : null;
		this._firstXOffset = firstXOffset;
		this._secondXOffset = secondXOffset;
	}

	protected void drawCompositeImage(int width, int height){
		if (myFirst != null) {
			// The second image is drawn after the first, so it lies on top where they overlap.
			drawImage(myFirst,_firstXOffset,0);
		}
		if (mySecond != null) {
			drawImage(mySecond,_secondXOffset,0);
		}
	}


	protected Point getSize(){
		// The size is computed once and cached.
		if(mySize == null){
			if(_dontStretch){
				// A missing image counts as 1 by 1; a 16 by 16 first image with a null second
				// gives 16 by 16.
				this.mySize =
					new Point(getMax(myFirst != null ? myFirst.width : 1,mySecond != null ? mySecond.width : 1),
					getMax(myFirst != null ? myFirst.height : 1,mySecond != null ? mySecond.height : 1));
			}else{
				this.mySize = new Point(26,16);	
			}
		}
		
		return mySize;
	}
	
	private int getMax(int first, int second)
	{
		if (first > second)
		{
			return first;
		}
		return second;
	}
}
