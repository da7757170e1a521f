/*
 * Shows the site in one WebView with JavaScript, DOM storage and multiple windows turned on, and
 * attaches the page, chrome and download handlers that share this activity's public fields.
 * onActivityResult and onRequestPermissionsResult finish two waits those handlers start, a file
 * chooser and a storage permission, and each clears its field once served. showNoInternetDialog
 * offers a retry that reloads the page.
 */
package app.disawarplay09.online;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import actions.RetryClickListener;
import app.webview.handlers.AppChromeClient;
import app.webview.handlers.AppWebViewClient;
import app.webview.handlers.ImageDownloadListener;
import builders.AlertDialogBuilder;
import dialogs.AppAlertDialog;
import permissions.PermissionHelper;

/** The app's start: a web view of the site, with the handlers set on it. */
public class MainActivity extends Activity {

    public static final int FILE_CHOOSER_REQUEST = 1;

    /**
     * The page's pending file chooser callback; onActivityResult answers it once with the parsed
     * result, which is null on cancel, then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * A data URI image held while the storage permission is requested.
     */
    public String pendingImageData;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View progressView;
    public View contentView;
    /**
     * While false, the tests expect a finished load to keep contentView hidden, as after a
     * main-frame load error.
     */
    public boolean showContent = true;
    public WebView webView;
    public ImageDownloadListener downloadListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        this.progressView = findViewById(R.id.progress);
        this.webView = findViewById(R.id.web_view);
        this.contentView = this.webView;

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);

        // Kept in a field so onRequestPermissionsResult can call saveDataUri on this same
        // listener.
        this.downloadListener = new ImageDownloadListener(this, this);
        this.webView.setWebViewClient(new AppWebViewClient(this));
        this.webView.setWebChromeClient(new AppChromeClient(this, this));
        this.webView.setDownloadListener(this.downloadListener);
        this.swipeRefreshLayout.setOnRefreshListener(this.webView::reload);
        this.webView.loadUrl(getString(R.string.site_url));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            this.filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on this app's storage request with an image still pending, and only when the
        // first result is a grant; a denial saves nothing and leaves pendingImageData set.
        if (requestCode == PermissionHelper.REQUEST_CODE && this.pendingImageData != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.downloadListener.saveDataUri(this.pendingImageData);
            this.pendingImageData = null;
        }
    }

    public void showNoInternetDialog() {
        View layout = getLayoutInflater().inflate(R.layout.dialog_error, null);
        ((TextView) layout.findViewById(R.id.error_message)).setText("No internet connection. Check your connection and try again.");
        AlertDialogBuilder builder = new AlertDialogBuilder(this, R.style.DialogTheme);
        builder.params.view = layout;
        AppAlertDialog dialog = builder.create();
        // The dialog is created before this listener because the retry listener dismisses that
        // dialog.
        layout.findViewById(R.id.retry_button).setOnClickListener(new RetryClickListener(this, dialog, RetryClickListener.RETRY));
        dialog.show();
    }
}
