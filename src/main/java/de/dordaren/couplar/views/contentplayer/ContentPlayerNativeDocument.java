/*
 * An activity that renders a local PDF file with PDFView. It reads the content object and the file
 * path from the launching intent. It updates the window title on each page change and logs the
 * bookmark tree once loading completes. If the document fails to load, it turns the content into
 * external web content, re-emits it through the global event emitter and closes itself.
 */
package de.dordaren.couplar.views.contentplayer;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import de.dordaren.couplar.R;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.util.List;

public final class ContentPlayerNativeDocument extends AppCompatActivity implements OnPageChangeListener,
                                                                                    OnLoadCompleteListener,
                                                                                    OnPageErrorListener,
                                                                                    OnErrorListener {

    private final static String LOG_TAG = "DocumentContentActivity";

    private PDFView             mPdfView;
    /**
     * A zero-based page index. It is used as the default page when loading and is updated by
     * onPageChanged.
     */
    private Integer             mPageNumber = 0;
    private BookPageContent     content;

    public ContentPlayerNativeDocument() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_document);
        mPdfView = findViewById(R.id.pdfView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        content = (BookPageContent) getIntent().getSerializableExtra("bookPageContent");
        Bundle bundle   = getIntent().getExtras();
        Uri    fileUri  = Uri.parse("file://" + (String) bundle.get("file_uri"));

        displayFromUri(fileUri);
    }

	@Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
        // PDFView pages are zero-based, so 1 is added for display: page 0 of 12 shows "<title> 1 /
        // 12".
        setTitle(String.format("%s %s / %s", content.getTitle(), page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        // Bookmarks are only logged. Top-level entries are prefixed with "-".
        printBookmarksTree(mPdfView.getTableOfContents(), "-");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e(LOG_TAG, "Folgende Seite kann nicht geladen werden: " + page);
    }

    /**
     * Recursive walk: each nesting level adds one dash, so a child of a top-level bookmark is
     * logged with "--" and its child with "---".
     */
    private void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e(LOG_TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

    private void displayFromUri(Uri uri) {
        // This activity is registered as the load, page-change, page-error and error listener,
        // which ties the callbacks above to this load.
        mPdfView.fromUri(uri)
                .onError(this)
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .load();
    }

    public void onBackButtonClick(View v) {
        finish();
    }

    public void onBookmarkButtonClick(View v) {
    }

    @Override
    public void onError(Throwable t) {
        // Instead of showing an error, the content is rewritten as "web" in "external" mode and
        // handed back through invoke_ContentExecuted, so the document opens through the web
        // content path.
        content.setContentType("web");
        content.getMeta().setMode("external");
        GlobalEventEmitter.getInstance().invoke_ContentExecuted(content);
        finish();
    }
}
