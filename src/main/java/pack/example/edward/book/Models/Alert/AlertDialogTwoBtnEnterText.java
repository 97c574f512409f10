/*
 * Shows a dialog from the alert_dialog_two_btn_edit_text_msg layout with a message, a hinted text
 * field and OK and cancel buttons, whose texts all come from init. Listener setters bind to the
 * buttons that init finds, so they must run after it. showCheckInPopup makes the shown dialog
 * non-cancelable and does nothing before init. dismissDialog drops the dialog, so init must run
 * again before another show.
 */
package pack.example.edward.book.Models.Alert;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.example.edward.book.R;

@SuppressWarnings("WeakerAccess")
public class AlertDialogTwoBtnEnterText {

    private Context context;
    private Dialog dialog;

    private View.OnClickListener pressCancelBtnListener;
    private View.OnClickListener pressOkBtnListener;
    private TextView cancelButton;
    private TextView okButton;
    /**
     * Public because no getter returns the typed text; getCheckinMessage reads the message view,
     * not this field.
     */
    public  EditText enterName;
    private TextView messageEditText;

    /**
     * Set once by init and never reset, even after dismissDialog clears dialog.
     */
    private Boolean isInit = false;

    public AlertDialogTwoBtnEnterText(Context context) {
        this.context = context;
    }

    public void init(String cancelText, String okText, String message, String hint, boolean nightTheme) {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_two_btn_edit_text_msg);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        messageEditText = (TextView) dialog.findViewById(R.id.dialogDocFinal_editText_textContent);
        cancelButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_cancel);
        okButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_ok);
        enterName =(EditText) dialog.findViewById(R.id.dialogDocFinalnt_enter_text);

        messageEditText.setText(message);
        cancelButton.setText(cancelText);
        okButton.setText(okText);
        // The hint shows only while the field is empty.
        enterName.setHint(hint);
        isInit = true;
    }


    //////////////
    // GETTER AND SETTER
    //////////////

    public View.OnClickListener getPressOkBtnListener() {
        return pressOkBtnListener;
    }

    /**
     * okButton is only set by init, so calling this earlier throws NullPointerException.
     */
    public void setPressOkBtnListener(View.OnClickListener pressOkBtnListener) {
        this.pressOkBtnListener = pressOkBtnListener;
        okButton.setOnClickListener(pressOkBtnListener);
    }

    public View.OnClickListener getPressCancelBtnListener() {
        return pressCancelBtnListener;
    }

    public void setPressCancelBtnListener(View.OnClickListener pressCancelBtnListener) {
        this.pressCancelBtnListener = pressCancelBtnListener;
        cancelButton.setOnClickListener(pressCancelBtnListener);
    }

    /**
     * Returns the message passed to init as now shown, not the text the user typed into enterName.
     */
    public String getCheckinMessage() {
        return messageEditText.getText().toString();
    }


    //////////////
    // SHOW DIALOG
    //////////////
    public void showCheckInPopup() {
        try {

            // Throws into the catch below, so calling before init only prints a stack trace.
            if (!isInit)
                throw new Exception("First Call init");

            // Replaces init's true, so the back key does not cancel the shown dialog.
            dialog.setCancelable(false);

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //////////////
    // DISMISS DIALOG
    //////////////
    public void dismissDialog() {
        // A dialog that is not showing is kept; a showing one is dismissed and dropped in finally.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dialog = null;
            }
        }
    }
}
