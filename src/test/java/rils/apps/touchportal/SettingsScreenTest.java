/*
 * Robolectric tests for the settings screen opened over the main activity. They cover how the
 * connection preferences validate and summarise values, how a new address or push port takes
 * effect, and how the wizard and press-sound entries hand off to other activities. openSettings
 * clicks the settings menu item and returns the SettingsFragment held in main_overlay. enter
 * stores a value only when the preference's change listener accepts it, while assertRefused calls
 * the listener alone. Desktops run as StubDesktop instances on loopback inside try-with-resources,
 * so their sockets close even when an assertion fails.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubdesktop.StubDesktop;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	@After
	public void closeScreens() {
		AppTestSupport.closeAll();
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static SettingsFragment openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// The click's work is posted to the main looper, and idling runs it, including the
		// fragment transaction; without this the lookup below could find an empty overlay.
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_overlay);
	}

	/**
	 * What the preference's dialog does with a value typed and confirmed.
	 */
	static void enter(EditTextPreference preference, String value) {
		// callChangeListener returns false when the listener refuses the value, and then nothing
		// is saved.
		if (preference.callChangeListener(value)) {
			preference.setText(value);
		}
	}

	/**
	 * Only the listener runs here, so a refused value never reaches setText. The toast checked is
	 * the latest one shown, so each refusal must raise its own.
	 */
	private void assertRefused(EditTextPreference port, String value, String toast) {
		assertFalse(port.callChangeListener(value));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsOpenOverTheMainScreenAndCheckPorts() throws Exception {
		try (StubDesktop desktop = new StubDesktop(new File("stubs/pages/main.json"), new File("stubs/icons")).listen("127.0.0.1", 12134)) {
			AppTestSupport.saveAddress(context, "127.0.0.1");
			MainActivity main = AppTestSupport.startMain().get();
			SettingsFragment settings = openSettings(main);
			assertEquals(Color.WHITE, ((ColorDrawable) settings.getView().getBackground()).getColor());
			assertEquals("Current: 127.0.0.1", settings.findPreference("Settings_Connection_IpAddress").getSummary().toString());
			// Port 2 is never set in this test, so 12135 is the value shown before any edit, and
			// the clash check below depends on it.
			assertEquals("Current: 12135", settings.findPreference("Settings_Connection_Port_2").getSummary().toString());

			EditTextPreference port = settings.findPreference("Settings_Connection_Port");
			assertRefused(port, "80", "Wrong port number, use a port between 1 and 65535.");
			assertRefused(port, "12a4", "Wrong port number, use only numbers and a value between 1 and 65535.");
			assertRefused(port, " ", "You cannot use an empty value as a port. You need to specify a number between 1 and 65535");
			assertRefused(port, "12135", "Wrong port number, port 1 cannot be the same port as port 2");
			// Accepting alone moves the summary to 12200, since setText is never called here, so
			// the listener must update the summary itself.
			assertTrue(port.callChangeListener("12200"));
			assertEquals("Current: 12200", port.getSummary().toString());
		}
	}

	@Test
	public void newAddressAndPortTwoTakeEffectOnTheMainScreen() throws Exception {
		File second = folder.newFile("second.json");
		Files.write(second.toPath(), "{\"KEY_TITLE\":\"Second\",\"KEY_PAGE_LAYOUT_COLUMNS\":2,\"KEY_PAGE_LAYOUT_ROWS\":2,\"BUTTONS\":[{\"x\":0,\"y\":0,\"T\":\"Lights\"}]}".getBytes(StandardCharsets.UTF_8));
		// Both desktops use port 12134 and differ only in loopback address, so changing the
		// address alone must move the app to the second page with its Lights button.
		try (StubDesktop first = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134);
			 StubDesktop other = new StubDesktop(second, MainScreenTest.ICONS).listen("127.0.0.2", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			SettingsFragment settings = openSettings(main);
			enter(settings.findPreference("Settings_Connection_IpAddress"), "127.0.0.2");
			AppTestSupport.waitFor("the new desktop's page", () -> "Lights".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 15000);

			enter(settings.findPreference("Settings_Connection_Port_2"), "12140");
			// lets the page that the new connection asks for arrive before the push
			Thread.sleep(1500);
			// The new port may not be bound yet, so a refused connection returns false and waitFor
			// tries again within 10000 ms. The next wait checks that button (0, 0) became Moved.
			AppTestSupport.waitFor("a push on the new port 2", () -> {
				try {
					StubDesktop.push("127.0.0.1", 12140, "bct=000Moved");
					return true;
				} catch (IOException e) {
					return false;
				}
			}, 10000);
			AppTestSupport.waitFor("the pushed title", () -> "Moved".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
		}
	}

	@Test
	public void wizardAndPressSoundOpenFromTheSettings() throws Exception {
		AppTestSupport.saveAddress(context, "127.0.0.1");
		MainActivity main = AppTestSupport.startMain().get();
		SettingsFragment settings = openSettings(main);

		settings.findPreference("Start_Connection_Wizard").performClick();
		// Robolectric records the started intent instead of launching the activity, so the test
		// reads it back and checks its target.
		Intent wizard = shadowOf(main).getNextStartedActivity();
		assertEquals(GetStartedActivity.class.getName(), wizard.getComponent().getClassName());
		shadowOf(main).receiveResult(wizard, Activity.RESULT_CANCELED, null);

		Preference sound = settings.findPreference("Settings_press_sound");
		sound.performClick();
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri picked = Uri.parse("content://media/internal/audio/media/12?title=Beep&canonical=1");
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked.toString(), AppTestSupport.prefs(context).getString("Settings_press_sound", ""));
		assertEquals("Sound: Beep", sound.getSummary().toString());
		sound.performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("title=Chime&canonical=1")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sound: Chime", sound.getSummary().toString());
	}
}
