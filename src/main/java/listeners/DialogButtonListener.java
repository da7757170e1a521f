/*
 * Closes a dialog on a view click when built with the DISMISS action; any other action value makes
 * the click do nothing.
 */
package listeners;

import android.app.Dialog;
import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {

    public static final int DISMISS = 4;

    public final int action;
    public final Dialog dialog;

    public DialogButtonListener(int action, Dialog dialog) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (this.action == DISMISS) {
            this.dialog.dismiss();
        }
    }
}
