/*
 * Shows a full-screen WebView of the URL held in the Globals singleton, with JavaScript enabled,
 * under a "News Spotlight" action bar whose home button returns like Back.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class SpotlightDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotlight_detail);

        Globals g = Globals.getInstance();

        WebView webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The URL is read once at creation, so it must be set in Globals before this activity
        // starts.
        webView.loadUrl(g.getUrlToLoad());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle("News Spotlight");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.spotlight_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed but has no action.
            return true;
        }
        else if (id == android.R.id.home) {
            // Up behaves exactly like Back, returning to whichever activity started this one
            // rather than to a fixed parent.
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
