/*
 * Returns the account id from the user_account preferences, creating a random UUID only when none
 * is stored; a stored empty string comes back unchanged.
 */
package ads.tracking

import adcore.AdRuntime
import android.content.Context
import java.util.UUID

object UserAccount {

    // Made once and kept in the app's SharedPreferences.
    fun accountId(): String {
        val prefs = AdRuntime.appContext().getSharedPreferences("user_account", Context.MODE_PRIVATE)
        return prefs.getString("account_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("account_id", it).apply() }
    }
}
