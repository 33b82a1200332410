package rils.apps.touchportal;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog click listener that passes its list of addresses, the dialog and the chosen index to
 * the activity.
 */
public final class MainConnectClickListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	public final ArrayList<String> list;
	
	public MainConnectClickListener(final MainActivity activity, final ArrayList<String> list) {
		this.activity = activity;
		this.list = list;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.onServerChosen(list, dialog, which);
	}
}
