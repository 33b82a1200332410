/*
 * Reads and writes app settings kept in the default SharedPreferences: a count of distinct days of
 * use, the rated flag, a random app id code, a short per-subnet history of server addresses and
 * the rotation choice. Each method opens the preferences itself, so they can be called in any
 * order. addIpToHistory reads through getIpHistory and writes back under the same subnet key.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class SettingsUtil {
	
	public static final int IP_HISTORY_SIZE = 5;
	public static final String IP_ADDRESS_JOINER = "|";
	/**
	 * split takes a regex, where a bare "|" would match the empty string, so the joiner is
	 * escaped.
	 */
	public static final String IP_ADDRESS_SPLITTER = "\\" + IP_ADDRESS_JOINER;

	
	/**
	 * Counts a new day whenever the sum of Date's year, month and day-of-month fields differs from
	 * the stored value, then stores both; repeated calls on the same day return the same count
	 * without writing.
	 */
	public static int getDaysUsed(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int daysUsed = prefs.getInt("daysUsed", 0);
		
		final Date now = new Date();
		int currentDay = now.getYear() + now.getMonth() + now.getDate();
		int lastDayUsed = prefs.getInt("lastDayUsed", 0);
		if (currentDay != lastDayUsed) {
			daysUsed++;
			prefs.edit().putInt("daysUsed", daysUsed).putInt("lastDayUsed", currentDay).apply();
		}
		return daysUsed;
	}
	
	public static boolean isAppRated(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isRated", false);
	}
	
	public final static int SECURITY_CODE_LENGHT = 12;
	
	public static String getAppIdCode(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String appIdCode = preferences.getString("Settings_Connection_AppIdCode", "");
		// A blank value, or one shorter than 4 characters, is regenerated; a value of length 2
		// keeps its two characters and gains ten random ones.
		if (appIdCode.trim().isEmpty() || appIdCode.length() < 4) {
			String[] chars = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
			SecureRandom r = new SecureRandom();
			
			// pads the existing value up to the code length
			while (appIdCode.length() < SECURITY_CODE_LENGHT) {
				appIdCode += chars[r.nextInt(35)];
			}
			
			preferences.edit().putString("Settings_Connection_AppIdCode", appIdCode).apply();
		}
		return appIdCode;
	}
	
	/**
	 * History is stored per subnet key as one joined string; an empty or missing entry splits into
	 * a one-element list holding "".
	 */
	public static ArrayList<String> getIpHistory(Context context, String currentIpNetmask) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String ipHistory = preferences.getString("ipHistoryString-" + currentIpNetmask, "");

		String[] items = ipHistory.split(IP_ADDRESS_SPLITTER);
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(items));

		return list;
	}
	
	public static void addIpToHistory(Context context, String address) {
		// Rejects null or empty input, input without a dot, input under 7 characters and a null
		// context.
		if (address == null || address.isEmpty() || !address.contains(".") || address.length() < 7 || context == null) {
			return;
		}
		
		// The subnet key is everything before the last dot, so a.b.c.d is stored under a.b.c.
		String netmask = address.substring(0, address.lastIndexOf("."));
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final ArrayList<String> ipList = getIpHistory(context, netmask);
		// Addresses already present, compared ignoring case, leave the history untouched.
		for (String ip : ipList) {
			if (ip.equalsIgnoreCase(address)) {
				return;
			}
		}
		
		// The empty entry that stands for no history is not kept.
		ipList.remove("");
		ipList.add(address);
		// Entries are added one at a time, so dropping the oldest at index 0 keeps at most
		// IP_HISTORY_SIZE addresses.
		if (ipList.size() > IP_HISTORY_SIZE) {
			ipList.remove(0);
		}
		preferences.edit().putString("ipHistoryString-" + netmask, TextUtils.join(IP_ADDRESS_JOINER, ipList)).apply();
	}

	public static final int ROTATION_FULL = 1;
	public static final int ROTATION_LANDSCAPE = 2;
	public static final int ROTATION_LANDSCAPE_BOTH = 3;
	public static final int ROTATION_PORTRAIT = 4;
	public static final int ROTATION_PORTRAIT_REVERSE = 5;
	public static final int ROTATION_LANDSCAPE_REVERSED = 6;
	
	/**
	 * Only these exact setting strings map to a specific mode; a missing or unknown value falls
	 * back to ROTATION_FULL.
	 */
	public static int getRotationBehaviour(Context context) {
		String setting = PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_rotation_setting", "");
		if (setting.equals("Landscape")) {
			return ROTATION_LANDSCAPE;
		} else if (setting.equals("Landscape Both")) {
			return ROTATION_LANDSCAPE_BOTH;
		} else if (setting.equals("Landscape Reversed")) {
			return ROTATION_LANDSCAPE_REVERSED;
		} else if (setting.equals("Portrait")) {
			return ROTATION_PORTRAIT;
		} else if (setting.equals("Portrait Reverse")) {
			return ROTATION_PORTRAIT_REVERSE;
		} else {
			return ROTATION_FULL;
		}
	}
	
}
