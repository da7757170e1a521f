package dialogs;

import android.content.DialogInterface;
import android.view.View;

/** What an AlertDialogBuilder puts into the dialog it creates. */
public final class AlertDialogParams {
    /**
     * The dialog's content view. Null gives a dialog with no custom view.
     */
    public View view;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
}
