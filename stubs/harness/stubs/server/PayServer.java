// Stand-in for the payment API server (api-mobile-v6.service.example) and the TMS server (prod-tms.service.example).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One TLS server on 127.0.0.1:443 for both host names. The answers are computed from the request, the data file
 * (stubs/server.json, or the system property stubs.server.data) and what earlier requests stored. The rules are
 * described at the top of the data file. A user is added in the data file's "users" (login = "7" and the ten digits
 * after "+7"), or by a test with {@code server.data.users.add(user)}. Requests with a token the server did not issue
 * get code 2 (HTTP 401).
 */
public class PayServer {
    public static final String DATA_FILE = System.getProperty("stubs.server.data", "stubs/server.json");
    public static final String KEY_STORE = System.getProperty("stubs.server.keystore", "stubs/server.jks");
    public static final int PORT = 443;
    private static final String KEEPER = "stubs.server.PayServer:" + PORT;
    private static PayServer running;
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    /** The data file as read; tests may change it (add users, declined PANs) while the server runs. */
    public Data data;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> tokens = new HashMap<>();          // token -> user login
    private final Map<String, String> checkedSerial = new HashMap<>();   // user login -> last serial asked on the TMS
    private final Set<String> updated = new HashSet<>();                 // serials whose package was sent
    private final Map<String, byte[]> signatures = new LinkedHashMap<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> tmsSent = new ArrayList<>();
    private final List<String> tmsReceived = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public static class Data {
        public String app_token;
        public List<User> users = new ArrayList<>();
        public List<String> declined_pans = new ArrayList<>();
        public List<String> signature_pans = new ArrayList<>();
        public List<Firmware> firmware = new ArrayList<>();
    }

    public static class User {
        public String login, password, user_name, client_name, city;
        public int user_id;
        public Limits limits = new Limits();
        public Currency currency;
    }

    public static class Limits {
        public double min_transaction, max_transaction;
    }

    public static class Currency {
        public String code, symbol;
    }

    public static class Firmware {
        public String serial, min_android_version, min_ios_version, min_windows_version;
        public boolean online_pin;
        public JsonArray packages = new JsonArray();
    }

    /** A stored (approved) payment. */
    public static class Payment {
        public String id, login, pan, description, email, phone, deviceSerial, signId;
        public Date date;
        public double amount;
        public int reversaled;
    }

