/*
 * Activity that lists users under three tabs (pending, active, rejected), lets them be searched,
 * and lets each one be approved, rejected or opened for profile editing. Tab buttons push a value
 * into vm.currentTab. Its subscriber resets the search, shows that tab's indicator view and asks
 * vm to reload, and each list arriving on vm.users is handed to the adapter. Cell actions arrive
 * on selectNewStateUserFromCell, and approve or reject waits for a yes on alertMsg before calling
 * vm. All subscriptions are created in onCreate through bindView and disposed in onDestroy.
 */
package pack.example.edward.book.Activities.Social.User.EditUsers

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Activities.Social.User.EditProfile.EditProfileVC
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.hideMyKeyboard
import pack.example.edward.book.Models.Util.presentActivity
import pack.example.edward.book.Models.Util.Screen

class EditUsersVC: AppCompatActivity() {

    final val vm = EditUsersVM()

    /**
     * Passed to every cell through UserAdapter, so a tap in any row arrives here as the user plus
     * the requested state.
     */
    private var selectNewStateUserFromCell: PublishSubject<UserSetNewStateObj> = PublishSubject.create()
    /**
     * Passed to the confirmation dialog, and its Boolean answer is read by
     * confirmActionFromUserCellSubscriber.
     */
    private var alertMsg: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Receives every keystroke of the search field unfiltered; searchSubscriber debounces it.
     */
    private var searchSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Holds the approve or reject request while its confirmation dialog is open; it is read when
     * the answer arrives on alertMsg, so it must be assigned before any answer is read.
     */
    private lateinit var optionAlertFromCell: UserSetNewStateObj
    private lateinit var compositeDisposable: CompositeDisposable
    lateinit var loader: LoaderVC

    private lateinit var userAdapter: UserAdapter

    /**
     * Order matters: setView creates loader and the listeners, and setupRecyclerView creates
     * userAdapter, before bindView subscribes code that uses both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_users)
        setView()
        setupRecyclerView()
        bindView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes vm's subscriptions too. compositeDisposable is lateinit, so this relies on
        // bindView having run in onCreate.
        vm.disposeComposite.dispose()
        compositeDisposable.dispose()
    }

    //SETUP

    private fun setView(){
        val navBar = findViewById<View>(R.id.usersActivityBar)
        val title = navBar.findViewById<TextView>(R.id.titleSimpleNavBar)
        title.text = "UTILIZATORI"
        loader = LoaderVC(this)
        setBtnAction()
    }

    private fun setBtnAction(){
        val backBtn = findViewById<ImageView>(R.id.backSimpleBtn)
        backBtn.setOnClickListener {
            finish()
        }

        // TAB BAR

        val inPendingUsersBtn = findViewById<Button>(R.id.inPendingUsersBtn)
        inPendingUsersBtn.setOnClickListener {
            vm.currentTab.onNext(UsersTabBar.InPending)
        }

        val acceptedUsersBtn = findViewById<Button>(R.id.acceptedUsersBtn)
        acceptedUsersBtn.setOnClickListener {
            vm.currentTab.onNext(UsersTabBar.Active)
        }

        val rejectedUsersBtn = findViewById<Button>(R.id.rejectedUsersBtn)
        rejectedUsersBtn.setOnClickListener {
            vm.currentTab.onNext(UsersTabBar.Rejected)
        }

        // SEARCH USERS
        val editUserTopSearchBtn = findViewById<Button>(R.id.editUserTopSearchBtn)
        // Picks the action from the current flag, then flips it, so each press alternates between
        // the two branches.
        editUserTopSearchBtn.setOnClickListener {
            if(vm.searchActive){
                startSearch()
            }else{
                endSearch()
            }
            vm.searchActive = !vm.searchActive
        }

        val edSearchUSer = findViewById<EditText>(R.id.editUserSearchTxt)
        edSearchUSer.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchSubject.onNext(s.toString())
            }
        })
        // Starts unfocused so the keyboard does not open on entry; focusing it later with text
        // still present re-enters search mode below.
        edSearchUSer.clearFocus()

        edSearchUSer.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus && !edSearchUSer.text.isBlank()){
                startSearch()
            }
        }
    }

    //LOGIC-SETUP

    private fun startSearch(){
        val editUserTopSearchBtn = findViewById<Button>(R.id.editUserTopSearchBtn)
        editUserTopSearchBtn.setBackgroundResource(R.drawable.social_close_search_bar)
        val editUserSearchTxt = findViewById<EditText>(R.id.editUserSearchTxt)
        editUserSearchTxt.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editUserSearchTxt, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * fromChangeTab skips the reload because the tab subscriber calls geUsersFromServerBySelection
     * itself right after.
     */
    fun endSearch(fromChangeTab: Boolean = false){
        val editUserTopSearchBtn = findViewById<Button>(R.id.editUserTopSearchBtn)
        editUserTopSearchBtn.setBackgroundResource(R.drawable.black_search)

        val editUserSearchTxt = findViewById<EditText>(R.id.editUserSearchTxt)
        editUserSearchTxt.clearFocus()
        hideMyKeyboard(window.decorView)

        // Clearing the field fires onTextChanged with "", which after the debounce only sets
        // vm.searchTxt to "" again, since its length is not above 1.
        vm.searchTxt = ""
        editUserSearchTxt.text.clear()
        if(!fromChangeTab){
            vm.searchUser(false)
        }
    }

    //TABLE VIEW-SETUP

