/*
 * Scan report that carries a couple key, under the fixed event name "scan".
 */
package de.dordaren.couplarsdk.models.reportapi

data class ScanEvent(private val coupleKey: String): BaseReportBody() {
    override val event: String = "scan"
}
