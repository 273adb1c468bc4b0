/*
 * Serves the app's backend API over plain HTTP on the loopback address, from tables held in memory
 * and reloaded from the data file on every start, so nothing a client posts outlives stop(). Each
 * request is parsed into a Req and routed on method and path while the Store's lock is held. It is
 * answered as JSON, or as an HTML page for the Clever sign-in path. Clever itself is never
 * contacted. Sign-in sessions are random hex cookies mapped to user ids in the Store.
 */
package com.dratavik.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.dratavik.stubserver.Store.HttpError;
import static com.dratavik.stubserver.Store.arr;
import static com.dratavik.stubserver.Store.bool;
import static com.dratavik.stubserver.Store.date;
import static com.dratavik.stubserver.Store.id;
import static com.dratavik.stubserver.Store.integer;
import static com.dratavik.stubserver.Store.ints;
import static com.dratavik.stubserver.Store.now;
import static com.dratavik.stubserver.Store.o;
import static com.dratavik.stubserver.Store.obj;
import static com.dratavik.stubserver.Store.since;
import static com.dratavik.stubserver.Store.string;
import static com.dratavik.stubserver.Store.touch;

/**
 * Stand-in for the app's HTTPS backend, which can't be had here. The app talks to six host names
 * (api.dratavik.com, api.service.example, api.reader.example, api.articlehub.example,
 * api.readerapp.example, search.readerapp.example) that are one backend; its request queue rewrites
 * https://host/path?query to http://127.0.0.1:port/path?query, and this server routes on method and
 * path only. Data lives in memory (Store), seeded from data.json; every POST/DELETE changes what
 * later GETs answer. Sign-in (POST /v1/login/, POST /v1/signup/, GET /clever/...) sets the
 * session cookie "sessionid"; the app sends it back in "Cookie". No licences are granted.
 *
 * Use: StubServer s = StubServer.start(path); s.baseUrl(); s.stop();
 * or: java com.dratavik.stubserver.StubServer [port] [data.json]
 */
public class StubServer {
    private static final String TAG = StubServer.class.getSimpleName();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PARAGRAPH_KIND = "p";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Store mStore;

    private StubServer(HttpServer server, ExecutorService executor, Store store) {
        mServer = server;
        mExecutor = executor;
        mStore = store;
    }

    public static StubServer start(Path dataFile) throws IOException {
        return start(dataFile, 0);
    }

    /** Loads dataFile and listens on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(Path dataFile, int port) throws IOException {
        Store store = Store.load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        final StubServer s = new StubServer(server, executor, store);
        server.createContext("/", s::handle);
        server.setExecutor(executor);
        server.start();
        return s;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        // stop(0) closes the listener without waiting for exchanges in progress. Because the Store
        // lives only in this object, every change made since start is dropped with it, and a new
        // start reads the seed file again.
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Usage: StubServer [port] [data.json]; port 0 or none picks a free one. Prints the base URL. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        StubServer s = start(data, port);
        System.out.println(s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One answer: a JSON body, or an HTML page; optionally a new session cookie. */
    private static final class Reply {
        final int mCode;
        final JsonElement mJson;
        final String mHtml;
        final String mCookie;

