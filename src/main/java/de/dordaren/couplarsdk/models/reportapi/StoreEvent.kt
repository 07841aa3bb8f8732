/*
 * Store report that carries a content key, title and type, under the fixed event name "store".
 */
package de.dordaren.couplarsdk.models.reportapi

data class StoreEvent(private val contentKey: String, private val contentTitle: String, private val contentType: String): BaseReportBody() {
    override val event: String = "store"
}
