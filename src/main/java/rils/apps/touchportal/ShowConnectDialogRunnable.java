/*
 * Runnable that passes its stored AlertDialog.Builder to the activity's showConnectDialog when
 * run.
 */
package rils.apps.touchportal;

import android.app.AlertDialog;

public final class ShowConnectDialogRunnable implements Runnable {

	public final MainActivity activity;
	public final AlertDialog.Builder builder;
	
	public ShowConnectDialogRunnable(final MainActivity activity, final AlertDialog.Builder builder) {
		this.activity = activity;
		this.builder = builder;
	}
	
	@Override
	public final void run() {
		activity.showConnectDialog(builder);
	}
}
