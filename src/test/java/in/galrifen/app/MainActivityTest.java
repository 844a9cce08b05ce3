/*
 * Drives MainActivity through Robolectric with Capacitor's bridge and a shadowed WebView. It
 * checks the start URL and that the plugins and the periodic job are registered. It also covers
 * the offline page for main-frame errors, the back key's three page answers, and the browser
 * sign-in round trip. Each test gets a fresh activity built in the field initializers. The WebView
 * package is set first, because Capacitor reads it while the activity is created. call is
 * package-visible so that AlarmsTest can invoke plugins exactly as the page does.
 */
package in.galrifen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both the URL first loaded and the URL the offline page sends the WebView back to.
     */
    static final String START = "https://app.example/app.html?src=play&native=1";

    {   // the device's WebView, which Capacitor checks for its version
        // Instance initializers run in textual order, so this block runs before controller below
        // builds the activity.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /**
     * setup() takes the activity through create, start and resume, so the bridge and WebView exist
     * before any test runs.
     */
    private final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    private final ShadowWebView web = shadowOf(webView);

    @Test
    public void start() {
        // Idling lets the posted initial load run before the loaded URL is read.
        ShadowLooper.idleMainLooper();
        System.out.println("WebView loads " + web.getLastLoadedUrl());
        assertEquals(START, web.getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("BrowserSignIn"));
        assertNotNull(activity.getBridge().getPlugin("FourdaiAlarms"));
        JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(RemindJob.JOB_ID);
        // Persisted means the job survives a reboot; periodic means RemindJob keeps fetching
        // alarms.
        assertTrue(job.isPeriodic() && job.isPersisted());
    }

    @Test
    public void offlinePageRetriesTheServerUrl() {
        // An error in a subframe is ignored; only a main-frame error replaces the page with the
        // offline HTML.
        web.getWebViewClient().onReceivedError(webView, request(false), error());
        assertNull(web.getLastLoadDataWithBaseURL());
        web.getWebViewClient().onReceivedError(webView, request(true), error());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("location.replace('" + START + "')"));
    }

    @Test
    public void backKeyStepsBackThenAsksThePage() {
        // With history the back key only steps back; the page is asked only when canGoBack is
        // false.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        // evaluateJavascript hands back JSON-encoded strings, hence the quotes; "handled" leaves
        // everything as it is.
        answer.onReceiveValue("\"handled\"");
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        answer.onReceiveValue("\"ask\"");
        // "ask" shows a confirmation dialog, while "exit" moves the task to the back without
        // finishing it.
        assertEquals("Close 4dAi?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer.onReceiveValue("\"exit\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void browserSignInReturnsToTheClaimPage() throws Exception {
        call("BrowserSignIn", "open", new JSObject().put("url", "https://sign.example/in"));
        String verifier = activity.getSharedPreferences("fourdai.signin", Context.MODE_PRIVATE).getString("v", null);
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("sign.example", opened.getHost());
        // The verifier is base64url ASCII, so the default-charset getBytes gives the same bytes as
        // the US_ASCII used in BrowserSignIn.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes()),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), opened.getQueryParameter("c"));

        returnLink();
        // The key from the return link becomes t, and the saved verifier becomes v on the claim
        // URL.
        assertEquals("https://app.example/app/mac/claim?t=KEY&v=" + verifier, web.getLastLoadedUrl());

        // The first return consumes the saved attempt, so a second identical link only shows a
        // toast and leaves the page as it was.
        returnLink();   // the attempt is used up
        assertEquals("Sign-in did not finish. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://app.example/app/mac/claim?t=KEY&v=" + verifier, web.getLastLoadedUrl());

        // A verifier started 16 minutes ago is treated as expired, so "old" must never reach a
        // loaded URL.
        activity.getSharedPreferences("fourdai.signin", Context.MODE_PRIVATE).edit()
            .putString("v", "old").putLong("t", System.currentTimeMillis() - 16 * 60 * 1000).apply();
        ShadowToast.reset();
        returnLink();
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(web.getLastLoadedUrl().contains("old"));
    }

    /** Calls a plugin method as the page does, through the bridge's message handler. */
    void call(String plugin, String method, JSObject options) throws Exception {
        // Capacitor's JavaScript interface is the MessageHandler that PluginCall resolves and
        // rejects through.
        MessageHandler page = (MessageHandler) web.getJavascriptInterface("androidBridge");
        activity.getBridge().getPlugin(plugin).invoke(method, new PluginCall(page, plugin, "1", method, options));
    }

    private void returnLink() {
        // newIntent delivers the link to the running activity, as a browser redirect to the
        // fourdai scheme would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fourdai://signed-in?t=KEY")));
        ShadowLooper.idleMainLooper();
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The proxy returns mainFrame for isForMainFrame and START as a Uri for every other
        // method, so getUrl reports the start page.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(START));
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
    }
}
