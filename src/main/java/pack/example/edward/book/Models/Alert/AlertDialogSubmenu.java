/*
 * Shows a submenu dialog with a spinner of transition names, an optional edit button and a cancel
 * button. init reads Utility's transition list into listAnimation, builds the spinner through
 * CustomSpinnerAdapter with the stored index preselected, and applies day or night styling. When
 * the user picks a row, the class reports the index through the static SelectNewAnimation callback
 * and closes itself 200 ms later. The listener setters need the buttons that init finds, and
 * showCheckInPopup shows nothing before init.
 */
package pack.example.edward.book.Models.Alert;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.edward.book.R;

import java.util.ArrayList;
import java.util.List;

import pack.example.edward.book.Adapters.Book.CustomSpinnerAdapter;
import pack.example.edward.book.Models.TransitionModel;
import pack.example.edward.book.Models.Utility;

@SuppressWarnings({"CanBeFinal", "ConstantConditions", "FieldCanBeLocal"})
public class AlertDialogSubmenu implements AdapterView.OnItemSelectedListener {

    // Receives the chosen spinner position, which is also an index into Utility's transition list,
    // because listAnimation is filled in that order.
    public interface SelectNewAnimation {
        void selectNewAnimation(int newIndex);
    }

    // Set once by init and never reset, even when dismissDialog clears dialog.
    private Boolean isInit = false;
    private Context context;
    private Dialog dialog;

    private View.OnClickListener pressEditBtnListener;
    private View.OnClickListener pressCancelBtnListener;
    private TextView cancelButton;
    private TextView editButton;

    // Reset to false on each init, so the next selection event is skipped and only later picks
    // reach the callback.
    private Boolean isInitSpinner = false;
    private Boolean dismissOutsideOn = true;
    private Boolean nightTheme = true;

    private Spinner spinnerAnimation;
    // Static, so one callback is shared by every instance. It must be assigned before the user
    // picks a row, or onItemSelected throws NullPointerException.
    public static SelectNewAnimation selectNewAnimation;
    // Position preselected in the spinner by addItemsOnSpinner; it must be a valid index into
    // listAnimation.
    private int animationIndex = 0;
    ArrayList<String> listAnimation = new ArrayList<>();

    public AlertDialogSubmenu(Context context) {
        this.context = context;
    }

    public void init(final int animationIndex, Boolean hideEdit, Boolean dismissOutsideOn, boolean nightTheme) {
        // Cleared before the adapter and selection are set, so the selection raised by
        // addItemsOnSpinner is the one the flag ignores.
        isInitSpinner = false;
        this.nightTheme = nightTheme;
        this.animationIndex = animationIndex;
        this.dismissOutsideOn = dismissOutsideOn;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_pop_up_submenu);
        dialog.setCanceledOnTouchOutside(dismissOutsideOn);
        dialog.setCancelable(dismissOutsideOn);

        editButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_edit);
        cancelButton = (TextView) dialog.findViewById(R.id.dialogDocFinal_button_cancel);
        spinnerAnimation = (Spinner) dialog.findViewById(R.id.planets_spinner_animation);

        // GONE takes the edit button out of the layout, so the cancel button can use the space,
        // unlike INVISIBLE.
        if (hideEdit) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }

        List<TransitionModel> transitionList = Utility.INSTANCE.allTransition();

        // A new list on each init keeps repeated inits from appending duplicate names.
        listAnimation = new ArrayList<>();
        for (int i = 0; i < transitionList.size(); i++) {
            listAnimation.add(transitionList.get(i).getTransitionName());
        }

        //spinner
        addItemsOnSpinner();
        // Attached after addItemsOnSpinner has set the adapter and the initial selection.
        spinnerAnimation.setOnItemSelectedListener(this);

        //theme
        spinnerAnimation.setBackgroundResource(R.drawable.buttons_day);
        spinnerAnimation.setPopupBackgroundResource(R.drawable.background_day);
        cancelButton.setBackgroundResource(R.drawable.background_day);
        editButton.setBackgroundResource(R.drawable.background_day);
        int textDayColor = ContextCompat.getColor(context, R.color.textDayTheme);
        editButton.setTextColor(textDayColor);
        cancelButton.setTextColor(textDayColor);
        // Night styling overwrites every day value set just above, including the spinner's popup
        // background.
        if (nightTheme) {
            spinnerAnimation.setBackgroundResource(R.drawable.buttons_night);
            spinnerAnimation.setPopupBackgroundResource(R.drawable.background_night);
            cancelButton.setBackgroundResource(R.drawable.background_night);
            editButton.setBackgroundResource(R.drawable.background_night);
            int textNightColor = ContextCompat.getColor(context, R.color.textNightTheme);
            editButton.setTextColor(textNightColor);
            cancelButton.setTextColor(textNightColor);        }

        isInit = true;
    }

    // The first selection callback comes from setting the initial index and is ignored
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // After the first event, each pick is reported at once and the dialog closes when the
        // timer ends. For example, picking row 2 calls selectNewAnimation(2) and then
        // dismissDialog 200 ms later; the tick interval equals the duration, so onTick does
        // nothing useful.
        if (isInitSpinner) {
            selectNewAnimation.selectNewAnimation(i);
            new CountDownTimer(200, 200) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    dismissDialog();
                }
            }.start();
        }
        // Set on every call, so only the very first event after init is skipped.
        isInitSpinner = true;
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    ////////////////
    //Getter&&Setter
    ////////////////
    public View.OnClickListener getPressEditBtnListener() {
        return pressEditBtnListener;
    }

    // editButton comes from init, so calling this earlier throws NullPointerException; a hidden
    // edit button still accepts the listener.
    public void setPressEditBtnListener(View.OnClickListener pressEditBtnListener) {
        this.pressEditBtnListener = pressEditBtnListener;
        editButton.setOnClickListener(pressEditBtnListener);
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

            // Throws into the catch below, so calling before init only prints a stack trace.
            if (!isInit)
                throw new Exception("First Call init");

            // Sets the window background from an external library's colorPrimary resource before
            // each show.
            dialog.getWindow().setBackgroundDrawableResource(com.crystal.R.color.colorPrimary);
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
        // throws, which also stops later timer callbacks from acting.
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

    // Uses size 15 and the non-settings style, so rows are bold serif, coloured by the stored
    // nightTheme. Public, but it reads context, listAnimation, spinnerAnimation and
    // animationIndex, so it depends on init having filled them.
    public void addItemsOnSpinner() {
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, listAnimation, 15, false, nightTheme);
        spinnerAnimation.setAdapter(adapter);
        spinnerAnimation.setSelection(animationIndex);
    }

}
