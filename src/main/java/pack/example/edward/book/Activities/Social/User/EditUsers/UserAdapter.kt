/*
 * Binds a list of User objects to RecyclerView rows showing photo, name, registration date, role,
 * phone, email and address. The adapter changes no data itself: taps on a row or its buttons push
 * a UserSetNewStateObj onto the PublishSubject passed in, and the subscriber decides what happens.
 * The screen value is shared by every row and picks the row's mode, where only InPending shows the
 * bottom bar with reject and approve buttons.
 */
package pack.example.edward.book.Activities.Social.User.EditUsers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.edward.book.R

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.subjects.PublishSubject

import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getDayMounthYear

/**
 * screen has no setter logic, so changing it only affects rows bound afterwards, not rows already
 * on screen.
 */
class UserAdapter(var screen: UsersTabBar,optionForBtnsCell: PublishSubject<UserSetNewStateObj>) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    /**
     * Every row gets this same subject, so events from all rows arrive on one stream and are told
     * apart only by their user and newState.
     */
    var setUserNewState = optionForBtnsCell

    var users : List<User> = arrayListOf<User>()
        set(value) { // refresh the list whenever it is replaced
            field = value
            // This rebinds every row, so a new list shows even if it has the same size as the old
            // one.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.user_cell, parent, false)

        return UserViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // position always lies within users because getItemCount reports users.size.
        holder.bind(users[position],screen,setUserNewState)
    }




    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(user: User,screen: UsersTabBar, optionForBtnsCell:  PublishSubject<UserSetNewStateObj>) {

            // The photo source is chosen in order: the decoded base64 image if it decodes, else
            // the URL if it is not blank, else the built-in default.
            var imageUser = SocialHandler.getInstance().getBitmapFromString(user.image.base64)

            if(imageUser != null){
                Glide.with(itemView)
                        .load(imageUser)
                        .apply(RequestOptions().placeholder(R.drawable.social_default_user))
                        .into(itemView.findViewById<CircleImageView>(R.id.userCellProfileImg))
            }
            else if (!user.image.url.isNullOrBlank()){
                Glide.with(itemView)
                        .load(user.image.url)
                        .apply(RequestOptions().placeholder(R.drawable.social_default_user))
                        .into(itemView.findViewById<CircleImageView>(R.id.userCellProfileImg))
            }
            else {
                // A recycled row may still have a pending Glide load from an earlier user, and
                // clearing it stops that load from replacing the default image.
                Glide.with(itemView).clear(itemView.findViewById<CircleImageView>(R.id.userCellProfileImg))
                itemView.findViewById<CircleImageView>(R.id.userCellProfileImg).setImageResource(R.drawable.social_default_user)
            }
            itemView.findViewById<TextView>(R.id.userCellFullNameTxt).text = user.fullName
            itemView.findViewById<TextView>(R.id.userCellCreatedAtTxt).text = getDayMounthYear(user.registerDate)
            itemView.findViewById<TextView>(R.id.userCellFunctionTxt).text = user.typeString


            itemView.findViewById<TextView>(R.id.userCellPhoneTxt).text = user.phone
            itemView.findViewById<TextView>(R.id.userCellEmailTxt).text = user.email

            var addressFull = user.adress.getFullAddress()
            if(addressFull != null){
                itemView.findViewById<TextView>(R.id.userCellAddressTxt).text = addressFull
            }
            // Click on the whole content opens the details:

            itemView.findViewById<LinearLayout>(R.id.userCellAllContent).setOnClickListener {
                // Setting a listener on each bind replaces the one from the row's earlier user, so
                // the tap always reports the user now shown.
                optionForBtnsCell.onNext(UserSetNewStateObj(user,UserSetNewState.OpenDetails))
            }


            // InPending shows the bar and wires its buttons, while Active and Rejected hide it, so
            // their rows send only OpenDetails.
            when(screen) {
                UsersTabBar.Active -> {
                    itemView.findViewById<LinearLayout>(R.id.userCellBottomView).visibility = View.GONE

                }
                UsersTabBar.InPending ->{
                    itemView.findViewById<LinearLayout>(R.id.userCellBottomView).visibility = View.VISIBLE

                    itemView.findViewById<Button>(R.id.userCellLeftBtn).text = "Respinge" //for setting text


                    itemView.findViewById<Button>(R.id.userCellRightBtn).text = "Acceptă"

                    // The left button sends Reject and the right button sends Approve for this
                    // row's user.
                    itemView.findViewById<Button>(R.id.userCellLeftBtn).setOnClickListener {
                        optionForBtnsCell.onNext(UserSetNewStateObj(user,UserSetNewState.Reject))

                    }

                    itemView.findViewById<Button>(R.id.userCellRightBtn).setOnClickListener {
                        optionForBtnsCell.onNext(UserSetNewStateObj(user,UserSetNewState.Approve))

                    }


                }
                UsersTabBar.Rejected -> {
                    itemView.findViewById<LinearLayout>(R.id.userCellBottomView).visibility = View.GONE

                }
            }
        }
    }

}