    /** Starts the server once per JVM and returns it; a server left by another class loader is stopped first. */
    public static synchronized PayServer start() {
        if (running != null) return running;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (KEEPER.equals(t.getName())) {
                t.interrupt();
                try { t.join(5000); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
        }
        LOG.setLevel(java.util.logging.Level.WARNING);
        PayServer s = new PayServer();
        try {
            s.data = load();
            s.server.useHttps(sslContext().getSocketFactory(), false);
            s.server.setDispatcher(s.new Handler());
            s.server.start(InetAddress.getByName("127.0.0.1"), PORT);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        Thread keeper = new Thread(() -> {
            try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ignored) { }
            try { s.server.shutdown(); } catch (IOException ignored) { }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
        running = s;
        return s;
    }

    /** Forgets tokens, signatures, payments, updates and logs, and reads the data file again. */
    public synchronized void reset() {
        data = load();
        tokens.clear(); checkedSerial.clear(); updated.clear(); signatures.clear(); payments.clear();
        requests.clear(); tmsSent.clear(); tmsReceived.clear();
    }

    public synchronized List<Payment> payments() { return new ArrayList<>(payments); }
    /** Stores a payment as an approved purchase does (a test seeds the history with it). */
    public synchronized void addPayment(Payment p) { payments.add(p); }
    public synchronized Map<String, byte[]> signatures() { return new LinkedHashMap<>(signatures); }
    /** "METHOD path" of every request, in order. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }
    /** APDUs the websocket sent, and the replies it got. */
    public synchronized List<String> tmsSent() { return new ArrayList<>(tmsSent); }
    public synchronized List<String> tmsReceived() { return new ArrayList<>(tmsReceived); }

    private static Data load() {
        try (Reader r = new InputStreamReader(new FileInputStream(DATA_FILE), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        // the first provider's TLS: under Robolectric that is Conscrypt, and the JDK's TLS cannot start there
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private class Handler extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            synchronized (PayServer.this) {
                requests.add(request.getMethod() + " " + path);
                String login = tokens.get(bearer(request));
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
                    return login == null ? json(401, error(2, "Требуется авторизация")) : update(login);
                Matcher m = Pattern.compile("/v1/devices/([0-9a-fA-F]+)/info").matcher(path);
                if (m.matches())
                    return login == null ? json(401, error(2, "Требуется авторизация")) : info(login, m.group(1));
                String name = path.startsWith("/") ? path.substring(1) : path;
                if (name.equals("sign")) return sign(request.getBody().readByteArray());
                JsonObject in;
                try {
                    in = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                } catch (RuntimeException e) {
                    return json(400, error(1, "Некорректный запрос"));
                }
                if (name.equals("login")) return login(in);
                if (!Set.of("get_user", "checkcvm", "purchase", "payments", "reversal", "getslipcheque", "gift_decode",
                        "ic_cid_check").contains(name))
                    return new MockResponse().setResponseCode(404);
                User user = login == null ? null : user(login);
                if (user == null) return json(401, error(2, "Сессия истекла. Войдите снова."));
                switch (name) {
                    case "get_user": return json(200, userReply(user, bearer(request)));
                    case "checkcvm": return checkcvm(in);
                    case "purchase": return purchase(user, in);
                    case "payments": return list(user, in);
                    case "reversal": return reversal(user, in);
                    case "getslipcheque": return slip(user, in);
                    case "gift_decode": return gift(in);
                    default: return json(200, error(0, ""));  // ic_cid_check: the card is not rejected
                }
            }
        }
    }

    // ---- REST ----

    private MockResponse login(JsonObject in) {
        if (!String.valueOf(data.app_token).equals(str(in, "app_token")))
            return json(200, error(1, "Приложение не зарегистрировано"));
        User user = user(str(in, "login"));
        if (user == null || !user.password.equals(str(in, "password")))
            return json(200, error(1, "Неверный логин или пароль"));
        byte[] b = new byte[96];
        random.nextBytes(b);
        String token = hex(b, 0, b.length);
        tokens.put(token, user.login);
        return json(200, userReply(user, token));
    }

    private JsonObject userReply(User user, String token) {
        JsonObject o = error(0, "");
        o.addProperty("access_token", token);
        o.add("limits", new Gson().toJsonTree(user.limits));
        if (user.currency != null) o.add("currency", new Gson().toJsonTree(user.currency));
        o.addProperty("user_id", user.user_id);
        o.addProperty("user_name", user.user_name);
        o.addProperty("client_name", user.client_name);
        o.addProperty("city", user.city);
        return o;
    }

    private MockResponse checkcvm(JsonObject in) {
        Card card = Card.of(str(in, "device_ice_data1"), str(in, "device_ice_data2"));
        JsonObject o = error(0, "");
        o.addProperty("sign_required", signRequired(card));
        return json(200, o);
    }

    private boolean signRequired(Card card) {
        return card.magstripe || card.cvmSignature || (card.pan != null && data.signature_pans.contains(card.pan));
    }

    private MockResponse sign(byte[] png) {
        boolean isPng = png.length > 8 && (png[0] & 0xFF) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
        if (!isPng) return json(200, error(1, "Подпись не является изображением PNG"));
        String id = newId();
        signatures.put(id, png);
        JsonObject o = error(0, "");
        o.addProperty("id", id);
        return json(200, o);
    }

    private MockResponse purchase(User user, JsonObject in) {
        double amount = in.has("payment_amount") ? in.get("payment_amount").getAsDouble() : 0;
        Card card = Card.of(str(in, "device_ice_data1"), str(in, "device_ice_data2"));
        String sign = str(in, "customer_sign");
        if (card.pan == null) return declined(14, "Карта не распознана");
        if (amount < user.limits.min_transaction || amount > user.limits.max_transaction) return declined(61, "Сумма вне лимитов терминала");
        if (data.declined_pans.contains(card.pan)) return declined(5, "Отказ эмитента");
        if (sign != null && !signatures.containsKey(sign)) return declined(1, "Подпись не найдена");
        if (sign == null && signRequired(card)) return declined(1, "Требуется подпись клиента");
        Payment p = new Payment();
        p.id = newId();
        p.login = user.login;
        p.date = new Date(System.currentTimeMillis() / 1000 * 1000);
        p.pan = card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4);
        p.amount = amount;
        p.description = str(in, "payment_description");
        p.email = str(in, "customer_email");
        p.phone = str(in, "customer_phone");
        p.deviceSerial = str(in, "device_serial");
        p.signId = sign;
        payments.add(p);
        JsonObject o = error(0, "Одобрено");
        o.addProperty("response_code", 0);
        o.addProperty("response_description", "Одобрено");
        o.addProperty("emv_data", "8A023030");
        o.addProperty("trans_id", p.id);
        return json(200, o);
    }

    private MockResponse declined(int responseCode, String text) {
        JsonObject o = error(3, text);
        o.addProperty("response_code", responseCode);
        o.addProperty("response_description", text);
        o.addProperty("emv_data", "8A025A33");
        return json(200, o);
    }

    private MockResponse list(User user, JsonObject in) {
        Date from = parseDate(str(in, "date_from")), to = parseDate(str(in, "date_to"));
        if ((from == null && in.has("date_from")) || (to == null && in.has("date_to")))
            return json(200, error(1, "Некорректный период"));
        JsonArray list = new JsonArray();
        for (Payment p : payments) {
            // request dates carry whole seconds: the bounds take the whole second
            if (!p.login.equals(user.login) || (from != null && p.date.getTime() < from.getTime())
                    || (to != null && p.date.getTime() >= to.getTime() + 1000)) continue;
            JsonObject t = new JsonObject();
            t.addProperty("_id", p.id);
            t.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(p.date));
            t.addProperty("pan", p.pan);
            t.addProperty("amount", p.amount);
            t.addProperty("can_reversal", p.reversaled == 0);
            t.addProperty("reversaled", p.reversaled);
            list.add(t);
        }
        JsonObject o = error(0, "");
        o.add("transactions", list);
        return json(200, o);
    }

    private MockResponse reversal(User user, JsonObject in) {
        String id = str(in, "trans_id");
        Payment p = payment(user, id);
        if (p == null) return json(200, error(1, "Платёж не найден"));
        JsonObject o;
        if (p.reversaled == 0) {
            p.reversaled = 1;
            o = error(0, "Платёж отменён");
            o.addProperty("response_code", 0);
        } else {
            o = error(3, "Платёж уже отменён");
            o.addProperty("response_code", 12);
        }
        o.addProperty("trans_id", id);
        return json(200, o);
    }

    private MockResponse slip(User user, JsonObject in) {
        Payment p = payment(user, str(in, "trans_id"));
        if (p == null) return json(200, error(1, "Платёж не найден"));
        String text = user.client_name + "\n" + user.city + "\n"
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(p.date) + "\n"
                + "ОПЛАТА " + String.format(Locale.US, "%.2f", p.amount) + " " + currencyCode(user) + "\n"
                + "Карта " + p.pan + "\n"
                + "Операция " + p.id + "\n" + (p.reversaled == 1 ? "ОТМЕНЕНО" : "ОДОБРЕНО");
        JsonObject o = error(0, "");
        o.addProperty("trans_id", p.id);
        o.addProperty("slip", text);
        return json(200, o);
    }

    private MockResponse gift(JsonObject in) {
        byte[] b = unhex(str(in, "ice_data1"));
        if (b == null || b.length == 0) return json(200, error(1, "Нет данных карты"));
        String text = Card.trackText(b);
        JsonObject o = error(0, "");
        o.addProperty("decrypted_data", text);
        return json(200, o);
    }

    // ---- TMS ----

    private MockResponse info(String login, String serial) {
        String sn = Long.toHexString(Long.parseLong(serial, 16));
        Firmware f = firmware(sn);
        if (f == null) {
            JsonObject o = new JsonObject();
            o.addProperty("statusCode", 404);
            o.addProperty("error", "Not Found");
            o.addProperty("message", "Device " + sn + " not found");
            return json(404, o);
        }
        checkedSerial.put(login, sn);
        JsonObject o = error(0, "");
        o.addProperty("min_ios_version", f.min_ios_version);
        o.addProperty("min_android_version", f.min_android_version);
        o.addProperty("min_windows_version", f.min_windows_version);
        o.addProperty("online_pin", f.online_pin);
        boolean available = !updated.contains(sn) && commands(f).size() > 0;
        o.addProperty("available", available);
        o.add("packages", available ? f.packages : new JsonArray());
        return json(200, o);
    }

    /** The websocket has no serial: it updates the reader that this user asked the TMS about last. */
    private MockResponse update(String login) {
        String sn = checkedSerial.get(login);
        Firmware f = sn == null ? null : firmware(sn);
        List<String> commands = f == null || updated.contains(sn) ? Collections.<String>emptyList() : commands(f);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            int next;

            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (commands.isEmpty()) ws.close(1000, "Нет обновлений");
                else send(ws);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (PayServer.this) { tmsReceived.add(text); }
                String reply = text.toUpperCase(Locale.US);
                if (reply.length() < 4 || !reply.endsWith("9000")) {
                    ws.close(4000, "Ридер отклонил команду: " + text);
                } else if (next < commands.size()) {
                    send(ws);
                } else {
                    synchronized (PayServer.this) { updated.add(sn); }
                    ws.close(1000, "Обновление завершено");
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }

            private void send(WebSocket ws) {
                String apdu = commands.get(next++);
                synchronized (PayServer.this) { tmsSent.add(apdu); }
                ws.send(apdu);
            }
        });
    }

