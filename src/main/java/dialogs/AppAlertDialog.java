package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/** The app's dialog: the framework's AlertDialog under the app's own theme. */
public class AppAlertDialog extends AlertDialog {

    /**
     * Public so AlertDialogBuilder, in another package, can create it.
     */
    public AppAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
