package rils.apps.touchportal;

/**
 * Runnable that passes both stored ints to the activity's icon-saving method.
 */
public final class SaveIconRunnable implements Runnable {

	public final MainActivity activity;
	public final int first;
	public final int second;
	
	public SaveIconRunnable(final MainActivity activity, final int first, final int second) {
		this.activity = activity;
		this.first = first;
		this.second = second;
	}
	
	@Override
	public final void run() {
		activity._lambda$saveIcon$8$MainActivity(first, second);
	}
}
