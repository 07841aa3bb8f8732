/*
 * Channel-opening report that carries a couple package key, under the fixed event name
 * "channelOpening".
 */
package de.dordaren.couplarsdk.models.reportapi

data class ChannelOpeningEvent(private val couplePackageKey: String): BaseReportBody() {
    override val event: String = "channelOpening"
}
