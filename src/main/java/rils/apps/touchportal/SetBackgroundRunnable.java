/*
 * Runnable that hands its stored drawable to the activity's showFieldBackground when run; both are
 * fixed at construction.
 */
package rils.apps.touchportal;

import android.graphics.drawable.Drawable;

public final class SetBackgroundRunnable implements Runnable {

	public final MainActivity activity;
	public final Drawable drawable;
	
	public SetBackgroundRunnable(final MainActivity activity, final Drawable drawable) {
		this.activity = activity;
		this.drawable = drawable;
	}
	
	@Override
	public final void run() {
		activity.showFieldBackground(drawable);
	}
}
