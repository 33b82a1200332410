/*
 * Builds the JSON message the app sends, wrapping a message type, access token, upgrade flags and
 * a data payload. Callers construct a MessageEnvelope, optionally set the public fields, then call
 * toJson or toJsonString. Each call creates a new JSON object and reads the current InAppManager
 * purchase flags and TouchPortalApplication.deviceName at that moment, so the output reflects
 * state at serialization time, not at construction. The companion object holds the short wire keys
 * and the type codes that are passed in as type.
 */
package rils.apps.touchportal.Message

import org.json.JSONObject

import rils.apps.touchportal.BuildConfig
import rils.apps.touchportal.TouchPortalApplication
import rils.apps.touchportal.inapp.InAppManager

class MessageEnvelope(
    var type: String, var accessToken: String, var upgradePro: Boolean
) {
    var upgradeMulti: Boolean = false
    var upgradeSliders: Boolean = false
    /**
     * Sent as a string, not a number, even though the version code is numeric.
     */
    var appcode: String = BuildConfig.VERSION_CODE.toString()
    /**
     * Stored in the output by reference, so changes to this object after toJson returns also show
     * in that result.
     */
    var data: JSONObject = JSONObject()

    /**
     * -1 is sent as is unless the caller assigns a resolution before serializing.
     */
    var resolutionX = -1
    var resolutionY = -1

    fun toJson(): JSONObject {
        val json = JSONObject()
        // The protocol version, OS name and orientation are fixed values, whatever the fields
        // hold.
        json.put(PARAM_VERSION, 1)
        json.put(PARAM_OS, "Android")
        json.put(PARAM_ORIENTATION, 0)
        json.put(PARAM_RESOLUTION_X, resolutionX)
        json.put(PARAM_RESOLUTION_Y, resolutionY)
        json.put(PARAM_APP_CODE, appcode)
        json.put(PARAM_TYPE, type)
        json.put(PARAM_ACCESS_TOKEN, accessToken)
        json.put(PARAM_UPGRADE_PRO, upgradePro)
        json.put(PARAM_UPGRADE_SLIDERS, upgradeSliders)
        json.put(PARAM_UPGRADE_MULTI, upgradeMulti)
        json.put(PARAM_DATA, data)

        // This nested object is keyed by fixed numeric strings, each mapped to one InAppManager
        // purchase flag.
        val info = JSONObject()
        info.put("1", InAppManager.hasUpgradePro)
        info.put("101", InAppManager.hasGraphicsUpgradeEdges)
        info.put("201", InAppManager.hasGraphicsUpgradeRgb)
        info.put("501", InAppManager.hasGraphicsUpgradeRetroLC)
        json.put(PARAM_UPGRADEINFO, info)
        json.put(PARAM_DEVICE_NAME, TouchPortalApplication.deviceName)
        return json
    }

    /**
     * Serializes compactly through JSONObject.toString, rebuilding the whole object on each call.
     */
    fun toJsonString(): String {
        return toJson().toString()
    }

    companion object {
        val PARAM_VERSION = "v"
        val PARAM_APP_CODE = "pAC"
        val PARAM_DATA = "pD"
        val PARAM_UPGRADE_PRO = "pUP"
        val PARAM_UPGRADE_SLIDERS = "pUS"
        val PARAM_UPGRADE_MULTI = "pUM"
        val PARAM_ACCESS_TOKEN = "pAT"
        val PARAM_TYPE = "pT"
        val PARAM_UPGRADEINFO = "pUI"


        val PARAM_OS = "pOS"
        val PARAM_ORIENTATION = "pSO"
        val PARAM_RESOLUTION_X = "pRX"
        val PARAM_RESOLUTION_Y = "pRY"
        val PARAM_DEVICE_NAME = "pDN"

        /**
         * Values meant for the type constructor parameter, which becomes the pT key in the output.
         */
        const val MESSAGE_TYPE_REQUEST_PAGE = "PAGE"
        const val MESSAGE_TYPE_REQUEST_IMAGE = "IMG"
        const val MESSAGE_TYPE_BUTTON_ACTION = "BTN"
        const val MESSAGE_TYPE_BUTTON_DOWN_ACTION = "BTND"
        const val MESSAGE_TYPE_BUTTON_UP_ACTION = "BTNU"
        const val MESSAGE_TYPE_BUTTON_VALUE_ACTION = "VAL"
        const val MESSAGE_TYPE_TEST_CONNECTION = "PING"
    }
}
