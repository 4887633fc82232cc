/*
 * Reads the channel name from the intent and shows it as the toolbar title. It then loads the
 * player page, built by appending that name to url_stream_player, into the layout's WebView.
 */
package biz.telderia.buildminecraft;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays the stream of the channel named by StreamListActivity.extraID in a WebView.
 */
public class PlayStreamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_stream);
        // If the extra is absent, channel is null: the title is null and the concatenation below
        // appends the text "null".
        String channel = getIntent().getStringExtra(StreamListActivity.extraID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(channel);
            ab.setDisplayShowTitleEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        // Setting a WebViewClient keeps pages the player navigates to inside this WebView rather
        // than handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getResources().getString(R.string.url_stream_player) + channel);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
