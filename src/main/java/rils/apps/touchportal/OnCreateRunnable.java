/*
 * Runnable that has its stored activity load usage and rating data when run.
 */
package rils.apps.touchportal;

public final class OnCreateRunnable implements Runnable {

	public final MainActivity activity;
	
	public OnCreateRunnable(final MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.loadUsageAndRating();
	}
}
