/*
 * Handles browser-chrome events for the app's WebView: popup windows, JavaScript alerts,
 * permission prompts, fullscreen video and file pickers, all shown through the MainActivity passed
 * in. Each popup gets its own WebView inside a dialog, and the dialog is stored as that WebView's
 * tag so onCloseWindow can find and dismiss it. Fullscreen video keeps state across a pair of
 * calls: onShowCustomView saves the system UI flags, orientation and callback, and
 * onHideCustomView puts them back, so the two must alternate. The file chooser stores its callback
 * in the host's filePathCallback field before starting the picker.
 */
package app.webview.handlers;

import builders.AlertDialogBuilder;
import listeners.DialogButtonListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.disawarplay09.online.MainActivity;
import app.disawarplay09.online.R;

import dialogs.AlertDialogParams;

public final class AppChromeClient extends WebChromeClient {

    public final MainActivity host;
    public final MainActivity activity;
    /**
     * Non-null only while a fullscreen view is shown; onShowCustomView uses it to tell a second
     * show request from the first.
     */
    public View customView;
    public CustomViewCallback customViewCallback;
    /**
     * Saved by onShowCustomView and restored by onHideCustomView, as is
     * originalSystemUiVisibility.
     */
    public int originalOrientation;
    public int originalSystemUiVisibility;
    /**
     * Holds the most recent popup WebView; each new popup replaces the reference.
     */
    public WebView popupWebView;

    /**
     * host drives dialogs, window flags and orientation, while activity is only used to start the
     * file picker.
     */
    public AppChromeClient(MainActivity host, MainActivity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        if (host == null) {
            return null;
        }
        return BitmapFactory.decodeResource(host.getApplicationContext().getResources(), R.mipmap.ic_launcher);
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Closes the dialog of the popup that asked and frees its WebView; a window with no popup
        // dialog is left as it is.
        Dialog dialog = (Dialog) window.getTag();
        if (dialog != null) {
            window.setVisibility(View.GONE);
            dialog.dismiss();
            window.destroy();
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        this.popupWebView = new WebView(this.host);
        this.popupWebView.getSettings().setJavaScriptEnabled(true);
        // The popup shares this client, so its own popups, alerts and close requests come back to
        // the same handlers.
        this.popupWebView.setWebChromeClient(this);
        this.popupWebView.setWebViewClient(new AppWebViewClient(this.host));
        AlertDialogBuilder builder = new AlertDialogBuilder(view.getContext());
        AlertDialogParams params = builder.params;
        params.view = this.popupWebView;
        params.positiveButtonText = "Close";
        params.positiveButtonListener = new DismissDialogListener();
        Dialog dialog = builder.create();
        // Tagging the popup with its dialog lets onCloseWindow find and dismiss the right dialog
        // later.
        this.popupWebView.setTag(dialog);
        dialog.show();
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(this.popupWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onHideCustomView() {
        ((FrameLayout) this.host.getWindow().getDecorView()).removeView(this.customView);
        this.customView = null;
        this.host.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
        this.host.setRequestedOrientation(this.originalOrientation);
        // Tells WebView the fullscreen view is gone so it can return the video to the page.
        this.customViewCallback.onCustomViewHidden();
        this.customViewCallback = null;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The custom dialog is only built when the host is a MainActivity, but the alert is
        // confirmed at once either way, so page script resumes without waiting for the button.
        Activity activity2 = this.host;
        if (activity2 instanceof MainActivity) {
            View layout = activity2.getLayoutInflater().inflate(R.layout.dialog_alert, null);
            ((TextView) layout.findViewById(R.id.alert_message)).setText(message);
            AlertDialogBuilder builder2 = new AlertDialogBuilder(this.host, R.style.DialogTheme);
            builder2.params.view = layout;
            final Dialog dialog = builder2.create();
            layout.findViewById(R.id.alert_button).setOnClickListener(new DialogButtonListener(DialogButtonListener.DISMISS, dialog));
            dialog.show();
        }
        result.confirm();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        final PermissionRequest pending = request;
        Uri origin = pending.getOrigin();
        String message = (origin != null ? origin.toString() : "This page") + " wants to use "
                + describeResources(pending.getResources()) + ".";
        new AlertDialog.Builder(this.host)
                .setTitle("Permission request")
                .setMessage(message)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.grant(pending.getResources());
                    }
                })
                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pending.deny();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pending.deny();
                    }
                })
                .show();
    }

    /**
     * Joins resource ids with ", ", naming camera and microphone in words and leaving any other id
     * as is; an empty array gives an empty string.
     */
    private static String describeResources(String[] resources) {
        StringBuilder sb = new StringBuilder();
        for (String resource : resources) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                sb.append("the camera");
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                sb.append("the microphone");
            } else {
                sb.append(resource);
            }
        }
        return sb.toString();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one is up closes the current view instead of replacing it;
        // the new view is not shown and its callback is not used.
        if (this.customView != null) {
            onHideCustomView();
            return;
        }
        this.customView = view;
        view.setBackgroundColor(Color.BLACK);
        // Flags and orientation are saved before they change so onHideCustomView can restore them.
        this.originalSystemUiVisibility = this.host.getWindow().getDecorView().getSystemUiVisibility();
        this.originalOrientation = this.host.getRequestedOrientation();
        this.customViewCallback = callback;
        ((FrameLayout) this.host.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Immersive flags hide the status and navigation bars and let the view lay out underneath
        // them.
        this.host.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        this.host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // An earlier chooser still waiting is answered with null, which WebView reads as
        // cancelled, so only one callback is held at a time.
        if (this.host.filePathCallback != null) {
            this.host.filePathCallback.onReceiveValue(null);
        }
        this.host.filePathCallback = callback;
        Intent intent = params.createIntent();
        try {
            this.activity.startActivityForResult(intent, MainActivity.FILE_CHOOSER_REQUEST);
            return true;
        } catch (Exception e) {
            this.host.filePathCallback = null;
            Toast.makeText(this.host, "Cannot open file chooser", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
