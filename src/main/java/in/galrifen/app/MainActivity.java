package in.galrifen.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor expects plugins to be registered before super.onCreate builds the bridge, so these
    // calls must stay above it.
    registerPlugin(BrowserSignIn.class);
    registerPlugin(FourdaiAlarms.class);
    super.onCreate(savedInstanceState);
    // offlinePage needs the bridge that super.onCreate creates and returns without effect while it
    // is null.
    offlinePage();
    backKey();
    signedIn(getIntent());
    RemindJob.schedule(this);
  }

  // ── Offline: our own page when the main frame fails to load ─────────────────
  private void offlinePage() {
    if (bridge == null || bridge.getWebView() == null) return;
    // The retry target is the bridge's server URL, or a fixed start URL when none is set.
    String start = bridge.getServerUrl() != null
        ? bridge.getServerUrl()
        : "https://app.example/app.html?src=play&native=1";
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failed sub-resources such as images leave the page as it is; only a failed main document
        // is replaced.
        if (request == null || !request.isForMainFrame()) return;
        // Backslashes are escaped before quotes so the URL fits inside the single-quoted
        // JavaScript string below; in the other order, the backslash added before each quote would
        // itself be doubled. For example, it's becomes it\'s.
        String retryTo = start.replace("\\", "\\\\").replace("'", "\\'");
        String html =
            "<!doctype html><html lang='en'><head><meta charset='utf-8'>"
          + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
          + "<style>body{font:17px system-ui,sans-serif;background:#EFF1EE;color:#16201C;display:flex;min-height:100vh;"
          + "align-items:center;justify-content:center;margin:0;text-align:center;padding:24px;box-sizing:border-box}"
          + "h1{font:600 30px Georgia,serif;margin:0 0 12px}p{margin:0 0 22px;line-height:1.45;color:#3b4742}"
          + "button{font:600 17px system-ui,sans-serif;background:#1B665E;color:#fff;border:0;border-radius:999px;"
          + "padding:13px 30px}</style></head><body><div>"
          + "<h1>4dAi</h1><p>4dAi cannot reach the internet just now.<br>Check your Wi-Fi or mobile data, then try again.</p>"
          + "<button onclick=\"go()\">Try again</button></div>"
          + "<script>function go(){location.replace('" + retryTo + "');}"
          + "window.addEventListener('online',go);</script></body></html>";
        // The page retries from the button or by itself when the browser fires its online event.
        view.loadDataWithBaseURL("https://app.example/", html, "text/html", "utf-8", null);
      }
    });
  }

  // ── Back key: let the page step back through the app; exit only on home ─────
  private void backKey() {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView wv = bridge != null ? bridge.getWebView() : null;

        // No WebView to steer: send the app to the background.
        if (wv == null) {
          moveTaskToBack(true);
          return;
        }

        // Try the page history first.
        if (wv.canGoBack()) {
          wv.goBack();
          return;
        }

        // Ask the web app through window.enmBackKey.
        wv.evaluateJavascript(
            "(function(){try{return window.enmBackKey?window.enmBackKey():'ask'}catch(e){return 'ask'}})()",
            result -> {
              // evaluateJavascript hands back a JSON value, so handled arrives wrapped in quotes
              // that are stripped here; a null or unknown result, including the 'ask' fallback,
              // leads to the close dialog.
              String code = result == null ? "" : result.replace("\"", "");
              if ("handled".equals(code)) return;
              if ("exit".equals(code)) { moveTaskToBack(true); return; }
              askToClose();
            });
      }
    });
  }

  private void askToClose() {
    // No prompt is shown once the activity is finishing.
    if (isFinishing()) return;
    new AlertDialog.Builder(this)
      .setTitle("Close 4dAi?")
      .setMessage("Everything you have logged is saved. You can turn this question off in the You tab.")
      .setNegativeButton("Stay", null)
      .setPositiveButton("Close", (d, w) -> moveTaskToBack(true))
      .show();
  }

  // ── Account linking: come back in the session it left ───────────────────────
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    signedIn(intent);
  }

  // The sign-in returns as fourdai://signed-in?t=KEY. The key is only used
  // together with the verifier saved when this attempt began, and only within
  // fifteen minutes of it; both go to the claim endpoint.
  private void signedIn(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data == null || !"fourdai".equals(data.getScheme())) return;
    if (!"signed-in".equals(data.getHost())) return;
    intent.setData(null);                   // deliver once, never again

    String key = data.getQueryParameter("t");
    SharedPreferences sp =
        getSharedPreferences("fourdai.signin", MODE_PRIVATE);
    String verifier = sp.getString("v", null);
    long begun = sp.getLong("t", 0);
    // The saved attempt is cleared before it is checked, so each verifier serves at most one
    // returning link, even when that link fails.
    sp.edit().clear().apply();

    // A redirect with no fresh attempt behind it proves nothing.
    boolean fresh = System.currentTimeMillis() - begun <= 15 * 60 * 1000;
    // With no saved attempt, begun is 0 and the elapsed time spans the whole epoch, so the check
    // fails; a start 20 minutes ago gives 1,200,000 ms against the 900,000 ms limit and is
    // rejected too.
    if (key == null || verifier == null || !fresh) {
      Toast.makeText(this,
          "Sign-in did not finish. Please try again.",
          Toast.LENGTH_LONG).show();
      return;
    }

    String url = "https://app.example/app/mac/claim"
        + "?t=" + Uri.encode(key)
        + "&v=" + Uri.encode(verifier);

    // The preferences are already cleared here, so without a WebView this link is used up and
    // nothing loads.
    if (bridge == null || bridge.getWebView() == null) return;

    // Load on the WebView's own thread.
    bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
  }
}
