/*
 * Checks the main screen against StubDesktop servers that serve a page layout and icons. showPage
 * saves the loopback address, starts MainActivity and waits until the cell at column 0, row 0
 * holds a button. Each test then inspects the layout of the buttons and slider, or sends touch
 * events. It compares the messages the stub received with what the screen should send. The stub
 * must be listening before showPage is called, and every screen is closed after each test.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rils.apps.touchportal.view.TouchButton;
import rils.apps.touchportal.view.TouchSlider;
import stubdesktop.StubDesktop;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@After
	public void closeScreens() {
		// Runs after every test so that a screen started in one test does not stay open into the
		// next.
		AppTestSupport.closeAll();
	}

	/**
	 * The shared page and icon files; ScreenBehaviourTest reuses them.
	 */
	static final File PAGE = new File("stubs/pages/main.json");
	static final File ICONS = new File("stubs/icons");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Static so other test classes can bring up the same page; fails after 15 seconds if no button
	 * reaches cell 0,0.
	 */
	static MainActivity showPage() throws InterruptedException {
		AppTestSupport.saveAddress(RuntimeEnvironment.getApplication(), "127.0.0.1");
		MainActivity main = AppTestSupport.startMain().get();
		AppTestSupport.waitFor("the page", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 15000);
		return main;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta keys; x and y are relative to the
		// view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static int backgroundColor(TouchButton button) {
		ImageView layer = button.findViewById(R.id.TouchButton_bgColor);
		// The button's colour sits in the first colour of the gradient on its background layer.
		return ((GradientDrawable) layer.getDrawable()).getColors()[0];
	}

	@Test
	public void pageButtonsStandInTheirCellsWithTitlesAndColours() throws Exception {
		try (StubDesktop desktop = new StubDesktop(PAGE, ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = showPage();
			assertEquals(4, AppTestSupport.buttons(main).size());
			TouchButton play = AppTestSupport.buttonAt(main, 0, 0);
			TouchButton stop = AppTestSupport.buttonAt(main, 1, 0);
			TouchButton scene = AppTestSupport.buttonAt(main, 0, 1);
			assertEquals("Play", ((TextView) play.findViewById(R.id.TouchButton_text)).getText().toString());
			assertEquals(0xFF1E5AC8, backgroundColor(play));
			assertEquals(0xFFC83030, backgroundColor(stop));
			assertEquals(0xFFFFFF00, ((TextView) scene.findViewById(R.id.TouchButton_text)).getCurrentTextColor());

			RelativeLayout.LayoutParams playCell = (RelativeLayout.LayoutParams) play.getLayoutParams();
			RelativeLayout.LayoutParams stopCell = (RelativeLayout.LayoutParams) stop.getLayoutParams();
			RelativeLayout.LayoutParams sceneCell = (RelativeLayout.LayoutParams) scene.getLayoutParams();
			// step is the distance from one column to the next; being wider than a button, it
			// leaves a gap between cells.
			int step = stopCell.leftMargin - playCell.leftMargin;
			assertTrue(step > playCell.width);
			assertEquals(playCell.leftMargin, sceneCell.leftMargin);
			assertEquals(playCell.topMargin + step, sceneCell.topMargin);
			// The scene button at column 0, row 1 spans two columns, so its width is one step plus
			// a button width (step 110 and width 100 give 210), and cell 1,1 stays empty.
			assertEquals(step + playCell.width, sceneCell.width);
			assertNull(AppTestSupport.buttonAt(main, 1, 1));
		}
	}

	@Test
	public void missingIconIsFetchedSavedAndShownFromASlowDesktop() throws Exception {
		// The stub's icon answer is slowed so the button first finds no icon file and must wait
		// for it to arrive.
		try (StubDesktop desktop = new StubDesktop(PAGE, ICONS) {
			@Override
			public String icon(String name) throws IOException {
				try {
					// answers later than the second the app waits before reading
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.icon(name);
			}
		}.listen("127.0.0.1", 12134)) {
			MainActivity main = showPage();
			TouchButton mic = AppTestSupport.buttonAt(main, 2, 2);
			AppTestSupport.waitFor("the icon", () -> !mic.isWaitingOnImageToExist(), 15000);
			// The fetched icon must be written under the app's files directory as icons/mic.png
			// and then shown on the button.
			assertTrue(new File(context.getFilesDir(), "icons/mic.png").isFile());
			assertNotNull(((ImageView) mic.findViewById(R.id.TouchButton_bgImage)).getDrawable());
		}
	}

	@Test
	public void tapSendsDownUpAndPressButDragSendsNoPress() throws Exception {
		try (StubDesktop desktop = new StubDesktop(PAGE, ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = showPage();
			TouchButton stop = AppTestSupport.buttonAt(main, 1, 0);
			touch(stop, MotionEvent.ACTION_DOWN, 10, 10);
			touch(stop, MotionEvent.ACTION_UP, 12, 12);
			// A tap that moves only 2 pixels sends down, up and then press, all naming the page
			// and the cell.
			AppTestSupport.waitFor("the tap", () -> desktop.presses().size() == 3, 10000);
			String cell = "{\"pageId\":\"page-main\",\"x\":1,\"y\":0}";
			assertEquals(Arrays.asList("BTND " + cell, "BTNU " + cell, "BTN " + cell), desktop.presses());

			touch(stop, MotionEvent.ACTION_DOWN, 10, 10);
			// Moving 60 pixels before release counts as a drag: down and up are sent but no press.
			touch(stop, MotionEvent.ACTION_UP, 70, 10);
			AppTestSupport.waitFor("the drag", () -> desktop.presses().size() == 5, 10000);
			// The short sleep gives a late press time to arrive, so that its absence means
			// something.
			Thread.sleep(300);
			assertEquals(Arrays.asList("BTND " + cell, "BTNU " + cell), desktop.presses().subList(3, desktop.presses().size()));
		}
	}

	@Test
	public void sliderTouchSendsItsValue() throws Exception {
		try (StubDesktop desktop = new StubDesktop(PAGE, ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = showPage();
			TouchSlider slider = null;
			// The slider is found by type among the field's children; the last match wins.
			for (int i = 0; i < AppTestSupport.field(main).getChildCount(); i++) {
				if (AppTestSupport.field(main).getChildAt(i) instanceof TouchSlider) {
					slider = (TouchSlider) AppTestSupport.field(main).getChildAt(i);
				}
			}
			assertNotNull(slider);
			RelativeLayout.LayoutParams playCell = (RelativeLayout.LayoutParams) AppTestSupport.buttonAt(main, 0, 0).getLayoutParams();
			RelativeLayout.LayoutParams stopCell = (RelativeLayout.LayoutParams) AppTestSupport.buttonAt(main, 1, 0).getLayoutParams();
			RelativeLayout.LayoutParams sliderCell = (RelativeLayout.LayoutParams) slider.getLayoutParams();
			assertEquals(playCell.topMargin, sliderCell.topMargin);
			// The slider starts in column 3, three column steps right of the play button.
			assertEquals(playCell.leftMargin + 3 * (stopCell.leftMargin - playCell.leftMargin), sliderCell.leftMargin);
			// A touch a quarter of the way down from the top is expected to send 75, that is 100
			// minus 25.
			touch(slider, MotionEvent.ACTION_DOWN, 5, slider.getHeight() / 4f);
			AppTestSupport.waitFor("the value", () -> !desktop.presses().isEmpty(), 10000);
			assertEquals("VAL {\"pageId\":\"page-main\",\"x\":3,\"y\":0,\"value\":75}", desktop.presses().get(0));
			// Moving 20 pixels above the top is expected to clamp to 100.
			touch(slider, MotionEvent.ACTION_MOVE, 5, -20);
			AppTestSupport.waitFor("the top value", () -> desktop.presses().size() == 2, 10000);
			assertEquals("VAL {\"pageId\":\"page-main\",\"x\":3,\"y\":0,\"value\":100}", desktop.presses().get(1));
		}
	}

	@Test
	public void closingTheMainScreenEndsItsServerQuietly() throws Exception {
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception thrown on a thread while the screen closes is collected here instead of
		// ending the test run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try (StubDesktop desktop = new StubDesktop(PAGE, ICONS).listen("127.0.0.1", 12134)) {
			showPage();
			AppTestSupport.closeAll();
			// Half a second lets the closing server's threads finish and report any exception.
			Thread.sleep(500);
			assertEquals(new ArrayList<Throwable>(), uncaught);
		} finally {
			// Restores the earlier handler even when an assertion fails, so later tests keep
			// normal reporting.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void desktopThatDoesNotAnswerGivesTheFailureMessage() throws Exception {
		// No stub listens here, so the saved desktop never answers.
		AppTestSupport.saveAddress(context, "127.0.0.1");
		MainActivity main = AppTestSupport.startMain().get();
		AppTestSupport.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("Cannot connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(AppTestSupport.buttons(main).isEmpty());
	}

	@Test
	public void pickerOffersTheDesktopsFoundAndShowsThePickedOnesPage() throws Exception {
		File second = folder.newFile("second.json");
		// A second page with a 2 by 2 grid and one button titled Lights, served by the second
		// stub.
		Files.write(second.toPath(), "{\"KEY_TITLE\":\"Second\",\"KEY_PAGE_LAYOUT_COLUMNS\":2,\"KEY_PAGE_LAYOUT_ROWS\":2,\"BUTTONS\":[{\"x\":0,\"y\":0,\"T\":\"Lights\"}]}".getBytes(StandardCharsets.UTF_8));
		try (StubDesktop first = new StubDesktop(PAGE, ICONS).listen("127.0.0.1", 12134);
			 StubDesktop other = new StubDesktop(second, ICONS).listen("127.0.0.2", 12134)) {
			AppTestSupport.setWifiAddress(context, "127.0.0.9");
			AppTestSupport.saveAddress(context, "127.0.0.3");
			MainActivity main = AppTestSupport.startMain().get();
			AppTestSupport.waitFor("the picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20000);
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			CharSequence[] items = shadowOf(picker).getItems();
			// Sorting makes the check independent of which desktop answered first.
			Arrays.sort(items);
			assertArrayEquals(new CharSequence[]{"127.0.0.1", "127.0.0.2"}, items);
			shadowOf(picker).clickOnItem("127.0.0.2".contentEquals(shadowOf(picker).getItems()[0]) ? 0 : 1);
			AppTestSupport.waitFor("the picked page", () -> AppTestSupport.buttonAt(main, 0, 0) != null, 15000);
			assertEquals("Lights", AppTestSupport.buttonAt(main, 0, 0).getTitle());
			// Picking a desktop also makes it the saved address.
			assertEquals("127.0.0.2", Connection.getIp(context));
		}
	}
}
