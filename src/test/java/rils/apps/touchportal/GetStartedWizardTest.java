/*
 * Drives the first-start wizard under Robolectric by clicking its buttons, then checks the page
 * shown, the dialogs and what gets saved. Each test sets the shadowed Wi-Fi state and address
 * before building a fresh GetStartedActivity. From there it walks the pages in order: intro,
 * installation, burn-in message, scan. Scan tests run StubDesktop servers on loopback addresses so
 * the wizard finds zero, one or two desktops. They then read the outcome back through Connection
 * and SettingsUtil.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


import stubdesktop.StubDesktop;

@RunWith(RobolectricTestRunner.class)
public class GetStartedWizardTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private GetStartedActivity startWizard() {
		return Robolectric.buildActivity(GetStartedActivity.class).setup().get();
	}

	private void click(Activity activity, int id) {
		Button button = activity.findViewById(id);
		button.performClick();
		// Runs the main looper's queued work, such as fragment transactions posted by the click,
		// so the next page's views can be looked up straight after.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void setWifiConnected(boolean connected) {
		// Wi-Fi is faked through the shadowed ConnectivityManager; the detailed state and the
		// coarse state are set to agree.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/**
	 * Clicks from the intro to the scan page.
	 */
	private GetStartedActivity wizardAtScan(String wifiIp) throws Exception {
		setWifiConnected(true);
		AppTestSupport.setWifiAddress(context, wifiIp);
		GetStartedActivity activity = startWizard();
		// Intro next opens the installation page, the first installation next the burn-in page,
		// the second the scan page.
		click(activity, R.id.Btn_GetStared_Intro_next);
		click(activity, R.id.Btn_GetStared_Installation_next);
		click(activity, R.id.Btn_GetStared_Installation_next);
		assertNotNull(activity.findViewById(R.id.GetStarted_Loading));
		return activity;
	}

	@Test
	public void cancelOnTheIntroEndsTheWizardCancelled() {
		GetStartedActivity activity = startWizard();
		click(activity, R.id.Btn_GetStared_Intro_cancel);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void messagePagesGoForwardAndBackAndWarnWithoutWifi() {
		// With Wi-Fi off the installation page still opens without a dialog; the no-Wi-Fi warning
		// comes only on leaving it.
		setWifiConnected(false);
		GetStartedActivity activity = startWizard();
		click(activity, R.id.Btn_GetStared_Intro_next);
		TextView title = activity.findViewById(R.id.GetStarted_Installation_title_textview);
		assertEquals(activity.getString(R.string.GetStarted_Installation_title), title.getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		click(activity, R.id.Btn_GetStared_Installation_next);
		assertEquals(activity.getString(R.string.GetStarted_Messages_burnin_title), title.getText().toString());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.main_no_wifi_is_on_body), shadowOf(warning).getMessage().toString());

		// Previous walks the message pages in reverse, and once more from the installation page
		// returns to the intro.
		click(activity, R.id.Btn_GetStared_Installation_previous);
		assertEquals(activity.getString(R.string.GetStarted_Installation_title), title.getText().toString());
		click(activity, R.id.Btn_GetStared_Installation_previous);
		assertNotNull(activity.findViewById(R.id.Btn_GetStared_Intro_next));
	}

	@Test
	public void recreatedWizardKeepsItsStepAndItsTwoMessagePages() {
		setWifiConnected(true);
		ActivityController<GetStartedActivity> controller = Robolectric.buildActivity(GetStartedActivity.class).setup();
		click(controller.get(), R.id.Btn_GetStared_Intro_next);
		// After recreation exactly one fragment must sit in the container, so the restored
		// activity must not add a second one beside the restored fragment.
		controller.recreate();
		GetStartedActivity activity = controller.get();
		FragmentManager fragments = activity.getSupportFragmentManager();
		assertEquals(1, fragments.getFragments().size());
		Fragment messages = fragments.findFragmentById(R.id.container);
		assertTrue(messages instanceof GetStartedMessagesFragment);

		// Detach and attach rebuild the fragment's view; the two next clicks reach the scan page
		// only if it still knows it is on the first of its two message pages.
		fragments.beginTransaction().detach(messages).commitNow();
		fragments.beginTransaction().attach(messages).commitNow();
		click(activity, R.id.Btn_GetStared_Installation_next);
		click(activity, R.id.Btn_GetStared_Installation_next);
		assertNotNull(activity.findViewById(R.id.GetStarted_Loading));
	}

	@Test
	public void scanWithOneDesktopSavesItAndFinishes() throws Exception {
		try (StubDesktop desktop = new StubDesktop(null, null).listen("127.0.0.1", 12134)) {
			GetStartedActivity activity = wizardAtScan("127.0.0.9");
			// The scan takes time, so the test polls for the wizard finishing, giving up after 20
			// seconds.
			AppTestSupport.waitFor("the scan", activity::isFinishing, 20000);
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals("127.0.0.1", Connection.getIp(context));
			assertEquals(12134, Connection.getConnectionPortOne(context));
			// The address goes into the history kept per subnet prefix, here 127.0.0.
			assertTrue(SettingsUtil.getIpHistory(context, "127.0.0").contains("127.0.0.1"));
		}
	}

	@Test
	public void scanWithTwoDesktopsSavesThePickedOne() throws Exception {
		try (StubDesktop first = new StubDesktop(null, null).listen("127.0.0.1", 12134);
			 StubDesktop second = new StubDesktop(null, null).listen("127.0.0.2", 12134)) {
			GetStartedActivity activity = wizardAtScan("127.0.0.9");
			AppTestSupport.waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(2, shadowOf(picker).getItems().length);
			int picked = "127.0.0.2".contentEquals(shadowOf(picker).getItems()[0]) ? 0 : 1;
			shadowOf(picker).clickOnItem(picked);
			assertTrue(activity.isFinishing());
			assertEquals("127.0.0.2", Connection.getIp(context));
		}
	}

	@Test
	public void scanWithoutDesktopTurnsNextIntoManualEntry() throws Exception {
		GetStartedActivity activity = wizardAtScan("127.0.0.9");
		Button next = activity.findViewById(R.id.Btn_GetStared_Scanning_next);
		// With nothing found, next is enabled only when the scan ends and now reads Manual.
		AppTestSupport.waitFor("the scan", next::isEnabled, 20000);
		assertEquals("Manual", next.getText().toString());
		click(activity, R.id.Btn_GetStared_Scanning_next);

		EditText address = activity.findViewById(R.id.GetStarted_Ip_address);
		assertEquals("127.0.0.", address.getText().toString());
		click(activity, R.id.Btn_GetStared_Ip_finish);
		assertEquals(activity.getString(R.string.GetStarted_invalid_ip), ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());

		address.setText("192.168.1.20");
		click(activity, R.id.Btn_GetStared_Ip_finish);
		assertTrue(activity.isFinishing());
		assertEquals("192.168.1.20", Connection.getIp(context));
		// The manual address is saved with port 12134 stored as a string, and is recorded under
		// its own prefix 192.168.1.
		assertEquals("12134", AppTestSupport.prefs(context).getString(Connection.PREF_PORT, ""));
		assertTrue(SettingsUtil.getIpHistory(context, "192.168.1").contains("192.168.1.20"));
	}
}
