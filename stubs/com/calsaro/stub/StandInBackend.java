/*
 * Stand-in for the Sample Shop backend: the real backend cannot be had here, so this small
 * JDK-only HTTP server plays its part for manual runs and for the app's tests.
 * All state (profiles, mailed codes, sessions, orders, inquiries) is in memory and lost on stop;
 * "mail" goes to an in-memory outbox that is also printed to stdout as "[outbox] to=... code=NNNNN".
 * Files come from the data dir (system property "stub.dir", default "stubs"): catalog.tsv and site/.
 *
 * Run alone from the project root: java stubs/com/calsaro/stub/StandInBackend.java [port]  (0 = free port)
 */
package com.calsaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInBackend {
    public volatile String telegramUrl = "https://t.me/orbita_lab_example";
    public volatile String updateVersion = "1.1.0";
    public volatile byte[] updatePackage = "Sample Shop stand-in update package".getBytes(UTF_8);
    public volatile long codeTtlMillis = 10 * 60_000L;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-backend");
        t.setDaemon(true); // never keeps a test JVM alive
        return t;
    });
    private final Path dir = Path.of(System.getProperty("stub.dir", "stubs"));
    private final SecureRandom random = new SecureRandom();
    private final List<String[]> outbox = new ArrayList<>();           // {to, subject, code}
    private final Map<String, Profile> profiles = new HashMap<>();    // by e-mail
    private final Map<String, Pending> pending = new HashMap<>();     // mailed codes by e-mail
    private final Map<String, Token> tokens = new HashMap<>();        // verification token -> details
    private final Map<String, String> sessions = new HashMap<>();     // session token -> e-mail
    private final List<Entry> orders = new ArrayList<>(), inquiries = new ArrayList<>();
    private int nextInquiry = 1001, nextOrder = 5001;

    private static final class Profile {
        final String email;
        String name, phone, displayName = "", dateOfBirth = "", code;
        int attemptsLeft = 5;
        Profile(String email, String name, String phone, String code) { this.email = email; this.name = name; this.phone = phone; this.code = code; }
    }

    private static final class Pending {
        final String code, purpose, requestToken;
        final long expiresAt;
        int attemptsLeft = 5;
        Pending(String code, String purpose, String requestToken, long expiresAt) { this.code = code; this.purpose = purpose; this.requestToken = requestToken; this.expiresAt = expiresAt; }
    }

    private record Token(String email, String purpose, String mailedCode) {}

    private record Entry(String email, Map<String, Object> data) {}

    /** A refusal: HTTP status plus JSON body. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        final transient Map<String, Object> body;
        Refusal(int http, Map<String, Object> body) { super(null, null, false, false); this.http = http; this.body = body; }
    }

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static void main(String[] args) throws Exception {
        StandInBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend on " + backend.baseUrl());
        Thread.currentThread().join();
    }

    public static StandInBackend start(int port) throws IOException {
        StandInBackend backend = new StandInBackend(port);
        backend.server.start();
        return backend;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public synchronized String lastCode(String email) {
        String to = norm(email);
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i)[0].equals(to)) return outbox.get(i)[2];
        return null;
    }

    // ------------------------------------------------------------------ HTTP dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = path.equals("/api/profile") || path.equals("/api/inquiry") || path.equals("/api/order");
            if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) {
                sendJson(ex, 405, obj("status", "method_not_allowed", "error", "Метод не поддерживается."));
                return;
            }
            switch (path) {
                case "/api/profile", "/api/inquiry" -> {
                    try {
                        Map<String, Object> q = map(Json.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                        sendJson(ex, 200, path.equals("/api/profile") ? profileAction(q) : inquiry(q));
                    } catch (Refusal r) {
                        sendJson(ex, r.http, r.body);
                    } catch (IllegalArgumentException e) {
                        sendJson(ex, 400, path.equals("/api/profile")
                                ? obj("status", "bad_request", "error", "Некорректный запрос.") : obj("error", "Некорректный запрос."));
                    }
                }
                case "/api/order" -> order(ex, form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                case "/api/catalog" -> sendJson(ex, 200, obj("items", catalog()));
                case "/api/telegram-link" -> sendJson(ex, 200, obj("url", telegramUrl));
                case "/api/app-update" -> sendJson(ex, 200, obj("version", updateVersion, "sha256",
                        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(updatePackage))));
                case "/api/app-update.apk" -> send(ex, 200, "application/vnd.android.package-archive", updatePackage);
                default -> staticFile(ex, path.endsWith("/") ? path + "index.html" : path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, obj("status", "server_error", "error", "Внутренняя ошибка сервера."));
        } finally {
            ex.close();
        }
    }

    private void staticFile(HttpExchange ex, String path) throws IOException {
        Path site = dir.resolve("site").toAbsolutePath().normalize();
        Path file = site.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.contains("..") || !file.startsWith(site) || !Files.isRegularFile(file)) {
            send(ex, 404, HTML, page("Страница не найдена", "Такой страницы нет.", "/index.html"));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        send(ex, 200, name.endsWith(".html") ? HTML : name.endsWith(".png") ? "image/png"
                : name.endsWith(".css") ? "text/css; charset=utf-8" : "application/octet-stream", Files.readAllBytes(file));
    }

    // ------------------------------------------------------------------ api/profile

    private synchronized Map<String, Object> profileAction(Map<String, Object> q) {
        String email = norm(str(q, "email")), code = str(q, "code").trim();
        String token = str(q, "verificationToken"), session = str(q, "sessionToken");
        Map<String, Object> customer = map(q.get("customer"));
        switch (str(q, "action")) {
            case "email_status" -> {
                if (!EMAIL.matcher(email).matches()) throw refuse(400, "invalid_email", "Укажите корректный email.");
                if (profiles.containsKey(email))
                    return obj("status", "account_exists", "profileExists", true, "requiresEmailVerification", false);
                mailCode(email, "register", null);
                return obj("status", "verification_required", "profileExists", false,
                        "requiresEmailVerification", false, "message", "Код отправлен на почту.");
            }
            case "verify_email" -> {
                Pending p = checkMailed(email, code);
                String t = newToken(email, p.purpose, p.code);
                return obj("status", "email_verified", "verificationToken", t, "token", t,
                        "existingProfile", profiles.containsKey(email));
            }
            case "request_reset" -> {
                profileOf(email);
                String requestToken = UUID.randomUUID().toString();
                mailCode(email, "reset", requestToken);
                return obj("status", "code_sent", "verificationToken", requestToken,
                        "message", "Код для восстановления отправлен на почту.");
            }
            case "verify_reset_email" -> {
                Pending p = pending.get(email);
                if (p == null || !"reset".equals(p.purpose) || !p.requestToken.equals(token))
                    throw refuse(401, "invalid_token", "Запросите код восстановления заново.");
                String t = newToken(email, "reset", checkMailed(email, code).code);
                return obj("status", "reset_verified", "verificationToken", t, "token", t);
            }
            case "complete_registration" -> {
                Token t = tokens.get(token);
                if (t == null || !t.email().equals(email) || !"register".equals(t.purpose()))
                    throw refuse(401, "verification_required", "Подтвердите почту заново.");
                if (profiles.containsKey(email))
                    throw refuse(409, "account_exists", "Профиль с таким email уже существует. Войдите в него.");
                checkNewPin(code, null, t.mailedCode());
                String name = str(customer, "name").trim();
                if (name.isEmpty()) throw refuse(400, "invalid_name", "Укажите имя.");
                tokens.remove(token);
                profiles.put(email, new Profile(email, name, str(customer, "phone").trim(), code));
                return obj("status", "registered", "message", "Профиль создан. Войдите с выбранным кодом доступа.");
            }
            case "reset_profile" -> {
                Token t = tokens.get(token);
                if (t == null || !t.email().equals(email) || !"reset".equals(t.purpose()))
                    throw refuse(401, "invalid_code", "Контрольный код недействителен. Запросите новый.");
                Profile p = profileOf(email);
                checkNewPin(code, p.code, t.mailedCode());
                tokens.remove(token);
                p.code = code;
                p.attemptsLeft = 5;
                sessions.values().removeIf(email::equals);
                return obj("status", "pin_reset", "message", "Код доступа обновлён. Войдите с новым кодом.");
            }
            case "login" -> {
                Profile p = profileOf(email);
                checkAccess(p, code);
                return profileAnswer("authenticated", p, openSession(email));
            }
            case "profile" -> { return profileAnswer("authenticated", sessionProfile(session), session); }
            case "update_profile" -> {
                Profile p = sessionProfile(session);
                checkAccess(p, code);
                String dob = customer.get("dateOfBirth") == null ? null : str(customer, "dateOfBirth").trim();
                if (dob != null && !dob.isEmpty()) {
                    LocalDate date;
                    try { date = LocalDate.parse(dob); } catch (DateTimeParseException e) {
                        throw refuse(400, "invalid_date", "Укажите дату рождения в формате ГГГГ-ММ-ДД.");
                    }
                    if (Period.between(date, LocalDate.now()).getYears() < 18)
                        throw refuse(400, "underage", "Профиль доступен только с 18 лет.");
                }
                if (customer.get("name") != null) p.name = str(customer, "name").trim();
                if (customer.get("displayName") != null) p.displayName = str(customer, "displayName").trim();
                if (dob != null) p.dateOfBirth = dob;
                return profileAnswer("profile_updated", p, session);
            }
            case "change_pin" -> {
                Profile p = profileOf(email);
                checkAccess(p, code);
                String newCode = str(q, "newCode").trim();
                checkNewPin(newCode, p.code, null);
                p.code = newCode;
                sessions.values().removeIf(email::equals);
                Map<String, Object> answer = profileAnswer("pin_changed", p, openSession(email));
                answer.put("message", "Код доступа изменён.");
                return answer;
            }
            case "logout" -> {
                if (sessions.remove(session) == null) throw sessionExpired();
                return obj("status", "logged_out", "message", "Сеанс завершён.");
            }
            default -> throw refuse(400, "unknown_action", "Неизвестное действие.");
        }
    }

    private Profile profileOf(String email) {
        Profile p = profiles.get(email);
        if (p == null) throw refuse(404, "not_found", "Профиль с таким email не найден.");
        return p;
    }

    private Profile sessionProfile(String session) {
        Profile p = profiles.get(sessions.getOrDefault(session, ""));
        if (p == null) throw sessionExpired();
        return p;
    }

    private static Refusal sessionExpired() { return refuse(401, "session_expired", "Сеанс завершён. Войдите снова."); }

    private String openSession(String email) { String s = UUID.randomUUID().toString(); sessions.put(s, email); return s; }

    private String newToken(String email, String purpose, String mailedCode) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, new Token(email, purpose, mailedCode));
        return t;
    }

    private void mailCode(String email, String purpose, String requestToken) {
        Pending p = new Pending(String.format("%05d", random.nextInt(100_000)), purpose, requestToken,
                System.currentTimeMillis() + codeTtlMillis);
        pending.put(email, p);
        String subject = "reset".equals(purpose) ? "Восстановление кода доступа" : "Подтверждение почты";
        outbox.add(new String[] {email, subject, p.code});
        System.out.println("[outbox] to=" + email + " subject=" + subject + " code=" + p.code);
    }

    /** Access-code check against a profile (login, update_profile, change_pin). */
    private static void checkAccess(Profile p, String code) {
        if (p.attemptsLeft > 0 && p.code.equals(code)) {
            p.attemptsLeft = 5;
            return;
        }
        if (p.attemptsLeft > 0 && --p.attemptsLeft > 0)
            throw new Refusal(401, obj("status", "invalid_code", "attemptsLeft", p.attemptsLeft, "error", "Неверный код доступа."));
        throw refuse(423, "locked", "Слишком много неверных попыток. Восстановите код через «Забыли код?».");
    }

    /** Mailed-code check (verify_email, verify_reset_email); the pending code is removed on success. */
    private Pending checkMailed(String email, String code) {
        Pending p = pending.get(email);
        if (p == null || System.currentTimeMillis() >= p.expiresAt) {
            pending.remove(email);
            throw refuse(410, "code_expired", "Срок действия кода истёк. Запросите новый код.");
        }
        if (!p.code.equals(code)) {
            if (--p.attemptsLeft <= 0) pending.remove(email);
            throw new Refusal(401, obj("status", "invalid_code", "attemptsLeft", p.attemptsLeft, "error", "Неверный код из письма."));
        }
        pending.remove(email);
        return p;
    }

    private static void checkNewPin(String pin, String current, String mailed) {
        if (!pin.matches("\\d{5}")) throw refuse(400, "pin_invalid", "Код доступа должен состоять из 5 цифр.");
        boolean same = true, up = true, down = true;
        for (int i = 1; i < 5; i++) {
            int d = pin.charAt(i) - pin.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        if (same || up || down || pin.equals(current) || pin.equals(mailed))
            throw refuse(400, "pin_repeated", "Этот код слишком простой или уже использовался. Выберите другой.");
    }

    private Map<String, Object> profileAnswer(String status, Profile p, String session) {
        return obj("status", status, "sessionToken", session,
                "customer", obj("email", p.email, "name", p.name, "phone", p.phone,
                        "displayName", p.displayName, "dateOfBirth", p.dateOfBirth),
                "orders", entriesOf(orders, p.email), "inquiries", entriesOf(inquiries, p.email));
    }

    private static List<Object> entriesOf(List<Entry> list, String email) {
        List<Object> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).email().equals(email)) out.add(list.get(i).data());
        return out;
    }

    // ------------------------------------------------------------------ inquiries, orders, catalog

    private synchronized Map<String, Object> inquiry(Map<String, Object> q) {
        if (str(q, "name").isBlank()) throw new Refusal(400, obj("error", "Укажите имя."));
        if (str(q, "message").isBlank()) throw new Refusal(400, obj("error", "Опишите задачу в сообщении."));
        if (str(q, "phone").isBlank() && str(q, "email").isBlank())
            throw new Refusal(400, obj("error", "Укажите телефон или email для ответа."));
        String number = String.valueOf(nextInquiry++);
        inquiries.add(new Entry(norm(str(q, "email")),
                obj("inquiry_number", number, "status", "new", "created_at", Instant.now().toString())));
        return obj("status", "received", "inquiryNumber", number, "message", "Обращение №" + number + " принято. Мы свяжемся с вами.");
    }

    private void order(HttpExchange ex, Map<String, String> f) throws IOException {
        String email = norm(f.get("email")), itemName = f.getOrDefault("item", "").trim();
        Map<String, Object> item = null;
        for (Map<String, Object> it : catalog()) if (itemName.equals(it.get("name"))) item = it;
        int quantity = 0;
        try { quantity = Integer.parseInt(f.getOrDefault("quantity", "").trim()); } catch (NumberFormatException ignored) { }
        List<String> problems = new ArrayList<>();
        if (!EMAIL.matcher(email).matches()) problems.add("Укажите корректный email.");
        if (item == null) problems.add("Выберите позицию из каталога.");
        if (quantity <= 0) problems.add("Укажите количество — целое число больше нуля.");
        if (!problems.isEmpty()) {
            send(ex, 400, HTML, page("Заявка не принята", String.join(" ", problems), "../commercial.html#cart"));
            return;
        }
        String subtotal = new BigDecimal((String) item.get("price")).multiply(BigDecimal.valueOf(quantity)).toPlainString();
        String number;
        synchronized (this) {
            number = String.valueOf(nextOrder++);
            orders.add(new Entry(email, obj("orderNumber", number, "status", "new", "subtotal", subtotal,
                    "currency", "UAH", "createdAt", Instant.now().toString())));
        }
        send(ex, 200, HTML, page("Заявка №" + number + " принята", itemName + " × " + quantity + ", сумма " + subtotal
                + " ₴. Мы свяжемся с вами по адресу " + email + ".", "../index.html"));
    }

    private List<Map<String, Object>> catalog() throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve("catalog.tsv"), UTF_8);
        List<Map<String, Object>> items = new ArrayList<>();
        String[] head = lines.isEmpty() ? new String[0] : lines.get(0).split("\t", -1);
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            if (line.isBlank()) continue;
            String[] cols = line.split("\t", -1);
            Map<String, Object> item = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) item.put(head[i].trim(), i < cols.length ? cols[i].trim() : "");
            items.add(item);
        }
        return items;
    }

    // ------------------------------------------------------------------ helpers

    private static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static Refusal refuse(int http, String status, String error) { return new Refusal(http, obj("status", status, "error", error)); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (o == null || o instanceof Map) return o == null ? Map.of() : (Map<String, Object>) o;
        throw new IllegalArgumentException("JSON object expected");
    }

    private static String str(Map<String, Object> m, String key) { return m.get(key) == null ? "" : String.valueOf(m.get(key)); }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static byte[] page(String title, String text, String back) {
        String t = esc(title);
        return ("<!DOCTYPE html>\n<html lang=\"ru\">\n<head><meta charset=\"utf-8\"><title>" + t + "</title></head>\n<body>\n<h1>"
                + t + "</h1>\n<p>" + esc(text) + "</p>\n<div><a href=\"" + back + "\">Вернуться</a></div>\n</body>\n</html>\n").getBytes(UTF_8);
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        StringBuilder b = new StringBuilder();
        Json.write(b, body);
        send(ex, status, JSON, b.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Minimal JSON reader/writer: objects, arrays, strings, numbers, booleans, null. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /** Parses a whole document; a blank one reads as null. Throws IllegalArgumentException when malformed. */
        static Object parse(String text) {
            if (text.isBlank()) return null;
            Json j = new Json(text);
            Object v = j.value();
            if (j.ws() && j.i != text.length()) throw j.error();
            return v;
        }

        private Object value() {
            ws();
            if (peek('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (ws() && peek('}')) return m;
                do { ws(); String key = string(); ws(); expect(':'); m.put(key, value()); } while (ws() && peek(','));
                expect('}');
                return m;
            }
            if (peek('[')) {
                List<Object> l = new ArrayList<>();
                if (ws() && peek(']')) return l;
                do l.add(value()); while (ws() && peek(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String lit : new String[] {"true", "false", "null"})
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try { return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num); }
            catch (NumberFormatException e) { throw error(); }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') b.append(c);
                else if (i < s.length()) {
                    char e = s.charAt(i++);
                    if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else if (e == 'u') throw error();
                    else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
                }
            }
            throw error();
        }

        private boolean ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return true; }
        private boolean peek(char c) { return i < s.length() && s.charAt(i) == c && ++i > 0; }
        private void expect(char c) { if (!peek(c)) throw error(); }
        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }

        static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                int k = 0;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    write(b.append(k++ > 0 ? ',' : '{'), String.valueOf(e.getKey()));
                    write(b.append(':'), e.getValue());
                }
                b.append(k > 0 ? "}" : "{}");
            } else if (v instanceof List<?> l) {
                for (int k = 0; k < l.size(); k++) write(b.append(k > 0 ? ',' : '['), l.get(k));
                b.append(l.isEmpty() ? "[]" : "]");
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
