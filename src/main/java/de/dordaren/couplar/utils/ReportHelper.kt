/*
 * Builds report events and hands them to the CouplARSDK request handler, logging each event and
 * how its send turned out. Every public method creates one event model from its arguments and
 * passes it to sendEvent. sendEvent looks up the handler, sets the app id and sends the event with
 * a callback. Only appStarted can pass a Context. The other methods depend on the SDK instance
 * already being available; otherwise their event is dropped and an error is logged.
 */
package de.dordaren.couplar.utils

import android.content.Context
import android.util.Log

import de.dordaren.couplarsdk.CouplARSDK
import de.dordaren.couplarsdk.access.cloud.ICallbackReportResponse
import de.dordaren.couplarsdk.models.reportapi.AppStartEvent
import de.dordaren.couplarsdk.models.reportapi.BaseReportBody
import de.dordaren.couplarsdk.models.reportapi.BookmarkEvent
import de.dordaren.couplarsdk.models.reportapi.ChannelOpeningEvent
import de.dordaren.couplarsdk.models.reportapi.ClearEvent
import de.dordaren.couplarsdk.models.reportapi.ExecuteEvent
import de.dordaren.couplarsdk.models.reportapi.ScanEvent
import de.dordaren.couplarsdk.models.reportapi.StoreEvent
import de.dordaren.couplarsdk.models.reportapi.UnBookmarkEvent

object ReportHelper {

    private const val TAG="REPORT_HELPER"

    private fun sendEvent(event: BaseReportBody, context: Context? = null) {
       // Uses the handler of the existing SDK instance first. Only if that gives null and a
       // context was passed does it try getInstance with that context.
       val requestHandler = CouplARSDK.getInstance()?.couplARRequestHandler ?: context?.let { CouplARSDK.getInstance(it)?.couplARRequestHandler}

        requestHandler?.let {
            // Overwrites appId on the event passed in, so any value the caller set is replaced.
            event.appId = "YOUR_APP_ID"
            // A data class toString lists only primary-constructor properties, so for most events
            // this log omits appId and the event name.
            Log.i(TAG, "$event")
            // The outcome is only logged. A failed send is neither retried nor reported back to
            // the caller.
            it.sendReportEvent(event, object: ICallbackReportResponse {
                override fun onEventSent(sentSuccessfully: Boolean) {
                    Log.i(TAG, "sent successfully = $sentSuccessfully: $event")
                }

            })
        } ?: run{
            // Reached when both handler lookups give null; the event is then lost.
            Log.e(TAG, "Couplar request handler wasn't initialized yet")
        }
    }

    /**
     * CouplarApplication.onCreate calls this with the application context, which allows the
     * context fallback in sendEvent.
     */
    fun appStarted(context: Context? = null) {
     AppStartEvent().also { sendEvent(it, context) }
    }

    //channel opening

    fun channelOpened(couplePackageKey: String) {
        ChannelOpeningEvent(couplePackageKey).also { sendEvent(it) }
    }

    //scan

    fun channelScanned(coupleKey: String) {
        ScanEvent(coupleKey).also { sendEvent(it) }
    }

    //execute

    fun contentExecuted(contentKey: String, contentTitle: String, contentType: String) {
        ExecuteEvent(contentKey, contentTitle, contentType).also { sendEvent(it) }
    }

    //bookmark

    fun channelBookmarked(contentKey: String, contentTitle: String, contentType: String) {
        BookmarkEvent(contentKey, contentTitle, contentType).also { sendEvent(it) }
    }

    fun channelUnBookmarked(contentKey: String, contentTitle: String, contentType: String) {
        UnBookmarkEvent(contentKey, contentTitle, contentType).also { sendEvent(it) }
    }

    //store

    fun channelStored(contentKey: String, contentTitle: String, contentType: String) {
        StoreEvent(contentKey, contentTitle, contentType).also { sendEvent(it) }
    }

    //clear

    fun channelCleared(contentKey: String, contentTitle: String, contentType: String) {
        ClearEvent(contentKey, contentTitle, contentType).also { sendEvent(it) }
    }
}
