/*
 * An in-app browser activity for web content. It reads the content object from the
 * "bookPageContent" intent extra and applies the requested screen orientation from the meta. It
 * sets up a custom toolbar with title and back button, then configures a WebView with JavaScript
 * and DOM storage and loads the meta URL. Links stay inside the WebView through its own client,
 * and the WebView is destroyed with the activity.
 */
package de.dordaren.couplar.views.contentplayer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dordaren.couplar.R;
import de.dordaren.couplarsdk.models.BookPageContent;

public class ContentPlayerNativeWeb extends AppCompatActivity {

    /**
     * The meta orientation values that are recognised. A null or unknown value leaves the default
     * orientation from the manifest and system.
     */
    public static final String TYPE_ORIENTATION_BOTH            = "both";
    public static final String TYPE_ORIENTATION_PORTRAIT        = "portrait";
    public static final String TYPE_ORIENTATION_LANDSCAPE_LEFT  = "landscapeLeft";
    public static final String TYPE_ORIENTATION_LANDSCAPE_RIGHT = "landscapeRight";

	private BookPageContent content;
    private WebView webView;
    private TextView title;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = (BookPageContent)getIntent().getSerializableExtra("bookPageContent");

        if (content.getMeta().getOrientation() != null) {
            if(TYPE_ORIENTATION_PORTRAIT.equals(content.getMeta().getOrientation())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            } else if(TYPE_ORIENTATION_LANDSCAPE_LEFT.equals(content.getMeta().getOrientation())) {
                // "landscapeLeft" maps to reverse landscape and "landscapeRight" to normal
                // landscape.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            } else if(TYPE_ORIENTATION_LANDSCAPE_RIGHT.equals(content.getMeta().getOrientation())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            } else if(TYPE_ORIENTATION_BOTH.equals(content.getMeta().getOrientation())) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        setContentView(R.layout.activity_content_player_native_web);
        getSupportActionBar().hide();

		webView    = (WebView)    findViewById(R.id.webView);
		title      = (TextView)   findViewById(R.id.toolbar_title);
        backButton = (ImageButton)findViewById(R.id.toolbar_back);

		// The toolbar button goes to onBackPressed, which closes the activity; it does not step
		// back through the WebView's page history.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// When there is no screen title, the toolbar keeps whatever text the layout defines.
		if (content.getMeta().getScreenTitle() != null) {
			title.setText(content.getMeta().getScreenTitle());
		}

        webView = (WebView)findViewById(R.id.webView);
        String url = content.getMeta().getUrl();

        //Web settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        // Together with wide viewport support, this lets pages without a mobile viewport zoom out
        // to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new ContentWebViewClient());

        // load the content URL depending on the content type
		switch (content.getContentType()) {
			case "sendto":
			case "web.ar":
			case "web":
			case "web.video":
                handleUrlLoading();
                break;
            case "web.local":
                if (url != null) {
                    webView.loadUrl(url);
                } else {
					handleUrlLoading();
				}
				break;
            default:
                handleUrlLoading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView releases its resources. The check covers an activity that ends
        // before the view was looked up.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Loading the URL into the same view and returning true keeps every link navigation inside
     * this WebView instead of handing it to an external browser.
     */
    protected class ContentWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Loads the content meta's URL in the web view, if there is one.
     */
    private void handleUrlLoading() {
        if (content != null && content.getMeta() != null && content.getMeta().getUrl() != null) {
            webView.loadUrl(content.getMeta().getUrl());
        }
    }
}
