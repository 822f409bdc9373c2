/*
 * Hosts the Capacitor web app in a WebView and connects native behaviour to it by calling
 * page-global JavaScript functions. On create it registers two plugins, sends back presses to the
 * page, tunes the WebView and loads the home URL if nothing is loaded, then forwards any
 * creator-studio request from the launching intent. Resume and pause drive the update checker and
 * tell CyvelixStudioActivity whether this screen is visible. Resume also pushes a stored pending
 * profile to the page, retrying until the page accepts it. A local camera preview can be placed
 * under the transparent WebView and positioned in fractions of its size.
 */
package com.cyvelix.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import io.livekit.android.renderer.TextureViewRenderer;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    public static final String EXTRA_OPEN_CREATOR_STUDIO = "cyvelix_open_creator_studio";
  private static final String CYVELIX_HOME_URL = "https://home.example";
private final AppUpdateChecker updateChecker = new AppUpdateChecker();
/**
 * The preview currently shown, or null when none is. It is released and cleared only by
 * hideLocalPreview.
 */
private TextureViewRenderer localPreview;

    public boolean showLocalPreview(String identity) {
        // Any earlier preview is removed first, so at most one is attached at a time.
        hideLocalPreview();
        WebView webView = getBridge().getWebView();
        if (!(webView.getParent() instanceof ViewGroup)) return false;
        TextureViewRenderer renderer = new TextureViewRenderer(this);
        if (!CyvelixStudioActivity.attachLocalPreview(renderer, identity)) return false;
        localPreview = renderer;
        ViewGroup parent = (ViewGroup) webView.getParent();
        // Inserting at the WebView's own index places the renderer just below it in drawing order.
        // The transparent background set next lets it show through.
        parent.addView(renderer, parent.indexOfChild(webView), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        return true;
    }

    public void hideLocalPreview() {
        // Does nothing when no preview is shown, so it can be called repeatedly, as onDestroy and
        // showLocalPreview both do.
        if (localPreview == null) return;
        CyvelixStudioActivity.detachLocalPreview(localPreview);
        if (localPreview.getParent() instanceof ViewGroup) ((ViewGroup) localPreview.getParent()).removeView(localPreview);
        localPreview.release();
        localPreview = null;
    }

    public void setLocalPreviewBounds(double left, double top, double width, double height) {
        if (localPreview == null) return;
        WebView webView = getBridge().getWebView();
        ViewGroup.LayoutParams params = localPreview.getLayoutParams();
        // The arguments are fractions of the WebView's size: 0.25 on a 1080 px wide WebView gives
        // 270 px. A size of at least 1 keeps the view from collapsing to zero.
        params.width = Math.max(1, (int) Math.round(webView.getWidth() * width));
        params.height = Math.max(1, (int) Math.round(webView.getHeight() * height));
        localPreview.setLayoutParams(params);
        // Offsets are fractions too, added to the WebView's position: left 0.5 on a 1080 px
        // WebView at x 0 puts the preview at x 540.
        localPreview.setX(webView.getX() + (float)(webView.getWidth() * left));
        localPreview.setY(webView.getY() + (float)(webView.getHeight() * top));
    }
@Override
  public void onDestroy() {
    updateChecker.destroy();
    hideLocalPreview();
    super.onDestroy();
  }

@Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which sets up the bridge that uses them.
    registerPlugin(CyvelixSecureStorePlugin.class);
    registerPlugin(CyvelixNativeStudioPlugin.class);
    super.onCreate(savedInstanceState);
    // This enabled callback takes every back press, so the system default of finishing the
    // activity does not run.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        dispatchAppBack();
      }
    });
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (getBridge() == null || getBridge().getWebView() == null) return;

    WebView webView = getBridge().getWebView();
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // The cache mode and the cache clear together make the page load from the network rather than
    // from stored copies.
    webView.clearCache(true);
    String originalUserAgent = webView.getSettings().getUserAgentString();
    // The contains check stops the marker being appended again when the same WebView is configured
    // twice.
    if (originalUserAgent != null && !originalUserAgent.contains("CyvelixAndroidApp")) {
      webView.getSettings().setUserAgentString(originalUserAgent + " CyvelixAndroidApp/1");
    }

    // Posted so it runs after the bridge's own setup. The home URL loads only when no page is
    // loaded yet.
    webView.post(() -> {
      String currentUrl = webView.getUrl();
      if (currentUrl == null || currentUrl.isBlank()) {
        webView.loadUrl(CYVELIX_HOME_URL);
      }
      openCreatorStudioFromIntent(getIntent());
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent means later getIntent calls see this request rather than the old
    // one.
    setIntent(intent);
    openCreatorStudioFromIntent(intent);
  }

  private void openCreatorStudioFromIntent(Intent intent) {
    if (intent == null || getBridge() == null || getBridge().getWebView() == null) return;
    String module = intent.getStringExtra(EXTRA_OPEN_CREATOR_STUDIO);
    if (module == null || module.isBlank()) return;

    // The extra is removed so the same request is not forwarded again, for example by the posted
    // runnable in onCreate.
    intent.removeExtra(EXTRA_OPEN_CREATOR_STUDIO);
    WebView webView = getBridge().getWebView();
    // JSONObject.quote turns the module into a JavaScript string literal. The leading check makes
    // the call a no-op when the page has not defined the function.
    String script = "window.cyvelixOpenCreatorStudioFromNative && window.cyvelixOpenCreatorStudioFromNative("
	+ JSONObject.quote(module)
	+ ");";
    webView.postDelayed(() -> webView.evaluateJavascript(script, null), 180L);
  }

  @Override
  public void onResume() {
    super.onResume();
    updateChecker.resume(this);
    CyvelixStudioActivity.setMainVisible(true);
    syncProfileWhenReady(0);
  }

  /**
   * Tries every 250 ms, up to attempt 30, which is about 7.75 s in all. The stored profile is
   * removed only when the page returns true.
   */
  private void syncProfileWhenReady(int attempt) {
    String profile = getSharedPreferences("cyvelix-profile", MODE_PRIVATE).getString("pendingProfile", null);
    if (profile == null || isFinishing() || isDestroyed() || getBridge() == null) return;
    WebView webView = getBridge().getWebView();
    // The profile is quoted as a string literal and parsed back into an object by JSON.parse in
    // the page.
    webView.postDelayed(() -> webView.evaluateJavascript("typeof window.cyvelixApplyProfileFromNative === 'function' && window.cyvelixApplyProfileFromNative(JSON.parse(" + JSONObject.quote(profile) + "))",
	result -> {
	  if ("true".equals(result)) {
	    getSharedPreferences("cyvelix-profile", MODE_PRIVATE).edit().remove("pendingProfile").apply();
	  } else if (attempt < 30) {
	    syncProfileWhenReady(attempt + 1);
	  }
	}), 250L);
  }

  @Override
  public void onPause() {
    updateChecker.pause();
    CyvelixStudioActivity.setMainVisible(false);
    super.onPause();
  }

/**
 * True while a cyvelixHandleBack call is awaiting its result; further presses are ignored until it
 * resolves.
 */
private boolean backPending = false;

  @Override
  public void onBackPressed() {
    dispatchAppBack();
  }

  /**
   * The page gets the first chance to handle back. When it does not return true, the WebView steps
   * back through its history if it can, and otherwise nothing happens.
   */
  private void dispatchAppBack() {
    if (backPending || getBridge() == null || getBridge().getWebView() == null) return;
    WebView webView = getBridge().getWebView();
    backPending = true;
    webView.evaluateJavascript(
        "typeof window.cyvelixHandleBack === 'function' && window.cyvelixHandleBack()",
        value -> {
          backPending = false;
          if (!"true".equals(value) && webView.canGoBack()) webView.goBack();
        });
  }
}
