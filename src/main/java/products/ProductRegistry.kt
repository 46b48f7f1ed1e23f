package products

import adcore.AdRuntime
import org.json.JSONObject

object ProductRegistry {

    // Product id to USD revenue, from the products that ship in the app's assets.
    private val revenueMap: Map<String, Double> by lazy {
        val json = JSONObject(AdRuntime.appContext().assets.open("products.json").bufferedReader().use { it.readText() })
        json.keys().asSequence().associateWith { json.getDouble(it) }
    }

    fun productRevenueMap(): Map<String, Double> = revenueMap
}
