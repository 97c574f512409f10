/*
 * Shows a two-button confirmation dialog as soon as it is constructed and reports the choice
 * through the supplied PublishSubject. The init block configures and shows the Dialog, then
 * initVariable fills in the texts, picks each button's background and text color from its BtnType,
 * and wires the clicks. The left button emits false and the right button emits true, and each
 * click then dismisses the dialog. Closing the dialog with back or an outside tap emits nothing.
 */
package pack.example.edward.book.Activities.Social

import android.app.Dialog
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.Window
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

class SocialAvertVC(
    var context: Context,
    var result:PublishSubject<Boolean>,
    msg:String,
    leftBtnTxt:String,
    rightBtnTxt:String,
    leftBtnType:BtnType,
    rightBtnType:BtnType,
    title:String?=null,
    var cancelOutside: Boolean = true
) {
    /**
     * Built from the passed context and shown by init, so creating an instance is what opens the
     * alert.
     */
    var dialog: Dialog = Dialog(context)

    init
    {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.social_alert)
        // Back always cancels the dialog whatever cancelOutside is, and no cancel listener is set,
        // so result gets no value when the dialog is cancelled.
        dialog.setCanceledOnTouchOutside(cancelOutside)
        dialog.setCancelable(true)
        dialog.show()
        initVariable(title,msg,leftBtnTxt,rightBtnTxt,leftBtnType,rightBtnType)
    }


    fun initVariable(title:String?,msg:String,leftBtnTxt:String,rightBtnTxt:String,
                      leftBtnType: BtnType,rightBtnType: BtnType){

        dialog.findViewById<TextView>(R.id.socialAlertCancelBtn).text = leftBtnTxt
        dialog.findViewById<TextView>(R.id.socialAlertAcceptBtn).text = rightBtnTxt
        // With a title, the title and message views each get their own text; without one, msg
        // moves into the title view and the message view is hidden, e.g. title null and msg
        // "Delete?" shows only "Delete?" in the title slot.
        if(title != null) {
            dialog.findViewById<TextView>(R.id.socialAlertTitle).text = title
            dialog.findViewById<TextView>(R.id.socialAlertMsg).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.socialAlertMsg).text = msg
        }
        else{
            dialog.findViewById<TextView>(R.id.socialAlertMsg).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.socialAlertTitle).text = msg
        }
        // Defaults are the black drawable with white text; the fill variants only swap the
        // drawable and keep the white text.
        var leftBtnReso = R.drawable.custom_black_btn
        var rightBtnReso = R.drawable.custom_black_btn

        var leftBtnTxtColor = ContextCompat.getColor(context,R.color.customWhite)
        var rightBtnTxtColor = ContextCompat.getColor(context,R.color.customWhite)

        // Empty variants also recolor the text, e.g. emptyRed gives btnRed text on
        // cancel_btn_cell.
        when(leftBtnType){
            BtnType.fillRed -> leftBtnReso = R.drawable.fill_btn_red
            BtnType.fillGreen -> leftBtnReso = R.drawable.fill_btn_green
            BtnType.fillYellow -> leftBtnReso = R.drawable.fill_btn_yellow
            BtnType.fillBlack -> leftBtnReso = R.drawable.custom_black_btn
            BtnType.emptyRed -> {
                leftBtnTxtColor = ContextCompat.getColor(context,R.color.btnRed)
                leftBtnReso = R.drawable.cancel_btn_cell
            }
            BtnType.emptyGreen -> {
                leftBtnTxtColor = ContextCompat.getColor(context,R.color.btnGreen)
                leftBtnReso = R.drawable.accept_btn_cell
            }
            BtnType.emptyYellow -> {
                leftBtnTxtColor = ContextCompat.getColor(context,R.color.btnYellow)
                leftBtnReso = R.drawable.reject_btn_cell
            }
        }
        // Same mapping as for the left button, applied independently so either side can take any
        // style.
        when(rightBtnType){
            BtnType.fillRed -> rightBtnReso = R.drawable.fill_btn_red
            BtnType.fillGreen -> rightBtnReso = R.drawable.fill_btn_green
            BtnType.fillYellow -> rightBtnReso = R.drawable.fill_btn_yellow
            BtnType.fillBlack -> rightBtnReso = R.drawable.custom_black_btn
            BtnType.emptyRed -> {
                rightBtnTxtColor = ContextCompat.getColor(context,R.color.btnRed)
                rightBtnReso = R.drawable.cancel_btn_cell
            }
            BtnType.emptyGreen -> {
                rightBtnTxtColor = ContextCompat.getColor(context,R.color.btnGreen)
                rightBtnReso = R.drawable.accept_btn_cell
            }
            BtnType.emptyYellow -> {
                rightBtnTxtColor = ContextCompat.getColor(context,R.color.btnYellow)
                rightBtnReso = R.drawable.reject_btn_cell
            }
        }
        dialog.findViewById<TextView>(R.id.socialAlertCancelBtn).setTextColor(leftBtnTxtColor)
        dialog.findViewById<TextView>(R.id.socialAlertAcceptBtn).setTextColor(rightBtnTxtColor)
        dialog.findViewById<TextView>(R.id.socialAlertCancelBtn).setBackgroundResource(leftBtnReso)
        dialog.findViewById<TextView>(R.id.socialAlertAcceptBtn).setBackgroundResource(rightBtnReso)
        // The cancel view emits false and the accept view emits true; onComplete is never called
        // here, so the subscription stays open after the dialog closes.
        dialog.findViewById<TextView>(R.id.socialAlertCancelBtn).setOnClickListener {
            result.onNext(false)
            dismissDialog()
        }
        dialog.findViewById<TextView>(R.id.socialAlertAcceptBtn).setOnClickListener {
            result.onNext(true)
            dismissDialog()
        }

    }

    /**
     * Dismisses only while the dialog is showing, and prints any exception from dismiss instead of
     * letting it reach the click handler.
     */
    fun dismissDialog(){
        if(dialog.isShowing) {
            try {
                dialog.dismiss()
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
    }

}
