/*
 * Shows a message from the alert_dialog_msg layout with a single button whose caption and message
 * come from init. Day styling is applied first and replaced when nightTheme is true.
 * showCheckInPopup makes the shown dialog non-cancelable regardless of init. dismissDialog clears
 * the dialog, so init is needed again before another show.
 */
package pack.example.edward.book.Models.Alert;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.edward.book.R;

/**
 * Message dialog with one button. Call init before setPressCancelBtnListener, which binds the listener
 * to the button that init finds.
 */
@SuppressWarnings("WeakerAccess")
public class AlertDialogOneOption {

    private Context context;
    private Dialog dialog;

    private View.OnClickListener pressCancelBtnListener;
    private TextView cancelButton;
    private TextView messageEditText;

    /**
     * Set once by init and never reset, even after dismissDialog clears dialog.
     */
    private Boolean isInit = false;

    public AlertDialogOneOption(Context context) {
        this.context = context;
    }

    public void init(String cancelText, String message, Boolean nightTheme) {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_msg);
        // These cancel settings only hold until showCheckInPopup, which turns cancelable off.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        messageEditText = (TextView) dialog.findViewById(R.id.dialogDocFinal_editText_textContent);
        cancelButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_cancel);

        messageEditText.setText(message);
        cancelButton.setText(cancelText);

        //theme
        cancelButton.setBackgroundResource(R.drawable.background_day);
        int textDayColor = ContextCompat.getColor(context, R.color.textDayTheme);
        cancelButton.setTextColor(textDayColor);
        // A null nightTheme throws NullPointerException on unboxing; otherwise night styling
        // overwrites the day values set just above.
        if (nightTheme) {
            cancelButton.setBackgroundResource(R.drawable.background_night);
            int textNightColor = ContextCompat.getColor(context, R.color.textNightTheme);
            cancelButton.setTextColor(textNightColor);
        }

        isInit = true;
    }


    //////////////
    // GETTER AND SETTER
    //////////////

    public View.OnClickListener getPressCancelBtnListener() {
        return pressCancelBtnListener;
    }

    public void setPressCancelBtnListener(View.OnClickListener pressCancelBtnListener) {
        this.pressCancelBtnListener = pressCancelBtnListener;
        cancelButton.setOnClickListener(pressCancelBtnListener);
    }

    /**
     * Returns the message view's current text, which is the message passed to init unless
     * something else changed it; throws NullPointerException before init.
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

            // Overrides the true that init set, so once shown the back key does not cancel the
            // dialog.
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
        // A dialog that is not showing stays as it is; a showing one is dismissed and always
        // dropped in finally.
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
