/*
 * Callback for listeners told, through GlobalEventEmitter, when a book page content runs.
 */
package de.dordaren.couplar.events;

import de.dordaren.couplarsdk.models.BookPageContent;

public interface ICustomEventContents {

    void OnContentExecuted(BookPageContent bookPageContent);

}
