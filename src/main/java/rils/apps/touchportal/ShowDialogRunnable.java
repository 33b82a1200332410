/*
 * Runnable that shows its stored AlertDialog when run.
 */
package rils.apps.touchportal;

import android.app.AlertDialog;

public final class ShowDialogRunnable implements Runnable {

	public final AlertDialog dialog;
	
	public ShowDialogRunnable(final AlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void run() {
		dialog.show();
	}
}
