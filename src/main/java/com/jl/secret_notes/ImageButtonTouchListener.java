/*
 * Darkens an image button while it is held by putting a color filter on either its src drawable or
 * its background, and clears the filter on release or cancel. It returns false so the view's own
 * click handling still runs.
 */
package com.jl.secret_notes;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageButtonTouchListener implements View.OnTouchListener {
	
	private boolean useSrc = false;
	
	public ImageButtonTouchListener() {
		useSrc = false;
	}
	
	public ImageButtonTouchListener(boolean useSrc) {
		this.useSrc = useSrc;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// v must be an ImageView, with a non-null drawable for the chosen mode.
				ImageView imgButton = (ImageView) v;
				if (useSrc) {
					imgButton.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				}else {
					imgButton.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				}
				imgButton.invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				imgButton = (ImageView) v;
				if (useSrc) {
					imgButton.getDrawable().clearColorFilter();
				}else {
					imgButton.getBackground().clearColorFilter();
				}
				imgButton.invalidate();
				break;
		}
		return false;
	}

}
