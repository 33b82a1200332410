/*
 * Covers the first launch of MainActivity: it opens GetStartedActivity for a result and reacts to
 * how the wizard ends. The wizard is built by hand from the intent main started. Its result is
 * then handed back through the shadow's receiveResult, because Robolectric does not run the
 * started activity. After that, the stub desktop's page or a USB connection must reach the screen.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubdesktop.StubDesktop;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
	@After
	public void closeScreens() {
		AppTestSupport.closeAll();
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void firstStartOpensTheWizardAndItsAddressBringsThePage() throws Exception {
		try (StubDesktop desktop = new StubDesktop(new File("stubs/pages/main.json"), new File("stubs/icons")).listen("127.0.0.1", 12134)) {
			MainActivity main = AppTestSupport.startMain().get();
			// With no saved address, main must start the wizard for a result rather than finish.
			ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(GetStartedActivity.class.getName(), opened.intent.getComponent().getClassName());
			assertFalse(main.isFinishing());

			// The wizard's manual entry saves the address and returns OK.
			GetStartedActivity wizard = Robolectric.buildActivity(GetStartedActivity.class, opened.intent).setup().get();
			// Jumps straight to manual entry, then idles the looper so the address page exists
			// before the field is filled.
			wizard.onDoManualConnection();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			((EditText) wizard.findViewById(R.id.GetStarted_Ip_address)).setText("127.0.0.1");
			wizard.findViewById(R.id.Btn_GetStared_Ip_finish).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

			shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
			AppTestSupport.waitFor("the page", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 15000);
			assertEquals("Play", AppTestSupport.buttonAt(main, 0, 0).getTitle());
		}
	}

	@Test
	public void usbUserIsConnectedAfterCancellingTheWizard() throws Exception {
		// Even with USB chosen, the wizard still opens on first launch.
		AppTestSupport.prefs(context).edit().putString(Connection.PREF_CONNECTION_TYPE, "USB").commit();
		MainActivity main = AppTestSupport.startMain().get();
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(GetStartedActivity.class.getName(), opened.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		// The stub connects only after the wizard is cancelled, so main must keep waiting for the
		// USB desktop on its own.
		try (StubDesktop desktop = new StubDesktop(new File("stubs/pages/main.json"), null).connectUsb(Connection.DEFAULT_PORT_USB)) {
			AppTestSupport.waitFor("the page over USB", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 15000);
		}
	}
}
