/*
 * Keeps the Application and the parsed SDK config for the other code. start must run first: it
 * stores the Application, which appContext reads, then parses the config and hands its thConfig to
 * AdTracker.initialize; afterInit then enables auto-tracking.
 */
package adcore

import ads.tracking.AdLogger
import ads.tracking.AdTracker
import android.app.Application
import com.example.ad_lib.sdk.bean.SdkConfig
import com.example.ad_lib.sdk.bean.ThinkingConfig
import com.weltetia.nxxtw.and.BuildConfig
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object AdRuntime {

    private lateinit var app: Application

    private var config: SdkConfig? = null

    fun start(application: Application) {
        app = application
        config = readSdkConfig()
        AdTracker.initialize(application, config?.thConfig)
    }

    fun appContext(): Application = app

    fun sdkConfig(): SdkConfig? = config

    fun isDebugMode(): Boolean = BuildConfig.DEBUG

    fun afterInit() {
        AdTracker.enableAutoTrack()
        AdLogger.log("AdRuntime started")
    }

    /**
     * A missing asset or invalid JSON gives null; without a thConfig object the SdkConfig holds
     * null, and absent keys become empty strings through optString.
     */
    private fun readSdkConfig(): SdkConfig? {
        return try {
            val json = JSONObject(app.assets.open("sdk_config.json").bufferedReader().use { it.readText() })
            val th = json.optJSONObject("thConfig")
            SdkConfig(th?.let { ThinkingConfig(it.optString("app_id"), it.optString("server_url")) })
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }
    }
}
