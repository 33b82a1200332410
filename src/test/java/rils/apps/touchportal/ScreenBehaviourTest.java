/*
 * Starts MainActivity over USB with chosen preferences, then checks how the screen reacts to them.
 * It covers the screensaver timer, the rating dialog, full screen with and without pro,
 * orientation, the keep-screen-on flag and live changes from the settings screen. Time-based
 * behaviour is stepped with the paused main looper's idleFor. After each test, closeScreens closes
 * every screen and resets the pro flag, so state never passes to the next test.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.WindowManager;
import android.widget.RatingBar;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import rils.apps.touchportal.inapp.InAppManager;
import rils.apps.touchportal.screensaver.ScreensaverActivity;
import stubdesktop.StubDesktop;

/**
 * Screensaver, rating, full screen, rotation and wake lock of the main screen. The main screen
 * runs over USB here, where it waits for the desktop without asking the network.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBehaviourTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeScreens() {
		AppTestSupport.closeAll();
		InAppManager.INSTANCE.setHasUpgradePro(false);
	}

	private MainActivity startOverUsb(String... settings) {
		// Marking the first install as done lets main skip the wizard that MainStartTest sees on a
		// first launch.
		android.content.SharedPreferences.Editor editor = AppTestSupport.prefs(context).edit()
				.putString(Connection.PREF_CONNECTION_TYPE, "USB").putBoolean("Settings_First_Install", false);
		// Settings come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the missing value.
		for (int i = 0; i < settings.length; i += 2) {
			editor.putString(settings[i], settings[i + 1]);
		}
		editor.commit();
		return AppTestSupport.startMain().get();
	}

	@Test
	public void screensaverOpensAfterTheIdleTimeAndATapClosesIt() {
		MainActivity main = startOverUsb("Settings_screensaver_type", "Normal", "Settings_screensaver_duration", "2");
		// With a duration of 2, one second of idling must not open the screensaver, and three
		// seconds in total must.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(main).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ScreensaverActivity.class.getName(), opened.getComponent().getClassName());

		ScreensaverActivity screensaver = Robolectric.buildActivity(ScreensaverActivity.class, opened).setup().get();
		// A tap anywhere on the screensaver view ends it.
		screensaver.findViewById(R.id.screensaverView).performClick();
		assertTrue(screensaver.isFinishing());
	}

	@Test
	public void screensaverOfTypeNoneNeverOpens() {
		MainActivity main = startOverUsb("Settings_screensaver_type", "None", "Settings_screensaver_duration", "1");
		// Sixty seconds against a one-second duration shows that the None type keeps the timer
		// from ever firing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	private void useAppOnEarlierDays(int days, boolean rated) {
		Date now = new Date();
		// lastDayUsed is set one below today's sum of year, month and day, so this launch is not
		// counted as the last day used.
		AppTestSupport.prefs(context).edit().putInt("daysUsed", days).putInt("lastDayUsed", now.getYear() + now.getMonth() + now.getDate() - 1)
				.putBoolean("isRated", rated).commit();
		// Clears the counters held on Api so that the launch reads the values just stored.
		Api.isRated.set(false);
		Api.daysUsed.set(0);
	}

	private Dialog waitForRateDialog(MainActivity main) throws InterruptedException {
		// The dialog may appear after main starts, so the test polls for up to 5 seconds.
		AppTestSupport.waitFor("the rating", () -> ShadowDialog.getLatestDialog() != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.ratingBar));
		return dialog;
	}

	@Test
	public void highRatingAsksForTheStorePageAndMarksRated() throws Exception {
		useAppOnEarlierDays(5, false);
		MainActivity main = startOverUsb();
		Dialog dialog = waitForRateDialog(main);
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
		dialog.findViewById(R.id.btnRate).performClick();
		// Five stars must start a view intent for the app's store page and record the app as
		// rated.
		assertEquals("market://details?id=rils.apps.touchportal", shadowOf(main).getNextStartedActivity().getData().toString());
		assertTrue(SettingsUtil.isAppRated(context));
	}

	@Test
	public void lowRatingThanksAndARatedAppIsNotAskedAgain() throws Exception {
		useAppOnEarlierDays(5, false);
		MainActivity main = startOverUsb();
		Dialog dialog = waitForRateDialog(main);
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
		dialog.findViewById(R.id.btnRate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
		assertTrue(SettingsUtil.isAppRated(context));
		AppTestSupport.closeAll();

		// Clears the first dialog so that a null latest dialog later means none was shown.
		ShadowDialog.reset();
		useAppOnEarlierDays(9, true);
		startOverUsb();
		// Waiting for the counter to go from 9 to 10 shows the launch ran the rating check, so the
		// missing dialog is due to isRated.
		AppTestSupport.waitFor("the days count", () -> Api.daysUsed.get() == 10, 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void fullScreenHidesTheBarsOnlyWithPro() {
		AppTestSupport.prefs(context).edit().putBoolean("Settings_beta_full_screen", true).commit();
		MainActivity plain = startOverUsb();
		// Focus gain is where the window flags get applied, so the test triggers it itself.
		plain.onWindowFocusChanged(true);
		assertEquals(0, plain.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		AppTestSupport.closeAll();

		// The full-screen preference is still on; only the pro flag changes, and now both bars
		// must hide.
		InAppManager.INSTANCE.setHasUpgradePro(true);
		MainActivity pro = startOverUsb();
		pro.onWindowFocusChanged(true);
		int flags = pro.getWindow().getDecorView().getSystemUiVisibility();
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Test
	public void afterARecreationTheBarsSlidingAwayRedrawTheNewScreen() throws Exception {
		AppTestSupport.prefs(context).edit().putBoolean("Settings_beta_full_screen", true).commit();
		InAppManager.INSTANCE.setHasUpgradePro(true);
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			AppTestSupport.saveAddress(context, "127.0.0.1");
			ActivityController<MainActivity> controller = AppTestSupport.startMain();
			controller.recreate();
			MainActivity main = controller.get();
			AppTestSupport.waitFor("the page", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 15000);
			// the redraw empties the field before it lays the page out again
			View marker = new View(main);
			AppTestSupport.field(main).addView(marker);

			// Reporting full screen makes the toolbar slide away with an animation.
			main.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
			Animation slideUp = main.toolbar.getAnimation();
			// The first call fixes the animation's start time at 1000 and the second runs past its
			// end, so its end handling fires.
			slideUp.getTransformation(1000, new Transformation());
			slideUp.getTransformation(100000, new Transformation());
			shadowOf(Looper.getMainLooper()).idle();
			// The marker is gone only if the end handling redrew the field of the recreated
			// screen.
			assertNull(marker.getParent());
		}
	}

	@Test
	public void rotationSettingGivesItsOrientation() {
		String[] settings = {"Full Rotation", "Landscape", "Landscape Reversed", "Landscape Both", "Portrait", "Portrait Reverse"};
		int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
		for (int i = 0; i < settings.length; i++) {
			// Each setting is started on its own screen and closed before the next; the message
			// names the setting that failed.
			assertEquals(settings[i], orientations[i], startOverUsb("Settings_rotation_setting", settings[i]).getRequestedOrientation());
			AppTestSupport.closeAll();
		}
	}

	@Test
	public void wakeLockSettingSetsAndClearsKeepScreenOn() {
		MainActivity main = startOverUsb();
		// Keep-screen-on is expected to be on when the setting has never been set.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AppTestSupport.closeAll();
		AppTestSupport.prefs(context).edit().putBoolean("Settings_is_wake_lock_on", false).commit();
		assertEquals(0, startOverUsb().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void settingsChangedOnTheSettingsScreenApplyAtOnce() {
		InAppManager.INSTANCE.setHasUpgradePro(true);
		MainActivity main = startOverUsb();
		SettingsFragment settings = SettingsScreenTest.openSettings(main);
		((ListPreference) settings.findPreference("Settings_rotation_setting")).setValue("Landscape");
		// Changing a value on the settings screen must change the running screen without a
		// restart.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		((SwitchPreferenceCompat) settings.findPreference("Settings_is_wake_lock_on")).setChecked(false);
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((ListPreference) settings.findPreference("Settings_screensaver_type")).setValue("Normal");
		SettingsScreenTest.enter(settings.findPreference("Settings_screensaver_duration"), "2");
		// Three seconds is past the 2-second duration entered, so the screensaver must open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ScreensaverActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		SwitchPreferenceCompat fullScreen = settings.findPreference("Settings_beta_full_screen");
		fullScreen.setChecked(true);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		// Hides the action bar by hand so the next step shows that leaving full screen brings it
		// back.
		main.getSupportActionBar().hide();
		fullScreen.setChecked(false);
		assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility()
				& (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
		assertTrue(main.getSupportActionBar().isShowing());
	}
}
