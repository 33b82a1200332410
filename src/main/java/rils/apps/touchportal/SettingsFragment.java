/*
 * Shows the app's settings screen and checks input before it is saved to the default
 * SharedPreferences. onCreatePreferences inflates the screen from R.xml.settings, looks up each
 * preference by key, keeps it in a field, fills its summary and attaches listeners that check a
 * new value before it is accepted. The summaries read current stored values with the same fallback
 * defaults as onCreatePreferences. onResume then calls reloadSettings to refresh those summaries
 * from storage. The button sound is picked through the system ringtone picker: onActivityResult
 * writes the picked URI straight into preferences and updates that summary, because that value
 * does not pass through the preference's own change listener.
 */
package rils.apps.touchportal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import rils.apps.touchportal.screensaver.ScreensaverModel;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * These fields are set in onCreatePreferences and reused by reloadSettings and the listeners
     * to rewrite the summaries.
     */
    private EditTextPreference ipPref;
    private EditTextPreference portPref;
    private EditTextPreference port2Pref;
    private EditTextPreference portUsbPref;

    private Preference softwareVersionPref;
    private Preference appIdVersionPref;
    private Preference buttonSoundPref;

    private ListPreference pressButtonAnimationPref;
    private ListPreference rotationLockPref;
    private ListPreference connectionTypePref;
    private ListPreference screensaverTypePref;
    private ListPreference screensaverBehaviorPref;
    private EditTextPreference screensaverDurationPref;

    /**
     * Lets onActivityResult tell the ringtone picker's result apart from the wizard, which is
     * started with 1043.
     */
    private static final int BUTTON_SOUND_REQUEST_CODE = 6473; // just a number

    /**
     * Rereads every shown value from SharedPreferences, so summaries match storage after the
     * fragment comes back to the front. It uses the same keys and defaults as onCreatePreferences,
     * and does nothing without an activity.
     */
    private void reloadSettings() {
            if (getActivity() != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                ipPref.setSummary("Current: " + pref.getString("Settings_Connection_IpAddress", ""));
                portPref.setSummary("Current: " + pref.getString("Settings_Connection_Port", Connection.DEFAULT_PORT_ONE_STRING));
                port2Pref.setSummary("Current: " + pref.getString("Settings_Connection_Port_2", Connection.DEFAULT_PORT_TWO_STRING));
                portUsbPref.setSummary("Current: " + pref.getString("Settings_Connection_Port_Usb", Connection.DEFAULT_PORT_USB_STRING));
                softwareVersionPref.setSummary(BuildConfig.VERSION_NAME);
                appIdVersionPref.setSummary(SettingsUtil.getAppIdCode(getActivity()));
                screensaverDurationPref.setSummary("Current: " + pref.getString("Settings_screensaver_duration", ScreensaverModel.DEFAULT_DURATION) + " seconds");
                screensaverBehaviorPref.setSummary("Current: " + pref.getString("Settings_screensaver_behavior", "When Pressed"));
                screensaverTypePref.setSummary("Current: " + pref.getString("Settings_screensaver_type", "None"));
                // The stored sound is a URI string, or empty when none was picked.
                String buttonSound = (pref.getString("Settings_press_sound", ""));
                reloadSummaryButtonSound(buttonSound);
            }
    }

    /**
     * Turns the stored sound URI into display text: it takes the part of the string between
     * "title=" and "&" and shows "Sound: <name>". When that part is empty, it shows "No Sound"
     * instead.
     */
    private void reloadSummaryButtonSound(final String pSound) {
        final String soundName = ToolUtil.getPartOfString(pSound, "title=", "&");
        String textSound = "";
        if (soundName.isEmpty()) {
            textSound = "No Sound";
        } else {
            textSound = "Sound: " + soundName;
        }
        buttonSoundPref.setSummary(textSound);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only an accepted result from the sound picker that carries data; a cancelled
        // picker leaves the stored sound and summary unchanged.
        if (requestCode == BUTTON_SOUND_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI is stored as an empty string, not skipped, so the previous sound
            // is cleared.
            String sound = "";
            if (uri != null) {
                sound = uri.toString();
            }
            if (getActivity() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Saved directly because the picker result bypasses the preference's change
                // listener, so the summary is refreshed by hand right after.
                prefs.edit().putString("Settings_press_sound", sound).apply();
                reloadSummaryButtonSound(sound);
            }
        }

        // Every result, handled or not, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Must come first: findPreference can only find keys after the XML has been inflated into
        // the screen.
        setPreferencesFromResource(R.xml.settings, s);

        // The preferences and listeners below need an activity context; without one no field is
        // set up.
        if (getActivity() == null) {
            return;
        }

        // Final so the listeners can read the other port's stored value when checking a new one.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Each lookup is null-checked, so a key missing from the XML leaves that setting without
        // summary or listener.
        ipPref = findPreference("Settings_Connection_IpAddress");
        if (ipPref != null) {
            ipPref.setSummary("Current: " + pref.getString("Settings_Connection_IpAddress", ""));
            ipPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The trimmed address goes to the summary and the IP history; returning true
                    // lets the preference save the value as entered.
                    final String ip = (String) o;
                    preference.setSummary("Current: " + ip.trim());
                    SettingsUtil.addIpToHistory(getActivity(), ip.trim());
                    return true;
                }
            });
        }

        portPref = findPreference("Settings_Connection_Port");
        if (portPref != null) {
            portPref.setSummary("Current: " + pref.getString("Settings_Connection_Port", Connection.DEFAULT_PORT_ONE_STRING));
            portPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Accepts a new port only if, once trimmed, it is non-empty, parses as an int,
                    // lies between 1024 and 65535 and differs from the stored second port.
                    // Example: "8080" while port 2 is stored as "8080" is refused. " 12136 " is
                    // accepted and the summary shows 12136. Returning false keeps both the old
                    // value and its summary.
                    final String port = ((String) o).trim();
                    if (!port.isEmpty()) {
                        try {
                            final int value = Integer.parseInt(port);
                            if (value > 65535 || value < 1024) {
                                Toast.makeText(getActivity(), "Wrong port number, use a port between 1 and 65535.", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            // Compares against the value already saved for port 2, with the same
                            // default, so two equal ports can't be saved through this screen.
                            if (pref.getString("Settings_Connection_Port_2", Connection.DEFAULT_PORT_TWO_STRING).trim().equalsIgnoreCase(port.trim())) {
                                Toast.makeText(getActivity(), "Wrong port number, port 1 cannot be the same port as port 2", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            preference.setSummary("Current: " + value);
                            return true;
                        } catch (NumberFormatException nfe) {
                            Toast.makeText(getActivity(), "Wrong port number, use only numbers and a value between 1 and 65535.", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } else {
                        Toast.makeText(getActivity(), "You cannot use an empty value as a port. You need to specify a number between 1 and 65535", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            });
        }

        port2Pref = findPreference("Settings_Connection_Port_2");
        if (port2Pref != null) {
            port2Pref.setSummary("Current: " + pref.getString("Settings_Connection_Port_2", Connection.DEFAULT_PORT_TWO_STRING));
            port2Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Mirror of port 1's check: same range, but compared against the stored first
                    // port.
                    final String port = ((String) o).trim();
                    if (!port.isEmpty()) {
                        try {
                            final int value = Integer.parseInt(port);
                            if (value > 65535 || value < 1024) {
                                Toast.makeText(getActivity(), "Wrong port number, use a port between 1 and 65535.", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            if (pref.getString("Settings_Connection_Port", Connection.DEFAULT_PORT_ONE_STRING).trim().equalsIgnoreCase(port.trim())) {
                                Toast.makeText(getActivity(), "Wrong port number, port 2 cannot be the same port as port 1", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            preference.setSummary("Current: " + value);
                            return true;
                        } catch (NumberFormatException nfe) {
                            Toast.makeText(getActivity(), "Wrong port number, use only numbers and a value between 1 and 65535.", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } else {
                        Toast.makeText(getActivity(), "You cannot use an empty value as a port. You need to specify a number between 1 and 65535", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            });
        }

        portUsbPref = findPreference("Settings_Connection_Port_Usb");
        if (portUsbPref != null) {
            portUsbPref.setSummary("Current: " + pref.getString("Settings_Connection_Port_Usb", Connection.DEFAULT_PORT_USB_STRING));
            portUsbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The USB port gets the same trimming, parsing and 1024 to 65535 range, but is
                    // not compared with the two network ports.
                    final String port = ((String) o).trim();
                    if (!port.isEmpty()) {
                        try {
                            final int value = Integer.parseInt(port);
                            if (value > 65535 || value < 1024) {
                                Toast.makeText(getActivity(), "Wrong port number, use a port between 1024 and 65535.", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            preference.setSummary("Current: " + value);
                            return true;
                        } catch (NumberFormatException nfe) {
                            Toast.makeText(getActivity(), "Wrong port number, use only numbers and a value between 1 and 65535.", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } else {
                        Toast.makeText(getActivity(), "You cannot use an empty value as a port. You need to specify a number between 1 and 65535", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            });
        }

        Preference startWizard = findPreference("Start_Connection_Wizard");
        if (startWizard != null) {
            startWizard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The result comes back with code 1043, which onActivityResult does not handle
                    // itself; updated values are shown by the onResume refresh.
                    startActivityForResult(new Intent(getActivity(), GetStartedActivity.class), 1043);
                    return true;
                }
            });
        }

        softwareVersionPref = findPreference("Settings_Software_Version");
        if (softwareVersionPref != null) {
            softwareVersionPref.setSummary(BuildConfig.VERSION_NAME);
        }

        appIdVersionPref = findPreference("Settings_Connection_AppIdCode");
        if (appIdVersionPref != null) {
            appIdVersionPref.setSummary(SettingsUtil.getAppIdCode(getActivity()));
        }

        buttonSoundPref = findPreference("Settings_press_sound");
        if (buttonSoundPref != null) {
            buttonSoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system picker limited to notification sounds, with no current
                    // sound preselected, under the given title.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Button Touch Sound");
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);

                    // The answer arrives in onActivityResult under BUTTON_SOUND_REQUEST_CODE.
                    startActivityForResult(intent, BUTTON_SOUND_REQUEST_CODE);

                    return false;
                }
            });

            // Only fires when the value is changed through the preference itself; picker results
            // update the summary in onActivityResult.
            buttonSoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    final String sound = (String) o;
                    reloadSummaryButtonSound(sound);
                    return true;
                }
            });
        }

        pressButtonAnimationPref = findPreference("Settings_press_animation");
        if (pressButtonAnimationPref != null) {
            // Entries and values are the same strings, so the stored value can be shown directly
            // as the summary.
            pressButtonAnimationPref.setEntries(new String[] { "None", "Wobble", "Shrink", "Squeezy" });
            pressButtonAnimationPref.setEntryValues(new String[] { "None", "Wobble", "Shrink", "Squeezy" });
            pressButtonAnimationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pressButtonAnimationPref.setSummary((String) newValue);
                    return true;
                }
            });
            // Initial summary from storage; the listener above keeps it current after a change.
            pressButtonAnimationPref.setSummary(pref.getString("Settings_press_animation", "None"));
        }

        rotationLockPref = findPreference("Settings_rotation_setting");
        if (rotationLockPref != null) {
            // The chosen label itself is what gets stored under this key.
            rotationLockPref.setEntries(new String[] { "Full Rotation", "Landscape", "Landscape Reversed", "Landscape Both", "Portrait", "Portrait Reverse" });
            rotationLockPref.setEntryValues(new String[] { "Full Rotation", "Landscape", "Landscape Reversed", "Landscape Both", "Portrait", "Portrait Reverse" });
            rotationLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    rotationLockPref.setSummary((String) newValue);
                    return true;
                }
            });
            // "Full Rotation" is shown when nothing is stored yet.
            rotationLockPref.setSummary(pref.getString("Settings_rotation_setting", "Full Rotation"));
        }

        connectionTypePref = findPreference("Settings_connection_type");
        if (connectionTypePref != null) {
            connectionTypePref.setEntries(new String[] { "WiFi", "USB" });
            connectionTypePref.setEntryValues(new String[] { "WiFi", "USB" });
            connectionTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    connectionTypePref.setSummary((String) newValue);
                    return true;
                }
            });
            // "WiFi" is shown when nothing is stored yet.
            connectionTypePref.setSummary(pref.getString("Settings_connection_type", "WiFi"));
        }

        screensaverTypePref = findPreference("Settings_screensaver_type");
        if (screensaverTypePref != null) {
            // No summary is set here; reloadSettings in onResume fills it from storage with "None"
            // as the default.
            screensaverTypePref.setEntries(new String[] { "None", "Normal" });
            screensaverTypePref.setEntryValues(new String[] { "None", "Normal" });
            screensaverTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    screensaverTypePref.setSummary((String) newValue);
                    return true;
                }
            });
        }

        screensaverBehaviorPref = findPreference("Settings_screensaver_behavior");
        if (screensaverBehaviorPref != null) {
            // As with the type, the first summary comes from reloadSettings, defaulting to "When
            // Pressed".
            screensaverBehaviorPref.setEntries(new String[] { "When Pressed", "When Pressed and on Feedback" });
            screensaverBehaviorPref.setEntryValues(new String[] { "When Pressed", "When Pressed and on Feedback" });
            screensaverBehaviorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    screensaverBehaviorPref.setSummary((String) newValue);
                    return true;
                }
            });
        }

        screensaverDurationPref = findPreference("Settings_screensaver_duration");
        if (screensaverDurationPref != null) {
            screensaverDurationPref.setSummary("Duration (s): " + pref.getString("Settings_screensaver_duration", ScreensaverModel.DEFAULT_DURATION));
            screensaverDurationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Accepts only a trimmed, non-empty whole number of at least 1: "30" passes
                    // and shows "Current: 30 seconds", while "0", "-5" and "abc" are refused and
                    // the old value stays.
                    final String duration = ((String) o).trim();
                    if (!duration.isEmpty()) {
                        try {
                            final int value = Integer.parseInt(duration);
                            if (value < 1) {
                                Toast.makeText(getActivity(), "Wrong duration value, use a duration greater then zero.", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            preference.setSummary("Current: " + value + " seconds");
                            return true;
                        } catch (NumberFormatException nfe) {
                            Toast.makeText(getActivity(), "Wrong duration number, use only numbers.", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } else {
                        Toast.makeText(getActivity(), "You cannot use an empty value as a port. You need to specify a positive number.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            });
        }
     }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreatePreferences has set the fields, and again on every return, for
        // example from the wizard or the picker.
        reloadSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the fragment's root view white, so the list doesn't take the window's background.
        view.setBackgroundColor(getResources().getColor(R.color.white));
    }

}
