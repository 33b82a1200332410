/*
 * Checks under Robolectric that AdBanner turns text into something different and back again with
 * the same key, and how isOversized sizes text.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdBanner;
import com.google.android.gms.ads.IAdBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	@Test
	public void encodeThenDecodeGivesTheTextBack() {
		IAdBanner cipher = new AdBanner();
		String encoded = cipher.encode("Ünïcode text", "key");
		assertNotEquals("Ünïcode text", encoded);
		assertEquals("Ünïcode text", cipher.decode(encoded, "key"));
	}

	@Test
	public void oversizedTellsLongTextFromShort() {
		IAdBanner cipher = new AdBanner();
		assertFalse(cipher.isOversized("short", "key"));
		// Fifty thousand NUL characters count as oversized, while a null text gives false rather
		// than throwing.
		assertTrue(cipher.isOversized(new String(new char[50000]), "key"));
		assertFalse(cipher.isOversized(null, "key"));
	}
}
