/*
 * Exercises the web view client that MainActivity installs. It covers the progress and content
 * views around a page load, the error dialogs chosen by connectivity and by which request failed,
 * certificate errors, and which links stay in the web view and which go to other apps.
 * Connectivity is set through Robolectric's ConnectivityManager shadow, and started activities,
 * dialogs and toasts are read back from their shadows.
 */
package app.webview.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import app.disawarplay09.online.MainActivity;
import app.disawarplay09.online.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewClientTest {

    MainActivity activity;
    WebView webView;
    AppWebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        client = (AppWebViewClient) shadowOf(webView).getWebViewClient();
    }

    /**
     * Gives the active network Wi-Fi capabilities and sets whether the default network counts as
     * active, which is what moves the client between the online and offline error dialogs in these
     * tests.
     */
    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        shadowOf(cm).setDefaultNetworkActive(online);
    }

    @Test
    public void pageStartShowsProgressAndPageFinishShowsContent() {
        client.onPageStarted(webView, "https://example.com/", null);
        assertEquals(View.VISIBLE, activity.progressView.getVisibility());

        // Refreshing is turned on and content hidden beforehand, so onPageFinished must itself
        // stop the spinner and show the content.
        activity.swipeRefreshLayout.setRefreshing(true);
        activity.contentView.setVisibility(View.GONE);
        client.onPageFinished(webView, "https://example.com/");
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertEquals(View.GONE, activity.progressView.getVisibility());
        assertEquals(View.VISIBLE, activity.contentView.getVisibility());
    }

    @Test
    public void onlineErrorShowsItsDialogAndRetryReloadsAndLetsTheContentShow() {
        setOnline(true);
        // Uses the older int-code error callback, and expects the error text verbatim in the
        // dialog.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());
        assertEquals(View.GONE, activity.contentView.getVisibility());

        // Content stays hidden behind the dialog while the error stands.
        client.onPageFinished(webView, "https://example.com/");
        assertEquals(View.GONE, activity.contentView.getVisibility());

        // Retry dismisses the dialog, reloads once and sets showContent again, so the next
        // finished load shows the page.
        dialog.findViewById(R.id.retry_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageFinished(webView, "https://example.com/");
        assertEquals(View.VISIBLE, activity.contentView.getVisibility());
    }

    /**
     * Builds a GET request with no headers, told apart only by its URL and whether it is for the
     * main frame.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Builds an error carrying just the given description.
     */
    static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return -1; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void subresourceAndOrbErrorsLeaveThePageShownButAPageErrorDoesNot() {
        setOnline(true);
        // A failed image outside the main frame and an ORB-blocked script are both expected to
        // raise no dialog and to keep showContent.
        client.onReceivedError(webView, request("https://cdn.example.org/a.png", false), error("net::ERR_FAILED"));
        client.onReceivedError(webView, -1, "net::ERR_BLOCKED_BY_ORB", "https://cdn.example.org/a.js");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.showContent);

        // The same error on the main frame raises the dialog and clears showContent.
        client.onReceivedError(webView, request("https://example.com/", true), error("net::ERR_FAILED"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.showContent);
    }

    @Test
    public void offlineErrorShowsTheNoInternetDialogWhoseRetryReloads() {
        setOnline(false);
        client.onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", "https://example.com/");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Offline, the dialog shows the fixed no-internet text instead of the error description.
        assertTrue(((TextView) dialog.findViewById(R.id.error_message)).getText().toString().contains("No internet"));

        dialog.findViewById(R.id.retry_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void certificateErrorCancels() {
        boolean[] cancelled = {false};
        // The handler only records cancel, and the null error shows that the client is expected to
        // cancel without reading the error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void internalLinksStayEvenWithAnExternalPatternAndUnlistedLinksLoad() {
        // A link on the site itself stays in the web view even though its query contains a mail
        // scheme. A link to another web site also loads in place, and no activity is started for
        // either.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/share?to=mailto:a@b.c"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void externalLinksOpenAnotherApp() {
        // True tells the web view that the client handled the link, here by starting a view intent
        // with the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:12345"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:12345", intent.getDataString());
    }

    @Test
    public void externalLinkWithNoAppFallsBackToHttpForIntentLinksElseToasts() {
        // With activity checking on, starting an intent that no app resolves throws
        // ActivityNotFoundException, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wa.me/123"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the plain web form of the intent link gets a resolver, so the intent link must fall
        // back to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(http, browser);

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://wa.me/123"));
        assertEquals("http://wa.me/123", shadowOf(activity).getNextStartedActivity().getDataString());

        // Nothing resolves the mail link, so the client is expected to catch the failure and show
        // a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.c"));
        assertEquals("No app found to complete this action!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaLinksOpenAPlayer() {
        // Media links open in a view intent typed by the file's extension: .mp4 as video/mp4 and
        // .mp3 as audio/mpeg.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.org/clip.mp4"));
        assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.org/song.mp3"));
        assertEquals("audio/mpeg", shadowOf(activity).getNextStartedActivity().getType());
    }
}
