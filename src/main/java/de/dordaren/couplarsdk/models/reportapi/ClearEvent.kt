/*
 * Clear report that carries a content key, title and type, under the fixed event name "clear".
 */
package de.dordaren.couplarsdk.models.reportapi

data class ClearEvent(private val contentKey: String, private val contentTitle: String, private val contentType: String): BaseReportBody() {
    override val event: String = "clear"
}
