package rils.apps.touchportal;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Message.MessageEnvelope;
import rils.apps.touchportal.inapp.InAppManager;

public class Api {
	public final static AtomicBoolean isRated = new AtomicBoolean(false);
	public final static AtomicInteger daysUsed = new AtomicInteger(0);
	public final static String ACTION_REFRESH_DEVICE = "ACTION_REFRESH_DEVICE";
	public final static String ACTION_UPDATE_DEVICE = "ACTION_UPDATE_DEVICE";
	public final static String COMMUNICATION_MSG_GET_CURRENT_PAGE = "getCurrentPage";
	public final static String COMMUNICATION_RESULT_IMAGE = "COMMUNICATION_RESULT_IMAGE";
	public final static String COMMUNICATION_RESULT_IMAGE_JSON = "COMMUNICATION_RESULT_IMAGE_JSON";
	public final static String COMMUNICATION_RESULT_IMAGE_NAME = "COMMUNICATION_RESULT_IMAGE_NAME";
	public final static String COMMUNICATION_RESULT_LAYOUT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS";
	public final static String COMMUNICATION_RESULT_LAYOUT_ROWS = "KEY_PAGE_LAYOUT_ROWS";
	public final static String COMMUNICATION_RESULT_CODE = "COMMUNICATION_RESULT_CODE";
	public final static String COMMUNICATION_RESULT_PAGE = "COMMUNICATION_RESULT_PAGE";
	public final static String COMMUNICATION_NEEDS_PING = "NEED_PING";
	public final static String INCOMING_REQUEST_UPDATE_PAGE_GUID = "INCOMING_REQUEST_UPDATE_PAGE_GUID";
	public final static String INCOMING_REQUEST_UPDATE_PAGE_GUDATA = "INCOMING_REQUEST_UPDATE_PAGE_GUDATA";
	public final static String INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON = "INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON";
	public final static String INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND = "INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND";
	public final static String INCOMING_REQUEST_TEMP_STORE_VISUALS = "INCOMING_REQUEST_TEMP_STORE_VISUALS";
	public final static String INCOMING_REQUEST_RESTORE_TEMP_VISUALS = "INCOMING_REQUEST_RESTORE_TEMP_VISUALS";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME = "INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_INDEX = "INCOMING_REQUEST_UPDATE_BUTTON_INDEX";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_GUID = "INCOMING_REQUEST_UPDATE_BUTTON_GUID";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_TITLE = "INCOMING_REQUEST_UPDATE_BUTTON_TITLE";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_X = "INCOMING_REQUEST_UPDATE_BUTTON_X";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_Y = "INCOMING_REQUEST_UPDATE_BUTTON_Y";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_COLS = "INCOMING_REQUEST_UPDATE_BUTTON_COLS";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_ROWS = "INCOMING_REQUEST_UPDATE_BUTTON_ROWS";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_GUDATA = "INCOMING_REQUEST_UPDATE_BUTTON_GUDATA";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION = "INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_BG_START = "INCOMING_REQUEST_UPDATE_BUTTON_BG_START";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_BG_END = "INCOMING_REQUEST_UPDATE_BUTTON_BG_END";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS = "INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY = "INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW = "INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_ICON = "INCOMING_REQUEST_UPDATE_BUTTON_ICON";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE = "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER = "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER";
	public final static String INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED = "INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED";
	public final static String INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON = "INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON";
	public final static String INCOMING_MESSAGE_NEW_IMAGE = "INCOMING_MESSAGE_NEW_IMAGE";
	public final static String INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON = "INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON";
	public final static String ACTION_UPDATE_PAGE_SETTING = "ACTION_UPDATE_PAGE_SETTING";
	public final static String ACTION_UPDATE_FULL_BUTTON = "ACTION_UPDATE_FULL_BUTTON";
	public final static String ACTION_UPDATE_BUTTON = "ACTION_UPDATE_BUTTON";
	public final static String ACTION_OTHER_SETTINGS = "ACTION_OTHER_SETTINGS";
	public final static String ACTION_NEW_IMAGE = "ACTION_NEW_IMAGE";
	public final static String OUTGOING_REQUEST_COMMUNICATION_MSG_GET_CURRENT_PAGE = "getCurrentPage";

	public static final String KEY_FIELD_MARGIN = "";
	
