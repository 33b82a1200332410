/*
 * Shared by the screen tests. It writes preferences, sets the Wi-Fi address, starts MainActivity
 * through Robolectric and remembers each controller so closeAll can tear them down. It also polls
 * for results that background threads post to the main looper. The button lookups read the direct
 * children of the main button field.
 */
package rils.apps.touchportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rils.apps.touchportal.view.TouchButton;

/**
 * Starts the app's screens the way the phone does and waits for what its threads post back.
 */
final class AppTestSupport {
	private AppTestSupport() { }

	static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Saves the address a finished wizard leaves behind.
	 */
	static void saveAddress(Context context, String ip) {
		// commit writes synchronously, so the values are in place before the next screen is
		// started.
		prefs(context).edit().putString("Settings_Connection_IpAddress", ip).putBoolean("Settings_First_Install", false).commit();
	}

	static void setWifiAddress(Context context, String ip) throws Exception {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		// The connection info reported by the shadowed WifiManager now carries this address.
		shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * Static, so it outlives a single test; closeAll empties it after each one.
	 */
	private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

	static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		return controller;
	}

	/**
	 * Ends the main screens a test started, and with them their servers and threads.
	 */
	static void closeAll() {
		for (ActivityController<MainActivity> controller : started) {
			// Runs the lifecycle down to destroy, in the order Android requires.
			controller.pause().stop().destroy();
		}
		started.clear();
	}

	/**
	 * Runs the main looper until the condition holds, giving background threads time to post.
	 */
	static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// Each try idles the main looper, tests the condition and then sleeps 50 ms, so a 10000 ms
		// timeout allows at most about 200 tries. A timeout of zero fails without testing at all.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
	}

	static ViewGroup field(MainActivity activity) {
		return activity.findViewById(R.id.main_button_field);
	}

	static List<TouchButton> buttons(MainActivity activity) {
		List<TouchButton> list = new ArrayList<>();
		ViewGroup field = field(activity);
		for (int i = 0; i < field.getChildCount(); i++) {
			View child = field.getChildAt(i);
			// Only direct children count; a TouchButton nested deeper in the field is not found.
			if (child instanceof TouchButton) {
				list.add((TouchButton) child);
			}
		}
		return list;
	}

	static TouchButton buttonAt(MainActivity activity, int x, int y) {
		for (TouchButton button : buttons(activity)) {
			if (button.getButtonLocation().x == x && button.getButtonLocation().y == y) {
				return button;
			}
		}
		// Null when no button sits at that column and row; the first match wins.
		return null;
	}
}
