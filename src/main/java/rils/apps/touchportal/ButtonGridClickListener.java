/*
 * Single stateless click listener shared by grid buttons; each click's view is forwarded to
 * MainActivity.onButtonClick.
 */
package rils.apps.touchportal;

import android.view.View;

public final class ButtonGridClickListener implements View.OnClickListener {

	public static final ButtonGridClickListener INSTANCE = new ButtonGridClickListener();
	
	private ButtonGridClickListener() { }
	
	@Override
	public final void onClick(View view) {
		MainActivity.onButtonClick(view);
	}
}
