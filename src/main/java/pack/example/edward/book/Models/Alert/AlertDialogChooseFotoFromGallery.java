/*
 * Wraps an untitled Dialog with only gallery and cancel buttons, built from the
 * alert_select_foto_witouthcreatefoto layout. init builds the dialog, finds both buttons and
 * themes them for day or night. The listener setters bind to those buttons, so they must run after
 * init. showCheckInPopup refuses to show before init and only prints the exception; dismissDialog
 * clears the dialog, so init must run again before the next show.
 */
package pack.example.edward.book.Models.Alert;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.edward.book.R;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal", "CanBeFinal"})
public class AlertDialogChooseFotoFromGallery {

    private Context context;
    private Dialog dialog;

    private View.OnClickListener pressCancelBtnListener;
    private View.OnClickListener pressGalleryBtnListener;
    private TextView cancelButton;
    private TextView galleryButton;

    // Set once by init and never reset, even when dismissDialog clears dialog.
    private Boolean isInit = false;
    private Boolean dismissOutsideOn = true;

    public AlertDialogChooseFotoFromGallery(Context context) {
        this.context = context;
    }

    // nightTheme is a boxed Boolean, so passing null throws NullPointerException when it is
    // unboxed in the if below.
    public void init(Boolean dismissOutsideOn, Boolean nightTheme) {
        this.dismissOutsideOn = dismissOutsideOn;

        // new dialog
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_select_foto_witouthcreatefoto);
        dialog.setCanceledOnTouchOutside(dismissOutsideOn);
        // With dismissOutsideOn false, neither an outside touch nor the back key cancels the
        // dialog.
        dialog.setCancelable(dismissOutsideOn);

        cancelButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_cancel);
        galleryButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_gallery);

        //day or night
        cancelButton.setBackgroundResource(R.drawable.background_day);
        galleryButton.setBackgroundResource(R.drawable.background_day);
        int textDayColor = ContextCompat.getColor(context, R.color.textDayTheme);
        galleryButton.setTextColor(textDayColor);
        cancelButton.setTextColor(textDayColor);
        // Day background and text colour are always applied first and then overwritten here, so
        // each button ends with exactly one theme.
        if (nightTheme) {
            cancelButton.setBackgroundResource(R.drawable.background_night);
            galleryButton.setBackgroundResource(R.drawable.background_night);
            int textNightColor = ContextCompat.getColor(context, R.color.textNightTheme);
                galleryButton.setTextColor(textNightColor);
                cancelButton.setTextColor(textNightColor);
        }

        isInit = true;
    }


    //////////////
    // GETTER AND SETTER
    //////////////

    public View.OnClickListener getPressGalleryBtnListener() {
        return pressGalleryBtnListener;
    }

    // galleryButton is only set by init, so this throws NullPointerException if called earlier.
    public void setPressGalleryBtnListener(View.OnClickListener pressGalleryBtnListener) {
        this.pressGalleryBtnListener = pressGalleryBtnListener;
        galleryButton.setOnClickListener(pressGalleryBtnListener);
    }

    public View.OnClickListener getPressCancelBtnListener() {
        return pressCancelBtnListener;
    }

    public void setPressCancelBtnListener(View.OnClickListener pressCancelBtnListener) {
        this.pressCancelBtnListener = pressCancelBtnListener;
        cancelButton.setOnClickListener(pressCancelBtnListener);
    }

    //////////////
    // SHOW DIALOG
    //////////////
    public void showCheckInPopup() {
        try {

            // Throws into the catch below; the call then only prints a stack trace.
            if (!isInit)
                throw new Exception("First Call init");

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