	// Parse Json Keys
	public static final String KEY_BACKGROUND_IMAGE = "";
	public static final String KEY_BUTTON_MARGIN = "BTN_MARGIN";
	public static final String KEY_COLUMNS = "KEY_COLUMNS";
	public static final String KEY_PAGE_NEW_TOUCH_OBJECTS = "BUTTONS";
	public static final String KEY_PAGE_TOUCH_OBJECTS = "KEY_TOUCH_OBJECTS";
	public static final String KEY_PAGE_SHOULD_MAXIMIZE_BUTTONS = "MAX";
	public static final String KEY_PAGE_SHOULD_GROUP_BUTTONS = "";
	public static final String KEY_PAGE_TITLE = "KEY_TITLE";
	public static final String KEY_PAGE_ID = "KEY_ID";
	public static final String KEY_PAGE_BG = "";
	public static final String KEY_ROWS = "KEY_ROWS";
	public static final String KEY_PAGE_LAYOUT_ROWS = "KEY_PAGE_LAYOUT_ROWS";
	public static final String KEY_PAGE_LAYOUT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS";
	public static final String KEY_TOUCHOBJECT_TEXT_POSITION = "KEY_TEXT_POSITION";
	public static final String KEY_TOUCHOBJECT_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR";
	public static final String KEY_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT = "KEY_BACKGROUND_IS_TRANSPARENT";
	public static final String KEY_TOUCHOBJECT_TEXT_COLOR = "KEY_TEXT_COLOR";
	public static final String KEY_TOUCHOBJECT_HAS_ROUNDED_CORNERS = "KEY_BACKGROUND_IS_ROUNDED";
	public static final String KEY_TOUCHOBJECT_ACTIONS = "KEY_ACTIONS";
	public static final String KEY_TOUCHOBJECT_ROW_SPAN = "ROWS";
	public static final String KEY_TOUCHOBJECT_COLUMN_SPAN = "COLS";
	public static final String KEY_TOUCHOBJECT_TITLE = "KEY_TITLE";
	public static final String KEY_TOUCHOBJECT_IMAGE_PATH = "KEY_IMAGE_NAME";
	public static final String KEY_TOUCHOBJECT_IMAGE_BASE64 = "KEY_BASE64_IMAGE";
	public static final String KEY_TOUCHOBJECT_IS_ICON_STRETCHED = "KEY_IS_ICON_STRETCHED";
	public static final String KEY_PERF_FONT_FAMILY = "FF";
	public static final String KEY_PERF_TOUCHOBJECT_ACTIONS = "";
	public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR = "";
	public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_DIRECTION = "";
	public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR = "";
	public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT = "";
	public static final String KEY_PERF_TOUCHOBJECT_HAS_ROUNDED_CORNERS = "";
	public static final String KEY_PERF_TOUCHOBJECT_IMAGE_BASE64 = "";
	public static final String KEY_PERF_TOUCHOBJECT_IMAGE_PATH = "";
	public static final String KEY_PERF_TOUCHOBJECT_IS_ICON_STRETCHED = "";
	public static final String KEY_PERF_TOUCHOBJECT_TEXT_ALIGNMENT = "";
	public static final String KEY_PERF_TOUCHOBJECT_TEXT_COLOR = "";
	public static final String KEY_PERF_TOUCHOBJECT_TEXT_POSITION = "";
	public static final String KEY_PERF_TOUCHOBJECT_TEXT_SIZE = "";
	public static final String KEY_PERF_TOUCHOBJECT_TEXT_USE_SHADOW = "ITS";
	public static final String KEY_PERF_TOUCHOBJECT_TITLE = "";

	// Other Constants
	public final static String PRODUCT_ID_FULL_VERSION = "touchportal_full_version";
	public final static AtomicInteger countIncomingChangeRequests = new AtomicInteger(
			0);
	public final static AtomicInteger countOutgoingRequests = new AtomicInteger(0);

	public static String generateCodePrefix(Context context, boolean isPro) {
		String prefix = Integer.toString(BuildConfig.VERSION_CODE);
		while (prefix.length() < 4) {
			prefix = "0" + prefix;
		}
		return prefix + (isPro ? "1" : "0") + "1"
				+ SettingsUtil.getAppIdCode(context);
	}

	public static String getIconPathByFilename(Context context, String filename) {
		if (filename.trim().isEmpty()) {
			return "";
		}
		return context.getFilesDir().getAbsolutePath() + "/icons/" + filename;
	}

	public static MessageEnvelope getRequestCurrentPageMessage(Context context,
			PageInfo info) {
		MessageEnvelope envelope = new MessageEnvelope(
				"PAGE",
				SettingsUtil.getAppIdCode(context),
				InAppManager.INSTANCE.getHasUpgradePro());
		envelope.setResolutionX(info.getWidth());
		envelope.setResolutionY(info.getHeight());

		JSONObject obj = new JSONObject();
		try {
			obj.put("pageId",
					Api.OUTGOING_REQUEST_COMMUNICATION_MSG_GET_CURRENT_PAGE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		envelope.setData(obj);

		return envelope;
	}
}
