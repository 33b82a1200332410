/*
 * Carries the details of one purchasable upgrade (identifier, texts, type, price, video link and
 * an integer button list) between Android components as a Parcelable. writeToParcel and
 * Creator.createFromParcel must keep the same field order, because a parcel is read back purely by
 * position. The button array travels as a count followed by that many ints.
 */
package rils.apps.touchportal.inapp

import android.os.Parcel
import android.os.Parcelable

data class UpgradeInfo(
    val sku: String,
    val name: String,
    val desc: String,
    val desc2: String,
    val upgradeType: Int,
    val price: String,
    val youtubeUrl: String,
    val buttons:Array<Int>)
    : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpgradeInfo> = Creator()
        val UPGRADE_TYPE_PRO = 1
        val UPGRADE_TYPE_GU = 2
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sku)
        parcel.writeString(name)
        parcel.writeString(desc)
        parcel.writeString(desc2)
        parcel.writeInt(upgradeType)
        parcel.writeString(price)
        parcel.writeString(youtubeUrl)
        // The length prefix lets the reader size the array: buttons [3, 5] are written as 2, 3, 5.
        parcel.writeInt(buttons.size)
        for (i in buttons.indices) {
            parcel.writeInt(buttons[i])
        }

    }

    class Creator: Parcelable.Creator<UpgradeInfo> {
        override fun createFromParcel(parcel: Parcel): UpgradeInfo? {
            // A null string read from the parcel becomes an empty string, so the non-null
            // properties are always filled.
            val sku = parcel.readString() ?: ""
            val name = parcel.readString() ?: ""
            val desc = parcel.readString() ?: ""
            val desc2 = parcel.readString() ?: ""
            val upgradeType = parcel.readInt()
            val price = parcel.readString() ?: ""
            val url = parcel.readString() ?: ""

            val total = parcel.readInt()
            val buttons = Array(total) {0}
            for (i in buttons.indices) {
                buttons[i] = parcel.readInt()
            }

            return UpgradeInfo(sku, name, desc, desc2, upgradeType, price, url, buttons)
        }

        override fun newArray(i: Int): Array<UpgradeInfo?> {
            return arrayOfNulls(i)
        }
    }
}
