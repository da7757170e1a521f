/*
 * Starts MainActivity under Robolectric and checks what onCreate leaves on its web view: the three
 * handler types, the settings it turns on and the site URL as the last load. It then fires the
 * swipe layout's refresh listener directly and expects exactly one reload.
 */
package app.disawarplay09.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.webview.handlers.AppChromeClient;
import app.webview.handlers.AppWebViewClient;
import app.webview.handlers.ImageDownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSetsTheHandlersAndLoadsTheSiteAndPullToRefreshReloads() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof AppChromeClient);
        assertTrue(web.getDownloadListener() instanceof ImageDownloadListener);
        assertEquals(activity.getString(R.string.site_url), web.getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.supportMultipleWindows());

        // The user's pull reaches the layout's refresh listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.swipeRefreshLayout, "mListener").onRefresh();
        // loadUrl is not counted here, so the one reload comes from the refresh listener alone.
        assertEquals(1, web.getReloadInvocations());
    }
}
