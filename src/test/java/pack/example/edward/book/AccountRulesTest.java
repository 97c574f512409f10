/*
 * Checks the rules the account screens depend on, then three failure paths through the real
 * screens. The first three tests call the Kotlin validators and extractServerError directly and
 * compare exact message strings, so any change to those texts breaks them. The other three call
 * AppHost.backend() to start the server and point the app at it, reuse AccountTest's helpers to
 * seed SharedPreferences and open screens, and poll with AppHost.until while the main looper runs.
 */
package pack.example.edward.book;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.example.edward.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.UnknownHostException;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import pack.example.edward.book.Activities.Social.User.EditProfile.RasswordReset.PasswordResetVM;
import pack.example.edward.book.Activities.Social.User.EditUsers.EditUsersVC;
import pack.example.edward.book.Models.BookSingleton;
import pack.example.edward.book.Models.Social.User;
import pack.example.edward.book.Models.SocialHandler;
import pack.example.edward.book.Models.Util.ExtensionsKt;
import pack.example.edward.book.Models.Util.Validator;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pack.example.edward.book.Models.Util.ValidatorKt.validateBirthdate;
import static pack.example.edward.book.Models.Util.ValidatorKt.validatePasswordWithConfirmPassword;
import static pack.example.edward.book.Models.Util.ValidatorKt.validateString;