    private fun setupRecyclerView(){
        // Starts on Active; setDataOnTableView switches the adapter's screen once vm.currentTab
        // holds a value.
        userAdapter = UserAdapter(UsersTabBar.Active, selectNewStateUserFromCell)
        val tableView = findViewById<RecyclerView>(R.id.usersTableView)
        tableView.layoutManager = LinearLayoutManager(this)
        tableView.adapter = userAdapter
    }
    /**
     * Sets the users before screen; screen is left unchanged when currentTab has no value yet.
     */
    private fun setDataOnTableView(users: List<User>){
        userAdapter.users = users
        vm.currentTab.value?.let { userAdapter.screen = it }
    }

    //MESSAGES-BIND

    private fun bindView() {
        // Created here rather than at declaration, so it exists only after onCreate reaches
        // bindView.
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(usersSubscriber())
        compositeDisposable.add(errorSubscriber())
        compositeDisposable.add(newTabSelectedSubscriber())
        compositeDisposable.add(selectOneOtionFromUserCellSubscriber())
        compositeDisposable.add(confirmActionFromUserCellSubscriber())
        compositeDisposable.add(searchSubscriber())
    }

    private fun usersSubscriber(): Disposable {
        return vm.users.subscribe { users ->
            setDataOnTableView(users)

            // The loader shown on tab change or on approve/reject success is hidden only when a
            // list or an error arrives.
            loader.hide()
        }
    }

    private fun errorSubscriber(): Disposable {
        return vm.error.subscribe { msg ->
            loader.hide()
            SocialNetworkAvertVC(this, msg)
        }
    }
    private fun newTabSelectedSubscriber(): Disposable {
        // Runs for every tab emitted, including a repeat of the same tab, and each run triggers a
        // fresh server load.
        return vm.currentTab.subscribe { tab ->
            loader.show()
            // All three indicators are hidden first, so exactly one is visible after the when
            // below.
            findViewById<View>(R.id.inPendingUsersView).visibility = View.INVISIBLE
            findViewById<View>(R.id.rejectedUsersView).visibility = View.INVISIBLE
            findViewById<View>(R.id.acceptedUsersView).visibility = View.INVISIBLE

            // Drops any search text and keyboard so the new tab's list is loaded unfiltered.
            endSearch(true)

            when(tab){
                UsersTabBar.Active -> {
                    findViewById<View>(R.id.acceptedUsersView).visibility = View.VISIBLE
                }
                UsersTabBar.InPending -> {
                    findViewById<View>(R.id.inPendingUsersView).visibility = View.VISIBLE
                }
                UsersTabBar.Rejected -> {
                    findViewById<View>(R.id.rejectedUsersView).visibility = View.VISIBLE
                }
                else -> {}
            }

            vm.geUsersFromServerBySelection()
        }
    }

    private fun selectOneOtionFromUserCellSubscriber(): Disposable {
        return selectNewStateUserFromCell.subscribe { obj ->
            if(obj.newState != null && obj.user != null){
                when(obj.newState){
                    UserSetNewState.Cancel -> SocialNetworkAvertVC(this, "Cancel")
                    UserSetNewState.Approve -> {
                        optionAlertFromCell = obj
                        SocialAvertVC(this, alertMsg, "Doriți să acceptați utilizatorul?", "RENUNȚĂ", "DA", BtnType.emptyGreen,BtnType.fillGreen)
                    }
                    UserSetNewState.Reject -> {
                        optionAlertFromCell = obj
                        SocialAvertVC(this, alertMsg, "Doriți să respingeți utilizatorul?", "RENUNȚĂ", "DA", BtnType.emptyRed,BtnType.fillRed)
                    }
                    UserSetNewState.OpenDetails -> {
                        // Shares the chosen user through the SocialHandler singleton before the
                        // profile screen is opened.
                        SocialHandler.getInstance().userForEdit = obj.user
                        this.presentActivity(EditProfileVC::class.java, Screen.EditUserProfile)
                    }
                }
            }
        }
    }

    private fun confirmActionFromUserCellSubscriber(): Disposable{
        return alertMsg.subscribe { ok ->
            if(ok){
                // Only Approve or Reject is ever stored in optionAlertFromCell, so those branches
                // do the work. A false answer does nothing.
                when(this.optionAlertFromCell.newState){
                    UserSetNewState.Cancel -> SocialNetworkAvertVC(this, "Cancel")
                    UserSetNewState.Approve -> {
                        this.optionAlertFromCell.user?.let { user ->
                            loader.show()
                            // On success the current tab is reloaded, and the loader is hidden
                            // when the new list arrives. On failure it is hidden here and the
                            // error is shown.
                            vm.approveNewUser(user.id, {
                                vm.geUsersFromServerBySelection()
                            }, { error ->
                                loader.hide()
                                SocialNetworkAvertVC(this, error)
                            })
                        }
                    }
                    UserSetNewState.Reject -> {
                        this.optionAlertFromCell.user?.let { user ->
                            loader.show()
                            vm.rejectNewUser(user.id, {
                                vm.geUsersFromServerBySelection()
                            }, { error ->
                                loader.hide()
                                SocialNetworkAvertVC(this, error)
                            })
                        }
                    }
                    else -> {}
                }

            }
        }
    }

    private fun searchSubscriber(): Disposable{
        // Emits only after 800 ms without typing, on the main thread. Typing "ab" quickly then
        // pausing gives one emission, "ab".
        return searchSubject.debounce(800, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe { searchTxt ->
                    vm.searchTxt = searchTxt
                    // Example: "ab" has length 2, so it enters search mode and searches. "a" only
                    // updates vm.searchTxt.
                    if(searchTxt.length > 1){
                        startSearch()
                        vm.searchUser(true)
                    }

                    if(searchTxt.isBlank()) { }
                }
    }
}