    private static List<String> commands(Firmware f) {
        List<String> list = new ArrayList<>();
        for (JsonElement p : f.packages) {
            JsonObject pkg = p.getAsJsonObject();
            if (!pkg.has("instructions")) continue;
            for (JsonElement i : pkg.getAsJsonArray("instructions")) {
                String c = str(i.getAsJsonObject(), "command");
                if (c != null) list.add(c.replace(" ", ""));
            }
        }
        return list;
    }

    // ---- card data ----

    /** What the server reads from the card data the app sends. */
    static class Card {
        String pan;
        boolean magstripe, cvmSignature;

        /** EMV: data1 and data2 are hex BER-TLV (the Vi218 pads with 00). Stripe: data1 alone is the reader's card string. */
        static Card of(String data1, String data2) {
            Card c = new Card();
            if (data1 == null) return c;
            if (data2 == null) {
                c.magstripe = true;
                c.pan = stripePan(unhex(data1), data1);
                return c;
            }
            Map<String, byte[]> tags = new HashMap<>();
            for (String d : new String[]{data1, data2}) {
                byte[] b = unhex(d);
                if (b != null) tlv(b, 0, b.length, tags);
            }
            if (tags.containsKey("5A")) {
                c.pan = hex(tags.get("5A"), 0, tags.get("5A").length).replaceAll("F+$", "");
            } else if (tags.containsKey("57")) {
                String t2 = hex(tags.get("57"), 0, tags.get("57").length);
                c.pan = t2.indexOf('D') > 0 ? t2.substring(0, t2.indexOf('D')) : null;
            }
            if (c.pan != null && !c.pan.matches("\\d{12,19}")) c.pan = null;
            byte[] cvm = tags.get("9F34");
            if (cvm != null && cvm.length > 0) {
                int code = cvm[0] & 0x3F;
                c.cvmSignature = code == 0x1E || code == 0x03 || code == 0x05;
            }
            return c;
        }

