/*
 * Runnable that, when run, asks its stored activity to show the rate dialog if it is due.
 */
package rils.apps.touchportal;

public final class MainActivityTaskRunnable implements Runnable {

	public final MainActivity activity;
	
	public MainActivityTaskRunnable(final MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.showRateDialogIfDue();
	}
}
