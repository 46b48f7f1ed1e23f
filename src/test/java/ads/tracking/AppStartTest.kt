/*
 * Checks tracker state after app start: the single SDK_Init event, login with UserAccount's id,
 * and the sharing, auto-track and calibration settings on the stub.
 */
package ads.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartTracksSdkInitAndLogsIn() {
        val sdk = AdTracker.getSdk()!!
        sdk.events.forEach { println("tracked at start: $it") }
        val init = sdk.events.single { it.name == "SDK_Init" }
        assertEquals("ta", init.properties.getString("w_sdk_type"))
        assertTrue(init.properties.getLong("w_start_time") in 0..60_000)
        assertFalse(init.properties.has("time_zone"))
        assertEquals(UserAccount.accountId(), sdk.accountId)
        assertEquals(4, sdk.thirdPartySharing)
        assertEquals(63, sdk.autoTrackTypes)
        assertTrue(sdk.calibratedTime > 0)

        // time_zone is absent from SDK_Init but present on the next event, so it is added only
        // after init is recorded.
        AdTracker.trackCardRequest()
        assertTrue(sdk.events.last().properties.has("time_zone"))
    }
}