        /** BER-TLV: constructed tags are searched too; 00 and FF between objects are padding. */
        static void tlv(byte[] b, int from, int to, Map<String, byte[]> out) {
            int i = from;
            while (i < to) {
                int t0 = b[i] & 0xFF;
                if (t0 == 0x00 || t0 == 0xFF) { i++; continue; }
                int start = i++;
                if ((t0 & 0x1F) == 0x1F) {
                    while (i < to && (b[i] & 0x80) != 0) i++;
                    i++;
                }
                if (i >= to) return;
                String tag = hex(b, start, i);
                int len = b[i++] & 0xFF;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    if (n > 3 || i + n > to) return;
                    len = 0;
                    for (int k = 0; k < n; k++) len = (len << 8) | (b[i++] & 0xFF);
                } else if (len == 0x80) {
                    return;
                }
                if (i + len > to) return;
                if ((t0 & 0x20) != 0) tlv(b, i, i + len, out);
                out.putIfAbsent(tag, java.util.Arrays.copyOfRange(b, i, i + len));
                i += len;
            }
        }

        /**
         * The Vi218 stripe string: len1 len2 len3, the tracks (padded to 8 bytes), nameLen name, panLen PAN (ASCII).
         * Else the PAN of a track 2 (";PAN=..." as text, or "PAN D ..." as hex digits) found in the data.
         */
        static String stripePan(byte[] b, String hexText) {
            if (b != null && b.length > 3) {
                int i = 3 + (((b[0] & 0xFF) + (b[1] & 0xFF) + (b[2] & 0xFF) + 7) / 8) * 8;
                if (i < b.length) {
                    i += 1 + (b[i] & 0xFF);
                    if (i < b.length) {
                        int n = b[i] & 0xFF;
                        if (i + 1 + n <= b.length) {
                            String pan = new String(b, i + 1, n, StandardCharsets.ISO_8859_1);
                            if (pan.matches("\\d{12,19}")) return pan;
                        }
                    }
                }
                Matcher m = Pattern.compile("(\\d{12,19})=").matcher(new String(b, StandardCharsets.ISO_8859_1));
                if (m.find()) return m.group(1);
            }
            Matcher m = Pattern.compile("(\\d{12,19})[Dd]\\d{4}").matcher(hexText);
            return m.find() ? m.group(1) : null;
        }

