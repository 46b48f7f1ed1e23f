/*
 * Records the current time as AdTracker's start time before AdRuntime.start begins tracking.
 */
package com.weltetia.nxxtw.and

import adcore.AdRuntime
import ads.tracking.AdTracker
import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AdTracker.setStartTime(System.currentTimeMillis())
        AdRuntime.start(this)
    }
}
