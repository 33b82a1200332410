/*
 * Reads the connection settings (WiFi or USB, three ports, an IP address) from the default shared
 * preferences, and turns JSON messages about button and page changes into local broadcasts.
 * handleMessage turns one message into one ACTION_UPDATE_DEVICE intent. handleUpdateMessage walks
 * an array and merges consecutive entries for the same button position into one
 * ACTION_UPDATE_BUTTON intent, which sendButtonUpdate stamps and sends. Receivers find their data
 * by action name and extra key, so the string keys used here must stay in step with theirs. The
 * port getters fall back to fixed defaults when the stored text will not parse, and show a message
 * on the UI thread.
 */
package rils.apps.touchportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members and constants; nothing is cached, so each getter reads the preferences again
 * on every call.
 */
public class Connection {

    /**
     * Stored as a string. isUsingUsb and isUsingWifi compare it with "USB" and "WiFi", and both
     * treat a missing value as "WiFi".
     */
    public static final String PREF_CONNECTION_TYPE = "Settings_connection_type";
    public static final String PREF_PORT = "Settings_Connection_Port";
    /**
     * Each port has a string default and an int default. The string is passed to getString because
     * ports are stored as text, and the int is returned when that text fails to parse, so the two
     * must hold the same number.
     */
    public static final String DEFAULT_PORT_ONE_STRING = "12134";
    public static final int DEFAULT_PORT_ONE = 12134;

    public static final String PREF_PORT_TWO = "Settings_Connection_Port_2";
    public static final String DEFAULT_PORT_TWO_STRING = "12135";
    public static final int DEFAULT_PORT_TWO = 12135;

    public static final String PREF_PORT_USB = "Settings_Connection_Port_Usb";
    public static final String DEFAULT_PORT_USB_STRING = "13145";
    public static final int DEFAULT_PORT_USB = 13145;

    /**
     * No default constant exists for this key; getIp supplies its own fallback when nothing is
     * stored.
     */
    public static final String PREF_IP_ADDRESS = "Settings_Connection_IpAddress";

