/*
 * Drives each account flow end to end through the real screens under Robolectric against
 * BackendServer, and checks the outcome both in the app (SocialHandler, SharedPreferences) and
 * directly on the server over HTTP. Each test begins with fresh(), which points the app at the
 * server and resets the social and book singletons and the stored Realm user. Screens are reached
 * with launch, homeAs and open, driven with type, photo and row, and awaited through
 * AppHost.follow and AppHost.until, which run the main looper so network results get delivered.
 * obj, call, user and newUser create and inspect accounts on the server without the UI.
 */
package pack.example.edward.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.edward.book.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import pack.example.edward.book.Activities.Social.Home.HomeVC;
import pack.example.edward.book.Activities.Social.Login.LoginVC;
import pack.example.edward.book.Activities.Social.Register.RegisterVC;
import pack.example.edward.book.Activities.Social.User.EditProfile.EditProfileVC;
import pack.example.edward.book.Activities.Social.User.EditProfile.RasswordReset.PasswordResetVC;
import pack.example.edward.book.Activities.Social.User.EditUsers.EditUsersVC;
import pack.example.edward.book.Activities.Social.User.EditUsers.UserAdapter;
import pack.example.edward.book.Models.BookSingleton;
import pack.example.edward.book.Models.SocialHandler;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the screen the app opens, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Password given to every account newUser creates; it has a capital, a digit and seven
     * characters, matching the rules AccountRulesTest checks.
     */
    static final String PASS = "Parola1";
    /**
     * The same instance for every test, since AppHost.backend() starts the server only once;
     * accounts therefore accumulate across tests.
     */
    BackendServer server;

    @Before
    public void fresh() {
        // backend() must run before any screen starts: it sets the app's API base to this server's
        // URL.
        server = AppHost.backend();
        // New singleton instances and a cleared Realm user mean no session carries over from an
        // earlier test.
        SocialHandler.Companion.setInstance(new SocialHandler());
        BookSingleton.Companion.setInstance(new BookSingleton());
        SocialHandler.Companion.getInstance().removeUserFromRealm();
    }

    @Test
    public void theDeviceTokenIsRegisteredAtStart() {
        launch();
        // The push token the splash screen obtained must be non-empty and, once its registration
        // completes in the background, be saved under 'PushToken'.
        String token = sh().getPushTokenFromSpalsh();
        assertFalse(token.isEmpty());
        assertTrue(AppHost.until(() -> token.equals(prefs("SocialPrefs").getString("PushToken", "")), 5000));
    }

    @Test
    public void loginStoresTheSessionLinksTheDeviceAndMergesFavourites() throws IOException {
        String email = newUser(true);
        // Before the UI login, a favourite is saved on the server under this account directly, so
        // the later check can see server favourites merged into the local list.
        String token = call("POST", "users/login/", null, obj("username", email, "password", PASS)).getAsJsonObject().get("token").getAsString();
        JsonObject saved = new JsonObject();
        saved.add("list", new JsonArray());
        saved.getAsJsonArray("list").add(obj("id", "scd-01"));
        call("POST", "content/saved/", token, saved);
        HomeVC home = launch();
        Activity login = open(home, R.id.loginSideMenuBtn);
        assertTrue(login instanceof LoginVC);
        type(login, R.id.emailLoginEditText, email);
        type(login, R.id.passwordLoginEditText, PASS);
        login.findViewById(R.id.loginBtn).performClick();
        // the closed screen is destroyed at once, as on a phone
        for (long end = System.currentTimeMillis() + 5000; !login.isFinishing() && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idle();
        // isFinishing only marks the login screen closed; onDestroy is then invoked through
        // ReflectionHelpers so the screen's teardown runs before the session is checked.
        assertTrue(login.isFinishing());
        ReflectionHelpers.callInstanceMethod(login, "onDestroy");
        // Login must keep the user in memory and the email, the plain password and a token in
        // SocialPrefs; the stored email and password are what autologin uses at the next start, as
        // homeAs relies on.
        assertEquals(email, sh().getThisUser().getEmail());
        assertEquals(PASS, prefs("SocialPrefs").getString("Password", ""));
        assertFalse(prefs("SocialPrefs").getString("Token", "").isEmpty());
        // Device linking and favourite merging finish in the background, so both are polled: the
        // server must list the splash push token for this email, and the local favourites must
        // contain 'scd-01'.
        assertTrue(AppHost.until(() -> server.pushTokens(email).contains(sh().getPushTokenFromSpalsh())
                && BookSingleton.Companion.getInstance().getAllFavorite().stream().anyMatch(b -> "scd-01".equals(b.getId())), 5000));
    }

    @Test
    public void autologinAtStartStoresTheNewToken() throws IOException {
        String email = newUser(true);
        // The stale token must be replaced: autologin signs in with the email and password homeAs
        // stores and saves the new token.
        prefs("SocialPrefs").edit().putString("Token", "stale").commit();
        homeAs(email, PASS);
        assertEquals(email, sh().getThisUser().getEmail());
        String token = prefs("SocialPrefs").getString("Token", "");
        assertNotEquals("stale", token);
        // Proves the new token is live by fetching the profile with it and matching its email.
        assertEquals(email, call("GET", "users/edit-profile/", token, null).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void autologinSwitchedOffLeavesTheUserLoggedOut() throws IOException {
        String email = newUser(true);
        // AutologinKey false in MyPrefs must win over stored valid credentials: after a second of
        // idling there is no user and the token is left untouched.
        prefs("MyPrefs").edit().putBoolean("AutologinKey", false).commit();
        prefs("SocialPrefs").edit().putString("Email", email).putString("Password", PASS).putString("Token", "stale").commit();
        launch();
        // A fixed idle rather than until, because the expected outcome is that nothing happens.
        AppHost.idle(1000);
        assertNull(sh().getThisUser());
        assertEquals("stale", prefs("SocialPrefs").getString("Token", ""));
    }

    @Test
    public void logoutClearsTheSessionAndUnlinksTheDevice() throws IOException {
        String email = newUser(true);
        HomeVC home = homeAs(email, PASS);
        String push = sh().getPushTokenFromSpalsh();
        // The push token is saved asynchronously; once it is, it is linked to this user on the
        // server directly so its removal at logout can be observed.
        assertTrue(AppHost.until(() -> push.equals(prefs("SocialPrefs").getString("PushToken", "")), 5000));
        call("POST", "devices/push-token/", null, obj("push_token", push, "old_push_token", "", "user_id", sh().getThisUser().getId()));
        assertTrue(server.pushTokens(email).contains(push));
        NavigationView nav = home.findViewById(R.id.side_menu_nav_view);
        nav.getMenu().performIdentifierAction(R.id.sideMenuItemLogout, 0);
        // Logout asks for confirmation; the accept button of the newest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
        assertTrue(AppHost.until(() -> sh().getThisUser() == null, 5000));
        assertEquals("", prefs("SocialPrefs").getString("Email", ""));
        // After logout the server must no longer list this token for the email, while the device's
        // PushToken stays in prefs.
        assertTrue(AppHost.until(() -> !server.pushTokens(email).contains(push)
                && push.equals(prefs("SocialPrefs").getString("PushToken", "")), 5000));
    }

    @Test
    public void registerInTwoStepsWithAPhoto() throws IOException {
        HomeVC home = launch();
        // The country picker needs the country list, which loads after launch; the wait's result
        // isn't asserted, it only gives the list time to arrive.
        AppHost.until(() -> !sh().getCountryList().isEmpty(), 5000);
        Activity reg = open(home, R.id.registerSideMenuBtn);
        assertTrue(reg instanceof RegisterVC);
        // nanoTime makes the email unique, since registered users stay on the shared server for
        // the rest of the run.
        String email = "reg" + System.nanoTime() + "@example.com";
        type(reg, R.id.registerEmailEditText, email);
        type(reg, R.id.registerFirstNameEditText, "Maria");
        type(reg, R.id.registerLastNameEditText, "Ionescu");
        type(reg, R.id.registerCountyEditText, "Suceava");
        type(reg, R.id.registerLocalityEditText, "Centru");
        // Each picker opens a dialog whose OK button accepts its current value, so birthdate and
        // country get filled without choosing.
        reg.findViewById(R.id.registerBirthdateView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customOkPickerBtn).performClick();
        reg.findViewById(R.id.registerCountryView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customOkPickerBtn).performClick();
        reg.findViewById(R.id.termsRegisterBtn).performClick();
        // The photo is attached before submitting so it travels with the registration; the last
        // assert checks profile_image on the server.
        photo(reg, R.id.profileRegisterPictureView);
        reg.findViewById(R.id.registerNewUserBtn).performClick();
        // Step one opens a second screen for the password; follow waits up to 2 seconds for it.
        Activity step2 = AppHost.follow(reg, 2000);
        type(step2, R.id.registerStep2NewPasswordEditText, PASS);
        type(step2, R.id.registerStep2ConfirmPasswordEditText, PASS);
        step2.findViewById(R.id.saveUserPasswordBtn).performClick();
        // The new account must reach 'pending' on the server; the short idle lets the success
        // alert appear before its button is tapped, which closes step two.
        assertTrue(AppHost.until(() -> "pending".equals(server.userState(email)), 5000));
        AppHost.idle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.socialServerAlertBtn).performClick();
        assertTrue(step2.isFinishing());
        // Registration also links the device's push token to the new email.
        assertTrue(server.pushTokens(email).contains(sh().getPushTokenFromSpalsh()));
        assertTrue(user("pending", email).has("profile_image"));
    }

    @Test
    public void recoverAForgottenPasswordWithThePin() throws IOException {
        String email = newUser(true);
        Activity login = open(launch(), R.id.loginSideMenuBtn);
        // Recovery goes login, then the email screen, then the PIN and new-password screen; each
        // hop is a new activity picked up by follow.
        login.findViewById(R.id.recoverPasswordBtn).performClick();
        Activity recover = AppHost.follow(login, 2000);
        type(recover, R.id.recoverPasswordEmailEditText, email);
        recover.findViewById(R.id.sendMailToRecoverBtn).performClick();
        Activity reset = AppHost.follow(recover, 5000);
        assertTrue(reset instanceof PasswordResetVC);
        // lastPin reads the PIN the server generated for this email, the value the user would have
        // to enter.
        type(reset, R.id.passwordResetOldPasswordEditText, server.lastPin(email));
        type(reset, R.id.passwordResetNewPasswordEditText, "Noua123");
        type(reset, R.id.passwordResetConfirmPasswordEditText, "Noua123");
        reset.findViewById(R.id.changePasswordBtn).performClick();
        assertTrue(AppHost.until(reset::isFinishing, 5000));
        // Success is proved on the server: logging in with the new password returns a token.
        assertTrue(call("POST", "users/login/", null, obj("username", email, "password", "Noua123")).getAsJsonObject().has("token"));
    }

    @Test
    public void changePasswordKeepsAutologinWorking() throws IOException {
        String email = newUser(true);
        Activity edit = open(homeAs(email, PASS), R.id.sideMenuItemEditProfile);
        // The token read before the change is compared after it: the change must update the stored
        // password but keep the same token.
        String token = prefs("SocialPrefs").getString("Token", "");
        edit.findViewById(R.id.resetPasswordBtn).performClick();
        Activity reset = AppHost.follow(edit, 2000);
        type(reset, R.id.passwordResetOldPasswordEditText, PASS);
        type(reset, R.id.passwordResetNewPasswordEditText, "Schimbat9");
        type(reset, R.id.passwordResetConfirmPasswordEditText, "Schimbat9");
        reset.findViewById(R.id.changePasswordBtn).performClick();
        assertTrue(AppHost.until(reset::isFinishing, 5000));
        assertEquals("Schimbat9", prefs("SocialPrefs").getString("Password", ""));
        assertEquals(token, prefs("SocialPrefs").getString("Token", ""));
        // A new SocialHandler and emptied Realm user simulate a cold start; autologin must then
        // succeed with the new stored password.
        SocialHandler.Companion.setInstance(new SocialHandler());
        sh().removeUserFromRealm();
        launch();
        assertTrue(AppHost.until(() -> sh().getThisUser() != null, 5000));
    }

    @Test
    public void editMyProfileAndPhoto() throws IOException {
        String email = newUser(true);
        Activity edit = open(homeAs(email, PASS), R.id.sideMenuItemEditProfile);
        assertTrue(edit instanceof EditProfileVC);
        // Only the first name and the photo change; saving closes the screen, and both the
        // in-memory user and the server copy must show the new name, with an image held on the
        // server.
        EditText first = edit.findViewById(R.id.editProfileFirstNameEditText);
        first.setText("Andrei");
        photo(edit, R.id.editProfileAddImgBtn);
        edit.findViewById(R.id.saveUserProfileBtn).performClick();
        assertTrue(AppHost.until(edit::isFinishing, 5000));
        assertEquals("Andrei", sh().getThisUser().getFirstName());
        JsonObject me = user("approved", email);
        assertEquals("Andrei", me.get("first_name").getAsString());
        assertTrue(me.has("profile_image"));
    }

    @Test
    public void adminSeesPendingUsersAndApprovesOneAndRejectsAnother() throws IOException {
        // Two pending users: the first is approved with a row's right button, the second rejected
        // with its left; each must change state on the server and leave the pending list.
        String first = newUser(false), second = newUser(false);
        Activity users = open(homeAs("admin@example.com", "Admin123"), R.id.sideMenuItemUsers);
        assertTrue(users instanceof EditUsersVC);
        RecyclerView list = users.findViewById(R.id.usersTableView);
        assertTrue(AppHost.until(() -> row(list, second) != null, 5000));
        row(list, first).findViewById(R.id.userCellRightBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
        // The row disappears only when the screen reloads its list, so this also checks the list
        // is refreshed after approval.
        assertTrue(AppHost.until(() -> "approved".equals(server.userState(first)) && row(list, first) == null, 5000));
        row(list, second).findViewById(R.id.userCellLeftBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
        assertTrue(AppHost.until(() -> "rejected".equals(server.userState(second)) && row(list, second) == null, 5000));
        // The rejected tab must then list the rejected user.
        users.findViewById(R.id.rejectedUsersBtn).performClick();
        assertTrue(AppHost.until(() -> row(list, second) != null, 5000));
    }

    @Test
    public void aSearchAfterAFailedListFiltersTheCachedList() throws IOException {
        // A pending user is listed, then hidden by switching to the rejected tab; the token is
        // then spoiled so reloading the pending tab fails on the server.
        String email = newUser(false);
        Activity users = open(homeAs("admin@example.com", "Admin123"), R.id.sideMenuItemUsers);
        RecyclerView list = users.findViewById(R.id.usersTableView);
        assertTrue(AppHost.until(() -> row(list, email) != null, 5000));
        users.findViewById(R.id.rejectedUsersBtn).performClick();
        assertTrue(AppHost.until(() -> row(list, email) == null, 5000));
        prefs("SocialPrefs").edit().putString("Token", "stale").commit();
        users.findViewById(R.id.inPendingUsersBtn).performClick();
        // The pending row still reappears although the request fails, so it comes from the list
        // kept from the first load; a search typed afterwards must filter that list rather than
        // empty it.
        assertTrue(AppHost.until(() -> row(list, email) != null, 5000));
        type(users, R.id.editUserSearchTxt, email);
        // The same 900 ms of looper time the other search steps use, to let the typed filter take
        // effect before the check.
        AppHost.idle(900);
        assertNotNull(row(list, email));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a user without a picture decodes to no bitmap, as on a phone
    public void aRecycledUserRowDropsTheFormerPhoto() throws IOException {
        // An 8×8 PNG is uploaded to the server's media endpoint; the URL it returns becomes one
        // registered user's profile image, while the other user has none.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + "media/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "image/png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, c.getOutputStream());
        String url = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("url").getAsString();
        String plain = newUser(false), pictured = "pic" + System.nanoTime() + "@example.com";
        call("POST", "users/register/", null, obj("email", pictured, "first_name", "Ana", "last_name", "Pop", "new_password1", PASS,
                "new_password2", PASS, "country", "RO", "county", "Iasi", "profile_image", url));
        Activity users = open(homeAs("admin@example.com", "Admin123"), R.id.sideMenuItemUsers);
        RecyclerView list = users.findViewById(R.id.usersTableView);
        assertTrue(AppHost.until(() -> row(list, pictured) != null, 5000));
        // none is the default avatar's bitmap; noPhoto checks that row 0 shows exactly that
        // picture, compared pixel by pixel with sameAs because each load yields a new drawable.
        Bitmap none = ((BitmapDrawable) users.getDrawable(R.drawable.social_default_user)).getBitmap();
        BooleanSupplier noPhoto = () -> row0Photo(list) instanceof BitmapDrawable && ((BitmapDrawable) row0Photo(list)).getBitmap().sameAs(none);
        // Searching for the pictured user binds row 0 with the photo; searching for the plain user
        // then rebinds that same position, which must show the default image again rather than
        // keep the earlier photo.
        type(users, R.id.editUserSearchTxt, pictured);
        AppHost.idle(900);
        assertTrue(AppHost.until(() -> row0Photo(list) != null && !noPhoto.getAsBoolean(), 5000));
        type(users, R.id.editUserSearchTxt, plain);
        AppHost.idle(900);
        assertTrue(noPhoto.getAsBoolean());
    }

    /**
     * Drawable in the profile image of the row at adapter position 0, or null while no holder is
     * bound there.
     */
    static android.graphics.drawable.Drawable row0Photo(RecyclerView list) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
        return h == null ? null : ((ImageView) h.itemView.findViewById(R.id.userCellProfileImg)).getDrawable();
    }

    @Test
    public void adminEditsAUsersProfile() throws IOException {
        String email = newUser(true);
        Activity users = open(homeAs("admin@example.com", "Admin123"), R.id.sideMenuItemUsers);
        RecyclerView list = users.findViewById(R.id.usersTableView);
        // the pending tab's list is in before the tab is changed, as a user sees it
        assertTrue(AppHost.until(() -> !((EditUsersVC) users).loader.getDialog().isShowing(), 5000));
        users.findViewById(R.id.acceptedUsersBtn).performClick();
        assertTrue(AppHost.until(() -> row(list, email) != null, 5000));
        // Tapping a row's main content opens the profile editor for that user, not for the admin.
        row(list, email).findViewById(R.id.userCellAllContent).performClick();
        Activity edit = AppHost.follow(users, 2000);
        assertTrue(edit instanceof EditProfileVC);
        EditText last = edit.findViewById(R.id.editProfileLastNameEditText);
        last.setText("Corectat");
        edit.findViewById(R.id.saveUserProfileBtn).performClick();
        assertTrue(AppHost.until(edit::isFinishing, 5000));
        assertEquals("Corectat", user("approved", email).get("last_name").getAsString());
        // Saving another user's profile must leave the admin as the logged-in user.
        assertEquals("admin@example.com", sh().getThisUser().getEmail());
    }

    // ---- helpers

    static SocialHandler sh() {
        return SocialHandler.Companion.getInstance();
    }

    static SharedPreferences prefs(String name) {
        // The Robolectric application hands out the same SharedPreferences the app uses, so tests
        // can seed and read them directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static HomeVC launch() {
        // Starts from the launcher intent, as a phone would, then follows whatever that first
        // screen opens; it must be HomeVC within 5 seconds.
        Activity home = AppHost.follow(AppHost.start(AppHost.launcherIntent()), 5000);
        assertTrue(home instanceof HomeVC);
        return (HomeVC) home;
    }

    /** Starts the app with stored credentials, so autologin signs the user in. */
    static HomeVC homeAs(String email, String password) {
        prefs("SocialPrefs").edit().putString("Email", email).putString("Password", password).commit();
        HomeVC home = launch();
        // Returns only once autologin has set the user, failing the test after 5 seconds
        // otherwise.
        assertTrue(AppHost.until(() -> sh().getThisUser() != null, 5000));
        return home;
    }

    /** Taps a side-menu item and returns the screen it opens. */
    static Activity open(Activity home, int item) {
        NavigationView nav = home.findViewById(R.id.side_menu_nav_view);
        // The menu is filled after the screen starts, so the item is polled for first; follow then
        // waits up to 3 seconds for the screen it opens.
        assertTrue(AppHost.until(() -> nav.getMenu().findItem(item) != null, 5000));
        nav.getMenu().performIdentifierAction(item, 0);
        Activity next = AppHost.follow(home, 3000);
        assertNotNull(next);
        return next;
    }

    /**
     * setText runs the field's TextWatchers, so the screen reacts as if the user had typed.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks "CAMERA" in the screen's photo dialog and answers with a small picture. */
    static void photo(Activity a, int button) {
        // A camera activity is registered with the package manager so the ACTION_IMAGE_CAPTURE
        // intent resolves; the dialog's cancel button is the camera choice, and the started intent
        // is answered with an 8×8 bitmap under 'data', the way a capture returns a thumbnail.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.name = "Camera";
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        a.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertCancelBtn).performClick();
        Intent shot = shadowOf(a).getNextStartedActivity();
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, data);
    }

    /** The row of the user with this email, or null. */
    static android.view.View row(RecyclerView list, String email) {
        // The position comes from the adapter's users list, not from the laid-out views, so a user
        // is found even when off screen; a new holder is created and bound for that position; null
        // when no user has the email.
        UserAdapter adapter = (UserAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getUsers().get(i).getEmail().equals(email)) {
                UserAdapter.UserViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, i);
                return holder.itemView;
            }
        }
        return null;
    }

    // ---- set-up and checks straight on the server

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // Arguments alternate key and value: a Number becomes a JSON number and anything else is
        // cast to String, so other types throw ClassCastException and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    static JsonElement call(String method, String path, String token, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The server expects 'Token <key>' in the Authorization header; a null token makes an
        // unauthenticated call.
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, since getInputStream would
        // throw there, so error bodies parse as JSON too.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String adminToken() throws IOException {
        // Logs in as the admin afresh on every call, so callers always get a valid admin token.
        return call("POST", "users/login/", null, obj("username", "admin@example.com", "password", "Admin123"))
                .getAsJsonObject().get("token").getAsString();
    }

    static JsonObject user(String state, String email) throws IOException {
        // Scans the server's list for that state ('pending', 'approved' or 'rejected') by email;
        // null when the user isn't in it.
        JsonArray list = call("GET", "users/list/" + state + "/", adminToken(), null).getAsJsonArray();
        for (JsonElement u : list) if (u.getAsJsonObject().get("email").getAsString().equals(email)) return u.getAsJsonObject();
        return null;
    }

    static String newUser(boolean approve) throws IOException {
        // Registers through the API with complete data; with approve true the admin then approves
        // the account so it can log in.
        String email = "acc" + System.nanoTime() + "@example.com";
        JsonObject b = obj("email", email, "first_name", "Ion", "last_name", "Popescu", "new_password1", PASS, "new_password2", PASS,
                "country", "RO", "county", "Iasi", "locality", "Centru", "birthdate", "1-1-1990", "push_token", "");
        call("POST", "users/register/", null, b);
        if (approve) {
            // The numeric id is taken from the pending list, because approval needs it and
            // registration's reply isn't read.
            int id = user("pending", email).get("id").getAsInt();
            call("POST", "users/approve/", adminToken(), obj("user_id", id));
        }
        return email;
    }
}
