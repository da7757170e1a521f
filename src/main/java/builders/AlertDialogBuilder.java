/*
 * Builds an AppAlertDialog from a context and theme. Callers fill the public params, then create()
 * makes a new dialog with params.view as its view. It adds a positive button only when button text
 * is set, so a listener given without text is dropped.
 */
package builders;

import android.content.Context;
import android.content.DialogInterface;

import dialogs.AlertDialogParams;
import dialogs.AppAlertDialog;

public final class AlertDialogBuilder {

    public final Context context;
    public final int themeResId;
    public final AlertDialogParams params = new AlertDialogParams();

    public AlertDialogBuilder(Context context) {
        // 0 picks the default alert dialog theme.
        this(context, 0);
    }

    public AlertDialogBuilder(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    public AppAlertDialog create() {
        AppAlertDialog dialog = new AppAlertDialog(this.context, this.themeResId);
        dialog.setView(this.params.view);
        if (this.params.positiveButtonText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.params.positiveButtonText, this.params.positiveButtonListener);
        }
        return dialog;
    }
}
