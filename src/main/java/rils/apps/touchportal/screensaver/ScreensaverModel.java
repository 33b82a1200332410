/*
 * Holds the screensaver settings: constants for the allowed type and behavior strings, and static
 * getters that each read one key from the app's default shared preferences and fall back to a
 * constant when the key is unset.
 */
package rils.apps.touchportal.screensaver;

import android.content.Context;
import android.preference.PreferenceManager;

public class ScreensaverModel {
    public static final String TYPE_NORMAL = "Normal";
    public static final String TYPE_COLORED = "Colored";
    public static final String TYPE_NONE = "None";

    public static final String BEHAVIOR_BUTTON_PRESS = "When Pressed";
    public static final String BEHAVIOR_BUTTON_AND_FEEDBACK_PRESS = "When Pressed and on Feedback";

    /**
     * Kept as a string, like the other two values, because getDuration reads it with getString.
     */
    public final static String DEFAULT_DURATION = "30";

    public final static String getType(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_screensaver_type", TYPE_NONE);
    }

    public final static String getBehavior(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_screensaver_behavior", BEHAVIOR_BUTTON_PRESS);
    }

    public final static String getDuration(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_screensaver_duration", DEFAULT_DURATION);
    }
}
