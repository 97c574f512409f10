/*
 * Checks the rules under the event screens without calling a server. These cover field validators,
 * how an event opened for edit fills CreateEventVM, status codes, when HomeAdapter asks for the
 * next page, and which keys Filter sends. Events come from the event helper, which parses a JSON
 * object shaped like a server reply and builds an Event from it.
 */
package pack.example.edward.book;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.example.edward.book.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import io.reactivex.subjects.PublishSubject;
import pack.example.edward.book.Activities.Social.Event.CreateEvent.CreateEventVM;
import pack.example.edward.book.Activities.Social.Home.EventSetNewState;
import pack.example.edward.book.Activities.Social.Home.EventSetNewStateObj;
import pack.example.edward.book.Activities.Social.Home.HomeAdapter;
import pack.example.edward.book.Activities.Social.Home.HomeScreen;
import pack.example.edward.book.Models.Social.Event;
import pack.example.edward.book.Models.Social.EventBaseList;
import pack.example.edward.book.Models.Social.EventStatus;
import pack.example.edward.book.Models.Social.Filter;
import pack.example.edward.book.Models.Social.TypeEvent;
import pack.example.edward.book.Models.SocialHandler;
import pack.example.edward.book.Models.Util.Validator;
import pack.example.edward.book.Models.Util.ValidatorKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the event jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    @Test
    public void eventFieldsAreValidated() {
        // An hour on either side of now gives a start that is clearly past or future, whatever the
        // time of day.
        Date past = new Date(System.currentTimeMillis() - 3600_000L);
        Date future = new Date(System.currentTimeMillis() + 3600_000L);
        // A null result means valid and a non-null one is the error. A past start is rejected
        // unless the second argument is true, and a null date is rejected even then.
        assertNotNull(ValidatorKt.validateStartEventDate(past, false));
        assertNull(ValidatorKt.validateStartEventDate(past, true));
        assertNull(ValidatorKt.validateStartEventDate(future, false));
        assertNotNull(ValidatorKt.validateStartEventDate(null, true));
        // 10 is the smallest accepted duration here; 9 fails and a missing duration fails too.
        assertNotNull(ValidatorKt.validateDurationEvent(9));
        assertNull(ValidatorKt.validateDurationEvent(10));
        assertNotNull(ValidatorKt.validateDurationEvent(null));
        assertNotNull(ValidatorKt.validateHourEvent(18, null));
        // "Scurt" has 5 characters and "Destul" has 6, so the description rule rejects the first
        // and accepts the second.
        assertNotNull(ValidatorKt.validateString("Scurt", Validator.EventDescription));
        assertNull(ValidatorKt.validateString("Destul", Validator.EventDescription));
        assertNotNull(ValidatorKt.validateCoordonate(null));
        assertNull(ValidatorKt.validateCoordonate(new LatLng(47.1, 27.5)));
    }

    @Test
    public void anEventOpenedForEditKeepsItsDateTimeDurationAndPointEvenInThePast() {
        // A fresh SocialHandler keeps events from other tests out of the one opened here.
        SocialHandler.Companion.setInstance(new SocialHandler());
        // The start lies in 2020, so validateFields passing shows a past date is accepted for an
        // event being edited.
        Event e = event(5, "03-05-2020 18:30");
        SocialHandler.Companion.getInstance().setEventForOpen(e);
        CreateEventVM vm = new CreateEventVM();
        assertEquals(Integer.valueOf(18), vm.getHour());
        assertEquals(Integer.valueOf(30), vm.getMinute());
        // 90 comes from the duration field in the JSON built by event.
        assertEquals(Integer.valueOf(90), vm.getDuration());
        assertEquals(47.1, vm.getCoordonate().latitude, 1e-9);
        // The error text is the assertion message, so a failure names the rejected field.
        assertTrue(vm.getMsgError(), vm.validateFields());
    }

    @Test
    public void statusCodesMapToTheirNames() {
        EventStatus[] byCode = {EventStatus.pending, EventStatus.approved, EventStatus.rejected, EventStatus.canceled};
        for (int code = 0; code < 4; code++) {
            // build maps codes 0 to 3 onto the four statuses in this order, and getIndex maps each
            // status back to its code.
            assertEquals(byCode[code], EventStatus.pending.build(code));
            assertEquals(code, byCode[code].getIndex());
        }
        // A code above 3, such as 7, falls back to canceled.
        assertEquals(EventStatus.canceled, EventStatus.pending.build(7));
        assertEquals("Anulat", EventStatus.canceled.description());
        assertEquals("Aprobat", EventStatus.approved.description());
    }

    @Test
    public void theNextPageIsAskedOnceAtRowEightOfEachPage() {
        // Collects each state the adapter emits while rows are bound.
        PublishSubject<EventSetNewStateObj> out = PublishSubject.create();
        List<EventSetNewState> got = new ArrayList<>();
        out.subscribe(o -> got.add(o.getNewState()));
        List<Event> events = new ArrayList<>();
        // Twenty events make two pages of ten, so rows 8 and 18 are the trigger rows of the first
        // and second page.
        for (int i = 0; i < 20; i++) events.add(event(i + 1, "03-05-2030 18:30"));
        HomeAdapter adapter = new HomeAdapter(events, HomeScreen.NewEvent, out);
        adapter.setEvents(events);
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        HomeAdapter.HomeViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // Binding row 8 emits once. Binding row 3 and then row 8 again adds nothing, so a trigger
        // row fires only the first time.
        adapter.onBindViewHolder(holder, 8);
        adapter.onBindViewHolder(holder, 3);
        adapter.onBindViewHolder(holder, 8);
        assertEquals(1, got.size());
        // Row 18 is position 8 of the second page and adds the second emission, a NextPage
        // request.
        adapter.onBindViewHolder(holder, 18);
        assertEquals(2, got.size());
        assertEquals(EventSetNewState.NextPage, got.get(1));
    }

    /** An event as the server sends it: Concert, 90 minutes, Iasi / Centru at 47.1, 27.5. */
    private static Event event(int id, String start) {
        // Gson's JsonParser parses leniently, so the single-quoted keys and values are accepted.
        // id fills two slots, the id and the title, and start is expected in dd-MM-yyyy HH:mm
        // form.
        JsonObject o = new JsonParser().parse(String.format("{'id':%d,'title':'Concert %d','added_by_full_name':'Ion Pop',"
                + "'description':'Descriere veche','created':'01-01-2020','start_date':'%s','event_type':{'type':'Concert','id':1},"
                + "'duration':90,'country':'Romania','iso':'RO','county':'Iasi','locality':'Centru','lat':47.1,'lng':27.5}", id, id, start))
                .getAsJsonObject();
        return new Event(o, EventBaseList.New);
    }

    @Test
    public void theFilterSendsTypeLocalityDatesSearchAndUser() {
        Filter f = new Filter();
        // An empty filter, with no search text and no user, sends no keys at all.
        assertTrue(f.getDict(null, null).isEmpty());
        f.setType(new TypeEvent("Concert", 2));
        f.setCity("Copou");
        f.setStartDate(new GregorianCalendar(2030, Calendar.MARCH, 5).getTime());
        f.setEndDate(new GregorianCalendar(2030, Calendar.APRIL, 15).getTime());
        HashMap<String, Object> d = f.getDict("abc", 7);
        // Six keys: type id, locality, both dates, search text and user id.
        assertEquals(6, d.size());
        assertEquals(2, d.get("event_type"));
        assertEquals("Copou", d.get("locality"));
        // Dates are written day-month-year without leading zeros. Calendar months count from 0, so
        // MARCH (2) is written as 3.
        assertEquals("5-3-2030", d.get("start_date"));
        assertEquals("15-4-2030", d.get("end_date"));
        assertEquals("abc", d.get("search_key"));
        assertEquals(7, d.get("user_id"));
    }
}
