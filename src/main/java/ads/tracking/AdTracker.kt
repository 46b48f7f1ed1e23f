/*
 * Sends app analytics events for the ad lifecycle, billing, sharing, SDK start-up and card or
 * self-promotion activity to the ThinkingData SDK, through one shared singleton. initialize checks
 * the config and builds and registers the SDK instance. It then logs an SDK_Init event, applies
 * the log setting, calibrates time, logs in the stored account and notifies AdRuntime. A missing
 * app id or server URL leaves tracking disabled, but AdRuntime is still notified. The track and
 * set methods return at once while disabled, either directly or through the method they delegate
 * to, and reach the SDK through getSdk, which initializes lazily from AdRuntime's config when
 * nothing is cached.
 */
package ads.tracking

import adcore.AdRuntime
import adconfig.AdSettings
import products.ProductRegistry
import android.app.Application
import android.text.TextUtils
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.util.Date
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object AdTracker {

    /**
     * Cached SDK instance. It stays null until initialize has run with a valid config, and getSdk
     * treats that null as its signal to try lazy initialization.
     */
    private var sdk: ThinkingAnalyticsSDK? = null

    /**
     * Master switch read by the tracking methods and by getSdk. It becomes true only when
     * initialize accepts the config and false when it rejects it.
     */
    private var enabled: Boolean = false

    /**
     * Reference time in epoch milliseconds for the w_start_time property of SDK_Init. It stays 0
     * unless setStartTime is called, and in that case the reported value is the whole current
     * epoch time.
     */
    private var startTime = 0L

    fun initialize(context: Application, config: ThinkingConfig?) {
        // Rejection path: tracking is switched off, and AdRuntime.afterInit is still called, so
        // whatever waits on it continues whether or not analytics is configured.
        if (config == null || TextUtils.isEmpty(config.app_id) || TextUtils.isEmpty(config.server_url)) {
            enabled = false
            AdLogger.log("数数未启用")
            AdRuntime.afterInit()
            return
        }
        //是否開啟SDK
        enabled = true
        //初始化SDK
        val taConfig = TDConfig.getInstance(
            context,
            config.app_id.trim(),
            config.server_url.trim()
        )
        // The SDK's default time zone is fixed at GMT+08:00 whatever the device setting is. The
        // device's own zone is reported separately as the time_zone dynamic super property.
        taConfig.setDefaultTimeZone(TimeZone.getTimeZone("GMT+08:00"))
        taConfig.setMode(TDConfig.ModeEnum.NORMAL)
        TDAnalytics.init(taConfig)

        // The initialized instance is looked up in the SDK's instance table by the config's name,
        // and getSdk hands out this cached reference from then on.
        sdk = TDAnalytics.sInstances[taConfig.name]
        AdLogger.log("数数SDK初始化完成")
        // Runs after enabled and sdk are set, so trackSdkInit passes its guard and getSdk returns
        // the cached instance instead of initializing again.
        trackSdkInit("ta")
        updateLogEnabled()
        //校准时间
        TDAnalytics.calibrateTime(System.currentTimeMillis())
        //登录账号
        loginAccount()
        // 开启三方共享
        TDAnalytics.enableThirdPartySharing(4)
        // afterInit is reached only after login and third-party sharing are done, and before the
        // dynamic super properties are registered.
        AdRuntime.afterInit()
        // 设置动态公共属性（时区）
        TDAnalytics.setDynamicSuperProperties { buildTimeZoneProperties() }
    }

    /**
     * Returns an empty string when tracking is disabled or no instance can be created, so callers
     * never receive null.
     */
    fun formatTime(date: Date): String {
        return getSdk()?.getTimeString(date).orEmpty()
    }

    /**
     * Passes the fixed value 63 to the SDK's auto-tracking, and only once tracking is enabled.
     */
    fun enableAutoTrack() {
        if (!enabled) return
        TDAnalytics.enableAutoTrack(63)
    }

    /**
     * Must run before initialize for SDK_Init's w_start_time to be an elapsed time. For example,
     * setStartTime(1000) followed by SDK_Init at 1500 ms reports 500.
     */
    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    /**
     * Can be called again after the debug mode or the log flag changes. Each call reads both again
     * and switches SDK logging on or off to match.
     */
    fun updateLogEnabled() {
        if (!enabled) return
        // Logs are on in debug mode or when the log flag is 1
        val showLog = AdRuntime.isDebugMode() || AdSettings.logFlag() == 1
        TDAnalytics.enableLog(showLog)
    }

    /**
     * Uses the account id stored by UserAccount. For a null or empty id no login call is made.
     */
    fun loginAccount() {
        if (!enabled) return
        val accountId = UserAccount.accountId()
        if (!TextUtils.isEmpty(accountId)) {
            TDAnalytics.login(accountId)
        }
    }

    /**
     * Billing events each send the product id as w_product_id, and the failure variant adds
     * w_error_type and w_error_msg.
     */
    fun trackPurchaseRequest(productId: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_product_id", productId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // track runs after the catch, so the event is still sent even if building the properties
        // threw.
        getSdk()?.track("Billing_purchase_request", properties)
    }

    fun trackPurchaseSuccess(productId: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_product_id", productId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("Billing_purchase_success", properties)
    }

    fun trackPurchaseFailed(productId: String, errorType: String, errorMsg: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_product_id", productId)
            properties.put("w_error_type", errorType)
            properties.put("w_error_msg", errorMsg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("Billing_purchase_failed", properties)
    }

    /**
     * Sends purchase revenue. w_d_revenue is added only when ProductRegistry's revenue map has an
     * entry for productId; otherwise the event is sent without it.
     */
    fun trackBillingRevenue(
        price: Double,
        revenueType: Int,
        productId: String,
        currency: String
    ) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_type", revenueType)
            // JSONObject.put rejects NaN or infinite doubles with JSONException. A NaN price, for
            // example, leaves only w_type set and skips w_currency and w_d_revenue, while the
            // event is still sent after the catch.
            properties.put("w_revenue", price)
            properties.put("w_currency", currency)
            val revenueMap = ProductRegistry.productRevenueMap()
            if (revenueMap.containsKey(productId)) {
                properties.put("w_d_revenue", revenueMap[productId])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("Billing_Revenue", properties)
    }

    /**
     * Ad revenue event with format type, source, amount and currency. A NaN or infinite revenue
     * keeps w_type and w_source but drops w_revenue and w_currency.
     */
    fun trackAdRevenue(revenue: Double, formatType: Int, source: String, currency: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_type", formatType)
            properties.put("w_source", source)
            properties.put("w_revenue", revenue)
            properties.put("w_currency", currency)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("AD_Revenue", properties)
    }

    /**
     * Share events tag w_type with the caller's share type, and the failure variant adds
     * w_error_msg.
     */
    fun trackShareRequest(type: Int) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_type", type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("SDK_Share_Request", properties)
    }

    fun trackShareSuccess(type: Int) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_type", type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("SDK_Share_Success", properties)
    }

    fun trackShareFail(type: Int, errorMsg: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_type", type)
            properties.put("w_error_msg", errorMsg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("SDK_Share_Fail", properties)
    }

    /**
     * initialize calls this with "ta", and other callers can report their own SDK types through
     * the same SDK_Init event.
     */
    fun trackSdkInit(sdkType: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_sdk_type", sdkType)
            // Elapsed milliseconds since startTime. This is only meaningful when setStartTime ran
            // before this call.
            properties.put("w_start_time", System.currentTimeMillis() - startTime)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("SDK_Init", properties)
    }

    /**
     * The card request carries no properties, so no JSON building or exception handling is needed.
     */
    fun trackCardRequest() {
        if (!enabled) return
        val properties = JSONObject()
        getSdk()?.track("AD_CARD_request", properties)
    }

    fun trackCardClick(show: Int) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_show", show)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("AD_CARD_click", properties)
    }

    fun trackCardShow(show: Int) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_show", show)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("AD_CARD_show", properties)
    }

    fun trackCardShowFailed(errorMsg: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            // The error code is always the constant 999999, so failures are told apart only by
            // errorMsg.
            properties.put("w_error_code", 999999)
            properties.put("w_error_msg", errorMsg)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("AD_CARD_showfailed", properties)
    }

    /**
     * The self-show and self-click events both record the package and creative names as w_package
     * and w_creative.
     */
    fun trackSelfShow(packName: String, creativeName: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_package", packName)
            properties.put("w_creative", creativeName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("AD_Self_show", properties)
    }

    fun trackSelfClick(packName: String, creativeName: String) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_package", packName)
            properties.put("w_creative", creativeName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.track("AD_Self_click", properties)
    }

    /**
     * Maps each lifecycle stage to its own rewarded-ad event name and attaches only the parameters
     * that stage uses; the others are ignored. A null passed to JSONObject.put(name, Object)
     * removes the key instead of storing null. So LOAD_FAILED with a null w_error_msg, for
     * example, is sent with w_error_code alone.
     */
    fun trackRewarded(
        type: AdEventType,
        w_fill: Float?,
        w_error_code: Int?,
        w_error_msg: String?,
        w_show: Int?
    ) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            // track sits inside the try here. If a put throws, as it does for a NaN or infinite
            // w_fill that JSONObject rejects, the event is not sent at all.
            when(type) {
                AdEventType.LOAD -> { getSdk()?.track("AD_RV_load", properties) }
                AdEventType.LOAD_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    getSdk()?.track("AD_RV_loadfailed", properties)
                }

                AdEventType.REQUEST -> { getSdk()?.track("AD_RV_request", properties) }
                AdEventType.FILL -> {
                    properties.put("w_fill", w_fill)
                    getSdk()?.track("AD_RV_fill", properties)
                }
                AdEventType.FILL_FAILED -> {
                    // FILL_FAILED reuses the w_fill argument but stores it under the key
                    // w_fillfailed.
                    properties.put("w_fillfailed", w_fill)
                    getSdk()?.track("AD_RV_fillfailed", properties)
                }
                AdEventType.SHOW -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_RV_show", properties)
                }
                AdEventType.SHOW_FAILED -> {
                    // SHOW_FAILED is the only stage here that carries three properties: the error
                    // code, the message and the show value.
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_RV_showfailed", properties)
                }
                AdEventType.COMPLETED -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_RV_completed", properties)
                }
                AdEventType.CLICK -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_RV_click", properties)
                }
                AdEventType.CLOSE -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_RV_close", properties)
                }
                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same stage mapping as trackRewarded with the AD_Inter_ prefix. This includes the
     * w_fillfailed key and sending nothing when a put throws.
     */
    fun trackInterstitial(
        type: AdEventType,
        w_fill: Float?,
        w_error_code: Int?,
        w_error_msg: String?,
        w_show: Int?
    ) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            when(type) {
                AdEventType.LOAD -> { getSdk()?.track("AD_Inter_load", properties) }
                AdEventType.LOAD_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    getSdk()?.track("AD_Inter_loadfailed", properties)
                }

                AdEventType.REQUEST -> { getSdk()?.track("AD_Inter_request", properties) }
                AdEventType.FILL -> {
                    properties.put("w_fill", w_fill)
                    getSdk()?.track("AD_Inter_fill", properties)
                }
                AdEventType.FILL_FAILED -> {
                    properties.put("w_fillfailed", w_fill)
                    getSdk()?.track("AD_Inter_fillfailed", properties)
                }
                AdEventType.SHOW -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Inter_show", properties)
                }
                AdEventType.SHOW_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Inter_showfailed", properties)
                }
                AdEventType.COMPLETED -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Inter_completed", properties)
                }
                AdEventType.CLICK -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Inter_click", properties)
                }
                AdEventType.CLOSE -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Inter_close", properties)
                }
                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Native events use the same mapping with the AD_Native_ prefix. However, SHOW_FAILED leaves
     * out w_show, and COMPLETED, CLICK and CLOSE are sent with empty properties, so w_show reaches
     * only SHOW.
     */
    fun trackNative(
        type: AdEventType,
        w_fill: Float?,
        w_error_code: Int?,
        w_error_msg: String?,
        w_show: Int?
    ) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            when(type) {
                AdEventType.LOAD -> { getSdk()?.track("AD_Native_load", properties) }
                AdEventType.LOAD_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    getSdk()?.track("AD_Native_loadfailed", properties)
                }

                AdEventType.REQUEST -> { getSdk()?.track("AD_Native_request", properties) }
                AdEventType.FILL -> {
                    properties.put("w_fill", w_fill)
                    getSdk()?.track("AD_Native_fill", properties)
                }
                AdEventType.FILL_FAILED -> {
                    properties.put("w_fillfailed", w_fill)
                    getSdk()?.track("AD_Native_fillfailed", properties)
                }
                AdEventType.SHOW -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Native_show", properties)
                }
                AdEventType.SHOW_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    getSdk()?.track("AD_Native_showfailed", properties)
                }
                AdEventType.COMPLETED -> {
                    getSdk()?.track("AD_Native_completed", properties)
                }
                AdEventType.CLICK -> {
                    getSdk()?.track("AD_Native_click", properties)
                }
                AdEventType.CLOSE -> {
                    getSdk()?.track("AD_Native_close", properties)
                }
                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Banners report only LOAD, SHOW and CLOSE, each with empty properties. Every other event type
     * is dropped without any event.
     */
    fun trackBanner(type: AdEventType) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            when(type) {
                AdEventType.LOAD -> { getSdk()?.track("AD_Banner_load", properties) }
                AdEventType.SHOW -> {getSdk()?.track("AD_Banner_show", properties)}
                AdEventType.CLOSE -> {getSdk()?.track("AD_Banner_close", properties)}
                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Emits AD_Splash_ events with the same stage mapping as trackNative. The defaults let callers
     * pass only the type: trackRewardedRequest(AdEventType.SHOW) sends w_show 4, and FILL sends
     * w_fill 0.0.
     */
    fun trackRewardedRequest(
        type: AdEventType,
        w_fill: Float? = 0f,
        w_error_code: Int? = 0,
        w_error_msg: String? = "default",
        w_show: Int? = 4
    ) {
        if (!enabled) return
        val properties = JSONObject()
        try {
            when(type) {
                AdEventType.LOAD -> { getSdk()?.track("AD_Splash_load", properties) }
                AdEventType.LOAD_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    getSdk()?.track("AD_Splash_loadfailed", properties)
                }
                AdEventType.REQUEST -> { getSdk()?.track("AD_Splash_request", properties) }
                AdEventType.FILL -> {
                    properties.put("w_fill", w_fill)
                    getSdk()?.track("AD_Splash_fill", properties)
                }
                AdEventType.FILL_FAILED -> {
                    properties.put("w_fillfailed", w_fill)
                    getSdk()?.track("AD_Splash_fillfailed", properties)
                }
                AdEventType.SHOW -> {
                    properties.put("w_show", w_show)
                    getSdk()?.track("AD_Splash_show", properties)
                }
                AdEventType.SHOW_FAILED -> {
                    properties.put("w_error_code", w_error_code)
                    properties.put("w_error_msg", w_error_msg)
                    getSdk()?.track("AD_Splash_showfailed", properties)
                }
                AdEventType.COMPLETED -> {
                    getSdk()?.track("AD_Splash_completed", properties)
                }
                AdEventType.CLICK -> {
                    getSdk()?.track("AD_Splash_click", properties)
                }
                AdEventType.CLOSE -> {
                    getSdk()?.track("AD_Splash_close", properties)
                }
                else -> {}
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackRewardedShowFailed(fill: Float?, error_code:Int?, error_msg:String?) {
        // Records a rewarded SHOW_FAILED with w_show fixed at 1 and the caller's fill, code and
        // message.
        trackRewarded(AdEventType.SHOW_FAILED, fill, error_code, error_msg, 1)
    }

    fun trackInterstitialShowFailed(fill: Float?, error_code:Int?, error_msg:String?) {
        // Interstitial counterpart of the call above, with w_show fixed at 2.
        trackInterstitial(AdEventType.SHOW_FAILED, fill, error_code, error_msg, 2)
    }

    /**
     * Lazy entry point for every event. When nothing is cached it tries initialize with
     * AdRuntime's thConfig. It hands out the instance only while enabled, so a rejected config
     * yields null and the callers' safe calls become no-ops.
     */
    fun getSdk(): ThinkingAnalyticsSDK? {
        if (sdk == null) {
            val config = AdRuntime.sdkConfig()?.thConfig
            if (config != null) {
                initialize(AdRuntime.appContext(), config)
            }
        }
        return if (enabled) sdk else null
    }

    /**
     * 设置动态公共属性的时区
     */
    fun buildTimeZoneProperties(): JSONObject {
        // Registered in initialize as the dynamic super-properties callback. The SDK evaluates it
        // when tracking, so time zone changes on the device are picked up without initializing
        // again.
        val properties = JSONObject()
        try {
            // With daylight set to false, the standard-time short name is returned even while
            // daylight saving is in effect.
            val timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            properties.put("time_zone", timeZone)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return properties
    }

    /**
     * 设置一次性用户属性：创意标识
     */
    fun setCreativeOnce(creative: String) {
        // Writes w_creative as a user property through user_setOnce rather than as an event.
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_creative", creative)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.user_setOnce(properties)
    }

    /**
     * 设置一次性用户属性：广告系列标识
     */
    fun setCampaignOnce(campaign: String) {
        // Same path as setCreativeOnce, but for the w_campaign user property.
        if (!enabled) return
        val properties = JSONObject()
        try {
            properties.put("w_campaign", campaign)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        getSdk()?.user_setOnce(properties)
    }
}
