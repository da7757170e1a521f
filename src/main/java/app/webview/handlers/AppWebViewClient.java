/*
 * Decides where the WebView's links go and keeps the host activity's loading and error views in
 * step with page loads. URLs containing an internal pattern stay in the WebView; others containing
 * an external pattern go to an ACTION_VIEW intent, and video or audio file links go to a player
 * app. Page start shows the progress view; page finish hides it, stops the swipe-refresh spinner
 * and shows content if showContent is still set. A main-frame load error shows a retry dialog and
 * clears showContent when a network is up, or the host's no-internet dialog when not.
 */
package app.webview.handlers;

import builders.AlertDialogBuilder;
import actions.RetryClickListener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.disawarplay09.online.MainActivity;
import app.disawarplay09.online.R;

import dialogs.AppAlertDialog;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final String[] externalPatterns;
    public final String[] internalPatterns;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
        // Both lists come from comma-separated string resources; external entries have spaces
        // removed but internal ones keep them, so a space after a comma becomes part of an
        // internal pattern.
        this.internalPatterns = activity.getString(R.string.internal_links).split(",");
        this.externalPatterns = activity.getString(R.string.external_links).replaceAll(" ", "").split(",");
    }

    /**
     * Counts the device as online only when the active network has Wi-Fi, cellular or Ethernet
     * transport (API 23 and up) or is connected and available (older APIs); a missing service
     * reads as offline. With showDialog true, an offline result also opens the host's no-internet
     * dialog.
     */
    public static boolean isNetworkConnected(MainActivity activity, boolean showDialog) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(network);
                    connected = nwc != null && (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
                }
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                connected = info != null && info.isConnected() && info.isAvailable();
            }
        }
        if (!connected && showDialog) {
            activity.showNoInternetDialog();
        }
        return connected;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.activity.swipeRefreshLayout.setRefreshing(false);
        View view2 = this.activity.progressView;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
        View view3 = this.activity.contentView;
        // showContent is cleared by the error path, so a failed load's finish does not reveal the
        // content view again.
        if (view3 != null && this.activity.showContent) {
            view3.setVisibility(View.VISIBLE);
        }
        // Flushes cookies to storage so values set by the page outlast the process.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (this.activity instanceof MainActivity) {
            View view2 = this.activity.progressView;
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Main-frame errors go to the older callback so both API paths share one error handler; a
        // failed subresource leaves the page shown.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load; no prompt is shown.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Passes the URL string to the older overload so both API levels share one routing rule.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MainActivity activity2 = this.activity;
        // Network up means the failure is on the page side, so the retry dialog is shown;
        // descriptions containing ERR_BLOCKED_BY_ORB only stop the spinner and leave the page as
        // is.
        if (isNetworkConnected(activity2, false)) {
            activity2.swipeRefreshLayout.setRefreshing(false);
            if (!description.contains("ERR_BLOCKED_BY_ORB")) {
                if (activity2.contentView != null) {
                    activity2.contentView.setVisibility(View.GONE);
                }
                if (activity2.progressView != null) {
                    activity2.progressView.setVisibility(View.GONE);
                }
                activity2.swipeRefreshLayout.setRefreshing(false);
                // Clearing showContent keeps onPageFinished from showing the content view behind
                // the error dialog.
                activity2.showContent = false;
                View layout = activity2.getLayoutInflater().inflate(R.layout.dialog_error, null);
                ((TextView) layout.findViewById(R.id.error_message)).setText(description);
                AlertDialogBuilder builder = new AlertDialogBuilder(activity2, R.style.DialogTheme);
                builder.params.view = layout;
                final AppAlertDialog dialog = builder.create();
                layout.findViewById(R.id.retry_button).setOnClickListener(new RetryClickListener(activity2, dialog, RetryClickListener.RETRY));
                dialog.show();
                return;
            }
            return;
        }
        MainActivity activity3 = this.activity;
        if (activity3 instanceof MainActivity) {
            // Offline: the check is repeated with showDialog set only to bring up the no-internet
            // dialog.
            isNetworkConnected(activity3, true);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean internal = false;
        // Every internal pattern is checked; any match skips the external step.
        for (String pattern : this.internalPatterns) {
            if (url.contains(pattern)) {
                internal = true;
            }
        }
        if (!internal) {
            for (String pattern2 : this.externalPatterns) {
                if (!(url.contains(pattern2))) {
                    continue;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch (ActivityNotFoundException e) {
                    if (url.startsWith("intent://")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("intent://", "http://"))));
                        return true;
                    }
                    Toast.makeText(this.activity, "No app found to complete this action!", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        // Media endings are checked even for internal URLs; .mp4, .avi and .flv all go out typed
        // video/mp4, and a failure to start an app is ignored while the load is still blocked.
        if (url.endsWith(".mp4") || url.endsWith(".avi") || url.endsWith(".flv")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                view.getContext().startActivity(intent);
            } catch (Exception e2) {
            }
            return true;
        } else if (!url.endsWith(".mp3") && !url.endsWith(".wav")) {
            // Any other URL takes the default, so the WebView loads it itself.
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            try {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setDataAndType(Uri.parse(url), url.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
                view.getContext().startActivity(intent2);
            } catch (Exception e3) {
            }
            return true;
        }
    }
}
