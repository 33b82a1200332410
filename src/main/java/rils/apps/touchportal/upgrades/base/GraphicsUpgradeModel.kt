/*
 * Holds a guid, an option id and a key-value map, set by addData, rebuilt from JSON by fromData,
 * and emptied with ids of -1 by reset.
 */
package rils.apps.touchportal.upgrades.base

import org.json.JSONArray

class GraphicsUpgradeModel() {
    var guid: Int = -1
    var optionId : Int = -1
    val data = HashMap<String, Any>()

    fun addData(key: String, value: Any) {
        data[key] = value
    }

    fun fromData(guid: Int, optionId: Int, dataArray: JSONArray) {
        data.clear()
        this.guid = guid
        this.optionId = optionId
        for (i in 0 until dataArray.length()) {
            val item = dataArray.getJSONObject(i)
            // Only each object's first key is kept, read as a string; empty objects are skipped.
            if (item.keys().hasNext()) {
                val key = item.keys().next()
                val value = item.getString(key)
                data[key] = value
            }
        }
    }

    fun reset() {
        this.guid = -1
        this.optionId = -1
        data.clear()
    }
}
