/*
 * Callback through which the report sender says whether an event was sent successfully.
 */
package de.dordaren.couplarsdk.access.cloud

interface ICallbackReportResponse {
    fun onEventSent(sentSuccessfully: Boolean)
}
