/*
 * Binds each UpgradeInfo to a card that shows its name, description, and either its price or
 * "Purchased". onBindViewHolder asks InAppManager.isOwningSku on every bind, so a card bound after
 * a purchase shows the owned state. The card's background and prefix image depend on its type and
 * on ownership: grey when owned, otherwise blue for Pro and green for graphics upgrades. Tapping a
 * card opens InappProductDetailsActivity with that item. ViewHolder finds the child views once, so
 * each bind only sets values on them.
 */
package rils.apps.touchportal

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.UpgradeInfo

class UpgradesPurchasesAdapter(private val values: List<UpgradeInfo>)
    : RecyclerView.Adapter<UpgradesPurchasesAdapter.ViewHolder>() {

    /**
     * attachToRoot is false because the RecyclerView adds the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_upgrades, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.titleView.text = item.name
        holder.summaryView.text = item.desc
        // When the SKU is owned, the price text and the background do not depend on the upgrade
        // type; only the prefix image does.
        if (InAppManager.isOwningSku(item.sku)) {
            holder.priceView.text = "Purchased"
            holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.card_gradient_grey, null)
            when (item.upgradeType) {
                UpgradeInfo.UPGRADE_TYPE_PRO -> holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.upgrade_pro_prefix, null))
                UpgradeInfo.UPGRADE_TYPE_GU -> holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.upgrade_gu_prefix, null))
            }
        } else {
            // item.price is either the price from the SKU details or the fallback text set when
            // the list was built.
            holder.priceView.setText(item.price)
            // Other types match no branch, here or in the owned case. The prefix image, and here
            // also the background, then keep whatever this recycled holder last showed.
            when (item.upgradeType) {
                UpgradeInfo.UPGRADE_TYPE_PRO -> {
                    holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.upgrade_pro_prefix, null))
                    holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.card_gradient_blue, null)
                }
                UpgradeInfo.UPGRADE_TYPE_GU -> {
                    holder.prefixView.setImageDrawable(ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.upgrade_gu_prefix, null))
                    holder.backgroundView.background = ResourcesCompat.getDrawable(holder.prefixView.context.resources, R.drawable.card_gradient_green, null)
                }
            }
        }
        // The listener is replaced on every bind, so a recycled holder opens the item it now shows
        // rather than an earlier one.
        holder.backgroundView.setOnClickListener {
            val intent = Intent(holder.backgroundView.context, InappProductDetailsActivity::class.java).apply {
                // The item goes in under the key "upgrade", which the details activity must use to
                // read it back.
                putExtra("upgrade", item)
            }
            holder.backgroundView.context.startActivity(intent)
        }
    }

    /**
     * The list is fixed when the adapter is created, so the item count does not change.
     */
    override fun getItemCount(): Int = values.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.upgrade_card_title)
        val summaryView: TextView = view.findViewById(R.id.upgrade_card_description)
        val priceView: TextView = view.findViewById(R.id.upgrade_card_purchase)
        val prefixView: ImageView = view.findViewById(R.id.upgrade_card_prefix_image)
        val backgroundView: ConstraintLayout = view.findViewById(R.id.upgrade_card_background)

        /**
         * Adds the card's description text to the default holder description.
         */
        override fun toString(): String {
            return super.toString() + " '${summaryView.text}'"
        }
    }

}
