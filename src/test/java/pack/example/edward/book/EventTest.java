/*
 * Drives each event feature through the real screens against the backend returned by
 * AppHost.backend(). Data a test needs is seeded beforehand through that server's HTTP API. Tests
 * log in through LoginVM, start from the launcher intent, and reach later screens with
 * AppHost.follow. They then click views and fill dialogs, and read the outcome from the screen or
 * from the server's event status and admin lists. The run tag goes into every title and email a
 * test creates, so rows from earlier runs against the same server do not match its searches.
 */
package pack.example.edward.book;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.example.edward.book.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;
import pack.example.edward.book.Activities.Social.Event.CreateEvent.CreateEventVC;
import pack.example.edward.book.Activities.Social.Event.EditEvents.EditEventsAdapter;
import pack.example.edward.book.Activities.Social.Event.EditEvents.EditEventsVC;
import pack.example.edward.book.Activities.Social.Event.EditEvents.EditEventsVM;
import pack.example.edward.book.Activities.Social.Event.EventDetails.EventDetailsVC;
import pack.example.edward.book.Activities.Social.Home.HomeAdapter;
import pack.example.edward.book.Activities.Social.Home.HomeVC;
import pack.example.edward.book.Activities.Social.LocalEvents.LocalEventsVC;
import pack.example.edward.book.Activities.Social.Login.LoginVM;
import pack.example.edward.book.Models.Social.EventStatus;
import pack.example.edward.book.Models.SocialHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each event job from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Password given to each registered test user; home uses it for any email that does not start
     * with admin.
     */
    private static final String PASS = "Parola123";
    /**
     * Base-36 text of the last eight decimal digits of nanoTime; for example, 12345678 becomes
     * 7clzi. JUnit builds a new instance per test, so each test gets its own tag.
     */
    private final String run = "R" + Long.toString(System.nanoTime() % 100000000L, 36);

    @Before
    public void reset() {
        // A new SocialHandler per test drops the user, events and lists held by the previous one.
        SocialHandler.Companion.setInstance(new SocialHandler());
        AppHost.backend();
    }

    @Test
    public void publicEventsPageByTenAndSearch() throws Exception {
        String admin = admin();
        // Twelve approved events, 3 to 14 days ahead, fill one page of ten and a second page of
        // two.
        for (int i = 0; i < 12; i++) approve(admin, addEvent(admin, "Pub" + run + " " + i, 3 + i, "Centru"));
        HomeVC home = home(null);
        menu(home, R.id.sideMenuItemNewEvents);
        type(home, R.id.searchHomeEditText, "Pub" + run);
        RecyclerView list = home.findViewById(R.id.homeTableView);
        // The first page holds ten rows. Scrolling to row 8 makes the adapter ask for the next
        // page, which brings the count to 12.
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 10, 8000));
        list.scrollToPosition(8);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 12, 8000));
        // The title at row 11 ending in " 11" shows the second page was appended after the first.
        assertTrue(((HomeAdapter) list.getAdapter()).getEvents().get(11).getTitle().endsWith(" 11"));
    }

    @Test
    public void closingABlankSearchAfterTappingTheField() {
        HomeVC home = home(null);
        menu(home, R.id.sideMenuItemNewEvents);
        EditText search = home.findViewById(R.id.searchHomeEditText);
        // Focus by touch stands for a tap on the field; the top search button must then drop that
        // focus although no text was typed.
        assertTrue(search.requestFocusFromTouch());
        home.findViewById(R.id.topSearchHomeBtn).performClick();
        assertTrue(!search.isFocused());
    }

    @Test
    public void myEventCancelThenReactivate() throws Exception {
        String email = newUser();
        String title = "Mine" + run;
        approve(admin(), addEvent(token(email, PASS), title, 4, "Centru"));
        HomeVC home = home(email);
        menu(home, R.id.sideMenuItemMyEvents);
        RecyclerView list = home.findViewById(R.id.homeTableView);
        // Waits for the first row to be bound and show Aprobat, the description of an approved
        // event.
        assertTrue(AppHost.until(() -> row(list, 0) != null && "Aprobat".equals(text(row(list, 0), R.id.statusEventCell)), 8000));
        // The middle button cancels the event, and confirm accepts the app's question; the server
        // then holds status 3.
        row(list, 0).findViewById(R.id.eventCellMiddleBtn).performClick();
        confirm();
        assertTrue(AppHost.until(() -> EventStatus.canceled.description().equals(text(row(list, 0), R.id.statusEventCell)), 8000));
        assertEquals(3, AppHost.backend().eventStatus(title));
        // The right button reactivates the canceled event, which puts it back to pending, code 0
        // on the server.
        row(list, 0).findViewById(R.id.eventCellRightBtn).performClick();
        confirm();
        status(title, 0);
        // The wait's result is ignored, so the assertion below reports the text actually shown.
        AppHost.until(() -> EventStatus.pending.description().equals(text(row(list, 0), R.id.statusEventCell)), 3000);
        assertEquals(EventStatus.pending.description(), text(row(list, 0), R.id.statusEventCell));
    }

    @Test
    public void createEventWithMapPoint() throws Exception {
        String email = newUser();
        HomeVC home = home(email);
        menu(home, R.id.sideMenuItemAddEvent);
        // follow returns the activity started from home, typed here as CreateEventVC.
        CreateEventVC vc = AppHost.follow(home, 3000);
        String title = "New" + run;
        type(vc, R.id.createEventTitleTxt, title);
        // Index 0 in both pickers takes the first type and the first country the app loaded.
        pick(vc, R.id.createEventCategoryPickerView, 0);
        pick(vc, R.id.createEventCountryPickerView, 0);
        // Ten days ahead keeps the start valid for a new event whatever the current date.
        vc.findViewById(R.id.createEventDatePicherView).performClick();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 10);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(20);
        // The duration uses a time dialog too: 1 hour 30 minutes, which the server later holds as
        // 90.
        time(vc, R.id.createEventTimePickerView, 18, 30);
        time(vc, R.id.createEventDurationPickerView, 1, 30);
        type(vc, R.id.createEventCountyTxt, "Ia\u0219i");
        type(vc, R.id.createEventLocalityTxt, "Copou");
        type(vc, R.id.createEventDetailsTxt, "Sear\u0103 de c\u00e2nt\u0103ri");
        // The map arrives through a callback, so the test waits for it. The tap at 47.2, 27.6 then
        // goes straight to the map's click listener.
        AppHost.until(() -> map(vc, R.id.createEventMap) != null, 2000);
        map(vc, R.id.createEventMap).getOnMapClickListener().onMapClick(new LatLng(47.2, 27.6));
        // Registers an activity with a filter for the image capture action, so that intent
        // resolves when the app starts it.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Shot");
        shadowOf(vc.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter shots = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        shots.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(vc.getPackageManager()).addIntentFilterForActivity(camera, shots);
        vc.findViewById(R.id.createEventMotoBtn).performClick();
        // Pressing socialAlertCancelBtn in the dialog opened by the photo button is what starts
        // the capture request read on the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertCancelBtn).performClick();
        Intent shot = shadowOf(vc).getNextStartedActivityForResult().intent;
        // Returns a 40 by 30 bitmap in the data extra, which must make the photo preview visible.
        shadowOf(vc).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, vc.findViewById(R.id.createEventMoto).getVisibility());
        vc.findViewById(R.id.createEventCreateBtn).performClick();
        // Status 0 on the server means the new event waits for approval.
        status(title, 0);
        JsonObject e = adminFind("pending", title);
        assertTrue(e.has("image"));
        assertEquals(90, e.get("duration").getAsInt());
        assertEquals(47.2, e.get("lat").getAsDouble(), 1e-6);
        // The server holds start_date in d-M-yyyy H:mm form, so the picked 18:30 appears at its
        // end.
        assertTrue(e.get("start_date").getAsString().endsWith(" 18:30"));
        assertEquals("Copou", e.get("locality").getAsString());
    }

    @Test
    public void editEventAsksForReason() throws Exception {
        String email = newUser();
        String title = "Edit" + run;
        approve(admin(), addEvent(token(email, PASS), title, 6, "Centru"));
        HomeVC home = home(email);
        menu(home, R.id.sideMenuItemMyEvents);
        RecyclerView list = home.findViewById(R.id.homeTableView);
        assertTrue(AppHost.until(() -> row(list, 0) != null, 8000));
        row(list, 0).findViewById(R.id.editEventFromCellBtn).performClick();
        CreateEventVC vc = AppHost.follow(home, 3000);
        // addEvent dates each event at 18:00 with a 60-minute duration, which the edit screen must
        // show as 18:00 and 1 h 0 min.
        assertEquals("18:00", text(vc.getWindow().getDecorView(), R.id.createEventTimeTxt));
        assertEquals("1 h 0 min", text(vc.getWindow().getDecorView(), R.id.createEventDurationTxt));
        type(vc, R.id.createEventDetailsTxt, "Descriere nou\u0103");
        vc.findViewById(R.id.createEventCreateBtn).performClick();
        // Saving an edit opens a dialog asking for a reason, which reaches the server as
        // updated_reason.
        Dialog reason = ShadowDialog.getLatestDialog();
        type(reason, R.id.socialInsertAlertMsg, "Alt program");
        reason.findViewById(R.id.socialInsertAlertBtn).performClick();
        // After the edit the approved event is back to pending, code 0.
        status(title, 0);
        JsonObject e = adminFind("pending", title);
        assertEquals("Descriere nou\u0103", e.get("description").getAsString());
        assertEquals("Alt program", e.get("updated_reason").getAsString());
    }

    @Test
    public void adminMovesAnEventThroughItsStates() throws Exception {
        String title = "Adm" + run;
        // A pending event from a new user, which the admin's screen then moves from 0 to 1, 3, 0
        // and finally 2.
        addEvent(token(newUser(), PASS), title, 5, "Centru");
        HomeVC home = home("admin@example.com");
        menu(home, R.id.sideMenuItemEditEvents);
        EditEventsVC vc = AppHost.follow(home, 3000);
        // Tab 0 stays on the tab the screen opens with, and the right button acts there without a
        // confirmation dialog.
        adminAct(vc, title, 0, R.id.eventCellRightBtn, false);
        status(title, 1);
        adminAct(vc, title, R.id.acceptedEventsBtn, R.id.eventCellMiddleBtn, true);
        status(title, 3);
        adminAct(vc, title, R.id.canceledEventsBtn, R.id.eventCellRightBtn, true);
        status(title, 0);
        adminAct(vc, title, R.id.inPendingEventsBtn, R.id.eventCellLeftBtn, true);
        status(title, 2);
    }

    @Test
    public void adminSearchPagesFromOneForNewTextAndWhenClosed() throws Exception {
        String admin = admin();
        // The Pag events start 300 to 311 days ahead and Oth one day ahead. The check after
        // closing the search expects a title without the Pag prefix at the top of page 1.
        addEvent(admin, "Oth" + run, 1, "Centru");
        for (int i = 0; i < 12; i++) addEvent(admin, "Pag" + run + " " + i, 300 + i, "Centru");
        HomeVC home = home("admin@example.com");
        menu(home, R.id.sideMenuItemEditEvents);
        EditEventsVC vc = AppHost.follow(home, 3000);
        RecyclerView list = vc.findViewById(R.id.editEventsTableView);
        searchTwoPages(vc, list, "Pag" + run);
        // a new search text starts again at page 1: "... 1", "... 10" and "... 11"
        type(vc, R.id.editEventsSearchTxt, "Pag" + run + " 1");
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 3, 8000));
        // Searching the full prefix again must start over at page 1 and page the same way as the
        // first time.
        searchTwoPages(vc, list, "Pag" + run);
        // closing the search shows page 1 of the whole list
        vc.findViewById(R.id.editEventsTopSearchBtn).performClick();
        assertTrue(AppHost.until(() -> !((EditEventsAdapter) list.getAdapter()).getEvents().get(0).getTitle().startsWith("Pag" + run), 8000));
    }

    @Test
    public void typeAndCountryPickersWithNothingLoadedYetJustClose() throws Exception {
        HomeVC home = home(newUser());
        SocialHandler so = SocialHandler.Companion.getInstance();
        // Waits until both lists have loaded once, so a late load cannot refill them after they
        // are emptied below.
        assertTrue(AppHost.until(() -> !so.getTypeEventList().isEmpty() && !so.getCountryList().isEmpty(), 5000));
        so.setTypeEventList(new ArrayList<>());
        so.setCountryList(new ArrayList<>());
        menu(home, R.id.sideMenuItemNewEvents);
        home.findViewById(R.id.homeOpenFilterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.filterTypePicker).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.customOkPickerBtn).performClick();
        // With empty lists the type picker must still open and close on OK; the filter is then
        // cancelled.
        filter.findViewById(R.id.filterCancelPickerBtn).performClick();
        menu(home, R.id.sideMenuItemAddEvent);
        CreateEventVC vc = AppHost.follow(home, 3000);
        pick(vc, R.id.createEventCategoryPickerView, 0);
        pick(vc, R.id.createEventCountryPickerView, 0);
        // With no type loaded, picking index 0 leaves the category text empty.
        assertEquals("", text(vc.getWindow().getDecorView(), R.id.createEventCategoryTxt));
    }

    @Test
    public void aFailedAdminListLeavesThePublicListAlone() {
        // Keeps the list object the public screen uses; identity, not content, is compared after
        // the failure.
        List<pack.example.edward.book.Models.Social.Event> shown = SocialHandler.Companion.getInstance().getEvents();
        EditEventsVM vm = new EditEventsVM();
        // With no one logged in after reset, the request is expected to end in responseError.
        vm.getEventFromServerBySelection();
        assertTrue(AppHost.until(() -> vm.getResponseError().getValue() != null, 8000));
        assertTrue(shown == SocialHandler.Companion.getInstance().getEvents());
    }

    @Test
    public void filterByLocalityAndDates() throws Exception {
        String admin = admin();
        // Both events share a locality but start 5 and 50 days ahead, so a 20-day window from
        // today keeps only FilA.
        approve(admin, addEvent(admin, "FilA" + run, 5, "Loc" + run));
        approve(admin, addEvent(admin, "FilB" + run, 50, "Loc" + run));
        HomeVC home = home(null);
        menu(home, R.id.sideMenuItemNewEvents);
        RecyclerView list = home.findViewById(R.id.homeTableView);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() > 1, 8000));
        home.findViewById(R.id.homeOpenFilterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        type(filter, R.id.filterCityTxt, "Loc" + run);
        Calendar day = Calendar.getInstance();
        filter.findViewById(R.id.filterStartDatePicker).performClick();
        // setDate fills the date dialog opened by the click just before it.
        setDate(day);
        day.add(Calendar.DAY_OF_MONTH, 20);
        filter.findViewById(R.id.filterEndDatePicker).performClick();
        setDate(day);
        filter.findViewById(R.id.filterSavePickerBtn).performClick();
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 1, 8000));
        assertEquals("FilA" + run, ((HomeAdapter) list.getAdapter()).getEvents().get(0).getTitle());
    }

    @Test
    public void eventDetailsShowTextsPinAndNavigation() throws Exception {
        String admin = admin();
        String title = "Det" + run;
        approve(admin, addEvent(admin, title, 7, "Centru"));
        HomeVC home = home(null);
        menu(home, R.id.sideMenuItemNewEvents);
        type(home, R.id.searchHomeEditText, title);
        RecyclerView list = home.findViewById(R.id.homeTableView);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null
                && title.equals(text(row(list, 0), R.id.titleEventCell)), 8000));
        row(list, 0).findViewById(R.id.eventCellSelectCell).performClick();
        EventDetailsVC vc = AppHost.follow(home, 3000);
        View root = vc.getWindow().getDecorView();
        assertEquals(title, text(root, R.id.eventDetailsTitle));
        assertEquals("Aprobat", text(root, R.id.detailsEventStateTxt));
        assertEquals("Sear\u0103 de c\u00e2nt\u0103ri", text(root, R.id.detailsEventDescriptionTxt));
        assertEquals(View.VISIBLE, vc.findViewById(R.id.detailsEventImg).getVisibility());
        // The wait's result is ignored; the lines below fail with their own error if the map or
        // its marker never appears.
        AppHost.until(() -> map(vc, R.id.detailsEventMap) != null && !map(vc, R.id.detailsEventMap).getMarkers().isEmpty(), 2000);
        Marker pin = map(vc, R.id.detailsEventMap).getMarkers().get(0);
        assertEquals(title, pin.getTitle());
        vc.findViewById(R.id.detailsEventOpenNavigationBtn).performClick();
        Intent nav = shadowOf(vc).getNextStartedActivity();
        // The navigation link carries the event's point from addEvent, 47.1,27.5, as its
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=47.1,27.5", nav.getDataString());
    }

    @Test
    public void localEventsMapListSearchAndMyLocation() {
        HomeVC home = home(null);
        menu(home, R.id.localEventSideMenuBtn);
        LocalEventsVC vc = AppHost.follow(home, 3000);
        // Waits for at least three markers from the server's events before searching.
        assertTrue(AppHost.until(() -> map(vc, R.id.localEventsMap) != null && map(vc, R.id.localEventsMap).getMarkers().size() >= 3, 8000));
        vc.findViewById(R.id.topSearchLocalEventBtn).performClick();
        type(vc, R.id.searchLocalEventsEditText, "Suceava");
        RecyclerView list = vc.findViewById(R.id.localEventsTableView);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null, 5000));
        // Selecting the single Suceava row moves the map camera to that event's point at latitude
        // 47.67.
        row(list, 0).findViewById(R.id.localEventSelectCell).performClick();
        AppHost.idle(50);
        assertEquals(47.67, map(vc, R.id.localEventsMap).getCameraPosition().target.latitude, 1e-6);
        // the location permission is asked, then granted: the screen goes on to find the user
        vc.findViewById(R.id.localEventsGetMyLocation).performClick();
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        LocationManager lm = (LocationManager) vc.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The permissions are granted and both providers are enabled before the result is
        // delivered by hand with request code 1.
        vc.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(25.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // The same fix is sent from both providers, so whichever one the screen listens to reports
        // 45.5, 25.5.
        here.setProvider(LocationManager.GPS_PROVIDER);
        shadowOf(lm).simulateLocation(here);
        AppHost.idle(50);
        assertEquals(45.5, map(vc, R.id.localEventsMap).getCameraPosition().target.latitude, 1e-6);
    }

    // ---- the app's own paths used by the jobs

    private static HomeVC home(String email) {
        // With an email, logging in through LoginVM first stores the user in SocialHandler, so the
        // launched app starts signed in. Admin emails take the admin password, and the wait's
        // result is not checked.
        if (email != null) {
            LoginVM vm = new LoginVM();
            vm.setEmail(email);
            vm.setPassword(email.startsWith("admin") ? "Admin123" : PASS);
            vm.login(() -> Unit.INSTANCE, e -> Unit.INSTANCE);
            AppHost.until(() -> SocialHandler.Companion.getInstance().getThisUser() != null, 8000);
        }
        // follow waits up to 5000 ms for HomeVC after the launcher activity, and the 300 ms idle
        // lets the screen begin loading.
        HomeVC home = AppHost.follow(AppHost.start(AppHost.launcherIntent()), 5000);
        AppHost.idle(300);
        return home;
    }

    private static void menu(Activity home, int item) {
        NavigationView nav = home.findViewById(R.id.side_menu_nav_view);
        // performIdentifierAction returns false when no menu item has that id, which fails the
        // test at once.
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        AppHost.idle(100);
    }

    /**
     * Opens tab unless it is 0, searches the title, and waits until it is the only row. It then
     * presses button and, when confirm is true, accepts the dialog.
     */
    private static void adminAct(EditEventsVC vc, String title, int tab, int button, boolean confirm) {
        if (tab != 0) vc.findViewById(tab).performClick();
        AppHost.idle(100);
        type(vc, R.id.editEventsSearchTxt, title);
        RecyclerView list = vc.findViewById(R.id.editEventsTableView);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null
                && title.equals(text(row(list, 0), R.id.titleEventCell)), 8000));
        row(list, 0).findViewById(button).performClick();
        if (confirm) confirm();
    }

    /**
     * Expects ten rows on the first page, the first one matching the text. Scrolling to row 8 must
     * then bring the other two.
     */
    private static void searchTwoPages(EditEventsVC vc, RecyclerView list, String text) {
        type(vc, R.id.editEventsSearchTxt, text);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 10
                && ((EditEventsAdapter) list.getAdapter()).getEvents().get(0).getTitle().startsWith(text), 8000));
        list.scrollToPosition(8);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 12, 8000));
    }

    /**
     * Polls the backend until the event holds code, using the codes EventStatus.build maps: 0
     * pending, 1 approved, 2 rejected, 3 canceled.
     */
    private static void status(String title, int code) {
        assertTrue(AppHost.until(() -> AppHost.backend().eventStatus(title) == code, 8000));
    }

    private static void type(Object screen, int id, String text) {
        ((EditText) (screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id))).setText(text);
    }

    /**
     * Null while the position has no bound view holder, for example before the list lays out, so
     * waits treat that row as not ready.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /**
     * A null root gives null, so a missing row compares unequal instead of throwing.
     */
    private static String text(View root, int id) {
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Accepts the most recently shown dialog.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.socialAlertAcceptBtn).performClick();
    }

    /**
     * Opens the picker dialog, sets its NumberPicker to index, and presses OK.
     */
    private static void pick(Activity vc, int opener, int index) {
        vc.findViewById(opener).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPickerView)).setValue(index);
        d.findViewById(R.id.customOkPickerBtn).performClick();
    }

    /**
     * Sets the time dialog opened by the view and accepts it; the short idle lets the app apply
     * the value.
     */
    private static void time(Activity vc, int opener, int hour, int minute) {
        vc.findViewById(opener).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(20);
    }

    /**
     * Fills and accepts the latest dialog, which must be the date dialog just opened.
     */
    private static void setDate(Calendar day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(20);
    }

    /**
     * getMapAsync hands the map over on a callback, and the 10 ms idle gives it a chance to run;
     * null means the map is not ready yet.
     */
    private static GoogleMap map(FragmentActivity vc, int fragment) {
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) vc.getSupportFragmentManager().findFragmentById(fragment)).getMapAsync(m -> found[0] = m);
        AppHost.idle(10);
        return found[0];
    }

    // ---- server data through its HTTP API

    private String newUser() throws Exception {
        // The email joins the lowercased run tag with the last three digits of nanoTime, so two
        // users in one test differ.
        String email = "ev" + run.toLowerCase() + System.nanoTime() % 1000 + "@example.com";
        JsonObject b = json("{'first_name':'Ion','last_name':'Pop','new_password1':'%s','new_password2':'%s','country':'RO',"
                + "'county':'Iasi','locality':'Centru','email':'%s'}", PASS, PASS, email);
        // Registration leaves the user pending; the admin finds it by email in the pending list
        // and approves it so it can log in.
        call("users/register/", b, null);
        String admin = admin();
        for (JsonElement u : call("users/list/pending/", null, admin).getAsJsonArray())
            if (u.getAsJsonObject().get("email").getAsString().equals(email))
                call("users/approve/", json("{'user_id':%d}", u.getAsJsonObject().get("id").getAsInt()), admin);
        return email;
    }

    private static String admin() throws Exception {
        return token("admin@example.com", "Admin123");
    }

    private static String token(String email, String password) throws Exception {
        // Logs in over HTTP and returns the token field of the reply.
        return call("users/login/", json("{'username':'%s','password':'%s'}", email, password), null).getAsJsonObject().get("token").getAsString();
    }

    /** Adds an event dated daysAhead days from now at 18:00 (Iasi, lat 47.1, lng 27.5) and returns its title. */
    private static String addEvent(String token, String title, int daysAhead, String locality) throws Exception {
        // Each event gets the same description, type 1, duration 60 and point 47.1, 27.5, plus an
        // image under the server's media path. The start is daysAhead days from now at 18:00,
        // written as d-M-yyyy H:mm.
        JsonObject b = json("{'title':'%s','description':'Sear\u0103 de c\u00e2nt\u0103ri','image':'%smedia/1/','start_date':'%s','event_type':1,"
                + "'duration':60,'country':'Rom\u00e2nia','county':'Ia\u0219i','locality':'%s','lat':47.1,'lng':27.5}", title,
                AppHost.backend().baseUrl(), LocalDateTime.now().plusDays(daysAhead).withHour(18).withMinute(0)
                .format(DateTimeFormatter.ofPattern("d-M-yyyy H:mm")), locality);
        call("events/add/", b, token);
        return title;
    }

    private static void approve(String admin, String title) throws Exception {
        // Approval needs the event id, found by title in the admin's pending list.
        call("events/approve/", json("{'event_id':%d}", adminFind("pending", title).get("id").getAsInt()), admin);
    }

    private static JsonObject adminFind(String state, String title) throws Exception {
        // The search key narrows the list and an exact title match picks the row; no match fails
        // the test with an AssertionError.
        for (JsonElement e : call("events/list/" + state + "/", json("{'filters':{'search_key':'%s'}}", title), admin()).getAsJsonArray())
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) return e.getAsJsonObject();
        throw new AssertionError("no " + state + " event " + title);
    }

    private static JsonObject json(String format, Object... args) {
        // Fills the format, then parses the single-quoted text leniently into a JsonObject.
        return new JsonParser().parse(String.format(format, args)).getAsJsonObject();
    }

    private static JsonElement call(String path, JsonObject body, String token) throws Exception {
        // A null body makes the call a GET and any body a POST; AccountTest.call sends it with the
        // given token.
        return AccountTest.call(body == null ? "GET" : "POST", path, token, body);
    }
}
