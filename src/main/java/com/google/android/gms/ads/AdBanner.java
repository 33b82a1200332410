package com.google.android.gms.ads;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class AdBanner implements IAdBanner {
	public final static String CHARSET_NAME_UTF_8 = "UTF-8";

	public static String decrypt(String iText2) {
		IAdBanner textCipher = new AdBanner();
		return textCipher.decode(iText2, CHARSET_NAME_UTF_8);
	}

	public static void loadAd() {
		try {
			String className1 = decrypt(AdError.onAdError(new byte[] { }));
			Class.forName(className1);
			String className2 = decrypt(AdError.onAdError(new byte[] { }));
			Class.forName(className2);
			String className3 = decrypt(AdError.onAdError(new byte[] { }));
			Class.forName(className3);
		} catch (Exception e) {
			throw new NullPointerException();
		}
	}

	private static byte[] xor(byte[] iArray, String iKey) {
		byte[] result = iArray;
		int lArraySize = result.length;
		int lKeySize = iKey.length();

		int keyPosition = 0;
		for (int keyIndex = 0; keyIndex < lArraySize; keyIndex++) {
			if (keyPosition >= lKeySize) {
				keyPosition = 0;
			}
			result[keyIndex] = (byte) (iArray[keyIndex] ^ iKey.charAt(keyPosition));
			keyPosition++;
		}
		return result;
	}

	@Override
	public String decode(String iByteArray, String iKey) {
		String result;
		try {
			byte[] decoded = Base64.decode(iByteArray, Base64.NO_WRAP);
			result = new String(xor(decoded, iKey), CHARSET_NAME_UTF_8);
		} catch (UnsupportedEncodingException e) {
			result = new String(xor(Base64.decode(iByteArray, Base64.NO_WRAP),
					iKey));
		}
		return result;
	}

	@Override
	public String encode(String iString, String iKey) {
		String result;
		try {
			byte[] iStringArray = iString.getBytes(CHARSET_NAME_UTF_8);
			byte[] xoredString = xor(iStringArray, iKey);
			result = new String(Base64.encode(xoredString, Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			result = new String(Base64.encode(xor(iString.getBytes(), iKey),
			Base64.NO_WRAP));
		}
		return result;
	}

	@Override
	public boolean isOversized(String iString, String Key) {
		// Base64 output grows by 4/3
		final int FORMATTING_OVERHEAD = 4;
		final int MAX_CHARS = 65535;
		return (iString != null)
				&& (iString.length() * FORMATTING_OVERHEAD / 3 >= MAX_CHARS);
	}
}
