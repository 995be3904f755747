/*
 * Queues cleaning events, keyed by an RFID uid, channel and start time, as JSON files on local
 * storage and pushes them to a remote PostgreSQL database from one background thread. enqueue
 * validates the input, builds the event with member details read from the local users.db SQLite
 * table, writes it to a file named by its SHA-256 hash and then runs uploadPending; retryPending
 * runs only uploadPending. uploadPending reads connection settings from postgres_config.json and
 * passes each pending file to saveOne, which upserts the member and inserts one history row in a
 * single transaction. A file is deleted only after its transaction commits, so failed events stay
 * queued for the next pass. Outcomes are reported to the user as toasts.
 */
package com.example.ws_test4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PostgresDirectSync {
    /**
     * One worker thread runs every enqueue and retry task in submission order, so two passes never
     * read or delete the same pending files at once.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    private PostgresDirectSync() {}

    public static void enqueue(Context context, String uid, int channel, String startedAt) {
        // Only the application context is captured by the task, so the queued task does not hold
        // on to the caller's context.
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            try {
                // Validation runs inside the task, so bad input ends as a toast rather than as an
                // exception thrown at the caller.
                if (uid == null || uid.trim().isEmpty() || channel <= 0 || startedAt == null || startedAt.trim().isEmpty()) {
                    throw new IllegalArgumentException("invalid event");
                }
                JSONObject event = makeEvent(app, uid.trim(), channel, startedAt.trim());
                File pending = pendingDir(app);
                if (!pending.exists() && !pending.mkdirs()) {
                    throw new IOException("pending folder unavailable");
                }
                byte[] payload = event.toString().getBytes(StandardCharsets.UTF_8);
                // Naming the file by the hash of its exact JSON maps a repeated identical event to
                // the same file, which the exists check then leaves alone instead of queuing it
                // twice.
                File pendingFile = new File(pending, sha256(payload) + ".json");
                if (!pendingFile.exists()) {
                    try (FileOutputStream out = new FileOutputStream(pendingFile)) {
                        out.write(payload);
                        // sync forces the bytes to disk before the upload attempt, so the event
                        // survives a crash even if the upload is never reached.
                        out.getFD().sync();
                    }
                }
                // The upload pass covers every pending file, not only the one just written.
                uploadPending(app);
            } catch (Exception e) {
                notifyUser(app, "PostgreSQL 저장 대기: " + safe(e));
            }
        });
    }

    /**
     * Runs the same upload pass as enqueue without adding an event, to flush files left by earlier
     * failures.
     */
    public static void retryPending(Context context) {
        Context app = context.getApplicationContext();
        EXEC.execute(() -> uploadPending(app));
    }

    /**
     * Every member key starts as an empty string, with full_name set to the unregistered label, so
     * the event has the same keys whether or not users.db exists or holds the uid.
     */
    private static JSONObject makeEvent(Context app, String uid, int channel, String startedAt) throws Exception {
        JSONObject member = new JSONObject();
        String unregistered = "미등록 사용자";
        for (String key : new String[]{"care_center", "full_name", "gender", "birth_date", "admission_date",
                "cleaning_category", "remarks", "guardian_name", "guardian_contact"}) {
            member.put(key, key.equals("full_name") ? unregistered : "");
        }
        File sqlite = app.getDatabasePath("users.db");
        if (sqlite.exists()) {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = SQLiteDatabase.openDatabase(sqlite.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // Only the newest row for the uid is read, ordered by _id descending and limited
                // to 1; local column name maps to full_name and cleaning_class maps to
                // cleaning_category.
                c = db.query("users", new String[]{"care_center", "name", "gender", "birth_date",
                        "admission_date", "cleaning_class", "remarks", "guardian_name", "guardian_contact"},
                        "nfc_id=?", new String[]{uid}, null, null, "_id DESC", "1");
                if (c.moveToFirst()) {
                    member.put("care_center", val(c, "care_center"));
                    String name = val(c, "name");
                    // An empty name or a lone question mark keeps the unregistered label, which
                    // saveOne's upsert will not write over a stored name.
                    member.put("full_name", name.isEmpty() || "?".equals(name) ? unregistered : name);
                    member.put("gender", val(c, "gender"));
                    member.put("birth_date", val(c, "birth_date"));
                    member.put("admission_date", val(c, "admission_date"));
                    member.put("cleaning_category", val(c, "cleaning_class"));
                    member.put("remarks", val(c, "remarks"));
                    member.put("guardian_name", val(c, "guardian_name"));
                    member.put("guardian_contact", val(c, "guardian_contact"));
                }
            } finally {
                if (c != null) c.close();
                if (db != null) db.close();
            }
        }
        JSONObject event = new JSONObject();
        event.put("rfid_uid", uid);
        event.put("cleaning_channel", channel);
        // "yyyy-MM-dd HH:mm" gets seconds appended so Timestamp.valueOf can parse it
        event.put("cleaned_at", startedAt.length() == 16 ? startedAt + ":00" : startedAt);
        event.put("member", member);
        return event;
    }

    /**
     * Returns a trimmed string, or an empty string when the column is absent from the cursor or
     * holds SQL NULL, so callers never receive null.
     */
    private static String val(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? "" : c.getString(i) == null ? "" : c.getString(i).trim();
    }

    /**
     * Uses app-specific external storage when available and falls back to internal files;
     * uploadPending makes the same choice for the config file, so both sit in the same base
     * folder.
     */
    private static File pendingDir(Context app) {
        File external = app.getExternalFilesDir(null);
        return new File(external == null ? app.getFilesDir() : external, "postgres_event_pending");
    }

    private static void uploadPending(Context app) {
        File external = app.getExternalFilesDir(null);
        File configFile = new File(external == null ? app.getFilesDir() : external, "postgres_config.json");
        try {
            // On first use a template config is written and the pass ends without uploading,
            // leaving pending files in place until the file is edited.
            if (!configFile.exists()) {
                try (FileOutputStream out = new FileOutputStream(configFile)) {
                    out.write("{\n  \"host\":\"203.0.113.10\",\n  \"port\":5432,\n  \"dbname\":\"yoyang\",\n  \"user\":\"yoyang\",\n  \"password\":\"SET_DATABASE_PASSWORD\",\n  \"sslmode\":\"require\"\n}\n".getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                notifyUser(app, "PostgreSQL 접속 설정 파일을 생성했습니다.");
                return;
            }
            JSONObject cfg;
            try (FileInputStream in = new FileInputStream(configFile)) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] bb = new byte[4096];
                int n;
                while ((n = in.read(bb)) != -1) bo.write(bb, 0, n);
                cfg = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            }
            String pass = cfg.optString("password", "");
            // An empty password, or one still containing the template's marker text, ends the pass
            // here with a message before any connection is tried.
            if (pass.isEmpty() || pass.contains("SET_DATABASE_PASSWORD")) {
                notifyUser(app, "postgres_config.json에 DB 비밀번호를 설정해야 합니다.");
                return;
            }
            File[] files = pendingDir(app).listFiles((dir, name) -> name.endsWith(".json"));
            // listFiles returns null when the folder is missing or unreadable, which is treated
            // the same as an empty queue.
            if (files == null || files.length == 0) return;
            // File names are hash values, so this order is repeatable but is not the order in
            // which events were queued.
            Arrays.sort(files, Comparator.comparing(File::getName));
            // Loads the PostgreSQL JDBC driver class so DriverManager can find it.
            Class.forName("org.postgresql.Driver");
            // connectTimeout=8 limits each connection attempt to eight seconds; port defaults to
            // 5432, while a missing host or dbname throws and ends the whole pass with a toast.
            String conn = "jdbc:postgresql://" + cfg.getString("host") + ":" + cfg.optInt("port", 5432)
                    + "/" + cfg.getString("dbname") + "?connectTimeout=8&ApplicationName=AtlasTablet";
            Properties p = new Properties();
            p.setProperty("user", cfg.getString("user"));
            p.setProperty("password", pass);
            String sslMode = cfg.optString("sslmode", "").trim();
            // A blank or missing sslmode falls back to require.
            p.setProperty("sslmode", sslMode.isEmpty() ? "require" : sslMode);
            int saved = 0;
            // Each file gets its own connection and transaction inside saveOne, so one failing
            // file does not stop the others.
            for (File file : files) {
                try {
                    JSONObject event;
                    try (FileInputStream in = new FileInputStream(file)) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] bb = new byte[4096];
                        int n;
                        while ((n = in.read(bb)) != -1) bo.write(bb, 0, n);
                        event = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
                    }
                    saveOne(conn, p, event);
                    // Only deleted files are counted; if the delete fails after a commit, the file
                    // is sent again next pass and the fingerprint conflict keeps the history row
                    // from being doubled.
                    if (file.delete()) saved++;
                } catch (Exception e) {
                    // a failed event stays pending for the next retry; continue with the rest
                }
            }
            if (saved > 0) notifyUser(app, "원격 PostgreSQL 저장 완료: " + saved + "건");
        } catch (Exception e) {
            notifyUser(app, "PostgreSQL 전송 대기: " + safe(e));
        }
    }

    /**
     * Parses the event before connecting, so a malformed file throws without opening a connection;
     * cleaned_at must be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss with optional fraction.
     */
    private static void saveOne(String connection, Properties props, JSONObject event) throws Exception {
        String uid = event.getString("rfid_uid");
        String name = event.getJSONObject("member").optString("full_name", "미등록 사용자");
        int channel = event.getInt("cleaning_channel");
        Timestamp at = Timestamp.valueOf(event.getString("cleaned_at"));
        JSONObject m = event.getJSONObject("member");
        String category = m.optString("cleaning_category", "");
        String gender = m.optString("gender", "");
        // The fingerprint depends on uid, category, channel and time but not on name or gender, so
        // the same scan re-sent with updated member details still matches its earlier row.
        String fp = fingerprint(uid, category, channel, at);

        try (Connection c = DriverManager.getConnection(connection, props)) {
            // With auto-commit off, the member upsert and the history insert commit together or
            // roll back together.
            c.setAutoCommit(false);
            try {
                long memberId;
                // On conflict the upsert keeps stored values wherever the new one is empty or null
                // and replaces full_name only when the new one is not the unregistered label;
                // RETURNING yields member_id on both the insert and update paths.
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO yoyang.members (rfid_uid,care_center,full_name,gender,birth_date,admission_date,cleaning_category,remarks,guardian_name,guardian_contact) VALUES (?,?,?,?,?,?,?,?,?,?) ON CONFLICT (rfid_uid) DO UPDATE SET care_center=COALESCE(NULLIF(EXCLUDED.care_center,''),yoyang.members.care_center), full_name=CASE WHEN EXCLUDED.full_name <> '미등록 사용자' THEN EXCLUDED.full_name ELSE yoyang.members.full_name END, gender=COALESCE(NULLIF(EXCLUDED.gender,''),yoyang.members.gender), birth_date=COALESCE(EXCLUDED.birth_date,yoyang.members.birth_date), admission_date=COALESCE(EXCLUDED.admission_date,yoyang.members.admission_date), cleaning_category=COALESCE(NULLIF(EXCLUDED.cleaning_category,''),yoyang.members.cleaning_category), remarks=COALESCE(NULLIF(EXCLUDED.remarks,''),yoyang.members.remarks), guardian_name=COALESCE(NULLIF(EXCLUDED.guardian_name,''),yoyang.members.guardian_name), guardian_contact=COALESCE(NULLIF(EXCLUDED.guardian_contact,''),yoyang.members.guardian_contact) RETURNING member_id")) {
                    ps.setString(1, uid); ps.setString(2, m.optString("care_center", "")); ps.setString(3, name);
                    ps.setString(4, gender); setDate(ps, 5, m.optString("birth_date", "")); setDate(ps, 6, m.optString("admission_date", ""));
                    ps.setString(7, category); ps.setString(8, m.optString("remarks", ""));
                    ps.setString(9, m.optString("guardian_name", "")); ps.setString(10, m.optString("guardian_contact", ""));
                    try (ResultSet rs = ps.executeQuery()) { rs.next(); memberId = rs.getLong(1); }
                }
                // The history insert is skipped when a row with the same fingerprint exists, and
                // RETURNING then gives no row.
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO yoyang.table1_history (member_id,\"History_nfcid\",history_class,history_channel,history_time,event_fingerprint,history_name,history_gender) VALUES (?,?,?,?,?,?,?,?) ON CONFLICT (event_fingerprint) WHERE event_fingerprint IS NOT NULL DO NOTHING RETURNING cleaning_id")) {
                    ps.setLong(1, memberId); ps.setString(2, uid); ps.setString(3, category);
                    ps.setInt(4, channel); ps.setTimestamp(5, at); ps.setString(6, fp);
                    ps.setString(7, name); ps.setString(8, gender);
                    try (ResultSet rs = ps.executeQuery()) {
                        // no row returned means the insert was skipped as a duplicate; make sure it really exists
                        if (!rs.next()) {
                            try (PreparedStatement f = c.prepareStatement("SELECT cleaning_id FROM yoyang.table1_history WHERE event_fingerprint=?")) {
                                f.setString(1, fp);
                                // Throwing here rolls back the member upsert as well and keeps the
                                // pending file for a later pass.
                                try (ResultSet fr = f.executeQuery()) { if (!fr.next()) throw new SQLException("duplicate check failed"); }
                            }
                        }
                    }
                }
                c.commit();
            } catch (Exception e) {
                // Rolling back and rethrowing lets uploadPending see the failure and leave the
                // file in place.
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Blank values bind SQL NULL, which the upsert's COALESCE turns into keeping the stored date;
     * otherwise slashes become dashes and anything after the leading y-m-d part is dropped, so
     * yyyy/MM/dd HH:mm binds as yyyy-MM-dd, and text that does not match reaches Date.valueOf
     * whole and throws IllegalArgumentException.
     */
    private static void setDate(PreparedStatement ps, int i, String value) throws Exception {
        if (value == null || value.trim().isEmpty()) ps.setNull(i, java.sql.Types.DATE);
        else ps.setDate(i, Date.valueOf(value.trim().replace('/', '-').replaceFirst("^(\\d{4}-\\d{1,2}-\\d{1,2}).*", "$1")));
    }

    private static String fingerprint(String uid, String category, int channel, Timestamp at) throws Exception {
        // Formatting to whole seconds in the default time zone means fractional seconds do not
        // change the fingerprint.
        String when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(at);
        // Packing the four values into a JSON array yields one string of quoted, comma-separated
        // fields, so values containing separators cannot run together.
        JSONArray a = new JSONArray().put(uid).put(category).put(channel).put(when);
        return sha256(a.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] data) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder();
        // b & 0xff turns a signed byte such as -1 into 255, printed as ff; the 32 digest bytes
        // give a 64-character lowercase hex string.
        for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Falls back to the exception's class name when it has no message, so the toast text is never
     * null.
     */
    private static String safe(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }

    private static void notifyUser(Context app, String msg) {
        // Toasts must be shown from the main looper, so the worker thread posts them there.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_LONG).show());
    }
}
