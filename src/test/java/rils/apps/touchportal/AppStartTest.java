/*
 * Starts MainActivity against a StubDesktop on the loopback address and waits until its buttons
 * and their icons are in place. It then prints a line per button, saves the drawn screen as a PNG
 * and checks each button's title against the page file. AppTestSupport starts the screen and
 * drives the main looper while waiting, and closeScreens tears the screen down even when the test
 * fails.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rils.apps.touchportal.view.TouchButton;
import stubdesktop.StubDesktop;

/**
 * The start: the app as a phone starts it, TouchPortalApplication then MainActivity, with its
 * saved address on this machine, where the desktop stand-in serves the page file given as
 * -Dpage (stubs/pages/main.json by default). Prints what the main screen shows and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	@After
	public void closeScreens() {
		AppTestSupport.closeAll();
	}


	@Test
	public void startShowsThePageItIsGiven() throws Exception {
		// A relative path is resolved against the working directory the tests run in.
		File page = new File(System.getProperty("page", "stubs/pages/main.json"));
		File icons = new File(System.getProperty("icons", "stubs/icons"));
		try (StubDesktop desktop = new StubDesktop(page, icons).listen("127.0.0.1", 12134)) {
			// Written before startMain, so the address and the cleared first-install flag are
			// already there when MainActivity is created.
			AppTestSupport.saveAddress(RuntimeEnvironment.getApplication(), "127.0.0.1");
			MainActivity activity = AppTestSupport.startMain().get();
			AppTestSupport.waitFor("the page", () -> !AppTestSupport.buttons(activity).isEmpty(), 15000);
			// Buttons can appear before their icon files exist; waiting on isWaitingOnImageToExist
			// keeps the printout and the PNG from catching icons still loading.
			AppTestSupport.waitFor("its icons", () -> AppTestSupport.buttons(activity).stream().noneMatch(TouchButton::isWaitingOnImageToExist), 15000);

			StringBuilder screen = new StringBuilder("Main screen: " + activity.getSupportActionBar().getTitle() + "\n");
			for (TouchButton button : AppTestSupport.buttons(activity)) {
				TextView text = button.findViewById(R.id.TouchButton_text);
				screen.append(String.format("  button at column %d, row %d, %dx%d px: \"%s\"%s%n",
						button.getButtonLocation().x, button.getButtonLocation().y, button.getLayoutParams().width,
						button.getLayoutParams().height, text.getText(), button.getImageFilePath().isEmpty() ? "" : " with icon " + new File(button.getImageFilePath()).getName()));
			}
			System.out.print(screen);

			View root = activity.getWindow().getDecorView();
			// The decor view must already be laid out: a zero width or height makes createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The target directory must exist, or FileOutputStream throws.
			File png = new File("target/main-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to " + png.getAbsolutePath());
			JSONArray pageButtons = new JSONObject(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)).getJSONArray(Api.KEY_PAGE_NEW_TOUCH_OBJECTS);
			for (int i = 0; i < pageButtons.length(); i++) {
				JSONObject json = pageButtons.getJSONObject(i);
				// A page entry without T compares as an empty title; a coordinate with no button
				// makes buttonAt return null and the test fail here.
				assertEquals(json.optString("T"), AppTestSupport.buttonAt(activity, json.optInt("x"), json.optInt("y")).getTitle());
			}
			assertTrue(png.length() > 0);
		}
	}
}