    /**
     * The JSON text goes out unparsed in the COMMUNICATION_RESULT_IMAGE_JSON extra of an
     * ACTION_NEW_IMAGE broadcast, and the receiver parses it.
     */
    public static void onNewIcon(Context context, String json) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("ACTION_NEW_IMAGE");
        intent.putExtra("COMMUNICATION_RESULT_IMAGE_JSON", json);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A stored value that is neither "USB" nor "WiFi", say "usb", makes both isUsingUsb and
     * isUsingWifi return false, because equals is case-sensitive.
     */
    public static boolean isUsingUsb(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_CONNECTION_TYPE, "WiFi").equals("USB");
    }

    /**
     * These names match the values stored under PREF_CONNECTION_TYPE.
     */
    public static final String COMMUNICATION_THROUGH_WIFI_NAME = "WiFi";
    public static final String COMMUNICATION_THROUGH_USB_NAME = "USB";

    /**
     * Returned by getCurrentCommunicationType.
     */
    public static final int COMMUNICATION_THROUGH_WIFI = 1;
    public static final int COMMUNICATION_THROUGH_USB = 2;

    /**
     * btnX, btnY, type and pageTitle must all be present. If any one is missing, the JSONException
     * goes to the catch at the end, so nothing is sent and the counter is not raised. Each known
     * type adds its own extras and sends one ACTION_UPDATE_DEVICE broadcast. updatePageGU also
     * sends a page intent first.
     */
    public static void handleMessage(Context context, JSONObject jsonObject){
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("ACTION_UPDATE_DEVICE");

        try {
            if (jsonObject.has("btnIndex")) {
                jsonObject.getString("btnIndex");
            }
            int x = jsonObject.getInt("btnX");
            int y = jsonObject.getInt("btnY");

            String message = jsonObject.getString("type");
            String pageTitle = jsonObject.getString("pageTitle");


            // The page and position go on the intent before the switch, so every broadcast below
            // carries them whatever the type.
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME", pageTitle);
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_X", x);
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_Y", y);

            // Raised once for each message that gets this far, even when the type is unknown or a
            // later field lookup throws, so the count can be higher than the number of broadcasts
            // sent.
            Api.countIncomingChangeRequests.incrementAndGet();

            // Java's switch on a String uses equals, so type names must match case exactly.
            switch (message) {
                case "updateButtonTitle":
                    String title = jsonObject.getString("btnTitle");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE", title);
                    broadcaster.sendBroadcast(intent);
                    break;
                case "updateButtonBackground":
                    // A background change also reads btnTransparency. If any of the three fields
                    // is missing, the whole message is dropped with no broadcast.
                    int startColor = jsonObject.getInt("btnBgStart");
                    int endColor = jsonObject.getInt("btnBgEnd");
                    boolean tranparent = jsonObject.getBoolean("btnTransparency");

                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_START", startColor);
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_END", endColor);
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY", tranparent);

                    broadcaster.sendBroadcast(intent);

                    break;
                case "updateButtonIcon":
                    String icon = jsonObject.getString("btnIcon");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ICON", icon);

                    broadcaster.sendBroadcast(intent);

                    break;
                case "updateButtonTextPosition":
                    int btnTextPosition = jsonObject.getInt("btnTextPosition");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION", btnTextPosition);

                    broadcaster.sendBroadcast(intent);
                    break;
                case "updateButtonTransparency":
                    boolean btnTransparency = jsonObject.getBoolean("btnTransparency");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY", btnTransparency);

                    broadcaster.sendBroadcast(intent);
                    break;
                case "updateButtonBgStretched":
                    boolean btnBgStretche = jsonObject.getBoolean("btnBgStretched");

                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED", btnBgStretche);
                    broadcaster.sendBroadcast(intent);


                    break;
                case "updateButtonCorners":
                    boolean btnHasRoundedCorners = jsonObject.getBoolean("btnHasRoundedCorners");

                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS", btnHasRoundedCorners);
                    broadcaster.sendBroadcast(intent);
                    break;
                case "updateTextShadow":
                    boolean textShadow = jsonObject.getBoolean("useTextShadow");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW", textShadow);
                    broadcaster.sendBroadcast(intent);
                    break;

                case "updateTextColor":
                    int btnTextColor = jsonObject.getInt("btnTextColor");

                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR", btnTextColor);

                    broadcaster.sendBroadcast(intent);
                    break;


                case "updateButtonSpans":
                    int cols = jsonObject.getInt("btnCols");
                    int rows = jsonObject.getInt("btnRows");

                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_COLS", cols);
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROWS", rows);

                    broadcaster.sendBroadcast(intent);
                    break;

                case "updateButtonTextAlignment":
                    int textGravity = jsonObject.getInt("btnTextAlignment");

                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT", textGravity);
                    broadcaster.sendBroadcast(intent);

                    break;

                case "updatePageBackground":
                    String pageBg = jsonObject.getString("backgroundImageName");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND", pageBg);

                    broadcaster.sendBroadcast(intent);

                    break;

                case "updateButtonTextSize":
                    int textSize = jsonObject.getInt("btnTextSize");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE", textSize);

                    broadcaster.sendBroadcast(intent);

                    break;
                case "updateBgDirection":
                    int direction = jsonObject.getInt("btnBgDirection");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION", direction);

                    broadcaster.sendBroadcast(intent);

                    break;
                case "updateButtonIcon64":
                    String icon64 = jsonObject.getString("btnIcon64");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE", icon64);

                    broadcaster.sendBroadcast(intent);
                    break;
                case "updateButtonBg64":
                    String bg64 = jsonObject.getString("btnIcon64");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER", bg64);

                    broadcaster.sendBroadcast(intent);

                    break;
                // A reset carries no values of its own: only page, position and this flag.
                case "resetButton":
                    intent.putExtra("resetButton", true);
                    broadcaster.sendBroadcast(intent);
                    break;
                case "updateGU":

                    String guid =  jsonObject.getString("guid");
                    String gudata =  jsonObject.getString("gudata");
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUID", guid);
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUDATA", gudata);


                    broadcaster.sendBroadcast(intent);

                    break;
                case "updatePageGU":

                    // The page intent gets only guid and gudata, not the page name or button
                    // position. Here guid is read as an int, while updateGU reads it as a string.
                    Intent intentPage =  new Intent("ACTION_UPDATE_PAGE_SETTING");

                    int pageguid =  jsonObject.getInt("guid");
                    String pagegudata =  jsonObject.getString("gudata");
                    intentPage.putExtra("INCOMING_REQUEST_UPDATE_PAGE_GUID", pageguid);
                    intentPage.putExtra("INCOMING_REQUEST_UPDATE_PAGE_GUDATA", pagegudata);



                    // The page setting goes out before the button intent, which for this type
                    // carries only page and position.
                    broadcaster.sendBroadcast(intentPage);
                    broadcaster.sendBroadcast(intent);

                    break;
                case "tempStoreButtonVisuals":
                    intent.putExtra("INCOMING_REQUEST_TEMP_STORE_VISUALS", true);
                    broadcaster.sendBroadcast(intent);

                    break;
                case "restoreButtonVisuals":
                    intent.putExtra("INCOMING_REQUEST_RESTORE_TEMP_VISUALS", true);
                    broadcaster.sendBroadcast(intent);
                    break;

                case "updateTextSize":
                    // optInt with -1 means a message without btnTextSize is still broadcast, with
                    // size -1. updateButtonTextSize uses getInt instead and drops such a message,
                    // though both write the same extra key.
                    int btnTextSize = jsonObject.optInt("btnTextSize",-1);
                    intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE", btnTextSize);

                    broadcaster.sendBroadcast(intent);
                    break;


                // An unknown type is logged and sends nothing, but the counter above has already
                // been raised.
                default:
                    Log.i("TP", "Unknown message type: " + message);
            }

        } catch (JSONException e) {
            // A JSON error stops the message at the field that failed. Any broadcast sent earlier
            // in the same case stays sent.
            e.printStackTrace();
        }
    }

    /**
     * Folds consecutive updates for one button into a single ACTION_UPDATE_BUTTON intent; an entry
     * for another button first broadcasts the intent gathered so far. When two entries for the same
     * button set the same key, the later entry's value wins. Page-setting updates are broadcast
     * separately while the loop runs.
     */
    public static void handleUpdateMessage(Context context, JSONArray jsonArray){

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // Collects the extras for the button currently being merged. sendButtonUpdate hands it to
        // the broadcaster, and then it is replaced, never cleared.
        Intent intent = new Intent("ACTION_UPDATE_BUTTON");

        JSONObject jsonObject = null;
        String pageTitle  = "";
        // -1 marks that no position has been read yet. The i > 0 test keeps the first entry from
        // flushing this empty intent.
        int x = -1;
        int y = -1;
        if(jsonArray.length()>0){
            for (int i = 0 ;  i < jsonArray.length() ; i++){
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    int nextX = jsonObject.getInt("btnX");
                    int nextY = jsonObject.getInt("btnY");
                    // Entries are grouped by position alone, not by page title. Example: entries
                    // at (0,0), (0,0), (1,2). The first two merge into one intent. The third
                    // flushes that intent tagged (0,0) and starts a new one, and the call after
                    // the loop sends the (1,2) intent, two broadcasts in all. If entry 0 throws
                    // before its position is read, x and y are still -1, so a differing entry 1
                    // flushes an intent tagged -1, -1.
                    if (i > 0 && (nextX != x || nextY != y)) {
                        sendButtonUpdate(broadcaster, intent, pageTitle, x, y);
                        // LocalBroadcastManager.sendBroadcast queues the intent for later delivery
                        // on the main thread and keeps the object. Writing into the flushed intent
                        // would change what receivers get, so a fresh one is made instead.
                        intent = new Intent("ACTION_UPDATE_BUTTON");
                    }
                    x = nextX;
                    y = nextY;
                    String message = jsonObject.getString("type");
                    // The title is read after any flush. The flush at the top of the loop
                    // therefore sends the previous entry's title, and merged entries take the
                    // title of the latest one.
                    pageTitle = jsonObject.getString("pageTitle");


                    switch (message) {
                        case "updateButtonTitle":
                            String title = jsonObject.getString("btnTitle");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE", title);
                            break;
                        case "updateButtonBackground":
                            int startColor = jsonObject.getInt("btnBgStart");
                            int endColor = jsonObject.getInt("btnBgEnd");
                            // The merged intent takes all three extras, replacing any start, end
                            // or transparency set by an earlier entry for the same button.
                            boolean tranparent = jsonObject.getBoolean("btnTransparency");

                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_START", startColor);
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_END", endColor);
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY", tranparent);
                            break;
                        case "updateButtonIcon":
                            String icon = jsonObject.getString("btnIcon");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ICON", icon);
                            break;
                        case "updateButtonTextPosition":
                            int btnTextPosition = jsonObject.getInt("btnTextPosition");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION", btnTextPosition);
                            break;
                        case "updateButtonTransparency":
                            boolean btnTransparency = jsonObject.getBoolean("btnTransparency");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY", btnTransparency);
                            break;
                        case "updateButtonBgStretched":
                            boolean btnBgStretche = jsonObject.getBoolean("btnBgStretched");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED", btnBgStretche);
                            break;
                        case "updateButtonCorners":
                            boolean btnHasRoundedCorners = jsonObject.getBoolean("btnHasRoundedCorners");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS", btnHasRoundedCorners);
                            break;
                        case "updateTextShadow":
                            boolean textShadow = jsonObject.getBoolean("useTextShadow");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW", textShadow);
                            break;
                        case "updateTextColor":
                            int btnTextColor = jsonObject.getInt("btnTextColor");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR", btnTextColor);
                            break;

                        case "updateButtonSpans":
                            int cols = jsonObject.getInt("btnCols");
                            int rows = jsonObject.getInt("btnRows");

                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_COLS", cols);
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROWS", rows);
                            break;

                        case "updateButtonTextAlignment":
                            int textGravity = jsonObject.getInt("btnTextAlignment");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT", textGravity);
                            break;

                        // The background goes out at once on ACTION_OTHER_SETTINGS, unlike the
                        // single-message path, which uses ACTION_UPDATE_DEVICE. The loop then goes
                        // on with the entries after it.
                        case "updatePageBackground":
                            String pageBg = jsonObject.getString("backgroundImageName");
                            Intent intentPageBackground = new Intent("ACTION_OTHER_SETTINGS");
                            intentPageBackground.putExtra("INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND", pageBg);
                            intentPageBackground.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME", pageTitle);
                            broadcaster.sendBroadcast(intentPageBackground);
                            break;
                        case "updateButtonTextSize":
                            int textSize = jsonObject.getInt("btnTextSize");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE", textSize);
                            break;
                        case "updateBgDirection":
                            int direction = jsonObject.getInt("btnBgDirection");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION", direction);
                            break;
                        case "updateButtonIcon64":
                            String icon64 = jsonObject.getString("btnIcon64");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE", icon64);
                            break;
                        case "updateButtonBg64":
                            String bg64 = jsonObject.getString("btnIcon64");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER", bg64);
                            break;
                        case "resetButton":
                            // Only sets a flag on the merged intent. Other extras gathered for the
                            // same button, before or after it, go out in the same broadcast.
                            intent.putExtra("resetButton", true);
                            break;
                        case "updateGU":
                            String guid =  jsonObject.getString("guid");
                            String gudata =  jsonObject.getString("gudata");
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUID", guid);
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUDATA", gudata);
                            break;
                        case "updatePageGU":
                            // Sent at once, so receivers get this page setting before the button
                            // intent still being gathered, which goes out at the next position
                            // change or after the loop.
                            Intent intentPage =  new Intent("ACTION_UPDATE_PAGE_SETTING");
                            int pageguid =  jsonObject.getInt("guid");
                            String pagegudata =  jsonObject.getString("gudata");
                            intentPage.putExtra("INCOMING_REQUEST_UPDATE_PAGE_GUID", pageguid);
                            intentPage.putExtra("INCOMING_REQUEST_UPDATE_PAGE_GUDATA", pagegudata);
                            broadcaster.sendBroadcast(intentPage);
                            break;
                        case "tempStoreButtonVisuals":
                            intent.putExtra("INCOMING_REQUEST_TEMP_STORE_VISUALS", true);
                            break;
                        case "restoreButtonVisuals":
                            intent.putExtra("INCOMING_REQUEST_RESTORE_TEMP_VISUALS", true);
                            break;

                        case "updateTextSize":
                            // The same optInt rule as in handleMessage: a missing size merges -1
                            // into the intent and can overwrite a size set by an earlier entry.
                            int btnTextSize = jsonObject.optInt("btnTextSize",-1);
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE", btnTextSize);
                            break;


                        // The entry still counts toward position grouping, since x and y were set
                        // before the switch.
                        default:
                            Log.i("TP", "Unknown message type: " + message);
                    }
                }catch(JSONException e){
                    // malformed entries are skipped
                }

            }
        }

        // Page, x and y come from the last entry that got that far in parsing. An empty array
        // still broadcasts, with x = -1, y = -1 and page "".
        sendButtonUpdate(broadcaster, intent, pageTitle, x, y);
    }

    /**
     * Page and position are written last, so they replace any values of those keys already on the
     * intent. The intent is broadcast as it is, and the caller must not reuse it afterwards.
     */
    private static void sendButtonUpdate(LocalBroadcastManager broadcaster, Intent intent, String pageTitle, int x, int y) {
        intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME", pageTitle);
        intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_X", x);
        intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_Y", y);
        broadcaster.sendBroadcast(intent);




    }
    /**
     * True when the preference is unset, since "WiFi" is the default given to getString.
     */
    public static boolean isUsingWifi(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_CONNECTION_TYPE, "WiFi").equals("WiFi");
    }

    /**
     * The stored text is trimmed before parsing, so " 12134 " gives 12134. Empty or non-numeric
     * text returns DEFAULT_PORT_ONE and shows a message.
     */
    public static int getConnectionPortOne(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Integer.parseInt(sharedPrefs.getString(PREF_PORT, DEFAULT_PORT_ONE_STRING).trim());
        } catch (NumberFormatException ignored) {
            // The cast needs the caller's context to be an Activity. runOnUiThread runs the
            // message at once on the UI thread or posts it from any other thread. The default is
            // returned without waiting for the message.
            Activity parent = (Activity)context;
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (context != null) {
                        ToolUtil.showMessage(context,
                                context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_title),
                                context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_body)
                        );
                    }
                }
            });


            return DEFAULT_PORT_ONE;
        }
    }

    /**
     * Same pattern as getConnectionPortOne, with PREF_PORT_TWO and DEFAULT_PORT_TWO.
     */
    public static int getConnectionPortTwo(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Integer.parseInt(sharedPrefs.getString(PREF_PORT_TWO, DEFAULT_PORT_TWO_STRING).trim());
        } catch (NumberFormatException ignored) {

            // As with port one, the context must be an Activity, and the message runs on the UI
            // thread while the default is returned.
            Activity parent = (Activity)context;
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (context != null) {
                        ToolUtil.showMessage(context,
                                context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_title),
                                context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_body)
                        );
                    }
                }
            });

            return DEFAULT_PORT_TWO;
        }
    }

    /**
     * Same pattern for the USB port, with PREF_PORT_USB and DEFAULT_PORT_USB.
     */
    public static int getUsbConnectionPort(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Integer.parseInt(sharedPrefs.getString(PREF_PORT_USB, DEFAULT_PORT_USB_STRING).trim());
        } catch (NumberFormatException ignored) {
            // The context must again be an Activity for this cast.
            Activity parent = (Activity)context;
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (context != null) {

                        ToolUtil.showMessage(context,
                                context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_title),
                                context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_body)
                        );
                    }
                }
            });

            return DEFAULT_PORT_USB;
        }
    }



    /**
     * A stored "USB" gives COMMUNICATION_THROUGH_USB (2). "WiFi", no value, or any other string
     * gives COMMUNICATION_THROUGH_WIFI (1), so every value maps to one of the two.
     */
    public static int getCurrentCommunicationType(Context context){
        if(Connection.isUsingUsb(context))
            return Connection.COMMUNICATION_THROUGH_USB;
        return COMMUNICATION_THROUGH_WIFI;
    }

    /**
     * Returns an empty string when no address has been stored.
     */
    public static String getIp(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(PREF_IP_ADDRESS,"");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getIp called right afterwards already returns the new address.
     */
    public static void setIp(Context context,String ip){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putString(PREF_IP_ADDRESS,ip).apply();
    }
}
