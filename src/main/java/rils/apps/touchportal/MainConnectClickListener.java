package rils.apps.touchportal;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog click listener that passes its list, the dialog and the chosen value to the activity.
 */
public final class MainConnectClickListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	public final ArrayList list;
	
	public MainConnectClickListener(final MainActivity activity, final ArrayList list) {
		this.activity = activity;
		this.list = list;
	}
	
	@Override
	public final void onClick(DialogInterface iface, int value) {
		activity._lambda$showConnectMultipleServerConnectDialog$3$MainActivity(list, iface, value);
	}
}
