package rils.apps.touchportal;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog click listener that passes its list, the dialog and the chosen value to the fragment.
 */
public final class GetStartedConnectClickListener implements DialogInterface.OnClickListener {

	public final GetStartedScanFragment fragment;
	public final ArrayList list;
	
	public GetStartedConnectClickListener(final GetStartedScanFragment fragment, final ArrayList list) {
		this.fragment = fragment;
		this.list = list;
	}
	
	@Override
	public final void onClick(DialogInterface iface, int value) {
		fragment._lambda$showConnectMultipleServerConnectDialog$0$GetStartedScanFragment(list, iface, value);
	}
}
