/*
 * Report body for an unbookmark action, holding the content's key, title and type.
 */
package de.dordaren.couplarsdk.models.reportapi

data class UnBookmarkEvent(
    private val contentKey: String,
    private val contentTitle: String,
    private val contentType: String
) : BaseReportBody() {
    /**
     * Constant event name, identical for every instance regardless of content.
     */
    override val event: String = "unBookmark"
}
