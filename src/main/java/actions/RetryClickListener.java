/*
 * Handles a click on an error dialog's retry button. With the RETRY action it dismisses its
 * dialog, sets the activity's showContent flag and reloads the activity's web view; with any other
 * action value a click does nothing.
 */
package actions;

import android.view.View;

import app.disawarplay09.online.MainActivity;

import dialogs.AppAlertDialog;

public final class RetryClickListener implements View.OnClickListener {

    /**
     * The only action value onClick acts on; MainActivity.showNoInternetDialog builds its listener
     * with it.
     */
    public static final int RETRY = 0;

    public final MainActivity activity;
    public final AppAlertDialog dialog;
    public final int action;

    public RetryClickListener(MainActivity activity, AppAlertDialog dialog, int action) {
        this.activity = activity;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (this.action == RETRY) {
            this.dialog.dismiss();
            // The load error cleared showContent; the reloaded page may show the content again.
            this.activity.showContent = true;
            this.activity.webView.reload();
        }
    }
}
