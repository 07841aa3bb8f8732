/*
 * App-start report body. The event name defaults to "appStart" but a caller can override it.
 */
package de.dordaren.couplarsdk.models.reportapi

data class AppStartEvent(override val event: String = "appStart"): BaseReportBody()
