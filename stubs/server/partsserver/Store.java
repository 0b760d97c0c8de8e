// Part of the project's replacement for the app's backend server (which can't be had).
package partsserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All server state, in memory, loaded from the seed file. Users, requests, offers, messages,
 * notifications, ratings and images share one id sequence, so the client's "replyid" (an offer id
 * or a message id) is never ambiguous. State records are the seed's JSON objects, mutated in place.
 */
public class Store {
    public static final String BASE = "https://parts-portal.example:288/";
    private static final Set<String> OPEN = Set.of("init", "register", "login", "forgot_password",
            "tutorial", "help", "terms_conditions", "login_with_authtoken");
    private static final Map<String, String> RATING_KEYS = Map.of("positive", "pos", "neutral", "neu", "negative", "neg");

    private final String seedPath;
    private JSONObject seed;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>(), requests = new LinkedHashMap<>(),
            offers = new LinkedHashMap<>(), messages = new LinkedHashMap<>(),
            notifications = new LinkedHashMap<>(), ratings = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>(); // null value = seed image, drawn on first use
    private final List<JSONObject> pushTokens = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId;

    public Store(String seedPath) {
        this.seedPath = seedPath;
        reset();
    }

    /** Drops all state and reloads the seed file. */
    public synchronized void reset() {
        List<Map<Long, JSONObject>> maps = List.of(users, requests, offers, messages, notifications, ratings);
        String[] names = {"users", "requests", "offers", "messages", "notifications", "ratings"};
        maps.forEach(Map::clear);
        tokens.clear();
        images.clear();
        pushTokens.clear();
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + Paths.get(seedPath).toAbsolutePath(), e);
        }
        nextId = 10000;
        for (int i = 0; i < names.length; i++) {
            for (JSONObject x : list(seed.optJSONArray(names[i]))) {
                set(x, "created", now() - x.optLong("ago") * 60);
                maps.get(i).put(id(x), x);
                nextId = Math.max(nextId, id(x) + 1);
            }
        }
        for (JSONObject u : users.values()) {
            for (int i = 0; u.has("tokens") && i < u.optJSONArray("tokens").length(); i++)
                tokens.put(u.optJSONArray("tokens").optString(i), id(u));
            JSONObject c = u.optJSONObject("company");
            if (c != null && c.has("logo")) images.put(c.optLong("logo"), null);
        }
        for (Map<Long, JSONObject> m : List.of(requests, offers, messages))
            for (JSONObject x : m.values())
                for (int i = 0; x.has("images") && i < x.optJSONArray("images").length(); i++) images.put(x.optJSONArray("images").optLong(i), null);
    }

    // ------------------------------------------------------------------ entry point

    /** Runs one API method and returns the reply body ({"errors":{..},"data":..}). */
    public synchronized String call(String m, JSONObject p, List<byte[]> files) {
        Object data;
        Map<String, String> errors = Map.of();
        try {
            if ("init".equals(m)) return init(p);
            Long uid = tokens.get(p.optString("authtoken"));
            if (uid == null && !OPEN.contains(m)) throw err("please_login", "Sesiunea a expirat. Vă rugăm să vă autentificați.");
            data = dispatch(m, p, uid == null ? 0 : uid, files == null ? List.of() : files);
        } catch (ApiError e) {
            errors = e.errors;
            data = new JSONObject();
        } catch (RuntimeException | JSONException e) {
            errors = Map.of("server", "Eroare internă: " + e);
            data = new JSONObject();
        }
        return "{\"errors\":" + new JSONObject(errors) + ",\"data\":" + data + "}";
    }

    private Object dispatch(String m, JSONObject p, long uid, List<byte[]> files) throws JSONException {
        switch (m) {
            case "login": return login(p);
            case "login_with_authtoken": return loginWithToken(p);
            case "register": return register(p);
            case "forgot_password": return forgotPassword(p);
            case "tutorial": case "help": case "terms_conditions": return new JSONObject();
            case "set_push_token": return setPushToken(p, uid);
            case "get_profile": return profile(users.get(uid));
            case "edit_profile": return editProfile(p, uid);
            case "change_email": return changeEmail(p, uid);
            case "change_password": return changePassword(p, uid);
            case "notify_count": return o("feedback_needed_count", todos(uid).size(), "unread_offers_count", unreadOffers(uid),
                    "unread_notifications_count", notifs(uid, n -> n.optInt("is_viewed") == 0).size(), "ask4rating", users.get(uid).optInt("ask4rating"));
            case "cerere_autocomplete": return cars(uid);
            case "cerere_add": return cerereAdd(p, uid, files);
            case "cerere_cancel": return cerereCancel(p, uid);
            case "cerere_reopen": return cerereReopen(p, uid);
            case "list_cereri": return listCereri(p, uid);
            case "list_offers": return listOffers(p, uid);
            case "get_offer": return getOffer(p, uid);
            case "offer_prefered": {
                int v = p.optInt("is_prefered") != 0 ? 1 : 0;
                set(ownOffer(p.optLong("offer_id"), uid), "is_prefered", v);
                return o("is_prefered", v);
            }
            case "get_order_form": return orderForm(p, uid);
            case "set_winning_offer": return setWinner(p, uid);
            case "cancel_winning_offer": return cancelWinner(p, uid);
            case "get_comments": return getComments(p, uid);
            case "comment_add": return commentAdd(p, uid, files);
            case "comment_viewed": return commentViewed(p, uid);
            case "list_notifications": {
                List<JSONObject> all = notifs(uid, n -> true);
                JSONArray items = new JSONArray();
                for (JSONObject n : all) items.put(o("id", id(n), "title", n.optString("title"), "type", n.optString("type"),
                        "is_viewed", n.optInt("is_viewed"), "date_added_formatted", date(n), "aux", n.optJSONObject("aux")));
                return o("items", page(items, p), "total_count", all.size());
            }
            case "notification_viewed": {
                JSONObject n = notifications.get(p.optLong("notification_id"));
                if (n == null || n.optLong("user_id") != uid) throw err("notification_id", "Notificarea nu există.");
                set(n, "is_viewed", 1);
                return new JSONObject();
            }
            case "list_ratings": return listRatings(p, uid);
            case "add_rating": return addRating(p, uid);
            case "get_member_profile": return memberProfile(p);
            default: throw err("m", "Comandă necunoscută: " + m);
        }
    }

    /** init: lists after "data" and before "last_update", as the client's text-slicing parser needs. */
    private String init(JSONObject p) {
        StringBuilder sb = new StringBuilder("{\"errors\":{},\"data\":").append(seed.optJSONObject("settings"));
        long version = seed.optLong("last_update");
        if (p.optLong("last_update") < version) {
            String[][] lists = {{"locations", "cities"}, {"carmakers", "brands"}, {"carmodels", "models"},
                    {"counties", "counties"}, {"currencies", "currencies"}};
            for (String[] l : lists) sb.append(",\"").append(l[0]).append("\":").append(seed.optJSONArray(l[1]));
        }
        return sb.append(",\"last_update\":").append(version).append('}').toString();
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject login(JSONObject p) {
        String email = p.optString("email").trim(), pass = p.optString("password");
        if (email.isEmpty() || pass.isEmpty()) throw err("login", "Completați adresa de e-mail și parola.");
        JSONObject u = findUser(email);
        if (u == null) throw err("email", "Nu există niciun cont cu această adresă de e-mail.");
        if (!u.optString("password").equals(pass)) throw err("password", "Parola este greșită.");
        if ((u.optString("phone1") + u.optString("phone2") + u.optString("phone3") + u.optString("phone4")).trim().isEmpty()) {
            // An account with no phone (e.g. made on the site) is asked for one; the client resends the login with "tel".
            if (!validPhone(p.optString("tel").trim())) throw err("need_tel", "Introduceți numărul de telefon, ca vânzătorii să vă poată contacta.");
            set(u, "phone1", p.optString("tel").trim());
        }
        return session(u, newToken(id(u)));
    }

    private JSONObject loginWithToken(JSONObject p) {
        Long uid = tokens.get(p.optString("td"));
        if (p.optString("td").isEmpty() || uid == null) throw err("login", "Linkul de autentificare nu mai este valid.");
        return session(users.get(uid), p.optString("td"));
    }

    private JSONObject register(JSONObject p) {
        String email = p.optString("email").trim(), tel = p.optString("tel").trim();
        Map<String, String> e = new LinkedHashMap<>();
        if (!validEmail(email)) e.put("email", "Adresa de e-mail nu este validă.");
        else if (findUser(email) != null) e.put("email", "Există deja un cont cu această adresă de e-mail.");
        if (!validPhone(tel)) e.put("tel", "Numărul de telefon nu este valid.");
        check(e);
        long id = nextId++;
        String pass = Long.toString(random.nextLong() & 0xFFFFFFFFFFL, 36);
        JSONObject u = o("id", id, "role", "buyer", "email", email, "password", pass, "username", email.substring(0, email.indexOf('@')),
                "first_name", "", "last_name", "", "phone1", tel, "phone2", "", "phone3", "", "phone4", "", "localitate_id", 0,
                "address", "", "zip_code", "", "notify", 3, "seller", 0, "stars_class", "stars_orange",
                "rating", o("pos365", 0, "pos", 0, "neu365", 0, "neu", 0, "neg365", 0, "neg", 0), "created", now());
        users.put(id, u);
        return set(session(u, newToken(id)), "password", pass);
    }

    private JSONObject forgotPassword(JSONObject p) {
        if (findUser(p.optString("email").trim()) == null) throw err("email", "Nu există niciun cont cu această adresă de e-mail.");
        return o("okmsg", "Am trimis instrucțiunile de resetare a parolei la " + p.optString("email").trim() + ".");
    }

    private JSONObject setPushToken(JSONObject p, long uid) {
        String phoneId = p.optString("phoneId"), token = p.optString("vendorToken");
        if (token.isEmpty()) throw err("vendorToken", "Token lipsă.");
        pushTokens.removeIf(t -> t.optLong("user_id") == uid && t.optString("phoneId").equals(phoneId));
        pushTokens.add(o("user_id", uid, "vendorToken", token, "phoneId", phoneId, "appInfo", p.opt("appInfo"),
                "osType", p.optString("osType"), "osInfo", p.opt("osInfo"), "created", now()));
        return o("success", true);
    }

    private JSONObject profile(JSONObject u) {
        return pick(u, o("user_id", id(u)), "username", "first_name", "last_name", "email", "localitate_id", "address", "zip_code",
                "notify", "phone1", "phone2", "phone3", "phone4");
    }

    private JSONObject editProfile(JSONObject p, long uid) {
        Map<String, String> e = new LinkedHashMap<>();
        for (String k : List.of("first_name", "last_name"))
            if (p.has(k) && p.optString(k).trim().isEmpty()) e.put(k, "Completați numele și prenumele.");
        if (p.has("localitate_id") && city(p.optLong("localitate_id")) == null) e.put("localitate_id", "Alegeți județul și localitatea.");
        if (p.has("notify") && (p.optInt("notify") < 1 || p.optInt("notify") > 3)) e.put("notify", "Opțiune de notificare invalidă.");
        for (int i = 1; i <= 4; i++) {
            String v = p.optString("phone" + i).trim();
            if (!v.isEmpty() && !validPhone(v)) e.put("phone" + i, "Numărul de telefon nu este valid: " + v);
        }
        check(e);
        JSONObject u = users.get(uid);
        for (String k : List.of("first_name", "last_name", "address", "zip_code", "phone1", "phone2", "phone3", "phone4", "localitate_id", "notify"))
            if (p.has(k)) set(u, k, p.opt(k) instanceof String ? p.optString(k).trim() : p.opt(k));
        return profile(u);
    }

    private JSONObject changeEmail(JSONObject p, long uid) {
        String email = p.optString("email").trim();
        JSONObject other = findUser(email);
        if (!validEmail(email)) throw err("email", "Adresa de e-mail nu este validă.");
        if (other != null && id(other) != uid) throw err("email", "Adresa de e-mail este folosită de alt cont.");
        set(users.get(uid), "email", email);
        return o("okmsg", "Adresa de e-mail a fost schimbată în " + email + ".");
    }

    private JSONObject changePassword(JSONObject p, long uid) {
        JSONObject u = users.get(uid);
        if (!u.optString("password").equals(p.optString("current_password"))) throw err("current_password", "Parola curentă este greșită.");
        if (p.optString("new_password").length() < 6) throw err("new_password", "Parola nouă trebuie să aibă cel puțin 6 caractere.");
        set(u, "password", p.optString("new_password"));
        tokens.remove(p.optString("authtoken"));
        return session(u, newToken(uid));
    }

    // ------------------------------------------------------------------ requests

    private JSONArray cars(long uid) {
        JSONArray a = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject r : sorted(requests.values(), r -> r.optLong("user_id") == uid)) {
            JSONObject c = pick(r, new JSONObject(), "model_id", "talon_an_fabricatie", "motorizare", "talon_tip_varianta", "talon_nr_identificare");
            if (seen.add(c.toString())) a.put(set(c, "id", id(r)));
        }
        return a;
    }

    private JSONObject cerereAdd(JSONObject p, long uid, List<byte[]> files) throws JSONException {
        Map<String, String> e = new LinkedHashMap<>();
        Object g = p.opt("group");
        if (g instanceof String) g = new JSONArray((String) g);
        JSONObject g0 = g instanceof JSONArray ? ((JSONArray) g).optJSONObject(0) : null;
        String title = g0 == null ? "" : g0.optString("title").trim();
        if (title.isEmpty()) e.put("title", "Scrieți ce piesă căutați.");
        JSONObject model = lookup("models", p.optLong("model_id"));
        int year = p.optInt("talon_an_fabricatie");
        if (model == null) e.put("model_id", "Alegeți marca și modelul mașinii.");
        else if (year < model.optInt("year_start") || year > model.optInt("year_end"))
            e.put("talon_an_fabricatie", "Anul de fabricație nu este valid pentru acest model.");
        if (p.optString("talon_tip_varianta").trim().isEmpty()) e.put("talon_tip_varianta", "Completați varianta mașinii.");
        if (p.optString("motorizare").trim().isEmpty()) e.put("motorizare", "Completați motorizarea.");
        if (p.optInt("want_new") == 0 && p.optInt("want_second") == 0) e.put("want_new", "Alegeți piese noi și/sau second hand.");
        if (city(p.optLong("localitate_id")) == null) e.put("localitate_id", "Alegeți localitatea de livrare.");
        long old = p.optLong("old_cerere_id");
        JSONObject oldReq = requests.get(old);
        if (old > 0 && (oldReq == null || oldReq.optLong("user_id") != uid || oldReq.optLong("remake_id") > 0))
            e.put("old_cerere_id", "Cererea veche nu mai poate fi repostată.");
        List<Long> slots = new ArrayList<>(); // image ids by 1-based position
        JSONArray ids = p.optJSONArray("image_ids"), pos = p.optJSONArray("image_ids_positions");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long img = ids.optLong(i);
            int at = pos == null ? i + 1 : pos.optInt(i, i + 1);
            if (img <= 0 || !images.containsKey(img) || at < 1) continue;
            while (slots.size() < at) slots.add(null);
            slots.set(at - 1, img);
        }
        int max = seed.optJSONObject("settings").optInt("cerere_max_images", 4);
        if (slots.stream().filter(Objects::nonNull).count() + files.size() > max) e.put("images", "Puteți atașa cel mult " + max + " poze.");
        check(e);
        if (p.optInt("validate_only") == 1) return new JSONObject();
        for (byte[] f : files) {
            long img = addImage(f);
            int free = slots.indexOf(null);
            if (free >= 0) slots.set(free, img); else slots.add(img);
        }
        slots.removeIf(Objects::isNull);
        long id = nextId++;
        requests.put(id, pick(p, o("id", id, "user_id", uid, "title", title, "is_cancelled", 0, "winner_id", 0, "remake_id", 0,
                "old_cerere_id", old, "images", new JSONArray(slots), "created", now()), "model_id", "talon_an_fabricatie",
                "talon_tip_varianta", "motorizare", "talon_nr_identificare", "want_new", "want_second", "localitate_id"));
        if (oldReq != null) set(oldReq, "remake_id", id);
        Map<String, Integer> counts = new HashMap<>(Map.of("shop", 0, "park", 0, "person", 0));
        for (JSONObject s : sellers()) counts.merge(s.has("company") ? s.optJSONObject("company").optString("type") : "person", 1, Integer::sum);
        return o("cerere_id", id, "images", imageList(new JSONArray(slots)), "newsletter_count", new JSONObject(counts),
                "url_similar_products", BASE + "web?page=similar&cerere_id=" + id);
    }

    private JSONObject cerereCancel(JSONObject p, long uid) {
        JSONObject r = ownRequest(p.optLong("cerere_id"), uid);
        if (!"active".equals(status(r))) throw err("cerere_id", "Doar o cerere activă poate fi anulată.");
        set(r, "is_cancelled", 1);
        return o("canceled", id(r));
    }

    private JSONObject cerereReopen(JSONObject p, long uid) {
        JSONObject r = ownRequest(p.optLong("cerere_id"), uid);
        if (!"cancelled".equals(status(r)) || !"reopen".equals(relist(r))) throw err("cerere_id", "Cererea nu poate fi redeschisă.");
        set(r, "is_cancelled", 0);
        return o("reopened", id(r));
    }

    private JSONObject listCereri(JSONObject p, long uid) {
        List<JSONObject> mine = sorted(requests.values(), r -> r.optLong("user_id") == uid);
        String st = p.optString("status", "active");
        JSONArray items = new JSONArray();
        Map<String, Integer> counts = new HashMap<>(Map.of("active", 0, "solved", 0, "cancelled", 0));
        for (JSONObject r : mine) {
            counts.merge(status(r), 1, Integer::sum);
            if (status(r).equals(st)) items.put(requestJson(r, uid));
        }
        return o("items", page(items, p), "total_count", items.length(), "count_active", counts.get("active"),
                "count_solved", counts.get("solved"), "count_cancelled", counts.get("cancelled"));
    }

    private JSONObject listOffers(JSONObject p, long uid) {
        JSONObject r = ownRequest(p.optLong("cerere_id"), uid);
        List<JSONObject> all = offersOf(id(r));
        JSONArray items = new JSONArray();
        for (JSONObject x : all) if (p.optInt("prefered_only") == 0 || x.optInt("is_prefered") == 1) items.put(offerJson(x, uid));
        return o("items", page(items, p), "total_count", items.length(), "count_all", all.size(),
                "count_prefered_only", all.stream().filter(x -> x.optInt("is_prefered") == 1).count(), "cerere", requestJson(r, uid));
    }

    private JSONObject getOffer(JSONObject p, long uid) {
        JSONObject x = ownOffer(p.optLong("offer_id"), uid);
        JSONObject j = offerJson(x, uid); // reports is_viewed as it was before this call
        set(x, "is_viewed", 1);
        return j;
    }

    private JSONObject orderForm(JSONObject p, long uid) {
        JSONObject x = activeOffer(p, uid), u = users.get(uid), c = city(u.optLong("localitate_id"));
        return o("offer_id", id(x), "cerere_id", x.optLong("cerere_id"), "items", offerJson(x, uid).optJSONArray("items"),
                "delivery_types", seed.optJSONArray("delivery_types"), "pay_types", seed.optJSONArray("pay_types"),
                "first_name", u.optString("first_name"), "last_name", u.optString("last_name"), "email", u.optString("email"),
                "phone1", u.optString("phone1"), "phone2", u.optString("phone2"), "localitate_id", u.optLong("localitate_id"),
                "judet_id", c == null ? 0 : c.optLong("county_id"), "address", u.optString("address"), "zip_code", u.optString("zip_code"));
    }

    private JSONObject setWinner(JSONObject p, long uid) throws JSONException {
        JSONObject x = activeOffer(p, uid), r = requests.get(x.optLong("cerere_id"));
        Map<String, String> e = new LinkedHashMap<>();
        for (String k : List.of("delivery_type", "pay_type")) {
            long v = p.optLong(k + "_id", p.optLong(k));
            if ((p.has(k) || p.has(k + "_id")) && lookup(k + "s", v) == null) e.put(k, "Alegeți o opțiune validă.");
        }
        check(e);
        JSONObject order = new JSONObject(p.toString());
        for (String k : List.of("authtoken", "os", "version", "lang")) order.remove(k);
        set(x, "order", set(order, "created", now()));
        set(r, "winner_id", id(x));
        if (ratings.values().stream().noneMatch(t -> t.optLong("from_id") == uid && t.optLong("item_id") == id(x))) {
            long id = nextId++;
            ratings.put(id, o("id", id, "from_id", uid, "to_id", x.optLong("seller_id"), "item_type", "cerere", "item_id", id(x),
                    "rating_type", "", "comment", "", "created", now()));
        }
        return o("accepted", true, "cerere_id", id(r), "offer_id", id(x));
    }

    private JSONObject cancelWinner(JSONObject p, long uid) {
        JSONObject x = ownOffer(p.optLong("offer_id"), uid), r = requests.get(x.optLong("cerere_id"));
        if (r.optLong("winner_id") != id(x)) throw err("offer_id", "Oferta nu este câștigătoare.");
        set(r, "winner_id", 0);
        x.remove("order");
        ratings.values().removeIf(t -> t.optLong("from_id") == uid && t.optLong("item_id") == id(x) && t.optString("rating_type").isEmpty());
        return o("canceled", id(x));
    }

    // ------------------------------------------------------------------ messages

    private JSONObject getComments(JSONObject p, long uid) {
        if (p.optLong("offer_id") > 0) {
            JSONArray c = comments(id(ownOffer(p.optLong("offer_id"), uid)), uid);
            return o("comments", c, "comments_count", c.length(), "comments_unread_count", unread(c));
        }
        JSONObject r = ownRequest(p.optLong("cerere_id"), uid);
        JSONArray d = discussions(id(r), uid);
        int n = 0, u = 0;
        for (int i = 0; i < d.length(); i++) { n += d.optJSONArray(i).length(); u += unread(d.optJSONArray(i)); }
        return o("discussions", d, "comments_count", n, "comments_unread_count", u);
    }

    private JSONObject commentAdd(JSONObject p, long uid, List<byte[]> files) {
        long rid = p.optLong("replyid");
        JSONObject t, x = messages.get(rid);
        if (offers.containsKey(rid)) {
            JSONObject off = ownOffer(rid, uid);
            t = o("kind", "comment", "cerere_id", off.optLong("cerere_id"), "offer_id", rid, "seller_id", off.optLong("seller_id"));
        } else if (x != null) {
            ownRequest(x.optLong("cerere_id"), uid);
            t = o("kind", x.optString("kind"), "cerere_id", x.optLong("cerere_id"), "offer_id", x.optLong("offer_id"), "seller_id", x.optLong("seller_id"));
        } else throw err("replyid", "Conversația nu există.");
        if (p.optString("message").trim().isEmpty()) throw err("message", "Scrieți un mesaj.");
        int max = seed.optJSONObject("settings").optInt("comment_max_images", 8);
        if (files.size() > max) throw err("images", "Puteți atașa cel mult " + max + " poze.");
        if (p.optInt("validate_only") == 1) return new JSONObject();
        JSONArray imgs = new JSONArray();
        for (byte[] f : files) imgs.put(addImage(f));
        long id = addMessage(t, uid, p.optString("message").trim(), imgs);
        return o("new_msg_id", id, "images", imageList(imgs));
    }

    private JSONObject commentViewed(JSONObject p, long uid) {
        JSONObject x = messages.get(p.optLong("messageid"));
        if (x == null) throw err("messageid", "Mesajul nu există.");
        ownRequest(x.optLong("cerere_id"), uid);
        for (JSONObject y : messages.values())
            if (thread(y).equals(thread(x)) && id(y) <= id(x) && y.optLong("author_id") != uid) set(y, "is_viewed", 1);
        return new JSONObject();
    }

    private long addMessage(JSONObject t, long author, String text, JSONArray imgs) {
        long id = nextId++;
        messages.put(id, set(t, "id", id, "author_id", author, "message", text, "images", imgs, "is_viewed", 0, "created", now()));
        long cerere = t.optLong("cerere_id"), buyer = requests.get(cerere).optLong("user_id");
        boolean comment = "comment".equals(t.optString("kind"));
        JSONObject aux = comment ? o("cerere_id", cerere, "offer_id", t.optLong("offer_id")) : o("cerere_id", cerere);
        addNotification(author == buyer ? t.optLong("seller_id") : buyer, "msg_added." + t.optString("kind") + "." + id,
                (comment ? "Mesaj nou de la " : "Întrebare nouă de la ") + users.get(author).optString("username") + ": "
                        + requests.get(cerere).optString("title"), aux);
        return id;
    }

    private void addNotification(long uid, String type, String title, JSONObject aux) {
        long id = nextId++;
        notifications.put(id, o("id", id, "user_id", uid, "type", type, "title", title, "aux", aux, "is_viewed", 0, "created", now()));
    }

    // ------------------------------------------------------------------ ratings and members

    private JSONObject listRatings(JSONObject p, long uid) {
        String type = p.optString("type", "todo"), rt = p.optString("rating_type");
        long member = p.optLong("user_id");
        Predicate<JSONObject> f;
        if (member > 0 || type.equals("received")) {
            long who = member > 0 ? member : uid;
            f = x -> x.optLong("to_id") == who && !x.optString("rating_type").isEmpty();
        } else if (type.equals("todo")) f = x -> x.optLong("from_id") == uid && x.optString("rating_type").isEmpty();
        else if (type.equals("done")) f = x -> x.optLong("from_id") == uid && !x.optString("rating_type").isEmpty();
        else throw err("type", "Tip de listă necunoscut.");
        boolean received = member > 0 || type.equals("received");
        JSONArray items = new JSONArray();
        for (JSONObject x : sorted(ratings.values(), f.and(x -> rt.isEmpty() || rt.equals(x.optString("rating_type")))))
            items.put(ratingJson(x, received ? x.optLong("from_id") : x.optLong("to_id")));
        return o("items", page(items, p), "total_count", items.length());
    }

    private JSONObject addRating(JSONObject p, long uid) {
        String rt = p.optString("rating_type");
        if (!RATING_KEYS.containsKey(rt)) throw err("rating_type", "Alegeți calificativul: pozitiv, neutru sau negativ.");
        JSONObject t = todos(uid).stream().filter(x -> x.optLong("item_id") == p.optLong("item_id")).findFirst()
                .orElseThrow(() -> err("item_id", "Nu aveți de acordat un calificativ pentru această tranzacție."));
        set(t, "rating_type", rt, "comment", p.optString("comment").trim(), "created", now());
        JSONObject c = users.get(t.optLong("to_id")).optJSONObject("rating");
        String k = RATING_KEYS.get(rt);
        if (c != null) set(c, k, c.optLong(k) + 1, k + "365", c.optLong(k + "365") + 1);
        return o("ratings_todo", todos(uid).size());
    }

    private JSONObject memberProfile(JSONObject p) {
        JSONObject u = p.optLong("user_id") > 0 ? users.get(p.optLong("user_id")) : users.values().stream()
                .filter(x -> x.optString("username").equalsIgnoreCase(p.optString("username"))).findFirst().orElse(null);
        if (u == null) throw err("user_id", "Utilizatorul nu există.");
        JSONObject c = u.optJSONObject("company"), r = u.optJSONObject("rating");
        JSONObject company = c == null ? null : o("name", c.optString("name"), "type", c.optString("type"), "url", c.optString("url"),
                "logo_img_url", c.has("logo") ? BASE + "img/" + c.optLong("logo") + ".jpg" : "");
        JSONObject ratingsPage = listRatings(o("user_id", id(u), "per_page", p.optInt("per_page", 20)), 0);
        return pick(u, o("user_id", id(u), "score", score(u), "score_percent", percent(u), "company", company,
                "date_registered_formatted", date(u), "date_lastseen_formatted", date(now() - u.optLong("seen_ago") * 60),
                "product_listing_url", u.optLong("product_count") > 0 ? BASE + "web?page=listing&user_id=" + id(u) : "",
                "rating", r == null ? o() : r, "ratings", ratingsPage), "username", "seller", "stars_class", "phone1", "phone2",
                "phone3", "phone4", "localitate_id", "product_count");
    }

    private JSONObject ratingJson(JSONObject x, long counterparty) {
        JSONObject off = "product".equals(x.optString("item_type")) ? null : offers.get(x.optLong("item_id"));
        JSONObject req = off == null ? null : requests.get(off.optLong("cerere_id")), cp = users.get(counterparty);
        String title = req != null ? req.optString("title") : x.optString("title");
        JSONArray imgs = imageList(off == null ? null : off.optJSONArray("images").length() > 0 ? off.optJSONArray("images") : req.optJSONArray("images"));
        return o("id", id(x), "item_id", x.optLong("item_id"), "item_type", x.optString("item_type", "cerere"), "title", title,
                "title_detailed", req == null ? title : title + " - " + carName(req), "tb_url", imgs.length() > 0 ? imgs.optJSONObject(0).optString("tb") : "",
                "user_profile", o("user_id", counterparty, "username", cp.optString("username"), "score", score(cp)),
                "rating_type", x.optString("rating_type"), "comment", x.optString("comment"), "date_formatted", date(x),
                "main_item_owner_id", req != null ? req.optLong("user_id") : x.optLong("to_id"),
                "external_url", x.optString("external_url", BASE + "web?page=item&id=" + x.optLong("item_id")));
    }

    // ------------------------------------------------------------------ JSON views

    private JSONObject requestJson(JSONObject r, long viewer) {
        long id = id(r), winner = r.optLong("winner_id");
        List<JSONObject> offs = offersOf(id);
        JSONArray d = discussions(id, viewer);
        int n = 0, u = 0;
        for (int i = 0; i < d.length(); i++) { n += d.optJSONArray(i).length(); u += unread(d.optJSONArray(i)); }
        JSONObject model = lookup("models", r.optLong("model_id")), city = city(r.optLong("localitate_id"));
        JSONObject brand = model == null ? null : lookup("brands", model.optLong("carmaker_id"));
        JSONObject county = city == null ? null : lookup("counties", city.optLong("county_id"));
        JSONObject j = pick(r, o("id", id, "images", imageList(r.optJSONArray("images")), "marca_id", brand == null ? 0 : id(brand),
                "judet_id", county == null ? 0 : id(county), "is_solved", winner > 0 ? 1 : 0, "nr_offers", offs.size(),
                "nr_unread_offers", offs.stream().filter(x -> x.optInt("is_viewed") == 0).count(), "comments_count", n,
                "comments_unread_count", u, "discussions", d, "relist_type", relist(r), "status", status(r), "date_formatted", date(r),
                "db_brand", name(brand), "db_model", name(model), "db_county", name(county), "db_city", name(city)),
                "title", "model_id", "localitate_id", "talon_an_fabricatie", "talon_tip_varianta", "motorizare", "talon_nr_identificare",
                "want_new", "want_second", "is_cancelled", "winner_id", "remake_id", "old_cerere_id");
        if (winner > 0 && offers.containsKey(winner)) set(j, "offer", offerJson(offers.get(winner), viewer));
        return j;
    }

    private JSONObject offerJson(JSONObject x, long viewer) {
        JSONObject r = requests.get(x.optLong("cerere_id")), s = users.get(x.optLong("seller_id"));
        JSONArray items = new JSONArray(), src = x.optJSONArray("items");
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.optJSONObject(i), cur = lookup("currencies", it.optLong("currency_id", 1));
            items.put(o("id", i + 1, "description", it.optString("description"), "um", it.optString("um", "buc"),
                    "price", it.optLong("price"), "currency_id", it.optLong("currency_id", 1), "currency_name", name(cur)));
        }
        JSONArray exp = new JSONArray();
        String[][] labels = {{"warranty", "Garanție"}, {"return", "Retur"}, {"shipping", "Livrare"}};
        for (String[] l : labels)
            if (!x.optString(l[0]).isEmpty()) exp.put(o("name", l[0], "label_name", l[1], "label_value", x.optString(l[0]),
                    "html", "<p>" + l[1] + ": <b>" + x.optString(l[0]) + "</b></p>"));
        JSONObject c = s.optJSONObject("company");
        JSONArray com = comments(id(x), viewer);
        boolean rated = ratings.values().stream().anyMatch(t -> t.optLong("from_id") == r.optLong("user_id")
                && t.optLong("item_id") == id(x) && !t.optString("rating_type").isEmpty());
        return pick(x, o("messageid", id(x), "cerere_id", id(r), "items", items, "images", imageList(x.optJSONArray("images")),
                "winner", r.optLong("winner_id") == id(x) ? 1 : 0, "buyerfeedback", rated ? 1 : 0, "username", s.optString("username"), "expandables", exp, "comments", com,
                "comments_count", com.length(), "comments_unread_count", unread(com), "date_formatted", date(x),
                "user", o("user_id", id(s), "username", s.optString("username"), "score", score(s), "stars_class", s.optString("stars_class"),
                        "phone1", s.optString("phone1"), "seller", s.optInt("seller"),
                        "company", c == null ? null : o("type", c.optString("type"), "name", c.optString("name")))),
                "new_sh", "availability", "billing", "is_viewed", "is_prefered");
    }

    private JSONObject msgJson(JSONObject x, long viewer) {
        boolean mine = x.optLong("author_id") == viewer;
        return o("messageid", id(x), "message", x.optString("message"), "is_myself", mine ? 1 : 0,
                "is_viewed", mine ? 1 : x.optInt("is_viewed"), "username", users.get(x.optLong("author_id")).optString("username"),
                "date_formatted", date(x), "images", imageList(x.optJSONArray("images")));
    }

    private JSONArray comments(long offerId, long viewer) {
        JSONArray a = new JSONArray();
        for (JSONObject x : byId(messages.values(), x -> "comment".equals(x.optString("kind")) && x.optLong("offer_id") == offerId))
            a.put(msgJson(x, viewer));
        return a;
    }

    /** Seller question threads of a request, one per seller, ordered by their first message. */
    private JSONArray discussions(long cerereId, long viewer) {
        Map<Long, JSONArray> threads = new LinkedHashMap<>();
        for (JSONObject x : byId(messages.values(), x -> "question".equals(x.optString("kind")) && x.optLong("cerere_id") == cerereId))
            threads.computeIfAbsent(x.optLong("seller_id"), k -> new JSONArray()).put(msgJson(x, viewer));
        return new JSONArray(threads.values());
    }

    private JSONArray imageList(JSONArray ids) {
        JSONArray a = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.optLong(i);
            a.put(o("id", id, "original", BASE + "img/" + id + ".jpg?id=" + id, "tb", BASE + "img/" + id + ".jpg?tb=1&id=" + id));
        }
        return a;
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject ownRequest(long id, long uid) {
        JSONObject r = requests.get(id);
        if (r == null || r.optLong("user_id") != uid) throw err("cerere_id", "Cererea nu există.");
        return r;
    }

    private JSONObject ownOffer(long id, long uid) {
        JSONObject x = offers.get(id);
        if (x == null || requests.get(x.optLong("cerere_id")).optLong("user_id") != uid) throw err("offer_id", "Oferta nu există.");
        return x;
    }

    private JSONObject activeOffer(JSONObject p, long uid) {
        JSONObject x = ownOffer(p.optLong("offer_id"), uid);
        if (!"active".equals(status(requests.get(x.optLong("cerere_id"))))) throw err("offer_id", "Cererea nu mai este activă.");
        return x;
    }

    private List<JSONObject> offersOf(long cerereId) {
        long winner = requests.get(cerereId).optLong("winner_id");
        List<JSONObject> l = sorted(offers.values(), x -> x.optLong("cerere_id") == cerereId);
        l.sort(Comparator.comparingInt(x -> id(x) == winner ? 0 : 1)); // stable: winner first, rest newest first
        return l;
    }

    private List<JSONObject> todos(long uid) {
        return sorted(ratings.values(), x -> x.optLong("from_id") == uid && x.optString("rating_type").isEmpty());
    }

    private long unreadOffers(long uid) {
        return offers.values().stream().filter(x -> x.optInt("is_viewed") == 0).map(x -> requests.get(x.optLong("cerere_id")))
                .filter(r -> r.optLong("user_id") == uid && "active".equals(status(r))).count();
    }

    private List<JSONObject> notifs(long uid, Predicate<JSONObject> f) {
        return sorted(notifications.values(), f.and(n -> n.optLong("user_id") == uid));
    }

    private List<JSONObject> sellers() {
        return byId(users.values(), u -> "seller".equals(u.optString("role")));
    }

    private static String status(JSONObject r) {
        return r.optInt("is_cancelled") == 1 ? "cancelled" : r.optLong("winner_id") > 0 ? "solved" : "active";
    }

    private static String relist(JSONObject r) {
        if (r.optLong("remake_id") > 0) return "";
        boolean expired = now() - r.optLong("created") > 30L * 86400;
        return r.optLong("winner_id") > 0 || expired ? "readd" : "reopen";
    }

    private static String thread(JSONObject x) {
        return "comment".equals(x.optString("kind")) ? "c" + x.optLong("offer_id") : "q" + x.optLong("cerere_id") + "/" + x.optLong("seller_id");
    }

    private static int unread(JSONArray msgs) {
        int n = 0;
        for (int i = 0; i < msgs.length(); i++)
            if (msgs.optJSONObject(i).optInt("is_myself") == 0 && msgs.optJSONObject(i).optInt("is_viewed") == 0) n++;
        return n;
    }

    private static long score(JSONObject u) {
        JSONObject r = u.optJSONObject("rating");
        return r == null ? 0 : r.optLong("pos") - r.optLong("neg");
    }

    private static double percent(JSONObject u) {
        JSONObject r = u.optJSONObject("rating");
        long total = r == null ? 0 : r.optLong("pos") + r.optLong("neu") + r.optLong("neg");
        return total == 0 ? 0 : Math.round(1000.0 * r.optLong("pos") / total) / 10.0;
    }

    private String carName(JSONObject r) {
        JSONObject model = lookup("models", r.optLong("model_id"));
        return (name(model == null ? null : lookup("brands", model.optLong("carmaker_id"))) + " " + name(model) + " "
                + r.optInt("talon_an_fabricatie") + " " + r.optString("talon_tip_varianta") + " " + r.optString("motorizare")).trim();
    }

    private JSONObject lookup(String list, long id) {
        for (JSONObject x : list(seed.optJSONArray(list))) if (id(x) == id) return x;
        return null;
    }

    private JSONObject city(long id) { return lookup("cities", id); }

    private JSONObject findUser(String email) {
        return users.values().stream().filter(u -> u.optString("email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JSONObject session(JSONObject u, String token) {
        return o("user_id", id(u), "username", u.optString("username"), "authtoken", token, "email", u.optString("email"));
    }

    private String newToken(long uid) {
        String t = new java.math.BigInteger(128, random).toString(16);
        tokens.put(t, uid);
        return t;
    }

    private long addImage(byte[] bytes) {
        long id = nextId++;
        images.put(id, bytes);
        return id;
    }

    private static boolean validEmail(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}"); }

    private static boolean validPhone(String s) { return s.matches("\\+?[0-9][0-9 ./-]{5,19}"); }

    private static String name(JSONObject x) { return x == null ? "" : x.optString("name"); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static long id(JSONObject x) { return x.optLong("id"); }

    private static String date(JSONObject x) { return date(x.optLong("created")); }

    private static String date(long sec) { return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(sec * 1000)); }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** Newest first (by creation time, then id). */
    private static List<JSONObject> sorted(Collection<JSONObject> c, Predicate<JSONObject> f) {
        return c.stream().filter(f).sorted(Comparator.comparingLong((JSONObject x) -> x.optLong("created"))
                .thenComparingLong(Store::id).reversed()).collect(Collectors.toList());
    }

    private static List<JSONObject> byId(Collection<JSONObject> c, Predicate<JSONObject> f) {
        return c.stream().filter(f).sorted(Comparator.comparingLong(Store::id)).collect(Collectors.toList());
    }

    private static JSONArray page(JSONArray all, JSONObject p) {
        int per = Math.max(1, Math.min(100, p.optInt("per_page", 20))), page = Math.max(1, p.optInt("page", 1));
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(all.length(), page * per); i++) a.put(all.opt(i));
        return a;
    }

    /** Sets key/value pairs; a null value removes the key. */
    static JSONObject set(JSONObject x, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) x.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return x;
    }

    static JSONObject o(Object... kv) { return set(new JSONObject(), kv); }

    /** Copies the given keys (those present) from src into dst. */
    private static JSONObject pick(JSONObject src, JSONObject dst, String... keys) {
        for (String k : keys) set(dst, k, src.opt(k));
        return dst;
    }

    private static JSONObject copy(JSONObject x) {
        try {
            return new JSONObject(x.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copies(Collection<JSONObject> c) {
        JSONArray a = new JSONArray();
        c.forEach(x -> a.put(copy(x)));
        return a;
    }

    /** An error reply: its values are what the client shows, one per line. */
    static class ApiError extends RuntimeException {
        final Map<String, String> errors;

        ApiError(Map<String, String> errors) {
            super(errors.toString());
            this.errors = errors;
        }
    }

    static ApiError err(String key, String message) { return new ApiError(Map.of(key, message)); }

    private static void check(Map<String, String> e) { if (!e.isEmpty()) throw new ApiError(e); }

    /** Bytes of a stored image, or null. Seed images are small solid-colour JPEGs drawn on first use. */
    public synchronized byte[] image(long id) {
        if (!images.containsKey(id)) return null;
        if (images.get(id) == null) images.put(id, solidImage(id));
        return images.get(id);
    }

    private static byte[] solidImage(long id) {
        try {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 48; i++) img.setRGB(i % 64, i / 64, java.awt.Color.HSBtoRGB(id * 0.137f % 1f, 0.5f, 0.85f));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (ImageIO.write(img, "jpg", out)) return out.toByteArray();
        } catch (Throwable ignored) { // no image codecs: a 1x1 PNG
        }
        return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    }

    // ------------------------------------------------------------------ plain Java API for tests and runs

    /** A seller posts an offer on a request; items are [{description, um, price, currency_id}]. Returns the offer id. */
    public synchronized long sellerOffer(long requestId, long sellerId, JSONArray items, int newSh) {
        JSONObject r = requests.get(requestId), s = users.get(sellerId);
        if (r == null || !"active".equals(status(r))) throw new IllegalStateException("request " + requestId + " is not active");
        if (s == null || !"seller".equals(s.optString("role"))) throw new IllegalArgumentException("user " + sellerId + " is not a seller");
        long id = nextId++;
        offers.put(id, o("id", id, "cerere_id", requestId, "seller_id", sellerId, "items", items, "images", new JSONArray(),
                "new_sh", newSh, "availability", 1, "billing", s.has("company") ? 1 : 0, "is_viewed", 0, "is_prefered", 0,
                "warranty", newSh == 1 ? "12 luni" : "3 luni", "return", "14 zile", "shipping", "Curier 20 RON", "created", now()));
        addNotification(r.optLong("user_id"), "msg_added.offer." + id, "Ofertă nouă de la " + s.optString("username") + ": " + r.optString("title"),
                o("cerere_id", requestId, "offer_id", id));
        return id;
    }

    /** A one-item offer in RON; new if the buyer wants new parts, else used. */
    public long sellerOffer(long requestId, long sellerId, String description, long price) {
        JSONArray items = new JSONArray().put(o("description", description, "um", "buc", "price", price, "currency_id", 1));
        JSONObject r = request(requestId);
        return sellerOffer(requestId, sellerId, items, r != null && r.optInt("want_new") == 1 ? 1 : 0);
    }

    /** A seller asks (or answers in) its question thread on a request. Returns the message id. */
    public synchronized long sellerQuestion(long requestId, long sellerId, String text) {
        if (!requests.containsKey(requestId) || !users.containsKey(sellerId)) throw new IllegalArgumentException("unknown request or seller");
        return addMessage(o("kind", "question", "cerere_id", requestId, "offer_id", 0, "seller_id", sellerId), sellerId, text, new JSONArray());
    }

    /** The offer's seller writes in the offer's comment thread. Returns the message id. */
    public synchronized long sellerComment(long offerId, String text) {
        JSONObject x = offers.get(offerId);
        if (x == null) throw new IllegalArgumentException("unknown offer " + offerId);
        return addMessage(o("kind", "comment", "cerere_id", x.optLong("cerere_id"), "offer_id", offerId, "seller_id", x.optLong("seller_id")),
                x.optLong("seller_id"), text, new JSONArray());
    }

    /** Logs a user in without HTTP; returns a fresh token. */
    public synchronized String login(String email) {
        JSONObject u = findUser(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        return newToken(id(u));
    }

    /** Marks the user to be asked to rate the app (notify_count's ask4rating). */
    public synchronized void askForRating(long userId) { set(users.get(userId), "ask4rating", 1); }

    /** A request as its owner's client sees it (plus user_id), or null. */
    public synchronized JSONObject request(long id) {
        JSONObject r = requests.get(id);
        return r == null ? null : set(requestJson(r, r.optLong("user_id")), "user_id", r.optLong("user_id"));
    }

    /** Offers of a request (winner first), as the buyer sees them. */
    public synchronized JSONArray offers(long requestId) {
        JSONObject r = requests.get(requestId);
        JSONArray a = new JSONArray();
        if (r != null) for (JSONObject x : offersOf(requestId)) a.put(offerJson(x, r.optLong("user_id")));
        return a;
    }

    /** The stored offer record (includes "order" after set_winning_offer), or null. */
    public synchronized JSONObject offer(long offerId) { return offers.containsKey(offerId) ? copy(offers.get(offerId)) : null; }

    /** All messages (questions and comments) of a request, by id. */
    public synchronized JSONArray messages(long requestId) {
        return copies(byId(messages.values(), x -> x.optLong("cerere_id") == requestId));
    }

    public synchronized JSONObject user(long id) { return users.containsKey(id) ? copy(users.get(id)) : null; }

    public synchronized JSONObject userByEmail(String email) {
        JSONObject u = findUser(email);
        return u == null ? null : copy(u);
    }

    /** Ratings the user has given (non-empty rating_type), newest first. */
    public synchronized JSONArray ratingsGiven(long userId) {
        return copies(sorted(ratings.values(), x -> x.optLong("from_id") == userId && !x.optString("rating_type").isEmpty()));
    }

    /** Ratings the user still has to give. */
    public synchronized JSONArray ratingTodos(long userId) { return copies(todos(userId)); }

    /** Push registrations (set_push_token) of a user. */
    public synchronized JSONArray pushTokens(long userId) {
        return copies(pushTokens.stream().filter(t -> t.optLong("user_id") == userId).collect(Collectors.toList()));
    }

    /** A user's notifications, newest first. */
    public synchronized JSONArray notifications(long userId) { return copies(notifs(userId, n -> true)); }
}
