package rils.apps.touchportal;

import rils.apps.touchportal.services.UsbServerThread;

/**
 * Passes the failed message string and its int value on to the activity.
 */
public final class UsbSendFailListener implements UsbServerThread.Listener {

	public final MainActivity activity;
	
	public UsbSendFailListener(final MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSendMessageFail(final String str, final int value) {
		activity._lambda$onCreate$2$MainActivity(str, value);
	}
}
