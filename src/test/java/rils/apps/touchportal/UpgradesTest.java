package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rils.apps.touchportal.inapp.InAppManager;
import rils.apps.touchportal.view.TouchButton;
import stubdesktop.StubDesktop;

/**
 * NATIVE graphics mode makes Canvas drawing and Bitmap.getPixel give real pixels, which the
 * prefix-colour and drawn-background checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeScreensAndOwnNothing() {
		AppTestSupport.closeAll();
		// INSTANCE is shared across tests, so every flag any test sets is cleared here; otherwise
		// a later test would start out owning an upgrade.
		InAppManager.INSTANCE.setHasUpgradePro(false);
		InAppManager.INSTANCE.setHasGraphicsUpgradeEdges(false);
		InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(false);
		InAppManager.INSTANCE.setHasGraphicsUpgradeWaves(false);
		InAppManager.INSTANCE.setHasGraphicsUpgradeRetroLC(false);
	}

	private RecyclerView openUpgrades(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_upgrades);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.main_overlay).getView();
		// Robolectric does no layout on its own. Measuring and laying out at 1080 by 4000 makes
		// the list bind its cards, and the height leaves room for all four cards as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void upgradesScreenListsFourCardsAndMarksOwnedOnes() {
		AppTestSupport.saveAddress(context, "127.0.0.1");
		InAppManager.INSTANCE.setHasGraphicsUpgradeEdges(true);
		RecyclerView list = openUpgrades(AppTestSupport.startMain().get());
		assertEquals(4, list.getChildCount());
		View pro = list.getChildAt(0);
		assertEquals("Pro Upgrade", text(pro, R.id.upgrade_card_title));
		assertEquals(context.getString(R.string.product_fullversion_desc), text(pro, R.id.upgrade_card_description));
		assertEquals("€?.??", text(pro, R.id.upgrade_card_purchase));
		assertEquals(0xFF1E5AC8, ((GradientDrawable) pro.findViewById(R.id.upgrade_card_background).getBackground()).getColor().getDefaultColor());

		View edge = list.getChildAt(1);
		assertEquals("Edges Graphics Upgrade", text(edge, R.id.upgrade_card_title));
		// Setting the edges flag before the screen opened turns that card's purchase text to
		// Purchased and its background to grey 0xFF808080, against Pro's blue 0xFF1E5AC8.
		assertEquals("Purchased", text(edge, R.id.upgrade_card_purchase));
		assertEquals(0xFF808080, ((GradientDrawable) edge.findViewById(R.id.upgrade_card_background).getBackground()).getColor().getDefaultColor());
		assertEquals("RGB Graphics Upgrade", text(list.getChildAt(2), R.id.upgrade_card_title));
		assertEquals("Retro Sci-Fi Graphics Upgrade", text(list.getChildAt(3), R.id.upgrade_card_title));
		// Only the first three cards are checked, which are the ones the method's comment names;
		// the Retro card's prefix is not checked.
		for (int i = 0; i < 3; i++) {
			assertPrefixStandsOut(list.getChildAt(i));
		}
	}

	/**
	 * The prefix image's colour is far from its card's: blue Pro, grey owned Edges, green RGB.
	 */
	private static void assertPrefixStandsOut(View card) {
		// The card colour is the background's fill and the prefix colour is a single pixel at (24,
		// 24), so the prefix bitmap must be at least 25 pixels each way.
		int cardColour = ((GradientDrawable) card.findViewById(R.id.upgrade_card_background).getBackground()).getColor().getDefaultColor();
		int prefix = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.upgrade_card_prefix_image)).getDrawable()).getBitmap().getPixel(24, 24);
		int red = Color.red(prefix) - Color.red(cardColour);
		int green = Color.green(prefix) - Color.green(cardColour);
		int blue = Color.blue(prefix) - Color.blue(cardColour);
		// The straight-line RGB distance must exceed 100. For example, against grey (128, 128,
		// 128), pure green (0, 255, 0) gives the square root of 16384 + 16129 + 16384 = 48897,
		// about 221. The card title is the failure message.
		assertTrue(text(card, R.id.upgrade_card_title), Math.sqrt(red * red + green * green + blue * blue) > 100);
	}

	@Test
	public void cardOpensItsDetailsAndBuyingWithoutStoreOwnsNothing() {
		AppTestSupport.saveAddress(context, "127.0.0.1");
		MainActivity main = AppTestSupport.startMain().get();
		RecyclerView list = openUpgrades(main);
		// The click goes to the card's background view, which opens the details screen;
		// Robolectric only records the intent.
		list.getChildAt(0).findViewById(R.id.upgrade_card_background).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(InappProductDetailsActivity.class.getName(), opened.getComponent().getClassName());

		// The details activity is built from the recorded intent, so it gets the extras the card
		// put there and shows Pro.
		InappProductDetailsActivity details = Robolectric.buildActivity(InappProductDetailsActivity.class, opened).setup().get();
		assertEquals("Pro Upgrade", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
		assertEquals(context.getString(R.string.product_fullversion_desc), ((TextView) details.findViewById(R.id.details_desc)).getText().toString());
		assertEquals(context.getString(R.string.product_fullversion_desc_long), ((TextView) details.findViewById(R.id.details_desc2)).getText().toString());
		LinearLayout images = details.findViewById(R.id.details_images);
		assertEquals(1, images.getChildCount());
		assertTrue(((ImageView) images.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		details.findViewById(R.id.details_video).performClick();
		assertEquals("https://www.youtube.com/watch?v=DXBXJS0aVAs", shadowOf(details).getNextStartedActivity().getData().toString());

		((Button) details.findViewById(R.id.details_buy)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Something went wrong...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(InAppManager.INSTANCE.isOwningSku(InAppManager.SKU_PRO));
		assertFalse(InAppManager.INSTANCE.getHasUpgradePro());
	}

	/**
	 * Pushes the button at (0, 0) with the upgrade, without and then with the test's flag, and
	 * returns its colour layer each time.
	 */
	private Drawable[] buttonWithUpgrade(int guid, String gudata, Runnable own) throws Exception {
		// Try-with-resources closes the desktop when the method returns, so a test can call this
		// method twice on the same port.
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			// BG and BE are -16776961, the signed int of 0xFF0000FF (4278190335 - 4294967296),
			// which is the blue assertPlain expects. GUdata is quoted so the upgrade's own JSON
			// travels as a string value.
			String button = "ub={\"x\":0,\"y\":0,\"T\":\"Up\",\"BG\":-16776961,\"BE\":-16776961,\"BD\":0,\"BiT\":false,\"GUid\":" + guid
					+ ",\"GUdata\":" + org.json.JSONObject.quote(gudata) + "}";
			DesktopPushTest.push(button);
			AppTestSupport.waitFor("the button", () -> "Up".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			TouchButton plain = AppTestSupport.buttonAt(main, 0, 0);
			// The flag is still off, so the upgrade is dropped and the id stays 0.
			assertEquals(0, plain.getGraphicsUpgradeId());
			Drawable without = ((ImageView) plain.findViewById(R.id.TouchButton_bgColor)).getDrawable();

			// Only the title changes in the second push, so seeing Owned shows that this push has
			// been handled; all the upgrade fields stay the same.
			own.run();
			DesktopPushTest.push(button.replace("\"Up\"", "\"Owned\""));
			AppTestSupport.waitFor("the upgraded button", () -> "Owned".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			TouchButton upgraded = AppTestSupport.buttonAt(main, 0, 0);
			assertEquals(guid, upgraded.getGraphicsUpgradeId());
			return new Drawable[]{without, ((ImageView) upgraded.findViewById(R.id.TouchButton_bgColor)).getDrawable()};
		}
	}

	private static void assertPlain(Drawable drawable) {
		assertEquals(0xFF0000FF, ((GradientDrawable) drawable).getColors()[0]);
	}

	@Test
	public void edgeUpgradeDrawsItsBorderOnlyWhenOwned() throws Exception {
		// Edges id 101 with kT 5 and kC red; once it is owned, the colour layer becomes a
		// LayerDrawable, which is compared by simple name.
		Drawable[] backgrounds = buttonWithUpgrade(101, "{\"optionId\":1,\"data\":{\"array\":[{\"kT\":\"5\"},{\"kC\":\"#ff0000\"}]}}",
				() -> InAppManager.INSTANCE.setHasGraphicsUpgradeEdges(true));
		assertPlain(backgrounds[0]);
		assertEquals("LayerDrawable", backgrounds[1].getClass().getSimpleName());
	}

	@Test
	public void rgbUpgradeDrawsItsBorderOnlyWhenOwned() throws Exception {
		Drawable[] backgrounds = buttonWithUpgrade(201, "{\"optionId\":1,\"data\":{\"array\":[{\"kT\":\"5\"},{\"kC\":\"#ff0000\"}]}}",
				() -> InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(true));
		assertPlain(backgrounds[0]);
		assertFalse(backgrounds[1] instanceof GradientDrawable);
		// Screens and the flag are reset so that the second call starts again from a plain button,
		// which buttonWithUpgrade asserts with id 0.
		AppTestSupport.closeAll();
		InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(false);

		// the rainbow background keeps its margin (kM, a percentage of the button) empty
		Drawable gradient = buttonWithUpgrade(201, "{\"optionId\":9,\"data\":{\"array\":[{\"kM\":\"10\"}]}}",
				() -> InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(true))[1];
		// (2, 50) lies at the left edge, inside the kept margin, and (50, 50) lies in the middle,
		// so the first must be fully transparent and the second opaque.
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		gradient.draw(new Canvas(drawn));
		assertEquals(0, Color.alpha(drawn.getPixel(2, 50)));
		assertEquals(255, Color.alpha(drawn.getPixel(50, 50)));
	}

	@Test
	public void wavesUpgradeDrawsItsWavesOnlyWhenOwned() throws Exception {
		Drawable[] backgrounds = buttonWithUpgrade(401, "{\"optionId\":1,\"data\":{\"array\":[{\"kWN\":\"3\"}]}}",
				() -> InAppManager.INSTANCE.setHasGraphicsUpgradeWaves(true));
		assertPlain(backgrounds[0]);
		assertFalse(backgrounds[1] instanceof GradientDrawable);
		// without a gradient direction the area above the waves is the button's own colour
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		backgrounds[1].draw(new Canvas(drawn));
		assertEquals(0xFF0000FF, drawn.getPixel(50, 20));
	}

	@Test
	public void retroSciFiUpgradeDrawsItsBlockOnlyWhenOwned() throws Exception {
		// Retro id 501 with kC green; once it is owned, the layer is a GradientDrawable filled
		// with that green instead of the pushed blue.
		Drawable[] backgrounds = buttonWithUpgrade(501, "{\"optionId\":1,\"data\":{\"array\":[{\"kC\":\"#00ff00\"}]}}",
				() -> InAppManager.INSTANCE.setHasGraphicsUpgradeRetroLC(true));
		assertPlain(backgrounds[0]);
		assertEquals(0xFF00FF00, ((GradientDrawable) backgrounds[1]).getColor().getDefaultColor());
	}

	@Test
	public void pushedButtonUpgradeFollowsItsFlag() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			TouchButton stop = AppTestSupport.buttonAt(main, 1, 0);
			// An updateGU change for button (1, 0), with guid given as the string "501", where the
			// page changes below use a number.
			String upgrade = "upkg=[" + DesktopPushTest.change("updateGU", 1, 0, "\"guid\":\"501\",\"gudata\":"
					+ org.json.JSONObject.quote("{\"optionId\":1,\"data\":{\"array\":[{\"kC\":\"#00ff00\"}]}}")) + "]";
			DesktopPushTest.push(upgrade);
			// The title push follows the upgrade, so once Plain shows, the upgrade push has had
			// its turn; the test relies on pushes being handled in the order sent and on the kept
			// view being updated in place.
			DesktopPushTest.push("bct=001Plain");
			AppTestSupport.waitFor("the pushes", () -> "Plain".equals(stop.getTitle()), 10000);
			assertEquals(0, stop.getGraphicsUpgradeId());

			InAppManager.INSTANCE.setHasGraphicsUpgradeRetroLC(true);
			DesktopPushTest.push(upgrade);
			AppTestSupport.waitFor("the upgrade", () -> stop.getGraphicsUpgradeId() == 501, 10000);
			assertEquals(0xFF00FF00, ((GradientDrawable) ((ImageView) stop.findViewById(R.id.TouchButton_bgColor)).getDrawable()).getColor().getDefaultColor());
		}
	}

	@Test
	public void eachRgbPageOptionDrawsItsBackground() throws Exception {
		InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(true);
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			View field = AppTestSupport.field(MainScreenTest.showPage());
			for (int option : new int[]{21, 22, 23, 25, 26}) {
				Drawable before = field.getBackground();
				DesktopPushTest.push("upkg=[" + DesktopPushTest.change("updatePageGU", 0, 0, "\"guid\":201,\"gudata\":" + org.json.JSONObject.quote(
						"{\"optionId\":" + option + ",\"data\":{\"array\":[{\"kT\":\"2\"},{\"kC\":\"#ff0000\"},{\"kC2\":\"#00ff00\"}]}}")) + "]");
				// before is taken anew each round, so every option must replace the previous
				// option's drawable, compared by reference, and not only the plain ColorDrawable.
				AppTestSupport.waitFor("RGB page option " + option, () -> field.getBackground() != before && !(field.getBackground() instanceof ColorDrawable), 10000);
			}
		}
	}

	@Test
	public void animatedPageBordersLeaveTheButtonsShown() throws Exception {
		InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(true);
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			View field = AppTestSupport.field(main);
			View play = AppTestSupport.buttonAt(main, 0, 0);
			for (int option : new int[]{25, 26}) {
				Drawable before = field.getBackground();
				DesktopPushTest.push("upkg=[" + DesktopPushTest.change("updatePageGU", 0, 0, "\"guid\":201,\"gudata\":" + org.json.JSONObject.quote(
						"{\"optionId\":" + option + ",\"data\":{\"array\":[{\"kT\":\"3\"},{\"kC\":\"#800000\"},{\"kC2\":\"#00ff00\"}]}}")) + "]");
				AppTestSupport.waitFor("RGB page option " + option, () -> field.getBackground() != before, 10000);
				// createBitmap rejects a zero width or height, so the field must already be laid
				// out.
				Bitmap screen = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
				field.draw(new Canvas(screen));
				// A point a fifth of the way into button (0, 0) from its top-left corner must read
				// 0xFF1E5AC8, not the border's #800000 or #00ff00. getLeft and getTop are relative
				// to the button's parent, so this relies on the button sitting directly in the
				// field.
				assertEquals("option " + option, 0xFF1E5AC8, screen.getPixel(play.getLeft() + play.getWidth() / 5, play.getTop() + play.getHeight() / 5));
			}
		}
	}

	@Test
	public void upgradeWithoutItsDataIsNotDrawn() throws Exception {
		InAppManager.INSTANCE.setHasGraphicsUpgradeRgb(true);
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			// RGB is owned, but GUdata holds an optionId with no data, and the button must still
			// come out plain with id 0.
			DesktopPushTest.push("ub={\"x\":0,\"y\":0,\"T\":\"Bare\",\"BG\":-16776961,\"BE\":-16776961,\"BiT\":false,\"GUid\":201,\"GUdata\":"
					+ org.json.JSONObject.quote("{\"optionId\":1}") + "}");
			AppTestSupport.waitFor("the button", () -> "Bare".equals(AppTestSupport.buttonAt(main, 0, 0).getTitle()), 10000);
			assertEquals(0, AppTestSupport.buttonAt(main, 0, 0).getGraphicsUpgradeId());
			assertPlain(((ImageView) AppTestSupport.buttonAt(main, 0, 0).findViewById(R.id.TouchButton_bgColor)).getDrawable());
		}
	}

	@Test
	public void pageUpgradeAndBackgroundImageNeedTheirFlags() throws Exception {
		try (StubDesktop desktop = new StubDesktop(MainScreenTest.PAGE, MainScreenTest.ICONS).listen("127.0.0.1", 12134)) {
			MainActivity main = MainScreenTest.showPage();
			View field = AppTestSupport.field(main);
			int navigationBarColor = main.getWindow().getNavigationBarColor();
			String pageEdge = "upkg=[" + DesktopPushTest.change("updatePageGU", 0, 0,
					"\"guid\":101,\"gudata\":" + org.json.JSONObject.quote("{\"optionId\":6,\"data\":{\"array\":[{\"kBC\":\"#ff0000\"},{\"kBS\":\"2\"}]}}")) + "]";
			// Without the edges flag the page upgrade must change nothing. Since there is no
			// change to wait for, the test sleeps and then idles the main looper to run whatever
			// the push posted.
			DesktopPushTest.push(pageEdge);
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(field.getBackground() instanceof ColorDrawable);

			InAppManager.INSTANCE.setHasGraphicsUpgradeEdges(true);
			DesktopPushTest.push(pageEdge);
			AppTestSupport.waitFor("the page border", () -> !(field.getBackground() instanceof ColorDrawable), 10000);
			// Once the upgrade is owned, the border colour kBC also paints the navigation bar and
			// the toolbar red.
			assertEquals(0xFFFF0000, main.getWindow().getNavigationBarColor());
			assertEquals(0xFFFF0000, ((ColorDrawable) main.toolbar.getBackground()).getColor());
			// A ufp push sends the whole page file, trimmed. The fresh page carries no upgrade, so
			// the field, toolbar and navigation bar return to their plain colours, including the
			// navigation bar colour saved before.
			DesktopPushTest.push("ufp=" + new String(Files.readAllBytes(MainScreenTest.PAGE.toPath()), StandardCharsets.UTF_8).trim());
			AppTestSupport.waitFor("the new page without upgrade", () -> field.getBackground() instanceof ColorDrawable, 10000);
			assertEquals(context.getColor(R.color.colorPrimary), ((ColorDrawable) main.toolbar.getBackground()).getColor());
			assertEquals(navigationBarColor, main.getWindow().getNavigationBarColor());

			// The background image depends on the Pro flag, not on edges: with neither set the
			// field keeps a ColorDrawable, and only after Pro is set does it become a
			// BitmapDrawable.
			String background = "upkg=[" + DesktopPushTest.change("updatePageBackground", 0, 0, "\"backgroundImageName\":\"BG_mic.png\"") + "]";
			InAppManager.INSTANCE.setHasGraphicsUpgradeEdges(false);
			DesktopPushTest.push(background);
			AppTestSupport.waitFor("the plain page", () -> field.getBackground() instanceof ColorDrawable, 10000);
			assertNotEquals(null, field.getBackground());

			InAppManager.INSTANCE.setHasUpgradePro(true);
			DesktopPushTest.push(background);
			AppTestSupport.waitFor("the background image", () -> field.getBackground() instanceof BitmapDrawable, 10000);
		}
	}
}
