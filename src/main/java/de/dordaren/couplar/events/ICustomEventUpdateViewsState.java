/*
 * View-state callbacks for the bottom sheet, recognition, menu, cache clearing and parsed
 * book-list updates.
 */
package de.dordaren.couplar.events;

import de.dordaren.couplarsdk.models.Book;

import java.util.List;

public interface ICustomEventUpdateViewsState {
    void OnNewBottomSheetState(int newState);

    void OnInitRecognition(boolean activateRecognition);

    void OnMenuOpen(boolean isOpen);

    void OnClearCache();

    void UpdateBookList(List<Book> bookList);
}
