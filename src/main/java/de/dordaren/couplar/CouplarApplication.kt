/*
 * Application subclass that reports an app-start event whenever the application process is
 * created.
 */
package de.dordaren.couplar

import android.app.Application

import de.dordaren.couplar.utils.ReportHelper

class CouplarApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        ReportHelper.appStarted(applicationContext)
    }

}
