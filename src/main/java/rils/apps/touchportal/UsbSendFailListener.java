package rils.apps.touchportal;

import rils.apps.touchportal.services.UsbServerThread;

/**
 * Passes the message that could not be sent and the reason on to the activity.
 */
public final class UsbSendFailListener implements UsbServerThread.Listener {

	public final MainActivity activity;
	
	public UsbSendFailListener(final MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSendMessageFail(final String message, final int reason) {
		activity.onUsbSendFailed(message, reason);
	}
}
