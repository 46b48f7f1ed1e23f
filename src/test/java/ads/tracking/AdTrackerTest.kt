/*
 * Robolectric tests that drive AdTracker and read what it recorded in the in-memory
 * ThinkingAnalyticsSDK stub, comparing event names and JSON properties as exact strings, which
 * fixes both keys and their order. The helpers check only the events a block adds, and prefs
 * writes the preferences that AdSettings and UserAccount read.
 */
package ads.tracking

import adcore.AdRuntime
import android.content.Context
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdTrackerTest {

    /**
     * JUnit makes a new instance per test, so this is the tracker current when that test begins;
     * !! fails if getSdk gives null.
     */
    private val sdk: ThinkingAnalyticsSDK = AdTracker.getSdk()!!

    private fun tracked(block: () -> Unit): List<ThinkingAnalyticsSDK.Event> {
        // Events are only appended, so dropping the earlier count keeps just the block's: 3 events
        // before and 5 after returns the last 2.
        val before = sdk.events.size
        block()
        return sdk.events.drop(before)
    }

    private fun names(block: () -> Unit) = tracked(block).map { it.name }

    /**
     * time_zone is stripped so the expected strings do not depend on it; apply edits the recorded
     * event's own properties object in place.
     */
    private fun events(block: () -> Unit) = tracked(block).map { "${it.name} ${it.properties.apply { remove("time_zone") }}" }

    private fun event(block: () -> Unit) = events(block).single()

    private fun prefs(name: String) = AdRuntime.appContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun trackingOffDropsEveryCallButRuntimeStartupGoesOn() {
        val app = AdRuntime.appContext()
        // Each bad config, none, an empty app id or an empty server url, must still log the
        // startup line while every tracking call is dropped.
        for (config in listOf(null, ThinkingConfig("", "http://localhost"), ThinkingConfig("id", ""))) {
            ShadowLog.clear()
            AdTracker.initialize(app, config)
            assertTrue(ShadowLog.getLogsForTag("AdTracker").any { it.msg == "AdRuntime started" })
            assertEquals(emptyList<String>(), names {
                AdTracker.trackPurchaseRequest("coins_small")
                AdTracker.trackBanner(AdEventType.LOAD)
                AdTracker.setCreativeOnce("c1")
            })
            assertEquals("", AdTracker.formatTime(Date()))
            assertNull(AdTracker.getSdk())
        }
        // The tracker captured before the loop got none of the dropped calls, including
        // setCreativeOnce.
        assertEquals(0, sdk.userProperties.length())
    }

    @Test
    fun formatTimeUsesGmtPlus8() {
        // Epoch 0 is midnight UTC, and eight hours later reads 08:00, so the format ignores the
        // host time zone.
        assertEquals("1970-01-01 08:00:00.000", AdTracker.formatTime(Date(0)))
    }

    @Test
    fun logFlagSwitchesSdkLog() {
        // Starts false because no log_flag is stored, read as 0; the change shows only after
        // updateLogEnabled runs.
        assertFalse(sdk.logEnabled)
        prefs("ad_settings").edit().putInt("log_flag", 1).commit()
        AdTracker.updateLogEnabled()
        assertTrue(sdk.logEnabled)
        prefs("ad_settings").edit().putInt("log_flag", 0).commit()
        AdTracker.updateLogEnabled()
        assertFalse(sdk.logEnabled)
    }

    @Test
    fun loginUsesAccountIdAndSkipsEmptyOne() {
        prefs("user_account").edit().putString("account_id", "user-42").commit()
        AdTracker.loginAccount()
        assertEquals("user-42", sdk.accountId)
        assertEquals("user-42", tracked { AdTracker.trackCardRequest() }.single().accountId)
        // An empty stored id is skipped, keeping the earlier login.
        prefs("user_account").edit().putString("account_id", "").commit()
        AdTracker.loginAccount()
        assertEquals("user-42", sdk.accountId)
    }

    @Test
    fun purchaseEvents() {
        assertEquals(listOf(
            "Billing_purchase_request {\"w_product_id\":\"coins_small\"}",
            "Billing_purchase_success {\"w_product_id\":\"coins_small\"}",
            "Billing_purchase_failed {\"w_product_id\":\"coins_large\",\"w_error_type\":\"2\",\"w_error_msg\":\"cancelled\"}"
        ), events {
            AdTracker.trackPurchaseRequest("coins_small")
            AdTracker.trackPurchaseSuccess("coins_small")
            AdTracker.trackPurchaseFailed("coins_large", "2", "cancelled")
        })
    }

    @Test
    fun billingRevenueAddsRegistryRevenueOnlyForKnownProducts() {
        // The test expects 4.99 as the registry revenue of coins_large; an unknown product gets no
        // w_d_revenue, and a NaN revenue leaves only w_type.
        assertEquals("Billing_Revenue {\"w_type\":1,\"w_revenue\":1.5,\"w_currency\":\"EUR\",\"w_d_revenue\":4.99}",
            event { AdTracker.trackBillingRevenue(1.5, 1, "coins_large", "EUR") })
        assertFalse("w_d_revenue" in event { AdTracker.trackBillingRevenue(1.0, 1, "unknown", "USD") })
        assertEquals("Billing_Revenue {\"w_type\":2}", event { AdTracker.trackBillingRevenue(Double.NaN, 2, "coins_small", "USD") })
    }

    @Test
    fun adRevenueEvent() {
        // The call passes revenue, type, source and currency, but the properties come out as type,
        // source, revenue, currency.
        assertEquals("AD_Revenue {\"w_type\":3,\"w_source\":\"admob\",\"w_revenue\":0.002,\"w_currency\":\"USD\"}",
            event { AdTracker.trackAdRevenue(0.002, 3, "admob", "USD") })
    }

    @Test
    fun shareEvents() {
        assertEquals(listOf(
            "SDK_Share_Request {\"w_type\":1}",
            "SDK_Share_Success {\"w_type\":1}",
            "SDK_Share_Fail {\"w_type\":2,\"w_error_msg\":\"no app\"}"
        ), events {
            AdTracker.trackShareRequest(1)
            AdTracker.trackShareSuccess(1)
            AdTracker.trackShareFail(2, "no app")
        })
    }

    @Test
    fun cardEvents() {
        assertEquals(listOf(
            "AD_CARD_request {}",
            "AD_CARD_click {\"w_show\":1}",
            "AD_CARD_show {\"w_show\":2}",
            "AD_CARD_showfailed {\"w_error_code\":999999,\"w_error_msg\":\"timeout\"}"
        ), events {
            // trackCardShowFailed takes only a message; the error code 999999 comes from AdTracker
            // itself, and the request carries no properties.
            AdTracker.trackCardRequest()
            AdTracker.trackCardClick(1)
            AdTracker.trackCardShow(2)
            AdTracker.trackCardShowFailed("timeout")
        })
    }

    @Test
    fun selfPromotionEvents() {
        assertEquals(listOf(
            "AD_Self_show {\"w_package\":\"com.example.game\",\"w_creative\":\"banner_a\"}",
            "AD_Self_click {\"w_package\":\"com.example.puzzle\",\"w_creative\":\"video_b\"}"
        ), events {
            AdTracker.trackSelfShow("com.example.game", "banner_a")
            AdTracker.trackSelfClick("com.example.puzzle", "video_b")
        })
    }

    /**
     * Suffixes in AdEventType declaration order, since the loops below walk values() and compare
     * by position; LOAD_FAILED, for example, becomes loadfailed.
     */
    private val suffixes = listOf("load", "loadfailed", "request", "fill", "fillfailed", "show", "showfailed", "completed", "click", "close")

    @Test
    fun rewardedEvents() {
        assertEquals(suffixes.map { "AD_RV_$it" }, names { AdEventType.values().forEach { AdTracker.trackRewarded(it, 0.5f, 3, "e", 1) } })
        // With all else null, the fill-failed value is kept under w_fillfailed, and with
        // everything null the event has no properties.
        assertEquals("AD_RV_fillfailed {\"w_fillfailed\":0.5}", event { AdTracker.trackRewarded(AdEventType.FILL_FAILED, 0.5f, null, null, null) })
        assertEquals("AD_RV_loadfailed {}", event { AdTracker.trackRewarded(AdEventType.LOAD_FAILED, null, null, null, null) })
        // The first argument adds nothing; w_show comes out 1 here and 2 for interstitials though
        // neither call passes it.
        assertEquals("AD_RV_showfailed {\"w_error_code\":5,\"w_error_msg\":\"no fill\",\"w_show\":1}", event { AdTracker.trackRewardedShowFailed(0f, 5, "no fill") })
    }

    @Test
    fun interstitialEvents() {
        assertEquals(suffixes.map { "AD_Inter_$it" }, names { AdEventType.values().forEach { AdTracker.trackInterstitial(it, 0.5f, 3, "e", 2) } })
        assertEquals("AD_Inter_showfailed {\"w_error_code\":6,\"w_error_msg\":\"expired\",\"w_show\":2}", event { AdTracker.trackInterstitialShowFailed(null, 6, "expired") })
    }

    @Test
    fun nativeEventsCompletedClickCloseCarryNoShow() {
        val events = tracked { AdEventType.values().forEach { AdTracker.trackNative(it, 0.5f, 3, "e", 3) } }
        assertEquals(suffixes.map { "AD_Native_$it" }, events.map { it.name })
        // Indexes 5, 7, 8 and 9 are SHOW, COMPLETED, CLICK and CLOSE; only SHOW keeps w_show
        // although every call passes 3.
        assertEquals(listOf(true, false, false, false), listOf(5, 7, 8, 9).map { events[it].properties.has("w_show") })
    }

    @Test
    fun bannerIgnoresOtherEventTypes() {
        // Only LOAD, SHOW and CLOSE produce a banner event; the other seven types are dropped.
        assertEquals(listOf("AD_Banner_load", "AD_Banner_show", "AD_Banner_close"), names { AdEventType.values().forEach { AdTracker.trackBanner(it) } })
    }

    @Test
    fun splashEventsUseDefaults() {
        // trackRewardedRequest emits AD_Splash events; with no arguments, show failures get code 0
        // and message default, show gets w_show 4 and fill gets w_fill 0.
        assertEquals(suffixes.map { "AD_Splash_$it" }, names { AdEventType.values().forEach { AdTracker.trackRewardedRequest(it) } })
        assertEquals("AD_Splash_showfailed {\"w_error_code\":0,\"w_error_msg\":\"default\"}", event { AdTracker.trackRewardedRequest(AdEventType.SHOW_FAILED) })
        assertEquals("AD_Splash_show {\"w_show\":4}", event { AdTracker.trackRewardedRequest(AdEventType.SHOW) })
        assertEquals("AD_Splash_fill {\"w_fill\":0}", event { AdTracker.trackRewardedRequest(AdEventType.FILL) })
    }

    @Test
    fun setOnceUserProperties() {
        // The stub keeps the first value set per key, so this relies on neither key being set
        // earlier.
        AdTracker.setCreativeOnce("creative_7")
        AdTracker.setCampaignOnce("winter")
        assertEquals("creative_7 winter", "${sdk.userProperties.getString("w_creative")} ${sdk.userProperties.getString("w_campaign")}")
    }

    @Test
    fun firstGetSdkStartsTrackerThatIsNotYetStarted() {
        // Passing null as the receiver reaches sdk as a static field; clearing it makes the next
        // getSdk start a fresh tracker.
        AdTracker::class.java.getDeclaredField("sdk").apply { isAccessible = true }.set(null, null)
        val started = AdTracker.getSdk()!!
        assertNotSame(sdk, started)
        assertEquals(listOf("SDK_Init"), started.events.map { it.name })
    }
}
