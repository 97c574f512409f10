package pack.example.edward.book;

import android.app.*;
import android.content.*;
import android.support.design.widget.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.example.edward.book.R;
import com.google.firebase.messaging.*;
import com.google.gson.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.time.*;
import java.util.*;

import io.realm.*;
import kotlin.*;
import pack.example.edward.book.Activities.Social.Event.EventDetails.*;
import pack.example.edward.book.Activities.Social.Home.*;
import pack.example.edward.book.Activities.Social.Info.*;
import pack.example.edward.book.Activities.Social.Register.*;
import pack.example.edward.book.Activities.Social.Login.*;
import pack.example.edward.book.Activities.Social.News.*;
import pack.example.edward.book.Activities.Social.PushNotifications.*;
import pack.example.edward.book.Models.*;
import pack.example.edward.book.Models.Social.*;
import standin.backend.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsPushTest {
    /**
     * Account used both to log the app in and to query the backend; its password Admin123 appears
     * in login() and adminToken().
     */
    static final String ADMIN = "admin@example.com";
    BackendServer server;

    @Before
    public void setUp() {
        server = AppHost.backend();
        reset();
    }

    @After
    public void tearDown() {
        reset();
    }

    /** Fresh singletons, no books and no user stored: the splash loads the bundled books again. */
    static void reset() {
        // New singletons and one Realm transaction that deletes every Book and User row, so no
        // favourites, loaded books or logged-in user survive between tests.
        BookSingleton.Companion.setInstance(new BookSingleton());
        SocialHandler.Companion.setInstance(new SocialHandler());
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.where(Book.class).findAll().deleteAllFromRealm();
            r.where(User.class).findAll().deleteAllFromRealm();
        });
    }

    /** Logs in through the app's LoginVM, as the login screen does. */
    static void login() {
        // A one-slot array so the lambda can set it. Success sets it, failure throws an
        // AssertionError, and the wait fails after 5 s.
        boolean[] done = {false};
        LoginVM vm = new LoginVM();
        vm.setEmail(ADMIN);
        vm.setPassword("Admin123");
        vm.login(() -> { done[0] = true; return Unit.INSTANCE; }, e -> { throw new AssertionError(e); });
        assertTrue(AppHost.until(() -> done[0], 5000));
    }

    /** A POST to the stand-in server, as another device or the admin's web page would send it. */
    static JsonElement post(String path, String body, String token) throws Exception {
        // The URL is the backend base plus path, and a non-null token is sent as "Token <token>".
        // HttpURLConnection throws on an error status when the input stream is read, so a refused
        // request fails the calling test.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String adminToken() throws Exception {
        // Logs in without a token and returns the "token" field of the JSON reply.
        return post("users/login/", "{\"username\":\"" + ADMIN + "\",\"password\":\"Admin123\"}", null).getAsJsonObject().get("token").getAsString();
    }

    static HomeVC home() {
        // Starts the launcher activity and returns whichever activity it opens within 5 s, cast to
        // HomeVC.
        return (HomeVC) AppHost.follow(AppHost.start(AppHost.launcherIntent()), 5000);
    }

    static Activity menu(HomeVC home, int item) {
        // Idles briefly, fires the menu item by id as a tap would, and returns the activity it
        // starts within 2 s.
        AppHost.idle(100);
        ((NavigationView) home.findViewById(R.id.side_menu_nav_view)).getMenu().performIdentifierAction(item, 0);
        return AppHost.follow(home, 2000);
    }

    /**
     * Depth-first over the view tree: a TextView, which includes buttons and edit fields, yields
     * its text plus a newline; other views yield nothing. A group holding TextViews "A" and "B"
     * gives "A\nB\n".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void newsListOpensTheEventDetails() throws Exception {
        // nanoTime makes the title unique, so the search and list checks find this event and not
        // one left on the backend by an earlier run.
        String token = adminToken(), title = "Seara de vestiri " + System.nanoTime();
        // Start date is three days ahead, in d-M-yyyy form, at 18:00.
        post("events/add/", "{\"title\":\"" + title + "\",\"description\":\"Vestiri\",\"start_date\":\""
                + LocalDate.now().plusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("d-M-yyyy")) + " 18:00\","
                + "\"event_type\":1,\"duration\":60,\"country\":\"RO\",\"county\":\"Suceava\"}", token);
        // The pending list is filtered by the unique title, and its first entry's id is approved
        // so the event reaches the news list.
        JsonElement pending = post("events/list/pending/", "{\"page\":1,\"filters\":{\"search_key\":\"" + title + "\"}}", token);
        post("events/approve/", "{\"event_id\":" + pending.getAsJsonArray().get(0).getAsJsonObject().get("id") + "}", token);

        NewsVC news = (NewsVC) menu(home(), R.id.newsSideMenuBtn);
        RecyclerView list = news.findViewById(R.id.newsTableView);
        assertTrue(AppHost.until(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(title), 5000));
        list.getChildAt(0).findViewById(R.id.newsEventOpenDetailsBtn).performClick();
        Activity details = AppHost.follow(news, 1000);
        assertTrue(details instanceof EventDetailsVC);
        assertEquals(title, ((TextView) details.findViewById(R.id.eventDetailsTitle)).getText().toString());
    }

    @Test
    public void adminCreatesPreviewsAndSendsAPushNotification() {
        login();
        CreatePushNotificationVC create = (CreatePushNotificationVC) menu(home(), R.id.addPushNotificationSideMenuBtn);
        String title = "Anunt " + System.nanoTime();
        ((EditText) create.findViewById(R.id.createPushNotificationTitleTxt)).setText(title);
        ((EditText) create.findViewById(R.id.createPushNotificationDetailsTxt)).setText("Repetitie sambata la ora 10");
        // Create leads to a preview screen, which must echo the title and details and show a date
        // ending in " / " plus the current year.
        create.findViewById(R.id.createPusNotificationBtn).performClick();
        PreviewPushNotificationVC preview = (PreviewPushNotificationVC) AppHost.follow(create, 1000);

        assertEquals(title, ((TextView) preview.findViewById(R.id.previewPushNotificationNotifTitleTxt)).getText().toString());
        assertEquals("Repetitie sambata la ora 10", ((TextView) preview.findViewById(R.id.previewPushNotificationMessageTxt)).getText().toString());
        assertTrue(((TextView) preview.findViewById(R.id.previewPushNotificationDateTxt)).getText().toString()
                .endsWith(" / " + Calendar.getInstance().get(Calendar.YEAR)));

        // a refused send (stale token) shows the server's message and does not leave the loader up
        Context app = RuntimeEnvironment.getApplication();
        // The good token is saved, then replaced by "stale". The server's "Invalid token." must
        // show in a dialog, and any loader dialog, recognised by its description view, must be
        // closed.
        String good = app.getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE).getString("Token", "");
        app.getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE).edit().putString("Token", "stale").commit();
        preview.findViewById(R.id.previewPushSendBtn).performClick();
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Invalid token."), 5000));
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.dialogDocFinal_textView_description) != null) assertFalse(d.isShowing());

        // With the token restored, the send succeeds and the preview finishes. Resuming the create
        // screen then finishes it as well.
        app.getSharedPreferences("SocialPrefs", Context.MODE_PRIVATE).edit().putString("Token", good).commit();
        preview.findViewById(R.id.previewPushSendBtn).performClick();
        assertTrue(AppHost.until(preview::isFinishing, 5000));
        ReflectionHelpers.callInstanceMethod(create, "onResume");
        assertTrue(create.isFinishing());
    }

    @Test
    public void historyListsTheSentNotifications() throws Exception {
        String title = "Istoric " + System.nanoTime();
        post("notifications/add/", "{\"title\":\"" + title + "\",\"message\":\"Mesaj trimis\"}", adminToken());
        PushNotificationVC history = (PushNotificationVC) menu(home(), R.id.pushNotificationSideMenuBtn);
        RecyclerView list = history.findViewById(R.id.pushTableView);
        assertTrue(AppHost.until(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(title), 5000));
        assertTrue(texts(list.getChildAt(0)).contains("Mesaj trimis"));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsScreenAndANewTokenIsRegistered() {
        login();
        // Login comes first so that onNewToken has an account to register the device token with.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("myEventKey", "1"), "Eveniment", "A fost aprobat"));
        // The notification with id 0 must show the body, and its tap intent must open Home on the
        // screen titled "EVENIMENTELE MELE".
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("A fost aprobat", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        HomeVC home = AppHost.start(tap);
        assertEquals("EVENIMENTELE MELE", ((TextView) home.findViewById(R.id.homeActivityBar).findViewById(R.id.titleNavBar)).getText().toString());

        service.onNewToken("device-token-9");
        assertTrue(AppHost.until(() -> server.pushTokens(ADMIN).contains("device-token-9"), 5000));
    }

    @Test
    public void pushKeysPickTheScreen() {
        // a key leads to the same screen from the service's notification and from the splash screen's extras
        Object[][] keys = {{"bookKey", HomeVC.class, HomeScreen.Book}, {"myEventKey", HomeVC.class, HomeScreen.MyEvent},
                {"noticeKey", HomeVC.class, HomeScreen.Book}, {"pushNotificationKey", PushNotificationVC.class, null},
                {"newsKey", NewsVC.class, null}, {"userKey", LoginVC.class, null}};
        MyFirebaseMessagingService s = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each key is checked twice: through the service's notification intent, then through the
        // splash screen's extras after a full reset. Setting NewEvent first means a stale value
        // can't pass the HomeScreen check.
        for (Object[] c : keys) {
            String key = (String) c[0];
            SocialHandler.Companion.getInstance().setOpenHomeScreenForPushNotification(HomeScreen.NewEvent);
            s.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap(key, "1"), "T", "B"));
            assertEquals(key, ((Class<?>) c[1]).getName(), shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
            if (c[2] != null) assertEquals(key, c[2], SocialHandler.Companion.getInstance().getOpenHomeScreenForPushNotification());

            reset();
            Activity next = AppHost.follow(AppHost.start(AppHost.launcherIntent().putExtra(key, "1")), 5000);
            assertEquals(key, c[1], next == null ? null : next.getClass());
            if (c[2] != null) assertEquals(key, c[2], SocialHandler.Companion.getInstance().getOpenHomeScreenForPushNotification());
        }
        // a message with no data opens Home on the book
        s.onMessageReceived(new RemoteMessage("fcm", null, "T", "B"));
        assertEquals(HomeVC.class.getName(), shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aboutHelpAndTermsDoWhatTheirButtonsSay() {
        HomeVC home = home();
        Activity about = menu(home, R.id.aboutSideMenuBtn);
        assertTrue(about instanceof AboutVC);
        assertEquals("6.95", ((TextView) about.findViewById(R.id.appVersionTxt)).getText().toString());
        about.findViewById(R.id.sendMailToDevelopers).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT; that mail intent must be
        // ACTION_SEND to the support address.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findViewById(R.id.goToTerms).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.aboutActivityBar).findViewById(R.id.backSimpleBtn).performClick();
        assertTrue(about.isFinishing());

        Activity help = menu(home, R.id.helpSideMenuBtn);
        assertTrue(help instanceof HelpVC);
        help.findViewById(R.id.helpActivityBar).findViewById(R.id.backSimpleBtn).performClick();
        assertTrue(help.isFinishing());

        RegisterVC register = (RegisterVC) menu(home, R.id.registerSideMenuBtn);
        register.findViewById(R.id.registerGoTerms).performClick();
        // Register starts the terms screen for a result. The test starts it itself, presses
        // continue, and passes the result back through receiveResult so the checkbox becomes
        // checked.
        Intent termsIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        TermsConditionsVC terms = AppHost.start(termsIntent);
        assertTrue(((TextView) terms.findViewById(R.id.terms_id)).getText().toString().startsWith("Termeni"));
        terms.findViewById(R.id.settings_view_continue_id).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        shadowOf(register).receiveResult(termsIntent, Activity.RESULT_OK, shadowOf(terms).getResultIntent());
        assertTrue(((CheckBox) register.findViewById(R.id.termsRegisterRadioBtn)).isChecked());
    }
}
