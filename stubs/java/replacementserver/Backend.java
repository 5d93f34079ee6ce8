/*
 * Part of the replacement for the app's backend, which can't be had here (see ReplacementServer.java): written
 * from the app's callers, not from any server source.
 */
package replacementserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The in-memory state and the endpoint logic of the replacement backend (see ReplacementServer for what it
 * is). Every endpoint takes the request's form fields and files and returns the Success payload or throws
 * Fail, which the server turns into the Error envelope. All access is synchronized on this object.
 * The public methods are the restaurant staff's side (the POS / waiter app) plus a few look-ups for a run.
 */
public class Backend {
    public static final int ORDER_PENDING = 0, ORDER_PLACED = 1, ORDER_CANCELLED = 2, ORDER_PAID = 3,
            ORDER_ERROR = 4, ORDER_PREPARED = 6;
    public static final int PAY_APPROVED = 1, PAY_PROCESSING = 2, PAY_COMPLETED = 3, PAY_SEEN = 4,
            PAY_REJECTED = -1, PAY_FAILED = -2;
    public static final String LOCATION = "User location confirmations";
    static final String AUTH_FAILED = "Authentication failed!";
    static final double EPS = 1e-9;

    /** An Error answer: code goes to "Error", message to "ErrorMessage" ("*" = use the code). */
    static final class Fail extends RuntimeException {
        final String message;
        Fail(String code, String message) { super(code); this.message = message; }
        Fail(String code) { this(code, "*"); }
    }

    static final class Account { int id; String uuid, phone = "", email = "", token, name = "", about = "", dob = "", firebaseUid = ""; int gender = 1; byte[] icon; }
    static final class Restaurant { int id, loyalty; String name, currency, minVersion = "0"; double lat, lng, radius; List<String> features; Map<Integer, Table> tables = new TreeMap<>(); List<Node> menu = new ArrayList<>(); }
    static final class Table { int id, type; String name; Table(int id, String name, int type) { this.id = id; this.name = name; this.type = type; } }
    static final class Session { int id, userId, rid, tid, paidBill = -1; boolean open = true; String started; }
    static final class Row { int id, rid, tid, orderId = -1; long productPos; String name, dateAdded; double qty, paid, price; double unpaid() { return qty - paid; } }
    static final class Alloc { int rowId, userId; double qty; Alloc(int rowId, int userId, double qty) { this.rowId = rowId; this.userId = userId; this.qty = qty; } }
    static final class Request { int id, userId, rid, tid, type, payType, code; double points, tip; String coords, text = "", created; boolean cancelled; }
    static final class Bill { int id, userId, rid, tid, partial; double value, earned, spent; String paid; List<Row> items = new ArrayList<>(); }
    static final class Order { int id, userId, sessionId, rid, tid, state, shortCode; String details = "", payload; boolean rowsAdded; List<Row> lines = new ArrayList<>(); }
    /** A menu node: kind is category, product, size, extra_group or extra_item; name/desc hold [en, ro]. */
    static final class Node {
        final String kind; final long id, pos; final String[] name; String[] desc = {"", ""}; int order, free; double price; boolean unavailable; String type;
        final List<Node> items = new ArrayList<>(), sizes = new ArrayList<>(), extras = new ArrayList<>();
        Node(String kind, long id, long pos, int order, String en, String ro) { this.kind = kind; this.id = id; this.pos = pos; this.order = order; name = new String[]{en, ro}; }
        Node add(Node n) { ("size".equals(n.kind) ? sizes : "extra_group".equals(n.kind) ? extras : items).add(n); return this; }
    }

    final Map<Integer, Restaurant> restaurants = new TreeMap<>();
    final List<Account> accounts = new ArrayList<>();
    final List<Session> sessions = new ArrayList<>();
    final Map<Integer, Row> rows = new TreeMap<>();
    final List<Alloc> allocs = new ArrayList<>();
    final Map<Integer, Request> requests = new TreeMap<>();
    final Map<Integer, Bill> bills = new TreeMap<>();
    final Map<Integer, Order> orders = new TreeMap<>();
    final Map<Integer, Map<Integer, Double>> points = new HashMap<>();   // user -> restaurant -> balance
    final Map<Long, Node> menuIndex = new HashMap<>();
    final List<Map<String, Object>> feedback = new ArrayList<>(), supportRequests = new ArrayList<>();
    final List<String> failNext = new ArrayList<>();   // endpoints whose next call answers an error
    int nextAccount = 100, nextSession = 1001, nextRow = 9001, nextRequest = 555, nextBill = 501, nextOrder = 3001;

    Backend() { seed(); }

