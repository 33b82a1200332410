/*
 * Builds the list of upgrades shown on the upgrades screen: a Pro upgrade and three graphics
 * upgrades. createUpgradeInfoObject looks up a SKU's price in InAppManager.skuDetailsMap and packs
 * that price, with the texts, images, type and video id, into an UpgradeInfo. onCreateView calls
 * it once per upgrade, in display order, and hands the finished list to UpgradesPurchasesAdapter.
 * Prices are read only when the view is created, so SKU details that arrive later show only after
 * the view is built again.
 */
package rils.apps.touchportal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.UpgradeInfo

/**
 * A fragment representing a list of Items.
 */
class UpgradesFragment : Fragment() {

    fun createUpgradeInfoObject(
        sku: String,
        name: String,
        shortDesc: String,
        extendedDesc: String,
        buttons: Array<Int>,
        upgradeType: Int,
        youtubeId: String
    ): UpgradeInfo {
        // The lookup gives null when the map has no entry for this SKU, for example before details
        // are loaded or for an unknown SKU.
        val proDetails: SkuDetails? = InAppManager.skuDetailsMap[sku]
        // With no details, every card shows this fixed text in place of a price.
        val price = proDetails?.price ?: "€?.??"
        // The argument order differs from this method's parameters: upgradeType and price come
        // before youtubeId, and buttons is passed last.
        return UpgradeInfo(
            sku,
            name,
            shortDesc,
            extendedDesc,
            upgradeType,
            price,
            youtubeId,
            buttons
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_upgrades_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            // If the layout's root is not a RecyclerView, the view is returned with no layout
            // manager and no adapter.
            with(view) {
                layoutManager = LinearLayoutManager(context)
                val values = ArrayList<UpgradeInfo>()
                val proFullShortDesc = getString(R.string.product_fullversion_desc)
                val proFullExtendedDesc = getString(R.string.product_fullversion_desc_long)
                // Cards appear in the order entries are added: Pro, Edges, RGB, then Retro Sci-Fi.
                values.add(
                    createUpgradeInfoObject(
                        "touchportal_full_version",
                        "Pro Upgrade",
                        proFullShortDesc,
                        proFullExtendedDesc,
                        arrayOf(R.drawable.promo_page_pro_upgrade),
                        UpgradeInfo.UPGRADE_TYPE_PRO,
                        "DXBXJS0aVAs"
                    )
                )

                val edgeShortDesc = getString(R.string.product_graphics_upgrade_edge_desc)
                val edgeExtendedDesc = getString(R.string.product_graphics_upgrade_edge_extended_desc)
                values.add(
                    createUpgradeInfoObject(
                        "tp_graphics_upgrade_edge",
                        "Edges Graphics Upgrade",
                        edgeShortDesc,
                        edgeExtendedDesc,
                        arrayOf(R.drawable.promo_page_edge_gu,1),
                        UpgradeInfo.UPGRADE_TYPE_GU,
                        ""
                    )
                )

                val rgbShortDesc = getString(R.string.product_rgb_desc)
                // This is the only entry with an empty extended description.
                values.add(
                    createUpgradeInfoObject(
                        "tp_graphics_upgrade_rgb",
                        "RGB Graphics Upgrade",
                        rgbShortDesc,
                        "",
                        arrayOf(R.drawable.promo_page_rgb_gu,1),
                        UpgradeInfo.UPGRADE_TYPE_GU,
                        ""
                    )
                )

                val retroShortDesc = getString(R.string.product_retro_lc_short_desc)
                val retroExtendedDesc = getString(R.string.product_retro_lc_extended_desc)
                values.add(
                    createUpgradeInfoObject(
                        "tp_graphics_upgrade_retro_scifi",
                        "Retro Sci-Fi Graphics Upgrade",
                        retroShortDesc,
                        retroExtendedDesc,
                        arrayOf(R.drawable.promo_page_retro_scifi_gu),
                        UpgradeInfo.UPGRADE_TYPE_GU,
                        ""
                    )
                )

                // Each call to onCreateView builds a new list and a new adapter.
                adapter = UpgradesPurchasesAdapter(values)
            }
        }
        return view
    }
}
