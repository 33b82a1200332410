/*
 * Wraps the billing library client in one process-wide object: init connects once, then the owned
 * purchases set the ownership flags and the sku details fill skuDetailsMap, and purchase later
 * reads both the client state and that map. Purchase updates from the store and the startup query
 * both go through handlePurchases, which also acknowledges new purchases. isOwningSku only reads
 * the flags, so it answers false until a purchase has been reported.
 */
package rils.apps.touchportal.inapp

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Keeps what the store says this user owns. The flags start false and are set only from
 * purchases the store reports as purchased; nothing else sets them in the app.
 */
object InAppManager {
    const val SKU_PRO = "touchportal_full_version"
    const val SKU_EDGE = "tp_graphics_upgrade_edge"
    const val SKU_RGB = "tp_graphics_upgrade_rgb"
    const val SKU_RETRO_SCIFI = "tp_graphics_upgrade_retro_scifi"
    /**
     * Only these four are asked for details once connected.
     */
    private val skus = listOf(SKU_PRO, SKU_EDGE, SKU_RGB, SKU_RETRO_SCIFI)

    var hasUpgradePro = false
    var hasGraphicsUpgradeEdges = false
    var hasGraphicsUpgradeRgb = false
    var hasGraphicsUpgradeWaves = false
    var hasGraphicsUpgradeRetroLC = false

    /**
     * Keyed by sku and empty until the details query succeeds; purchase reports ITEM_UNAVAILABLE
     * for any sku missing here.
     */
    val skuDetailsMap = HashMap<String, SkuDetails>()
    /**
     * Null until init; once set it is never cleared, so a later init never reconnects.
     */
    private var billingClient: BillingClient? = null

    /**
     * The answer of the last connection attempt; a purchase started while not connected reports
     * it.
     */
    private var lastSetupResult: BillingResult =
        BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).build()

    /**
     * An unknown sku is never owned.
     */
    fun isOwningSku(sku: String): Boolean = when (sku) {
        SKU_PRO -> hasUpgradePro
        SKU_EDGE -> hasGraphicsUpgradeEdges
        SKU_RGB -> hasGraphicsUpgradeRgb
        SKU_RETRO_SCIFI -> hasGraphicsUpgradeRetroLC
        else -> false
    }

    /**
     * Connects to the store once; when connected, asks for the owned purchases and the details of
     * the skus.
     */
    fun init(context: Context) {
        if (billingClient != null) return
        // The application context keeps the client from holding on to an activity.
        val client = BillingClient.newBuilder(context.applicationContext)
            .setListener { result, purchases -> if (BillingResultHandler(result).isOk()) handlePurchases(purchases) }
            .enablePendingPurchases()
            .build()
        // Set before connecting, so a second init during a slow connection still returns early.
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                lastSetupResult = result
                // On a failed setup neither query runs and the flags keep their values.
                if (!BillingResultHandler(result).isOk()) return
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { purchasesResult, purchases ->
                    if (BillingResultHandler(purchasesResult).isOk()) handlePurchases(purchases)
                }
                val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build()
                // A null details list is skipped; a failed query leaves the map as it was.
                client.querySkuDetailsAsync(params) { detailsResult, details ->
                    if (BillingResultHandler(detailsResult).isOk()) details?.forEach { skuDetailsMap[it.sku] = it }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Later purchase calls that find the client not ready report this disconnection.
                lastSetupResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).build()
            }
        })
    }

    private fun handlePurchases(purchases: List<Purchase>?) {
        // A null list does nothing; pending purchases set no flag, and flags are only ever set to
        // true here.
        purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach { purchase ->
            for (sku in purchase.skus) {
                // Skus other than the four constants are ignored.
                when (sku) {
                    SKU_PRO -> hasUpgradePro = true
                    SKU_EDGE -> hasGraphicsUpgradeEdges = true
                    SKU_RGB -> hasGraphicsUpgradeRgb = true
                    SKU_RETRO_SCIFI -> hasGraphicsUpgradeRetroLC = true
                }
            }
            // Each owned purchase not yet acknowledged is acknowledged; the result of that call is
            // not checked.
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient?.acknowledgePurchase(params) { }
            }
        }
    }

    /**
     * Opens the store's purchase screen for the sku. When the store is not connected or does not
     * know the sku, BillingResultHandler shows why.
     */
    fun purchase(activity: Activity, sku: String) {
        // Copied to a local so the null check below also covers the later launch call.
        val client = billingClient
        val details = skuDetailsMap[sku]
        val result = when {
            // Connection state is checked first, so a disconnected store reports the setup answer
            // even for a known sku.
            client == null || !client.isReady -> lastSetupResult
            details == null -> BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE).build()
            else -> client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        }
        BillingResultHandler(result).isOkOrShowMessage(activity)
    }
}
