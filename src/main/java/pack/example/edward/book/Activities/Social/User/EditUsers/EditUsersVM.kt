/*
 * Backs a screen that lists users by approval state and lets each be approved or rejected. The tab
 * held in currentTab picks which server list geUsersFromServerBySelection fetches; each list is
 * parsed, cached in Realm, pushed to users and kept in backupUsers. searchUser filters
 * backupUsers, so it only has data after a fetch has stored something there. Network calls run on
 * the io scheduler, deliver on the main thread and are held in disposeComposite. A failed fetch
 * falls back to the cached list and publishes a message on error.
 */
package pack.example.edward.book.Activities.Social.User.EditUsers

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.Social.UserBaseList
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class EditUsersVM {
    var searchActive: Boolean = false
    /**
     * A BehaviorSubject so getUsersList can read the current tab synchronously through value.
     */
    val currentTab: BehaviorSubject<UsersTabBar> = BehaviorSubject.create()
    var users: BehaviorSubject<List<User>> = BehaviorSubject.create()
    var error: BehaviorSubject<String> = BehaviorSubject.create()

    var disposeComposite = CompositeDisposable()
    val socialHandler = SocialHandler.getInstance()

    var searchTxt: String = ""
    /**
     * The last full, unfiltered list; users may hold a filtered subset of it while a search runs.
     */
    var backupUsers: List<User> = ArrayList()

    init {
        // Seeding the tab means the first fetch loads the pending list without the screen choosing
        // a tab.
        currentTab.onNext(UsersTabBar.InPending)
    }

    /**
     * With start true, keeps users whose fullName or email contains searchTxt, ignoring case:
     * searchTxt "ann" matches fullName "Joanna" or email "ANN@mail". An empty searchTxt matches
     * every user. With start false, the full backupUsers list is restored.
     */
    fun searchUser(start: Boolean){
        if (start){
            var filterList: ArrayList<User> = ArrayList()
            for (user in backupUsers){
                // fullName is forced non-null here, so a user without one throws.
                if (user.fullName!!.contains(searchTxt, true) || user.email.contains(searchTxt, true)){
                    filterList.add(user)
                }
            }
            users.onNext(filterList)
        } else {
            users.onNext(backupUsers)
        }
    }

    /**
     * Success updates both the visible list and backupUsers, so any later search filters the fresh
     * data.
     */
    fun geUsersFromServerBySelection(){
        getUsersList(success = { users ->
            this.users.onNext(users)
            backupUsers = users
        }, errorServer = {
            error.onNext(it)
        })
    }

    /**
     * Sends user_id with the session token; the shown list is not refreshed here, so the caller
     * must react in success, for example by fetching again.
     */
    fun approveNewUser(id: Int, success:()->Unit, errorServer:(String)->Unit){
        val map: HashMap<String, Any?> = HashMap()
        map["user_id"] = id
        disposeComposite.add(RestClient.getInstance().user.approve(socialHandler.getToken(), map).subscribeOn(
                Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    success()
                }, {
                    errorServer(it.extractServerError())
                }))
    }

    /**
     * Mirrors approveNewUser against the reject endpoint, with the same callbacks and no list
     * refresh.
     */
    fun rejectNewUser(id: Int, success:()->Unit, errorServer:(String)->Unit){
        val map: HashMap<String, Any?> = HashMap()
        map["user_id"] = id
        disposeComposite.add(RestClient.getInstance().user.reject(socialHandler.getToken(), map).subscribeOn(
                Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    success()
                }, {
                    errorServer(it.extractServerError())
                }))
    }

    /**
     * The tab is read once when called, so switching tabs afterwards does not redirect a request
     * already sent.
     */
    private fun getUsersList(success: (List<User>)->Unit, errorServer: (String) -> Unit){
        when(currentTab.value) {
            UsersTabBar.InPending -> {
                disposeComposite.add(RestClient.getInstance().user.getPendingList(socialHandler.getToken()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            var userListParse: ArrayList<User> = ArrayList()
                            // Each JSON element becomes a User tagged with this list's
                            // description.
                            for (i in 0 until it.size()){
                                var user: User = User(it[i].asJsonObject)
                                user.userBaseList = UserBaseList.InPending.description()
                                userListParse.add(user)
                            }
                            // The list is cached before success runs, so the Realm fallback holds
                            // the latest list the server returned.
                            socialHandler.saveUserListToRealm(userListParse, UserBaseList.InPending)
                            success(userListParse)
                        }, {
                            // On failure the cached list for this tab is shown and kept as
                            // backupUsers, so a later search filters the list on screen.
                            users.onNext(socialHandler.getUserListFromRealm(UserBaseList.InPending).also { backupUsers = it })
                           errorServer(it.extractServerError())
                        }))
            }
            UsersTabBar.Active -> {
                disposeComposite.add(RestClient.getInstance().user.getActiveList(socialHandler.getToken()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            var userListParse: ArrayList<User> = ArrayList()
                            for (i in 0 until it.size()){
                                var user: User = User(it[i].asJsonObject)
                                user.userBaseList = UserBaseList.Approved.description()
                                userListParse.add(user)
                            }
                            // Active tab users are cached and tagged as Approved, the same key the
                            // failure branch reads back.
                            socialHandler.saveUserListToRealm(userListParse, UserBaseList.Approved)
                            success(userListParse)
                        }, {
                            users.onNext(socialHandler.getUserListFromRealm(UserBaseList.Approved).also { backupUsers = it })
                            errorServer(it.extractServerError())
                        }))
            }
            UsersTabBar.Rejected -> {
                disposeComposite.add(RestClient.getInstance().user.getRejectList(socialHandler.getToken()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            var userListParse: ArrayList<User> = ArrayList()
                            for (i in 0 until it.size()){
                                var user: User = User(it[i].asJsonObject)
                                user.userBaseList = UserBaseList.Rejected.description()
                                userListParse.add(user)
                            }
                            // Rejected users are cached under their own key, separate from the
                            // other two tabs.
                            socialHandler.saveUserListToRealm(userListParse, UserBaseList.Rejected)
                            success(userListParse)
                        }, {
                            users.onNext(socialHandler.getUserListFromRealm(UserBaseList.Rejected).also { backupUsers = it })
                            errorServer(it.extractServerError())
                        }))
            }
            // With no tab value no request is made and neither callback runs.
            null -> {}
        }
    }
}
