// Stand-in for the app's REST backend: in-memory users, events, devices, favourites and notifications on the JDK HTTP server.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    static final int PAGE = 10;
    static final String[] TYPE_TEXT = {"Altul", "Administrator", "Reprezentant"};
    static final String[] STATUS_TEXT = {"\u00cen a\u0219teptare", "Aprobat", "Respins", "Anulat"};
    static final DateTimeFormatter D_IN = DateTimeFormatter.ofPattern("d-M-yyyy"), DT_IN = DateTimeFormatter.ofPattern("d-M-yyyy H:mm"),
            D_OUT = DateTimeFormatter.ofPattern("dd-MM-yyyy"), DT_OUT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    static final Pattern ID_PATH = Pattern.compile("/(users/edit-profile|events/edit|devices/app-version|media)/(\\d+)/"),
            CONTENT = Pattern.compile("/content/(scd|alteCantari|colinde|poezii)/(-?\\d+)/");

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Addr { String country = "", county = "", locality = "", other; double lat = 47.38, lng = 26.15; }

    static final class User {
        int id, type;
        String email = "", password = "", first = "", last = "", phone = "", birth = "", created, image = "", state = "pending", token;
        final Addr a = new Addr();
        String name() { return (first + " " + last).trim(); }
    }

    static final class Event {
        int id, owner, type, duration, status;
        String title = "", description = "", image = "", created, rejected, updatedBy, reason;
        LocalDateTime start;
        final Addr a = new Addr();
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();
    private final Map<String, Integer> devices = new LinkedHashMap<>();
    private final Map<Integer, List<String>> favourites = new HashMap<>();
    private final Map<String, String> lastPins = new HashMap<>(), openPins = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Map<Integer, byte[]> media = new HashMap<>();
    private final Map<Integer, String> mediaTypes = new HashMap<>();
    private final JsonArray countries = seed("countries.json").getAsJsonArray(), types = seed("event_types.json").getAsJsonArray(),
            locations = seed("locations.json").getAsJsonArray();
    private final JsonObject appVersion = seed("app_version.json").getAsJsonObject(), books = seed("books.json").getAsJsonObject();
    private int nextId = 1;
    private final HttpServer http;

    private BackendServer(int port) throws IOException {
        for (JsonElement el : seed("users.json").getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            User u = new User();
            u.id = nextId++;
            u.password = str(o, "password");
            u.type = num(o, "user_type", 0);
            u.state = str(o, "state");
            u.created = LocalDateTime.now().format(DT_OUT);
            readUser(o, u);
            users.put(u.id, u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend at " + s.baseUrl());
    }

    // ---- accessors for tests

    public synchronized String lastPin(String email) { return lastPins.get(email.toLowerCase(Locale.ROOT)); }

    public synchronized String userState(String email) {
        User u = byEmail(email);
        return u == null ? null : u.state;
    }

    /** Status (0 pending, 1 approved, 2 rejected, 3 canceled) of the newest event with this title, or -1. */
    public synchronized int eventStatus(String title) {
        int s = -1;
        for (Event e : events.values()) if (e.title.equals(title)) s = e.status;
        return s;
    }

    public synchronized List<String> pushTokens(String email) {
        User u = byEmail(email);
        List<String> l = new ArrayList<>();
        if (u != null) devices.forEach((t, id) -> { if (id == u.id) l.add(t); });
        return l;
    }

    public synchronized List<String> favourites(String email) {
        User u = byEmail(email);
        return u == null ? List.of() : List.copyOf(favourites.getOrDefault(u.id, List.of()));
    }

    public synchronized void appVersion(double version, int build) {
        appVersion.addProperty("version", version);
        appVersion.addProperty("build", build);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/api/")) path = path.substring(4);
        if (!path.endsWith("/")) path += "/";
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            synchronized (this) {
                Matcher m = ID_PATH.matcher(path);
                if (m.matches() && m.group(1).equals("media") && ex.getRequestMethod().equals("GET")) {
                    int id = Integer.parseInt(m.group(2));
                    if (!media.containsKey(id)) throw new Fail(404, "Not found.");
                    out = media.get(id);
                    type = mediaTypes.get(id);
                } else if (path.equals("/media/") && ex.getRequestMethod().equals("POST")) {
                    int id = nextId++;
                    media.put(id, raw);
                    String ct = ex.getRequestHeaders().getFirst("Content-Type");
                    mediaTypes.put(id, ct == null || ct.contains("json") ? "image/jpeg" : ct);
                    JsonObject o = new JsonObject();
                    o.addProperty("url", baseUrl() + "media/" + id + "/");
                    out = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
                } else {
                    out = gson.toJson(route(ex.getRequestMethod(), path, body(raw), ex.getRequestHeaders().getFirst("Authorization")))
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            code = f.code;
            out = gson.toJson(detail(f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            System.out.println("[backend] bad request: " + e);
            code = 400;
            out = gson.toJson(detail("Cerere invalida.")).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(String method, String path, JsonObject b, String auth) {
        switch (method + " " + path) {
            case "POST /users/login/": return login(b);
            case "GET /users/logout/": auth(auth).token = null; return detail("Delogat.");
            case "GET /users/edit-profile/": return userJson(auth(auth));
            case "POST /users/edit-profile/": readUser(b, auth(auth)); return detail("Profil salvat.");
            case "POST /users/register/": return register(b);
            case "POST /users/recover-password/": return recover(b);
            case "POST /users/set-password/": return setPassword(b);
            case "POST /users/reset-password/": return resetPassword(auth(auth), b);
            case "GET /users/list/pending/": case "GET /users/list/approved/": case "GET /users/list/rejected/": {
                admin(auth);
                String state = path.split("/")[3];
                JsonArray a = new JsonArray();
                for (User u : users.values()) if (u.state.equals(state)) a.add(userJson(u));
                return a;
            }
            case "POST /users/approve/": return userState(auth, b, "approved");
            case "POST /users/reject/": return userState(auth, b, "rejected");
            case "POST /devices/push-token/": return pushToken(b);
            case "POST /notifications/add/": return addNotification(auth, b);
            case "GET /notifications/list/": {
                JsonArray a = new JsonArray();
                for (int i = notifications.size() - 1; i >= 0; i--) a.add(notifications.get(i));
                return a;
            }
            case "GET /content/saved/": return favouritesJson(auth(auth));
            case "POST /content/saved/": return saveFavourites(auth(auth), b);
            case "GET /country/list/": return countries;
            case "GET /events/type/list/": return types;
            case "GET /locations/list/": return locations;
            case "POST /events/list/available/": {
                LocalDateTime now = LocalDateTime.now();
                return page(list(b, e -> e.status == 1 && e.start.plusMinutes(e.duration).isAfter(now),
                        Comparator.comparing((Event e) -> e.start)), b);
            }
            case "POST /events/list/all/": {
                User u = auth(auth);
                int who = num(filters(b), "user_id", 0);
                int owner = u.type == 1 && who != 0 ? who : u.id;
                return page(list(b, e -> e.owner == owner, Comparator.comparing((Event e) -> e.start).reversed()), b);
            }
            case "POST /events/list/pending/": return adminList(auth, b, 0);
            case "POST /events/list/approved/": return adminList(auth, b, 1);
            case "POST /events/list/rejected/": return adminList(auth, b, 2);
            case "POST /events/list/canceled/": return adminList(auth, b, 3);
            case "POST /events/list/news/": {
                JsonArray a = new JsonArray();
                list(new JsonObject(), e -> e.status == 1, Comparator.comparing((Event e) -> -e.id)).stream().limit(PAGE)
                        .forEach(e -> a.add(eventJson(e)));
                return a;
            }
            case "POST /events/add/": return addEvent(auth(auth), b);
            case "POST /events/approve/": return eventState(auth, b, 1, true);
            case "POST /events/reject/": return eventState(auth, b, 2, true);
            case "POST /events/cancel/": return eventState(auth, b, 3, false);
            case "POST /events/update/": return eventState(auth, b, 0, false);
            default:
        }
        Matcher m = ID_PATH.matcher(path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            switch (method + " " + m.group(1)) {
                case "POST users/edit-profile": {
                    admin(auth);
                    User u = users.get(id);
                    if (u == null) throw new Fail(400, "Utilizatorul nu exista.");
                    readUser(b, u);
                    int t = num(b, "user_type", u.type);
                    if (t >= 0 && t <= 2) u.type = t;
                    return detail("Profil salvat.");
                }
                case "GET events/edit": return eventJson(event(id));
                case "POST events/edit": return editEvent(auth(auth), event(id), b);
                case "GET devices/app-version": return appVersion;
                default:
            }
        }
        m = CONTENT.matcher(path);
        if (m.matches() && method.equals("GET")) {
            JsonObject src = books.has(m.group(1)) ? books.getAsJsonObject(m.group(1)) : null;
            int version = src == null ? 0 : src.get("version").getAsInt();
            if (src != null && Integer.parseInt(m.group(2)) < version) return src;
            JsonObject o = new JsonObject();
            o.addProperty("version", version);
            return o;
        }
        throw new Fail(404, "Not found.");
    }

    // ---- users

    private JsonElement login(JsonObject b) {
        User u = byEmail(str(b, "username"));
        if (u == null || !u.password.equals(str(b, "password"))) throw new Fail(400, "Email sau parola gresita.");
        if (u.state.equals("pending")) throw new Fail(400, "Contul este in asteptarea aprobarii.");
        if (u.state.equals("rejected")) throw new Fail(400, "Contul a fost respins.");
        if (u.token == null) u.token = UUID.randomUUID().toString().replace("-", "");
        JsonObject o = new JsonObject();
        o.addProperty("token", u.token);
        return o;
    }

    private JsonElement register(JsonObject b) {
        String email = str(b, "email").trim();
        if (!email.contains("@")) throw new Fail(400, "Adresa de email nu este valida.");
        if (byEmail(email) != null) throw new Fail(400, "Exista deja un cont cu acest email.");
        if (str(b, "first_name").isBlank() || str(b, "last_name").isBlank()) throw new Fail(400, "Numele este obligatoriu.");
        User u = new User();
        u.password = newPassword(b);
        readUser(b, u);
        u.id = nextId++;
        u.created = LocalDateTime.now().format(DT_OUT);
        users.put(u.id, u);
        if (!str(b, "push_token").isBlank()) devices.put(str(b, "push_token"), u.id);
        System.out.println("[backend] registered " + u.email + " (pending)");
        return detail("Contul a fost creat si asteapta aprobarea.");
    }

    private JsonElement recover(JsonObject b) {
        User u = byEmail(str(b, "email"));
        if (u == null) throw new Fail(400, "Nu exista un cont cu acest email.");
        String pin = String.format("%06d", random.nextInt(1_000_000));
        lastPins.put(u.email.toLowerCase(Locale.ROOT), pin);
        openPins.put(u.email.toLowerCase(Locale.ROOT), pin);
        System.out.println("[backend] recover-password PIN for " + u.email + ": " + pin);
        return detail("PIN-ul a fost trimis.");
    }

    private JsonElement setPassword(JsonObject b) {
        User u = byEmail(str(b, "email"));
        String key = u == null ? "" : u.email.toLowerCase(Locale.ROOT);
        if (u == null || !str(b, "pin").trim().equals(openPins.get(key))) throw new Fail(400, "PIN gresit.");
        u.password = newPassword(b);
        openPins.remove(key);
        return detail("Parola a fost schimbata.");
    }

    private JsonElement resetPassword(User u, JsonObject b) {
        if (!u.password.equals(str(b, "old_password"))) throw new Fail(400, "Parola veche este gresita.");
        u.password = newPassword(b);
        return detail("Parola a fost schimbata.");
    }

    private static String newPassword(JsonObject b) {
        String p = str(b, "new_password1");
        if (p.length() < 6) throw new Fail(400, "Parola trebuie sa aiba cel putin 6 caractere.");
        if (!p.equals(str(b, "new_password2"))) throw new Fail(400, "Parolele nu coincid.");
        return p;
    }

    private JsonElement userState(String auth, JsonObject b, String state) {
        User admin = admin(auth);
        User u = users.get(num(b, "user_id", 0));
        if (u == null) throw new Fail(400, "Utilizatorul nu exista.");
        if (u == admin) throw new Fail(400, "Nu va puteti schimba propria stare.");
        u.state = state;
        if (!state.equals("approved")) u.token = null;
        return detail("Salvat.");
    }

    private void readUser(JsonObject b, User u) {
        String email = str(b, "email").trim();
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            if (byEmail(email) != null) throw new Fail(400, "Exista deja un cont cu acest email.");
            u.email = email;
        }
        if (b.has("first_name")) u.first = str(b, "first_name");
        if (b.has("last_name")) u.last = str(b, "last_name");
        if (b.has("phone_number")) u.phone = str(b, "phone_number");
        if (b.has("profile_image")) u.image = str(b, "profile_image");
        LocalDate d = date(str(b, "birthdate"));
        if (d != null) u.birth = d.format(D_OUT);
        readAddr(b, u.a);
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("first_name", u.first);
        o.addProperty("last_name", u.last);
        o.addProperty("phone_number", u.phone);
        o.addProperty("birthdate", u.birth);
        o.addProperty("created", u.created);
        String push = "";
        for (Map.Entry<String, Integer> d : devices.entrySet()) if (d.getValue() == u.id) push = d.getKey();
        o.addProperty("push_token", push);
        if (!u.image.isBlank()) o.addProperty("profile_image", u.image);
        o.addProperty("user_type", u.type);
        o.addProperty("user_type_text", TYPE_TEXT[u.type]);
        o.addProperty("status", u.state);
        addrJson(o, u.a);
        return o;
    }

    private JsonElement pushToken(JsonObject b) {
        String t = str(b, "push_token"), old = str(b, "old_push_token");
        if (t.isBlank()) throw new Fail(400, "Lipseste identificatorul dispozitivului.");
        if (!old.isBlank()) devices.remove(old);
        int id = num(b, "user_id", 0);
        devices.put(t, users.containsKey(id) ? id : 0);
        return detail("Salvat.");
    }

    private JsonElement addNotification(String auth, JsonObject b) {
        admin(auth);
        if (str(b, "title").isBlank() || str(b, "message").isBlank()) throw new Fail(400, "Titlul si mesajul sunt obligatorii.");
        JsonObject n = new JsonObject();
        n.addProperty("title", str(b, "title"));
        n.addProperty("message", str(b, "message"));
        n.addProperty("sent", LocalDateTime.now().format(DT_OUT));
        notifications.add(n);
        System.out.println("[backend] notification \"" + str(b, "title") + "\" sent to " + devices.size() + " device(s)");
        return detail("Notificarea a fost trimisa.");
    }

    private JsonElement favouritesJson(User u) {
        JsonArray a = new JsonArray();
        for (String id : favourites.getOrDefault(u.id, List.of())) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("list", a);
        return o;
    }

    private JsonElement saveFavourites(User u, JsonObject b) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (b.has("list") && b.get("list").isJsonArray())
            for (JsonElement el : b.getAsJsonArray("list"))
                if (el.isJsonObject() && !str(el.getAsJsonObject(), "id").isBlank()) ids.add(str(el.getAsJsonObject(), "id"));
        favourites.put(u.id, new ArrayList<>(ids));
        return favouritesJson(u);
    }

    // ---- events

    private JsonElement addEvent(User u, JsonObject b) {
        Event e = new Event();
        readEvent(b, e);
        e.id = nextId++;
        e.owner = u.id;
        e.created = LocalDate.now().format(D_OUT);
        e.status = 0;
        events.put(e.id, e);
        return detail("Evenimentul a fost trimis.");
    }

    private JsonElement editEvent(User u, Event e, JsonObject b) {
        if (u.type != 1 && e.owner != u.id) throw new Fail(403, "Nu puteti modifica acest eveniment.");
        readEvent(b, e);
        e.reason = str(b, "reason");
        e.updatedBy = u.name();
        if (u.type != 1) e.status = 0;
        return detail("Evenimentul a fost salvat.");
    }

    private JsonElement eventState(String auth, JsonObject b, int status, boolean adminOnly) {
        User u = adminOnly ? admin(auth) : auth(auth);
        Event e = event(num(b, "event_id", 0));
        if (u.type != 1 && e.owner != u.id) throw new Fail(403, "Nu puteti modifica acest eveniment.");
        e.status = status;
        e.updatedBy = u.name();
        e.rejected = status == 2 && !str(b, "reason").isBlank() ? str(b, "reason") : null;
        return detail("Salvat.");
    }

    private void readEvent(JsonObject b, Event e) {
        e.title = str(b, "title").trim();
        e.description = str(b, "description");
        e.image = str(b, "image");
        if (e.title.isEmpty()) throw new Fail(400, "Titlul este obligatoriu.");
        try {
            e.start = LocalDateTime.parse(str(b, "start_date").trim(), DT_IN);
        } catch (RuntimeException x) {
            throw new Fail(400, "Data evenimentului nu este valida.");
        }
        e.type = num(b, "event_type", 0);
        if (typeName(e.type) == null) throw new Fail(400, "Categoria nu exista.");
        e.duration = num(b, "duration", 0);
        if (e.duration <= 0) throw new Fail(400, "Durata nu este valida.");
        readAddr(b, e.a);
        if (e.a.county.isBlank()) throw new Fail(400, "Orasul este obligatoriu.");
    }

    private JsonObject eventJson(Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("title", e.title);
        o.addProperty("description", e.description);
        User owner = users.get(e.owner);
        o.addProperty("added_by_full_name", owner == null ? "" : owner.name());
        o.addProperty("user_id", e.owner);
        o.addProperty("created", e.created);
        o.addProperty("start_date", e.start.format(DT_OUT));
        JsonObject t = new JsonObject();
        t.addProperty("id", e.type);
        t.addProperty("type", typeName(e.type));
        o.add("event_type", t);
        o.addProperty("duration", e.duration);
        o.addProperty("status", e.status);
        o.addProperty("status_text", STATUS_TEXT[e.status]);
        if (!e.image.isBlank()) o.addProperty("image", e.image);
        if (e.rejected != null) o.addProperty("rejected_reason", e.rejected);
        if (e.updatedBy != null) o.addProperty("updated_by_full_name", e.updatedBy);
        if (e.reason != null) o.addProperty("updated_reason", e.reason);
        addrJson(o, e.a);
        return o;
    }

    private Event event(int id) {
        Event e = events.get(id);
        if (e == null) throw new Fail(400, "Evenimentul nu exista.");
        return e;
    }

    private JsonElement adminList(String auth, JsonObject b, int status) {
        admin(auth);
        return page(list(b, e -> e.status == status, Comparator.comparing((Event e) -> e.start)), b);
    }

    private List<Event> list(JsonObject b, Predicate<Event> base, Comparator<Event> order) {
        JsonObject f = filters(b);
        String q = str(f, "search_key").toLowerCase(Locale.ROOT), loc = str(f, "locality").toLowerCase(Locale.ROOT);
        int type = num(f, "event_type", 0);
        LocalDate from = date(str(f, "start_date")), to = date(str(f, "end_date"));
        List<Event> l = new ArrayList<>();
        for (Event e : events.values()) {
            String text = (e.title + " " + e.description + " " + e.a.county + " " + e.a.locality + " " + typeName(e.type)).toLowerCase(Locale.ROOT);
            LocalDate day = e.start.toLocalDate();
            if (base.test(e) && text.contains(q) && (type == 0 || e.type == type)
                    && (e.a.county + " " + e.a.locality).toLowerCase(Locale.ROOT).contains(loc)
                    && (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) l.add(e);
        }
        l.sort(order);
        return l;
    }

    private JsonArray page(List<Event> l, JsonObject b) {
        int p = Math.max(1, num(b, "page", 1));
        JsonArray a = new JsonArray();
        for (int i = (p - 1) * PAGE; i < Math.min(l.size(), p * PAGE); i++) a.add(eventJson(l.get(i)));
        return a;
    }

    private static JsonObject filters(JsonObject b) {
        return b.has("filters") && b.get("filters").isJsonObject() ? b.getAsJsonObject("filters") : new JsonObject();
    }

    private String typeName(int id) {
        for (JsonElement t : types) if (t.getAsJsonObject().get("id").getAsInt() == id) return t.getAsJsonObject().get("type").getAsString();
        return null;
    }

    // ---- shared helpers

    private void readAddr(JsonObject b, Addr a) {
        String c = str(b, "country").trim();
        if (!c.isEmpty()) {
            a.country = c;
            for (JsonElement el : countries)
                if (str(el.getAsJsonObject(), "country").equalsIgnoreCase(c)) a.country = str(el.getAsJsonObject(), "iso");
        }
        if (b.has("county")) a.county = str(b, "county");
        if (b.has("locality")) a.locality = str(b, "locality");
        if (b.has("other_address_data")) a.other = b.get("other_address_data").isJsonNull() ? null : str(b, "other_address_data");
        if (b.has("lat")) a.lat = b.get("lat").getAsDouble();
        if (b.has("lng")) a.lng = b.get("lng").getAsDouble();
    }

    private void addrJson(JsonObject o, Addr a) {
        String name = a.country;
        for (JsonElement el : countries)
            if (str(el.getAsJsonObject(), "iso").equalsIgnoreCase(a.country)) name = str(el.getAsJsonObject(), "country");
        o.addProperty("country", name);
        o.addProperty("iso", a.country);
        o.addProperty("county", a.county);
        o.addProperty("locality", a.locality);
        if (a.other != null) o.addProperty("other_address_data", a.other);
        o.addProperty("lat", a.lat);
        o.addProperty("lng", a.lng);
    }

    private User auth(String header) {
        String t = header == null ? "" : header.trim();
        if (t.regionMatches(true, 0, "Token", 0, 5)) t = t.substring(5).trim();
        if (t.isEmpty()) throw new Fail(401, "Authentication token missing.");
        for (User u : users.values()) if (t.equals(u.token) && u.state.equals("approved")) return u;
        throw new Fail(401, "Invalid token.");
    }

    private User admin(String header) {
        User u = auth(header);
        if (u.type != 1) throw new Fail(403, "Doar un administrator poate face asta.");
        return u;
    }

    private User byEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private static LocalDate date(String s) {
        try {
            return s.isBlank() ? null : LocalDate.parse(s.trim(), D_IN);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String k, int d) {
        try {
            return o.has(k) ? (int) o.get(k).getAsDouble() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    private static JsonObject body(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8);
        if (s.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(s);
        if (!e.isJsonObject()) throw new Fail(400, "Corpul cererii trebuie sa fie un obiect JSON.");
        return e.getAsJsonObject();
    }

    private static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }

    private static JsonElement seed(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/standin/backend/seed/" + name)) {
            if (in == null) throw new IllegalStateException("missing seed file " + name);
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
