/*
 * Shows a message dialog from the alert_dialog_two_btn_msg layout with OK and cancel buttons,
 * whose texts come from init. init also fixes whether outside touches and the back key cancel the
 * dialog, and styles both buttons for day or night. The OK and cancel setters bind listeners to
 * buttons that exist only after init. showCheckInPopup applies the stored cancel flag again and
 * shows nothing before init. dismissDialog clears the dialog, so each new show needs a fresh init.
 */
package pack.example.edward.book.Models.Alert;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.edward.book.R;

@SuppressWarnings("WeakerAccess")
public class AlertDialogTwoOptionOption {

    private Context context;
    private Dialog dialog;

    private View.OnClickListener pressCancelBtnListener;
    private View.OnClickListener pressOkBtnListener;
    private TextView cancelButton;
    private TextView okButton;
    private TextView messageEditText;

    /**
     * Set once by init and never reset, even after dismissDialog clears dialog.
     */
    private Boolean isInit = false;
    /**
     * Kept so showCheckInPopup can apply the same cancel choice that init used; it defaults to
     * true.
     */
    private Boolean dismissOutsideOn = true;

    public AlertDialogTwoOptionOption(Context context) {
        this.context = context;
    }

    public void init(String cancelText, String okText, String message, Boolean dismissOutsideOn, boolean nightTheme) {
        this.dismissOutsideOn = dismissOutsideOn;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_two_btn_msg);
        dialog.setCanceledOnTouchOutside(dismissOutsideOn);
        // With false, only the caller's button listeners or dismissDialog can close the dialog.
        dialog.setCancelable(dismissOutsideOn);

        messageEditText = (TextView) dialog.findViewById(R.id.dialogDocFinal_editText_textContent);
        cancelButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_cancel);
        okButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_ok);

        messageEditText.setText(message);
        cancelButton.setText(cancelText);
        okButton.setText(okText);

        //theme
        cancelButton.setBackgroundResource(R.drawable.background_day);
        okButton.setBackgroundResource(R.drawable.background_day);
        int textDayColor = ContextCompat.getColor(context, R.color.textDayTheme);
        okButton.setTextColor(textDayColor);
        cancelButton.setTextColor(textDayColor);
        // Night styling overwrites the day background and text colour just set, so each button
        // ends with one theme's values.
        if (nightTheme) {
            cancelButton.setBackgroundResource(R.drawable.background_night);
            okButton.setBackgroundResource(R.drawable.background_night);
            int textNightColor = ContextCompat.getColor(context, R.color.textNightTheme);
            okButton.setTextColor(textNightColor);
            cancelButton.setTextColor(textNightColor);
        }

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
     * Returns the message view's current text, which is the message from init unless changed
     * elsewhere.
     */
    public String getCheckinMessage() {
        return messageEditText.getText().toString();
    }


    //////////////
    // SHOW DIALOG
    //////////////
    public void showCheckInPopup() {
        try {

            // Throws into the catch below, so calling before init only prints a stack trace and
            // shows nothing.
            if (!isInit)
                throw new Exception("First Call init");

            // Unlike the one-option and text-entry dialogs, this keeps init's choice rather than
            // forcing non-cancelable.
            dialog.setCancelable(dismissOutsideOn);

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //////////////
    // DISMISS DIALOG
    //////////////
    public void dismissDialog() {
        // Only a showing dialog is dismissed; the reference is cleared in finally even if dismiss
        // throws.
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
