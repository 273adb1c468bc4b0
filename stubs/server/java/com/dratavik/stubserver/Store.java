package com.dratavik.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory data of the stub server that replaces the app's HTTPS backend (see StubServer).
 * Every table is a map id -> row (a Gson JsonObject), loaded from the seed file data.json.
 * The catalog is nested in the seed (headers hold articles, articles hold a quiz and vocabulary
 * questions) and is flattened here into the tables articles, quizzes, questions and vocabulary.
 * Dates are kept as strings in the one format the server emits (ISO-8601 UTC, "...Z").
 */
class Store {
    private static final String TAG = Store.class.getSimpleName();

    static final DateTimeFormatter EMIT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter OFFSET_NO_COLON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][.SS][.S]XX");

    private final Map<String, Map<Integer, JsonObject>> mTables = new HashMap<>();
    /** sessionid -> user id */
    final Map<String, Integer> mSessions = new HashMap<>();
    /** user id -> Zendesk-style user_token */
    final Map<Integer, String> mTokens = new HashMap<>();
    private int mNextId = 1000;

    static Store load(Path dataFile) throws IOException {
        Store s = new Store();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (!e.getValue().isJsonArray()) continue; // "_comment"
                for (JsonElement row : e.getValue().getAsJsonArray()) s.put(e.getKey(), row.getAsJsonObject());
            }
        }
        for (JsonObject h : s.t("headers").values()) {
            for (JsonElement ae : h.getAsJsonArray("articles")) {
                JsonObject a = ae.getAsJsonObject();
                a.addProperty("header_id", h.get("id").getAsInt());
                s.put("articles", a);
                JsonObject q = obj(a, "quiz");
                if (q != null) {
                    q.addProperty("article_id", a.get("id").getAsInt());
                    s.put("quizzes", q);
                    for (JsonElement qq : q.getAsJsonArray("questions")) {
                        qq.getAsJsonObject().addProperty("quiz_id", q.get("id").getAsInt());
                        s.put("questions", qq.getAsJsonObject());
                    }
                }
                if (a.has("vocabulary")) {
                    for (JsonElement v : a.getAsJsonArray("vocabulary")) {
                        v.getAsJsonObject().addProperty("article_id", a.get("id").getAsInt());
                        s.put("vocabulary", v.getAsJsonObject());
                    }
                }
            }
        }
        return s;
    }

    private void put(String table, JsonObject row) {
        normaliseDates(row);
        int id = row.get("id").getAsInt();
        t(table).put(id, row);
        if (id >= mNextId) mNextId = id + 1;
    }

    private static void normaliseDates(JsonObject row) {
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            JsonElement v = e.getValue();
            if (e.getKey().startsWith("date_") && v.isJsonPrimitive()) {
                e.setValue(str(format(parse(v.getAsString()))));
            } else if (v.isJsonObject()) {
                normaliseDates(v.getAsJsonObject());
            }
        }
    }

    /** The rows of a table, in id order of insertion; created empty when missing. */
    Map<Integer, JsonObject> t(String table) {
        Map<Integer, JsonObject> m = mTables.get(table);
        if (m == null) {
            m = new LinkedHashMap<>();
            mTables.put(table, m);
        }
        return m;
    }

    JsonObject find(String table, int id) {
        return t(table).get(id);
    }

    /** The row, or a 404. */
    JsonObject need(String table, int id) {
        JsonObject row = find(table, id);
        if (row == null) throw new HttpError(404, "Not found.");
        return row;
    }

    List<JsonObject> where(String table, String key, int value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : t(table).values()) {
            if (row.has(key) && !row.get(key).isJsonNull() && row.get(key).getAsInt() == value) out.add(row);
        }
        return out;
    }

    int nextId() {
        return mNextId++;
    }

    /** Gives the row a new id, sets date_created and date_modified to now, and stores it. */
    JsonObject insert(String table, JsonObject row) {
        row.addProperty("id", nextId());
        row.addProperty("date_created", now());
        row.addProperty("date_modified", now());
        t(table).put(row.get("id").getAsInt(), row);
        return row;
    }

    static void touch(JsonObject row) {
        row.addProperty("date_modified", now());
    }

    // ---- dates ----

    static String now() {
        return format(Instant.now());
    }

    static String format(Instant i) {
        return i == null ? null : EMIT.format(i);
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" (UTC), ISO-8601 with or without millis and zone
     * ("Z", "+01:00" or "+0100"), and the epoch literal "1970-01-01 00:00:00".
     * Null or empty gives null; anything else is a 400.
     */
    static Instant parse(String s) {
        if (s == null || s.trim().isEmpty() || s.equals("null")) return null;
        String v = s.trim();
        if (v.length() > 10 && v.charAt(10) == ' ') v = v.substring(0, 10) + "T" + v.substring(11);
        try {
            return OffsetDateTime.parse(v).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(v, OFFSET_NO_COLON).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "Invalid date: " + s);
        }
    }

    /** Re-emits a posted date in the server's format; null stays null. */
    static String date(JsonElement e) {
        return e == null || e.isJsonNull() ? null : format(parse(e.getAsString()));
    }

    /** True when the row's date field is at or after since (a null since matches everything). */
    static boolean since(JsonObject row, String field, Instant since) {
        if (since == null) return true;
        Instant d = parse(string(row, field));
        return d != null && !d.isBefore(since);
    }

    // ---- small JSON helpers ----

    /** Builds an object from key, value pairs; values may be null, String, Number, Boolean or JsonElement. */
    static JsonObject o(Object... kv) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) out.add((String) kv[i], json(kv[i + 1]));
        return out;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return str((String) v);
        if (v instanceof Boolean) return new com.google.gson.JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new com.google.gson.JsonPrimitive((Number) v);
        throw new IllegalArgumentException(String.valueOf(v));
    }

    static JsonElement str(String s) {
        return s == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s);
    }

    static JsonArray arr(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static JsonObject obj(JsonObject row, String key) {
        JsonElement e = row == null ? null : row.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
    }

    static String string(JsonObject row, String key) {
        JsonElement e = row == null ? null : row.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean bool(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<Integer> ints(JsonObject row, String key) {
        List<Integer> out = new ArrayList<>();
        JsonElement e = row.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsInt());
        return out;
    }

    /** A posted id: a number, a numeric string, or an object {"id": ...}; anything else is a 400. */
    static int id(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) e = e.getAsJsonObject().get("id");
        try {
            if (e != null && !e.isJsonNull()) return Integer.parseInt(e.getAsString().trim());
        } catch (NumberFormatException | UnsupportedOperationException | IllegalStateException ignored) {
        }
        throw new HttpError(400, "A valid integer is required for " + name + ".");
    }

    /** An error answer: status and the text of {"detail": ...}. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mCode;

        HttpError(int code, String detail) {
            super(detail);
            mCode = code;
        }
    }
}
