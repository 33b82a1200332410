package rils.apps.touchportal;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog click listener that passes its list of addresses, the dialog and the chosen index to
 * the fragment.
 */
public final class GetStartedConnectClickListener implements DialogInterface.OnClickListener {

	public final GetStartedScanFragment fragment;
	public final ArrayList<String> list;
	
	public GetStartedConnectClickListener(final GetStartedScanFragment fragment, final ArrayList<String> list) {
		this.fragment = fragment;
		this.list = list;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		fragment.onServerChosen(list, dialog, which);
	}
}
