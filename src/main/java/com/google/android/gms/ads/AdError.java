package com.google.android.gms.ads;

import java.nio.charset.StandardCharsets;

public final class AdError {
	private AdError() { }

	/**
	 * Turns the stored bytes back into the text they hold, read as UTF-8.
	 */
	public static String onAdError(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
