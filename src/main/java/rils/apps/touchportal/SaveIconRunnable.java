package rils.apps.touchportal;

/**
 * Runnable that has the activity redraw the button at its stored column and row.
 */
public final class SaveIconRunnable implements Runnable {

	public final MainActivity activity;
	public final int x;
	public final int y;
	
	public SaveIconRunnable(final MainActivity activity, final int x, final int y) {
		this.activity = activity;
		this.x = x;
		this.y = y;
	}
	
	@Override
	public final void run() {
		activity.redrawButton(x, y);
	}
}
