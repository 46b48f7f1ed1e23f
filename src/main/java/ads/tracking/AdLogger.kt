/*
 * Writes debug messages to logcat under the AdTracker tag.
 */
package ads.tracking

import android.util.Log

object AdLogger {

    fun log(message: String) {
        Log.d("AdTracker", message)
    }
}