    // ------------------------------------------------------------------ seed data (seed.json beside this class)
    @SuppressWarnings("unchecked")
    private void seed() {
        Map<String, Object> seed;
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read replacementserver/seed.json from the class path", e);
        }
        for (Map<String, Object> m : maps(seed.get("restaurants"))) {
            Restaurant r = new Restaurant();
            r.id = i(m, "id"); r.name = (String) m.get("name"); r.currency = (String) m.get("currency"); r.loyalty = i(m, "loyalty");
            r.lat = d(m, "lat"); r.lng = d(m, "lng"); r.radius = d(m, "radius");
            r.features = new ArrayList<>((List<String>) m.get("features"));
            for (Object o : (List<Object>) m.get("tables")) {
                List<Object> t = (List<Object>) o;   // [id, name] or [id, name, type]
                int id = ((Number) t.get(0)).intValue();
                r.tables.put(id, new Table(id, (String) t.get(1), t.size() > 2 ? ((Number) t.get(2)).intValue() : 0));
            }
            for (Map<String, Object> c : maps(m.get("menu"))) r.menu.add(menuNode(c));
            restaurants.put(r.id, r);
        }
        for (Map<String, Object> m : maps(seed.get("accounts"))) {
            Account a = account("", (String) m.get("phone"), (String) m.get("token"), (String) m.get("name"), i(m, "gender"));
            a.id = i(m, "id"); a.email = (String) m.getOrDefault("email", ""); a.dob = (String) m.getOrDefault("dob", ""); a.about = (String) m.getOrDefault("about", "");
        }
        for (Map<String, Object> m : maps(seed.get("points"))) setLoyaltyPoints(i(m, "user"), i(m, "restaurant"), d(m, "amount"));
        for (Map<String, Object> m : maps(seed.get("sessions"))) {
            Session s = new Session();
            s.id = nextSession++; s.userId = i(m, "user"); s.rid = i(m, "restaurant"); s.tid = i(m, "table"); s.started = now();
            sessions.add(s);
        }
        for (Map<String, Object> m : maps(seed.get("billRows"))) {
            nextRow = i(m, "id");
            addRow(i(m, "restaurant"), i(m, "table"), i(m, "product"), (String) m.get("name"), d(m, "qty"), d(m, "price"), -1);
        }
        for (Map<String, Object> m : maps(seed.get("historyBills"))) {
            Bill b = new Bill();
            b.id = i(m, "id"); b.userId = i(m, "user"); b.rid = i(m, "restaurant"); b.tid = i(m, "table"); b.value = d(m, "value");
            b.earned = d(m, "earned"); b.spent = d(m, "spent"); b.partial = i(m, "partial"); b.paid = (String) m.get("paid");
            for (Map<String, Object> it : maps(m.get("items"))) {
                Row w = new Row();
                w.id = i(it, "id"); w.rid = b.rid; w.tid = b.tid; w.productPos = i(it, "product"); w.name = (String) it.get("name");
                w.qty = w.paid = d(it, "qty"); w.price = d(it, "price"); w.dateAdded = (String) it.get("added");
                b.items.add(w);
            }
            bills.put(b.id, b);
            nextBill = Math.max(nextBill, b.id + 1);
        }
    }

    /** A menu node from its seed form {kind: {id, pos, order, name: [en, ro], desc, price, unavailable, type, free, items, sizes, extras}}. */
    @SuppressWarnings("unchecked")
    private Node menuNode(Map<String, Object> wrapper) {
        String kind = wrapper.keySet().iterator().next();
        Map<String, Object> m = (Map<String, Object>) wrapper.get(kind);
        List<String> name = (List<String>) m.get("name"), desc = (List<String>) m.get("desc");
        Node n = new Node(kind, i(m, "id"), i(m, "pos"), i(m, "order"), name.get(0), name.get(1));
        if (desc != null) n.desc = desc.toArray(new String[0]);
        n.price = m.containsKey("price") ? d(m, "price") : 0; n.unavailable = Boolean.TRUE.equals(m.get("unavailable"));
        n.type = (String) m.get("type"); n.free = m.containsKey("free") ? i(m, "free") : 0;
        for (String children : new String[]{"sizes", "extras", "items"}) for (Map<String, Object> c : maps(m.get(children))) n.add(menuNode(c));
        menuIndex.put(n.id, n);
        return n;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object list) { return list == null ? List.of() : (List<Map<String, Object>>) list; }
    private static int i(Map<String, Object> m, String key) { return ((Number) m.get(key)).intValue(); }
    private static double d(Map<String, Object> m, String key) { return ((Number) m.get(key)).doubleValue(); }

    private Account account(String uuid, String phone, String token, String name, int gender) {
        Account a = new Account();
        a.id = nextAccount++; a.uuid = uuid.isEmpty() ? UUID.randomUUID().toString().toUpperCase() : uuid;
        a.phone = phone; a.token = token; a.name = name; a.gender = gender;
        accounts.add(a);
        return a;
    }

    private Row addRow(int rid, int tid, long productPos, String name, double qty, double price, int orderId) {
        Row w = new Row();
        w.id = nextRow++; w.rid = rid; w.tid = tid; w.productPos = productPos; w.name = name; w.qty = qty; w.price = price;
        w.orderId = orderId; w.dateAdded = now();
        rows.put(w.id, w);
        return w;
    }

    static String now() { return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
    static double round2(double d) { return Math.round(d * 100) / 100.0; }

    // ------------------------------------------------------------------ helpers
    private static int intOf(Map<String, String> f, String key) {
        try { return Integer.parseInt(f.getOrDefault(key, "").trim()); } catch (NumberFormatException e) { throw new Fail("Invalid " + key); }
    }
    private static double dblOf(Map<String, String> f, String key) {
        String v = f.getOrDefault(key, "").trim();
        try { return v.isEmpty() ? 0.0 : Double.parseDouble(v); } catch (NumberFormatException e) { throw new Fail("Invalid " + key); }
    }
    private static String str(Map<String, String> f, String key) { return f.getOrDefault(key, ""); }

    private Account find(String identifier) {
        if (identifier == null || identifier.isEmpty()) return null;
        for (Account a : accounts) {
            if (identifier.regionMatches(true, 0, "UUID:", 0, 5) ? a.uuid.equalsIgnoreCase(identifier.substring(5))
                    : identifier.equals(a.phone) || identifier.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    private Account auth(String identifier, String password) {
        Account a = find(identifier);
        if (a == null || !a.token.equals(password)) throw new Fail(AUTH_FAILED, AUTH_FAILED);
        return a;
    }

    private Account auth(Map<String, String> f) { return auth(f.get("clientEmailOrPhone"), f.get("clientPassword")); }

    private Account accountById(int id) { for (Account a : accounts) if (a.id == id) return a; return null; }

    private Session openSession(int userId) { for (Session s : sessions) if (s.open && s.userId == userId) return s; return null; }

    private Session requireSession(Account a) {
        Session s = openSession(a.id);
        if (s == null) throw new Fail("No open session");
        return s;
    }

    private Restaurant restaurant(int rid) {
        Restaurant r = restaurants.get(rid);
        if (r == null) throw new Fail("Invalid restaurant");
        return r;
    }

    private Table table(Map<String, String> f) {
        Table t = restaurant(intOf(f, "restaurantId")).tables.get(intOf(f, "tableId"));
        if (t == null) throw new Fail("Invalid table");
        return t;
    }

    private double balance(int userId, int rid) { return points.getOrDefault(userId, Map.of()).getOrDefault(rid, 0.0); }

    /** Checks clientCoordinates against the restaurant when it has location confirmations (required = always). */
    private void checkCoordinates(Restaurant r, String coords, boolean required) {
        if (!required && (coords == null || coords.isEmpty() || !r.features.contains(LOCATION))) return;
        double lat, lng;
        try {
            String[] p = coords.split(",");
            lat = Double.parseDouble(p[0].trim()); lng = Double.parseDouble(p[1].trim());
        } catch (RuntimeException e) { throw new Fail("Invalid coordinates"); }
        double dLat = Math.toRadians(lat - r.lat), dLng = Math.toRadians(lng - r.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(r.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        if (2 * 6371000 * Math.asin(Math.sqrt(h)) > r.radius) throw new Fail("Client not in range");
    }

    private double allocated(int rowId, int exceptUser) {
        double sum = 0;
        for (Alloc al : allocs) if (al.rowId == rowId && al.userId != exceptUser) sum += al.qty;
        return sum;
    }

    private List<Row> tableRows(int rid, int tid) {
        List<Row> l = new ArrayList<>();
        for (Row w : rows.values()) if (w.rid == rid && w.tid == tid && w.unpaid() > EPS) l.add(w);
        return l;
    }

    private static Map<String, Object> billItem(Row w, double qty) {
        return Json.obj("restaurant_id", w.rid, "pos_server_table_id", w.tid, "pos_server_row_id", w.id, "pos_server_product_id", (int) w.productPos,
                "name", w.name, "quantity", qty, "price", w.price, "date_added", w.dateAdded);
    }

    private Map<String, Object> billJson(Bill b) {
        Restaurant r = restaurants.get(b.rid);
        return Json.obj("id", b.id, "restaurant_id", b.rid, "table_id", b.tid, "restaurant_name", r.name, "currency_code", r.currency,
                "table_name", r.tables.get(b.tid).name, "bill_value", b.value, "is_partial_payment", b.partial,
                "points_earned", b.earned, "points_spent", b.spent, "date_paid", b.paid);
    }

    private static Map<String, Object> accountJson(Account a, boolean withPhone) {
        Map<String, Object> m = Json.obj("uuid", a.uuid, "id", a.id, "email", a.email);
        if (withPhone) m.put("phone", a.phone);
        m.put("password_token", a.token);
        m.put("name", a.name);
        m.put("gender", a.gender);
        return m;
    }

    private Request ownRequest(Account a, Map<String, String> f) {
        Request q = requests.get(intOf(f, "requestId"));
        if (q == null || q.userId != a.id) throw new Fail("Request not found");
        return q;
    }

    // ------------------------------------------------------------------ endpoints
    /** Runs one API endpoint, named by its file (e.g. "StartSession.php"); returns the Success payload. */
    synchronized Object call(String endpoint, Map<String, String> f, Map<String, byte[]> files) {
        if (failNext.remove(endpoint)) throw new Fail("Server error");
        switch (endpoint) {
            case "UUIDAuthentication.php": {
                String uuid = str(f, "uuid").replaceFirst("(?i)^UUID:", "").trim().toUpperCase();
                if (uuid.isEmpty()) throw new Fail("Invalid UUID");
                Account a = find("UUID:" + uuid);
                if (a == null) a = account(uuid, "", UUID.randomUUID().toString(), "", 1);
                return accountJson(a, true);
            }
            case "FirebaseTokenAuthentication.php": {
                // Stand-in Firebase ID token: "stub-id-token:<uid>:<phoneNumber>".
                String[] t = str(f, "firebaseUserIdToken").split(":", 3);
                String uid = str(f, "firebaseUserId"), phone = str(f, "clientPhoneNumber");
                if (t.length < 2 || !t[0].equals("stub-id-token") || !t[1].equals(uid) || uid.isEmpty()
                        || (t.length == 3 && !t[2].isEmpty() && !t[2].equals(phone)) || phone.isEmpty())
                    throw new Fail("Invalid Firebase token");
                Account a = find(phone);
                if (a == null) {
                    Account byUuid = find(str(f, "uuid"));
                    if (byUuid != null && byUuid.phone.isEmpty()) { a = byUuid; a.phone = phone; }
                    else a = account(str(f, "uuid").replaceFirst("(?i)^UUID:", "").toUpperCase(), phone, UUID.randomUUID().toString(), "", 1);
                }
                a.firebaseUid = uid;
                return accountJson(a, false);
            }
            case "Login.php": {
                Account a = find(f.get("clientEmailOrPhone"));
                if (a == null || !a.token.equals(f.get("clientPassword"))) throw new Fail("Invalid passcode");
                return Json.obj("uuid", a.uuid, "id", a.id, "email", a.email, "name", a.name);
            }
            case "SendSupportRequest.php": {
                String who = str(f, "userEmailOrPhone");
                int userId = who.isEmpty() ? -1 : auth(who, f.get("userPassword")).id;
                if (!List.of("Question", "Problem", "GDPR Request", "Feedback").contains(str(f, "category"))) throw new Fail("Invalid category");
                supportRequests.add(Json.obj("id", supportRequests.size() + 1, "userId", userId, "isClient", str(f, "isClient"),
                        "category", str(f, "category"), "message", str(f, "message"), "date", now()));
                return supportRequests.size();
            }
            default:
                return authenticated(endpoint, auth(f), f, files);
        }
    }

    private Object authenticated(String endpoint, Account a, Map<String, String> f, Map<String, byte[]> files) {
        switch (endpoint) {
            case "GetDetails.php":
                return Json.obj("email", a.email, "name", a.name, "about", a.about, "date_of_birth", a.dob, "gender", a.gender);
            case "UpdateDetails.php": {
                int gender = f.containsKey("clientGender") ? intOf(f, "clientGender") : a.gender;
                if (gender != 0 && gender != 1) throw new Fail("Invalid gender");
                String dob = str(f, "clientDateOfBirth");
                if (!dob.isEmpty() && !dob.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail("Invalid date of birth");
                if (f.containsKey("clientName")) a.name = str(f, "clientName");
                if (f.containsKey("clientAbout")) a.about = str(f, "clientAbout");
                a.gender = gender; a.dob = dob;
                if ("1".equals(f.get("clientShouldClearIcon"))) a.icon = null;
                if (files.containsKey("clientIcon")) a.icon = files.get("clientIcon");
                return a.id;
            }
            case "UpdateEmailAddress.php":
                a.email = str(f, "newClientEmailAddress").trim();
                return a.id;
            case "UpdatePhoneNumber.php": {
                String phone = str(f, "newClientPhoneNumber").trim();
                Account other = find(phone);
                if (phone.isEmpty() || (other != null && other != a)) throw new Fail("Phone number already in use");
                a.phone = phone;
                return a.id;
            }
            case "DeleteAccount.php":
                accounts.remove(a);
                for (Session s : sessions) if (s.userId == a.id) s.open = false;
                allocs.removeIf(al -> al.userId == a.id);
                return a.id;
            case "GetRestaurantPoints.php":
                return balance(a.id, restaurant(intOf(f, "restaurantId")).id);
            case "GetRestaurantsPointsPage.php": {
                int from = intOf(f, "fromRestaurantId");
                List<Object> page = new ArrayList<>();
                for (Map.Entry<Integer, Double> e : new TreeMap<>(points.getOrDefault(a.id, Map.of())).entrySet())
                    if (e.getKey() > from && page.size() < 20)
                        page.add(Json.obj("restaurant_id", e.getKey(), "restaurant_name", restaurants.get(e.getKey()).name, "amount", e.getValue()));
                return page;
            }
            case "StartSession.php": {
                Table t = table(f);
                Restaurant r = restaurants.get(intOf(f, "restaurantId"));
                Session s = openSession(a.id);
                if (s != null && (s.rid != r.id || s.tid != t.id)) { closeSession(s); s = null; }
                if (s == null) {
                    s = new Session();
                    s.id = nextSession++; s.userId = a.id; s.rid = r.id; s.tid = t.id; s.started = now();
                    sessions.add(s);
                }
                List<Object> out = Json.arr(s.id, r.id, t.id, a.id, s.started, null, null, null, null, null);
                out.add(Json.obj("restaurantName", r.name, "restaurantLoyaltyPointsPercentage", r.loyalty, "restaurantCurrencyCode", r.currency,
                        "restaurantFeatures", new ArrayList<>(r.features), "tableName", t.name, "tableType", t.type, "min_Android_app_version", r.minVersion));
                return out;
            }
            case "GetSessionUsers.php": {
                Session own = requireSession(a);
                List<Object> users = new ArrayList<>();
                for (Session s : sessions) {
                    Account u = s.open && s.rid == own.rid && s.tid == own.tid ? accountById(s.userId) : null;
                    if (u != null) users.add(Json.obj("id", u.id, "name", u.name, "gender", u.gender));
                }
                return users;
            }
            case "GetSessionBillPaymentDetails.php": {
                Session s = requireSession(a);
                if (s.paidBill < 0) throw new Fail("Bill not paid");
                return billJson(bills.get(s.paidBill));
            }
            case "ResetSessionBillPaid.php":
                requireSession(a).paidBill = -1;
                return a.id;
            case "CloseSession.php": {
                Session s = openSession(a.id);
                if (s != null) closeSession(s);
                return a.id;
            }
            case "SendCallWaiterRequest.php":
            case "SendPayWholeBillRequest.php":
            case "SendPayPartialBillRequest.php":
                return sendRequest(a, f);
            case "GetRequestResponse.php": {
                Request q = ownRequest(a, f);
                if (q.cancelled) throw new Fail("Request cancelled");
                return Json.arr(q.code, q.text);
            }
            case "CancelRequest.php": {
                Request q = ownRequest(a, f);
                checkCoordinates(restaurants.get(q.rid), f.get("clientCoordinates"), false);
                boolean pay = q.type == 2 || q.type == 3;
                if (pay && q.code == PAY_COMPLETED) throw new Fail("Bill already paid");
                if (!pay && q.code != 0 && !q.cancelled) throw new Fail("Request already seen");
                q.cancelled = true;
                return q.id;
            }
            case "GetRestaurantMenu.php": {
                Restaurant r = restaurant(intOf(f, "restaurantId"));
                String lang = "ro".equals(f.get("menuLanguageCode")) ? "ro" : "en";
                List<Object> out = new ArrayList<>();
                for (Node c : r.menu) {
                    Map<String, Object> w = Json.obj("category", node(c, lang.equals("ro") ? 1 : 0));
                    if (out.isEmpty()) { w.put("language", lang); w.put("availableLanguages", Json.arr("en", "ro")); }
                    out.add(w);
                }
                return out;
            }
            case "AddProductToPartialBill.php": {
                Table t = table(f);
                Row w = rows.get(intOf(f, "productRowId"));
                if (w == null || w.rid != intOf(f, "restaurantId") || w.tid != t.id) throw new Fail("Product not found");
                double left = w.unpaid() - allocated(w.id, -1);
                if (left <= EPS) throw new Fail("Product already allocated");
                Alloc own = null;
                for (Alloc al : allocs) if (al.rowId == w.id && al.userId == a.id) own = al;
                if (own == null) allocs.add(new Alloc(w.id, a.id, left)); else own.qty += left;
                return a.id;
            }
            case "RemoveProductFromPartialBill.php": {
                table(f);
                int rowId = intOf(f, "productRowId");
                if (!allocs.removeIf(al -> al.rowId == rowId && al.userId == a.id)) throw new Fail("Product not in your bill");
                return a.id;
            }
            case "AllocateFractionToPartialBill.php": {
                Table t = table(f);
                int n = intOf(f, "allocationFraction"), rid = intOf(f, "restaurantId");
                if (n < 1) throw new Fail("Invalid allocationFraction");
                clearAllocations(a.id, rid, t.id);
                for (Row w : tableRows(rid, t.id)) {
                    double q = Math.min(w.unpaid() / n, w.unpaid() - allocated(w.id, a.id));
                    if (q > EPS) allocs.add(new Alloc(w.id, a.id, q));
                }
                return a.id;
            }
            case "ClearPartialBill.php": {
                Table t = table(f);
                clearAllocations(a.id, intOf(f, "restaurantId"), t.id);
                return a.id;
            }
            case "GetPartialBill.php": {
                Table t = table(f);
                int userId = intOf(f, "userId");
                Account u = accountById(userId);
                List<Object> out = new ArrayList<>();
                for (Alloc al : allocs) {
                    Row w = rows.get(al.rowId);
                    if (al.userId == userId && w.rid == intOf(f, "restaurantId") && w.tid == t.id && al.qty > EPS)
                        out.add(Json.obj("table_id", w.tid, "client_id", userId, "client_name", u == null ? "" : u.name, "pos_server_row_id", w.id,
                                "pos_server_product_id", (int) w.productPos, "name", w.name, "quantity", al.qty, "price", w.price));
                }
                return out;
            }
            case "GetUnallocatedTableProducts.php": {
                Table t = table(f);
                List<Object> out = new ArrayList<>();
                for (Row w : tableRows(intOf(f, "restaurantId"), t.id)) {
                    double left = w.unpaid() - allocated(w.id, -1);
                    if (left > EPS) out.add(billItem(w, left));
                }
                return out;
            }
            case "GetRestaurantTableBill.php": {
                Table t = table(f);
                List<Object> out = new ArrayList<>();
                for (Row w : tableRows(intOf(f, "restaurantId"), t.id)) out.add(billItem(w, w.unpaid()));
                return out;
            }
            case "GetHistoryBillsPage.php": {
                int from = intOf(f, "fromHistoryBillId");
                List<Object> out = new ArrayList<>();
                for (Bill b : ((TreeMap<Integer, Bill>) bills).descendingMap().values())
                    if (b.userId == a.id && (from < 0 || b.id < from) && out.size() < 20) out.add(billJson(b));
                return out;
            }
            case "GetHistoryBillProducts.php": {
                Bill b = bills.get(intOf(f, "historyBillId"));
                if (b == null || b.userId != a.id) throw new Fail("Bill not found");
                List<Object> out = new ArrayList<>();
                for (Row w : b.items) out.add(billItem(w, w.paid));
                return out;
            }
            case "UploadOrder.php":
                return uploadOrder(a, f, files);
            case "GetOrderState.php": {
                Order o = latestOrder(a);
                return Json.obj("state", o.state, "state_details", o.details, "short_code", o.shortCode);
            }
            case "CancelOrder.php": {
                Order o = latestOrder(a);
                boolean kiosk = restaurants.get(o.rid).tables.get(o.tid).type == 1;
                if (!(o.state == ORDER_PENDING || (o.state == ORDER_PLACED && kiosk))) throw new Fail(o.state == ORDER_CANCELLED ? "Order already cancelled" : "Order already placed");
                cancel(o);
                return "OK";
            }
            case "ValidateCoordinates.php": {
                Session s = requireSession(a);
                checkCoordinates(restaurants.get(s.rid), f.get("clientCoordinates"), true);
                return a.id;
            }
            case "SendRestaurantFeedback.php": {
                Table t = table(f);
                Restaurant r = restaurants.get(intOf(f, "restaurantId"));
                checkCoordinates(r, f.get("clientCoordinates"), false);
                int food = intOf(f, "foodRating"), service = intOf(f, "serviceRating");
                if (food < 1 || food > 5 || service < 1 || service > 5) throw new Fail("Invalid rating");
                feedback.add(Json.obj("id", feedback.size() + 1, "userId", a.id, "restaurantId", r.id, "tableId", t.id,
                        "foodRating", food, "serviceRating", service, "comment", str(f, "feedbackComment"), "date", now()));
                return feedback.size();
            }
            default:
                throw new Fail("Not implemented");
        }
    }

    private void closeSession(Session s) {
        s.open = false;
        clearAllocations(s.userId, s.rid, s.tid);
    }

    private void clearAllocations(int userId, int rid, int tid) {
        allocs.removeIf(al -> al.userId == userId && rows.get(al.rowId).rid == rid && rows.get(al.rowId).tid == tid);
    }

    private Map<String, Object> node(Node n, int lang) {
        Map<String, Object> m = Json.obj("id", n.id, "pos_system_id", n.pos, "name", n.name[lang], "image_id", n.id, "order", n.order);
        switch (n.kind) {
            case "category": m.put("items", wrap(n.items, lang)); break;
            case "product":
                m.put("description", n.desc[lang]); m.put("price", n.price); m.put("unavailable", n.unavailable);
                m.put("sizes", wrap(n.sizes, lang)); m.put("extras", wrap(n.extras, lang)); break;
            case "size": m.put("additional_cost", n.price); m.put("unavailable", n.unavailable); m.put("extras", wrap(n.extras, lang)); break;
            case "extra_group": m.put("type", n.type); m.put("free_choice_count", n.free); m.put("items", wrap(n.items, lang)); break;
            default: m.put("description", n.desc[lang]); m.put("price", n.price); m.put("unavailable", n.unavailable);
        }
        return m;
    }

    private List<Object> wrap(List<Node> nodes, int lang) {
        List<Object> l = new ArrayList<>();
        for (Node c : nodes) l.add(Json.obj(c.kind, node(c, lang)));
        return l;
    }

    private Object sendRequest(Account a, Map<String, String> f) {
        Table t = table(f);
        Restaurant r = restaurants.get(intOf(f, "restaurantId"));
        checkCoordinates(r, f.get("clientCoordinates"), false);
        Request q = new Request();
        q.userId = a.id; q.rid = r.id; q.tid = t.id; q.type = intOf(f, "requestType"); q.payType = intOf(f, "paymentType");
        q.points = dblOf(f, "paymentPoints"); q.tip = dblOf(f, "paymentTip"); q.coords = f.get("clientCoordinates"); q.created = now();
        if (!Arrays.asList(1, 2, 3, 9, 10, 11).contains(q.type)) throw new Fail("Invalid request type");
        if (q.type == 2 || q.type == 3) {
            if (q.payType != 1 && q.payType != 2) throw new Fail("Invalid payment type");
            double total = 0;
            for (Row w : tableRows(r.id, t.id)) {
                if (q.type == 2) total += w.unpaid() * w.price;
                else for (Alloc al : allocs) if (al.rowId == w.id && al.userId == a.id) total += al.qty * w.price;
            }
            if (total <= EPS) throw new Fail("Bill is empty");
            if (q.points < 0 || q.points > balance(a.id, r.id) + EPS) throw new Fail("Not enough points");
        }
        q.id = nextRequest++;
        requests.put(q.id, q);
        return q.id;
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : o == null ? 0 : Double.parseDouble(o.toString().trim());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objects(Object list) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (list instanceof List) for (Object o : (List<Object>) list) {
            Object v = o instanceof String ? Json.parse((String) o) : o;   // lines may arrive as JSON text inside the array
            if (v instanceof Map) out.add((Map<String, Object>) v);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object uploadOrder(Account a, Map<String, String> f, Map<String, byte[]> files) {
        Session s = requireSession(a);
        Restaurant r = restaurants.get(s.rid);
        checkCoordinates(r, f.get("clientCoordinates"), false);
        byte[] raw = files.containsKey("json") ? files.get("json") : str(f, "json").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String payload = new String(raw, java.nio.charset.StandardCharsets.UTF_8).trim();
        Order o = new Order();
        try {
            Object root = Json.parse(payload);
            Object ext = root instanceof Map ? ((Map<String, Object>) root).get("externalOrder") : null;
            if (ext instanceof String) ext = Json.parse((String) ext);
            for (Map<String, Object> line : objects(((Map<String, Object>) ext).get("productItems"))) {
                Row w = new Row();
                double unit = num(line.get("price"));
                StringBuilder name = new StringBuilder(String.valueOf(line.getOrDefault("productName", "")));
                List<Map<String, Object>> extras = objects(line.get("extras"));
                for (int i = 0; i < extras.size(); i++) {
                    unit += num(extras.get(i).get("price")) * (extras.get(i).containsKey("qnt") ? num(extras.get(i).get("qnt")) : 1);
                    name.append(i == 0 ? " (" : ", ").append(extras.get(i).getOrDefault("productName", "")).append(i == extras.size() - 1 ? ")" : "");
                }
                w.productPos = (long) num(line.get("productId")); w.name = name.toString().trim(); w.qty = num(line.get("qnt")); w.price = round2(unit);
                if (w.qty <= EPS) throw new IllegalArgumentException("qnt");
                o.lines.add(w);
            }
        } catch (RuntimeException e) {
            throw new Fail("Invalid order");
        }
        if (o.lines.isEmpty()) throw new Fail("Order is empty");
        for (Order p : orders.values())
            if (p.userId == a.id && p.sessionId == s.id && (p.state == ORDER_PENDING || p.state == ORDER_PLACED) && p.payload.equals(payload))
                throw new Fail("Order already placed");
        o.id = nextOrder++; o.userId = a.id; o.sessionId = s.id; o.rid = s.rid; o.tid = s.tid; o.payload = payload; o.shortCode = 10 + o.id % 90;
        orders.put(o.id, o);
        return o.id;
    }

    private Order latestOrder(Account a) {
        Session s = openSession(a.id);
        Order last = null;
        for (Order o : orders.values()) if (o.userId == a.id && (s == null || o.sessionId == s.id)) last = o;
        if (last == null) throw new Fail("No order");
        return last;
    }

    // ------------------------------------------------------------------ staff side (restaurant / POS / waiter)
    /** Waiter saw a call-waiter request (types 1, 9, 10, 11) and promises to come in {@code minutes} (0 = now). */
    public synchronized void markCallWaiterSeen(int requestId, int minutes) {
        Request q = requests.get(requestId);
        if (q == null || q.type == 2 || q.type == 3 || q.cancelled) throw new IllegalStateException("No open call-waiter request " + requestId);
        q.code = minutes > 0 ? minutes : -1;
        q.text = "On my way";
    }

    public void approvePayRequest(int requestId) { setPayRequestState(requestId, PAY_APPROVED, "Approved"); }
    public void processPayRequest(int requestId) { setPayRequestState(requestId, PAY_PROCESSING, "Processing"); }
    /** Completes a pay request: pays the rows, writes the history bill, moves the loyalty points. */
    public void completePayRequest(int requestId) { setPayRequestState(requestId, PAY_COMPLETED, "Paid"); }
    public void rejectPayRequest(int requestId) { setPayRequestState(requestId, PAY_REJECTED, "Rejected"); }

    /** Moves a pay request (types 2, 3) to code 1, 2, 3, 4, -1 or -2 (with {@code text} shown to the user for -2). */
    public synchronized void setPayRequestState(int requestId, int code, String text) {
        Request q = requests.get(requestId);
        if (q == null || (q.type != 2 && q.type != 3) || q.cancelled || !(q.code == 0 || q.code == PAY_APPROVED || q.code == PAY_PROCESSING))
            throw new IllegalStateException("No open pay request " + requestId);
        if (!Arrays.asList(1, 2, 3, 4, -1, -2).contains(code)) throw new IllegalArgumentException("Invalid pay code " + code);
        q.code = code; q.text = text == null ? "" : text;
        if (code == PAY_COMPLETED) complete(q);
    }

    private void complete(Request q) {
        Bill b = new Bill();
        b.userId = q.userId; b.rid = q.rid; b.tid = q.tid; b.partial = q.type == 3 ? 1 : 0; b.paid = now();
        for (Row w : tableRows(q.rid, q.tid)) {
            double qty = 0;
            if (q.type == 2) { qty = w.unpaid(); allocs.removeIf(al -> al.rowId == w.id); }
            else for (Alloc al : allocs) if (al.rowId == w.id && al.userId == q.userId) qty += Math.min(al.qty, w.unpaid());
            if (q.type == 3) allocs.removeIf(al -> al.rowId == w.id && al.userId == q.userId);
            if (qty <= EPS) continue;
            w.paid += qty;
            Row item = new Row();
            item.id = w.id; item.rid = w.rid; item.tid = w.tid; item.productPos = w.productPos; item.name = w.name; item.price = w.price;
            item.dateAdded = w.dateAdded; item.qty = item.paid = qty;
            b.items.add(item);
            b.value += qty * w.price;
        }
        if (b.items.isEmpty()) { q.code = PAY_FAILED; q.text = "Bill is empty"; return; }
        b.value = round2(b.value);
        double have = balance(q.userId, q.rid);
        b.spent = round2(Math.min(Math.min(q.points, have), b.value));
        b.earned = round2((b.value - b.spent) * restaurants.get(q.rid).loyalty / 100.0);
        points.computeIfAbsent(q.userId, k -> new TreeMap<>()).put(q.rid, round2(have - b.spent + b.earned));
        b.id = nextBill++;
        bills.put(b.id, b);
        Session s = openSession(q.userId);
        if (s != null && s.rid == q.rid && s.tid == q.tid) s.paidBill = b.id;
    }

    /** Moves an order to ORDER_PLACED, ORDER_CANCELLED, ORDER_PAID, ORDER_ERROR or ORDER_PREPARED; placing puts its lines on the table bill. */
    public synchronized void setOrderState(int orderId, int state, String details) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalStateException("No order " + orderId);
        if (!Arrays.asList(1, 2, 3, 4, 6).contains(state)) throw new IllegalArgumentException("Invalid order state " + state);
        o.state = state; o.details = details == null ? "" : details;
        if ((state == ORDER_PLACED || state == ORDER_PAID || state == ORDER_PREPARED) && !o.rowsAdded) {
            o.rowsAdded = true;
            for (Row l : o.lines) addRow(o.rid, o.tid, l.productPos, l.name, l.qty, l.price, o.id);
        }
        if (state == ORDER_CANCELLED) cancel(o);
        if (state == ORDER_PAID) for (Row w : rows.values()) if (w.orderId == o.id) { allocs.removeIf(al -> al.rowId == w.id); w.paid = w.qty; }
    }

    /** Cancels an order and takes its unpaid lines off the table bill. */
    private void cancel(Order o) {
        o.state = ORDER_CANCELLED;
        allocs.removeIf(al -> rows.get(al.rowId).orderId == o.id);
        rows.values().removeIf(w -> w.orderId == o.id && w.paid < EPS);
    }

    public void setOrderState(int orderId, int state) { setOrderState(orderId, state, ""); }

    /** Waiter/POS adds a menu product (menu ids; sizeId -1 for none) to a table's bill; returns the new row id. */
    public synchronized int addProductToTableBill(int restaurantId, int tableId, long productId, long sizeId, double quantity) {
        Restaurant r = restaurants.get(restaurantId);
        Node p = menuIndex.get(productId), size = sizeId < 0 ? null : menuIndex.get(sizeId);
        if (r == null || !r.tables.containsKey(tableId) || p == null || !"product".equals(p.kind) || (sizeId >= 0 && (size == null || !p.sizes.contains(size))) || quantity <= 0)
            throw new IllegalArgumentException("Invalid table, product, size or quantity");
        return addRow(restaurantId, tableId, p.pos, size == null ? p.name[0] : p.name[0] + " " + size.name[0],
                quantity, p.price + (size == null ? 0 : size.price), -1).id;
    }

    public synchronized void setRestaurantFeatures(int restaurantId, String... features) { restaurants.get(restaurantId).features = new ArrayList<>(List.of(features)); }
    public synchronized void setLoyaltyPoints(int userId, int restaurantId, double amount) { points.computeIfAbsent(userId, k -> new TreeMap<>()).put(restaurantId, amount); }
    /** The endpoint's next call (e.g. "GetRestaurantMenu.php") answers an error, as a failing server would. */
    public synchronized void failNextCall(String endpoint) { failNext.add(endpoint); }
    public synchronized int lastRequestId() { return nextRequest - 1; }
    public synchronized int lastOrderId() { return nextOrder - 1; }
    /** The account id for an identifier ("+40…", "UUID:…", "kiosk:…"), or -1. */
    public synchronized int accountId(String identifier) { Account a = find(identifier); return a == null ? -1 : a.id; }
    public synchronized int requestCode(int requestId) { return requests.get(requestId).code; }
    public synchronized int orderState(int orderId) { return orders.get(orderId).state; }

    /** A read-out of open requests and live orders for a manual run. */
    synchronized Object status() {
        List<Object> rq = new ArrayList<>(), od = new ArrayList<>();
        for (Request q : requests.values())
            rq.add(Json.obj("id", q.id, "userId", q.userId, "tableId", q.tid, "type", q.type, "paymentType", q.payType, "points", q.points, "tip", q.tip, "code", q.code, "cancelled", q.cancelled, "created", q.created));
        for (Order o : orders.values()) {
            List<Object> lines = new ArrayList<>();
            for (Row l : o.lines) lines.add(Json.obj("name", l.name, "qnt", l.qty, "price", l.price));
            od.add(Json.obj("id", o.id, "userId", o.userId, "tableId", o.tid, "state", o.state, "short_code", o.shortCode, "lines", lines));
        }
        return Json.obj("requests", rq, "orders", od, "feedback", feedback, "support", supportRequests);
    }

    byte[] clientIcon(int userId) { synchronized (this) { Account a = accountById(userId); return a == null ? null : a.icon; } }
}