        /** The track text of a stripe string (after the three track lengths), or all printable text of the data. */
        static String trackText(byte[] b) {
            if (b.length > 3) {
                int n = (b[0] & 0xFF) + (b[1] & 0xFF) + (b[2] & 0xFF);
                if (n > 0 && 3 + n <= b.length) {
                    String t = new String(b, 3, n, StandardCharsets.ISO_8859_1);
                    if (t.matches("[\\x20-\\x7E]+")) return t;
                }
            }
            return new String(b, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7E]", "");
        }
    }

    // ---- helpers ----

    private User user(String login) {
        for (User u : data.users) if (u.login.equals(login)) return u;
        return null;
    }

    private Firmware firmware(String sn) {
        for (Firmware f : data.firmware) if (Long.parseLong(f.serial, 16) == Long.parseLong(sn, 16)) return f;
        return null;
    }

    private Payment payment(User user, String id) {
        for (Payment p : payments) if (p.id.equals(id) && p.login.equals(user.login)) return p;
        return null;
    }

    private static String currencyCode(User user) {
        return user.currency != null && user.currency.code != null ? user.currency.code : "RUB";
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return hex(b, 0, b.length).toLowerCase(Locale.US);
    }

    private static String bearer(RecordedRequest r) {
        String h = r.getHeader("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /**
     * Gson's default date format as the app sends it: US locale, device local time, no zone, e.g.
     * "Jan 31, 2020, 12:00:00 PM" (the commas and the space before AM/PM, U+202F on new ICU, vary).
     */
    static Date parseDate(String s) {
        if (s == null) return null;
        String t = s.replace('\u202F', ' ').replace('\u00A0', ' ').replace(",", " ").replaceAll("\\s+", " ").trim();
        for (String p : new String[]{"MMM d yyyy h:mm:ss a", "MMM d yyyy H:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"}) {
            ParsePosition pos = new ParsePosition(0);
            Date d = new SimpleDateFormat(p, Locale.US).parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) return d;
        }
        return null;
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) sb.append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) return null;
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
