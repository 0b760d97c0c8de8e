/*
 * Shows a web page chosen by the "link" extra: terms and conditions, help or the tutorial.
 * onCreate reads the extra once to pick the tracking tag before super.onCreate, then again after
 * the layout exists to set the title and load a URL built from a stored base address plus "&lang="
 * and the stored language. An unknown or missing link keeps the default tag and loads no page. The
 * Up button closes the screen with the exit animation.
 */
package ro.daldalio.pieseauto.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;

import ro.daldalio.pieseauto.BaseActivity;
import ro.daldalio.pieseauto.R;
import ro.daldalio.pieseauto.utils.ImageUtils;
import ro.daldalio.pieseauto.utils.UtilsPreferences;

public class WebViewActivity extends BaseActivity{

  /**
   * Default tag, kept when "link" is missing or matches none of the three known values.
   */
  private String TAGM = "adauga_cerere_finish";
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Read here because the tag must be chosen before super.onCreate, when no views exist yet.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String link = extras.getString("link");
      if( link != null ){
        switch (link) {
          case "terms_conditions":
            TAGM = "termeni_conditii";
            break;
          case "help":
            TAGM = "ajutor";
            break;
          case "tutorial":
            TAGM = "afla_mai_mult";
            break;
          default:
            break;
        }
      }
    }
    TAG = TAGM;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);
    setActivityBorders();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeAsUpIndicator(ImageUtils.drawText(WebViewActivity.this, R.layout.menu_item_image_text, R.mipmap.ic_arrow_left_blue_small,R.string.back));
    }

    WebView webview = findViewById(R.id.webview);
    WebSettings webSettings = webview.getSettings();
    // Stops pages in this WebView from reading the device's files.
    webSettings.setAllowFileAccess(false);
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      String link =  bundle.getString("link");
      if( link != null ){
        switch (link) {
          case "terms_conditions":
            if(getSupportActionBar() != null)
              getSupportActionBar().setTitle(getResources().getString(R.string.terms));
            webview.loadUrl(UtilsPreferences.getUrlTerms(myApp) + "&lang=" + UtilsPreferences.getLang(myApp));
            break;
          // "help" and "tutorial" load the same tutorial URL and differ only in title and tag.
          case "help":
            if(getSupportActionBar() != null)
              getSupportActionBar().setTitle(getResources().getString(R.string.help));
            webview.loadUrl(UtilsPreferences.getUrlTutorial(myApp) + "&lang=" + UtilsPreferences.getLang(myApp));
            break;
          case "tutorial":
            if(getSupportActionBar() != null)
              getSupportActionBar().setTitle(getResources().getString(R.string.simple_steps_find_more));
            webview.loadUrl(UtilsPreferences.getUrlTutorial(myApp) + "&lang=" + UtilsPreferences.getLang(myApp));
            break;
        }
      }
    }
  }
  @Override
  public void responseFromServer(JSONObject response, String command) {}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.web_view, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up closes the screen with the exit animation pair; all other items go to the base class.
    if (item.getItemId() == android.R.id.home) {// This ID represents the Home or Up button.
        finish();
        overridePendingTransition(R.anim.exit_left_to_right, R.anim.exit_right_to_left);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    // Restores this screen's tag before the base onResume each time the activity comes back to the
    // front.
    TAG = TAGM;
    super.onResume();
  }
}
