/*
 * Callbacks for library data, download status and spinner events; book and page data arrive as raw
 * strings, not parsed models.
 */
package de.dordaren.couplar.events;

public interface ICustomEventLibrary {

    void OnNewBookListSet(String bookList);

    void OnNewBookIdSet(String bookId);

    void OnNewBookPageListSet(String bookPageList);

    void OnNewBookPageContentListSet(String bookPageId, String bookPageContentList);

    void OnDownloadStatusChanged(String bookId, String bookPageId, String bookPageContentId, Integer downloadStatus);

    void OnShowSpinner();

    void OnHideSpinner();
}
