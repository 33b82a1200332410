/*
 * Drives MainActivity with pushes from the desktop side. Most tests start a StubDesktop on the
 * loopback address, show the page through MainScreenTest.showPage, send lines with push and wait
 * with AppTestSupport.waitFor until the change shows on the buttons. upkg lines carry a JSON array
 * built with change, one object per button change, while bct, ub, ufp, rfp and ui go as lines of
 * their own. The USB tests write to Connection.DEFAULT_PORT_USB instead and check that the server
 * threads end. Pro status and snapshots are process-wide, so the tests that change them put them
 * back in finally.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;

import rils.apps.touchportal.inapp.InAppManager;
import rils.apps.touchportal.services.IncomingServerThread;
import rils.apps.touchportal.services.UsbServerThread;
import rils.apps.touchportal.snapshot.PageSnapShot;
import rils.apps.touchportal.snapshot.SnapShotStore;
import rils.apps.touchportal.view.AnimationSurfaceView;
import rils.apps.touchportal.view.TouchButton;
import stubdesktop.StubDesktop;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopPushTest {
	/**
	 * The Robolectric application, used for the preference edits and the files check.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeScreens() {
		// Runs even when a test fails, so the next test starts with no screens left over.
		AppTestSupport.closeAll();
	}

	static void push(String line) throws Exception {
		// Each push goes through StubDesktop.push to the loopback address on
		// Connection.DEFAULT_PORT_TWO, the same port the direct socket test below opens.
		StubDesktop.push("127.0.0.1", Connection.DEFAULT_PORT_TWO, line);
	}

	static String change(String type, int x, int y, String fields) {
		// Called with updateButtonTitle, 0, 0 and "btnTitle":"Pause" it yields
		// {"type":"updateButtonTitle","pageTitle":"Main","btnX":0,"btnY":0,"btnTitle":"Pause"};
		// empty fields add no trailing comma.
		return "{\"type\":\"" + type + "\",\"pageTitle\":\"Main\",\"btnX\":" + x + ",\"btnY\":" + y + (fields.isEmpty() ? "" : "," + fields) + "}";
	}

	static TextView text(TouchButton button) {
		return button.findViewById(R.id.TouchButton_text);
	}

	static GradientDrawable colourLayer(TouchButton button) {
		// The cast assumes the bgColor view shows a GradientDrawable; any other drawable throws
		// ClassCastException.
		return (GradientDrawable) ((ImageView) button.findViewById(R.id.TouchButton_bgColor)).getDrawable();
	}

	@Test
	public void upkgChangesTwoButtonsOnScreen() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			TouchButton play = AppTestSupport.buttonAt(main, 0, 0);
			TouchButton stop = AppTestSupport.buttonAt(main, 1, 0);
			float textSize = text(play).getTextSize();
			int cell = play.getLayoutParams().width;
			// step is the distance between the left edges of neighbouring columns, a cell plus the
			// gap; the span check below needs it.
			int step = ((RelativeLayout.LayoutParams) stop.getLayoutParams()).leftMargin - ((RelativeLayout.LayoutParams) play.getLayoutParams()).leftMargin;

			// Seven changes go to play at (0, 0) and five to stop at (1, 0) in one array. The
			// colours are signed ARGB ints: -16711936 is 0xFF00FF00, -65536 is 0xFFFF0000 and
			// -16776961 is 0xFF0000FF.
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Pause\"")
					+ "," + change("updateTextColor", 0, 0, "\"btnTextColor\":-16711936")
					+ "," + change("updateButtonTextSize", 0, 0, "\"btnTextSize\":24")
					+ "," + change("updateButtonTextAlignment", 0, 0, "\"btnTextAlignment\":4")
					+ "," + change("updateButtonTextPosition", 0, 0, "\"btnTextPosition\":1")
					+ "," + change("updateTextShadow", 0, 0, "\"useTextShadow\":false")
					+ "," + change("updateButtonTransparency", 0, 0, "\"btnTransparency\":true")
					+ "," + change("updateButtonBackground", 1, 0, "\"btnBgStart\":-65536,\"btnBgEnd\":-16776961,\"btnTransparency\":false")
					+ "," + change("updateBgDirection", 1, 0, "\"btnBgDirection\":2")
					+ "," + change("updateButtonCorners", 1, 0, "\"btnHasRoundedCorners\":false")
					+ "," + change("updateButtonBgStretched", 1, 0, "\"btnBgStretched\":true")
					+ "," + change("updateButtonSpans", 1, 0, "\"btnCols\":2,\"btnRows\":2") + "]");
			// Waiting on the first and the last change of the array covers both buttons before the
			// asserts read them.
			AppTestSupport.waitFor("both changes", () -> "Pause".equals(play.getTitle()) && stop.getLayoutParams().width > cell, 10000);

			assertEquals("Pause", text(play).getText().toString());
			assertEquals(0xFF00FF00, text(play).getCurrentTextColor());
			// Size 24 is expected to give twice the size read before the push, within one pixel.
			assertEquals(textSize * 2, text(play).getTextSize(), 1f);
			assertEquals(Gravity.START, text(play).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
			assertFalse(play.isUseTextShadow());
			// btnTransparency true is expected to leave play's colour layer INVISIBLE.
			assertEquals(View.INVISIBLE, play.findViewById(R.id.TouchButton_bgColor).getVisibility());

			assertEquals(0xFFFF0000, colourLayer(stop).getColors()[0]);
			assertEquals(0xFF0000FF, colourLayer(stop).getColors()[1]);
			assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, colourLayer(stop).getOrientation());
			assertEquals(0f, colourLayer(stop).getCornerRadius(), 0f);
			assertFalse(stop.hasRoundedCorners());
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, stop.findViewById(R.id.TouchButton_bgImage).getLayoutParams().height);
			// Spanning two columns takes one step plus one cell: with a 100 px cell and a 10 px
			// gap, 110 + 100 = 210 px. The rows are expected to match.
			assertEquals(step + cell, stop.getLayoutParams().width);
			assertEquals(step + cell, stop.getLayoutParams().height);
		}
	}

	@Test
	public void upkgWithAPageBackgroundStillChangesTheButtonsAroundIt() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			// The page background change sits between two title changes; the test expects it not
			// to stop the change that follows it.
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Before\"")
					+ "," + change("updatePageBackground", 0, 0, "\"backgroundImageName\":\"BG_mic.png\"")
					+ "," + change("updateButtonTitle", 1, 0, "\"btnTitle\":\"After\"") + "]");
			AppTestSupport.waitFor("both titles", () -> "After".equals(AppTestSupport.buttonAt(main, 1, 0).getTitle()), 10000);
			assertEquals("Before", AppTestSupport.buttonAt(main, 0, 0).getTitle());
		}
	}

	/**
	 * A PNG of the given size, in base64.
	 */
	static String png(int width, int height) {
		// width and height must be positive, or createBitmap throws IllegalArgumentException.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@Test
	public void iconQuickImageAnimationLayerAndReset() throws Exception {
		// The same icon bytes, as base64, serve both the icon change and the background change.
		String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(new File("stubs/icons/mic.png").toPath()));
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			TouchButton play = AppTestSupport.buttonAt(main, 0, 0);
			TouchButton stop = AppTestSupport.buttonAt(main, 1, 0);
			TouchButton scene = AppTestSupport.buttonAt(main, 0, 1);
			TouchButton mic = AppTestSupport.buttonAt(main, 2, 2);
			// Four changes in one array: a named icon for stop, a base64 icon for scene, a base64
			// background for play and a reset for mic.
			push("upkg=[" + change("updateButtonIcon", 1, 0, "\"btnIcon\":\"mic.png\"")
					+ "," + change("updateButtonIcon64", 0, 1, "\"btnIcon64\":\"" + base64 + "\"")
					+ "," + change("updateButtonBg64", 0, 0, "\"btnIcon64\":\"" + base64 + "\"")
					+ "," + change("resetButton", 2, 2, "") + "]");
			// The reset is seen through mic's title turning empty; its image path is checked to be
			// empty below.
			AppTestSupport.waitFor("the changes", () -> "".equals(mic.getTitle()), 10000);
			AppTestSupport.waitFor("the icon", () -> stop.getImageFilePath().endsWith("mic.png") && !stop.isWaitingOnImageToExist(), 10000);
			assertNotNull(((ImageView) stop.findViewById(R.id.TouchButton_bgImage)).getDrawable());
			// scene's base64 icon is expected to arrive through the SimpleDraweeView's controller,
			// not as a plain drawable.
			assertNotNull(((SimpleDraweeView) scene.findViewById(R.id.TouchButton_bgImage)).getController());
			ViewGroup container = play.findViewById(R.id.TouchButton_container);
			boolean hasLayer = false;
			for (int i = 0; i < container.getChildCount(); i++) {
				// Any AnimationSurfaceView child of play's container counts as the layer that the
				// background change adds.
				hasLayer |= container.getChildAt(i) instanceof AnimationSurfaceView;
			}
			assertTrue(hasLayer);
			assertEquals("", text(mic).getText().toString());
			assertEquals("", mic.getImageFilePath());

			// The layer is expected at index 1; if another child sits there, the cast throws
			// ClassCastException.
			AnimationSurfaceView layer = (AnimationSurfaceView) container.getChildAt(1);
			push("upkg=[" + change("updateButtonBg64", 0, 0, "\"btnIcon64\":\"" + png(40, 10) + "\"") + "]");
			// Waiting until the image is no longer square tells the 40 by 10 image apart from a
			// square one; its 4:1 ratio is then checked within 0.1.
			AppTestSupport.waitFor("the wide image", () -> layer.getImage() != null && layer.getImage().getWidth() != layer.getImage().getHeight(), 10000);
			assertEquals(4f, layer.getImage().getWidth() / (float) layer.getImage().getHeight(), 0.1f);

			View stopIcon = stop.findViewById(R.id.TouchButton_bgImage);
			push("upkg=[" + change("updateButtonTextPosition", 1, 0, "\"btnTextPosition\":1") + "]");
			// Moving stop's text to position 1 is expected to pad the bottom of its icon view, and
			// position 3 to remove that padding.
			AppTestSupport.waitFor("text at the top", () -> stopIcon.getPaddingBottom() > 0, 10000);
			push("upkg=[" + change("updateButtonTextPosition", 1, 0, "\"btnTextPosition\":3") + "]");
			AppTestSupport.waitFor("text at the bottom", () -> stopIcon.getPaddingBottom() == 0, 10000);
		}
	}

	@Test
	public void pagePushesLayOutAndRedraw() throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so the bytes come through the String
		// unchanged when they are encoded below.
		String icon = new String(Files.readAllBytes(new File("stubs/icons/mic.png").toPath()), "ISO-8859-1");
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			// The three characters after bct= pick the button and the rest is the title: 001
			// reaches column 1, row 0, while (0, 0) keeps Play.
			push("bct=001Paused");
			AppTestSupport.waitFor("bct", () -> "Paused".equals(AppTestSupport.buttonAt(main, 1, 0).getTitle()), 10000);
			assertEquals("Play", AppTestSupport.buttonAt(main, 0, 0).getTitle());

			// ub sends one whole button as JSON; BG -16711936 is 0xFF00FF00, which is checked on
			// the colour layer.
			push("ub={\"x\":0,\"y\":0,\"T\":\"Full\",\"BG\":-16711936,\"BiT\":false}");
			AppTestSupport.waitFor("ub", () -> "Full".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			assertEquals(0xFF00FF00, colourLayer(AppTestSupport.buttonAt(main, 0, 0)).getColors()[0]);

			// ufp sends a whole page; afterwards only its one button remains.
			push("ufp={\"KEY_TITLE\":\"Pushed\",\"KEY_PAGE_LAYOUT_COLUMNS\":2,\"KEY_PAGE_LAYOUT_ROWS\":2,\"BUTTONS\":[{\"x\":1,\"y\":1,\"T\":\"Later\",\"I\":\"later.png\"}]}");
			AppTestSupport.waitFor("ufp", () -> AppTestSupport.buttonAt(main, 1, 1) != null, 10000);
			assertEquals(1, AppTestSupport.buttons(main).size());
			TouchButton later = AppTestSupport.buttonAt(main, 1, 1);
			// After 1.5 s the button is expected to be still waiting for its image, which the ui
			// push below supplies.
			Thread.sleep(1500);
			assertTrue(later.isWaitingOnImageToExist());

			// ui carries the image name and its base64 bytes; the app is expected to store the
			// image under icons in the files directory.
			push("ui={\"COMMUNICATION_RESULT_IMAGE_NAME\":\"later.png\",\"COMMUNICATION_RESULT_IMAGE\":\""
					+ Base64.getEncoder().encodeToString(icon.getBytes("ISO-8859-1")) + "\"}");
			AppTestSupport.waitFor("ui", () -> !later.isWaitingOnImageToExist(), 10000);
			assertTrue(new File(context.getFilesDir(), "icons/later.png").isFile());

			// rfp also replaces the page: (0, 0) appears, and again only one button is left.
			push("rfp={\"KEY_TITLE\":\"Pushed\",\"KEY_PAGE_LAYOUT_COLUMNS\":2,\"KEY_PAGE_LAYOUT_ROWS\":2,\"BUTTONS\":[{\"x\":0,\"y\":0,\"T\":\"Again\"}]}");
			AppTestSupport.waitFor("rfp", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 10000);
			assertEquals("Again", AppTestSupport.buttonAt(main, 0, 0).getTitle());
			assertEquals(1, AppTestSupport.buttons(main).size());
		}
	}

	@Test
	public void eachPushConnectionIsClosedAndAShortTitleIsSkipped() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			try (Socket socket = new Socket("127.0.0.1", Connection.DEFAULT_PORT_TWO)) {
				// bct=01 has fewer than the three characters that pick a button, and the output is
				// left open.
				socket.getOutputStream().write("bct=01".getBytes(StandardCharsets.UTF_8));
				socket.setSoTimeout(8000);
				// A read of -1 means the app closed its end; without that, the 8 s read timeout
				// throws and the test fails.
				assertEquals(-1, socket.getInputStream().read());
			}
			push("bct=000Still");
			AppTestSupport.waitFor("the next push", () -> "Still".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
		}
	}

	@Test
	public void temporaryStoreThenRestoreBringsTheLookBack() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			TouchButton play = AppTestSupport.buttonAt(main, 0, 0);
			// tempStoreButtonVisuals keeps play's look from before the two changes that follow.
			push("upkg=[" + change("tempStoreButtonVisuals", 0, 0, "") + "]");
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Live\"")
					+ "," + change("updateButtonBackground", 0, 0, "\"btnBgStart\":-65536,\"btnBgEnd\":-65536,\"btnTransparency\":false") + "]");
			AppTestSupport.waitFor("the change", () -> "Live".equals(play.getTitle()), 10000);
			assertEquals(0xFFFF0000, colourLayer(play).getColors()[0]);

			push("upkg=[" + change("restoreButtonVisuals", 0, 0, "") + "]");
			AppTestSupport.waitFor("the restore", () -> "Play".equals(play.getTitle()), 10000);
			assertEquals("Play", text(play).getText().toString());
			// The test expects the colour from the page, 0xFF1E5AC8, to come back.
			assertEquals(0xFF1E5AC8, colourLayer(play).getColors()[0]);
		}
	}

	@Test
	public void withProANewLayoutKeepsWhatWasPushed() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Lost\"") + "]");
			AppTestSupport.waitFor("the change", () -> "Lost".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			// Without pro, redrawing the field drops the pushed title and shows the page's Play
			// again.
			main.redrawButtonField();
			assertEquals("Play", AppTestSupport.buttonAt(main, 0, 0).getTitle());

			// InAppManager is a process-wide object, so this flag outlives the test; finally
			// resets it.
			InAppManager.INSTANCE.setHasUpgradePro(true);
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Kept\"") + "]");
			AppTestSupport.waitFor("the change", () -> "Kept".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			main.redrawButtonField();
			assertEquals("Kept", AppTestSupport.buttonAt(main, 0, 0).getTitle());
		} finally {
			InAppManager.INSTANCE.setHasUpgradePro(false);
			// An empty snapshot for Main clears the changes kept with pro, so later tests start
			// from the page file.
			SnapShotStore.INSTANCE.addPageSnapShot("Main", new PageSnapShot(new HashMap<>()));
		}
	}

	@Test
	public void withProFullButtonAndRefreshedPageShowWhatTheyCarryAndAreKept() throws Exception {
		// The page file text is reused for rfp and ufp with small replacements; trim removes
		// surrounding whitespace such as a final newline.
		String page = new String(Files.readAllBytes(MainScreenTest.PAGE.toPath()), StandardCharsets.UTF_8).trim();
		InAppManager.INSTANCE.setHasUpgradePro(true);
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Pushed\"") + "]");
			AppTestSupport.waitFor("the change", () -> "Pushed".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			push("ub={\"x\":1,\"y\":0,\"T\":\"Full\",\"BG\":-16711936,\"BiT\":false}");
			AppTestSupport.waitFor("ub", () -> "Full".equals(AppTestSupport.buttonAt(main, 1, 0).getTitle()), 10000);
			assertEquals(0xFF00FF00, colourLayer(AppTestSupport.buttonAt(main, 1, 0)).getColors()[0]);

			// Renaming Mic to Mute in the page gives rfp a visible change at (2, 2).
			push("rfp=" + page.replace("\"Mic\"", "\"Mute\""));
			AppTestSupport.waitFor("rfp", () -> "Mute".equals(AppTestSupport.buttonAt(main, 2, 2).getTitle()), 10000);
			push("upkg=[" + change("updateButtonTitle", 0, 0, "\"btnTitle\":\"Kept\"") + "]");
			AppTestSupport.waitFor("the change", () -> "Kept".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			// The replace needs the exact text "BUTTONS": [ with that spacing in the page file;
			// otherwise the page is sent unchanged and the wait for (3, 2) times out.
			push("ufp=" + page.replace("\"BUTTONS\": [", "\"BUTTONS\": [{\"x\": 3, \"y\": 2, \"T\": \"Back\"}, "));
			AppTestSupport.waitFor("ufp", () -> AppTestSupport.buttonAt(main, 3, 2) != null, 10000);
			assertEquals("Kept", AppTestSupport.buttonAt(main, 0, 0).getTitle());
			assertEquals("Mute", AppTestSupport.buttonAt(main, 2, 2).getTitle());
			// The kept upkg title and the refreshed page survive ufp, while the ub change on (1,
			// 0) is not kept and Stop returns.
			assertEquals("Stop", AppTestSupport.buttonAt(main, 1, 0).getTitle());
		} finally {
			InAppManager.INSTANCE.setHasUpgradePro(false);
			SnapShotStore.INSTANCE.addPageSnapShot("Main", new PageSnapShot(new HashMap<>()));
		}
	}

	@Test
	public void overUsbTheStubConnectsGetsAskedForThePageAndGetsTaps() throws Exception {
		// USB is chosen and the first-install flag is cleared before the screen starts, so
		// MainActivity is created with both.
		AppTestSupport.prefs(context).edit().putString(Connection.PREF_CONNECTION_TYPE, "USB").putBoolean("Settings_First_Install", false).commit();
		MainActivity main = AppTestSupport.startMain().get();
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).connectUsb(Connection.DEFAULT_PORT_USB)) {
			AppTestSupport.waitFor("the page", () -> AppTestSupport.buttonAt(main, 1, 0) != null, 15000);
			TouchButton stop = AppTestSupport.buttonAt(main, 1, 0);
			MainScreenTest.touch(stop, MotionEvent.ACTION_DOWN, 10, 10);
			MainScreenTest.touch(stop, MotionEvent.ACTION_UP, 10, 10);
			// The stub records three entries; the tap is expected to be the third, naming the page
			// id and the button's column and row.
			AppTestSupport.waitFor("the tap", () -> desktop.presses().size() == 3, 10000);
			assertEquals("BTN {\"pageId\":\"page-main\",\"x\":1,\"y\":0}", desktop.presses().get(2));

			// Pushes also reach the app down the USB connection, in the opposite direction to the
			// taps.
			desktop.pushUsb("bct=000Pushed");
			AppTestSupport.waitFor("a push over USB", () -> "Pushed".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
		}
	}

	@Test
	public void overUsbALetterSplitBetweenReadsStaysWholeAndClosingEndsTheServer() throws Exception {
		AppTestSupport.prefs(context).edit().putString(Connection.PREF_CONNECTION_TYPE, "USB").putBoolean("Settings_First_Install", false).commit();
		MainActivity main = AppTestSupport.startMain().get();
		String page = new String(Files.readAllBytes(MainScreenTest.PAGE.toPath()), StandardCharsets.UTF_8).trim();
		try (Socket desktop = new Socket("127.0.0.1", Connection.DEFAULT_PORT_USB)) {
			OutputStream out = desktop.getOutputStream();
			// Over USB, lines end with a newline; the page and a short bct line go in one write.
			out.write(("ufp=" + page + "\nbct=00\n").getBytes(StandardCharsets.UTF_8));
			AppTestSupport.waitFor("the page", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 15000);
			byte[] line = "bct=000\u00e91\n".getBytes(StandardCharsets.UTF_8);
			// The first 8 bytes end after bct=000 and the first of the two UTF-8 bytes of é, so
			// the character is split across two writes; the title must still come out as é1.
			out.write(line, 0, 8);
			Thread.sleep(200);
			out.write(line, 8, line.length - 8);
			AppTestSupport.waitFor("the title", () -> !"Play".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			assertEquals("\u00e91", AppTestSupport.buttonAt(main, 0, 0).getTitle());
		}
		AppTestSupport.closeAll();
		// Every UsbServerThread still running after closeAll must end within a second.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof UsbServerThread) {
				thread.join(1000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void pushServerKilledBeforeItHasAPortEndsQuietly() throws Exception {
		AppTestSupport.prefs(context).edit().putString(Connection.PREF_CONNECTION_TYPE, "USB").commit();
		// Killed right after start, before it can have a port; it must end within 3 s.
		IncomingServerThread server = new IncomingServerThread(context);
		server.start();
		server.kill();
		server.join(3000);
		assertFalse(server.isAlive());
	}

	@Test
	public void tapOverUsbWithoutDesktopShowsTheSendFailure() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			// The connection type changes to USB after the page came over the network, and no USB
			// desktop is started.
			AppTestSupport.prefs(context).edit().putString(Connection.PREF_CONNECTION_TYPE, "USB").commit();
			MainScreenTest.touch(AppTestSupport.buttonAt(main, 0, 0), MotionEvent.ACTION_DOWN, 10, 10);
			AppTestSupport.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			assertEquals("Not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			// A short wait gives any late send time to reach the stub before its presses are
			// checked to be empty.
			Thread.sleep(300);
			assertTrue(desktop.presses().isEmpty());
		}
	}
}
