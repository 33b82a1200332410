/*
 * Wraps a BillingResult to check whether it succeeded and to turn failure codes into messages for
 * the user. isOk is the single success test. getErrorMessage and isOkOrShowMessage both build on
 * it, so a success never produces a message or a dialog.
 */
package rils.apps.touchportal.inapp

import android.app.Activity

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

import rils.apps.touchportal.ToolUtil

class BillingResultHandler(val billingResult: BillingResult) {
    fun isOk() : Boolean {
        return billingResult.responseCode == BillingResponseCode.OK
    }

    /**
     * Returns false as soon as the dialog is posted, without waiting for the user to dismiss it.
     */
    fun isOkOrShowMessage(activity: Activity) : Boolean {
        if (!isOk()) {
            // Billing results can arrive off the main thread, so the dialog is posted to the UI
            // thread rather than shown directly.
            activity.runOnUiThread {
                ToolUtil.showMessage(activity,"Something went wrong...",getErrorMessage())
            }
            return false;
        }
        return true
    }

    fun getErrorMessage() : String {
        // Returns an empty string when the result is OK, so callers must not treat the return
        // value as a sign of failure.
        var str = ""
        if (!isOk()) {
            // Any response code not listed here, including codes added in later library versions,
            // gets the generic unknown-error text.
            when (billingResult.responseCode) {
                BillingResponseCode.USER_CANCELED -> str += "You have canceled the in-app purchase."
                BillingResponseCode.SERVICE_UNAVAILABLE -> str += "Could not handle in-app purchases. There seems to be some issues with the network (or Googles services)"
                BillingResponseCode.BILLING_UNAVAILABLE -> str += "Could not handle in-app purchases. It seems your services need to be updated. (3)"
                BillingResponseCode.ITEM_UNAVAILABLE-> str += "Could not handle in-app purchases. The requested item does not exist (4)"
                BillingResponseCode.DEVELOPER_ERROR -> str += "Could not handle in-app purchases. System is corrupted. (5)"
                BillingResponseCode.ERROR -> str += "Could not handle in-app purchases. Unknown error (6)"
                BillingResponseCode.ITEM_ALREADY_OWNED -> str += "You already own this item."
                BillingResponseCode.ITEM_NOT_OWNED -> str += "Could not consume the in-app item. The item is not owned. (8)"
                BillingResponseCode.SERVICE_DISCONNECTED -> str += "Could not handle in-app purchases. The play store seems to be disconnected. This can happen when it is updated while Touch Portal is still active. Please restart the app fully."
                BillingResponseCode.SERVICE_TIMEOUT -> str += "Could not handle in-app purchases. There seems to be some problems at Google. Time out from the server."
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> str += "Could not handle in-app purchases. It seems your Google services and/or your Google Play Store needs to be updated. (-2)"
                else -> str += "Unknown error 281009"
            }
        }
        return str;
    }
}
