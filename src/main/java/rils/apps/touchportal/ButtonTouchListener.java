/*
 * Touch listener tied to one TouchButton and its activity; each touch event goes with the touched
 * view to onButtonTouch, whose boolean result tells Android whether the event was consumed.
 */
package rils.apps.touchportal;

import android.view.MotionEvent;
import android.view.View;

import rils.apps.touchportal.view.TouchButton;

public final class ButtonTouchListener implements View.OnTouchListener {

	public final MainActivity activity;
	public final TouchButton button;
	
	public ButtonTouchListener(final MainActivity activity, final TouchButton button) {
		this.activity = activity;
		this.button = button;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		return activity.onButtonTouch(button, view, event);
	}
}
