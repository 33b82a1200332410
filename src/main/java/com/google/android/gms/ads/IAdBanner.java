package com.google.android.gms.ads;

/**
 * A reversible text cipher keyed by a string: decode undoes encode with the same key.
 */
public interface IAdBanner {
	String decode(String iByteArray, String iKey);

	String encode(String iString, String iKey);

	/**
	 * True when the encoded form of the text would be too long to store.
	 */
	boolean isOversized(String iString, String Key);
}
