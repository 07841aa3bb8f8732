/*
 * Bookmark report that carries a content key, title and type, under the fixed event name
 * "bookmark".
 */
package de.dordaren.couplarsdk.models.reportapi

data class BookmarkEvent(private val contentKey: String, private val contentTitle: String, private val contentType: String): BaseReportBody() {
    override val event: String = "bookmark"
}
