/*
 * Common base for report events: an event name plus an optional appId that is set before sending.
 */
package de.dordaren.couplarsdk.models.reportapi

abstract class BaseReportBody {

    abstract val event: String

    var appId: String? = null

}
