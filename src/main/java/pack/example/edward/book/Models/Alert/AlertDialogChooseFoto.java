/*
 * Wraps an untitled Dialog built from the alert_select_foto layout, offering camera, gallery and
 * cancel buttons. init must run first: it creates the dialog and finds the three buttons, and each
 * listener setter binds straight to one of those buttons. showCheckInPopup will not show anything
 * before init; it only prints the exception. dismissDialog closes the dialog and drops the
 * reference, so init has to run again before the next show.
 */
package pack.example.edward.book.Models.Alert;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.edward.book.R;

@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal", "CanBeFinal"})
public class AlertDialogChooseFoto {

    private Context context;
    private Dialog dialog;

    private View.OnClickListener pressCancelBtnListener;
    private View.OnClickListener pressCameraBtnListener;
    private View.OnClickListener pressGalleryBtnListener;
    private TextView cancelButton;
    private TextView cameraButton;
    private TextView galleryButton;

    // Set by init and never reset, so it records only that init ran once, not that dialog still
    // exists after dismissDialog cleared it.
    private Boolean isInit = false;
    // One flag drives both outside-touch and back-key cancelling; it stays true until init
    // replaces it.
    private Boolean dismissOutsideOn = true;

    public AlertDialogChooseFoto(Context context) {
        this.context = context;
    }

    public void init(Boolean dismissOutsideOn) {
        this.dismissOutsideOn = dismissOutsideOn;

        // new dialog
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_select_foto);
        // Both cancel modes follow the same flag, so with false neither a touch outside nor the
        // back key closes the dialog.
        dialog.setCanceledOnTouchOutside(dismissOutsideOn);
        dialog.setCancelable(dismissOutsideOn);

        cancelButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_cancel);
        cameraButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_foto);
        galleryButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_gallery);
        isInit = true;
    }


    //////////////
    // GETTER AND SETTER
    //////////////

    public View.OnClickListener getPressGalleryBtnListener() {
        return pressGalleryBtnListener;
    }

    // galleryButton is null until init runs, so calling any setter earlier throws
    // NullPointerException.
    public void setPressGalleryBtnListener(View.OnClickListener pressGalleryBtnListener) {
        this.pressGalleryBtnListener = pressGalleryBtnListener;
        galleryButton.setOnClickListener(pressGalleryBtnListener);
    }

    public View.OnClickListener getpressCameraBtnListener() {
        return pressCameraBtnListener;
    }

    public void setPressCameraBtnListener(View.OnClickListener pressCameraBtnListener) {
        this.pressCameraBtnListener = pressCameraBtnListener;
        cameraButton.setOnClickListener(pressCameraBtnListener);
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

            // The exception is thrown into the catch below, so calling this before init only
            // prints a stack trace and shows nothing.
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
        // A dialog that is not showing is left in place. A showing one is dismissed, and the
        // finally block clears the reference even if dismiss throws.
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
