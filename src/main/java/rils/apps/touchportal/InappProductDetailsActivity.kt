package rils.apps.touchportal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.UpgradeInfo

/**
 * Shows one upgrade from the "upgrade" extra: its texts, its promo images, a video button when it
 * has a video, and a buy button that asks the store.
 */
class InappProductDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inapp_product_details)
        val upgrade = intent.getParcelableExtra<UpgradeInfo>("upgrade") ?: return finish()
        title = upgrade.name
        findViewById<TextView>(R.id.details_name).text = upgrade.name
        findViewById<TextView>(R.id.details_desc).text = upgrade.desc
        findViewById<TextView>(R.id.details_desc2).text = upgrade.desc2

        // Only the entries of buttons that are this app's resources (package 0x7f) are promo
        // images; other numbers among them are not shown.
        val images = findViewById<LinearLayout>(R.id.details_images)
        for (id in upgrade.buttons) {
            if (id ushr 24 != 0x7f) continue
            val image = ImageView(this)
            image.adjustViewBounds = true
            image.setImageDrawable(ResourcesCompat.getDrawable(resources, id, null))
            images.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val video = findViewById<Button>(R.id.details_video)
        if (upgrade.youtubeUrl.isEmpty()) {
            video.visibility = View.GONE
        } else {
            video.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + upgrade.youtubeUrl)))
            }
        }

        val buy = findViewById<Button>(R.id.details_buy)
        buy.text = "Buy " + upgrade.price
        buy.setOnClickListener { InAppManager.purchase(this, upgrade.sku) }
    }
}
