/*
 * Loads the couple package for a given collection key, keeps the stored selected book in line with
 * the loaded list, and publishes the list through the global event emitter. Both the success and
 * the failure handling are posted to the main thread. Success emits the list twice, once as JSON
 * and once as the list itself, and failure shows a no-internet toast.
 */
package de.dordaren.couplar.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;

import de.dordaren.couplar.R;
import de.dordaren.couplar.SharedPreferencesManager;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.Book;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Response;

public class VipLoginUtils {


    public static void loadCouplePackagesToWebview(final Context context, String collectionKey){
        //Load Couple Package
        CouplARSDK.getInstance().couplARLocalStatesHandler.loadOrFetchCouplePackage(collectionKey, "collectionKey", false, new ICallbackModelResponse() {
            @Override
            public void onModelBuildSuccess(List bookList) {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // send latest selected book
                        String selectedBookStr = SharedPreferencesManager.getInstance().getCurrentSelectedBook(context);
                        // Gson returns null for a null string, which leaves selectedBook null and
                        // the filtered list below empty.
                        Book selectedBook = new Gson().fromJson(selectedBookStr, Book.class);

                        // check for book
                        List<Book> filteredBooks = selectedBook == null ? new ArrayList<Book>(0) : (List<Book>) bookList.parallelStream().filter( bookItem ->  {
                            // validate
                            if(bookItem == null) { return false; }

                            // return
                            return ((Book) bookItem).getId().equals(selectedBook.getId());
                        }).collect(Collectors.toList());

                        // no book found store first book in list in shared preferences as selected book
                        if(filteredBooks.isEmpty()) {
                            // validate
                            if(bookList != null && bookList.size() > 0) {
                                // set
                                SharedPreferencesManager.getInstance().setCurrentSelectedBook(context, (Book) bookList.get(0));
                            }
                        }

                        // Both events fire every time, even for an empty list. Before that, if the
                        // stored book's id is not in the list, or nothing is stored, the first
                        // book of a non-empty list becomes the stored selection. For example, a
                        // stored id that is absent from books A and B stores A.
                        GlobalEventEmitter.getInstance().invoke_SetBookList(new Gson().toJson(bookList));
                        GlobalEventEmitter.getInstance().invoke_UpdateBookList(bookList);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

            @Override
            public void onFailure(Call call, IOException e) {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is shown from a main-looper handler, like the success path.
                        Toast.makeText(context, context.getString(R.string.a2m_alertdialog_no_internet_text),Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
