/*
 * Replacement for the app's backend, which can't be had here. Written from the app's callers (the
 * server contract read off them), not from any server source: plain Java 17 + JDK (com.sun.net.httpserver).
 *
 * - API: POST /buzzey-server/<Folder>/<Name>.php, form fields urlencoded or multipart/form-data (file parts
 *   for clientIcon and the order json). Always HTTP 200 with {"Success": ...} or
 *   {"Error": code, "ErrorMessage": message|"*"}. Auth is the clientEmailOrPhone / clientPassword fields
 *   (phone, "UUID:<uuid>", "kiosk:<code>" or e-mail, with the account's password_token or kiosk passcode);
 *   a mismatch answers {"Error":"Authentication failed!","ErrorMessage":"Authentication failed!"}.
 * - Images: GET /buzzey-assets/... : client icons are those uploaded through UpdateDetails (404 if none);
 *   any other .jpg/.png path gets a generated solid-colour image (the colour follows the path).
 * - Firebase: the Firebase Auth stand-in hands out ID tokens "stub-id-token:<uid>:<phoneNumber>" (phone empty
 *   for anonymous users). FirebaseTokenAuthentication accepts such a token when <uid> equals firebaseUserId
 *   and a non-empty <phoneNumber> equals clientPhoneNumber; anything else is "Invalid Firebase token".
 * - Staff side (changes that come from the restaurant, not the app): the public methods of Backend on this
 *   object, and for a manual run POST /staff/callSeen (requestId, minutes), /staff/payState (requestId, code,
 *   text), /staff/orderState (orderId, state, details), /staff/addProduct (restaurantId, tableId, productId,
 *   sizeId, quantity), /staff/features (restaurantId, features comma-separated), /staff/points (userId,
 *   restaurantId, amount), and GET/POST /staff/status.
 * - Seed (seed.json beside these classes, on the class path; read by Backend.seed): restaurant 131 "Demo Bistro"
 *   (RON, 5% loyalty), tables 1-10 and kiosk table 20; accounts 42 Ana (+40712345678 / ana-token), 43 Dan
 *   (+40722222222 / dan-token, seated at table 6), kiosk 44 (kiosk:777 / passcode 123456); three bill rows
 *   9001-9003 at table 6; a menu in en and ro. Restaurant 132 "Harbour Cafe" (EUR, no loyalty, table 1, no
 *   menu); Ana's points at 131 and 132 and her paid bills 501 (131) and 502 (132).
 */
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ReplacementServer extends Backend {
    private static final Pattern CLIENT_ICON = Pattern.compile("/buzzey-assets/clients/icons/(-?\\d+)\\.jpg");
    private HttpServer http;
    private ExecutorService executor;

    private ReplacementServer() {}

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ReplacementServer start(int port) {
        ReplacementServer s = new ReplacementServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot bind port " + port, e);
        }
        s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "replacement-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.rootUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.startsWith("/buzzey-assets/")) { image(ex, path); return; }
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readFields(ex, fields, files);
            Object body;
            try {
                if (path.startsWith("/buzzey-server/")) body = Json.obj("Success", call(path.substring(path.lastIndexOf('/') + 1), fields, files));
                else if (path.startsWith("/staff/")) body = Json.obj("Success", staff(path.substring(7), fields));
                else { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
            } catch (Fail f) {
                body = Json.obj("Error", f.getMessage(), "ErrorMessage", f.message);
            } catch (RuntimeException e) {
                e.printStackTrace();
                body = Json.obj("Error", "Server error: " + e.getMessage(), "ErrorMessage", "*");
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Query string plus body: multipart/form-data (text parts and file parts) or else urlencoded. */
    private static void readFields(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) urlencoded(query, fields);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase().startsWith("multipart/") || !b.find()) { urlencoded(body, fields); return; }
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd), value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase().contains("filename=")) files.put(name.group(1), bytes);
            else fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static void urlencoded(String text, Map<String, String> fields) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                fields.put(k, v);
            }
        }
    }

    private void image(HttpExchange ex, String path) throws IOException {
        Matcher icon = CLIENT_ICON.matcher(path);
        String lower = path.toLowerCase();
        byte[] bytes = icon.matches() ? clientIcon(Integer.parseInt(icon.group(1)))
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ? solidImage(path, lower.endsWith(".png") ? "png" : "jpg") : null;
        if (bytes == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, lower.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    private static byte[] solidImage(String path, String format) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private Object staff(String action, Map<String, String> f) {
        try {
            switch (action) {
                case "callSeen": markCallWaiterSeen(num(f, "requestId"), num(f, "minutes")); break;
                case "payState": setPayRequestState(num(f, "requestId"), num(f, "code"), f.getOrDefault("text", "")); break;
                case "orderState": setOrderState(num(f, "orderId"), num(f, "state"), f.getOrDefault("details", "")); break;
                case "addProduct":
                    return addProductToTableBill(num(f, "restaurantId"), num(f, "tableId"), num(f, "productId"),
                            f.containsKey("sizeId") ? num(f, "sizeId") : -1, Double.parseDouble(f.getOrDefault("quantity", "1")));
                case "features":
                    setRestaurantFeatures(num(f, "restaurantId"), Arrays.stream(f.getOrDefault("features", "").split(","))
                            .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new));
                    break;
                case "points": setLoyaltyPoints(num(f, "userId"), num(f, "restaurantId"), Double.parseDouble(f.getOrDefault("amount", "0"))); break;
                case "status": return status();
                default: throw new Fail("Unknown staff action");
            }
            return "OK";
        } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
            throw new Fail(String.valueOf(e.getMessage()));
        }
    }

    private static int num(Map<String, String> f, String key) { return Integer.parseInt(f.getOrDefault(key, "").trim()); }
}
