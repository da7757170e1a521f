/*
 * Exercises the chrome client that MainActivity installs, read from the web view after a full
 * activity setup. It covers JavaScript alerts, popup windows shown in a dialog, the page's camera
 * and microphone requests, full-screen video and the file chooser. Clicks on framework alert
 * dialog buttons post their work to the main looper, so those tests idle it before checking. The
 * file chooser test briefly installs a proxy WebView provider so that
 * FileChooserParams.parseResult can run, and resets it afterwards.
 */
package app.webview.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import app.disawarplay09.online.MainActivity;
import app.disawarplay09.online.R;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppChromeClientTest {

    MainActivity activity;
    WebView webView;
    AppChromeClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        client = (AppChromeClient) shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void jsAlertShowsTheAppDialogAndItsButtonClosesIt() {
        boolean[] confirmed = {false};
        // The JsResult's handler records confirmation, so the test can see onJsAlert confirm the
        // alert at once, before the user touches the dialog.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        assertTrue(client.onJsAlert(webView, "https://example.com/", "Hello", result));
        assertTrue(confirmed[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());

        dialog.findViewById(R.id.alert_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupWindowOpensInADialogThatCloses() {
        // onCreateWindow receives a message carrying a WebViewTransport; the test reads back the
        // web view the client stored in it and expects the same object as client.popupWebView.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(client.onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        assertSame(client.popupWebView, popup);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // onCloseWindow is expected to hide the popup web view; the dialog is then closed with its
        // Close button.
        client.onCloseWindow(popup);
        assertEquals(View.GONE, popup.getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts the dismissal to the main looper, which Robolectric runs only
        // when idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * A permission request fixed to camera and microphone that records whether it was granted, and
     * with which resources, or denied.
     */
    static class Request extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://example.com/");
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * Makes one permission request and answers its dialog: a button constant clicks that button,
     * while 0, which is no DialogInterface button, cancels the dialog instead. The message check
     * expects the origin, then "wants to use", then the resources named in words and joined by
     * commas.
     */
    Request ask(int button) {
        Request request = new Request();
        client.onPermissionRequest(request);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://example.com/ wants to use the camera, the microphone.",
                shadowOf(dialog).getMessage().toString());
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void permissionDialogAllowGrantsDenyAndCancelRefuse() {
        // Allow grants exactly the requested resources; both Deny and a cancel deny, with nothing
        // granted.
        Request allowed = ask(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(allowed.getResources(), allowed.granted);
        assertFalse(allowed.denied);
        Request refused = ask(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.denied && refused.granted == null);
        Request cancelled = ask(0);
        assertTrue(cancelled.denied && cancelled.granted == null);
    }

    @Test
    public void fullScreenVideoCoversTheWindowInLandscapeAndLeavesItAsItWas() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The orientation before full screen, which hiding must restore.
        int orientation = activity.getRequestedOrientation();
        View video = new View(activity);
        boolean[] hidden = {false};
        client.onShowCustomView(video, () -> hidden[0] = true);
        // The video view is added straight to the window's decor view so that it covers the whole
        // window.
        assertSame(decor, video.getParent());
        // 0 is ActivityInfo's landscape orientation value.
        assertEquals(0, activity.getRequestedOrientation());

        client.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(orientation, activity.getRequestedOrientation());
        // Hiding also tells the page through the callback given to onShowCustomView.
        assertTrue(hidden[0]);

        Bitmap poster = client.getDefaultVideoPoster();
        assertEquals(48, poster.getWidth());
    }

    static class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** The system's WebView provider, missing under Robolectric, as far as FileChooserParams.parseResult uses it. */
    static WebViewFactoryProvider systemProvider() {
        // Both proxies share one class loader; the outer proxy answers every method with the
        // statics proxy, which is all that parseResult needs from the provider.
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // Every statics call is treated as parseResult: a success code with an intent yields that
        // intent's data as one URI, and anything else yields null.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        return (WebViewFactoryProvider) Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> statics);
    }

    @Test
    public void fileChooserResultReachesThePageAndASecondChooserAnswersTheFirst() {
        // Each slot is wrapped in an array, so a callback given null shows as a non-null slot
        // holding null, unlike a callback that was never called.
        Object[][] received = new Object[2][];
        ValueCallback<Uri[]> first = uris -> received[0] = new Object[]{uris};
        assertTrue(client.onShowFileChooser(webView, first, new Chooser()));
        // Opening a second chooser while the first is pending answers the first with null, leaving
        // only the second waiting.
        assertTrue(client.onShowFileChooser(webView, uris -> received[1] = new Object[]{uris}, new Chooser()));
        assertNotNull(received[0]);
        assertNull(received[0][0]);

        // Installed before the result arrives because parseResult goes through WebView's static
        // provider.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", systemProvider());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // 1 is MainActivity.FILE_CHOOSER_REQUEST.
        assertEquals(1, started.requestCode);
        Uri file = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, (Uri[]) received[1][0]);
        assertNull(activity.filePathCallback);
        // Resetting the static field keeps this provider from reaching later tests.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }
}