        Reply(int code, JsonElement json, String html, String cookie) {
            mCode = code;
            mJson = json;
            mHtml = html;
            mCookie = cookie;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (mStore) {
                Object result = route(r);
                reply = result instanceof Reply ? (Reply) result : new Reply(200, (JsonElement) result, null, null);
            }
        } catch (HttpError e) {
            reply = new Reply(e.mCode, o("detail", e.getMessage()), null, null);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            reply = new Reply(400, o("detail", "Malformed request: " + e.getMessage()), null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, o("detail", "Server error: " + e), null, null);
        }
        byte[] bytes = (reply.mHtml != null ? reply.mHtml : GSON.toJson(reply.mJson)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.mHtml != null ? "text/html; charset=utf-8" : "application/json");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.mCookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.mCookie + "; Path=/");
        ex.sendResponseHeaders(reply.mCode, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A parsed request: method, decoded path segments, decoded query (repeated keys kept), body, session user. */
    private final class Req {
        final String mMethod;
        final String[] mSegs;
        final Map<String, List<String>> mQuery = new HashMap<>();
        final String mRawBody;
        final Integer mUserId;
        final String mSession;
        final List<Integer> mArgs = new ArrayList<>();
        private JsonObject mBody;

        Req(HttpExchange ex) throws IOException {
            mMethod = ex.getRequestMethod().toUpperCase();
            List<String> segs = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) segs.add(decode(s));
            mSegs = segs.toArray(new String[0]);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    mQuery.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            }
            mRawBody = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            String session = null;
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String c : header.split(";")) {
                        c = c.trim();
                        if (c.startsWith("sessionid=")) session = c.substring("sessionid=".length());
                    }
                }
            }
            mSession = session;
            mUserId = session == null ? null : mStore.mSessions.get(session);
        }

        /** Matches method and path; "#" matches a numeric segment, whose value goes to arg(i). */
        boolean is(String method, String pattern) {
            if (!mMethod.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != mSegs.length) return false;
            mArgs.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("#")) {
                    if (!mSegs[i].matches("\\d{1,9}")) return false;
                    mArgs.add(Integer.parseInt(mSegs[i]));
                } else if (!p[i].equals(mSegs[i])) {
                    return false;
                }
            }
            return true;
        }

        int arg(int i) {
            return mArgs.get(i);
        }

        String q(String key) {
            List<String> v = mQuery.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        int qInt(String key, int dflt) {
            try {
                return q(key) == null ? dflt : Integer.parseInt(q(key).trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "A valid integer is required for " + key + ".");
            }
        }

        boolean flag(String key) {
            String v = q(key);
            return "true".equalsIgnoreCase(v) || "1".equals(v);
        }

        Instant qDate(String key) {
            return Store.parse(q(key));
        }

        /** All values of key and key[] (repeated keys), each split on commas and trimmed. */
        List<String> csv(String key) {
            List<String> out = new ArrayList<>();
            for (String k : new String[]{key, key + "[]"}) {
                List<String> vs = mQuery.get(k);
                if (vs == null) continue;
                for (String v : vs) for (String part : v.split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
            }
            return out;
        }

        JsonObject body() {
            if (mBody == null) {
                JsonElement e = mRawBody.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(mRawBody);
                if (!e.isJsonObject()) throw new HttpError(400, "A JSON object is required.");
                mBody = e.getAsJsonObject();
            }
            return mBody;
        }

        String s(String key) {
            return string(body(), key);
        }

        /** The signed-in user, or a 401. */
        JsonObject user() {
            if (mUserId == null || mStore.find("users", mUserId) == null) {
                throw new HttpError(401, "Authentication credentials were not provided.");
            }
            return mStore.find("users", mUserId);
        }

        int uid() {
            return integer(user(), "id");
        }

        JsonObject student() {
            JsonObject st = obj(user(), "student");
            if (st == null) throw new HttpError(403, "Only students can do this.");
            return st;
        }

        JsonObject teacher() {
            JsonObject te = obj(user(), "teacher");
            if (te == null || !"teacher".equals(string(te, "role"))) throw new HttpError(403, "Only teachers can do this.");
            return te;
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder follows form encoding and would turn '+' into a space. Escaping it first
            // keeps a literal '+' in paths and query values, so only %20 decodes to a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new HttpError(400, "Bad percent-encoding: " + s);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- routes

    private Object route(Req r) {
        if (r.mSegs.length > 0 && r.mSegs[0].equals("clever") && r.mMethod.equals("GET")) return clever(r);
        // sign-in
        if (r.is("POST", "v1/login")) return login(r);
        if (r.is("POST", "v1/signup")) return signup(r);
        // catalog
        if (r.is("GET", "v1/article-category")) return catalog("categories", r.qDate("modified_since"));
        if (r.is("GET", "v1/article-subject")) return catalog("subjects", r.qDate("modified_since"));
        if (r.is("GET", "v1/club")) return clubs();
        if (r.is("GET", "v1/content-rule")) return contentRules();
        if (r.is("GET", "v1/featured")) return catalog("featured", null);
        // user, device
        if (r.is("GET", "v1/user/me")) return me(r);
        if (r.is("GET", "v1/auth-token")) return authToken(r);
        if (r.is("POST", "v1/ios-device")) return registerDevice(r);
        // articles, likes, questions
        if (r.is("GET", "v1/articleheader/#")) return headerView(mStore.need("headers", r.arg(0)), r.mUserId);
        if (r.is("GET", "v1/articleheader")) return headers(r);
        if (r.is("GET", "v1/article-question")) return vocabularyQuestions(r);
        if (r.is("GET", "v1/article")) return recommendedArticles(r);
        if (r.is("GET", "v1/articlelike")) return articleLikes(r);
        if (r.is("POST", "v1/articlelike")) return likeArticle(r);
        if (r.is("DELETE", "v1/articlelike/#")) return unlike(r, "article_likes");
        // search, text sets
        if (r.is("GET", "v1")) return search(r);
        if (r.is("GET", "v1/text-set/#")) return textSetView(mStore.need("text_sets", r.arg(0)), r.mUserId);
        if (r.is("GET", "v1/text-set")) return textSets(r);
        if (r.is("POST", "v1/text-set-like")) return likeTextSet(r);
        if (r.is("DELETE", "v1/text-set-like/#")) return unlike(r, "text_set_likes");
        // classrooms, assignments
        if (r.is("GET", "v1/classroom")) return r.q("code") != null ? classroomByCode(r.q("code")) : classrooms(r);
        if (r.is("POST", "v1/classroom")) return createClassroom(r);
        if (r.is("GET", "v1/article-header-classroom")) return assignments(r);
        if (r.is("POST", "v1/article-header-classroom")) return upsertAssignment(r);
        if (r.is("POST", "v1/student-classroom")) return joinClassroom(r);
        // student work
        if (r.is("GET", "v1/student/#/quiz")) return studentQuizzes(r, r.arg(0));
        if (r.is("POST", "v1/studentquiz")) return postQuiz(r);
        if (r.is("GET", "v1/studentarticle")) return studentArticles(r);
        if (r.is("POST", "v1/studentarticle")) return postStudentArticle(r);
        if (r.is("GET", "v1/student-vocabulary-activity")) return vocabularyActivities(r);
        if (r.is("GET", "v1/student-vocabulary-activity/#")) return vocabularyActivity(r, r.arg(0));
        if (r.is("POST", "v1/student-vocabulary-answer")) return postVocabularyAnswer(r);
        if (r.is("POST", "v1/reading-session")) return postReadingSession(r);
        if (r.is("GET", "v2/reporting")) return reporting(r);
        // annotations
        if (r.is("GET", "v1/annotation")) return annotations(r);
        if (r.is("POST", "v1/annotation")) return saveAnnotation(r, null);
        if (r.is("POST", "v1/annotation/#")) return saveAnnotation(r, r.arg(0));
        if (r.is("DELETE", "v1/annotation/#")) return deleteAnnotation(r, r.arg(0));
        // prompts and answers
        if (r.is("GET", "v1/prompt")) return prompts(r);
        if (r.is("POST", "v1/prompt")) return savePrompt(r, null);
        if (r.is("POST", "v1/prompt/#")) return savePrompt(r, r.arg(0));
        if (r.is("GET", "v1/constructedresponseanswer")) return answers(r);
        if (r.is("POST", "v1/constructedresponseanswer")) return saveAnswer(r, null);
        if (r.is("POST", "v1/constructedresponseanswer/#")) return saveAnswer(r, r.arg(0));
        throw new HttpError(404, "Not found.");
    }

    // ---------------------------------------------------------------- sign-in

    private Reply session(JsonObject user) {
        // A session id is 16 random bytes written as 32 hex characters, and it has no expiry. It
        // lasts until the server stops, and each sign-in adds a new id without ending the user's
        // earlier ones.
        String sid = randomHex(16);
        mStore.mSessions.put(sid, integer(user, "id"));
        return new Reply(200, o("cookie", "sessionid=" + sid), null, "sessionid=" + sid);
    }

    private Reply login(Req r) {
        String name = r.s("username");
        String password = r.s("password");
        for (JsonObject u : mStore.t("users").values()) {
            // The name matches the username or the email ignoring case, while the password must
            // equal the stored string exactly. The first matching user in seed order signs in.
            boolean named = name != null && (name.equalsIgnoreCase(string(u, "username")) || name.equalsIgnoreCase(string(u, "email")));
            if (named && password != null && password.equals(string(u, "password"))) return session(u);
        }
        throw new HttpError(400, "Unable to log in with provided credentials.");
    }

    private Reply signup(Req r) {
        for (String key : new String[]{"username", "password", "email", "first_name", "last_name", "role"}) {
            if (r.s(key) == null || r.s(key).trim().isEmpty()) throw new HttpError(400, "This field is required: " + key + ".");
        }
        String role = r.s("role");
        if (!role.equals("student") && !role.equals("teacher")) throw new HttpError(400, "role must be \"student\" or \"teacher\".");
        if (role.equals("student") && !r.body().has("grade")) throw new HttpError(400, "This field is required: grade.");
        for (JsonObject u : mStore.t("users").values()) {
            if (r.s("username").equalsIgnoreCase(string(u, "username"))) throw new HttpError(400, "A user with that username already exists.");
        }
        JsonObject u = o("username", r.s("username"), "password", r.s("password"), "email", r.s("email"),
                "first_name", r.s("first_name"), "last_name", r.s("last_name"), "external_id", null, "email_verified", false,
                "student", role.equals("student") ? o("id", mStore.nextId(), "soft_grade_level", id(r.body().get("grade"), "grade"),
                        "is_elementary", "false", "is_restricted", "false", "learner_signup", "true") : null,
                "teacher", role.equals("teacher") ? o("id", mStore.nextId(), "role", "teacher") : null);
        return session(mStore.insert("users", u));
    }

    /** Clever (an outside sign-in service) is not rebuilt: code = a username or student/teacher/parent. */
    private Reply clever(Req r) {
        // Only the code parameter is read, and no request goes to Clever. A username match
        // replaces any earlier pick, a role match takes the first such user, and an empty or
        // unknown code gives the 404 page.
        String code = r.q("code") == null ? "" : r.q("code");
        JsonObject found = null;
        for (JsonObject u : mStore.t("users").values()) {
            JsonObject te = obj(u, "teacher");
            String kind = te == null ? "student" : string(te, "role");
            if (code.equalsIgnoreCase(string(u, "username")) || (found == null && code.equalsIgnoreCase(kind))) found = u;
        }
        if (found == null) return new Reply(404, null, "<html><body><p>Unknown Clever code.</p></body></html>", null);
        Reply s = session(found);
        // The cookie goes both into Set-Cookie and into the page's data-cookie attribute, so a
        // client that only reads the HTML can still pick it up.
        String html = "<html><body data-cookie=\"" + s.mCookie + "\"><p>Signed in with Clever as " + string(found, "username") + ".</p></body></html>";
        return new Reply(200, null, html, s.mCookie);
    }

    // ---------------------------------------------------------------- catalog

    private JsonArray catalog(String table, Instant since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : mStore.t(table).values()) if (since(row, "date_modified", since)) out.add(row);
        return arr(out);
    }

    private JsonArray clubs() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : mStore.t("clubs").values()) {
            out.add(o("id", c.get("id"), "classroom", o("id", c.get("classroom_id")), "name", c.get("name"),
                    "description", c.get("description"), "badge", o("id", c.get("badge_id"))));
        }
        return arr(out);
    }

    private JsonArray contentRules() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : mStore.t("content_rules").values()) {
            out.add(o("tag_id", c.get("tag_id"), "slug", c.get("slug"), "short_title", c.get("short_title"),
                    "type", c.get("type"), "mobile_priority", c.get("mobile_priority")));
        }
        return arr(out);
    }

    // ---------------------------------------------------------------- users

    private JsonObject me(Req r) {
        JsonObject u = r.mUserId == null ? null : mStore.find("users", r.mUserId);
        if (u == null) return o("is_authenticated", false);
        int uid = integer(u, "id");
        JsonObject st = obj(u, "student");
        JsonObject te = obj(u, "teacher");
        // Several fields are fixed here rather than stored: is_staff false, birthdate, license and
        // school null, empty social_auth and licence lists, and every teacher shown as validated.
        // session_key_hash is just String.hashCode of the session id in hex. Ids go out as
        // strings, while student.user_id stays a number.
        return o("id", String.valueOf(uid), "is_authenticated", true, "has_any_role_defined", st != null || te != null,
                "username", u.get("username"), "email", u.get("email"), "name", fullName(u),
                "first_name", u.get("first_name"), "last_name", u.get("last_name"), "external_id", u.get("external_id"),
                "session_key_hash", Integer.toHexString(r.mSession.hashCode()), "email_verified", bool(u, "email_verified"),
                "is_staff", false, "birthdate", null, "social_auth", new JsonArray(),
                "student", st == null ? null : o("id", String.valueOf(integer(st, "id")), "user_id", uid,
                        "soft_grade_level", st.get("soft_grade_level"), "is_elementary", st.get("is_elementary"),
                        "is_restricted", st.get("is_restricted"), "learner_signup", st.get("learner_signup")),
                "teacher", te == null ? null : o("id", String.valueOf(integer(te, "id")), "user_id", String.valueOf(uid),
                        "role", te.get("role"), "validation_state", "validated", "secondary_role", null,
                        "is_school_admin", false, "school", null),
                "license", null, "licenses", new JsonArray(), "licensed_content_bundles", new JsonArray());
    }

    private JsonObject authToken(Req r) {
        int uid = r.uid();
        String token = mStore.mTokens.get(uid);
        if (token == null) {
            // A user token is 20 random bytes as hex, made on the first request and returned
            // unchanged after that until the server stops.
            token = randomHex(20);
            mStore.mTokens.put(uid, token);
        }
        return o("user_token", token);
    }

    private JsonObject registerDevice(Req r) {
        int uid = r.uid();
        String token = r.s("token");
        if (token == null) throw new HttpError(400, "This field is required: token.");
        JsonObject d = null;
        for (JsonObject x : mStore.t("devices").values()) if (token.equals(string(x, "token"))) d = x;
        if (d == null) d = mStore.insert("devices", o("token", token));
        d.addProperty("user_id", uid);
        d.addProperty("platform", r.s("platform"));
        d.addProperty("app_version", r.s("app_version"));
        d.addProperty("time_zone", r.s("time_zone"));
        touch(d);
        return o("id", String.valueOf(integer(d, "id")), "token", token, "platform", d.get("platform"), "app_version", d.get("app_version"),
                "time_zone", d.get("time_zone"), "date_created", d.get("date_created"), "user", o("id", String.valueOf(uid)));
    }

    private static String fullName(JsonObject u) {
        return string(u, "first_name") + " " + string(u, "last_name");
    }

    private JsonObject userByProfile(String kind, int profileId) {
        for (JsonObject u : mStore.t("users").values()) {
            JsonObject p = obj(u, kind);
            if (p != null && integer(p, "id") == profileId) return u;
        }
        return null;
    }

    private JsonObject userMini(JsonObject u) {
        return u == null ? null : o("id", String.valueOf(integer(u, "id")), "username", u.get("username"),
                "first_name", u.get("first_name"), "last_name", u.get("last_name"));
    }

    // ---------------------------------------------------------------- article headers

    private List<JsonObject> articlesOf(int headerId) {
        return mStore.where("articles", "header_id", headerId);
    }

    private JsonObject headerOfArticle(JsonObject article) {
        return mStore.need("headers", integer(article, "header_id"));
    }

    /** The header's own title: that of its original (highest-level) article. */
    private JsonObject mainArticle(int headerId) {
        JsonObject main = null;
        for (JsonObject a : articlesOf(headerId)) if (main == null || bool(a, "is_original")) main = a;
        return main;
    }

    private List<JsonObject> translationsOf(JsonObject h) {
        List<JsonObject> out = new ArrayList<>();
        int story = integer(obj(h, "story"), "id");
        for (JsonObject x : mStore.t("headers").values()) {
            if (integer(obj(x, "story"), "id") == story && integer(x, "id") != integer(h, "id")) out.add(x);
        }
        return out;
    }

    private int likeCount(String table, String key, int id) {
        return mStore.where(table, key, id).size();
    }

    private int likeId(String table, String key, int id, Integer uid) {
        for (JsonObject l : mStore.where(table, key, id)) if (uid != null && integer(l, "user_id") == uid) return integer(l, "id");
        return 0;
    }

    private JsonObject headerView(JsonObject h, Integer uid) {
        int id = integer(h, "id");
        JsonArray articles = new JsonArray();
        boolean hasQuiz = true;
        for (JsonObject a : articlesOf(id)) {
            articles.add(articleView(a));
            hasQuiz &= obj(a, "quiz") != null;
        }
        JsonArray subjects = new JsonArray();
        for (int sid : ints(h, "subject_ids")) subjects.add(o("id", sid, "slug", string(mStore.need("subjects", sid), "slug")));
        JsonObject story = obj(h, "story");
        JsonObject cat = mStore.need("categories", integer(h, "category_id"));
        JsonArray translations = new JsonArray();
        for (JsonObject x : translationsOf(h)) translations.add(o("language", x.get("language"), "id", x.get("id")));
        JsonArray recommended = new JsonArray();
        for (JsonObject x : recommended(h)) recommended.add(String.valueOf(integer(x, "id")));
        JsonObject main = mainArticle(id);
        return o("id", id, "language", h.get("language"), "title", main == null ? null : main.get("title"),
                "short_title", main == null ? null : main.get("title"), "type", "header", "url", url(h),
                "like", o("id", likeId("article_likes", "header_id", id, uid), "count", likeCount("article_likes", "header_id", id)),
                "image", h.get("image"), "original_image", h.get("image"), "image_caption", h.get("image_caption"),
                "image_credit", h.get("image_credit"), "slug", h.get("slug"), "has_quiz", hasQuiz && articles.size() > 0,
                "copyright", h.get("copyright"), "is_elementary", bool(h, "is_elementary"), "is_published", bool(h, "is_published"),
                "date_published", h.get("date_published"), "date_modified", h.get("date_modified"),
                "category", o("id", cat.get("id"), "name", cat.get("name"), "slug", cat.get("slug"), "display_order", cat.get("display_order")),
                "story", o("id", story.get("id"), "type", story.get("type"), "subjects", subjects),
                "anchor_standards_tested", h.get("anchor_standards_tested"), "translations", translations,
                "recommended_header_ids", recommended, "tags", h.get("tags"), "articles", articles);
    }

    private static String url(JsonObject h) {
        // Every header link uses the fixed host learning.example and is built from the id and slug
        // alone.
        return "https://learning.example" + path(h);
    }

    /** The article's path on the site: the app reads absolute_url as one and puts the site's host in front. */
    private static String path(JsonObject h) {
        return "/article/" + integer(h, "id") + "/" + string(h, "slug") + "/";
    }

    /** Up to three other published headers in the same language, same category first, newest first. */
    private List<JsonObject> recommended(final JsonObject h) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : mStore.t("headers").values()) {
            if (bool(x, "is_published") && string(x, "language").equals(string(h, "language"))
                    && integer(obj(x, "story"), "id") != integer(obj(h, "story"), "id")) out.add(x);
        }
        // Recommendations are worked out on each call from the loaded headers: published, same
        // language, another story, same category first, then newest date_published. This compares
        // strings, which works as time order because every stored date has the one format that
        // Store writes.
        out.sort(Comparator.comparing((JsonObject x) -> integer(x, "category_id") == integer(h, "category_id") ? 0 : 1)
                .thenComparing(x -> string(x, "date_published"), Comparator.reverseOrder()));
        return out.subList(0, Math.min(3, out.size()));
    }

    private JsonObject articleView(JsonObject a) {
        return o("id", a.get("id"), "header_id", a.get("header_id"), "grade_level", string(a, "grade_level"),
                "lexile_level", a.get("lexile_level"), "title", a.get("title"), "text", a.get("text"),
                "author_display_name", a.get("author_display_name"), "absolute_url", path(headerOfArticle(a)) + "?grade=" + string(a, "grade_level"),
                "is_original", bool(a, "is_original"), "default_prompt", integer(a, "default_prompt"),
                "textures", textures(string(a, "text")), "quiz", quizView(obj(a, "quiz")));
    }

    /** One paragraph texture per non-empty line of the text (offsets in UTF-16 chars, as Java counts). */
    private static JsonArray textures(String text) {
        JsonArray out = new JsonArray();
        int offset = 0;
        int n = 0;
        for (String line : text.split("\n", -1)) {
            // Only paragraph textures are produced. Offsets count the newline after each line, so
            // "Ab\n\nCd" gives p1 at offset 0 with length 2 and p2 at offset 4 with length 2.
            if (!line.trim().isEmpty()) out.add(o("kind", PARAGRAPH_KIND, "offset", offset, "length", line.length(), "id", "p" + (++n)));
            offset += line.length() + 1;
        }
        return out;
    }

    private static JsonObject quizView(JsonObject q) {
        if (q == null) return null;
        JsonArray questions = new JsonArray();
        for (JsonElement e : q.getAsJsonArray("questions")) {
            JsonObject qq = e.getAsJsonObject();
            questions.add(o("id", qq.get("id"), "text", qq.get("text"), "type", qq.get("type"), "display_order", qq.get("display_order"),
                    "correct_answer", qq.get("correct_answer"), "cc_anchor_standard", qq.get("cc_anchor_standard"),
                    "quiz_question_choices", qq.get("choices")));
        }
        return o("id", q.get("id"), "article_id", q.get("article_id"), "quiz_questions", questions);
    }

    /** Headers by ids, kept to the asked languages[] and story_type[]. */
    private JsonArray headers(Req r) {
        List<String> languages = r.csv("languages");
        List<String> types = r.csv("story_type");
        List<JsonObject> out = new ArrayList<>();
        for (String s : r.csv("ids")) {
            JsonObject h = s.matches("\\d{1,9}") ? mStore.find("headers", Integer.parseInt(s)) : null;
            if (h == null) continue;
            if (!languages.isEmpty() && !languages.contains(string(h, "language"))) continue;
            if (!types.isEmpty() && !types.contains(string(obj(h, "story"), "type"))) continue;
            out.add(headerView(h, r.mUserId));
        }
        return arr(out);
    }

    /** The vocabulary questions of the headers' articles. */
    private JsonArray vocabularyQuestions(Req r) {
        List<String> types = r.csv("types");
        boolean answers = r.flag("include_correct_answers");
        int max = r.qInt("page_size", 100);
        List<JsonObject> out = new ArrayList<>();
        for (String s : r.csv("header_ids")) {
            if (!s.matches("\\d{1,9}")) throw new HttpError(400, "header_ids must be integers.");
            for (JsonObject a : articlesOf(Integer.parseInt(s))) {
                for (JsonObject v : mStore.where("vocabulary", "article_id", integer(a, "id"))) {
                    if (out.size() < max && (types.isEmpty() || types.contains(string(v, "type")))) out.add(vocabularyView(v, answers));
                }
            }
        }
        return arr(out);
    }

    private JsonObject vocabularyView(JsonObject v, boolean withAnswer) {
        JsonObject w = mStore.find("words", integer(v, "word"));
        return o("id", v.get("id"), "article", o("id", v.get("article_id")), "display_order", v.get("display_order"),
                "answer", withAnswer ? o("id", String.valueOf(integer(v, "answer_id"))) : null, "text", v.get("text"),
                "type", v.get("type"), "skills", new JsonArray(), "choices", v.get("choices"),
                "article_word", w == null ? null : o("id", w.get("id"), "word", w.get("word"), "headword", w.get("headword"),
                        "definition", w.get("definition"), "grade_level", w.get("grade_level")));
    }

    /** The articles that have vocabulary questions, by vocabulary_recommendation_rank. */
    private JsonArray recommendedArticles(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : mStore.t("articles").values()) {
            if (!mStore.where("vocabulary", "article_id", integer(a, "id")).isEmpty()) list.add(a);
        }
        if ("vocabulary_recommendation_rank".equals(r.q("sort"))) {
            list.sort(Comparator.comparing(a -> a.has("vocabulary_recommendation_rank") ? integer(a, "vocabulary_recommendation_rank") : Integer.MAX_VALUE));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : list.subList(0, Math.min(r.qInt("page_size", 20), list.size()))) {
            out.add(o("id", a.get("id"), "header_id", a.get("header_id"), "lexile_level", a.get("lexile_level"),
                    "grade_level", Float.parseFloat(string(a, "grade_level")), "is_original", bool(a, "is_original"),
                    "title", a.get("title"), "text", a.get("text"), "author_display_name", a.get("author_display_name"),
                    "absolute_url", path(headerOfArticle(a)), "quiz", quizView(obj(a, "quiz"))));
        }
        return arr(out);
    }

    // ---------------------------------------------------------------- likes

    private JsonArray articleLikes(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : mStore.where("article_likes", "user_id", r.uid())) out.add(articleLikeView(l));
        return arr(out);
    }

    private static JsonObject articleLikeView(JsonObject l) {
        return o("id", l.get("id"), "header_id", l.get("header_id"), "article_id", l.get("article_id"), "date_created", l.get("date_created"));
    }

    /** {article_id} -> one like per user and header. */
    private JsonObject likeArticle(Req r) {
        int uid = r.uid();
        JsonObject a = mStore.need("articles", id(r.body().get("article_id"), "article_id"));
        int hid = integer(a, "header_id");
        for (JsonObject l : mStore.where("article_likes", "header_id", hid)) if (integer(l, "user_id") == uid) return articleLikeView(l);
        return articleLikeView(mStore.insert("article_likes", o("user_id", uid, "header_id", hid, "article_id", a.get("id"))));
    }

    private JsonObject likeTextSet(Req r) {
        int uid = r.uid();
        int tsid = integer(mStore.need("text_sets", id(r.body().get("text_set_id"), "text_set_id")), "id");
        JsonObject like = null;
        for (JsonObject l : mStore.where("text_set_likes", "text_set_id", tsid)) if (integer(l, "user_id") == uid) like = l;
        if (like == null) like = mStore.insert("text_set_likes", o("user_id", uid, "text_set_id", tsid));
        return o("id", like.get("id"), "text_set_id", tsid, "likes", likeCount("text_set_likes", "text_set_id", tsid),
                "likeId", like.get("id"), "date_created", like.get("date_created"));
    }

    private JsonObject unlike(Req r, String table) {
        int uid = r.uid();
        JsonObject l = mStore.need(table, r.arg(0));
        if (integer(l, "user_id") != uid) throw new HttpError(404, "Not found.");
        mStore.t(table).remove(r.arg(0));
        return new JsonObject();
    }

    // ---------------------------------------------------------------- search and text sets

    private static boolean hasTag(JsonObject row, List<String> tags) {
        JsonElement e = row.get("tags");
        if (e == null || !e.isJsonArray()) return false;
        for (JsonElement t : e.getAsJsonArray()) if (tags.contains(string(t.getAsJsonObject(), "value"))) return true;
        return false;
    }

    /** Headers (objects=header, the default) or text sets (objects=text_set), filtered and paged. */
    private JsonObject search(Req r) {
        // Text sets are searched when objects=text_set, or when objects is absent and
        // text_set_types is given. Any other objects value searches headers.
        boolean textSets = "text_set".equals(r.q("objects")) || (r.q("objects") == null && r.q("text_set_types") != null);
        String needle = r.q("needle") == null || r.q("needle").trim().isEmpty() ? null : r.q("needle").trim().toLowerCase();
        List<String> tags = r.csv("required_tag");
        List<String> ids = r.csv("object_ids");
        List<String> excluded = r.csv("exclude_object_ids");
        List<JsonObject> results = new ArrayList<>();
        if (textSets) {
            List<String> types = r.csv("text_set_types");
            List<JsonObject> sets = new ArrayList<>(mStore.t("text_sets").values());
            sets.sort(Comparator.comparing((JsonObject x) -> string(x, "date_modified")).reversed());
            for (JsonObject ts : sets) {
                String id = String.valueOf(integer(ts, "id"));
                String words = (string(ts, "title") + " " + string(ts, "description")).toLowerCase();
                if (string(ts, "date_archived") != null || (bool(ts, "is_private") && !Integer.valueOf(integer(ts, "created_by")).equals(r.mUserId))) continue;
                if ((!types.isEmpty() && !types.contains(string(ts, "type"))) || (needle != null && !words.contains(needle))) continue;
                if ((!tags.isEmpty() && !hasTag(ts, tags)) || (!ids.isEmpty() && !ids.contains(id)) || excluded.contains(id)) continue;
                results.add(textSetResult(ts));
            }
        } else {
            List<String> categories = r.csv("categories");
            List<String> storyTypes = r.csv("story_types");
            storyTypes.remove("null");
            List<String> subjects = r.csv("subjects");
            List<String> languages = r.csv("languages");
            List<String> skills = r.csv("reading_skills");
            List<Integer> grades = new ArrayList<>();
            for (String g : r.csv("grade_levels")) {
                try {
                    grades.add((int) Float.parseFloat(g));
                } catch (NumberFormatException e) {
                    throw new HttpError(400, "grade_levels must be numbers.");
                }
            }
            List<JsonObject> headers = new ArrayList<>(mStore.t("headers").values());
            headers.sort(Comparator.comparing((JsonObject x) -> string(x, "date_published")).reversed());
            for (JsonObject h : headers) {
                String id = String.valueOf(integer(h, "id"));
                JsonObject cat = mStore.need("categories", integer(h, "category_id"));
                List<String> subjectSlugs = new ArrayList<>();
                for (int sid : ints(h, "subject_ids")) subjectSlugs.add(string(mStore.need("subjects", sid), "slug"));
                List<String> standards = new ArrayList<>();
                for (JsonElement e : h.getAsJsonArray("anchor_standards_tested")) standards.add(e.getAsString());
                boolean gradeHit = grades.isEmpty();
                StringBuilder words = new StringBuilder();
                for (JsonObject a : articlesOf(integer(h, "id"))) {
                    gradeHit |= grades.contains((int) Float.parseFloat(string(a, "grade_level")));
                    words.append(string(a, "title")).append(' ').append(string(a, "text")).append(' ');
                }
                if (!bool(h, "is_published") || !gradeHit) continue;
                if (!categories.isEmpty() && !categories.contains(string(cat, "slug"))) continue;
                if (!storyTypes.isEmpty() && !storyTypes.contains(string(obj(h, "story"), "type"))) continue;
                if (!subjects.isEmpty() && Collections.disjoint(subjects, subjectSlugs)) continue;
                if (!languages.isEmpty() && !languages.contains(string(h, "language"))) continue;
                if (!skills.isEmpty() && Collections.disjoint(skills, standards)) continue;
                if (needle != null && !words.toString().toLowerCase().contains(needle)) continue;
                if ((!tags.isEmpty() && !hasTag(h, tags)) || (!ids.isEmpty() && !ids.contains(id)) || excluded.contains(id)) continue;
                results.add(headerResult(h, cat));
            }
        }
        // Paging example: page 2 with page_size 20 over 25 results starts at 20 and returns 5. A
        // page past the end returns an empty list, and page or page_size below 1 counts as 1.
        int size = Math.max(1, r.qInt("page_size", 20));
        int from = Math.min(results.size(), (Math.max(1, r.qInt("page", 1)) - 1) * size);
        // search_id is new and random on every call, and each result scores 1. Nothing is ranked
        // by relevance: results keep the date order sorted above, and format is only echoed back.
        return o("search_id", randomHex(8), "total_results", results.size(), "format", r.q("format"),
                "date_retrieved", now(), "results", arr(results.subList(from, Math.min(results.size(), from + size))));
    }

    private JsonObject headerResult(JsonObject h, JsonObject cat) {
        int id = integer(h, "id");
        JsonArray translations = new JsonArray();
        for (JsonObject x : translationsOf(h)) {
            String lang = string(x, "language");
            // display_language is only ever Español for "es" and English for any other language
            // code.
            translations.add(o("id", x.get("id"), "language", lang, "display_language", "es".equals(lang) ? "Español" : "English",
                    "slug", x.get("slug"), "url", url(x)));
        }
        JsonArray features = new JsonArray();
        boolean words = false;
        for (JsonObject a : articlesOf(id)) words |= !mStore.where("vocabulary", "article_id", integer(a, "id")).isEmpty();
        // power_words is the only feature reported. It is set when any article of the header has
        // vocabulary questions.
        if (words) features.add("power_words");
        JsonArray tagValues = new JsonArray();
        for (JsonElement t : h.getAsJsonArray("tags")) tagValues.add(o("value", t.getAsJsonObject().get("value")));
        JsonObject main = mainArticle(id);
        JsonArray categories = new JsonArray();
        categories.add(o("slug", cat.get("slug"), "short_name", cat.get("name"), "display_name", cat.get("name")));
        return o("id", id, "type", "header", "title", main == null ? null : main.get("title"), "image", h.get("image"),
                "display_category", cat.get("name"), "date_published", h.get("date_published"), "url", url(h), "score", 1,
                "object", o("categories", categories, "translations", translations, "features", features,
                        "image_caption", h.get("image_caption"), "thumbnail_images", new JsonArray(), "is_custom", false,
                        "story", obj(h, "story"), "content_provider", o("slug", "dratavik"), "slug", h.get("slug"),
                        "short_title", main == null ? null : main.get("title"), "tags", tagValues));
    }

    private JsonObject textSetResult(JsonObject ts) {
        JsonObject view = textSetView(ts, null);
        JsonArray headers = new JsonArray();
        for (int hid : ints(ts, "header_ids")) headers.add(o("id", hid));
        JsonArray tagValues = new JsonArray();
        for (JsonElement t : ts.getAsJsonArray("tags")) tagValues.add(o("value", t.getAsJsonObject().get("value")));
        return o("id", ts.get("id"), "type", "text_set", "title", ts.get("title"), "image", view.get("hero_image"),
                "display_category", null, "date_published", ts.get("date_modified"), "url", view.get("url"), "score", 1,
                "object", o("text_set_type", ts.get("type"), "thumbnail_images", view.get("thumbnail_images"),
                        "hero_image", view.get("hero_image"), "slug", ts.get("slug"), "is_custom", false,
                        "tags", tagValues, "headers", headers, "categories", new JsonArray(), "translations", new JsonArray()));
    }

    private JsonObject textSetView(JsonObject ts, Integer uid) {
        int id = integer(ts, "id");
        JsonArray links = new JsonArray();
        JsonArray thumbs = new JsonArray();
        List<Integer> hids = ints(ts, "header_ids");
        for (int i = 0; i < hids.size(); i++) {
            // Link ids are made from the set id and the position rather than stored: the first two
            // headers of set 7 get 701 and 702.
            links.add(o("id", id * 100 + i + 1, "text_set_id", id, "article_header_id", hids.get(i), "date_created", ts.get("date_created")));
            JsonObject h = mStore.find("headers", hids.get(i));
            if (h != null) thumbs.add(h.get("image"));
        }
        String hero = string(ts, "hero_image") != null ? string(ts, "hero_image") : thumbs.size() > 0 ? thumbs.get(0).getAsString() : null;
        JsonObject creator = mStore.find("users", integer(ts, "created_by"));
        return o("id", id, "slug", ts.get("slug"), "title", ts.get("title"), "description", ts.get("description"),
                "type", ts.get("type"), "is_featured", bool(ts, "is_featured"), "is_private", bool(ts, "is_private"),
                "created_by", creator == null ? null : o("id", String.valueOf(integer(creator, "id")), "name", fullName(creator)),
                "hero_image", hero, "hero_image_article_header_id", hids.isEmpty() ? 0 : hids.get(0), "image", hero,
                "url", "https://learning.example/text-set/" + id + "/" + string(ts, "slug") + "/",
                "like", o("count", likeCount("text_set_likes", "text_set_id", id), "id", likeId("text_set_likes", "text_set_id", id, uid)),
                "thumbnail_images", thumbs, "text_set_article_headers", links, "tags", ts.get("tags"),
                "display_date", ts.get("date_modified"), "date_created", ts.get("date_created"),
                "date_modified", ts.get("date_modified"), "date_archived", ts.get("date_archived"));
    }

    /** Paged list, sorted by date_modified or -date_modified, since modified_since/date_start. */
    private JsonArray textSets(Req r) {
        Instant since = r.q("modified_since") != null ? r.qDate("modified_since") : r.qDate("date_start");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ts : mStore.t("text_sets").values()) {
            if (!since(ts, "date_modified", since)) continue;
            if (!r.flag("include_archived") && string(ts, "date_archived") != null) continue;
            if (r.flag("exclude_mine") && Integer.valueOf(integer(ts, "created_by")).equals(r.mUserId)) continue;
            list.add(ts);
        }
        Comparator<JsonObject> byDate = Comparator.comparing(x -> string(x, "date_modified"));
        list.sort("-date_modified".equals(r.q("sort")) ? byDate.reversed() : byDate);
        int size = Math.max(1, r.qInt("page_size", 20));
        int from = Math.min(list.size(), (Math.max(1, r.qInt("page", 1)) - 1) * size);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ts : list.subList(from, Math.min(list.size(), from + size))) out.add(textSetView(ts, r.mUserId));
        return arr(out);
    }

    // ---------------------------------------------------------------- classrooms and assignments

    private List<JsonObject> classroomsOf(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject st = obj(user, "student");
        JsonObject te = obj(user, "teacher");
        for (JsonObject c : mStore.t("classrooms").values()) {
            if ((st != null && ints(c, "student_ids").contains(integer(st, "id"))) || (te != null && ints(c, "teacher_ids").contains(integer(te, "id")))) out.add(c);
        }
        return out;
    }

    private JsonArray classrooms(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : classroomsOf(r.user())) {
            if (!(r.flag("hide_archived") && string(c, "date_archived") != null)) out.add(classroomView(c));
        }
        return arr(out);
    }

    private JsonObject classroomView(JsonObject c) {
        JsonArray teachers = new JsonArray();
        List<String> names = new ArrayList<>();
        for (int tid : ints(c, "teacher_ids")) {
            JsonObject u = userByProfile("teacher", tid);
            teachers.add(o("id", String.valueOf(tid), "user", userMini(u)));
            if (u != null) names.add(fullName(u));
        }
        return o("id", String.valueOf(integer(c, "id")), "name", c.get("name"), "grade", c.get("grade"), "access_code", c.get("access_code"),
                "google_classroom_id", c.get("google_classroom_id"), "clever_id", null, "school", null, "is_all_ages", bool(c, "is_all_ages"),
                "date_archived", c.get("date_archived"), "date_modified", c.get("date_modified"),
                "teacher_names", String.join(", ", names), "teachers", teachers);
    }

    private JsonObject joinClassView(JsonObject c) {
        int grade;
        try {
            grade = Integer.parseInt(string(c, "grade").trim());
        } catch (NumberFormatException | NullPointerException e) {
            grade = 0;
        }
        JsonArray teachers = new JsonArray();
        for (int tid : ints(c, "teacher_ids")) {
            JsonObject u = userByProfile("teacher", tid);
            teachers.add(o("id", tid, "display_name", u == null ? null : fullName(u)));
        }
        return o("id", c.get("id"), "name", c.get("name"), "access_code", c.get("access_code"), "grade", grade, "school_id", 0,
                "date_created", c.get("date_created"), "date_modified", c.get("date_modified"), "date_archived", c.get("date_archived"),
                "clever_id", null, "is_all_ages", bool(c, "is_all_ages"), "google_classroom_id", c.get("google_classroom_id"), "teachers", teachers);
    }

    /** A classroom by its access code (not archived), or 404. */
    private JsonObject classroomByCode(String code) {
        for (JsonObject c : mStore.t("classrooms").values()) {
            if (code.trim().equalsIgnoreCase(string(c, "access_code")) && string(c, "date_archived") == null) return joinClassView(c);
        }
        throw new HttpError(404, "Not found.");
    }

    /** {name, grade, is_all_ages, is_elementary}; the same teacher may not repeat a name + grade. */
    private JsonObject createClassroom(Req r) {
        int tid = integer(r.teacher(), "id");
        String name = r.s("name");
        String grade = r.s("grade");
        if (name == null || name.trim().isEmpty() || grade == null || grade.trim().isEmpty()) throw new HttpError(400, "name and grade are required.");
        for (JsonObject c : mStore.t("classrooms").values()) {
            if (ints(c, "teacher_ids").contains(tid) && name.trim().equalsIgnoreCase(string(c, "name").trim())
                    && grade.trim().equalsIgnoreCase(string(c, "grade"))) {
                throw new HttpError(400, "You already have a class with this name and grade.");
            }
        }
        String code;
        do {
            // Access codes are random base-36 numbers in upper case. A code is drawn again while
            // it is shorter than four characters or already used by any classroom, archived ones
            // included.
            code = Long.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36).toUpperCase();
        } while (code.length() < 4 || codeTaken(code));
        JsonArray teacherIds = new JsonArray();
        teacherIds.add(tid);
        JsonObject c = mStore.insert("classrooms", o("name", name.trim(), "grade", grade.trim(), "access_code", code,
                "google_classroom_id", null, "is_all_ages", r.body().has("is_all_ages") && r.body().get("is_all_ages").getAsBoolean(),
                "date_archived", null, "teacher_ids", teacherIds, "student_ids", new JsonArray()));
        return joinClassView(c);
    }

    private boolean codeTaken(String code) {
        for (JsonObject c : mStore.t("classrooms").values()) if (code.equalsIgnoreCase(string(c, "access_code"))) return true;
        return false;
    }

    /** {student_id, classroom_id}: the signed-in student joins. */
    private JsonObject joinClassroom(Req r) {
        int sid = integer(r.student(), "id");
        if (r.body().has("student_id") && id(r.body().get("student_id"), "student_id") != sid) throw new HttpError(403, "You can only add yourself to a class.");
        JsonObject c = mStore.need("classrooms", id(r.body().get("classroom_id"), "classroom_id"));
        if (!ints(c, "student_ids").contains(sid)) {
            c.getAsJsonArray("student_ids").add(sid);
            touch(c);
            // what the student sees changed: the next assignment sync brings the class's existing ones
            for (JsonObject a : mStore.where("assignments", "classroom_id", integer(c, "id"))) touch(a);
        }
        return o("student_id", sid, "classroom_id", c.get("id"));
    }

    /** Assignments of the user's classrooms among classroom_ids, modified since date_modified. */
    private JsonArray assignments(Req r) {
        List<Integer> mine = new ArrayList<>();
        for (JsonObject c : classroomsOf(r.user())) mine.add(integer(c, "id"));
        List<Integer> asked = new ArrayList<>();
        for (String s : r.csv("classroom_ids")) asked.add(id(new com.google.gson.JsonPrimitive(s), "classroom_ids"));
        Instant since = r.qDate("date_modified");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : mStore.t("assignments").values()) {
            int cid = integer(a, "classroom_id");
            if (!mine.contains(cid) || (!asked.isEmpty() && !asked.contains(cid)) || !since(a, "date_modified", since)) continue;
            if (!r.flag("get_hidden") && string(a, "date_hidden") != null) continue;
            out.add(assignmentView(a));
        }
        return arr(out);
    }

    private JsonObject assignmentView(JsonObject a) {
        JsonObject h = mStore.need("headers", integer(a, "header_id"));
        JsonObject c = mStore.need("classrooms", integer(a, "classroom_id"));
        boolean hasQuiz = true;
        for (JsonObject x : articlesOf(integer(h, "id"))) hasQuiz &= obj(x, "quiz") != null;
        return o("id", String.valueOf(integer(a, "id")), "header", o("id", String.valueOf(integer(h, "id")), "slug", h.get("slug"), "has_quiz", hasQuiz),
                "classroom", o("id", String.valueOf(integer(c, "id")), "name", c.get("name"), "grade", c.get("grade")),
                "assigned_by", o("id", String.valueOf(integer(a, "assigned_by"))), "instructions", a.get("instructions"),
                "date_assigned", a.get("date_assigned"), "date_hidden", a.get("date_hidden"),
                "date_created", a.get("date_created"), "date_modified", a.get("date_modified"));
    }

    /** Upsert by (classroom, header); null dates mean unassigned / not hidden. */
    private JsonObject upsertAssignment(Req r) {
        int tid = integer(r.teacher(), "id");
        JsonObject c = mStore.need("classrooms", id(r.body().get("classroom"), "classroom"));
        int hid = integer(mStore.need("headers", id(r.body().get("header"), "header")), "id");
        if (!ints(c, "teacher_ids").contains(tid)) throw new HttpError(403, "You do not teach this class.");
        JsonObject a = null;
        for (JsonObject x : mStore.where("assignments", "classroom_id", integer(c, "id"))) if (integer(x, "header_id") == hid) a = x;
        if (a == null) a = mStore.insert("assignments", o("classroom_id", c.get("id"), "header_id", hid));
        a.addProperty("assigned_by", tid);
        a.addProperty("date_assigned", date(r.body().get("date_assigned")));
        a.addProperty("date_hidden", date(r.body().get("date_hidden")));
        a.addProperty("instructions", r.s("instructions"));
        touch(a);
        return assignmentView(a);
    }

    // ---------------------------------------------------------------- quizzes

    private JsonObject studentQuizView(JsonObject sq) {
        JsonObject a = mStore.need("articles", integer(sq, "article_id"));
        JsonObject h = headerOfArticle(a);
        return o("id", String.valueOf(integer(sq, "id")), "quiz_id", String.valueOf(integer(sq, "quiz_id")),
                "article_id", String.valueOf(integer(a, "id")), "student_id", String.valueOf(integer(sq, "student_id")),
                "student", o("id", String.valueOf(integer(sq, "student_id"))),
                "quiz", o("id", String.valueOf(integer(sq, "quiz_id")), "article", o("id", String.valueOf(integer(a, "id")),
                        "header", o("id", String.valueOf(integer(h, "id")), "slug", h.get("slug"), "language", h.get("language")),
                        "grade_level", a.get("grade_level"), "lexile_level", String.valueOf(integer(a, "lexile_level")), "title", a.get("title"))),
                "date_started", sq.get("date_started"), "date_completed", sq.get("date_completed"), "date_modified", sq.get("date_modified"),
                "archived", bool(sq, "archived"), "score", String.valueOf(integer(sq, "score")), "answers", sq.get("answers"));
    }

    /** The student's attempts modified since date_start; archived ones only with include_archived. */
    private JsonArray studentQuizzes(Req r, int studentId) {
        if (integer(r.student(), "id") != studentId) throw new HttpError(403, "You can only read your own quizzes.");
        Instant since = r.qDate("date_start");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sq : mStore.where("student_quizzes", "student_id", studentId)) {
            if (since(sq, "date_modified", since) && (r.flag("include_archived") || !bool(sq, "archived"))) out.add(studentQuizView(sq));
        }
        return arr(out);
    }

    /** Stores an attempt (answers with quiz_question_id 0 are dropped) and scores it. */
    private JsonObject postQuiz(Req r) {
        int sid = integer(r.student(), "id");
        JsonObject quiz = mStore.need("quizzes", id(r.body().get("quiz_id"), "quiz_id"));
        int qid = integer(quiz, "id");
        JsonObject sq = null;
        for (JsonObject x : mStore.where("student_quizzes", "student_id", sid)) {
            if (integer(x, "quiz_id") == qid && !bool(x, "archived")) sq = x;
        }
        if (sq != null && string(sq, "date_completed") != null) throw new HttpError(400, "This quiz has already been completed.");
        Map<Integer, JsonObject> questions = new LinkedHashMap<>();
        for (JsonElement e : quiz.getAsJsonArray("questions")) questions.put(integer(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        JsonArray answers = new JsonArray();
        int correct = 0;
        JsonArray posted = r.body().has("answers") ? r.body().getAsJsonArray("answers") : new JsonArray();
        for (JsonElement e : posted) {
            JsonObject ans = e.getAsJsonObject();
            int qqid = id(ans.get("quiz_question_id"), "quiz_question_id");
            if (qqid == 0 || !questions.containsKey(qqid)) continue;
            int value = id(ans.get("value"), "value");
            answers.add(o("quiz_question_id", String.valueOf(qqid), "value", String.valueOf(value), "date_answered", date(ans.get("date_answered"))));
            if (value == integer(questions.get(qqid), "correct_answer")) correct++;
        }
        if (sq == null) {
            sq = mStore.insert("student_quizzes", o("student_id", sid, "quiz_id", qid, "article_id", quiz.get("article_id"),
                    "archived", false, "date_started", null, "date_completed", null));
        }
        JsonElement completed = r.body().has("dateCompleted") ? r.body().get("dateCompleted") : r.body().get("date_completed");
        String started = date(r.body().get("date_started"));
        sq.addProperty("date_started", started != null ? started : string(sq, "date_started") != null ? string(sq, "date_started") : now());
        sq.addProperty("date_completed", date(completed));
        sq.add("answers", answers);
        // The score is the rounded share of all the quiz's questions answered correctly, not of
        // the answers sent. For example, 2 right out of 3 questions gives 67.
        sq.addProperty("score", questions.isEmpty() ? 0 : Math.round(100f * correct / questions.size()));
        touch(sq);
        return studentQuizView(sq);
    }

    // ---------------------------------------------------------------- student articles, reading, vocabulary

    private JsonObject studentArticleView(JsonObject sa) {
        return o("id", String.valueOf(integer(sa, "id")), "article", o("id", String.valueOf(integer(sa, "article_id")),
                "header_id", String.valueOf(integer(sa, "header_id"))), "student", o("id", String.valueOf(integer(sa, "student_id"))),
                "student_id", sa.get("student_id"), "date_first_viewed", sa.get("date_first_viewed"),
                "date_last_viewed", sa.get("date_last_viewed"), "reading_time", integer(sa, "reading_time"),
                "date_created", sa.get("date_created"), "date_modified", sa.get("date_modified"));
    }

    private JsonArray studentArticles(Req r) {
        Instant since = r.qDate("date_start");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sa : mStore.where("student_articles", "student_id", integer(r.student(), "id"))) {
            if (since(sa, "date_modified", since)) out.add(studentArticleView(sa));
        }
        return arr(out);
    }

    /** Upsert by (student, article); missing dates are now. Also opens a vocabulary activity. */
    private JsonObject postStudentArticle(Req r) {
        int sid = integer(r.student(), "id");
        JsonObject a = mStore.need("articles", id(r.body().get("article_id"), "article_id"));
        JsonObject sa = studentArticle(sid, a);
        String first = date(r.body().get("date_first_viewed"));
        String last = date(r.body().get("date_last_viewed"));
        if (string(sa, "date_first_viewed") == null) sa.addProperty("date_first_viewed", first != null ? first : now());
        sa.addProperty("date_last_viewed", last != null ? last : now());
        touch(sa);
        openVocabularyActivities(sid);
        return studentArticleView(sa);
    }

    private JsonObject studentArticle(int sid, JsonObject a) {
        for (JsonObject x : mStore.where("student_articles", "student_id", sid)) if (integer(x, "article_id") == integer(a, "id")) return x;
        return mStore.insert("student_articles", o("student_id", sid, "article_id", a.get("id"), "header_id", a.get("header_id"),
                "date_first_viewed", null, "date_last_viewed", null, "reading_time", 0));
    }

    /** Adds session_ended - session_started to the user's reading time of that article. */
    private JsonObject postReadingSession(Req r) {
        JsonObject u = r.user();
        JsonObject a = mStore.need("articles", id(r.body().get("article"), "article"));
        Instant start = Store.parse(r.s("session_started"));
        Instant end = Store.parse(r.s("session_ended"));
        if (start == null || end == null) throw new HttpError(400, "session_started and session_ended are required.");
        long seconds = Math.max(0, Duration.between(start, end).getSeconds());
        JsonObject rs = mStore.insert("reading_sessions", o("user_id", u.get("id"), "article_id", a.get("id"),
                "session_started", Store.format(start), "session_ended", Store.format(end), "time_in_session", seconds));
        JsonObject st = obj(u, "student");
        if (st != null) {
            JsonObject sa = studentArticle(integer(st, "id"), a);
            sa.addProperty("reading_time", integer(sa, "reading_time") + seconds);
            touch(sa);
        }
        return o("id", rs.get("id"), "date_created", rs.get("date_created"), "time_in_session", seconds,
                "user", o("id", String.valueOf(integer(u, "id"))), "article", o("id", String.valueOf(integer(a, "id"))));
    }

    /** Reading time (dimensions=article_id, in seconds) and quiz measures (dimensions=student_id). */
    private JsonObject reporting(Req r) {
        JsonObject u = r.user();
        int sid = integer(r.student(), "id");
        List<JsonObject> data = new ArrayList<>();
        if ("article_id".equals(r.q("dimensions"))) {
            Map<Integer, Long> seconds = new LinkedHashMap<>();
            String only = r.q("article_id");
            for (JsonObject rs : mStore.where("reading_sessions", "user_id", integer(u, "id"))) {
                int aid = integer(rs, "article_id");
                if (only == null || only.equals(String.valueOf(aid))) seconds.merge(aid, (long) integer(rs, "time_in_session"), Long::sum);
            }
            // reading_time is the sum of time_in_session over the user's sessions, sent as a float
            // of seconds. For example, sessions of 30 and 45 seconds on one article give 75.0.
            for (Map.Entry<Integer, Long> e : seconds.entrySet()) data.add(o("article_id", e.getKey(), "reading_time", e.getValue().floatValue()));
        } else if ("student_id".equals(r.q("dimensions"))) {
            int n = 0;
            float score = 0;
            float lexile = 0;
            for (JsonObject sq : mStore.where("student_quizzes", "student_id", sid)) {
                if (bool(sq, "archived") || string(sq, "date_completed") == null) continue;
                n++;
                score += integer(sq, "score");
                lexile += integer(mStore.need("articles", integer(sq, "article_id")), "lexile_level");
            }
            // Averages count only completed, unarchived attempts. With no such attempt, quiz_score
            // and lexile_level are sent as 0 instead of dividing by zero.
            data.add(o("student_id", sid, "quiz_score", n == 0 ? 0f : score / n, "quizzes", n, "lexile_level", n == 0 ? 0f : lexile / n));
        } else {
            throw new HttpError(400, "dimensions must be article_id or student_id.");
        }
        return o("scope", o("student_id", sid), "data", arr(data));
    }

    /** The app has no call that creates activities: one is opened per viewed article that has vocabulary. */
    private void openVocabularyActivities(int sid) {
        for (JsonObject sa : mStore.where("student_articles", "student_id", sid)) {
            int aid = integer(sa, "article_id");
            if (mStore.where("vocabulary", "article_id", aid).isEmpty()) continue;
            boolean open = false;
            for (JsonObject act : mStore.where("vocabulary_activities", "student_id", sid)) open |= integer(act, "article_id") == aid;
            if (!open) {
                mStore.insert("vocabulary_activities", o("student_id", sid, "article_id", aid, "date_started", null,
                        "date_completed", null, "date_archived", null, "answers", new JsonArray()));
            }
        }
    }

    private JsonObject vocabularyActivityView(JsonObject act) {
        JsonArray answers = new JsonArray();
        for (JsonElement e : act.getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            answers.add(o("id", a.get("id"), "question", o("id", a.get("question_id")), "answer_choice", o("id", a.get("answer_choice_id")),
                    "is_correct", bool(a, "is_correct"), "date_answered", a.get("date_answered"),
                    "date_created", a.get("date_created"), "date_modified", a.get("date_modified")));
        }
        return o("id", act.get("id"), "student", o("id", act.get("student_id")), "article", o("id", act.get("article_id")),
                "date_started", act.get("date_started"), "date_completed", act.get("date_completed"), "date_archived", act.get("date_archived"),
                "date_created", act.get("date_created"), "date_modified", act.get("date_modified"), "answers", answers);
    }

    private JsonArray vocabularyActivities(Req r) {
        int sid = integer(r.student(), "id");
        openVocabularyActivities(sid);
        Instant since = r.qDate("modified_since");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject act : mStore.where("vocabulary_activities", "student_id", sid)) {
            if (since(act, "date_modified", since)) out.add(vocabularyActivityView(act));
        }
        return arr(out);
    }

    private JsonObject ownActivity(Req r, int id) {
        int sid = integer(r.student(), "id");
        JsonObject act = mStore.need("vocabulary_activities", id);
        if (integer(act, "student_id") != sid) throw new HttpError(404, "Not found.");
        return act;
    }

    private JsonObject vocabularyActivity(Req r, int id) {
        return vocabularyActivityView(ownActivity(r, id));
    }

    /** {answer_choice_id, activity_id, date_answered}; the activity completes when every question is answered. */
    private JsonObject postVocabularyAnswer(Req r) {
        r.student();
        JsonObject act = ownActivity(r, id(r.body().get("activity_id"), "activity_id"));
        int choice = id(r.body().get("answer_choice_id"), "answer_choice_id");
        List<JsonObject> questions = mStore.where("vocabulary", "article_id", integer(act, "article_id"));
        JsonObject question = null;
        for (JsonObject v : questions) {
            for (JsonElement c : v.getAsJsonArray("choices")) if (integer(c.getAsJsonObject(), "id") == choice) question = v;
        }
        if (question == null) throw new HttpError(400, "That choice does not belong to this activity.");
        JsonArray answers = act.getAsJsonArray("answers");
        for (int i = answers.size() - 1; i >= 0; i--) {
            if (integer(answers.get(i).getAsJsonObject(), "question_id") == integer(question, "id")) answers.remove(i);
        }
        String answered = date(r.body().get("date_answered"));
        // The answer id comes from the shared row counter, but the answer is kept only inside its
        // activity's answers array, not in a table of its own.
        JsonObject answer = o("id", mStore.nextId(), "question_id", question.get("id"), "answer_choice_id", choice,
                "is_correct", choice == integer(question, "answer_id"), "date_answered", answered != null ? answered : now(),
                "date_created", now(), "date_modified", now());
        answers.add(answer);
        if (string(act, "date_started") == null) act.addProperty("date_started", now());
        if (answers.size() == questions.size() && string(act, "date_completed") == null) act.addProperty("date_completed", now());
        touch(act);
        return o("id", answer.get("id"), "is_correct", answer.get("is_correct"), "activity", o("id", String.valueOf(integer(act, "id"))));
    }

    // ---------------------------------------------------------------- annotations

    private JsonObject annotationView(JsonObject an) {
        Integer reply = an.get("in_response_to_id").isJsonNull() ? null : integer(an, "in_response_to_id");
        return o("id", String.valueOf(integer(an, "id")), "user", userMini(mStore.find("users", integer(an, "user_id"))),
                "article", o("id", String.valueOf(integer(an, "article_id"))),
                "texture", o("kind", "dratavik.annotation", "offset", an.get("offset"), "length", an.get("length"), "id", String.valueOf(integer(an, "id"))),
                "pen_name", an.get("pen_name"), "text", an.get("text"), "category", an.get("category"),
                "in_response_to", reply == null ? null : o("id", String.valueOf(reply)),
                "date_created", an.get("date_created"), "date_modified", an.get("date_modified"), "date_archived", an.get("date_archived"));
    }

    /**
     * The user's own annotations, by article_id or modified_since. For modified_since, every
     * annotation of an article with a modified one is sent (the app replaces an article's rows as a whole).
     */
    private JsonArray annotations(Req r) {
        List<JsonObject> mine = mStore.where("annotations", "user_id", r.uid());
        Instant since = r.qDate("modified_since");
        List<Integer> articles = new ArrayList<>();
        for (JsonObject an : mine) {
            if (r.q("article_id") != null ? r.q("article_id").equals(String.valueOf(integer(an, "article_id"))) : since(an, "date_modified", since)) {
                articles.add(integer(an, "article_id"));
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject an : mine) {
            if (articles.contains(integer(an, "article_id")) && (r.flag("include_archived") || string(an, "date_archived") == null)) out.add(annotationView(an));
        }
        return arr(out);
    }

    /** Create, or edit the user's annotation {id}. */
    private JsonObject saveAnnotation(Req r, Integer id) {
        int uid = r.uid();
        JsonObject b = r.body();
        JsonObject an;
        if (id == null) {
            JsonObject a = mStore.need("articles", id(b.get("article"), "article"));
            an = mStore.insert("annotations", o("user_id", uid, "article_id", a.get("id"), "category", "user", "date_archived", null));
        } else {
            an = mStore.need("annotations", id);
            if (integer(an, "user_id") != uid) throw new HttpError(404, "Not found.");
        }
        JsonObject texture = obj(b, "texture");
        if (texture != null) {
            an.addProperty("offset", id(texture.get("offset"), "texture.offset"));
            an.addProperty("length", id(texture.get("length"), "texture.length"));
        } else if (id == null) {
            throw new HttpError(400, "This field is required: texture.");
        }
        if (b.has("pen_name")) an.addProperty("pen_name", string(b, "pen_name"));
        if (b.has("text")) an.addProperty("text", string(b, "text"));
        String reply = string(b, "in_response_to_id");
        an.add("in_response_to_id", reply == null || reply.isEmpty() ? com.google.gson.JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(id(b.get("in_response_to_id"), "in_response_to_id")));
        touch(an);
        return annotationView(an);
    }

    private JsonObject deleteAnnotation(Req r, int id) {
        int uid = r.uid();
        JsonObject an = mStore.need("annotations", id);
        if (integer(an, "user_id") != uid) throw new HttpError(404, "Not found.");
        an.addProperty("date_archived", now());
        touch(an);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- prompts and answers

    private JsonArray articlePrompts(JsonObject p) {
        if (!p.has("articleprompts")) {
            JsonArray list = new JsonArray();
            for (JsonObject a : articlesOf(integer(p, "header_id"))) {
                // Article-prompt links are created the first time a prompt is viewed or saved,
                // each with a fresh id from the shared counter. After that they stay in the prompt
                // row and are returned unchanged.
                list.add(o("id", mStore.nextId(), "article_id", a.get("id"), "prompt_id", p.get("id"), "date_created", p.get("date_created")));
            }
            p.add("articleprompts", list);
        }
        return p.getAsJsonArray("articleprompts");
    }

    private JsonObject promptView(JsonObject p) {
        int tid = integer(p, "teacher_id");
        JsonArray articles = new JsonArray();
        for (JsonElement ap : articlePrompts(p)) articles.add(String.valueOf(integer(ap.getAsJsonObject(), "article_id")));
        JsonObject teacherUser = userByProfile("teacher", tid);
        return o("id", String.valueOf(integer(p, "id")), "text", p.get("text"), "cc_anchor_standard", p.get("cc_anchor_standard"),
                "language", mStore.need("headers", integer(p, "header_id")).get("language"),
                "teacher_id", tid == 0 ? null : String.valueOf(tid),
                "teacher", tid == 0 ? null : o("id", String.valueOf(tid), "user", userMini(teacherUser)),
                "articles", articles, "articleprompts", articlePrompts(p),
                "date_created", p.get("date_created"), "date_modified", p.get("date_modified"));
    }

    /** A teacher's own prompts; a student's are those of the teachers of their classrooms. */
    private JsonArray prompts(Req r) {
        JsonObject u = r.user();
        List<Integer> teachers = new ArrayList<>();
        if (obj(u, "teacher") != null) teachers.add(integer(obj(u, "teacher"), "id"));
        if (obj(u, "student") != null) for (JsonObject c : classroomsOf(u)) teachers.addAll(ints(c, "teacher_ids"));
        Instant since = r.qDate("modified_since");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : mStore.t("prompts").values()) {
            int tid = integer(p, "teacher_id");
            boolean visible = teachers.contains(tid) || (tid == 0 && r.flag("include_default_prompts"));
            if (visible && since(p, "date_modified", since)) out.add(promptView(p));
        }
        return arr(out);
    }

    /** {header_id, text, date_modified, cc_anchor_standard}: create, or edit the teacher's prompt {id}. */
    private JsonObject savePrompt(Req r, Integer id) {
        int tid = integer(r.teacher(), "id");
        JsonObject p;
        if (id == null) {
            JsonObject h = mStore.need("headers", id(r.body().get("header_id"), "header_id"));
            if (r.s("text") == null) throw new HttpError(400, "This field is required: text.");
            p = mStore.insert("prompts", o("teacher_id", tid, "header_id", h.get("id")));
        } else {
            p = mStore.need("prompts", id);
            if (integer(p, "teacher_id") != tid) throw new HttpError(404, "Not found.");
        }
        if (r.s("text") != null) p.addProperty("text", r.s("text"));
        p.add("cc_anchor_standard", r.body().has("cc_anchor_standard") ? r.body().get("cc_anchor_standard") : com.google.gson.JsonNull.INSTANCE);
        touch(p);
        articlePrompts(p);
        return o("id", String.valueOf(integer(p, "id")), "text", p.get("text"), "date_created", p.get("date_created"),
                "date_modified", p.get("date_modified"), "teacher", o("id", String.valueOf(tid)));
    }

    private JsonObject answerView(JsonObject ans, boolean forStudent) {
        JsonObject a = mStore.need("articles", integer(ans, "article_id"));
        JsonObject h = headerOfArticle(a);
        JsonObject p = mStore.need("prompts", integer(ans, "prompt_id"));
        JsonObject review = obj(ans, "review");
        if (review != null && forStudent && string(review, "date_shared") == null) review = null;
        int sid = integer(ans, "student_id");
        return o("id", String.valueOf(integer(ans, "id")), "prompt", o("id", String.valueOf(integer(p, "id")), "text", p.get("text")),
                "text", ans.get("text"), "date_completed", ans.get("date_completed"), "date_created", ans.get("date_created"),
                "date_modified", ans.get("date_modified"),
                "article", o("id", String.valueOf(integer(a, "id")), "header", o("id", String.valueOf(integer(h, "id")), "slug", h.get("slug")),
                        "title", a.get("title"), "lexile_level", String.valueOf(integer(a, "lexile_level")), "grade_level", a.get("grade_level")),
                "classroom", o("id", String.valueOf(integer(ans, "classroom_id"))),
                "student", o("id", String.valueOf(sid), "user", userMini(userByProfile("student", sid))),
                "review", review == null ? null : o("id", String.valueOf(integer(review, "id")), "text", review.get("text"),
                        "score", review.get("score"), "date_shared", review.get("date_shared"),
                        "date_revision_requested", review.get("date_revision_requested"), "date_modified", review.get("date_modified"),
                        "teacher", o("id", String.valueOf(integer(review, "teacher_id")),
                                "user", userMini(userByProfile("teacher", integer(review, "teacher_id"))))));
    }

    /** A student's own answers; a teacher's are those written in their classrooms. */
    private JsonArray answers(Req r) {
        JsonObject u = r.user();
        JsonObject st = obj(u, "student");
        List<Integer> classes = new ArrayList<>();
        if (obj(u, "teacher") != null) for (JsonObject c : classroomsOf(u)) classes.add(integer(c, "id"));
        Instant since = r.qDate("modified_since");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ans : mStore.t("answers").values()) {
            boolean mine = st != null ? integer(ans, "student_id") == integer(st, "id") : classes.contains(integer(ans, "classroom_id"));
            if (mine && since(ans, "date_modified", since)) out.add(answerView(ans, st != null));
        }
        return arr(out);
    }

    /**
     * Create or update a draft / submission. Without an id, the student's answer to the same
     * prompt, article and classroom is updated. date_completed is kept once set.
     */
    private JsonObject saveAnswer(Req r, Integer id) {
        int sid = integer(r.student(), "id");
        JsonObject b = r.body();
        if (id == null && b.has("id") && !string(b, "id").isEmpty()) id = id(b.get("id"), "id");
        int pid = integer(mStore.need("prompts", id(b.get("prompt_id"), "prompt_id")), "id");
        int aid = integer(mStore.need("articles", id(b.get("article_id"), "article_id")), "id");
        int cid = integer(mStore.need("classrooms", id(b.get("classroom_id"), "classroom_id")), "id");
        JsonObject ans = null;
        if (id != null) {
            ans = mStore.need("answers", id);
            if (integer(ans, "student_id") != sid) throw new HttpError(404, "Not found.");
        } else {
            for (JsonObject x : mStore.where("answers", "student_id", sid)) {
                if (integer(x, "prompt_id") == pid && integer(x, "article_id") == aid && integer(x, "classroom_id") == cid) ans = x;
            }
        }
        if (ans == null) {
            ans = mStore.insert("answers", o("student_id", sid, "date_completed", null, "review", null));
        }
        ans.addProperty("prompt_id", pid);
        ans.addProperty("article_id", aid);
        ans.addProperty("classroom_id", cid);
        ans.addProperty("text", string(b, "text"));
        String completed = date(b.get("date_completed"));
        if (completed != null && string(ans, "date_completed") == null) ans.addProperty("date_completed", completed);
        touch(ans);
        return o("id", String.valueOf(integer(ans, "id")), "text", ans.get("text"), "date_created", ans.get("date_created"),
                "date_modified", ans.get("date_modified"), "date_completed", ans.get("date_completed"),
                "classroom_id", String.valueOf(cid), "prompt_id", String.valueOf(pid), "article_id", String.valueOf(aid));
    }
}
