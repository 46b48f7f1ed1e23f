/*
 * Reads the log_flag integer from the private ad_settings preferences, 0 when unset.
 */
package adconfig

import adcore.AdRuntime
import android.content.Context

object AdSettings {

    fun logFlag(): Int {
        return AdRuntime.appContext().getSharedPreferences("ad_settings", Context.MODE_PRIVATE).getInt("log_flag", 0)
    }
}