/** The rules the account jobs rest on: form validators, server error text, an expired session. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void emailAndPasswordRules() {
        // Empty input must give the fill-in message and a malformed address the invalid-address
        // one, so the empty check has to run before the format check.
        assertEquals("Completati adresa de email!", validateString("", Validator.Email));
        assertEquals("Adresa de email este invalida!", validateString("ana@", Validator.Email));
        assertNull(validateString("ana@example.com", Validator.Email));
        // Each failing password breaks a different rule, so the expected text shows which rule is
        // reported: 'Ab1' is too short, 'abcdef1' lacks a capital, 'Abcdefg' lacks a digit;
        // 'Abcdef1' meets all of them.
        assertEquals("Parola este prea scurt!", validateString("Ab1", Validator.Password));
        assertEquals("Parola trebuie sa contina cel putin o litera mare!", validateString("abcdef1", Validator.Password));
        assertEquals("Parola trebuie sa contina cel putin o cifra!", validateString("Abcdefg", Validator.Password));
        assertNull(validateString("Abcdef1", Validator.Password));
        assertEquals("Parola nu corespunde cu cea de confirmare!", validatePasswordWithConfirmPassword("Abcdef1", "abcdef1"));
        assertNull(validatePasswordWithConfirmPassword("Abcdef1", "Abcdef1"));
    }

    @Test
    public void namesPinAndAgeRules() {
        assertEquals("Completati numele!", validateString(" ", Validator.FirstName));
        // 'Io' (2 letters) fails and 'Ion' (3) passes; a 2-digit PIN fails and 3 digits pass, so
        // both minimums are three characters.
        assertEquals("Prenumele este prea scurt!", validateString("Io", Validator.LastName));
        assertNull(validateString("Ion", Validator.FirstName));
        assertEquals("Pinul este prea scurt!", validateString("12", Validator.Pin));
        assertNull(validateString("123", Validator.Pin));
        // Twelve years ago must be refused and thirteen years plus one day accepted; the extra day
        // keeps the accepted date clear of the exact thirteenth birthday, where the moment of the
        // call could tip the result.
        Calendar twelve = Calendar.getInstance();
        twelve.add(Calendar.YEAR, -12);
        assertEquals("Completați anul nașterii!", validateBirthdate(twelve.getTime()));
        Calendar thirteen = Calendar.getInstance();
        thirteen.add(Calendar.YEAR, -13);
        thirteen.add(Calendar.DAY_OF_MONTH, -1);
        assertNull(validateBirthdate(thirteen.getTime()));
    }

    @Test
    public void serverErrorTextIsTheFirstFieldOfTheBody() {
        // The text is the first value in the JSON body: a string field as it is, an array field by
        // its first element.
        assertEquals("PIN gresit.", ExtensionsKt.extractServerError(http(400, "{\"detail\":\"PIN gresit.\"}")));
        assertEquals("Email existent.", ExtensionsKt.extractServerError(http(400, "{\"email\":[\"Email existent.\"]}")));
        // A 404 body is not read even when it has a detail; the result is the exception's own
        // message, the same fallback a blank 400 body gets.
        assertEquals("HTTP 404 Response.error()", ExtensionsKt.extractServerError(http(404, "{\"detail\":\"x\"}")));
        assertEquals("HTTP 400 Response.error()", ExtensionsKt.extractServerError(http(400, " ")));
        // Plain text, HTML, a top-level array and an empty object all fall back to the exception's
        // message; each body is passed as the assertion message so a failure names its case.
        for (String body : new String[]{"Cerere greșită", "<html><body>Bad Request</body></html>", "[\"x\"]", "{}"})
            assertEquals(body, "HTTP 400 Response.error()", ExtensionsKt.extractServerError(http(400, body)));
        assertEquals(ExtensionsKt.getInternetConnectionError(),
                ExtensionsKt.extractServerError(new UnknownHostException("Unable to resolve host \"example\"")));
    }

    @Test
    public void aWrongPinShowsTheServersText() {
        AppHost.backend();
        PasswordResetVM vm = new PasswordResetVM();
        vm.setFromRecoverPasswordScreen(true);
        vm.setEmail("admin@example.com");
        vm.setPinOldPass("000");
        vm.setNewPassword("Noua123");
        vm.setConfirmPassword("Noua123");
        // A one-element array lets the callback store the message for the polling test thread; the
        // Kotlin function types return Unit, hence kotlin.Unit.INSTANCE.
        String[] shown = new String[1];
        vm.recoverPassword(() -> kotlin.Unit.INSTANCE, msg -> {
            shown[0] = msg;
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(AppHost.until(() -> shown[0] != null, 5000));
        assertEquals("PIN gresit.", shown[0]);
    }

    @Test
    public void anExpiredTokenAtLogoutLogsTheUserOutLocally() {
        // Fresh singletons and an emptied Realm user keep earlier logins out; the user is then set
        // in memory with the stored token 'expired', which the test expects the server to refuse
        // at logout.
        AppHost.backend();
        SocialHandler.Companion.setInstance(new SocialHandler());
        BookSingleton.Companion.setInstance(new BookSingleton());
        SocialHandler.Companion.getInstance().removeUserFromRealm();
        User me = new User();
        me.setEmail("old@example.com");
        SocialHandler.Companion.getInstance().setThisUser(me);
        AccountTest.prefs("SocialPrefs").edit().putString("Email", "old@example.com").putString("Token", "expired").commit();
        Activity home = AccountTest.launch();
        NavigationView nav = home.findViewById(R.id.side_menu_nav_view);
        assertTrue(AppHost.until(() -> nav.getMenu().findItem(R.id.sideMenuItemLogout) != null, 5000));
        nav.getMenu().performIdentifierAction(R.id.sideMenuItemLogout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
        // Although the logout request fails, the local session must still go: user cleared, token
        // emptied, and the re-login alert shown.
        assertTrue(AppHost.until(() -> SocialHandler.Companion.getInstance().getThisUser() == null, 5000));
        assertEquals("", AccountTest.prefs("SocialPrefs").getString("Token", ""));
        assertTrue(AppHost.until(() -> "Ați fost delogat. Vă rugăm să vă relogați!".equals(alertText()), 2000));
    }

    @Test
    public void aRefusedApprovalShowsTheErrorAndHidesTheLoader() throws Exception {
        AppHost.backend();
        SocialHandler.Companion.setInstance(new SocialHandler());
        BookSingleton.Companion.setInstance(new BookSingleton());
        SocialHandler.Companion.getInstance().removeUserFromRealm();
        String pending = AccountTest.newUser(false);
        Activity users = AccountTest.open(AccountTest.homeAs("admin@example.com", "Admin123"), R.id.sideMenuItemUsers);
        RecyclerView list = users.findViewById(R.id.usersTableView);
        assertTrue(AppHost.until(() -> AccountTest.row(list, pending) != null, 5000));
        // The token is spoiled only after the list has loaded, so listing succeeds and only the
        // approval request fails.
        AccountTest.prefs("SocialPrefs").edit().putString("Token", "expired").commit();
        AccountTest.row(list, pending).findViewById(R.id.userCellRightBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
        assertTrue(AppHost.until(() -> "Invalid token.".equals(alertText()), 5000));
        // The screen's progress dialog must be dismissed on this error path too, not left
        // spinning.
        assertFalse(((EditUsersVC) users).loader.getDialog().isShowing());
    }

    /**
     * Message of the newest dialog's server alert, or null when no dialog exists or it lacks that
     * view, so polls can call equals on a constant string.
     */
    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : d.findViewById(R.id.socialServerAlertMsg);
        return msg == null ? null : msg.getText().toString();
    }

    static HttpException http(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
    }
}
